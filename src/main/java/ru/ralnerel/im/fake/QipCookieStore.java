/*
 * Keeps an HTTP client's cookies in memory and mirrors them to a per-account file, so a session
 * outlasts the process. The constructor loads the file, and adding a cookie or clearing expired
 * ones rewrites it. Cookies are matched by name alone, so a new cookie replaces a stored one with
 * the same name whatever its domain or path. The file holds only name, value, domain and path, so
 * restored cookies come back without expiry dates.
 */
package ru.ralnerel.im.fake;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

import ru.ralnerel.im.AccountConfig;

public class QipCookieStore implements CookieStore {
    private ArrayList<Cookie> cookies = new ArrayList<Cookie>();
    private AccountConfig account = null;

    public QipCookieStore(AccountConfig account) {
        super();
        this.account = account;
        restoreCookies();
    }

    public void addCookie(Cookie cookie) {
        // Removal stops at the first cookie with the same name.
        for (int i = 0; i < cookies.size(); i++) {
            Cookie c = cookies.get(i);
            if (c.getName().equals(cookie.getName())) {
                cookies.remove(i);
                break;
            }
        }
        // Cookies already expired are not stored; such a cookie only removes the old one of the
        // same name, and the file is not rewritten then.
        if (cookie.getExpiryDate() == null || !cookie.getExpiryDate().before(new Date())) {
            cookies.add(cookie);
            persistCookies();
        }
    }

    public void clear() {
        cookies.clear();
    }

    /**
     * Keeps cookies that expire strictly after date, so a cookie expiring exactly at date is
     * removed; the file is rewritten even when nothing was removed.
     */
    public boolean clearExpired(Date date) {
        boolean hasDeleted = false;
        ArrayList<Cookie> cleaned = new ArrayList<Cookie>();
        for (Cookie cookie : cookies) {
            // Cookies with no expiry date last for the session and are kept.
            if (cookie.getExpiryDate() == null || cookie.getExpiryDate().after(date)) {
                cleaned.add(cookie);
            } else {
                hasDeleted = true;
            }
        }
        cookies = cleaned;
        persistCookies();
        return hasDeleted;
    }

    @Override
    public List<Cookie> getCookies() {
        return cookies;
    }

    private String getCookieFileName() {
        // The file name joins the login and the network id, so each account on each network gets
        // its own file.
        return String.format("/data/data/ru.ralnerel/files/_cookies_%s_%s", account.getLogin(), account.getProtocol().getNetworkId());
    }

    private void persistCookies() {
        File cookieFile = new File(getCookieFileName());
        Log.d("FacebookFakeUser", "Persisting cookies to file " + cookieFile.getAbsolutePath());

        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(cookieFile));
            for (Cookie cookie : cookies) {
                // One tab-separated line per cookie, in the order name, value, domain, path.
                String sCookie = String.format("%s\t%s\t%s\t%s", cookie.getName(), cookie.getValue(),
                        cookie.getDomain(), cookie.getPath());
                writer.write(sCookie);
                writer.newLine();
            }
            writer.close();
        } catch (IOException e) {
            Log.e("FacebookFakeUser", e.getMessage());
        }
    }

    private void restoreCookies() {
        // Starts from an empty list; a missing file makes FileReader throw, which the catch below
        // turns into an empty store.
        cookies.clear();

        File cookieFile = new File(getCookieFileName());

        try {
            BufferedReader reader = new BufferedReader(new FileReader(cookieFile));
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }

                if (line.length() == 0) {
                    continue;
                }

                line = line.replace("\n", "");
                String params[] = line.split("\t");

                // Lines with fewer than four fields are skipped, and any fields after the fourth
                // are ignored.
                if (params.length < 4) {
                    continue;
                }

                // Restored cookies have no expiry date, so clearExpired keeps them.
                BasicClientCookie cookie = new BasicClientCookie(params[0], params[1]);
                cookie.setDomain(params[2]);
                cookie.setPath(params[3]);

                cookies.add(cookie);
            }

            reader.close();
        } catch (Exception e) { // if any exception occurs - clear all cookies
            cookies.clear();
        }
    }
}
