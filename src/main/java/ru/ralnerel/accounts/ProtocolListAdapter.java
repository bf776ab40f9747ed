/*
 * Supplies the protocols offered by the account manager to a Spinner, each shown by its toString
 * in the platform's simple spinner item. Drop-down rows also get a network icon at the left of
 * their text, set by setProtocolIcon.
 */
package ru.ralnerel.accounts;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ru.ralnerel.R;
import ru.ralnerel.im.Protocol;
import ru.ralnerel.im.services.AccountManager;

public class ProtocolListAdapter extends ArrayAdapter<Protocol> {

    public ProtocolListAdapter(Context context, AccountManager im) {
        super(context, android.R.layout.simple_spinner_item, android.R.id.text1, im.getAvailableProtocols());
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Only drop-down rows get the icon; the collapsed spinner uses the inherited getView.
        View v = super.getDropDownView(position, convertView, parent);
        Protocol p = getItem(position);

        setProtocolIcon(p, v);

        return v;
    }

    /**
     * Maps a protocol's network id to an icon and places it to the left of the view's text1
     * TextView. The view must contain text1. An unknown id throws RuntimeException, so every
     * network the manager can return needs a case here.
     */
    public static void setProtocolIcon(Protocol p, View v) {
        int res;
        TextView tv = (TextView) v.findViewById(android.R.id.text1);
        String networkId = p.getNetworkId();
        if (networkId.equals("facebook")) {
            res = R.drawable.ic_facebook_stonline;
        } else if (networkId.equals("gtalk")) {
            res = R.drawable.ic_jbrgoogle_stonline;
        } else if (networkId.equals("icq")) {
            res = R.drawable.ic_icq_stonline;
        } else if (networkId.equals("jabber")) {
            res = R.drawable.ic_jbrxmpp_stonline;
        } else if (networkId.equals("livejournal")) {
            res = R.drawable.ic_jbrlj_stonline;
        } else if (networkId.equals("mail.ru")) {
            res = R.drawable.ic_mra_stonline;
        } else if (networkId.equals("qip")) {
            res = R.drawable.ic_jbrqip_stonline;
        } else if (networkId.equals("twitter")) {
            res = R.drawable.ic_twitter_stonline;
        } else if (networkId.equals("vkontakte")) {
            res = R.drawable.ic_jbrvk_stonline;
        } else if (networkId.equals("yandex")) {
            res = R.drawable.ic_jbryandex_stonline;
        } else if (networkId.equals("echo")) {
            res = R.drawable.ic_echo_online;
        } else {
            throw new RuntimeException("Unknown network: " + networkId);
        }
        Drawable img = v.getContext().getResources().getDrawable(res);
        // setCompoundDrawables draws nothing without bounds, so a fixed 24x24 pixel size is set
        // here.
        img.setBounds(0, 0, 24, 24);
        tv.setCompoundDrawablePadding(5);
        tv.setCompoundDrawables(img, null, null, null);
    }
}
