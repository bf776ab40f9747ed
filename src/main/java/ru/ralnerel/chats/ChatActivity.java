/*
 * Shows one conversation. It binds to QipService, resolves the contact from the intent's id, loads
 * that contact's messages from history into a MessageListAdapter, and sends typed text through the
 * contact's account. onIntent reads the extras and onStateLoad turns them into the contact and the
 * message log. onUiInit then fills the list from that log, so the log must exist before the UI is
 * filled. The service connection loads chat preferences, marks the contact read and restores the
 * saved draft; pause saves the draft and resume restores it. Service events are filtered to this
 * contact and refresh the title, the send button and the list.
 */
package ru.ralnerel.chats;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

import ru.ralnerel.MainActivity;
import ru.ralnerel.QipActivity;
import ru.ralnerel.QipService;
import ru.ralnerel.R;
import ru.ralnerel.android.ContextHelper;
import ru.ralnerel.contacts.ContactListAdapter;
import ru.ralnerel.im.ImException;
import ru.ralnerel.im.model.AbstractContact;
import ru.ralnerel.im.model.AbstractMessage;
import ru.ralnerel.im.model.AuthMessage;
import ru.ralnerel.im.model.Status;
import ru.ralnerel.im.services.Account;

/**
 * Окно общения с конкретным контактом
 */
public class ChatActivity extends QipActivity {

    private static final String TAG = ChatActivity.class.getSimpleName();

    /**
     * Id passed to showDialog and matched in onCreateDialog to build the smiley picker.
     */
    private static final int DIALOG_SMILEYS = 1;

    /**
     * A missing extra reads as -1, which onNewIntent treats as "no contact given".
     */
    public static final String PARAM_CONTACT_ID = "contactId";
    /**
     * When this is false or absent, only unread messages load, because paramOnlyUnread is its
     * negation.
     */
    public static final String PARAM_FULL_HISTORY = "fullHistory";

    /**
     * Keys for the service's preferences, read each time the service connects.
     */
    public static final String PREF_USE_SMILEYS = "use_smileys";
    public static final String PREF_DETACH_TIMEOUT = "detach_timeout";
    public static final String PREF_ANIMATE_SMILEYS = "animate_smileys";
    public static final String PREF_SEND_ON_ENTER = "send_on_enter";

    /**
     * String resource ids serve as both menu item ids and titles, so onContextItemSelected
     * compares item ids against them.
     */
    private static final int CONTEXT_COPY = R.string.context_copy;
    private static final int CONTEXT_CITE = R.string.context_cite;

    private static final int CONTEXT_SMILEY = R.string.context_smiley;

    private static final int OPTION_CLOSE_CHAT = Menu.FIRST;

    private EditText uiText;
    private ImageButton uiSendButton;
    private ImageButton uiSmileysButton;
    private MessageListView uiList;
    private MessageListAdapter uiAdapter;
    private TextView uiTitle;
    /**
     * These are static, so values loaded on service connect are shared by every instance and
     * visible to other classes; the defaults apply until a connection happens.
     */
    protected static boolean useSmileys = true;
    protected static boolean animateSmileys = true;
    public static boolean sendOnEnter = true;
    /**
     * True unless the intent asked for full history; it chooses unread-only loading and decides
     * where onUiInit scrolls.
     */
    private boolean paramOnlyUnread;
    /**
     * Stays -1 until onIntent reads the extra; onNewIntent compares it with the new intent's id.
     */
    private long paramContactId = -1;
    /**
     * Kept in step with the adapter, since each sent or received message is added to both.
     * onStateLoad reloads it only when it is null or empty.
     */
    private List<AbstractMessage<?>> msglog;
    protected AbstractContact<?> contact;

    /**
     * Screen-dim lock created in onCreate, handed to MainActivity.updateWakeLock on load, and
     * released on unload if it is held.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Cleared by unload, which unbinds before the activity is destroyed.
     */
    private boolean bound = true;

