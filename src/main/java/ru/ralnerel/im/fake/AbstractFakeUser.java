/*
 * Signs an account in by combining four steps that a subclass supplies: checking the session,
 * logging in, obtaining a token and checking the token. authorize picks the order according to
 * whether the account already holds a token. The HTTP client is built once in the constructor from
 * the browser, so the cookies stored for the account are used from the first request.
 */
package ru.ralnerel.im.fake;

import android.util.Log;

import org.apache.http.impl.client.DefaultHttpClient;

import ru.ralnerel.im.AccountConfig;

public abstract class AbstractFakeUser {
    protected FakeBrowser browser = null;
    protected AccountConfig account = null;
    protected DefaultHttpClient client = null;
    protected String authToken = null;

    public interface OnCaptchaRequestListener {
        public void required(Object captchaObject);
    }

    public AbstractFakeUser(FakeBrowser browser, AccountConfig account) {
        this.browser = browser;
        this.account = account;
        client = browser.createHttpClient(account);
    }

    /**
     * Returns true only when the final token check passes; if the session check still fails after
     * authSequence, it returns false without asking for a token.
     */
    public boolean authorize() {
        if (account.getExtraToken() == null || account.getExtraToken().length() <= 0) {
            // handle usual authorization
            if (checkAuthStatus() == false) {
                authSequence();
                if (checkAuthStatus() == false) {
                    // check auth failed! It means that login or password is invalid
                    // or captcha is keyed wrong
                    return false;
                }

                tokenSequence();
            } else {
                tokenSequence();
            }
        } else {
            Log.d(this.getClass().getSimpleName(), "Token found");
            // A stored token that still checks out skips every network sign-in step.
            if (checkTokenStatus() == true) {
                return true;
            }

            Log.d(this.getClass().getSimpleName(), "Check failed, running token sequence");

            if (checkAuthStatus() == true) {
                tokenSequence();
            } else {
                authSequence();

                if (checkAuthStatus() == false) {
                    return false;
                }

                // if we are here, than we are authorized, let's try to reacquite token
                tokenSequence();
            }
        }

        // tokenSequence reports nothing back, so success is judged by checking the token again.
        return checkTokenStatus();
    }

    protected abstract boolean checkAuthStatus();
    protected abstract void authSequence();
    protected abstract void tokenSequence();
    protected abstract boolean checkTokenStatus();
}
