/*
 * Shows the instant-messaging contact list as an expandable list of groups and contacts, keeps it
 * in step with account events, and lets the user add, rename, move and remove contacts and groups.
 * The event hooks for contacts, groups, accounts and messages each forward the change to a
 * ContactListAdapter, which backs the list view. The menu handlers record the chosen contact,
 * account or group in fields and then open a managed dialog. onCreateDialog builds each dialog and
 * wires its buttons, and onPrepareDialog refills its inputs from those fields before every
 * showing. Flat mode and offline hiding are read from shared preferences and applied to the
 * adapter in onUiInit and onResume.
 */
package ru.ralnerel.contacts;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.List;

import ru.ralnerel.QipTabActivity;
import ru.ralnerel.R;
import ru.ralnerel.accounts.AccountListTab;
import ru.ralnerel.android.ContextHelper;
import ru.ralnerel.chats.ChatActivity;
import ru.ralnerel.im.ImException;
import ru.ralnerel.im.impl.twitter.TwitterAccount;
import ru.ralnerel.im.model.AbstractContact;
import ru.ralnerel.im.model.AbstractGroup;
import ru.ralnerel.im.model.AbstractMessage;
import ru.ralnerel.im.services.Account;
import ru.ralnerel.im.services.ImGroup;

public class ContactListTab extends QipTabActivity {
	public static final String PREF_SORT_COLUMN = "contact_sort_col";

	private static final String LOG_TAG = AccountListTab.class.getSimpleName();
	/**
	 * Options-menu item ids, matched in onOptionsItemSelected.
	 */
	private static final int OPTION_CONTACT_ADD = 1;
	private static final int OPTION_GROUP_ADD = 2;
	/**
	 * Managed dialog ids passed to showDialog and switched on in onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int DIALOG_CONTACT_ADD = 1;
	private static final int DIALOG_CONTACT_RENAME = 2;
	private static final int DIALOG_GROUP_ADD = 3;
	private static final int DIALOG_GROUP_RENAME = 4;
	private static final int DIALOG_CONTACT_MOVE = 5;
	/**
	 * Context-menu item ids, distinct from one another (1 to 7); the first two borrow their
	 * numbers from other constants.
	 */
	private static final int CONTEXT_CONTACT_ADD = OPTION_CONTACT_ADD;
	private static final int CONTEXT_CONTACT_RENAME = DIALOG_CONTACT_RENAME;
	private static final int CONTEXT_CONTACT_REMOVE = 3;
	private static final int CONTEXT_REQUEST_AUTH = 4;
	private static final int CONTEXT_GROUP_RENAME = 5;
	private static final int CONTEXT_GROUP_REMOVE = 6;
	private static final int CONTEXT_CONTACT_MOVE = 7;

	public static final String PREF_FLAT_LIST = "contacts_flat";
	/**
	 * Read from preferences in onCreate; its value when onResume runs decides whether the adapter
	 * shows groups flat.
	 */
	public static boolean flatMode = false;
	
	public static final String PREF_HIDE_OFFLINE = "contacts_hide_offline";
	/**
	 * Read in onCreate as well and passed to the adapter on every onResume.
	 */
	public static boolean hideOffline = false;
	

	private ExpandableListView listView;
	private ContactListAdapter contactListAdapter;

	/**
	 * Target of the last contact action, set before showDialog and read when the contact dialogs
	 * are prepared and when their buttons are clicked, so it must be non-null for the rename and
	 * move dialogs.
	 */
	private AbstractContact<?> contact;
	/**
	 * Account to preselect in the add-contact dialog; null when that dialog is opened from the
	 * options menu.
	 */
	private Account<?,?,?> account;
	/**
	 * Group chosen for renaming, read by the group-rename dialog both when it is prepared and when
	 * OK is clicked.
	 */
	private ImGroup group;

	/**
	 * Groups a contact can be moved into, computed when its context menu is built and used as the
	 * move dialog's list.
	 */
	private List<ImGroup> vacantGroups;

	/**
	 * Flat mode last applied to the adapter, so onResume applies it again only when flatMode has
	 * changed.
	 */
	private boolean oldFlatMode = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContactListMode(true);

