/*
 * Feeds an Android expandable list with the IM layer's contacts. They are either grouped under
 * merged groups, each joining same-named groups of several accounts, or collapsed into one root
 * group. loadGroups fills three shared structures: groups (display order), contactMap (group to
 * sorted contact wrappers) and groupLookupMap (account group to merged group). In flat mode
 * flattenGroups then collapses them, and either path sets initialized, which the incremental add,
 * update, remove and sort calls need before doing anything. Rows are drawn through
 * createContactView and updateSlateImages. Offline contacts are hidden by counting only
 * non-offline ones while sortContacts, with hideOffline on, moves offline contacts to the end, so
 * the shown rows are the leading part of each list.
 */
package ru.ralnerel.contacts;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.ralnerel.R;
import ru.ralnerel.im.impl.echo.EchoAccount;
import ru.ralnerel.im.impl.twitter.TwitterContact;
import ru.ralnerel.im.model.AbstractContact;
import ru.ralnerel.im.model.AbstractGroup;
import ru.ralnerel.im.model.Status;
import ru.ralnerel.im.services.Account;
import ru.ralnerel.im.services.ImGroup;

public class ContactListAdapter extends BaseExpandableListAdapter {

    /**
     * Formats a TwitterContact's last-modified time as 24-hour time followed by day/month/year for
     * the row's state text.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy");

    /**
     * Starts in flat mode, so loadGroups collapses all groups into flattenRoot until
     * setFlatMode(false) is called.
     */
    private boolean flatMode = true;

    /**
     * Every wrapper from all groups, gathered by flattenGroups; it is also the list contactMap
     * holds for flattenRoot, so adding to one shows in the other.
     */
    private ArrayList<ContactWrapper> flattenContacts = new ArrayList<ContactWrapper>();

    /**
     * The only group shown in flat mode; its name is the onliners or all-contacts label chosen by
     * hideOffline. It is built with false, the flag that add(AbstractGroup) fills from isDummy.
     */
    private ImGroup flattenRoot = new ImGroup(false);

    /**
     * When true, child counts include only non-offline contacts, sorting moves offline ones last,
     * and group headers hide their online/total counter.
     */
    private boolean hideOffline = true;

    private String statusVal;

    private String nameVal;

    /**
     * Set by loadGroups or flattenGroups and cleared by reset; incremental add, update, remove and
     * sort calls do nothing while it is false.
     */
    private boolean initialized;

    /**
     * Shown groups in display order; a group's index here is its groupPosition.
     */
    private List<ImGroup> groups = new ArrayList<ImGroup>();

    /**
     * Each shown group's contact wrappers, in the order they are drawn.
     */
    private Map<ImGroup, List<ContactWrapper>> contactMap = new HashMap<ImGroup, List<ContactWrapper>>();

    /**
     * Maps each account's group to the merged group shown for it; several account groups with one
     * name can map to the same merged group.
     */
    private Map<AbstractGroup, ImGroup> groupLookupMap = new HashMap<AbstractGroup, ImGroup>();

    /**
     * Source of strings, the layout inflater, preferences and the IM layer.
     */
    private ContactListTab tab;

    /**
     * Orders by the natural ordering of Status alone, so contacts with equal status keep their
     * earlier relative order, as Collections.sort is stable.
     */
    private static final Comparator<ContactWrapper> COMPARE_STATUS = new Comparator<ContactWrapper>() {
        public int compare(final ContactWrapper c1, final ContactWrapper c2) {
            return c1.getStatus().compareTo(c2.getStatus());
        }
    };

    /**
     * Case-sensitive: uppercase sorts before lowercase, so "Bob" comes before "alice" because 'B'
     * (66) is below 'a' (97).
     */
    private static final Comparator<ContactWrapper> COMPARE_NAME = new Comparator<ContactWrapper>() {
        public int compare(final ContactWrapper c1, final ContactWrapper c2) {
            return c1.getScreenName().compareTo(c2.getScreenName());
        }
    };

    /** Offline contacts after all others; a stable sort keeps the order within each part. */
    private static final Comparator<ContactWrapper> COMPARE_OFFLINE_LAST = new Comparator<ContactWrapper>() {
        public int compare(final ContactWrapper c1, final ContactWrapper c2) {
            // Boolean.compare puts false before true, so a non-offline contact (false) sorts ahead
            // of an offline one (true), and two of the same kind compare as 0.
            return Boolean.compare(c1.getStatus() == Status.OFFLINE, c2.getStatus() == Status.OFFLINE);
        }
    };

    /**
     * Offline contacts go after all others, and within each part names compare in lowercase, so
     * "alice" precedes "Bob", unlike with COMPARE_NAME.
     */
    private static final Comparator<ContactWrapper> COMPARE_STATUS_THEN_NAME = new Comparator<ContactWrapper>() {
        public int compare(final ContactWrapper c1, final ContactWrapper c2) {
            return (c1.getStatus().equals(Status.OFFLINE) && !c2.getStatus().equals(Status.OFFLINE)) ? 1
                    : (!c1.getStatus().equals(Status.OFFLINE) && c2.getStatus().equals(Status.OFFLINE)) ? -1
                            : c1.getScreenName().toLowerCase().compareTo(c2.getScreenName().toLowerCase());
        }
    };

