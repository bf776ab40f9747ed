/*
 * Shows the user's IM accounts in a list whose header holds a global status button, and lets the
 * user add, edit and remove accounts and change the status of one account or of all accounts at
 * once. Two managed dialogs serve these actions: one for account details and one for picking a
 * status. Click and menu handlers first set the shared fields `action` and `account`, then call
 * showDialog. onPrepareDialog and the dialog listeners read those fields to choose what to do.
 * onUiInit reloads the list from the account manager, and the state-change callbacks recompute the
 * header with findBestGlobalStatus.
 */
package ru.ralnerel.accounts;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import ru.ralnerel.QipTabActivity;
import ru.ralnerel.R;
import ru.ralnerel.SlateListView;
import ru.ralnerel.SlateView;
import ru.ralnerel.android.ContextHelper;
import ru.ralnerel.im.AccountConfig;
import ru.ralnerel.im.ImException;
import ru.ralnerel.im.Protocol;
import ru.ralnerel.im.impl.twitter.TwitterAccount;
import ru.ralnerel.im.model.AbstractContact;
import ru.ralnerel.im.model.Status;
import ru.ralnerel.im.services.Account;

public class AccountListTab extends QipTabActivity {
    private static final String LOG_TAG = AccountListTab.class.getSimpleName();

    /**
     * Item ids for the long-press menu on an account row, matched in onContextItemSelected.
     */
    private static final int CONTEXT_EDIT = 1;
    private static final int CONTEXT_REMOVE = 2;

    /**
     * Managed dialog ids passed to showDialog and switched on in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_ACCOUNT = 1;
    private static final int DIALOG_STATUS = 2;
    /**
     * Values stored in `action` that tell the two shared dialogs which flow they serve: create or
     * edit for the account dialog, one account or all accounts for the status dialog.
     */
    private static final int ACTION_CREATE = 1;
    private static final int ACTION_EDIT = 2;
    private static final int ACTION_STATUS = 3;
    private static final int ACTION_GLOBAL_STATUS = 4;

    /**
     * Option menu ids, offset from Menu.FIRST so they don't collide with the platform's own ids.
     */
    private static final int OPTION_ADD_ACCOUNT = Menu.FIRST;
    private static final int OPTION_EXIT = Menu.FIRST + 1;
    private static final int OPTION_GLOBAL_STATUS = Menu.FIRST + 2;

    private AccountListAdapter accountListAdapter;

    /**
     * Stays null until onUiInit first reads the manager's status; after that,
     * updateGlobalStatusButton keeps it equal to whatever the header shows.
     */
    private Status globalStatus = null;
    /**
     * Target account for ACTION_STATUS and ACTION_EDIT; it must be set before the matching dialog
     * is shown, because the dialog listeners read it at click time.
     */
    private Account<?, ?, ?> account;

