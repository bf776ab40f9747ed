/*
 * Shows one chat with a contact or metacontact: a header with name, status, icons and avatar, a
 * history list fed from a content provider by a CursorLoader, a message box with a send button, a
 * sliding smileys grid, and a popup balloon that copies, quotes or shares a clicked message.
 * onActivityCreated turns the handle (from arguments, or the host ChatContainer's active chat)
 * into loadedContact, refreshes its subcontacts, builds the HistoryAdapter and starts the loader,
 * whose selection ORs one contact_sign test per subcontact. onResume attaches the fragment as the
 * contact's listener and as a local broadcast receiver, and onPause detaches both and stores the
 * unsent text as a draft. Contact-change callbacks repost displayContactData to the UI thread, and
 * a chats-list broadcast closes the chat once its contact disappears. The host activity is cast to
 * ChatContainer and QipServiceClient, so it must implement both.
 */
package ru.ralnerel.reborn.ui.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.seppius.i18n.plurals.PluralResources;

import java.util.List;

import ru.ralnerel.R;
import ru.ralnerel.qiplib.NativeContactInfo;
import ru.ralnerel.reborn.QipRebornApplication;
import ru.ralnerel.reborn.QipRebornService;
import ru.ralnerel.reborn.data.AccountInfo;
import ru.ralnerel.reborn.data.Contact;
import ru.ralnerel.reborn.data.ContactChangeListener;
import ru.ralnerel.reborn.data.History;
import ru.ralnerel.reborn.data.XStatus;
import ru.ralnerel.reborn.ui.ChatContainer;
import ru.ralnerel.reborn.ui.QipServiceClient;
import ru.ralnerel.reborn.ui.activities.UserInfoScreen;
import ru.ralnerel.reborn.ui.adapters.HistoryAdapter;
import ru.ralnerel.reborn.ui.adapters.SmileysAdapter;
import ru.ralnerel.reborn.ui.controls.AvatarImageView;
import ru.ralnerel.reborn.ui.controls.CitationPopupBalloon;
import ru.ralnerel.reborn.ui.controls.HistoryItem;
import ru.ralnerel.reborn.util.ContactsHelper;
import ru.ralnerel.reborn.util.HistoryHelper;
import ru.ralnerel.reborn.util.SettingsHelper;
import ru.ralnerel.reborn.util.avatars.AvatarManager;
import ru.ralnerel.reborn.util.smileys.RebornSmileyManager;

