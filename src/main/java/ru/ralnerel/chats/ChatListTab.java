/*
 * Tab listing open chats: it loads them from history into a ChatListAdapter and keeps the list
 * current as messages are sent or received and contacts change. Tapping a row opens ChatActivity
 * for that contact with full history. Closing one chat from the context menu, or all chats from
 * the options menu, goes through history, and the list is then reloaded from history's chat set.
 */
package ru.ralnerel.chats;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import ru.ralnerel.QipTabActivity;
import ru.ralnerel.R;
import ru.ralnerel.im.model.AbstractContact;
import ru.ralnerel.im.model.AbstractMessage;

public class ChatListTab extends QipTabActivity {

    /**
     * String resource ids serve as both menu item ids and titles.
     */
    private final static int OPTION_CLOSE_ALL = R.string.option_close_all_chats;
    private final static int CONTEXT_CLOSE_CHAT = R.string.option_close_chat;

    private ChatListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tab_chats);
        final ListView listView = (ListView) findViewById(android.R.id.list);
        // The no_chats view is shown while the adapter is empty.
        listView.setEmptyView(findViewById(R.id.no_chats));

        adapter = new ChatListAdapter(this);
        listView.setAdapter(adapter);
        // The cache colour hint and the grey one-pixel divider style the list; footer dividers are
        // turned off.
        listView.setCacheColorHint(Color.WHITE);
        listView.setDivider(new ColorDrawable(Color.parseColor("#c0c0c0")));
        listView.setDividerHeight(1);
        listView.setFooterDividersEnabled(false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the service's id for the tapped contact. Setting full history to true
                // makes ChatActivity load every message rather than only unread ones.
                startActivity(new Intent(ChatListTab.this, ChatActivity.class).
                        putExtra(ChatActivity.PARAM_CONTACT_ID, getService().getContactId((AbstractContact<?>) parent.getItemAtPosition(position))).
                        putExtra(ChatActivity.PARAM_FULL_HISTORY, true));
            }
        });

        listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

            public void onCreateContextMenu(ContextMenu menu, View v,
                    ContextMenu.ContextMenuInfo menuInfo) {
                
                // onContextItemSelected finds the target row from the menu info position.
                menu.add(0, CONTEXT_CLOSE_CHAT, 0, CONTEXT_CLOSE_CHAT);
            }
        });
        getWindow().setBackgroundDrawableResource(R.drawable.bg_win);
    }

    @Override
    protected void onUiInit() {
        if (adapter != null) {
            // Reloads the whole list from history each time the UI is initialized.
            adapter.setChats(getHistory().getChats());
        }
    }

    @Override
    public void onContactStatusChanged(AbstractContact<?> contact) {
        // Only contacts already listed are refreshed and re-sorted; update ignores the rest.
        adapter.update(contact);
    }

    @Override
    public void onContactUpdated(AbstractContact<?> contact) {
        adapter.update(contact);
    }

    @Override
    public void onMessageSent(final AbstractMessage<?> message) {
        // A sent message adds its recipient to the list if it is missing, and otherwise refreshes
        // it so it moves up by its last change.
        final AbstractContact<?> contact = message.getRecipient();
        if (!adapter.has(contact)) {
            adapter.add(contact);
        } else {
            adapter.update(contact);
        }
    }

    @Override
    public void onMessageReceived(final AbstractMessage<?> message) {
        // Same rule as for sent messages, applied to the sender.
        final AbstractContact<?> contact = message.getSender();
        if (!adapter.has(contact)) {
            adapter.add(contact);
        } else {
            adapter.update(contact);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, OPTION_CLOSE_ALL, 1, OPTION_CLOSE_ALL).setIcon(R.drawable.ic_menu_close_chat);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == OPTION_CLOSE_ALL) {
            // The list is reloaded from history rather than cleared directly, so it shows whatever
            // history still holds.
            getHistory().closeAllChats();
            adapter.setChats(getHistory().getChats());
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onErrorDetected() {
        // Redraws the rows without reloading them from history.
        adapter.notifyDataSetChanged();
    }

    @Override
        public boolean onContextItemSelected(MenuItem item){
            if (item.getItemId() == CONTEXT_CLOSE_CHAT){
                // The menu info position picks the contact, and after closing, the list is rebuilt
                // from history.
                AdapterView.AdapterContextMenuInfo minfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                getHistory().closeChat(adapter.getItem(minfo.position));
                adapter.setChats(getHistory().getChats());
                adapter.notifyDataSetChanged();
                return true;
            }
            return super.onContextItemSelected(item);
        }
}