		contactListAdapter = new ContactListAdapter(this);

		setContentView(R.layout.tab_contacts);
		// Captured so the anonymous click listener can pass the activity as the Intent's context.
		final ContactListTab tab= this;
		listView = (ExpandableListView) findViewById(android.R.id.list);
		// A transparent cache hint and group divider let the bg_win window background show through
		// while scrolling; children still get a grey one-pixel divider.
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
		listView.setFadingEdgeLength(30);
		listView.setPadding(3, 5, 3, 5);
		listView.setDrawSelectorOnTop(false);
		listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		listView.setChildDivider(new ColorDrawable(Color.parseColor("#c0c0c0")));
		listView.setFooterDividersEnabled(false);
		listView.setDividerHeight(1);
		listView.setAdapter(contactListAdapter);
		// The no_contacts view is shown in place of the list while the adapter is empty.
		listView.setEmptyView(findViewById(R.id.no_contacts));

		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		// Both settings default to false when they have not been stored yet.
		flatMode = sp.getBoolean(getString(R.string.settings_contacts_flat_key), false);
		hideOffline = sp.getBoolean(getString(R.string.settings_contacts_hide_offline_key), false);
		
		oldFlatMode = flatMode;

		listView.setOnChildClickListener(new OnChildClickListener()
		{
            /**
             * @see android.widget.ExpandableListView.OnChildClickListener#onChildClick(android.widget.ExpandableListView,
             *      android.view.View, int, int, long)
             */
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
                  long id)
            {
                // Each child row's view carries its AbstractContact as its tag, and the chat
                // screen receives only the service's id for that contact. Returning true marks the
                // click as handled.
                Intent intent = new Intent(tab, ChatActivity.class);
                AbstractContact<?> contact = (AbstractContact<?>) v.getTag();
                intent.putExtra(ChatActivity.PARAM_CONTACT_ID, getService().getContactId(contact));
                startActivity(intent);
                return true;
            }
		});

		// A long press on any row opens the menu built in onCreateContextMenu.
		registerForContextMenu(listView);

		getWindow().setBackgroundDrawableResource(R.drawable.bg_win);
	}

	/**
	 * Sets up the adapter the first time it runs. Once the adapter is initialized, a later call
	 * only re-sorts the contacts, and onResume takes care of the modes and listeners.
	 */
	@Override
	protected void onUiInit() {
		if (contactListAdapter != null) {
			if (contactListAdapter.isInitialized()) {
				contactListAdapter.sortContacts();
			} else {
				contactListAdapter.setFlatMode(flatMode);
				contactListAdapter.setHideOffline(hideOffline);
				if (flatMode) {
					// In flat mode a click on a group is consumed only when that group is already
					// expanded. A collapsed group still expands through the default handling, so
					// groups can open but cannot be collapsed.
					listView.setOnGroupClickListener(new OnGroupClickListener()
					{
                        /**
                         * @see android.widget.ExpandableListView.OnGroupClickListener#onGroupClick(android.widget.ExpandableListView,
                         *      android.view.View, int, long)
                         */
                        @Override
                        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
                        {
                            // disabled expanding/collapsing when flat mode
                            return parent.isGroupExpanded(groupPosition);
                        }
					});
				} else {
					listView.setOnGroupClickListener(null);
				}
				// Every group starts expanded, in both flat and grouped mode.
				expandAllGroups();
			}
		}
	}

	
	@Override
	protected void onContactAdded(AbstractContact<?> contact) {
		contactListAdapter.add(contact);
	}

	@Override
	protected void onContactUpdated(AbstractContact<?> contact) {
		// Updates for local contacts are not passed to the list.
		if(!contact.isLocal()) {
			contactListAdapter.update(contact);
		}
	}

	@Override
	protected void onContactRemoved(AbstractContact<?> contact) {
		contactListAdapter.remove(contact);
	}

	@Override
	protected void onGroupAdded(AbstractGroup group) {
		contactListAdapter.add(group);
		// The bounds check keeps expandGroup from receiving a position outside 0 to
		// getGroupCount()-1.
		int groupPos = contactListAdapter.getGroupPos(group.getName());
		if (groupPos >= 0 && groupPos < contactListAdapter.getGroupCount()) {
			listView.expandGroup(groupPos);
		}
	}

	@Override
	protected void onGroupUpdated(AbstractGroup group) {
		contactListAdapter.update(group);
	}

	@Override
	protected void onGroupRemoved(AbstractGroup group) {
		contactListAdapter.remove(group);
	}

	@Override
	protected void onContactStatusChanged(AbstractContact<?> contact) {
		contactListAdapter.update(contact);
		// In flat mode every group is expanded again after the update, so no group is left
		// collapsed.
		if (flatMode) {
			expandAllGroups();
		}
	}

	@Override
	protected void onAccountStateChanged(Account<?,?,?> account) {
		// Only state 0 triggers work. An active tab reloads the groups, and an inactive one resets
		// the adapter.
		if (account.getAccountState() == 0) {
			if (isActive()) {
				contactListAdapter.loadGroups();
			} else {
				contactListAdapter.reset();
			}
		}
	}

	@Override
	protected void onErrorDetected() {
		contactListAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onMessageReceived(AbstractMessage<?> message) {
		// notifyDataSetChanged когда сообщение было не от нас
		if (!message.getSender().isLocal()) {
			contactListAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, OPTION_CONTACT_ADD, 1, R.string.option_contact_add).setIcon(R.drawable.ic_menu_add_contact);
		menu.add(Menu.NONE, OPTION_GROUP_ADD, 2, R.string.option_group_add).setIcon(R.drawable.ic_menu_add_folder);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case OPTION_CONTACT_ADD:
			// Adding from the options menu clears contact and account, so onPrepareDialog leaves
			// the login field empty and preselects no account.
			contact = null;
			account = null;
			showDialog(DIALOG_CONTACT_ADD);
			break;
		case OPTION_GROUP_ADD:
			showDialog(DIALOG_GROUP_ADD);
			break;
		default:
			handled = super.onContextItemSelected(item);
			break;
		}

		return handled;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Each row's tag is either an ImGroup or an AbstractContact; any other tag aborts with an
		// exception.
		ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) menuInfo;
		Object tag = info.targetView.getTag();
		if (tag instanceof ImGroup) {
			ImGroup group = (ImGroup) tag;
			menu.setHeaderTitle(group.getName());
			// Dummy groups, and every group in flat mode, get only the header title, with no
			// rename or remove items.
			if (!group.isDummy() && !flatMode) {
				menu.add(Menu.NONE, CONTEXT_GROUP_RENAME, 1, R.string.option_rename);
				menu.add(Menu.NONE, CONTEXT_GROUP_REMOVE, 2, R.string.option_remove);
			}
		} else if (tag instanceof AbstractContact) {
			AbstractContact<?> contact = (AbstractContact<?>) tag;
			menu.setHeaderTitle(contact.getScreenName());
			// Contacts already in the list get rename, remove, an auth request when authorization
			// is pending, and a move item. Other contacts get only an add item.
			if (contact.isInList()) {
				menu.add(Menu.NONE, CONTEXT_CONTACT_RENAME, 1, R.string.option_rename);
				menu.add(Menu.NONE, CONTEXT_CONTACT_REMOVE, 2, R.string.option_remove);
				if (contact.isWaitingForAuth()) {
					menu.add(Menu.NONE, CONTEXT_REQUEST_AUTH, 3, R.string.option_request_auth);
				}

				// Перемещение между группами
				AbstractGroup currentGroup = contact.getGroup();
				// Example: with groups Friends and Work and the contact in Work, the list becomes
				// [Friends] and the move item is added; with Work alone the list is empty and no
				// move item appears. Groups are matched by name, and remove(null) when no name
				// matches leaves the list unchanged.
				List<ImGroup> toMoveTo = getIm().getUniqueGroups(false);
				ImGroup toRemove = null;
				for (ImGroup g : toMoveTo) {
					if (g.getName().equals(currentGroup.getName())) {
						toRemove = g;
						break;
					}
				}
				toMoveTo.remove(toRemove);
				if (!toMoveTo.isEmpty()) {
					menu.add(Menu.NONE, CONTEXT_CONTACT_MOVE, 4, R.string.option_change_group);
				}
				// Stored for onPrepareDialog, which gives it to the move dialog.
				vacantGroups = toMoveTo;
			} else {
				// Adding is offered only while getAvailableAccounts(true) returns at least one
				// account.
				if(getIm().getAvailableAccounts(true).length > 0) {
					menu.add(Menu.NONE, CONTEXT_CONTACT_ADD, 0, R.string.option_add);
				}
			}
		} else {
			throw new RuntimeException("Unknown tag: " + tag);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The tag is cast by item id, and onCreateContextMenu adds each id only for rows whose tag
		// has the matching type.
		ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) item.getMenuInfo();
		Object tag = info.targetView.getTag();
		boolean handled = true;
		switch (item.getItemId()) {
		case CONTEXT_CONTACT_ADD:
			// Both the contact and its account are recorded, so the add dialog preselects that
			// account and fills in the uid.
			contact = (AbstractContact<?>) tag;
			account = contact.getAccount();
			showDialog(DIALOG_CONTACT_ADD);
			break;
		case CONTEXT_CONTACT_RENAME:
			contact = (AbstractContact<?>) tag;
			showDialog(DIALOG_CONTACT_RENAME);
			break;
		case CONTEXT_CONTACT_REMOVE:
			// Held in a final local rather than the contact field, so the confirmation removes the
			// contact whose menu was opened.
			final AbstractContact<?> c = (AbstractContact<?>) tag;
			ContextHelper.confirm(this,
					R.string.dialog_remove,
					getString(R.string.misc_remove, c.getScreenName()),
					new Runnable() {
						@Override
						public void run() {
							// Runs only if the user confirms; a failure is logged and shown as an
							// alert.
							try {
								c.getAccount().removeContact(c.getUid());
							} catch (ImException ex) {
								Log.e(LOG_TAG, "Error removing contact", ex);
								ContextHelper.alert(ContactListTab.this, getString(R.string.dialog_error), ex.getLocalizedMessage());
							}
						}
					});
			break;
		case CONTEXT_REQUEST_AUTH:
			AbstractContact<?> c1 = (AbstractContact<?>) tag;
			try {
				// Sent at once, without confirmation; the toast appears only if no ImException was
				// thrown.
				c1.getAccount().sendAuthRequest(c1.getUid());
				Toast.makeText(this, R.string.auth_sent, Toast.LENGTH_SHORT).show();
			} catch (ImException e) {
				Log.e(LOG_TAG, "Error sending auth request", e);
				ContextHelper.alert(this, getString(R.string.dialog_error), e.getLocalizedMessage());
			}
			break;
		case CONTEXT_GROUP_RENAME:
			group = (ImGroup) tag;
			showDialog(DIALOG_GROUP_RENAME);
			break;
		case CONTEXT_GROUP_REMOVE:
			final ImGroup g = (ImGroup) tag;
			ContextHelper.confirm(this,
					R.string.dialog_remove,
					getString(R.string.misc_remove, g.getName()),
					new Runnable() {
						@Override
						public void run() {
							try {
								// A group row is matched by name, so every group returned by
								// getGroupsByName is removed through its own account. An exception
								// from one account stops the rest of the removals.
								List<AbstractGroup> groups = getIm().getGroupsByName(g.getName());
								for (AbstractGroup group : groups) {
									group.getAccount().removeGroup(group.getName());
								}
							} catch (ImException ex) {
								Log.e(LOG_TAG, "Error removing group", ex);
								ContextHelper.alert(ContactListTab.this, getString(R.string.dialog_error), ex.getLocalizedMessage());
							}
						}
					});
			break;
		case CONTEXT_CONTACT_MOVE:
			contact = (AbstractContact<?>) tag;
			showDialog(DIALOG_CONTACT_MOVE);
			break;
		default:
			handled = super.onContextItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	public Dialog onCreateDialog(int id) {
		// Each listener below reads its views and the activity fields at click time, so a dialog
		// built once serves later targets too.
		Dialog dialog = new Dialog(this);

		switch (id) {
		case DIALOG_CONTACT_ADD: {
			dialog.setTitle(R.string.dialog_add);
			dialog.setContentView(R.layout.dialog_contact_add);

			final Spinner dialogContactAddAccount = (Spinner) dialog.findViewById(R.id.dialog_contact_add_account);
			final Spinner dialogContactAddGroup = (Spinner) dialog.findViewById(R.id.dialog_contact_add_group);
			final EditText dialogContactAddLogin = (EditText) dialog.findViewById(R.id.dialog_contact_add_login);
			Button dialogContactAddOk = (Button) dialog.findViewById(R.id.dialog_contact_add_ok);

			dialogContactAddAccount.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					Account<?,?,?> account = (Account<?,?,?>) parent.getItemAtPosition(pos);
					// The group spinner is disabled while a TwitterAccount is selected, which
					// matches the OK handler: only such an account may be used without a group.
					dialogContactAddGroup.setEnabled(!(account instanceof TwitterAccount));
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			final ContactListTab tab = ContactListTab.this;
			dialogContactAddOk.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Checks run in this order: account, group (unless the account is a
					// TwitterAccount), empty uid, then the protocol's uid rule. A failed check
					// shows an alert and keeps the dialog open.
					String uid = dialogContactAddLogin.getText().toString();
					Account<?,?,?> account = (Account<?,?,?>) dialogContactAddAccount.getSelectedItem();
					ImGroup group = (ImGroup) dialogContactAddGroup.getSelectedItem();
					if (account == null) {
						ContextHelper.alert(tab, getString(R.string.dialog_error), tab.getString(R.string.error_no_account));
					} else if (group == null && !(account instanceof TwitterAccount)) {
						ContextHelper.alert(tab, getString(R.string.dialog_error), tab.getString(R.string.error_no_group));
					} else if (uid.length() == 0) {
						ContextHelper.alert(tab, tab.getString(R.string.dialog_error), tab.getString(R.string.error_uid_empty));
					} else if(!account.getConfig().getProtocol().isUidValid(uid)) {
						ContextHelper.alert(tab, tab.getString(R.string.dialog_error), tab.getString(R.string.error_uid_invalid));
					} else {
						try {
							// A null group name is passed when no group is selected, which the
							// checks above allow only for a TwitterAccount.
							account.addContact(uid, (group == null ? null : group.getName()));
						} catch (ImException ex) {
							Log.e(LOG_TAG, "Error adding contact", ex);
							ContextHelper.alert(tab, getString(R.string.dialog_error), ex.getLocalizedMessage());
						}
						// Dismissed even after an ImException, once its alert has been shown.
						dismissDialog(DIALOG_CONTACT_ADD);
					}
				}
			});
		}
		break;
		case DIALOG_CONTACT_RENAME: {
			dialog.setTitle(R.string.dialog_rename);
			dialog.setContentView(R.layout.dialog_contact_rename);

			final EditText dialogContactRenameName = (EditText) dialog.findViewById(R.id.dialog_contact_rename_name);
			Button dialogContactRenameOk = (Button) dialog.findViewById(R.id.dialog_contact_rename_ok);

			final ContactListTab tab = ContactListTab.this;
			dialogContactRenameOk.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String nick = dialogContactRenameName.getText().toString();
					if (nick.length() == 0) {
						ContextHelper.alert(tab, tab.getString(R.string.dialog_error), tab.getString(R.string.error_nick_empty));
					} else {
						try {
							// Uses the contact field as it stands at click time, set by the latest
							// rename menu action.
							contact.getAccount().updateContact(contact.getUid(), nick);
						} catch (ImException ex) {
							Log.e(LOG_TAG, "Error renaming contact", ex);
							ContextHelper.alert(tab, getString(R.string.dialog_error), ex.getLocalizedMessage());
						}
						dismissDialog(DIALOG_CONTACT_RENAME);
					}
				}
			});
		}
		break;
		case DIALOG_GROUP_ADD: {
			dialog.setTitle(R.string.dialog_add);
			dialog.setContentView(R.layout.dialog_group_add);

			final Spinner dialogGroupAddAccount = (Spinner) dialog.findViewById(R.id.dialog_group_add_account);
			final EditText dialogGroupAddLogin = (EditText) dialog.findViewById(R.id.dialog_group_add_login);
			Button dialogGroupAddOk = (Button) dialog.findViewById(R.id.dialog_group_add_ok);

			final ContactListTab tab = ContactListTab.this;
			dialogGroupAddOk.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String groupName = dialogGroupAddLogin.getText().toString();
					Account<?,?,?> account = (Account<?,?,?>) dialogGroupAddAccount.getSelectedItem();
					if (account == null) {
						ContextHelper.alert(tab, getString(R.string.dialog_error), tab.getString(R.string.error_no_account));
					} else if (groupName.length() == 0) {
						ContextHelper.alert(tab, tab.getString(R.string.dialog_error), tab.getString(R.string.error_name_empty));
					} else {
						try {
							// Creates the group only in the account selected in the spinner.
							account.addGroup(groupName);
						} catch (ImException ex) {
							Log.e(LOG_TAG, "Error adding group", ex);
							ContextHelper.alert(tab, getString(R.string.dialog_error), ex.getLocalizedMessage());
						}
						dismissDialog(DIALOG_GROUP_ADD);
					}
				}
			});
		}
		break;
		case DIALOG_GROUP_RENAME: {
			dialog.setTitle(R.string.dialog_rename);
			dialog.setContentView(R.layout.dialog_group_rename);

			final EditText dialogGroupRenameName = (EditText) dialog.findViewById(R.id.dialog_group_rename_name);
			Button dialogGroupRenameOk = (Button) dialog.findViewById(R.id.dialog_group_rename_ok);

			final ContactListTab tab = ContactListTab.this;
			dialogGroupRenameOk.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String groupName = dialogGroupRenameName.getText().toString();
					if (groupName.length() == 0) {
						ContextHelper.alert(tab, tab.getString(R.string.dialog_error), tab.getString(R.string.error_name_empty));
					} else {
						try {
							// Every group with the old name is renamed through its own account, as
							// removal does from the context menu.
							List<AbstractGroup> groups = getIm().getGroupsByName(group.getName());
							for (AbstractGroup g : groups) {
								g.getAccount().updateGroup(g.getName(), groupName);
							}
						} catch (ImException ex) {
							Log.e(LOG_TAG, "Error renaming group", ex);
							ContextHelper.alert(tab, getString(R.string.dialog_error), ex.getLocalizedMessage());
						}
						dismissDialog(DIALOG_GROUP_RENAME);
					}
				}
			});
		}
		break;
		case DIALOG_CONTACT_MOVE: {
			dialog.setTitle(R.string.dialog_change_group);
			dialog.setContentView(R.layout.dialog_change_group);

			final ListView dialogGroupList = (ListView) dialog.findViewById(R.id.dialog_change_group_list);
			dialogGroupList.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Items come from vacantGroups through the adapter set in onPrepareDialog.
					ImGroup newGroup = (ImGroup) parent.getItemAtPosition(position);
					try {
						contact.getAccount().moveToGroup(contact.getUid(), newGroup.getName());
					} catch (ImException ex) {
						Log.e(LOG_TAG, "Error changing status", ex);
						ContextHelper.alert(ContactListTab.this, getString(R.string.dialog_error), ex.getLocalizedMessage());
					}

					dismissDialog(DIALOG_CONTACT_MOVE);
				}
			});

		}
		break;
		default:
			// Unknown ids get no dialog.
			dialog = null;
			break;
		}

		return dialog;
	}

	/**
	 * Runs before every showing, so the spinners get fresh adapters built from the current
	 * accounts and groups, and the inputs are refilled from the fields set by the menu handlers.
	 */
	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		if (id == DIALOG_CONTACT_ADD) {
			final Spinner dialogContactAddAccount = (Spinner) dialog.findViewById(R.id.dialog_contact_add_account);
			final Spinner dialogContactAddGroup = (Spinner) dialog.findViewById(R.id.dialog_contact_add_group);
			final EditText dialogContactAddLogin = (EditText) dialog.findViewById(R.id.dialog_contact_add_login);
			// Accounts
			AccountListAdapter contactAccounts = new AccountListAdapter(this, getIm(), true);
			contactAccounts.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			dialogContactAddAccount.setAdapter(contactAccounts);
			// Only the context-menu add path sets account; on the options-menu path the new
			// adapter is left at its default selection.
			if (account != null) {
				int accountPos = contactAccounts.getPosition(account);
				dialogContactAddAccount.setSelection(accountPos);
				dialogContactAddGroup.setEnabled(!(account instanceof TwitterAccount));
			}

			// Groups
			GroupListAdapter contactGroups = new GroupListAdapter(this, getIm().getUniqueGroups(false), true);
			contactGroups.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			dialogContactAddGroup.setAdapter(contactGroups);

			// The uid is prefilled only on the context-menu path; otherwise the login field is
			// cleared.
			if (contact != null) {
				dialogContactAddLogin.setText(contact.getUid());
			} else {
				dialogContactAddLogin.setText("");
			}
		} else if (id == DIALOG_CONTACT_RENAME) {
			final EditText dialogContactRenameName = (EditText) dialog.findViewById(R.id.dialog_contact_rename_name);
			// The rename field starts with the contact's current screen name.
			dialogContactRenameName.setText(contact.getScreenName());
		} else if (id == DIALOG_GROUP_ADD) {
			final Spinner dialogGroupAddAccount = (Spinner) dialog.findViewById(R.id.dialog_group_add_account);
			final EditText dialogGroupAddLogin = (EditText) dialog.findViewById(R.id.dialog_group_add_login);
			// Accounts
			AccountListAdapter groupAccounts = new AccountListAdapter(this, getIm(), true);
			groupAccounts.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			dialogGroupAddAccount.setAdapter(groupAccounts);
			dialogGroupAddLogin.setText("");
		} else if (id == DIALOG_GROUP_RENAME) {
			final EditText dialogGroupRenameName = (EditText) dialog.findViewById(R.id.dialog_group_rename_name);
			// The rename field starts with the group's current name.
			dialogGroupRenameName.setText(group.getName());
		} else if (id == DIALOG_CONTACT_MOVE) {
			final ListView dialogGroupList = (ListView) dialog.findViewById(R.id.dialog_change_group_list);
			// The move list shows exactly the groups left after the contact's current group was
			// excluded.
			dialogGroupList.setAdapter(new GroupListAdapter(this, vacantGroups, false));
		} else {
			// Any id not handled above is treated as an error.
			throw new RuntimeException("Unknown dialog: " + id);
		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false when no account is available keeps the options menu from showing, so
		// contacts and groups cannot be added without an account.
		return getIm().getAvailableAccounts(true).length != 0;
	}

	@Override
	protected void onResume() {
		// Installs the same group-click rule as onUiInit, because flatMode may have changed since
		// that rule was set.
		if (flatMode) {
			listView.setOnGroupClickListener(new OnGroupClickListener()
			{
                /**
                 * @see android.widget.ExpandableListView.OnGroupClickListener#onGroupClick(android.widget.ExpandableListView,
                 *      android.view.View, int, long)
                 */
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
                {
                    // disabled expanding/collapsing when flat mode
                    return parent.isGroupExpanded(groupPosition);
                }
			});
		} else {
			listView.setOnGroupClickListener(null);
		}
		contactListAdapter.setHideOffline(hideOffline);
		// Example: created with flatMode false and resumed with it true, the adapter switches to
		// flat, every group expands, and oldFlatMode becomes true, so the next resume skips this
		// block.
		if (oldFlatMode != flatMode) {
			contactListAdapter.setFlatMode(flatMode);
			expandAllGroups();
			oldFlatMode = flatMode;
		}
		super.onResume();
	}
	
	/**
	 * Expands each group index from 0 to getGroupCount()-1, reading the count again on every pass.
	 */
	private void expandAllGroups() {
		for (int i = 0; i < contactListAdapter.getGroupCount(); i++) {
			listView.expandGroup(i);
		}
	}

}