public class ChatFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, ContactChangeListener,
        AbsListView.OnScrollListener, CitationPopupBalloon.OnMessageEventsListener {
    /** This identifier will be passed as an argument for newInstance method. */
    private final static String KEY_CONTACT_HANDLE = "ru.ralnerel.reborn.ui.fragments.ChatFragment.KEY_CONTACT_HANDLE";
    /**
     * Bundle key for the unsent text in saved state; it is written by onSaveInstanceState and read
     * back in both onCreate and onActivityCreated.
     */
    private final static String KEY_MESSAGE_TEXT = "ru.ralnerel.reborn.ui.fragments.ChatFragment.KEY_MESSAGE_TEXT";

    /** For loader of a load manager. */
    private final static int HISTORY_LOADER_ID = 1;

    /** Cached values of views for faster finding. */
    private TextView labelContactName = null;
    private TextView labelContactStatus = null;
    private ImageView imageContactIcon = null;
    private AvatarImageView imageContactAvatar = null;
    private ImageView imageContactOverIcon = null;
    private ImageView imageContactXStatus = null;
    /**
     * Non-null only while a citation balloon is shown; onListItemClick uses it as a toggle and
     * closePopup always resets it to null.
     */
    private PopupWindow currentPopup = null;

    private View userinfoButton = null;
    private View emptyView = null;

    private View countsBar = null;
    private View buttonsBar = null;
    private TextView charsCount = null;

    /** Message text area where user inputs his messages. */
    private boolean sendOnEnter = true;
    /**
     * Maximum message length of the active subcontact's account; 0 means unknown, and both 0 and
     * values above 999 hide the character counter.
     */
    private int charactersLimit = 0;
    private EditText messageText = null;
    private ImageButton sendButton = null;
    private ImageButton smileysButton = null;
    private SlidingDrawer drawerSmileys = null;
    private ProgressBar progressLoading = null;
    private GridView smileys = null;

    /** Contact for which the activity was created. */
    private int contactHandle = 0;
    /** Loaded contact. */
    private Contact loadedContact = null;
    /** The saved text if it exists. */
    private String savedText = "";

    /**
     * One shared Runnable posted by every contact-change callback, so the header refresh always
     * runs on the UI thread through runOnUiThread rather than touching views from the notifying
     * thread.
     */
    private Runnable runDisplayContact = new Runnable() {
        public void run() {
            displayContactData();
        }
    };

    /** Chats list broadcast receiver. */
    private ChatsReceiver chatsReceiver = new ChatsReceiver();

    /**
     * The handle travels in the arguments bundle under KEY_CONTACT_HANDLE; onActivityCreated reads
     * it back and falls back to the container's active chat when it is 0 or absent.
     */
    public static ChatFragment newInstance(int contactHandle) {
        ChatFragment f = new ChatFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_CONTACT_HANDLE, contactHandle);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get parameters from the saved state if any.
        if (savedInstanceState != null) { // From state
            // The same key is used for arguments and saved state, so a handle written by
            // onSaveInstanceState is read back here under KEY_CONTACT_HANDLE.
            contactHandle = savedInstanceState.getInt(KEY_CONTACT_HANDLE);
            savedText = savedInstanceState.getString(KEY_MESSAGE_TEXT);
        }

        // Marks the chat with this handle as open in the contacts store; sendMessage repeats the
        // call before every send.
        QipRebornApplication.getContacts().openChatWithMetacontact(contactHandle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restore views pointers.
        View v = inflater.inflate(R.layout.rb_chat_fragment, null);

        // ListFragment expects the inflated layout to contain a ListView with the id
        // android:id/list, which getListView returns in the later lifecycle methods.
        labelContactName = (TextView)v.findViewById(R.id.label_contact_name);
        labelContactStatus = (TextView)v.findViewById(R.id.label_contact_status);
        messageText = (EditText)v.findViewById(R.id.text_message);
        sendButton = (ImageButton)v.findViewById(R.id.button_send);
        smileysButton = (ImageButton)v.findViewById(R.id.button_smileys);
        drawerSmileys = (SlidingDrawer)v.findViewById(R.id.drawer_smileys);
        smileys = (GridView)v.findViewById(R.id.grid_smileys);
        progressLoading = (ProgressBar)v.findViewById(R.id.progress_loading_chat);

        imageContactIcon = (ImageView)v.findViewById(R.id.image_contact_icon);
        imageContactAvatar = (AvatarImageView)v.findViewById(R.id.image_avatar);
        imageContactOverIcon = (ImageView)v.findViewById(R.id.image_contact_over_icon);
        imageContactXStatus = (ImageView)v.findViewById(R.id.image_xstatus);

        userinfoButton = v.findViewById(R.id.image_userinfo);
        countsBar = v.findViewById(R.id.layout_count_chars);
        charsCount = (TextView)v.findViewById(R.id.text_count_chars);
        buttonsBar = v.findViewById(R.id.layout_chat_buttons);

        // Kept visible while the listeners are attached; onActivityCreated sets it INVISIBLE once
        // the grid is configured, and the drawer listeners switch visibility from then on.
        drawerSmileys.setVisibility(View.VISIBLE);

        // Add behaviour to the views.
        userinfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open information screen if possible.
                if (contactHandle != 0) {
                    // Only reached when a handle is set; a handle of 0 means no-contact mode,
                    // where clicking does nothing.
                    Intent openInfo = new Intent(getActivity(), UserInfoScreen.class);
                    // The handle may belong to a metacontact, since it is contactHandle as given
                    // and not the resolved subcontact.
                    openInfo.putExtra("UserInfoScreen.EXTRA_CONTACT_HANDLE", contactHandle);
                    startActivity(openInfo);
                }
            }
        });

        messageText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable arg0) {
                // Each edit recomputes the counter from the current text length and
                // charactersLimit, or hides it when the limit is 0 or above 999.
                displayCharactersLimit();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Not used here.
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Not used here.
            }
        });
        messageText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Because && binds tighter than ||, Enter (IME_NULL) sends only when sendOnEnter
                // is true, while an explicit send action always sends; returning true consumes the
                // action.
                if (actionId == EditorInfo.IME_NULL && sendOnEnter ||
                        actionId == EditorInfo.IME_ACTION_SEND) {
                    sendMessage();
                    handled = true;
                }
                return handled;
            }
        });
        if (!TextUtils.isEmpty(savedText)) { // Text was saved by onSaveInstanceState method.
            // onActivityCreated may set the text again from saved state or from the stored draft,
            // which overrides this value.
            messageText.setText(savedText);
        }

        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendMessage();
            }
        });
        smileysButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A closed drawer is kept INVISIBLE, so it is made visible before animating,
                // otherwise the toggle would animate a hidden view.
                drawerSmileys.setVisibility(View.VISIBLE);
                drawerSmileys.animateToggle();
            }
        });

        drawerSmileys.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
            public void onDrawerClosed() {
                // Hiding the drawer and detaching the adapter on close releases the smiley views;
                // onDrawerOpened builds a fresh adapter next time.
                drawerSmileys.setVisibility(View.INVISIBLE);
                smileys.setAdapter(null);
            }
        });
        drawerSmileys.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
            public void onDrawerOpened() {
                // The soft keyboard is hidden on open so it does not cover the smileys grid.
                InputMethodManager imm = (InputMethodManager)drawerSmileys.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(drawerSmileys.getWindowToken(), 0);

                SettingsHelper settings = new SettingsHelper(getActivity());
                SmileysAdapter adapter = new SmileysAdapter(getActivity());
                // A new adapter on each open picks up the current animation setting, which may
                // have changed since the last open.
                adapter.setAnimated(settings.isAnimateSmileys());
                smileys.setAdapter(adapter);
            }
        });
        drawerSmileys.setOnDrawerScrollListener(new SlidingDrawer.OnDrawerScrollListener() {
            public void onScrollStarted() {
                // Dragging a closed drawer starts from the INVISIBLE state, so it is shown as soon
                // as a drag begins.
                drawerSmileys.setVisibility(View.VISIBLE);
            }

            public void onScrollEnded() {
                forceRunAllSmileys();
            }
        });

        // Set empty text because it will be redrawn.
        labelContactName.setText("");
        // Both labels start empty; displayContactData fills them once the contact is resolved.
        labelContactStatus.setText("");

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Take the handle from the arguments if there are any.
        contactHandle = (getArguments() == null? 0 : getArguments()
                .getInt(KEY_CONTACT_HANDLE, 0));

        // Otherwise show the active chat of the container.
        if (contactHandle == 0) {
            // Falls back to the host's active chat; getActiveChatId may still give 0, which leaves
            // the fragment in no-contact mode.
            contactHandle = ((ChatContainer)getActivity()).getActiveChatId();
        }

        // Add behaviour to the views.
        getListView().setCacheColorHint(getActivity().getResources().getColor(R.color.incoming_messages_background_color));
        // The background matches the cache color hint, so rows drawn from cache while scrolling
        // keep the same incoming-message color.
        getListView().setBackgroundColor(getActivity().getResources().getColor(R.color.incoming_messages_background_color));
        getListView().setDivider(null);
        getListView().setDividerHeight(0);
        // A blank selector keeps a tapped message from being highlighted; clicks open the citation
        // balloon instead.
        getListView().setSelector(R.drawable.blank);
        // The fragment's own scroll handling pauses item animations and closes the balloon during
        // scrolls.
        getListView().setOnScrollListener(this);

        // This empty view is shown and hidden by hand in onLoadFinished according to the cursor's
        // row count.
        emptyView = getView().findViewById(R.id.text_no_messages);

        smileys.setNumColumns(getActivity().getResources().getInteger(R.integer.rb_smileys_num_columns));
        smileys.setAdapter(new SmileysAdapter(getActivity()));
        smileys.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> listView, View item, int position, long id) {
                // A short click inserts and leaves the drawer open for more smileys; a long click
                // inserts and then closes it.
                insertSmiley(position);
            }
        });
        smileys.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            public boolean onItemLongClick(AdapterView<?> listView, View item, int position, long id) {
                // Same insertion as a short click, then the drawer is closed at once without
                // animation and hidden.
                insertSmiley(position);
                drawerSmileys.close();
                drawerSmileys.setVisibility(View.INVISIBLE);
                return true;
            }
        });

        // Close smileys panel.
        drawerSmileys.setVisibility(View.INVISIBLE);
        // Applied first for the handle found so far, then again below if the contact lookup fails
        // and the handle is reset to 0.
        adjustNoContactMode();

        // Load history if any.
        if (contactHandle != 0) {
            // Display text if it exists.
            if (savedInstanceState != null) { // From saved state
                // Saved state takes precedence; the stored draft is used only when the fragment is
                // created fresh.
                savedText = savedInstanceState.getString(KEY_MESSAGE_TEXT);
            } else { // From drafts
                savedText = QipRebornApplication.getInstance().getDraftManager().getDraft(contactHandle);
            }
            if (!TextUtils.isEmpty(savedText)) {
                messageText.setText(savedText);
            }

            // The handle resolves either to a plain contact or to a metacontact that groups
            // several subcontacts.
            loadedContact = QipRebornApplication.getContacts().getContactOrMetacontact(
                    contactHandle);
            if (loadedContact == null) {
                // An unknown handle is treated as no contact: zeroing it hides the widgets, and
                // onResume then skips attaching a listener to the null contact.
                contactHandle = 0;
                adjustNoContactMode();
            } else {
                // Describe the contact to get its sub-contacts.
                NativeContactInfo ninfo = new NativeContactInfo();
                // The native description supplies the current subcontacts; updateChilds refreshes
                // loadedContact's child handles, which buildGluedContactsQuery turns into the
                // history selection.
                ninfo.describeContactByHandle(loadedContact.getHandle());

                // Update sub-contacts list.
                if (ninfo.getSubcontactsCount() > 0) {
                    // Skipped when the description has no subcontacts, so loadedContact keeps the
                    // children it already has.
                    loadedContact.updateChilds(ninfo);
                }

                // Get current account and subcontact.
                Contact activeContact = getActiveContact();
                AccountInfo account = getActiveAccount(activeContact);

                // The adapter exists before loading starts because onLoadFinished casts the list
                // adapter to HistoryAdapter; the account given here may be null and is set again
                // in adjustActiveSubcontactLimits.
                setListAdapter(new HistoryAdapter(getActivity(), contactHandle, account));
                getLoaderManager().initLoader(HISTORY_LOADER_ID, null, this);
                // The adapter has no cursor yet, so this shows the progress bar until the first
                // load completes.
                updateChatLoadingState();

                // Also displays contact information.
                displayContactData();

                // Start loading history.
                getLoaderManager().initLoader(HISTORY_LOADER_ID, null, this);

                // Set unread false.
                QipRebornApplication.getInstance().setCurrentChatId(contactHandle);
                // The current chat id is set before clearing the unread flag, then the
                // notification icon is recomputed from the new state.
                loadedContact.setUnread(false);
                QipRebornApplication.getInstance().getNotificationManager().adjustIcon();
                // Reads the active subcontact's message length limit and hands its account to the
                // history adapter.
                adjustActiveSubcontactLimits();

                // Focus the message field.
                messageText.requestFocus();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with setCurrentChatId(0) in onPause and onDestroy, so the id is set only while
        // the chat is in the foreground.
        QipRebornApplication.getInstance().setCurrentChatId(contactHandle);

        // Read all settings.
        SettingsHelper settings = new SettingsHelper(getActivity());
        // Read again on every resume, so a changed setting takes effect when the user returns to
        // the chat.
        sendOnEnter = settings.isSendOnEnter();

        // The adapter is absent when no contact was resolved, so settings are applied only to an
        // existing history.
        if (getListAdapter() != null) {
            HistoryAdapter adapter = (HistoryAdapter)getListAdapter();
            adapter.setJoinInterval(settings.getJoinInterval());
            adapter.setAnimateSmileys(settings.isAnimateSmileys());
            adapter.setUseSmileys(settings.isUseSmileys());
        }

        if (contactHandle != 0) {
            // Updates contact information and a status.
            displayContactData();

            // A nonzero handle implies loadedContact is set, because onActivityCreated resets the
            // handle to 0 when the lookup fails.
            loadedContact.addListener(this);
            if (loadedContact.isUnread()) {
                loadedContact.setUnread(false);
                // Contacts listeners are told about the cleared unread flag only when it was
                // actually set.
                QipRebornApplication.getContacts().notifyContacts(200);
            }
        }

        // Set unread icon.
        QipRebornApplication.getInstance().getNotificationManager().adjustIcon();

        // Intercept chats retrieve event.
        registerReceiver();
        // The receiver is registered first so it can catch the chats-list update requested here.
        QipRebornApplication.getContacts().notifyChats(100);
    }

    @Override
    public void onPause() {
        // Cleared before the listeners are detached, so the chat no longer counts as current while
        // paused.
        QipRebornApplication.getInstance().setCurrentChatId(0);

        // A failure in removeListener is only logged, so unregistering the receiver and saving the
        // draft still happen.
        try {
            if (loadedContact != null) {
                loadedContact.removeListener(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Balances the registration in onResume.
        unregisterReceiver();

        // Save draft of the message.
        if (loadedContact != null) {
            // Stored under the contact's handle; onActivityCreated reads it back when no saved
            // state exists.
            QipRebornApplication.getInstance().getDraftManager().updateDraft(
                    loadedContact.getHandle(),
                    messageText.getText().toString());
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Cleared here as well, so a destroyed chat never stays marked as current.
        QipRebornApplication.getInstance().setCurrentChatId(0);
        super.onDestroy();
    }

    /** Displays all contact information: name, status, etc. */
    private void displayContactData() {
        // Show contact information.
        if (loadedContact == null) {
            // Only the name is cleared; the status, icons and avatar keep whatever they showed
            // before.
            labelContactName.setText("");
        } else {
            // Contact name.
            String displayName = loadedContact.getDisplayedName();
            labelContactName.setText(displayName);

            // Contact status.
            String displayStatus = loadedContact.getStatus().getStatusTitle();
            // A custom status title is preferred; when it is null or empty the localized name of
            // the user status is used.
            if (displayStatus == null || displayStatus.length() == 0) {
                displayStatus = getString(loadedContact.getStatus().getUserStatus().getStringResource());
            }
            labelContactStatus.setText(displayStatus);

            // Icon
            imageContactIcon.setImageResource(ContactsHelper.getContactIconResource(loadedContact));
            // An over-icon resource of 0 means none; INVISIBLE keeps its layout space so the
            // header does not shift.
            int overIcon = ContactsHelper.getContactStatusOverIconResource(loadedContact);
            if (overIcon != 0) {
                imageContactOverIcon.setImageResource(overIcon);
                imageContactOverIcon.setVisibility(View.VISIBLE);
            } else {
                imageContactOverIcon.setVisibility(View.INVISIBLE);
            }

            // Extended status...
            XStatus.XStatusCode xs = loadedContact.getStatus().getXStatus();
            // Both a null code and XStatusCode.None hide the extended status icon entirely with
            // GONE.
            if (xs == null || xs.equals(XStatus.XStatusCode.None)) {
                imageContactXStatus.setVisibility(View.GONE);
            } else {
                imageContactXStatus.setVisibility(View.VISIBLE);
                imageContactXStatus.setImageResource(xs.getDrawable());
            }

            // Avatar.
            if (!TextUtils.isEmpty(loadedContact.getAvatar())) {
                // Avatar.
                AvatarManager manager = QipRebornApplication.getInstance().getAvatarManager();
                // A cached bitmap is set directly together with its avatar name; otherwise the
                // avatar manager is asked to assign it to the view.
                Bitmap cached = manager.getCachedAvatar(loadedContact.getAvatar());
                if (cached != null) {
                    imageContactAvatar.setImageBitmap(cached, loadedContact.getAvatar());
                } else {
                    manager.assignToImageView(loadedContact.getAvatar(), imageContactAvatar);
                }
            } else {
                // The avatar name is cleared together with showing the default image, so the view
                // no longer refers to an earlier avatar.
                imageContactAvatar.setAvatarName(null);
                imageContactAvatar.setImageResource(R.drawable.default_avatar);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save current argument.
        outState.putInt(KEY_CONTACT_HANDLE, contactHandle);
        // Read back in onCreate and onActivityCreated, where it takes precedence over the stored
        // draft.
        outState.putString(KEY_MESSAGE_TEXT, messageText.getText().toString());
    }

    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        if (id == HISTORY_LOADER_ID) {
            // Get settings related with the loader.
            SettingsHelper settings = new SettingsHelper(getActivity());
            // The limit is appended after '#' as the URI fragment, so a setting of 50 makes the
            // URI end with #50.
            String limit = Integer.toString(settings.getMessagesLimit());

            // Create a URI.
            Uri messagesUri = Uri.parse("content://ru.ralnerel.reborn.messages/messages#" + limit);

            // The selection has no placeholders; each value is escaped inline, so no selection
            // arguments are passed.
            String selection = buildGluedContactsQuery();

            // Oldest messages come first, so the newest is at the bottom, where onLoadFinished
            // scrolls.
            loader = new CursorLoader(getActivity(), messagesUri, null, selection, null, "modified ASC");
        }
        return loader;
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case HISTORY_LOADER_ID:
                ((HistoryAdapter)getListAdapter()).changeCursor(cursor);
                // Once the cursor is in the adapter, updateChatLoadingState below hides the
                // progress bar.
                if (cursor.getCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
                break;
        }
        updateChatLoadingState();
        // Selecting the position equal to the row count moves the list to its end; with 20 rows it
        // asks for position 20, just past the last index 19, so the newest message is shown.
        getListView().setSelection(cursor.getCount());
    }

    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case HISTORY_LOADER_ID:
                ((HistoryAdapter)getListAdapter()).changeCursor(null);
                // The adapter drops the cursor when the loader resets, so it no longer refers to
                // data the loader is releasing.
                break;
        }
    }

    /** Returns whether smileys panel opened. */
    public boolean isSmileysOpened() {
        // Lets the host check the drawer state from outside the fragment.
        return drawerSmileys.isOpened();
    }

    /** Returns whether the citation popup is shown. */
    public boolean isPopupOpened() {
        // Both conditions are needed: a window kept in currentPopup that is no longer showing
        // counts as closed.
        return currentPopup != null && currentPopup.isShowing();
    }

    /** Perform a smooth closing of the smiley panel. */
    public void closeSmileys() {
        // Animated close, unlike the immediate close used after sending or after a long click.
        drawerSmileys.animateClose();
    }

    /** Send a message. */
    private void sendMessage() {
        // Text is trimmed and then run through the active account's outgoing filter, so
        // whitespace-only input becomes empty and is not sent.
        String text = messageText.getText().toString();
        text = text.trim();
        // Filter the outgoing message.
        AccountInfo account = getActiveAccount();
        if (account != null) {
            // With no resolvable account the text is sent unfiltered.
            text = account.getMessageTextFilter().filterOutgoing(text);
        }

        // The emptiness check comes after filtering, so a filter that removes everything also
        // stops the send.
        if (text.length() != 0) {
            // Reactivate loose metacontact.
            QipRebornApplication.getContacts().openChatWithMetacontact(contactHandle);

            // Get service instance.
            QipRebornService.QipServiceBinder binder = ((QipServiceClient)getActivity()).getConnectedServiceBinder();
            // A null binder means the service is not connected; the text then stays in the box and
            // only an error is logged.
            if (binder != null) {
                binder.sendTextMessage(contactHandle, text);
                // Clear info.
                messageText.setText("");

                // Closes the smileys drawer at once after a successful send.
                drawerSmileys.close();
            } else {
                Log.e(getClass().getSimpleName(), "No service binder found!");
            }
        }
    }

    private boolean isChatStillLoading() {
        HistoryAdapter adapter = (HistoryAdapter)getListAdapter();
        // The chat counts as loading until the contact, the adapter and its cursor all exist;
        // before the first onLoadFinished the cursor is null.
        return (loadedContact == null ||
                adapter == null ||
                adapter.getCursor() == null);
    }

    private void updateChatLoadingState() {
        // Also shows the progress bar forever in no-contact mode, since loadedContact stays null
        // there.
        if (isChatStillLoading()) {
            progressLoading.setVisibility(View.VISIBLE);
        } else {
            progressLoading.setVisibility(View.GONE);
        }
    }

    /**
     * Insert smiley at cursor position.
     * @param position
     *            The smiley index.
     */
    private void insertSmiley(int position) {
        // Uses whatever adapter the grid has at click time; clicks come only from visible items,
        // while the drawer holds an adapter.
        RebornSmileyManager.SmileyItem smileyDescriptor = ((SmileysAdapter)smileys.getAdapter()).getItem(position);
        // Inserts at the selection start without replacing a selected range, unlike onQuote, which
        // replaces the selection.
        messageText.getText().insert(messageText.getSelectionStart(), smileyDescriptor.getPrimaryCode());
    }

    private void forceRunAllSmileys() {
    }

    /** Builds SQL query for loaded contacts. */
    private String buildGluedContactsQuery() {
        // Builds one equality test per subcontact joined by OR, e.g. two children give
        // contact_sign = 'k1' OR contact_sign = 'k2', where each key is a hash of the subcontact
        // UIN, the account UIN and the account type.
        StringBuilder result = new StringBuilder("");

        // Relies on the child handles refreshed in onActivityCreated; loadedContact must be
        // non-null here.
        List<Integer> childs = loadedContact.getChildHandles();
        for (int i = 0; i < childs.size(); i++) {
            // The separator goes before every clause except the first.
            if (result.length() > 0) {
                result.append(" OR ");
            }
            // Specific concatenation. It needs to get account type.
            Contact childContact = QipRebornApplication.getContacts().getContact(childs.get(i), false);
            // If any subcontact or its account cannot be resolved, the whole selection matches no
            // message rather than a partial set or, as an empty selection would, every message.
            if (childContact == null) {
                Log.e(getClass().getSimpleName(), "No subcontact found!");
                return "0";
            }

            AccountInfo account = QipRebornApplication.getContacts().getAccountInfo(
                    childContact.getAccountHandle(), false);
            if (account == null) {
                Log.e(getClass().getSimpleName(), "No account found!");
                return "0";
            }

            // sqlEscapeString wraps the key in single quotes and doubles any quote inside it, so
            // the key cannot break out of the literal.
            result.append("contact_sign").append(" = ").append(
                    DatabaseUtils.sqlEscapeString(HistoryHelper.generateHashKeyString(childContact.getUin(),
                            account.getUin(), account.getType())));
        }

        return result.toString();
    }

    /**
     * If contact is not present it enables no contact mode which will hide all elements.
     * In other cases it enables normal mode and makes elements visible again.
     */
    private void adjustNoContactMode() {
        // All widgets which always visible.
        int visibility = contactHandle != 0? View.VISIBLE : View.GONE;

        // All widgets which uses invisible state instead of gone when is not used.
        int visibilityInPlace = contactHandle != 0? View.VISIBLE : View.INVISIBLE;

        // All widgets which interacts with user.
        boolean enabled = contactHandle != 0;

        // In normal mode the progress bar is shown here and hidden later by updateChatLoadingState
        // once history arrives.
        progressLoading.setVisibility(visibility);
        countsBar.setVisibility(visibility);

        // Header items use INVISIBLE in no-contact mode so they keep their space, while the
        // progress bar, counter bar and xstatus icon use GONE.
        imageContactIcon.setVisibility(visibilityInPlace);
        imageContactOverIcon.setVisibility(visibilityInPlace);
        imageContactXStatus.setVisibility(visibility);
        labelContactStatus.setVisibility(visibilityInPlace);
        labelContactName.setVisibility(visibilityInPlace);

        // Disables input, sending and the smileys button whenever no contact is shown.
        messageText.setEnabled(enabled);
        sendButton.setEnabled(enabled);
        smileysButton.setEnabled(enabled);
    }

    private void adjustActiveSubcontactLimits() {
        if (contactHandle != 0) {
            // For a metacontact this is the currently active subcontact, whose account decides the
            // length limit.
            Contact realContact = getActiveContact();
            if (realContact == null || getActiveAccount(realContact) == null) {
                // An unresolvable subcontact or account hides the counter and resets the limit to
                // 0, so later text edits keep it hidden.
                countsBar.setVisibility(View.GONE);
                charactersLimit = 0;
            } else {
                // Get account.
                AccountInfo realAccountInfo = getActiveAccount(realContact);
                // The adapter account is replaced only on this branch, so the one given at
                // construction stays when no account resolves.
                charactersLimit = realAccountInfo.getMaximumMessageLength();
                displayCharactersLimit();

                // Set account to adapter.
                HistoryAdapter adapter = (HistoryAdapter)getListAdapter();
                if (adapter != null) {
                    // The adapter receives the account resolved from the active subcontact.
                    adapter.setAccountInfo(realAccountInfo);
                }
            }
        }
    }

    private void displayCharactersLimit() {
        // A limit of 0 (unknown) or anything above 999 hides the counter; e.g. 1000 hides it while
        // 999 shows it.
        if (charactersLimit == 0 || charactersLimit > 999) {
            countsBar.setVisibility(View.GONE);
        } else {
            countsBar.setVisibility(View.VISIBLE);
            int currentChars = messageText.getText().length();
            String formatted = null;

            // On releases before Honeycomb the plural form comes from PluralResources; any
            // Throwable leaves formatted null and falls through to the platform plurals below.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                try {
                    PluralResources pluralizer = new PluralResources(getActivity().getResources());
                    formatted = pluralizer.getQuantityString(R.plurals.rb_symbols_count_mask, currentChars,
                            currentChars, charactersLimit);
                } catch (Throwable e) {
                }
            }

            // The quantity is the current length and the format gets both numbers; e.g. 12
            // characters with a limit of 500 picks the plural for 12 and fills in 12 and 500.
            if (formatted == null) {
                formatted = getActivity().getResources().getQuantityString(R.plurals.rb_symbols_count_mask,
                        currentChars, currentChars, charactersLimit);
            }
            charsCount.setText(formatted);
        }
    }

    private Contact getActiveContact() {
        // Null when there is no contact; a plain contact is returned as itself.
        Contact realContact = null;
        if (contactHandle != 0 && loadedContact != null) {
            if (!loadedContact.isMeta()) {
                realContact = loadedContact;
            } else {
                // For a metacontact the core resolves which child is active, and that child is
                // looked up; the result is null if the child is unknown.
                int activeChild = QipRebornApplication.getQipCore().resolveRealContact(loadedContact.getHandle());
                realContact = QipRebornApplication.getContacts().getContact(activeChild, false);
            }
        }
        return realContact;
    }

    private AccountInfo getActiveAccount() {
        Contact realContact = getActiveContact();
        return getActiveAccount(realContact);
    }

    private AccountInfo getActiveAccount(Contact realContact) {
        // A null contact yields a null account rather than a lookup.
        return realContact != null? QipRebornApplication.getContacts().getAccountInfo(
                realContact.getAccountHandle(), false) : null;
    }

    /** Contact info change notification from ui event. */
    @Override
    public void onContactStatusChanged(Contact c) {
        // getActivity is null once the fragment is detached, and the notification is then dropped.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(runDisplayContact);
        }
    }

    /** Contact info change notification from ui event. */
    @Override
    public void onContactNameChanged(Contact c) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(runDisplayContact);
        }
    }

    /** Contact info change notification from ui event. */
    @Override
    public void onContactAuthChanged(Contact c) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(runDisplayContact);
        }
    }

    /** Contact info change notification from ui event. */
    public void onContactLocationChanged(Contact c, int oldParentHandle) {
    }

    /** Contact info change notification from ui event. */
    @Override
    public void onContactOtherChanges(Contact c) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(runDisplayContact);
        }
    }

    /** Contact info change notification from ui event. */
    @Override
    public void onContactInfoChanged(Contact c) {
        // Not used.
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        // Only this action is received; the same string is checked again in
        // ChatsReceiver.onReceive.
        filter.addAction("ru.ralnerel.reborn.QipRebornApplication.ACTION_CHATS_LIST_CHANGED");

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        // Local broadcasts stay inside the application's process.
        lbm.registerReceiver(chatsReceiver, filter);
    }

    private void unregisterReceiver() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        // Called from onPause to balance the registration made in onResume.
        lbm.unregisterReceiver(chatsReceiver);
    }

    private void toggleVisibleAnimation(boolean prevent) {
        // Only rows currently attached to the list are touched, and each is cast to HistoryItem,
        // so the adapter must build its rows from that class.
        ListView list = getListView();
        int count = list.getChildCount();
        for (int i = 0; i < count; i++) {
            ((HistoryItem)list.getChildAt(i)).preventAnimation(prevent);
        }

        // The adapter gets the same flag, since rows built while scrolling are not among the
        // children visited above.
        HistoryAdapter adapter = ((HistoryAdapter)getListAdapter());
        adapter.pause(prevent);
    }

    /** Scroll listener. */
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Not used.
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            // Touch scrolling falls through to the fling case, so both stop animations and close
            // the balloon.
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                // continue...
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                // Close citation.
                toggleVisibleAnimation(true);
                closePopup();
                break;

            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                // Animations resume only once the list comes to rest.
                toggleVisibleAnimation(false);
                break;
        }
    }

    /** Shows a popup window from list item which could be used for coping selected text. */
    public void onListItemClick(ListView l, View v, int position, long id) {
        // A click while the balloon is open only closes it, so a second click acts as a toggle.
        super.onListItemClick(l, v, position, id);

        // Close if it's already opened.
        if (currentPopup != null) {
            closePopup();
            return;
        }

        // freeSpace is the room below the clicked row; e.g. list 800px, buttons bar 60px, counter
        // bar 0px and row bottom 780px give 80px, and with a 90dp tail at density 1 (90px) the
        // tail goes on the bottom.
        int dpTail = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90.0f, v.getContext().getResources()
                .getDisplayMetrics());
        // The bars' heights are added so the space they occupy under the list counts as room for
        // the balloon.
        int freeSpace = l.getHeight() + buttonsBar.getHeight() + countsBar.getHeight() - (v.getTop() + v.getHeight());

        // Create history from the cursor of the clicked item.
        History h = new History((Cursor)getListAdapter().getItem(position));

        // Show copy balloon.
        showCopyBalloon(v, h, dpTail > freeSpace);
    }

    private void showCopyBalloon(View v, History h, boolean lastItem) {
        // No balloon is shown while the smileys drawer is open.
        if (drawerSmileys.isOpened()) {
            return;
        }

        // One dip in pixels, used to shift the balloon 10dp upward over the row.
        int oneDp = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, v.getContext().getResources()
                .getDisplayMetrics());

        CitationPopupBalloon balloon = new CitationPopupBalloon(v.getContext());
        balloon.setMessage(h);
        balloon.setMessageEventsListener(this);
        // The tail goes on the bottom when the row is too close to the bottom of the list for the
        // balloon to fit below it.
        balloon.setTailOnBottom(lastItem);

        PopupWindow pWindow = new PopupWindow(balloon);

        // A background drawable is set so that outside touches reach the popup and dismiss it,
        // along with setOutsideTouchable.
        pWindow.setBackgroundDrawable(v.getContext().getResources().getDrawable(R.drawable.blank));

        pWindow.setOutsideTouchable(true);
        pWindow.setWidth((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250.0f, v.getContext().getResources()
                .getDisplayMetrics()));
        pWindow.setHeight((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100.0f, v.getContext().getResources()
                .getDisplayMetrics()));
        // The balloon is anchored under the row and lifted by 10dp so it overlaps the row's bottom
        // edge.
        pWindow.showAsDropDown(v, 0, oneDp * -10);

        currentPopup = pWindow;
    }

    /** Hide clipboard balloon. */
    public void closePopup() {
        if (currentPopup != null) {
            currentPopup.dismiss();
        }
        // The field is reset even when no popup was shown, so isPopupOpened reports false
        // afterwards.
        currentPopup = null;
    }

    @Override
    public void onCopy(History h) {
        closePopup();
    }

    @Override
    public void onQuote(History h) {
        closePopup();

        String text = HistoryHelper.generateQuoteText(h, true, true);
        // The quoted text is wrapped by the quote_format string and replaces the current
        // selection, or is inserted at the cursor when nothing is selected.
        String formatted = getString(R.string.quote_format, text);

        // Insert text at cursor.
        messageText.getText().replace(
                messageText.getSelectionStart(),
                messageText.getSelectionEnd(),
                formatted);
    }

    @Override
    public void onShare(History h) {
        closePopup();

        // Opens a system chooser with the message as plain text.
        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(getActivity());
        builder.setText(HistoryHelper.generateCopyText(h, true, true))
                .setType("text/plain")
                .startChooser();
    }

    /** Closes the chat when its contact is gone from the chats list. */
    private class ChatsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The chat is closed only when its contact can no longer be resolved, checked with
            // getContactOrMetacontact passing false.
            if (intent.getAction().equals("ru.ralnerel.reborn.QipRebornApplication.ACTION_CHATS_LIST_CHANGED")) {
                if (loadedContact != null &&
                        QipRebornApplication.getContacts().getContactOrMetacontact(
                                loadedContact.getHandle(),
                                false) == null) { // Close
                    // The container is null once the fragment is detached, and then nothing
                    // happens.
                    final ChatContainer container = (ChatContainer)getActivity();
                    if (container != null)
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                // closeChat is posted to the UI thread because the host's chat
                                // closing touches views.
                                container.closeChat();
                            }
                        });
                }
            }
        }
    }
}