    /**
     * Обработка подключения к сервису
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        // markAsRead and loadDraft here use whatever the contact field holds when the connection
        // arrives.
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // Обрботка подключения к сервису
            ChatActivity.this.onServiceConnected(((QipService.LocalBinder) service).getService());
            // Подтягиваем настройки
            useSmileys = getService().getBooleanPref(PREF_USE_SMILEYS, true);
            animateSmileys = getService().getBooleanPref(PREF_ANIMATE_SMILEYS, true);
            sendOnEnter = getService().getBooleanPref(PREF_SEND_ON_ENTER, true);
            // Overrides the value set in onCreate with the service's stored minutes. For example,
            // "10" becomes 10 * 60 * 1000 = 600000 ms; a non-numeric value makes parseInt throw
            // NumberFormatException.
            MessageListAdapter.detachTimeout = Integer.parseInt(getService().getStringPref(PREF_DETACH_TIMEOUT, "10")) * 60 * 1000;
            // Redraws the rows already shown, since the settings just changed.
            if (uiAdapter != null) {
                uiAdapter.notifyDataSetChanged();
            }
            // Обнуляем счетчик пропущенных контактом
            ((QipService.LocalBinder) service).getService().markAsRead(contact);
            loadDraft();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            ChatActivity.this.onServiceDisconnected();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // BIND_AUTO_CREATE starts the service if needed, and the connection callback finishes the
        // setup. The binding is undone in onDestroy or in unload.
        bindService(new Intent(ChatActivity.this, QipService.class),
                serviceConnection, BIND_AUTO_CREATE);
        PowerManager pman = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = pman.newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK,
                TAG);
        // Устанавливаем лайоут и инфлейтим, получаем ссылы на кнопки, табы
        // итд
        setContentView(R.layout.chat);
        uiText = (EditText) findViewById(R.id.chat_message);
        uiSendButton = (ImageButton) findViewById(R.id.chat_send);
        uiSmileysButton = (ImageButton) findViewById(R.id.chat_smileys);
        uiList = (MessageListView) findViewById(R.id.chat_list);
        uiTitle = (TextView) findViewById(R.id.chat_title);
        uiAdapter = new MessageListAdapter(ChatActivity.this);
        // Интервал группировки сообщений из настроек (в минутах)
        MessageListAdapter.detachTimeout = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ChatActivity.this).getString(getString(R.string.settings_chat_group_interval_key), "10")) * 60 * 1000;
        uiList.setAdapter(uiAdapter);
        View smileys = getLayoutInflater().inflate(R.layout.choose_smileys, null, false);
        new PopupWindow(smileys, 100, 100, true);

        // Кнопка отправки сообщения
        uiSendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendEnteredMessage();
            }
        });

        uiSmileysButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(DIALOG_SMILEYS);
            }
        });

        // Отправка сообщения по Enter
        uiText.setOnKeyListener(new View.OnKeyListener() {

            /**
             * Если произошло нажатие клавиши
             */
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returns true only for an Enter key-down while sendOnEnter is set. Any other key
                // goes on to the EditText's default handling.
                boolean processed = false;
                // Если нажата кнопка
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        if (sendOnEnter) {
                            sendEnteredMessage();
                            processed = true;
                        }
                    }
                }
                return processed;
            }
        });
        uiText.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                    ContextMenu.ContextMenuInfo menuInfo) {
                // Choosing this entry opens the same dialog as the smiley button.
                menu.add(0, CONTEXT_SMILEY, 0, CONTEXT_SMILEY);
            }
        });

        // When the setting is off only the button is hidden; the smiley entry in the text field's
        // context menu stays.
        if (!PreferenceManager.getDefaultSharedPreferences(ChatActivity.this).getBoolean(getString(R.string.settings_chat_use_smileys_key), true)) {
            uiSmileysButton.setVisibility(View.GONE);
        }

        uiList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v,
                    ContextMenu.ContextMenuInfo menuInfo) {

                // Both entries act on the long-pressed message, which onContextItemSelected finds
                // through AdapterContextMenuInfo.position.
                menu.add(0, CONTEXT_COPY, 0, CONTEXT_COPY);
                menu.add(0, CONTEXT_CITE, 1, CONTEXT_CITE);

            }
        });

        // Returning false leaves the long click unconsumed, so the context menu registered above
        // still opens.
        uiList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View v,
                    int position, long id) {
                return false;
            }
        });

        getWindow().setBackgroundDrawableResource(R.drawable.bg_win);
    }

    /**
     * Создает меню опций
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu.FIRST is the item id and 3 is its order in the menu.
        menu.add(0, OPTION_CLOSE_CHAT, 3, R.string.option_close_chat).setIcon(
                R.drawable.ic_menu_close_chat);
        return true;
    }

    /**
     * Обработка события выбора элемента меню
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case OPTION_CLOSE_CHAT:
                // Закрываем чат
                getHistory().closeChat(contact);
                finish();
                break;
        }
        // Returns true for every item, unknown ones included, so none reach the base class.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Skips unbinding when unload already did it; calling unbindService on a connection that
        // is no longer bound throws IllegalArgumentException.
        if (bound) {
            unbindService(serviceConnection);
        }
    }

    @Override
    protected void onIntent(Intent intent) {
        // With no extras the contact id is -1 and full history is false, so by default only unread
        // messages load.
        paramContactId = intent.getLongExtra(PARAM_CONTACT_ID, -1L);
        paramOnlyUnread = !intent.getBooleanExtra(PARAM_FULL_HISTORY, false);
    }

    @Override
    protected void onStateLoad() {
        // The contact may be null here; later code checks for null instead of failing at this
        // point.
        contact = getService().getContactById(paramContactId);
        if (contact != null) {
            contact.setUnread(false);
        }
        // A non-empty log is kept, so running this hook again does not reload history over
        // messages added since.
        if (msglog == null || msglog.size() == 0) {
            msglog = getHistory().getMessages(contact, paramOnlyUnread);
        }
        if (contact != null) {
            // Registers this activity as the active chat only when a contact was found;
            // onStateUnload clears it on the same condition.
            getService().setActiveChat(ChatActivity.this);
        }
        MainActivity.updateWakeLock(getService(), wakeLock);
    }

    @Override
    protected void onUiInit() {
        checkStatus();
        // Clearing first lets repeated calls rebuild the list without duplicate rows.
        uiAdapter.clear();
        for (AbstractMessage<?> msg : msglog) {
            uiAdapter.add(msg);
        }
        if (contact == null) {
            ContextHelper.alert(this, getString(R.string.dialog_error), getString(R.string.error_no_contact));
        } else if (paramOnlyUnread) {
            // The unread index is fetched without a contact argument. Example: history holds 50
            // messages for the contact and msglog has the last 5, so posInHistory is 45, and a
            // first unread index of 47 selects row 2. With no index, the last row is selected.
            final Integer firstUnreadMsgIndex = getHistory().getFirstUnreadMsgIndex();
            if (firstUnreadMsgIndex == null) {
                uiList.setSelection(uiAdapter.getCount() - 1);
            } else {
                final int posInHistory = getHistory().getSize(contact) - msglog.size();
                uiList.setSelection(firstUnreadMsgIndex - posInHistory);
            }
        } else {
            uiList.setSelection(uiAdapter.getCount() - 1);
        }
    }

    @Override
    protected void onStateUnload() {
        // Mirrors onStateLoad by clearing the active chat and releasing the wake lock only if it
        // is held.
        if (contact != null) {
            getService().setActiveChat(null);
        }
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @Override
    public void onContactStatusChanged(AbstractContact<?> contact) {
        // Events for other contacts are ignored.
        if (contact.equals(this.contact)) {
            checkStatus();
        }
    }

    @Override
    public void onMessageReceived(AbstractMessage<?> message) {
        final AbstractContact<?> from = message.getSender();
        // Drops messages from other senders, and every message when no contact was loaded.
        if (contact == null || !contact.equals(from)) {
            return;
        }
        uiAdapter.add(message);
        msglog.add(message);
        // Authorization messages also refresh the title and the send button.
        if (message instanceof AuthMessage) {
            checkStatus();
        }
        uiList.scrollDown();
        // The contact is marked read only while isActive() reports true.
        if (isActive()) {
            contact.setUnread(false);
        }
    }

    @Override
    public void onContactUpdated(AbstractContact<?> contact) {
        if (contact.equals(this.contact)) {
            checkStatus();
            uiAdapter.notifyDataSetChanged();
        }
    }
    
    @Override
    public void onContactRemoved(AbstractContact<?> contact){
        if (contact.equals(this.contact)){
            checkStatus();
        }
    }

    /**
     * Контроль текущего статаса
     */
    private void checkStatus() {

        // With a contact named X, the title becomes "<b>X</b> (status text)". If the account is
        // not in state 3, that title is replaced by the name followed by an italic marker. The
        // send button is enabled only when a contact exists and its account status is not OFFLINE.
        if (contact == null) {
            uiTitle.setText("");
        } else {
            int ssId = ContactListAdapter.getStatusString(contact.getStatus());
            final String html = "<b>" + contact.getScreenName()
                    + "</b> (" + getString(ssId) + ")";
            uiTitle.setText(Html.fromHtml(html), TextView.BufferType.SPANNABLE);
        }
        // Состояние 3 - аккаунт подключен
        if (contact != null && contact.getAccount().getAccountState() != 3) {
            uiTitle.setText(Html.fromHtml(contact.getScreenName()
                    + " <i>(не подключено)</i>"), TextView.BufferType.SPANNABLE);
        }
        uiSendButton.setEnabled(contact != null
                && !Status.OFFLINE.equals(contact.getAccount().getStatus()));
    }

    /**
     * Отправляет собщение
     */
    private void sendEnteredMessage() {
        // Empty input, or no contact (Enter bypasses the disabled send button), sends nothing
        // and leaves the field alone.
        if (uiText.getText().length() == 0 || contact == null) {
            return;
        }
        // sendMessage returns the message object that is then shown and logged. On ImException the
        // error is logged and shown in an alert, and the typed text stays in the field.
        AbstractMessage<?> msg = null;
        // Пробуем отправить сообщение
        try {
            msg = contact.getAccount().sendMessage(contact.getUid(),
                    uiText.getText().toString());
        } catch (ImException e) {
            Log.e(TAG, "Error sending message", e);
            ContextHelper.alert(ChatActivity.this,
                    getString(R.string.dialog_error), e.getLocalizedMessage());
            return;
        }
        // После успешной отправки
        uiAdapter.add(msg);
        uiText.setText("");
        // Both the adapter and msglog get the message, so a later onUiInit rebuild still includes
        // it.
        msglog.add(msg);
        uiList.scrollDown();
    }

    /**
     * Public close path: it unbinds first and clears bound so onDestroy does not unbind a second
     * time, then finishes.
     */
    public void unload() {
        unbindService(serviceConnection);
        bound = false;
        finish();
    }

    public AbstractContact<?> getContact() {
        return contact;
    }

    /**
     * showDialog calls this once per id and reuses the dialog afterwards, so the listener below is
     * attached only once.
     */
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_SMILEYS) {
            return createSmileysDialog();
        }
        return super.onCreateDialog(id);
    }

    private Dialog createSmileysDialog() {
        ChooseSmileyDialog dialog = new ChooseSmileyDialog(ChatActivity.this);

        dialog.setTitle(R.string.dialog_smiley);

        dialog.setOnSmileyChooseListener(new ChooseSmileyDialog.OnSmileyChooseListener() {
            public void onSmileyChoosed(String smileyCode) {
                EditText edit = (EditText) findViewById(R.id.chat_message);
                // Inserts at the selection end rather than appending. With the cursor after "hi"
                // in "hi there", code C gives "hiC there".
                edit.getText().insert(edit.getSelectionEnd(), smileyCode);
            }
        });

        return dialog;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        if (item.getItemId() == CONTEXT_SMILEY) {
            showDialog(DIALOG_SMILEYS);
            return true;
        }
        if (item.getItemId() == CONTEXT_COPY) {
            // The menu info position indexes the adapter directly, and the message body is copied
            // as is.
            AdapterView.AdapterContextMenuInfo minfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            String text = uiAdapter.getItem(minfo.position).getBody();
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            cm.setText(text);
            return true;
        }
        if (item.getItemId() == CONTEXT_CITE) {
            AdapterView.AdapterContextMenuInfo minfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            String text = uiAdapter.getItem(minfo.position).getBody();
            // The quote is appended with no separator; body "ok" adds ">> ok" after any existing
            // text, and focus moves to the field for the reply.
            uiText.append(">> " + text);
            uiText.requestFocus();
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        uiList.resume();
        // The service may not be bound yet on the first resume; in that case the connection
        // callback marks the contact read instead.
        if (getService() != null) {
            getService().markAsRead(contact);
        }
        // The draft also loads on service connect, which covers resumes that happen before binding
        // completes.
        loadDraft();
    }

    @Override
    protected void onPause() {
        super.onPause();
        uiList.pause();
        // The draft is saved on every pause, keyed by contact, and loadDraft reads it back.
        if (getDao() != null) {
            getDao().saveDraft(contact, uiText.getText().toString());
        }
    }

    @Override
    protected void onAccountStateChanged(Account<?, ?, ?> account) {
        super.onAccountStateChanged(account);
        checkStatus();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        // Switching between two known, different contacts finishes this activity and starts it
        // again with the new intent, because contact and msglog belong to the old one. If either
        // id is -1 or the ids match, the base class handles the intent.
        final long oldContactId = paramContactId;
        final long newContactId = intent.getLongExtra(PARAM_CONTACT_ID, -1L);
        if (oldContactId != newContactId) {
            if (oldContactId != -1L && newContactId != -1L) {
                finish();
                startActivity(intent);
                return;
            }
        }
        super.onNewIntent(intent);
    }

    /**
     * Replaces the field's content with the stored draft; without a DAO the field is left as it
     * is.
     */
    private void loadDraft() {
        if (getDao() != null) {
            final String draft = getDao().getDraft(contact);
            uiText.setText(draft);
        }
    }
}
