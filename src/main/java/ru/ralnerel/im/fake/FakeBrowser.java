/*
 * Gives the sign-in code a browser-like HTTP client and request builders, and pulls form fields
 * out of HTML pages. Each client keeps its cookies in a per-account QipCookieStore and does not
 * follow redirects, so callers read Location headers themselves. Every request carries the same
 * desktop User-Agent and an explicit Referer. Pages are parsed with HtmlCleaner, and only the
 * first element whose attribute matches is used.
 */
package ru.ralnerel.im.fake;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

import ru.ralnerel.im.AccountConfig;

public class FakeBrowser {
    /**
     * A fixed desktop browser identity, sent on every request built here.
     */
    protected static final String USER_AGENT = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_6_8) AppleWebKit/535.1 (KHTML, like Gecko) Chrome/13.0.782.107 Safari/535.1";

    protected DefaultHttpClient createHttpClient(AccountConfig account) {
        DefaultHttpClient client = new DefaultHttpClient();
        QipCookieStore cookies = new QipCookieStore(account);
        // Cookies from responses are handled under browser-compatible rules.
        client.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
        client.setCookieStore(cookies);
        // Redirects are left to the caller, so steps such as tokenSequence can read each Location
        // header, including the last one that carries a token.
        client.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);
        // 15 * 2000 gives 30000 milliseconds, thirty seconds, both for connecting and for waiting
        // on data.
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 15 * 2000);
        HttpConnectionParams.setSoTimeout(client.getParams(), 15 * 2000);

        return client;
    }

    protected HttpGet createGetRequest(String address, String referer) {
        HttpGet request = new HttpGet(address);
        request.setHeader("User-Agent", USER_AGENT);
        request.setHeader("Referer", referer);
        return request;
    }

    protected HttpPost createPostRequest(String address, String referer) {
        HttpPost request = new HttpPost(address);
        request.setHeader("User-Agent", USER_AGENT);
        request.setHeader("Referer", referer);
        return request;
    }

    /**
     * Reads the whole stream as text in the platform's default charset; if a read fails, the
     * result is an empty string, not a partial one.
     */
    protected String responseToString(InputStream stream) {
        String result = "";
        char[] buffer = new char[1024];

        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        try {
            while (true) {
                int count = reader.read(buffer, 0, buffer.length);
                if (count < 0) {
                    break;
                }

                result += new String(buffer, 0, count);
            }
            reader.close();
        } catch (IOException e) {
            result = "";
        }
        return result;
    }

    protected List<NameValuePair> extractFormById(InputStream stream, String id) {
        return extractForm(stream, "id", id);
    }

    protected List<NameValuePair> extractFirstFormByMethod(InputStream stream, String method) {
        return extractForm(stream, "method", method);
    }

    protected String extractFirstFormAction(InputStream stream) {
        TagNode node;

        try {
            node = createTreeFromStream(stream);
        } catch (IOException e) {
            return null;
        }

        // Only the first element whose method attribute is "POST" is used; null comes back if
        // there is none or if parsing fails.
        TagNode[] form = node.getElementsByAttValue("method", "POST", true, true);
        if (form.length == 0) {
            return null;
        }

        return form[0].getAttributeByName("action");
    }

    /**
     * Returns null when the page cannot be parsed or no element matches. It returns an empty list
     * when the matched element holds no named inputs.
     */
    private List<NameValuePair> extractForm(InputStream stream, String attrName, String attrValue) {
        TagNode root;

        try {
            root = createTreeFromStream(stream);
        } catch (IOException e) {
            return null;
        }

        ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();

        TagNode[] form = root.getElementsByAttValue(attrName, attrValue, true, true);

        if (form.length == 0) {
            return null;
        }

        // Only <input> tags inside the first matching element are collected; other field tags are
        // not read.
        TagNode[] inputs = form[0].getElementsByName("input", true);
        // need to query form fields and set them into properties
        for (TagNode input : inputs) {
            Map<String, String> attrs = input.getAttributes();
            // Inputs missing a name are left out; one without a value is sent back empty.
            if (!attrs.containsKey("name")) {
                continue;
            }

            // For example, <input name="a"> becomes the pair a="", while <input name="a"
            // value="1"> becomes a="1".
            BasicNameValuePair pair = new BasicNameValuePair(attrs.get("name"), attrs.containsKey("value") ? attrs.get("value") : "");
            pairs.add(pair);
        }

        return pairs;
    }

    private TagNode createTreeFromStream(InputStream stream) throws IOException {
        HtmlCleaner cleaner = new HtmlCleaner();
        return cleaner.clean(stream);
    }
}
