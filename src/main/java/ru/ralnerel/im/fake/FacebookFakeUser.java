/*
 * Signs a configured account in to Facebook through its web pages, then walks the OAuth dialog to
 * obtain an access token and stores it on the account. checkAuthStatus probes a settings page
 * using the saved cookies. authSequence fills in and posts the login form. tokenSequence follows
 * redirects by hand and posts back any confirmation form it meets, ending when a redirect reaches
 * the success address. checkTokenStatus asks the Graph API for the current user. Exceptions are
 * printed and end in a false or silent return instead of propagating.
 */
package ru.ralnerel.im.fake;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import ru.ralnerel.im.AccountConfig;

public final class FacebookFakeUser extends AbstractFakeUser {
    protected static final String DOMAIN = "facebook.com";
    protected static final String DEFAULT_REFERER = "https://www." + DOMAIN + "/";

    /*
     * Hardcoded application id and permissions list
     */
    private static final String APP_KEY = "YOUR_FACEBOOK_APP_ID";
    /**
     * Redirect target for the dialog; a Location header that begins with this value ends the token
     * loop and carries the token.
     */
    private static final String APP_SUCCESS = "fbconnect://success";
    /**
     * Scopes requested in the dialog, as one comma-separated list.
     */
    private static final String PERMISSIONS = "publish_stream,read_mailbox,read_stream,user_likes,manage_pages,user_photos,xmpp_login,user_work_history,friends_work_history,friends_online_presence,user_online_presence,offline_access";

    public FacebookFakeUser(FakeBrowser browser, AccountConfig account) {
        super(browser, account);
    }