    /**
     * The tab is used as a Context right away, so it must already be able to resolve string
     * resources.
     */
    public ContactListAdapter(ContactListTab tab) {
        this.tab = tab;
        // Localized labels of the sort-column setting, compared with the chosen sort column in
        // sortContacts.
        statusVal = tab.getString(R.string.settings_general_sortcolumn_status);
        nameVal = tab.getString(R.string.settings_general_sortcolumn_name);
    }

    /**
     * Right after flattenGroups in flat mode this is 1, or 0 when there were no contacts.
     */
    public int getGroupCount() {
        return groups.size();
    }

    /**
     * With offline contacts hidden, only the online count is returned, so the list shows just the
     * leading wrappers; this relies on sorting having put offline contacts last. Example: [A
     * online, B away, C offline] gives 2, so A and B are drawn.
     */
    public int getChildrenCount(final int groupPosition) {
        ImGroup group = groups.get(groupPosition);
        return hideOffline ? getOnlineChildrenCount(groupPosition)
                : (contactMap == null) ? 0 : contactMap.get(group).size();
    }

    /**
     * Counts every status other than OFFLINE, so AWAY, INVISIBLE and the rest all count as online.
     */
    public int getOnlineChildrenCount(final int groupPosition) {
        ImGroup group = groups.get(groupPosition);
        if (contactMap != null) {
            int onliners = 0;
            List<ContactWrapper> contacts = contactMap.get(group);
            for (ContactWrapper contact : contacts) {
                Status status = contact.getStatus();
                if (status != Status.OFFLINE) {
                    ++onliners;
                }
            }
            return onliners;
        } else {
            return 0;
        }
    }

    public ImGroup getGroup(final int groupPosition) {
        return groups.get(groupPosition);
    }

    /**
     * Returns null when groupPosition is past the last group; childPosition must lie inside that
     * group's list.
     */
    public AbstractContact<?> getChild(final int groupPosition, final int childPosition) {
        AbstractContact<?> contact = null;
        if (groupPosition < groups.size()) {
            ImGroup group = groups.get(groupPosition);
            List<ContactWrapper> contacts = contactMap.get(group);
            ContactWrapper wrapper = contacts.get(childPosition);
            contact = wrapper.getContact();
        }
        return contact;
    }

    /**
     * Positions serve as ids; hasStableIds returns false because groups and lists are rebuilt and
     * re-sorted, so a position can point at a different item later.
     */
    public long getGroupId(final int groupPosition) {
        return groupPosition;
    }

    public long getChildId(final int groupPosition, final int childPosition) {
        return childPosition;
    }

    public boolean hasStableIds() {
        return false;
    }

