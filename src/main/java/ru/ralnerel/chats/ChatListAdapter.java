/*
 * Backs the chat list tab by wrapping each open-chat contact in a ContactWrapper and keeping the
 * wrappers sorted by last change time, newest first. Each row is bound to the contact's name and
 * status images and to the last message taken from the tab's history. setChats and add always
 * re-sort and notify; update does so only when the contact is already listed.
 */
package ru.ralnerel.chats;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;

import ru.ralnerel.R;
import ru.ralnerel.contacts.ContactListAdapter;
import ru.ralnerel.contacts.ContactWrapper;
import ru.ralnerel.im.model.AbstractContact;
import ru.ralnerel.im.model.AbstractMessage;
import ru.ralnerel.im.model.Status;
import ru.ralnerel.util.StringUtils;

public class ChatListAdapter extends BaseAdapter {

    /**
     * Newest first: when both times are set and c2's is later, the result is positive, so c2 sorts
     * ahead. A wrapper with no time sorts before any dated one, and two undated wrappers compare
     * equal.
     */
    private static final Comparator<ContactWrapper> COMPARE_LAST_MODIFIED = new Comparator<ContactWrapper>() {
        public int compare(ContactWrapper c1, ContactWrapper c2) {
            final Date lc1 = c1.getLastChange();
            final Date lc2 = c2.getLastChange();
            if (lc1 == null) {
                return lc2 == null ? 0 : -1;
            }
            if (lc2 == null) {
                return 1;
            }
            return lc2.compareTo(lc1);
        }
    };

    private final List<ContactWrapper> chats = new ArrayList<ContactWrapper>();
    private final ChatListTab tab;

    public ChatListAdapter(ChatListTab tab) {
        this.tab = tab;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final AbstractContact<?> contact = getItem(position);
        // The last message is fetched from the tab's history on every bind, not stored in the
        // wrapper.
        final AbstractMessage<?> lastMessage = tab.getHistory().getLastMessage(contact);
        View view;
        // Reuses the recycled row when one is given and inflates only when none exists.
        if (convertView != null) {
            view = convertView;
        } else {
            view = tab.getLayoutInflater().inflate(R.layout.slate_chat, null);
        }

        Status status = contact.getStatus();
        ContactListAdapter.updateSlateImages(view, contact, status);

        TextView text = (TextView) view.findViewById(R.id.slate_item_txt_title);
        text.setText(contact.getScreenName());

        text = (TextView) view.findViewById(R.id.slate_item_txt_state);
        String msg = lastMessage.getBody();
        // A null body shows "..."; any other body is shortened by StringUtils.truncate.
        text.setText(msg == null ? "..." : StringUtils.truncate(msg));

        text = (TextView) view.findViewById(R.id.slate_item_txt_misc);
        MessageListAdapter.updateSlateTime(text, lastMessage);
        return view;
    }

    public int getCount() {
        return chats.size();
    }

    public AbstractContact<?> getItem(int position) {
        return chats.get(position).getContact();
    }

    /**
     * Ids are positions and are not stable, because sort reorders the rows.
     */
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Сортирует список по дате
     */
    public void sort() {
        // Collections.sort is stable, so wrappers with equal times keep their previous order.
        Collections.sort(chats, COMPARE_LAST_MODIFIED);
        notifyDataSetChanged();
    }

    /**
     * Обновляет список из хистори
     */
    public void setChats(Set<AbstractContact<?>> chats) {
        // Rebuilds from scratch; the set's iteration order does not matter because sort follows.
        this.chats.clear();
        for (AbstractContact<?> chat : chats) {
            this.chats.add(new ContactWrapper(chat));
        }
        sort();
    }

    public void update(final AbstractContact<?> contact) {
        // Contacts not in the list are ignored, so callers add them first.
        final ContactWrapper wrapper = ContactListAdapter.getWrapper(chats, contact);
        if (wrapper != null) {
            ContactListAdapter.refreshWrapper(wrapper);
            sort();
        }

    }

    public boolean has(final AbstractContact<?> contact) {
        return ContactListAdapter.getWrapper(chats, contact) != null;
    }

    /**
     * No duplicate check is made here; callers use has() first.
     */
    public void add(final AbstractContact<?> contact) {
        chats.add(new ContactWrapper(contact));
        sort();
    }
}
