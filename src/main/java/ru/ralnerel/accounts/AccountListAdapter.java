/*
 * Turns each account in the adapter into a slate row with four parts: a protocol icon whose
 * picture follows the connection state and status, an overlay badge for the status, the displayed
 * user name, and a line of state text. getView reuses a recycled view or builds a new SlateView.
 * It picks icons by the network id from the account's protocol, and falls back to an instanceof
 * check for echo accounts. The state text comes from getResourceByStatus, which maps each Status
 * to a string resource.
 */
package ru.ralnerel.accounts;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import ru.ralnerel.R;
import ru.ralnerel.SlateView;
import ru.ralnerel.im.impl.echo.EchoAccount;
import ru.ralnerel.im.model.Status;
import ru.ralnerel.im.services.Account;

/**
 * Adapter for accounts.
 */
public class AccountListAdapter extends ArrayAdapter<Account<?, ?, ?>> 
{
	/**
	 * @param context
	 *            - list view context
	 */
	public AccountListAdapter(AccountListTab context)
	{
		// getView below builds every row itself as a SlateView around this same layout, so this id
		// is not what creates the rows.
		super(context, R.layout.slate_account);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		if (view == null)
		{
			// A new row wraps slate_account in a SlateView. A recycled convertView already holds
			// that content, so only its images and texts are rewritten below.
			view = new SlateView(getContext(), R.layout.slate_account);
		}

		Account<?, ?, ?> account = getItem(position);

		// The two image views and the two text views are looked up by id on every call. The row
		// layout must contain all four ids, or the calls on them fail with a NullPointerException.
		ImageView imgMainView = (ImageView) view
				.findViewById(R.id.slate_item_img_main);
		ImageView imgOverView = (ImageView) view
				.findViewById(R.id.slate_item_img_over);

		// Status is read once here for the icons; the state text later calls getStatus again.
		Status status = account.getStatus();
		// 0 - offline, 1 and 2 - connecting, 4 - disconnecting
		int state = account.getAccountState();
		// The network id selects one branch below. An id that matches none of them, for an account
		// that is not an EchoAccount, makes getView throw.
		String proto = account.getConfig().getProtocol().getNetworkId();
		String name = account.getConfig().getDisplayedUsername();

		// The literal sits on the left, so a null network id does not throw here. It falls through
		// every branch to the exception, with "null" in the message.
		if ("icq".equals(proto))
		{
			// Every protocol branch follows the same order: state 1 or 2 shows the connecting
			// icon, state 0 the offline icon, and only otherwise is the status checked. So states
			// 3 and 4 show a status icon, while connecting ignores status.
			if (state == 1
					|| state == 2)
			{
				imgMainView.setImageResource(R.drawable.ic_icq_stconnect);
				// A null bitmap clears the overlay, so a recycled row does not keep an earlier
				// account's badge.
				imgOverView.setImageBitmap(null);
			}
			else if (state == 0)
			{
				imgMainView.setImageResource(R.drawable.ic_icq_stoffline);
				imgOverView.setImageBitmap(null);
			}
			else if (status == Status.AWAY)
			{
				// Status badges go on the overlay image, while the main image keeps the online
				// protocol icon.
				imgMainView.setImageResource(R.drawable.ic_icq_stonline);
				imgOverView.setImageResource(R.drawable.ic_st_away);
			}
			else if (status == Status.DO_NOT_DISTURB)
			{
				imgMainView.setImageResource(R.drawable.ic_icq_stonline);
				imgOverView.setImageResource(R.drawable.ic_st_dnd);
			}
			else if (status == Status.FREE_FOR_CHAT)
			{
				imgMainView.setImageResource(R.drawable.ic_icq_stonline);
				imgOverView.setImageResource(R.drawable.ic_st_freeforchat);
			}
			else if (status == Status.INVISIBLE)
			{
				// Invisible swaps the main icon instead of adding a badge, and clears the overlay.
				imgMainView.setImageResource(R.drawable.ic_icq_stifa);
				imgOverView.setImageBitmap(null);
			}
			else if (status == Status.NOT_AVAILABLE)
			{
				imgMainView.setImageResource(R.drawable.ic_icq_stonline);
				imgOverView.setImageResource(R.drawable.ic_st_na);
			}
			else if (status == Status.OCCUPIED)
			{
				imgMainView.setImageResource(R.drawable.ic_icq_stonline);
				imgOverView.setImageResource(R.drawable.ic_st_occupied);
			}
			else if (status == Status.ONLINE)
			{
				imgMainView.setImageResource(R.drawable.ic_icq_stonline);
				imgOverView.setImageBitmap(null);
			}
		}
		else if ("jabber".equals(proto))
		{
			// Jabber has no INVISIBLE or OCCUPIED branch, so those statuses leave both images as
			// they were set before.
			if (state == 1
					|| state == 2)
			{
				imgMainView.setImageResource(R.drawable.ic_jbrxmpp_stconnect);
				imgOverView.setImageBitmap(null);
			}
			else if (state == 0)
			{
				imgMainView.setImageResource(R.drawable.ic_jbrxmpp_stoffline);
				imgOverView.setImageBitmap(null);
			}
			else if (status == Status.AWAY)
			{
				imgMainView.setImageResource(R.drawable.ic_jbrxmpp_stonline);
				imgOverView.setImageResource(R.drawable.ic_st_away);
			}
			else if (status == Status.DO_NOT_DISTURB)
			{
				imgMainView.setImageResource(R.drawable.ic_jbrxmpp_stonline);
				imgOverView.setImageResource(R.drawable.ic_st_dnd);
			}
			else if (status == Status.FREE_FOR_CHAT)
			{
				imgMainView.setImageResource(R.drawable.ic_jbrxmpp_stonline);
				imgOverView.setImageResource(R.drawable.ic_st_freeforchat);
			}
			else if (status == Status.NOT_AVAILABLE)
			{
				imgMainView.setImageResource(R.drawable.ic_jbrxmpp_stonline);
				imgOverView.setImageResource(R.drawable.ic_st_na);
			}
			else if (status == Status.ONLINE)
			{
				imgMainView.setImageResource(R.drawable.ic_jbrxmpp_stonline);
				imgOverView.setImageBitmap(null);
			}
		}
		else if ("facebook".equals(proto))
		{
			// Cuts a user@host style name at the first '@', so name@host becomes name. An '@' at
			// index 0 is kept, since indexOf must be above 0.
			if (name.indexOf("@") > 0)
			{
				name = name.substring(0, name.indexOf("@"));
			}
			
			if (state == 1
					|| state == 2)
			{
				imgMainView.setImageResource(R.drawable.ic_facebook_stconnect);
				imgOverView.setImageBitmap(null);
			}
			else if (state == 0)
			{
				imgMainView.setImageResource(R.drawable.ic_facebook_stoffline);
				imgOverView.setImageBitmap(null);
			}
			else if (status == Status.AWAY)
			{
				imgMainView.setImageResource(R.drawable.ic_facebook_stonline);
				imgOverView.setImageResource(R.drawable.ic_st_away);
			}
			else if (status == Status.DO_NOT_DISTURB)
			{
				imgMainView.setImageResource(R.drawable.ic_facebook_stonline);
				imgOverView.setImageResource(R.drawable.ic_st_dnd);
			}
			else if (status == Status.FREE_FOR_CHAT)
			{
				imgMainView.setImageResource(R.drawable.ic_facebook_stonline);
				imgOverView.setImageResource(R.drawable.ic_st_freeforchat);
			}
			else if (status == Status.NOT_AVAILABLE)
			{
				imgMainView.setImageResource(R.drawable.ic_facebook_stonline);
				imgOverView.setImageResource(R.drawable.ic_st_na);
			}
			else if (status == Status.ONLINE)
			{
				imgMainView.setImageResource(R.drawable.ic_facebook_stonline);
				imgOverView.setImageBitmap(null);
			}
		}
		else if ("gtalk".equals(proto))
		{
			// gtalk, livejournal, qip, vkontakte and yandex follow the jabber pattern, each with
			// its own icon family.
			if (state == 1
					|| state == 2)
			{
				imgMainView.setImageResource(R.drawable.ic_jbrgoogle_stconnect);
				imgOverView.setImageBitmap(null);
			}
			else if (state == 0)
			{
				imgMainView.setImageResource(R.drawable.ic_jbrgoogle_stoffline);
				imgOverView.setImageBitmap(null);
			}
			else if (status == Status.AWAY)
			{
				imgMainView.setImageResource(R.drawable.ic_jbrgoogle_stonline);
				imgOverView.setImageResource(R.drawable.ic_st_away);
			}
			else if (status == Status.DO_NOT_DISTURB)
			{
				imgMainView.setImageResource(R.drawable.ic_jbrgoogle_stonline);
				imgOverView.setImageResource(R.drawable.ic_st_dnd);
			}
			else if (status == Status.FREE_FOR_CHAT)
			{
				imgMainView.setImageResource(R.drawable.ic_jbrgoogle_stonline);
				imgOverView.setImageResource(R.drawable.ic_st_freeforchat);
			}
			else if (status == Status.NOT_AVAILABLE)
			{
				imgMainView.setImageResource(R.drawable.ic_jbrgoogle_stonline);
				imgOverView.setImageResource(R.drawable.ic_st_na);
			}
			else if (status == Status.ONLINE)
			{
				imgMainView.setImageResource(R.drawable.ic_jbrgoogle_stonline);
				imgOverView.setImageBitmap(null);
			}
		}
		else if ("livejournal".equals(proto))
		{
			// Same '@' trimming as facebook, done before the state checks.
			if (name.indexOf("@") > 0)
			{
				name = name.substring(0, name.indexOf("@"));
			}

			if (state == 1
					|| state == 2)
			{
				imgMainView.setImageResource(R.drawable.ic_jbrlj_stconnect);
				imgOverView.setImageBitmap(null);
			}
			else if (state == 0)
			{
				imgMainView.setImageResource(R.drawable.ic_jbrlj_stoffline);
				imgOverView.setImageBitmap(null);
			}
			else if (status == Status.AWAY)
			{
				imgMainView.setImageResource(R.drawable.ic_jbrlj_stonline);
				imgOverView.setImageResource(R.drawable.ic_st_away);
			}
			else if (status == Status.DO_NOT_DISTURB)
			{
				imgMainView.setImageResource(R.drawable.ic_jbrlj_stonline);
				imgOverView.setImageResource(R.drawable.ic_st_dnd);
			}
			else if (status == Status.FREE_FOR_CHAT)
			{
				imgMainView.setImageResource(R.drawable.ic_jbrlj_stonline);
				imgOverView.setImageResource(R.drawable.ic_st_freeforchat);
			}
			else if (status == Status.NOT_AVAILABLE)
			{
				imgMainView.setImageResource(R.drawable.ic_jbrlj_stonline);
				imgOverView.setImageResource(R.drawable.ic_st_na);
			}
			else if (status == Status.ONLINE)
			{
				imgMainView.setImageResource(R.drawable.ic_jbrlj_stonline);
				imgOverView.setImageBitmap(null);
			}
		}
		else if ("qip".equals(proto))
		{
			if (name.indexOf("@") > 0)
			{
				name = name.substring(0, name.indexOf("@"));
			}

			if (state == 1
					|| state == 2)
			{
				imgMainView.setImageResource(R.drawable.ic_jbrqip_stconnect);
				imgOverView.setImageBitmap(null);
			}
			else if (state == 0)
			{
				imgMainView.setImageResource(R.drawable.ic_jbrqip_stoffline);
				imgOverView.setImageBitmap(null);
			}
			else if (status == Status.AWAY)
			{
				imgMainView.setImageResource(R.drawable.ic_jbrqip_stonline);
				imgOverView.setImageResource(R.drawable.ic_st_away);
			}
			else if (status == Status.DO_NOT_DISTURB)
			{
				imgMainView.setImageResource(R.drawable.ic_jbrqip_stonline);
				imgOverView.setImageResource(R.drawable.ic_st_dnd);
			}
			else if (status == Status.FREE_FOR_CHAT)
			{
				imgMainView.setImageResource(R.drawable.ic_jbrqip_stonline);
				imgOverView.setImageResource(R.drawable.ic_st_freeforchat);
			}
			else if (status == Status.NOT_AVAILABLE)
			{
				imgMainView.setImageResource(R.drawable.ic_jbrqip_stonline);
				imgOverView.setImageResource(R.drawable.ic_st_na);
			}
			else if (status == Status.ONLINE)
			{
				imgMainView.setImageResource(R.drawable.ic_jbrqip_stonline);
				imgOverView.setImageBitmap(null);
			}
		}
		else if ("vkontakte".equals(proto))
		{
			if (name.indexOf("@") > 0)
			{
				name = name.substring(0, name.indexOf("@"));
			}

			if (state == 1
					|| state == 2)
			{
				imgMainView.setImageResource(R.drawable.ic_jbrvk_stconnect);
				imgOverView.setImageBitmap(null);
			}
			else if (state == 0)
			{
				imgMainView.setImageResource(R.drawable.ic_jbrvk_stoffline);
				imgOverView.setImageBitmap(null);
			}
			else if (status == Status.AWAY)
			{
				imgMainView.setImageResource(R.drawable.ic_jbrvk_stonline);
				imgOverView.setImageResource(R.drawable.ic_st_away);
			}
			else if (status == Status.DO_NOT_DISTURB)
			{
				imgMainView.setImageResource(R.drawable.ic_jbrvk_stonline);
				imgOverView.setImageResource(R.drawable.ic_st_dnd);
			}
			else if (status == Status.FREE_FOR_CHAT)
			{
				imgMainView.setImageResource(R.drawable.ic_jbrvk_stonline);
				imgOverView.setImageResource(R.drawable.ic_st_freeforchat);
			}
			else if (status == Status.NOT_AVAILABLE)
			{
				imgMainView.setImageResource(R.drawable.ic_jbrvk_stonline);
				imgOverView.setImageResource(R.drawable.ic_st_na);
			}
			else if (status == Status.ONLINE)
			{
				imgMainView.setImageResource(R.drawable.ic_jbrvk_stonline);
				imgOverView.setImageBitmap(null);
			}
		}
		else if ("yandex".equals(proto))
		{
			if (name.indexOf("@") > 0)
			{
				name = name.substring(0, name.indexOf("@"));
			}

			if (state == 1
					|| state == 2)
			{
				imgMainView.setImageResource(R.drawable.ic_jbryandex_stconnect);
				imgOverView.setImageBitmap(null);
			}
			else if (state == 0)
			{
				imgMainView.setImageResource(R.drawable.ic_jbryandex_stoffline);
				imgOverView.setImageBitmap(null);
			}
			else if (status == Status.AWAY)
			{
				imgMainView.setImageResource(R.drawable.ic_jbryandex_stonline);
				imgOverView.setImageResource(R.drawable.ic_st_away);
			}
			else if (status == Status.DO_NOT_DISTURB)
			{
				imgMainView.setImageResource(R.drawable.ic_jbryandex_stonline);
				imgOverView.setImageResource(R.drawable.ic_st_dnd);
			}
			else if (status == Status.FREE_FOR_CHAT)
			{
				imgMainView.setImageResource(R.drawable.ic_jbryandex_stonline);
				imgOverView.setImageResource(R.drawable.ic_st_freeforchat);
			}
			else if (status == Status.NOT_AVAILABLE)
			{
				imgMainView.setImageResource(R.drawable.ic_jbryandex_stonline);
				imgOverView.setImageResource(R.drawable.ic_st_na);
			}
			else if (status == Status.ONLINE)
			{
				imgMainView.setImageResource(R.drawable.ic_jbryandex_stonline);
				imgOverView.setImageBitmap(null);
			}
		}
		else if ("twitter".equals(proto))
		{
			// Twitter handles only the connection states and ONLINE; any other status leaves the
			// images unchanged.
			if (state == 1
					|| state == 2)
			{
				imgMainView.setImageResource(R.drawable.ic_twitter_stconnect);
				imgOverView.setImageBitmap(null);
			}
			else if (state == 0)
			{
				imgMainView.setImageResource(R.drawable.ic_twitter_stoffline);
				imgOverView.setImageBitmap(null);
			}
			else if (status == Status.ONLINE)
			{
				imgMainView.setImageResource(R.drawable.ic_twitter_stonline);
				imgOverView.setImageBitmap(null);
			}
		}
		else if ("mail.ru".equals(proto))
		{
			// mail.ru adds INVISIBLE but has no FREE_FOR_CHAT, NOT_AVAILABLE or OCCUPIED branch.
			if (state == 1
					|| state == 2)
			{
				imgMainView.setImageResource(R.drawable.ic_mra_stconnect);
				imgOverView.setImageBitmap(null);
			}
			else if (state == 0)
			{
				imgMainView.setImageResource(R.drawable.ic_mra_stoffline);
				imgOverView.setImageBitmap(null);
			}
			else if (status == Status.AWAY)
			{
				imgMainView.setImageResource(R.drawable.ic_mra_stonline);
				imgOverView.setImageResource(R.drawable.ic_st_away);
			}
			else if (status == Status.DO_NOT_DISTURB)
			{
				imgMainView.setImageResource(R.drawable.ic_mra_stonline);
				imgOverView.setImageResource(R.drawable.ic_st_dnd);
			}
			else if (status == Status.INVISIBLE)
			{
				// Invisible shows the plain protocol icon with no badge.
				imgMainView.setImageResource(R.drawable.ic_mra_proto);
				imgOverView.setImageBitmap(null);
			}
			else if (status == Status.ONLINE)
			{
				imgMainView.setImageResource(R.drawable.ic_mra_stonline);
				imgOverView.setImageBitmap(null);
			}
		}
		else if (account instanceof EchoAccount)
		{
			// Echo accounts are recognised by type, not network id, and like twitter they handle
			// only ONLINE among the statuses.
			if (state == 1
					|| state == 2)
			{
				imgMainView.setImageResource(R.drawable.ic_echo_connecting);
				imgOverView.setImageBitmap(null);
			}
			else if (state == 0)
			{
				imgMainView.setImageResource(R.drawable.ic_echo_offline);
				imgOverView.setImageBitmap(null);
			}
			else if (status == Status.ONLINE)
			{
				imgMainView.setImageResource(R.drawable.ic_echo_online);
				imgOverView.setImageBitmap(null);
			}
		}
		else
		{
			// Thrown for any network id not handled above; the unmatched id goes into the message.
			throw new RuntimeException("Unknown network: " + proto);
		}

		TextView txtTitle = (TextView) view
				.findViewById(R.id.slate_item_txt_title);
		// name may have been cut at '@' above for facebook, livejournal, qip, vkontakte and
		// yandex; other networks show the displayed username in full.
		txtTitle.setText(name);

		TextView txtState = (TextView) view
				.findViewById(R.id.slate_item_txt_state);
		// States 3 and 0 both show the text for the account's status, so an offline account with
		// status AWAY reads as away. A state outside 0 to 4 leaves the text as the view already
		// had it.
		if (state == 3
				|| state == 0)
		{
			txtState.setText(getResourceByStatus(account.getStatus()));
		}
		else if (state == 1
				|| state == 2)
		{
			// Connecting states show a fixed string instead of the status.
			txtState.setText(R.string.status_connecting);
		}
		else if (state == 4)
		{
			// State 4 gets its own string here. No icon branch tests 4, so its icons come from the
			// status checks.
			txtState.setText(R.string.status_disconnecting);
		}

		return view;
	}

	/**
	 * Returns resource identifier for supplied status.
	 * 
	 * @param status
	 *            - status to use
	 * 
	 * @return resource identifier.
	 */
	private int getResourceByStatus(Status status)
	{
		// The map is rebuilt on every call, with one entry for each of the eight listed statuses.
		HashMap<Status, Integer> statuses = new HashMap<Status, Integer>();

		statuses.put(Status.ONLINE, R.string.status_online);
		statuses.put(Status.AWAY, R.string.status_away);
		statuses.put(Status.DO_NOT_DISTURB, R.string.status_dnd);
		statuses.put(Status.FREE_FOR_CHAT, R.string.status_f4c);
		statuses.put(Status.INVISIBLE, R.string.status_invisible);
		statuses.put(Status.NOT_AVAILABLE, R.string.status_na);
		statuses.put(Status.OCCUPIED, R.string.status_occupied);
		statuses.put(Status.OFFLINE, R.string.status_offline);

		// A null status, or one not in the map, falls back to the offline string. The check also
		// keeps get from returning null, which unboxing to int would reject with a
		// NullPointerException.
		if (!statuses.containsKey(status))
			return R.string.status_offline;

		return statuses.get(status);
	}
}