    /**
     * Reuses convertView when given, inflating the group layout only for a new view, and tags the
     * view with its ImGroup.
     */
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView,
            final ViewGroup parent) {
        ImGroup group = getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) tab.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.group, null);
        }
        TextView tv = (TextView) convertView.findViewById(R.id.group_name);

        tv.setText(group.getName());
        TextView counts = (TextView) convertView.findViewById(R.id.group_counts);
        // The counter appears only while offline contacts are shown, as online/total: 3
        // non-offline contacts out of 10 gives "3/10". Here getChildrenCount returns the full list
        // size.
        if (hideOffline) {
            counts.setVisibility(View.GONE);
        } else {
            int online = getOnlineChildrenCount(groupPosition);
            int total = getChildrenCount(groupPosition);
            counts.setVisibility(View.VISIBLE);
            counts.setText(String.format("%d/%d", online, total));
        }

        convertView.setTag(group);
        return convertView;
    }

    /**
     * The row is drawn from the contact itself rather than from its wrapper, so it shows the
     * contact's current values even before a re-sort.
     */
    public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild,
            View convertView, final ViewGroup parent) {
        AbstractContact<?> contact = getChild(groupPosition, childPosition);
        return createContactView(contact, tab, convertView);
    }

    public boolean isChildSelectable(final int groupPosition, final int childPosition) {
        return true;
    }

    /**
     * Exact, case-sensitive name match; returns the first matching index, or -1 when no group has
     * that name.
     */
    public int getGroupPos(final String groupName) {
        int pos = -1;
        for (int i = 0; i < groups.size(); i++) {
            ImGroup g = groups.get(i);
            if (g.getName().equals(groupName)) {
                pos = i;
                break;
            }
        }

        return pos;
    }

    /**
     * Returns null for a null contact, so getChildView returns null then. Otherwise it reuses
     * convertView or inflates a row, fills icons, title, state text and the auth-wait marker, and
     * tags the view with the contact.
     */
    protected static View createContactView(final AbstractContact<?> contact, final Context context, View convertView) {
        View view = null;
        if (contact != null) {
            view = convertView;

            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.slate_contact, null);
            }

            Status status = contact.getStatus();
            updateSlateImages(view, contact, status);

            TextView txtTitle = (TextView) view.findViewById(R.id.slate_item_txt_title);
            String screenName = contact.getScreenName();
            // For screen names ending in one of the three listed suffixes, only the part before
            // the first '@' is shown, so a name of the form local@domain shows as local.
            if (screenName.endsWith("@ralnerel.ru") || screenName.endsWith("@ya.ru")
                    || screenName.endsWith("@livejournal.com")) {
                screenName = screenName.substring(0, screenName.indexOf("@"));
            }

            txtTitle.setText(screenName);

            TextView txtState = (TextView) view.findViewById(R.id.slate_item_txt_state);
            // TwitterContact rows show the last-modified time in place of a status label.
            if (contact instanceof TwitterContact) {
                TwitterContact twitterContact = (TwitterContact) contact;
                txtState.setText(DATE_FORMAT.format(twitterContact.getLastModified()));
            } else {
                // setText receives the string resource id returned by getStatusString.
                txtState.setText(getStatusString(status));
            }

            ImageView imgMiscView = (ImageView) view.findViewById(R.id.slate_item_img_misc);

            // The misc image is cleared when not waiting, so a reused row does not keep the marker
            // of the contact it showed before.
            if (contact.isWaitingForAuth()) {
                imgMiscView.setImageResource(R.drawable.ic_st_authwait);
            } else {
                imgMiscView.setImageBitmap(null);
            }

            view.setTag(contact);
        }
        return view;
    }

    /**
     * Sets a row's main and overlay icons from the contact's unread flag, its account's network id
     * and the given status.
     */
    public static void updateSlateImages(final View view, final AbstractContact<?> contact, final Status status) {
        ImageView imgMainView = (ImageView) view.findViewById(R.id.slate_item_img_main);
        ImageView imgOverView = (ImageView) view.findViewById(R.id.slate_item_img_over);

        // Unread messages take priority: the message icon replaces any status icon and the network
        // id is not read at all.
        if (contact.hasUnread()) {
            imgMainView.setImageResource(R.drawable.ic_message);
            imgOverView.setImageDrawable(null);
        } else {
            Account<?, ?, ?> account = contact.getAccount();
            String networkId = account.getConfig().getProtocol().getNetworkId();

            // Contacts not in the list get the not-in-list icon whatever their status. Otherwise
            // away-like statuses keep the online base icon and add a status overlay, while
            // INVISIBLE, ONLINE and OFFLINE clear the overlay. A status with no case leaves both
            // images as they were.
            if ("icq".equals(networkId)) {
                if (!contact.isInList()) {
                    imgMainView.setImageResource(R.drawable.ic_icq_stnotinlist);
                    imgOverView.setImageBitmap(null);
                } else if (status == Status.AWAY) {
                    imgMainView.setImageResource(R.drawable.ic_icq_stonline);
                    imgOverView.setImageResource(R.drawable.ic_st_away);
                } else if (status == Status.DO_NOT_DISTURB) {
                    imgMainView.setImageResource(R.drawable.ic_icq_stonline);
                    imgOverView.setImageResource(R.drawable.ic_st_dnd);
                } else if (status == Status.FREE_FOR_CHAT) {
                    imgMainView.setImageResource(R.drawable.ic_icq_stonline);
                    imgOverView.setImageResource(R.drawable.ic_st_freeforchat);
                } else if (status == Status.INVISIBLE) {
                    imgMainView.setImageResource(R.drawable.ic_icq_stifa);
                    imgOverView.setImageBitmap(null);
                } else if (status == Status.NOT_AVAILABLE) {
                    imgMainView.setImageResource(R.drawable.ic_icq_stonline);
                    imgOverView.setImageResource(R.drawable.ic_st_na);
                } else if (status == Status.OCCUPIED) {
                    imgMainView.setImageResource(R.drawable.ic_icq_stonline);
                    imgOverView.setImageResource(R.drawable.ic_st_occupied);
                } else if (status == Status.ONLINE) {
                    imgMainView.setImageResource(R.drawable.ic_icq_stonline);
                    imgOverView.setImageBitmap(null);
                } else if (status == Status.OFFLINE) {
                    imgMainView.setImageResource(R.drawable.ic_icq_stoffline);
                    imgOverView.setImageBitmap(null);
                }
            } else if ("jabber".equals(networkId)) {
                if (!contact.isInList()) {
                    imgMainView.setImageResource(R.drawable.ic_jbrxmpp_stnotinlist);
                    imgOverView.setImageBitmap(null);
                } else if (status == Status.AWAY) {
                    imgMainView.setImageResource(R.drawable.ic_jbrxmpp_stonline);
                    imgOverView.setImageResource(R.drawable.ic_st_away);
                } else if (status == Status.DO_NOT_DISTURB) {
                    imgMainView.setImageResource(R.drawable.ic_jbrxmpp_stonline);
                    imgOverView.setImageResource(R.drawable.ic_st_dnd);
                } else if (status == Status.FREE_FOR_CHAT) {
                    imgMainView.setImageResource(R.drawable.ic_jbrxmpp_stonline);
                    imgOverView.setImageResource(R.drawable.ic_st_freeforchat);
                } else if (status == Status.INVISIBLE) {
                    imgMainView.setImageResource(R.drawable.ic_jbrxmpp_stifa);
                    imgOverView.setImageBitmap(null);
                } else if (status == Status.NOT_AVAILABLE) {
                    imgMainView.setImageResource(R.drawable.ic_jbrxmpp_stonline);
                    imgOverView.setImageResource(R.drawable.ic_st_na);
                } else if (status == Status.ONLINE) {
                    imgMainView.setImageResource(R.drawable.ic_jbrxmpp_stonline);
                    imgOverView.setImageBitmap(null);
                } else if (status == Status.OFFLINE) {
                    imgMainView.setImageResource(R.drawable.ic_jbrxmpp_stoffline);
                    imgOverView.setImageBitmap(null);
                }
            } else if ("facebook".equals(networkId)) {
                if (!contact.isInList()) {
                    imgMainView.setImageResource(R.drawable.ic_facebook_stnotinlist);
                    imgOverView.setImageBitmap(null);
                } else if (status == Status.AWAY) {
                    imgMainView.setImageResource(R.drawable.ic_facebook_stonline);
                    imgOverView.setImageResource(R.drawable.ic_st_away);
                } else if (status == Status.DO_NOT_DISTURB) {
                    imgMainView.setImageResource(R.drawable.ic_facebook_stonline);
                    imgOverView.setImageResource(R.drawable.ic_st_dnd);
                } else if (status == Status.FREE_FOR_CHAT) {
                    imgMainView.setImageResource(R.drawable.ic_facebook_stonline);
                    imgOverView.setImageResource(R.drawable.ic_st_freeforchat);
                } else if (status == Status.INVISIBLE) {
                    imgMainView.setImageResource(R.drawable.ic_facebook_stifa);
                    imgOverView.setImageBitmap(null);
                } else if (status == Status.NOT_AVAILABLE) {
                    imgMainView.setImageResource(R.drawable.ic_facebook_stonline);
                    imgOverView.setImageResource(R.drawable.ic_st_na);
                } else if (status == Status.ONLINE) {
                    imgMainView.setImageResource(R.drawable.ic_facebook_stonline);
                    imgOverView.setImageBitmap(null);
                } else if (status == Status.OFFLINE) {
                    imgMainView.setImageResource(R.drawable.ic_facebook_stoffline);
                    imgOverView.setImageBitmap(null);
                }
            } else if ("gtalk".equals(networkId)) {
                if (!contact.isInList()) {
                    imgMainView.setImageResource(R.drawable.ic_jbrgoogle_stnotinlist);
                    imgOverView.setImageBitmap(null);
                } else if (status == Status.AWAY) {
                    imgMainView.setImageResource(R.drawable.ic_jbrgoogle_stonline);
                    imgOverView.setImageResource(R.drawable.ic_st_away);
                } else if (status == Status.DO_NOT_DISTURB) {
                    imgMainView.setImageResource(R.drawable.ic_jbrgoogle_stonline);
                    imgOverView.setImageResource(R.drawable.ic_st_dnd);
                } else if (status == Status.FREE_FOR_CHAT) {
                    imgMainView.setImageResource(R.drawable.ic_jbrgoogle_stonline);
                    imgOverView.setImageResource(R.drawable.ic_st_freeforchat);
                } else if (status == Status.INVISIBLE) {
                    imgMainView.setImageResource(R.drawable.ic_jbrgoogle_stifa);
                    imgOverView.setImageBitmap(null);
                } else if (status == Status.NOT_AVAILABLE) {
                    imgMainView.setImageResource(R.drawable.ic_jbrgoogle_stonline);
                    imgOverView.setImageResource(R.drawable.ic_st_na);
                } else if (status == Status.ONLINE) {
                    imgMainView.setImageResource(R.drawable.ic_jbrgoogle_stonline);
                    imgOverView.setImageBitmap(null);
                } else if (status == Status.OFFLINE) {
                    imgMainView.setImageResource(R.drawable.ic_jbrgoogle_stoffline);
                    imgOverView.setImageBitmap(null);
                }
            } else if ("livejournal".equals(networkId)) {
                if (!contact.isInList()) {
                    imgMainView.setImageResource(R.drawable.ic_jbrlj_stnotinlist);
                    imgOverView.setImageBitmap(null);
                } else if (status == Status.AWAY) {
                    imgMainView.setImageResource(R.drawable.ic_jbrlj_stonline);
                    imgOverView.setImageResource(R.drawable.ic_st_away);
                } else if (status == Status.DO_NOT_DISTURB) {
                    imgMainView.setImageResource(R.drawable.ic_jbrlj_stonline);
                    imgOverView.setImageResource(R.drawable.ic_st_dnd);
                } else if (status == Status.FREE_FOR_CHAT) {
                    imgMainView.setImageResource(R.drawable.ic_jbrlj_stonline);
                    imgOverView.setImageResource(R.drawable.ic_st_freeforchat);
                } else if (status == Status.INVISIBLE) {
                    imgMainView.setImageResource(R.drawable.ic_jbrlj_stifa);
                    imgOverView.setImageBitmap(null);
                } else if (status == Status.NOT_AVAILABLE) {
                    imgMainView.setImageResource(R.drawable.ic_jbrlj_stonline);
                    imgOverView.setImageResource(R.drawable.ic_st_na);
                } else if (status == Status.ONLINE) {
                    imgMainView.setImageResource(R.drawable.ic_jbrlj_stonline);
                    imgOverView.setImageBitmap(null);
                } else if (status == Status.OFFLINE) {
                    imgMainView.setImageResource(R.drawable.ic_jbrlj_stoffline);
                    imgOverView.setImageBitmap(null);
                }
            } else if ("qip".equals(networkId)) {
                if (!contact.isInList()) {
                    imgMainView.setImageResource(R.drawable.ic_jbrqip_stnotinlist);
                    imgOverView.setImageBitmap(null);
                } else if (status == Status.AWAY) {
                    imgMainView.setImageResource(R.drawable.ic_jbrqip_stonline);
                    imgOverView.setImageResource(R.drawable.ic_st_away);
                } else if (status == Status.DO_NOT_DISTURB) {
                    imgMainView.setImageResource(R.drawable.ic_jbrqip_stonline);
                    imgOverView.setImageResource(R.drawable.ic_st_dnd);
                } else if (status == Status.FREE_FOR_CHAT) {
                    imgMainView.setImageResource(R.drawable.ic_jbrqip_stonline);
                    imgOverView.setImageResource(R.drawable.ic_st_freeforchat);
                } else if (status == Status.INVISIBLE) {
                    imgMainView.setImageResource(R.drawable.ic_jbrqip_stifa);
                    imgOverView.setImageBitmap(null);
                } else if (status == Status.NOT_AVAILABLE) {
                    imgMainView.setImageResource(R.drawable.ic_jbrqip_stonline);
                    imgOverView.setImageResource(R.drawable.ic_st_na);
                } else if (status == Status.ONLINE) {
                    imgMainView.setImageResource(R.drawable.ic_jbrqip_stonline);
                    imgOverView.setImageBitmap(null);
                } else if (status == Status.OFFLINE) {
                    imgMainView.setImageResource(R.drawable.ic_jbrqip_stoffline);
                    imgOverView.setImageBitmap(null);
                }
            } else if ("vkontakte".equals(networkId)) {
                if (!contact.isInList()) {
                    imgMainView.setImageResource(R.drawable.ic_jbrvk_stnotinlist);
                    imgOverView.setImageBitmap(null);
                } else if (status == Status.AWAY) {
                    imgMainView.setImageResource(R.drawable.ic_jbrvk_stonline);
                    imgOverView.setImageResource(R.drawable.ic_st_away);
                } else if (status == Status.DO_NOT_DISTURB) {
                    imgMainView.setImageResource(R.drawable.ic_jbrvk_stonline);
                    imgOverView.setImageResource(R.drawable.ic_st_dnd);
                } else if (status == Status.FREE_FOR_CHAT) {
                    imgMainView.setImageResource(R.drawable.ic_jbrvk_stonline);
                    imgOverView.setImageResource(R.drawable.ic_st_freeforchat);
                } else if (status == Status.INVISIBLE) {
                    imgMainView.setImageResource(R.drawable.ic_jbrvk_stifa);
                    imgOverView.setImageBitmap(null);
                } else if (status == Status.NOT_AVAILABLE) {
                    imgMainView.setImageResource(R.drawable.ic_jbrvk_stonline);
                    imgOverView.setImageResource(R.drawable.ic_st_na);
                } else if (status == Status.ONLINE) {
                    imgMainView.setImageResource(R.drawable.ic_jbrvk_stonline);
                    imgOverView.setImageBitmap(null);
                } else if (status == Status.OFFLINE) {
                    imgMainView.setImageResource(R.drawable.ic_jbrvk_stoffline);
                    imgOverView.setImageBitmap(null);
                }
            } else if ("yandex".equals(networkId)) {
                if (!contact.isInList()) {
                    imgMainView.setImageResource(R.drawable.ic_jbryandex_stnotinlist);
                    imgOverView.setImageBitmap(null);
                } else if (status == Status.AWAY) {
                    imgMainView.setImageResource(R.drawable.ic_jbryandex_stonline);
                    imgOverView.setImageResource(R.drawable.ic_st_away);
                } else if (status == Status.DO_NOT_DISTURB) {
                    imgMainView.setImageResource(R.drawable.ic_jbryandex_stonline);
                    imgOverView.setImageResource(R.drawable.ic_st_dnd);
                } else if (status == Status.FREE_FOR_CHAT) {
                    imgMainView.setImageResource(R.drawable.ic_jbryandex_stonline);
                    imgOverView.setImageResource(R.drawable.ic_st_freeforchat);
                } else if (status == Status.INVISIBLE) {
                    imgMainView.setImageResource(R.drawable.ic_jbryandex_stifa);
                    imgOverView.setImageBitmap(null);
                } else if (status == Status.NOT_AVAILABLE) {
                    imgMainView.setImageResource(R.drawable.ic_jbryandex_stonline);
                    imgOverView.setImageResource(R.drawable.ic_st_na);
                } else if (status == Status.ONLINE) {
                    imgMainView.setImageResource(R.drawable.ic_jbryandex_stonline);
                    imgOverView.setImageBitmap(null);
                } else if (status == Status.OFFLINE) {
                    imgMainView.setImageResource(R.drawable.ic_jbryandex_stoffline);
                    imgOverView.setImageBitmap(null);
                }
            } else if ("twitter".equals(networkId)) {
                // Only ONLINE and OFFLINE have icons here and the in-list state is not checked;
                // any other status leaves both images as they were.
                if (status == Status.ONLINE) {
                    imgMainView.setImageResource(R.drawable.ic_twitter_stonline);
                    imgOverView.setImageBitmap(null);
                } else if (status == Status.OFFLINE) {
                    imgMainView.setImageResource(R.drawable.ic_twitter_stoffline);
                    imgOverView.setImageBitmap(null);
                }
            } else if ("mail.ru".equals(networkId)) {
                // This branch has no FREE_FOR_CHAT, NOT_AVAILABLE or OCCUPIED case, and INVISIBLE
                // uses the ic_mra_proto icon.
                if (!contact.isInList()) {
                    imgMainView.setImageResource(R.drawable.ic_mra_stnotinlist);
                    imgOverView.setImageBitmap(null);
                } else if (status == Status.AWAY) {
                    imgMainView.setImageResource(R.drawable.ic_mra_stonline);
                    imgOverView.setImageResource(R.drawable.ic_st_away);
                } else if (status == Status.DO_NOT_DISTURB) {
                    imgMainView.setImageResource(R.drawable.ic_mra_stonline);
                    imgOverView.setImageResource(R.drawable.ic_st_dnd);
                } else if (status == Status.INVISIBLE) {
                    imgMainView.setImageResource(R.drawable.ic_mra_proto);
                    imgOverView.setImageBitmap(null);
                } else if (status == Status.ONLINE) {
                    imgMainView.setImageResource(R.drawable.ic_mra_stonline);
                    imgOverView.setImageBitmap(null);
                } else if (status == Status.OFFLINE) {
                    imgMainView.setImageResource(R.drawable.ic_mra_stoffline);
                    imgOverView.setImageBitmap(null);
                }
            } else if (account instanceof EchoAccount) {
                if (status == Status.ONLINE) {
                    imgMainView.setImageResource(R.drawable.ic_echo_online);
                    imgOverView.setImageBitmap(null);
                } else if (status == Status.OFFLINE) {
                    imgMainView.setImageResource(R.drawable.ic_echo_offline);
                    imgOverView.setImageBitmap(null);
                }
            } else {
                // Any other network ends drawing with an exception, which leaves updateSlateImages
                // and so createContactView and getChildView.
                throw new RuntimeException("Unknown network: " + networkId);
            }
        }
    }

    /**
     * Maps each status to its label's string resource id, testing in order; a status matching none
     * gives 0.
     */
    public static int getStatusString(final Status status) {
        return status == Status.AWAY ? R.string.status_away : status == Status.DO_NOT_DISTURB ? R.string.status_dnd
                : status == Status.FREE_FOR_CHAT ? R.string.status_f4c
                        : status == Status.INVISIBLE ? R.string.status_invisible
                                : status == Status.NOT_AVAILABLE ? R.string.status_na
                                        : status == Status.OCCUPIED ? R.string.status_occupied
                                                : status == Status.ONLINE ? R.string.status_online
                                                        : status == Status.OFFLINE ? R.string.status_offline : 0;
    }

    /**
     * Rebuilds everything from the IM layer: each merged group from getUniqueGroups gets its
     * contacts wrapped and sorted, and every account group with the same name is mapped to it. In
     * flat mode flattenGroups then sets initialized and notifies; otherwise that is done here.
     */
    public void loadGroups() {
        groups = tab.getIm().getUniqueGroups(true);
        // Both maps are cleared before refilling, so groups and contacts gone since the last load
        // do not remain.
        contactMap.clear();
        groupLookupMap.clear();
        for (ImGroup masterGroup : groups) {
            List<ContactWrapper> contactList = new ArrayList<ContactWrapper>();
            List<AbstractContact<?>> groupContacts = tab.getIm().getContactsByGroup(masterGroup.getName());
            for (AbstractContact<?> c : groupContacts) {
                contactList.add(new ContactWrapper(c));
            }
            sortContacts(contactList);
            contactMap.put(masterGroup, contactList);
            List<AbstractGroup> groupGroups = tab.getIm().getGroupsByName(masterGroup.getName());
            for (AbstractGroup accountGroup : groupGroups) {
                groupLookupMap.put(accountGroup, masterGroup);
            }
        }

        if (!flatMode) {
            initialized = true;
            notifyDataSetChanged();
        } else {
            flattenGroups();
        }
    }

    /**
     * Does nothing outside flat mode. Every wrapper is copied out of contactMap before the map is
     * cleared, since clearing first would lose them; their order follows HashMap iteration until
     * the sort below.
     */
    public void flattenGroups() {
        if (flatMode) {
            Collection<List<ContactWrapper>> alls = contactMap.values();
            flattenContacts.clear();
            for (List<ContactWrapper> list : alls) {
                for (int i = 0; i < list.size(); i++) {
                    flattenContacts.add(list.get(i));
                }
            }

            groups.clear();
            contactMap.clear();

            // The root's label follows hideOffline, as setHideOffline also keeps it.
            flattenRoot.setName(tab.getString(hideOffline ? R.string.misc_onliners : R.string.misc_all_contacts));

            // With no contacts no group is shown at all; add(AbstractContact) puts the root back
            // when a contact arrives.
            if (flattenContacts.size() > 0) {
                groups.add(flattenRoot);
                contactMap.put(flattenRoot, flattenContacts);
                sortContacts(flattenContacts);
            }

            initialized = true;
            notifyDataSetChanged();
        }
    }

    public void add(final AbstractGroup group) {
        // Group changes are ignored in flat mode and before the first load, as flat mode shows no
        // per-account groups.
        if (isInitialized() && !flatMode) {
            ImGroup masterGroup = groupLookupMap.get(group);
            // An account group not seen during loadGroups joins the shown group of its name, or
            // gets its own merged group. Groups and list entries are only added when missing, so
            // a repeated add does not make duplicates.
            if (masterGroup == null) {
                int pos = getGroupPos(group.getName());
                masterGroup = pos >= 0 ? groups.get(pos) : new ImGroup(group.isDummy());
                masterGroup.setName(group.getName());
                groupLookupMap.put(group, masterGroup);
            }
            if (!groups.contains(masterGroup)) {
                groups.add(masterGroup);
            }
            if (!contactMap.containsKey(masterGroup)) {
                List<ContactWrapper> contactList = new ArrayList<ContactWrapper>();
                contactMap.put(masterGroup, contactList);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * The account group must already be in groupLookupMap; its merged group takes the account
     * group's current name.
     */
    public void update(final AbstractGroup group) {
        if (isInitialized() && !flatMode) {
            ImGroup masterGroup = groupLookupMap.get(group);
            masterGroup.setName(group.getName());
            notifyDataSetChanged();
        }
    }

    /**
     * Removing a group that was never registered passes null to the map and list removals, which
     * then leave them unchanged. A merged group stays while another account still has it.
     */
    public void remove(final AbstractGroup group) {
        if (isInitialized() && !flatMode) {
            ImGroup masterGroup = groupLookupMap.get(group);
            // The account group's own mapping is removed before the containsValue check, so only
            // other account groups can keep the merged group shown.
            groupLookupMap.remove(group);
            if (groupLookupMap.containsValue(masterGroup)) return;
            groups.remove(masterGroup);
            contactMap.remove(masterGroup);
            notifyDataSetChanged();
        }
    }

    /**
     * In flat mode every contact goes to flattenRoot, otherwise to the merged group of its account
     * group. A contact whose group has no mapping, or that is already listed, is ignored.
     */
    public void add(final AbstractContact<?> contact) {
        if (isInitialized()) {
            ImGroup group = flatMode ? flattenRoot : groupLookupMap.get(contact.getGroup());

            // An empty group list is what flattenGroups leaves when it found no contacts; the root
            // and its list are put back so the contact has a list to join.
            if (groups.size() == 0) {
                groups.add(flattenRoot);
                contactMap.put(flattenRoot, flattenContacts);
            }

            List<ContactWrapper> target = contactMap.get(group);

            if (target != null && getWrapper(target, contact) == null) {
                target.add(new ContactWrapper(contact));

                // Sorting after the add keeps the offline-last order that the child counts rely
                // on.
                sortContacts(target);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Finds the list holding the contact, copies its current fields into the wrapper and re-sorts,
     * since a new status or name can move it. A contact found in no list is ignored.
     */
    public void update(final AbstractContact<?> contact) {
        if (isInitialized()) {
            List<ContactWrapper> target = getSublistFor(contact);
            if (target != null) {
                ContactWrapper wrapper = getWrapper(target, contact);
                if (wrapper != null) {
                    refreshWrapper(wrapper);
                    sortContacts(target);
                    notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Removes the contact's wrapper from the list that holds it; a contact found in no list is
     * ignored.
     */
    public void remove(final AbstractContact<?> contact) {
        if (isInitialized()) {
            List<ContactWrapper> target = getSublistFor(contact);
            if (target != null) {
                ContactWrapper wrapper = getWrapper(target, contact);
                target.remove(wrapper);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Re-sorts every list in the order the settings choose.
     */
    public void sortContacts() {
        // Does nothing before initialization.
        if (isInitialized()) {
            final Set<Map.Entry<ImGroup, List<ContactWrapper>>> entries = contactMap.entrySet();
            for (Map.Entry<ImGroup, List<ContactWrapper>> e : entries) {
                sortContacts(e.getValue());
            }
            notifyDataSetChanged();
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * After reset, incremental calls are ignored until loadGroups runs again; flatMode and
     * hideOffline keep their values.
     */
    public void reset() {
        groups.clear();
        contactMap.clear();
        groupLookupMap.clear();
        initialized = false;
    }

    /**
     * Copies last-modified time, screen name, status and unread flag from the contact into the
     * wrapper. The comparators read these wrapper values, so a list must be re-sorted afterwards
     * for its order to match.
     */
    public static void refreshWrapper(final ContactWrapper wrapper) {
        AbstractContact<?> contact = wrapper.getContact();
        wrapper.setLastChange(contact.getLastModified());
        wrapper.setScreenName(contact.getScreenName());
        wrapper.setStatus(contact.getStatus());
        wrapper.setUnread(contact.hasUnread());
    }

    /**
     * Sorts by the column chosen in the settings. With offline contacts hidden they then go last,
     * in that order, for the hidden-offline count.
     */
    private void sortContacts(final List<ContactWrapper> groupContacts) {
        // Reads the sort column preference, defaulting to the status label when unset; a value
        // matching neither label falls to the combined comparator.
        String sortCol = tab.getService().getStringPref(ContactListTab.PREF_SORT_COLUMN, statusVal);
        if (sortCol.equals(statusVal)) {
            Collections.sort(groupContacts, COMPARE_STATUS);
        } else if (sortCol.equals(nameVal)) {
            Collections.sort(groupContacts, COMPARE_NAME);
        } else { // default
            Collections.sort(groupContacts, COMPARE_STATUS_THEN_NAME);
        }
        // This second pass is stable. Example: a name sort gives [A offline, B online]; this pass
        // gives [B, A], the child count is 1 and only B is drawn.
        if (hideOffline) {
            Collections.sort(groupContacts, COMPARE_OFFLINE_LAST);
        }
    }

    /**
     * Returns the first list whose wrappers include the contact, or null; lists are scanned in
     * HashMap order.
     */
    private List<ContactWrapper> getSublistFor(final AbstractContact<?> contact) {
        final Set<Map.Entry<ImGroup, List<ContactWrapper>>> entries = contactMap.entrySet();
        List<ContactWrapper> result = null;
        for (Map.Entry<ImGroup, List<ContactWrapper>> e : entries) {
            List<ContactWrapper> value = e.getValue();
            ContactWrapper wrapper = getWrapper(value, contact);
            if (wrapper != null) {
                result = value;
                break;
            }
        }
        return result;
    }

    /**
     * Linear search using the contact's equals; returns the first match or null.
     */
    public static ContactWrapper getWrapper(final List<ContactWrapper> wrappers, final AbstractContact<?> contact) {
        ContactWrapper result = null;
        for (ContactWrapper wrapper : wrappers) {
            if (wrapper.getContact().equals(contact)) {
                result = wrapper;
                break;
            }
        }
        return result;

    }

    /**
     * Any change of mode rebuilds all data from the IM layer through loadGroups.
     */
    public void setFlatMode(boolean flatMode) {
        this.flatMode = flatMode;
        loadGroups();
    }

    /**
     * Only a real change renames the root and refreshes the view.
     */
    public void setHideOffline(boolean hideOffline) {
        if (hideOffline != this.hideOffline) {
            this.hideOffline = hideOffline;
            flattenRoot.setName(tab.getString(hideOffline ? R.string.misc_onliners : R.string.misc_all_contacts));
            notifyDataSetChanged();
        }
    }

    /**
     * Re-sorts every list and refreshes the view when it receives a WHAT_SORT message; other
     * message codes are ignored. As an inner class it works on this adapter's contactMap, and
     * unlike sortContacts() it does not check initialized. Being a Handler, it runs on the thread
     * of the Looper it was created with.
     */
    protected class SortHandler extends Handler {

        public static final int WHAT_SORT = 1;

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case WHAT_SORT:

                    for (ImGroup group : contactMap.keySet()) {
                        sortContacts(contactMap.get(group));
                    }
                    notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    }

}
