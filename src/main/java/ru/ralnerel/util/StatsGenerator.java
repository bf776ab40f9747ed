/*
 * Builds a compact identifying string for HTTP requests and, about once a day, runs a background
 * version check that can post an update notification. prepare fills the shared static fields
 * (version digits, display size, last upload time) that getUserAgent and uploadUsageData read, so
 * it should run first; until then the version is "0000" and the display part is empty.
 * uploadUsageData starts at most one thread at a time, which fetches a remote text file and hands
 * the response to checkVersion for comparison with the installed version.
 */
package ru.ralnerel.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import ru.ralnerel.R;
import ru.ralnerel.im.impl.icq.IcqAccount;
import ru.ralnerel.im.impl.jabber.JabberAccount;
import ru.ralnerel.im.impl.jabber.JabberContact;
import ru.ralnerel.im.impl.mra.MraAccount;
import ru.ralnerel.im.impl.twitter.TwitterAccount;
import ru.ralnerel.im.services.Account;
import ru.ralnerel.im.services.AccountManager;

public class StatsGenerator {

    /**
     * 24 hours in milliseconds: 60 * 60 * 1000 * 24 = 86,400,000, small enough for int arithmetic
     * before widening to long.
     */
    private static final long UPLOAD_TIMEOUT = 60 * 60 * 1000 * 24;

    private static String packageVersion = "0000";
    /**
     * Epoch milliseconds of the last started upload, loaded from preferences by prepare and
     * overwritten just before each upload thread starts.
     */
    private static long lastUpload = 0;
    private static String extractedDisplay = "";
    /**
     * Non-null only while an upload thread runs; the thread clears it in its finally block, which
     * lets the next call through.
     */
    private static Thread uploadThread = null;

    public static void prepare(Context context) {
        extractPackageVersion(context);
        extractDisplayInfo(context);
        final InternalPreferences ip = new InternalPreferences(context);
        lastUpload = ip.getLastUsageUpload();
    }

    /**
     * Turns versionName into a decimal string of at least four digits, e.g. "1.2.3" becomes "123"
     * then "1230", and "2.0b" becomes "2000"; any exception, such as a null versionName, leaves
     * the previous value in place.
     */
    public static void extractPackageVersion(Context context) {
        try {
            StatsGenerator.packageVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            StatsGenerator.packageVersion = StatsGenerator.packageVersion.replace(".", "");
            StatsGenerator.packageVersion = StatsGenerator.packageVersion.replaceAll("\\D+", "");
            // Right-padding with zeros makes "1.2" read as 1200 against "1.2.3" as 1230 in
            // checkVersion; longer strings are kept whole.
            while (StatsGenerator.packageVersion.length() < 4) {
                StatsGenerator.packageVersion += "0";
            }
            Log.d("StatsGenerator", StatsGenerator.packageVersion);
        } catch (Exception e) {

        }
    }

    /**
     * One letter per non-null account in account order: IcqAccount gives I, MraAccount M,
     * TwitterAccount T, and a JabberAccount a letter picked from its network id or its JID domain.
     */
    public static String generateAccountsString(AccountManager accs) {
        String accounts = "";
        Account[] all = accs.getAvailableAccounts(false);
        for (Account<?, ?, ?> account : all) {
            if (account != null) {
                if (account instanceof IcqAccount) accounts += "I";
                if (account instanceof JabberAccount) {
                    JabberContact me = ((JabberAccount) account).getLocalUser();
                    // The network-id test runs first, so such an account gets F whatever its JID;
                    // after that the first matching domain substring wins and J is the fallback.
                    if (me.getAccount().getConfig().getProtocol().getNetworkId().contains("facebook")) {
                        accounts += "F";
                    } else if (me.getFullJid().contains("ralnerel.ru")) {
                        accounts += "Q";
                    } else if (me.getFullJid().contains("gmail.com")) {
                        accounts += "G";
                    } else if (me.getFullJid().contains("livejournal.com")) {
                        accounts += "L";
                    } else if (me.getFullJid().contains("ya.ru") || me.getFullJid().contains("yandex.ru")) {
                        accounts += "Y";
                    } else {
                        accounts += "J";
                    }
                }

                if (account instanceof MraAccount) accounts += "M";
                if (account instanceof TwitterAccount) accounts += "T";
            }
        }

        // With no usable accounts the result is Z. Example: an IcqAccount followed by a
        // JabberAccount on the Q domain gives "IQ", which is rewritten to "QI" below.
        if (accounts.length() == 0) {
            accounts = "Z";
        } else {
            // the "Q" marker always goes first
            int qpos = accounts.indexOf("Q");
            // Only the first Q moves; qpos 0 is already in place and -1 means there is none.
            if (qpos > 0) {
                accounts = "Q" + accounts.substring(0, qpos) + accounts.substring(qpos + 1);
            }
            Log.d("Stats", accounts);
        }

        return accounts;
    }

