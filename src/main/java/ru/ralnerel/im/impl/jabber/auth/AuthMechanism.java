package ru.ralnerel.im.impl.jabber.auth;

import java.net.URLEncoder;
import java.util.Map;

import biz.source_code.base64Coder.Base64Coder;

import ru.ralnerel.im.AccountConfig;

/**
 * SASL mechanism the client uses with the server: the opening auth element and the answer to a
 * challenge. A null answer leaves the challenge to JabberAccount (DIGEST-MD5).
 */
public abstract class AuthMechanism {
    private static final String NS_XMPP_SASL = "urn:ietf:params:xml:ns:xmpp-sasl";

    protected final String name;
    protected final AccountConfig config;

    protected AuthMechanism(String name, AccountConfig config) {
        this.name = name;
        this.config = config;
    }

    public static AuthMechanism fromName(String mechanism, AccountConfig config) {
        if ("PLAIN".equals(mechanism)) {
            return new Plain(config);
        } else if ("DIGEST-MD5".equals(mechanism)) {
            return new DigestMd5(config);
        } else if ("X-FACEBOOK-PLATFORM".equals(mechanism)) {
            return new FacebookPlatform(config);
        }
        throw new IllegalArgumentException("Unsupported auth mechanism " + mechanism);
    }

    /** userId: the user the session logs in as (JabberAccount.startSession sets it per network). */
    public String getAuthMarkup(String userId) {
        return "<auth xmlns='" + NS_XMPP_SASL + "' mechanism='" + name + "'/>";
    }

    public abstract String getChallengeResponse(Map<String, String> challenge);

    protected String response(String value) {
        return "<response xmlns='" + NS_XMPP_SASL + "'>" + Base64Coder.encodeString(value) + "</response>";
    }

    /**
     * Login and password at once: no authorization id (the server derives it), authentication id
     * (the user part of the session's user id) and password, separated by NUL.
     */
    private static class Plain extends AuthMechanism {
        Plain(AccountConfig config) {
            super("PLAIN", config);
        }

        @Override
        public String getAuthMarkup(String userId) {
            String user = userId.split("@")[0];
            return "<auth xmlns='" + NS_XMPP_SASL + "' mechanism='PLAIN'>" +
                    Base64Coder.encodeString("\0" + user + "\0" + config.getPassword()) + "</auth>";
        }

        @Override
        public String getChallengeResponse(Map<String, String> challenge) {
            return response("");
        }
    }

    private static class DigestMd5 extends AuthMechanism {
        DigestMd5(AccountConfig config) {
            super("DIGEST-MD5", config);
        }

        @Override
        public String getChallengeResponse(Map<String, String> challenge) {
            return null;
        }
    }

    /**
     * Facebook chat: the challenge's method and nonce are answered with the access token the web
     * login stored in the account.
     */
    private static class FacebookPlatform extends AuthMechanism {
        // the application id FacebookFakeUser asks the token for
        private static final String API_KEY = "YOUR_FACEBOOK_APP_ID";

        FacebookPlatform(AccountConfig config) {
            super("X-FACEBOOK-PLATFORM", config);
        }

        @Override
        public String getChallengeResponse(Map<String, String> challenge) {
            try {
                return response("method=" + URLEncoder.encode(challenge.get("method"), "UTF-8") +
                        "&nonce=" + URLEncoder.encode(challenge.get("nonce"), "UTF-8") +
                        "&access_token=" + URLEncoder.encode(config.getExtraToken(), "UTF-8") +
                        "&api_key=" + API_KEY + "&call_id=" + System.currentTimeMillis() + "&v=1.0");
            } catch (java.io.UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