    @Override
    public boolean checkAuthStatus() {
        CookieStore cookies = client.getCookieStore();

        Log.d(this.getClass().getSimpleName(), "Checking facebook status...");

        // With no cookies there can be no session, so no request is sent.
        if (cookies == null || cookies.getCookies().size() == 0) {
            Log.d(this.getClass().getSimpleName(), "Not authorized by empty cookies");
            return false;
        }

        HttpGet request = browser.createGetRequest("https://www." + DOMAIN + "/settings?ref=mb", DEFAULT_REFERER);

        try {
            HttpResponse response = client.execute(request);

            int status = response.getStatusLine().getStatusCode();

            if (response.getEntity() != null) {
                // The body is drained so the same client can reuse the connection.
                response.getEntity().consumeContent();
            }

            // The client does not follow redirects, so any code other than 200, a redirect
            // included, counts as not signed in.
            if (status == 200) {
                Log.d(this.getClass().getSimpleName(), "Already authorized on Facebook!");
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void authSequence() {
        // Guard, so that calling this on a live session sends no login.
        if (checkAuthStatus()) {
            return;
        }

        HttpGet firstRequest = browser.createGetRequest("http://www." + DOMAIN + "/login.php?login_attempt=1", DEFAULT_REFERER);
        try {
            HttpResponse response = client.execute(firstRequest);     // get login form
            if (response.getStatusLine().getStatusCode() == 200) {
                // parse login form
                HttpPost authRequest = browser.createPostRequest("https://www." + DOMAIN + "/login.php?login_attempt=1", firstRequest.getURI().toString());
                // The form's other fields are kept, so the post carries the hidden inputs that the
                // page supplied.
                List<NameValuePair> pairs = browser.extractFormById(response.getEntity().getContent(), "login_form");

                // Without the login form there is nothing to post; the method returns quietly and
                // the caller's next status check decides the outcome.
                if (pairs == null || pairs.size() == 0) {
                    // unexpected behaviour
                    return;
                }

                // Every named input makes it here; the other fields are posted back as the page
                // gave them.
                ArrayList<NameValuePair> filledForm = new ArrayList<NameValuePair>();

                for (NameValuePair pair : pairs) {
                    // The "email" and "pass" fields receive the account's login and password;
                    // "persistent" is re-added with the value from the page.
                    if (pair.getName().equals("email")) {
                        filledForm.add(new BasicNameValuePair(pair.getName(), account.getLogin()));
                    } else if (pair.getName().equals("pass")) {
                        filledForm.add(new BasicNameValuePair(pair.getName(), account.getPassword()));
                    } else if (pair.getName().equals("persistent")) {
                        filledForm.add(new BasicNameValuePair(pair.getName(), pair.getValue()));
                    } else {
                        filledForm.add(pair);
                    }
                }

                UrlEncodedFormEntity body = new UrlEncodedFormEntity(filledForm);
                authRequest.setEntity(body);
                // The reply is only logged here; the caller judges success through
                // checkAuthStatus.
                response = client.execute(authRequest);
                Log.d(this.getClass().getSimpleName(), "Auth response code: " + response.getStatusLine().getReasonPhrase());
                if (response.getLastHeader("Location") != null) {
                    Log.d(this.getClass().getSimpleName(), "Location: " + response.getLastHeader("Location").getValue());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void tokenSequence() {
        Log.d(this.getClass().getSimpleName(), "Running token sequence...");
        if (checkTokenStatus()) {
            return;
        }

        // response_type=token asks for the token to come back inside the final redirect, not as a
        // code that must be exchanged.
        String addr = "https://www." + DOMAIN + "/dialog/oauth?" +
                "scope=" + PERMISSIONS +
                "&redirect_uri=" + APP_SUCCESS +
                "&client_id=" + APP_KEY +
                "&response_type=token";

        HttpGet request = browser.createGetRequest(addr, DEFAULT_REFERER);

        try {
            HttpResponse response = client.execute(request);
            boolean sequenceStopped = false;

            // Each pass handles one response: a 302 follows Location or ends at the success
            // address, a 200 looks for the confirmation form and posts it, and any other code
            // stops the loop.
            while (!sequenceStopped) {
                if (response.getStatusLine().getStatusCode() == 302) {
                    // Location is read without a null check, because a 302 is expected to carry
                    // it.
                    String location = response.getLastHeader("Location").getValue();
                    Log.d(this.getClass().getSimpleName(), "Redirection: " + location);
                    if (location.indexOf(APP_SUCCESS) == 0) {
                        consumeToken(location);
                        return;
                    }
                    // The previous URL becomes the Referer of the next request.
                    request = browser.createGetRequest(location, request.getURI().toString());
                    response = client.execute(request);
                } else if (response.getStatusLine().getStatusCode() == 200) {
                    Log.d(this.getClass().getSimpleName(), "Response code 200");
                    // A page containing the element with id uiserver_form yields its inputs; a
                    // page without it ends the loop.
                    List<NameValuePair> fields = browser.extractFormById(response.getEntity().getContent(), "uiserver_form");
                    if (fields == null || fields.size() == 0) {
                        Log.d(this.getClass().getSimpleName(), "Form is NOT found");
                        sequenceStopped = true;
                        break;
                    }

                    ArrayList<NameValuePair> cleanedForm = new ArrayList<NameValuePair>();
                    for (NameValuePair field : fields) {
                        // Every field except cancel_clicked is posted back, so the submission does
                        // not include the cancel input.
                        if (!field.getName().equals("cancel_clicked")) {
                            cleanedForm.add(field);
                        }
                    }

                    Log.d(this.getClass().getSimpleName(), "Sending token form...");

                    // The form always goes to this fixed mobile endpoint, not to the form's own
                    // action attribute.
                    HttpPost sendForm = browser.createPostRequest("https://m." + DOMAIN + "/connect/uiserver.php", request.getURI().toString());
                    sendForm.setEntity(new UrlEncodedFormEntity(cleanedForm));
                    response = client.execute(sendForm);
                } else {
                    sequenceStopped = true;
                    Log.d(this.getClass().getSimpleName(), "Unexpected status code while trying to get token: " +
                            Integer.toString(response.getStatusLine().getStatusCode()) + " " + response.getStatusLine().getReasonPhrase());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected boolean checkTokenStatus() {
        Log.d(this.getClass().getSimpleName(), "Checking token...");

        // Without a stored token the check fails before any request is made.
        if (account.getExtraToken() == null || account.getExtraToken().length() == 0) {
            return false;
        }

        HttpGet request = browser.createGetRequest("https://graph.facebook.com/me?access_token=" + account.getExtraToken(), DEFAULT_REFERER);
        try {
            HttpResponse response = client.execute(request);
            String body = "";
            InputStream is = response.getEntity().getContent();
            // The body is read in chunks of 1024 characters and joined into one string for JSON
            // parsing.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            char[] buffer = new char[1024];
            while (true) {
                int size = reader.read(buffer, 0, buffer.length);
                if (size < 0) {
                    break;
                }

                body += new String(buffer, 0, size);
            }
            reader.close();

            JSONObject object = new JSONObject(body);

            // A reply with an "id" field counts as a valid token; a reply without it falls through
            // to false.
            if (object.has("id")) {
                Log.d(this.getClass().getSimpleName(), "Token is VALID");

                if (object.has("name")) {
                    String username = object.getString("name");
                    // As a side effect, a successful check stores the profile name as the
                    // account's displayed username.
                    account.setDisplayedUsername(username);
                }

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(this.getClass().getSimpleName(), "Token check failed or token is not valid");
        return false;
    }

    /**
     * Takes the text after "access_token=" up to the next "&" or the end of the string; for
     * example, a redirect ending in "access_token=ABC&expires_in=0" gives "ABC".
     */
    private void consumeToken(String redirection) {
        Log.d(this.getClass().getSimpleName(), "Token reply received");
        String tokenKey = "access_token=";
        int tokenPos = redirection.indexOf(tokenKey);
        int endTokenPos = redirection.indexOf("&", tokenPos);
        // token may be the last parameter of the reply
        if (endTokenPos < 0) {
            endTokenPos = redirection.length();
        }
        tokenPos += tokenKey.length();
        authToken = redirection.substring(tokenPos, endTokenPos);
        // Saving the token on the account lets later calls to checkTokenStatus and authorize use
        // it.
        account.setExtraToken(authToken);

        Log.d(this.getClass().getSimpleName(), "Token extracted");
    }

}