    /**
     * Returns 32 lowercase hex digits of the MD5 of the chosen uid, or "" when there are no
     * accounts, the uid is empty or MD5 is unavailable.
     */
    public static String getMD5(AccountManager accs) {
        if (accs.getAvailableAccounts(false).length == 0) return "";
        Account[] all = accs.getAvailableAccounts(false);
        // Defaults to the first account's uid. Any Jabber uid containing "ralnerel.ru" replaces it, and
        // the last such account wins.
        String uid = all.length > 0 ? all[0].getLocalUser().getUid() : "";
        for (Account<?, ?, ?> account : all) {
            if (account instanceof JabberAccount) {
                if (account.getLocalUser().getUid().contains("ralnerel.ru")) {
                    uid = account.getLocalUser().getUid();
                }
            }
        }
        if (uid.length() == 0) {
            return "";
        }

        String hashtext = "";
        MessageDigest m = null;
        try {
            m = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return hashtext;
        }
        // getBytes uses the platform default charset, so for non-ASCII uids the hash depends on
        // that charset.
        m.update(uid.getBytes());
        byte messageDigest[] = m.digest();
        StringBuffer MD5Hash = new StringBuffer();
        for (byte aMessageDigest : messageDigest) {
            // 0xFF & widens the signed byte to 0..255, so -1 prints as "ff" instead of a negative
            // value; %02x keeps leading zeros, so 0x0a gives "0a".
            MD5Hash.append(String.format("%02x", 0xFF & aMessageDigest));
        }
        hashtext = MD5Hash.toString();
        return hashtext;
    }

    /**
     * Each call re-reads the accounts and rehashes; the result looks like "Mozilla/4.0
     * (compatible; ...1230; QI; Android 4.0 on X; ID:<32 hex digits>; 480x800x2)".
     */
    public static String getUserAgent(AccountManager accs) {
        final String accounts = generateAccountsString(accs);
        final String md5 = getMD5(accs);
        final String vers = "Android " + Build.VERSION.RELEASE + " on " + Build.MODEL;
        final String disp = extractedDisplay;
        return String.format("Mozilla/4.0 (compatible; qipAndroid%s; %s; %s; ID:%s; %s)", packageVersion, accounts, vers, md5, disp);
    }

    /**
     * Synchronized on the class so two callers cannot both pass the null check and start two
     * threads.
     */
    public static synchronized void uploadUsageData(final Context context) {
        if (uploadThread != null) return;
        final long ctime = System.currentTimeMillis();
        if (ctime - lastUpload < UPLOAD_TIMEOUT) return;
        // Set before the request, so calls within the next 24 hours return early even if this
        // upload fails.
        lastUpload = ctime;
        uploadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("StatsGenerator", "Starting new thread for stats upload");
                InternalPreferences ip = new InternalPreferences(context);
                // The User-Agent sent is whatever string preferences hold, not a fresh
                // getUserAgent result.
                final String uagent = ip.getStats();

                DefaultHttpClient client = new DefaultHttpClient();
                HttpGet get = new HttpGet("http://updates.example/android.txt");
                get.addHeader("User-Agent", uagent);

                try {
                    HttpResponse response = client.execute(get);
                    // A NumberFormatException from parsing the body in checkVersion ends up in
                    // this catch and is only logged.
                    checkVersion(response.getEntity(), context);
                } catch (Exception e) {
                    Log.d("Stats", e.getMessage());
                } finally {
                    uploadThread = null;
                }
                // Saved after the request whatever its outcome, so prepare restores the daily
                // limit after a restart.
                ip.setLastUsageUpload(lastUpload);
                Log.d("StatsGenerator", "Thread stopped");
            }
        });
        uploadThread.start();
    }

    /**
     * Reads the whole body in 32-byte chunks, strips newlines and parses it as a decimal int; a
     * read error returns silently, while a non-numeric body throws to the caller.
     */
    private static void checkVersion(HttpEntity entity, Context context) {
        String versionString = "";
        final byte[] buff = new byte[32];
        Arrays.fill(buff, (byte)0);
        final BufferedInputStream is;
        try {
            is = new BufferedInputStream(entity.getContent());
            while (true) {
                int readed = is.read(buff, 0, buff.length);
                if (readed < 0) {
                    is.close();
                    break;
                }
                String str = new String(buff, 0, readed);
                versionString += str;
            }
        } catch (Exception e) {
            return;
        }
        int currentVersionNumber = Integer.parseInt(versionString.replace("\n", ""), 10);
        // Refreshes packageVersion so the installed version is compared. Example: body "1240\n"
        // against "1230" posts the notice, while "1230" does not.
        extractPackageVersion(context);
        int myVersionNumber = Integer.parseInt(packageVersion, 10);
        if (currentVersionNumber > myVersionNumber) {
            final NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            final Notification notification = new Notification();
            notification.icon = android.R.drawable.stat_sys_warning;
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=ru.ralnerel"));
            final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            notification.setLatestEventInfo(context, context.getString(R.string.misc_updates_title), context.getString(R.string.misc_updates), contentIntent);
            // Using the string resource id as the notification id makes each new notice replace
            // the previous one; FLAG_CANCEL_CURRENT likewise replaces the earlier PendingIntent.
            nm.notify(R.string.misc_updates, notification);
        }
    }

    public static void extractDisplayInfo(Context context) {
        final WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        final DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        // Density is rounded, so a 480x800 screen at 1.5 reads "480x800x2".
        extractedDisplay = String.format("%dx%dx%d", dm.widthPixels, dm.heightPixels, Math.round(dm.density));
    }
}