    /**
     * Last requested ACTION_* value. The dialogs are built only once per id, so their listeners
     * read this field instead of capturing a value.
     */
    private int action;
    private ViewGroup listHeader = null;
    private SlateListView listView;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before anything else because onUiInit does nothing while this field is still
        // null.
        accountListAdapter = new AccountListAdapter(this);
        listView = new SlateListView(this);
        setContentView(listView);
        // Inflated without a parent and added as a non-selectable header before setAdapter, which
        // older platform versions require for header views.
        listHeader = (ViewGroup) getLayoutInflater().inflate(R.layout.tab_accounts, null);
        listView.addHeaderView(listHeader, null, false);
        listView.setUseDividers(false);
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ListView.getItemAtPosition already skips the header, so no index shift is needed
                // here, unlike in the context menu handlers.
                account = (Account<?, ?, ?>) parent.getItemAtPosition(position);
                action = ACTION_STATUS;
                showDialog(DIALOG_STATUS);
            }
        });
        listView.setAdapter(accountListAdapter);

        // The header's global status button opens the same status dialog as the options menu item,
        // in whole-manager mode.
        SlateView gStatus = (SlateView) listHeader.findViewById(R.id.global_status);
        gStatus.setColors(SlateView.SOLID_GREEN);
        gStatus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                action = ACTION_GLOBAL_STATUS;
                showDialog(DIALOG_STATUS);
            }
        });

        // A long press on a list row leads to onCreateContextMenu below.
        registerForContextMenu(listView);

        getWindow().setBackgroundDrawableResource(R.drawable.bg_win);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The third argument orders the items as add, global status, exit.
        menu.add(0, OPTION_ADD_ACCOUNT, 1, R.string.option_add).setIcon(R.drawable.ic_menu_add_account);
        menu.add(0, OPTION_GLOBAL_STATUS, 2, R.string.option_global_status).setIcon(R.drawable.ic_menu_status);
        menu.add(0, OPTION_EXIT, 3, R.string.option_exit).setIcon(R.drawable.ic_menu_exit);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
        case OPTION_ADD_ACCOUNT:
            action = ACTION_CREATE;
            showDialog(DIALOG_ACCOUNT);
            result = true;
            break;

        case OPTION_EXIT:
            // Each service call is guarded separately because getService may return null. The
            // parent activity is finished between the chat shutdown and stopping the service.
            if (getService() != null)
                getService().killActiveChat();
            getParent().finish();
            if (getService() != null)
                getService().stopSelf();
            result = true;
            break;

        case OPTION_GLOBAL_STATUS:
            action = ACTION_GLOBAL_STATUS;
            showDialog(DIALOG_STATUS);
            result = true;
            break;

        default:
            result = super.onOptionsItemSelected(item);
            break;
        }

        return result;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Position is shifted by the list header
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
        // Example: the header sits at list position 0, so a long press on position 1 reads adapter
        // index 0, the first account.
        final Account<?, ?, ?> account = accountListAdapter.getItem(info.position - 1);

        AccountConfig config = account.getConfig();
        menu.setHeaderTitle(config.getLogin());

        menu.add(0, CONTEXT_EDIT, 1, R.string.option_edit);
        menu.add(0, CONTEXT_REMOVE, 2, R.string.option_remove);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
        // Uses the same header shift as onCreateContextMenu so that both handlers resolve the same
        // account.
        final Account<?, ?, ?> account = accountListAdapter.getItem(info.position - 1);

        switch (item.getItemId()) {
        case CONTEXT_EDIT:
            // Copies the local into the field, since the account dialog's OK listener edits
            // `this.account`.
            this.account = account;
            action = ACTION_EDIT;
            showDialog(DIALOG_ACCOUNT);
            break;

        case CONTEXT_REMOVE:
            // Removal runs inside the Runnable given to ContextHelper.confirm. It unregisters the
            // account from the manager, drops it from the list, then deletes its stored config.
            ContextHelper.confirm(this, R.string.dialog_remove, getString(R.string.misc_remove, account.getConfig()
                    .getLogin()), new Runnable() {
                @Override
                public void run() {
                    getIm().removeAccount(account);
                    accountListAdapter.remove(account);
                    getDao().delete(account.getConfig());
                }
            });
            break;

        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Called once per dialog id; later showDialog calls reuse the dialog and only run
        // onPrepareDialog, so per-show state is reset there.
        Dialog dialog = new Dialog(this);
        switch (id) {
        case DIALOG_ACCOUNT: {
            dialog.setContentView(R.layout.dialog_account);

            final EditText dialogAccountLogin = ((EditText) dialog.findViewById(R.id.dialog_account_login));
            final EditText dialogAccountPass = ((EditText) dialog.findViewById(R.id.dialog_account_password));
            final Spinner dialogAccountProtocol = ((Spinner) dialog.findViewById(R.id.dialog_account_protocol));
            final Button dialogAccountOk = (Button) dialog.findViewById(R.id.dialog_account_ok);

            ProtocolListAdapter protocolAdapter = new ProtocolListAdapter(this, getIm());
            protocolAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            dialogAccountProtocol.setAdapter(protocolAdapter);
            // Keeps the password field's enabled state in step with the protocol the user picks in
            // the spinner.
            dialogAccountProtocol.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Protocol protocol = (Protocol) dialogAccountProtocol.getSelectedItem();

                    final Class<?> protocolClass = protocol.getAccountClass();

                    // Disable password editing for Twitter
                    dialogAccountPass.setEnabled(!protocolClass.equals(TwitterAccount.class));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            dialogAccountOk.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String login = dialogAccountLogin.getText().toString();
                    final String pass = dialogAccountPass.getText().toString();

                    final AccountListTab context = AccountListTab.this;
                    final Protocol protocol = (Protocol) dialogAccountProtocol.getSelectedItem();

                    // A login is always required. A password is required unless the selected
                    // protocol's account class is TwitterAccount.
                    if (login.length() == 0 || (pass.length() == 0 && !TwitterAccount.class.equals(protocol.getAccountClass()))) {
                        ContextHelper.alert(context, context.getString(R.string.dialog_error), context
                                .getString(R.string.error_pass_login_empty));
                    } else {
                        // For the network ids listed, a bare login gets that network's default
                        // domain added by fixJabberLogin; logins for other networks pass through
                        // unchanged.
                        String networkId = protocol.getNetworkId();
                        String fixedLogin = login;

                        if ("yandex".equals(networkId)) {
                            fixedLogin = fixJabberLogin(fixedLogin, "ya.ru", "yandex.ru");
                        } else if ("facebook".equals(networkId)) {
                            fixedLogin = fixJabberLogin(fixedLogin, "chat.facebook.com");
                        } else if ("livejournal".equals(networkId)) {
                            fixedLogin = fixJabberLogin(fixedLogin, "livejournal.com");
                        } else if ("qip".equals(networkId)) {
                            fixedLogin = fixJabberLogin(fixedLogin, "ralnerel.ru");
                        } else if ("gtalk".equals(networkId)) {
                            fixedLogin = fixJabberLogin(fixedLogin, "gmail.com");
                        }

                        // Validation runs on the adjusted login, so a bare name can pass once its
                        // domain has been added.
                        if (!protocol.isUidValid(fixedLogin)) {
                            ContextHelper.alert(context, context.getString(R.string.dialog_error), context
                                    .getString(R.string.error_uid_invalid));
                        } else {
                            if (action == ACTION_CREATE) {
                                try {
                                    // The config is saved only once the manager has registered
                                    // the account. If addAccount throws ImException, nothing is
                                    // stored, the error is shown and the dialog still closes.
                                    AccountConfig config = new AccountConfig();
                                    config.setProtocol(protocol);
                                    config.setLogin(fixedLogin);
                                    config.setPassword(pass);

                                    Account<?, ?, ?> account = getIm().addAccount(config);
                                    getDao().save(config);
                                    accountListAdapter.add(account);
                                } catch (ImException e) {
                                    Log.e(LOG_TAG, "Error creating new account", e);
                                    ContextHelper.alert(AccountListTab.this, getString(R.string.dialog_error), e
                                            .getLocalizedMessage());
                                }
                            } else if (action == ACTION_EDIT) {
                                // Only the login and password change; the protocol spinner is
                                // disabled while editing, so the protocol stays as stored. The
                                // config is then written back to the account and to the DAO.
                                AccountConfig config = account.getConfig();
                                config.setLogin(fixedLogin);
                                config.setPassword(pass);
                                account.setConfig(config);
                                getDao().update(config);

                                // Redraws the rows so the edited login shows.
                                accountListAdapter.notifyDataSetChanged();
                            }

                            // The dialog closes only after valid input; validation errors leave it
                            // open behind the alert.
                            dismissDialog(DIALOG_ACCOUNT);
                        }
                    }
                }
            });
        }
            break;

        case DIALOG_STATUS:
        {
            dialog.setTitle(R.string.dialog_change_status);
            dialog.setContentView(R.layout.dialog_change_status);

            // NOTE: change status dialog
            ListView dialogStatusList = (ListView) dialog.findViewById(R.id.dialog_change_status_list);
            dialogStatusList.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Items come from the StatusListAdapter set in onPrepareDialog, so each one is
                    // a Status.
                    final Status newStatus = (Status) parent.getItemAtPosition(position);
                    try {
                        if (action == ACTION_STATUS) {
                            // For a single account, the header is recomputed from all accounts
                            // instead of showing the chosen status, because other accounts may
                            // differ.
                            account.setLastDirectlyChoosedStatus(newStatus);
                            account.setStatus(newStatus);
                            updateGlobalStatusButton(findBestGlobalStatus());
                        } else if (action == ACTION_GLOBAL_STATUS) {
                            // For the whole manager, the chosen status is shown in the header
                            // directly.
                            getIm().setLastDirectlyChoosedStatus(newStatus);
                            getIm().setStatus(newStatus);
                            updateGlobalStatusButton(newStatus);
                        }
                    } catch (ImException e) {
                        Log.e(LOG_TAG, "Error changing status", e);
                        ContextHelper.toast(AccountListTab.this, getString(R.string.dialog_error), e.getLocalizedMessage());
                    }
                    // Closes even after a failure, which has already been reported by the toast.
                    dismissDialog(DIALOG_STATUS);
                    listView.setSelected(false);
                }
            });
        }
            break;

        default:
            // A null return tells the platform that the id is unknown.
            dialog = null;
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        case DIALOG_ACCOUNT: {
            // The title follows the current action because one dialog serves both create and edit.
            if (action == ACTION_CREATE)
                dialog.setTitle(R.string.dialog_add);
            else if (action == ACTION_EDIT)
                dialog.setTitle(R.string.dialog_edit);

            final EditText dialogAccountLogin = (EditText) dialog.findViewById(R.id.dialog_account_login);
            final EditText dialogAccountPass = (EditText) dialog.findViewById(R.id.dialog_account_password);
            final Spinner dialogAccountProtocol = (Spinner) dialog.findViewById(R.id.dialog_account_protocol);
            final Button dialogAccountOk = (Button) dialog.findViewById(R.id.dialog_account_ok);

            ProtocolListAdapter protocolListAdapter = (ProtocolListAdapter) dialogAccountProtocol.getAdapter();

            // Create mode clears the fields left over from the previous show and selects the first
            // protocol.
            if (action == ACTION_CREATE) {
                dialogAccountProtocol.setEnabled(true);
                dialogAccountProtocol.setSelection(0);
                dialogAccountLogin.setText("");
                dialogAccountPass.setText("");
                dialogAccountOk.setText(android.R.string.ok);
            } else if (action == ACTION_EDIT) {
                // Edit mode locks the protocol and fills the fields from the stored config of
                // `account`.
                dialogAccountProtocol.setEnabled(false);
                dialogAccountProtocol.setSelection(protocolListAdapter.getPosition(account.getConfig().getProtocol()));
                dialogAccountLogin.setText(account.getConfig().getLogin());
                dialogAccountPass.setText(account.getConfig().getPassword());
                dialogAccountOk.setText(android.R.string.ok);
            }

            // Reapplies the password rule for the selection set above, without waiting for the
            // spinner's selection callback.
            Protocol protocol = (Protocol) dialogAccountProtocol.getSelectedItem();

            Class<?> protocolClass = protocol.getAccountClass();

            // Disable password editing for Twitter
            dialogAccountPass.setEnabled(!protocolClass.equals(TwitterAccount.class));
        }
            break;

        case DIALOG_STATUS: {
            ListView dialogStatusList = (ListView) dialog.findViewById(R.id.dialog_change_status_list);
            Status[] statuses = null;

            // Whole-manager mode offers every Status value; single-account mode offers only what
            // that account's protocol lists.
            if (action == ACTION_GLOBAL_STATUS)
                statuses = Status.values();
            else if (action == ACTION_STATUS)
                statuses = account.getConfig().getProtocol().getAvailableStatuses();

            // A new adapter on every show, because the list of statuses depends on the current
            // action and account.
            dialogStatusList.setAdapter(new StatusListAdapter(this, statuses));
        }
            break;

        default:
        }
    }

    @Override
    protected void onUiInit() {
        if (accountListAdapter != null) {
            // Rebuilds the list from scratch each time, so accounts added or removed elsewhere
            // show up.
            Account<?, ?, ?>[] accounts = getIm().getAvailableAccounts(false);
            accountListAdapter.clear();
            for (Account<?, ?, ?> acc : accounts) {
                accountListAdapter.add(acc);
            }

            // With no accounts, the add-account dialog opens right away.
            if (accounts.length == 0) {
                action = ACTION_CREATE;
                showDialog(DIALOG_ACCOUNT);
            }

            // The manager's status is read only the first time; later calls redraw the header from
            // the last shown value.
            if (globalStatus == null)
                globalStatus = getIm().getStatus();

            updateGlobalStatusButton(globalStatus);
        }
    }

    @Override
    protected void onContactStatusChanged(AbstractContact<?> contact) {
        // Only the user's own (local) contact affects this tab
        if (contact.isLocal()) {
            // Both the header and the rows are refreshed, because the local contact's status feeds
            // into both.
            updateGlobalStatusButton(findBestGlobalStatus());
            accountListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAccountStateChanged(Account<?, ?, ?> account) {
        // Any change in an account's state can move the aggregate status, so the header is
        // recomputed along with the rows.
        updateGlobalStatusButton(findBestGlobalStatus());
        accountListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onErrorDetected() {
        accountListAdapter.notifyDataSetChanged();
    }

    /**
     * Trying to make valid jabber login from given (user) one
     * 
     * @param jid
     *            User's login
     * @param domains
     *            List of allowed domains
     * @return Given login if it is valid jabber login, but some other login
     *         based on this otherwise
     */
    private static String fixJabberLogin(String jid, String... domains) {
        if (domains == null || domains.length == 0) {
            return jid;
        }
        for (String domain : domains) {
            if (jid.endsWith("@" + domain)) {
                return jid;
            }
        }

        // Keep logins that already look like a full jabber id
        String regexp = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[_A-Za-z0-9-]+)";
        if (jid.matches(regexp)) {
            return jid;
        }

        // Drops whatever follows the first "@" before the default domain is added, so the result
        // never holds two "@" signs.
        int atIndex = jid.indexOf("@");
        if (atIndex != -1) {
            jid = jid.substring(0, atIndex);
        }

        return jid + "@" + domains[0];
    }

    private void updateGlobalStatusButton(Status status) {
        // The field is set before the local variable below reuses the name `globalStatus` for the
        // header view.
        globalStatus = status;
        SlateView globalStatus = (SlateView) listHeader.findViewById(R.id.global_status);

        TextView gStatus = (TextView) globalStatus.findViewById(R.id.text_status);
        TextView gXStatus = (TextView) globalStatus.findViewById(R.id.text_xstatus);
        ImageView gStatusIcon = (ImageView) globalStatus.findViewById(R.id.image_status);
        ImageView gXStatusIcon = (ImageView) globalStatus.findViewById(R.id.image_xstatus);
        ImageView gSubStatusIcon = (ImageView) globalStatus.findViewById(R.id.image_substatus);

        // The extended status icon and text are always hidden and cleared in the header.
        gXStatusIcon.setVisibility(SlateView.GONE);
        gXStatus.setVisibility(SlateView.GONE);
        gXStatus.setText("");

        // Defaults are used for OFFLINE and for any status without a case: offline icon and text,
        // and no small icon.
        int rBigStatusIcon = R.drawable.icon_global_offline;
        Drawable dSmallStatusIcon = null;
        int rStatusText = R.string.status_offline;

        // ONLINE and INVISIBLE leave the small icon null, so setImageDrawable below clears any
        // icon left from an earlier status.
        switch (status) {
        case FREE_FOR_CHAT:
            rBigStatusIcon = R.drawable.icon_global_online;
            rStatusText = R.string.status_f4c;
            dSmallStatusIcon = getResources().getDrawable(R.drawable.ic_st_freeforchat);
            break;

        case ONLINE:
            rBigStatusIcon = R.drawable.icon_global_online;
            rStatusText = R.string.status_online;
            break;

        case OCCUPIED:
            rBigStatusIcon = R.drawable.icon_global_online;
            rStatusText = R.string.status_occupied;
            dSmallStatusIcon = getResources().getDrawable(R.drawable.ic_st_occupied);
            break;

        case DO_NOT_DISTURB:
            rBigStatusIcon = R.drawable.icon_global_online;
            rStatusText = R.string.status_dnd;
            dSmallStatusIcon = getResources().getDrawable(R.drawable.ic_st_dnd);
            break;

        case AWAY:
            rBigStatusIcon = R.drawable.icon_global_online;
            rStatusText = R.string.status_away;
            dSmallStatusIcon = getResources().getDrawable(R.drawable.ic_st_away);
            break;

        case NOT_AVAILABLE:
            rBigStatusIcon = R.drawable.icon_global_online;
            rStatusText = R.string.status_na;
            dSmallStatusIcon = getResources().getDrawable(R.drawable.ic_st_na);
            break;

        case INVISIBLE:
            rBigStatusIcon = R.drawable.icon_global_invisible;
            rStatusText = R.string.status_invisible;
            break;

        default:
        }

        gStatusIcon.setImageResource(rBigStatusIcon);
        gStatus.setText(rStatusText);
        gSubStatusIcon.setImageDrawable(dSmallStatusIcon);
    }

    private Status findBestGlobalStatus() {
        int onlineCount = 0;
        int awayCount = 0;
        int naCount = 0;
        int chatCount = 0;

        // Tallies the statuses of the accounts the manager returns for the flag `true`.
        Account<?, ?, ?>[] accounts = this.getIm().getAvailableAccounts(true);
        if (accounts.length != 0) {
            for (Account<?, ?, ?> acc : accounts) {
                // DO_NOT_DISTURB is counted with NOT_AVAILABLE. Every status not tested here, such
                // as ONLINE, OCCUPIED or INVISIBLE, is counted as online.
                if (acc.getStatus().equals(Status.AWAY)) {
                    awayCount++;
                } else if (acc.getStatus().equals(Status.FREE_FOR_CHAT)) {
                    chatCount++;
                } else if (acc.getStatus().equals(Status.NOT_AVAILABLE) || acc.getStatus().equals(Status.DO_NOT_DISTURB)) {
                    naCount++;
                } else {
                    onlineCount++;
                }
            }

            int globalStatus = maxInList(onlineCount, awayCount, naCount, chatCount);

            // Ties go to NA, then away, then chat, then online. Example: 2 away, 2 online, 1 NA
            // gives a maximum of 2; naCount is 1, awayCount is 2, so the result is AWAY.
            return globalStatus == naCount ? Status.NOT_AVAILABLE : globalStatus == awayCount ? Status.AWAY
                    : globalStatus == chatCount ? Status.FREE_FOR_CHAT : Status.ONLINE;
        } else {
            // With no accounts returned, the header shows offline.
            return Status.OFFLINE;
        }
    }

    private int maxInList(int... args) {
        // Starts at Integer.MIN_VALUE so that the first argument always replaces it; an empty
        // argument list throws instead.
        int maximum = Integer.MIN_VALUE;

        if (args.length == 0)
            throw new IllegalArgumentException();

        for (int arg : args)
            if (arg > maximum)
                maximum = arg;

        return maximum;
    }
}
