/*
 * Logs into VK with an account's stored login and password through a browser-like HTTP client,
 * then obtains an OAuth access token and checks it. The inherited hooks split the work:
 * checkAuthStatus detects an existing session, authSequence submits the login form, tokenSequence
 * walks the authorize redirects, and checkTokenStatus validates the stored token. The user's page
 * id is shared state: it is read from the stored extra token or from the session redirect, and is
 * appended to each new token so both persist as "<access token>&<page id>".
 */
package ru.ralnerel.im.fake;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import ru.ralnerel.im.AccountConfig;

public class VKFakeUser extends AbstractFakeUser {
	private static final String APP_KEY = "YOUR_VK_APP_ID";
	private static final String PERMISSIONS = "friends,photos,audio,video,wall,messages";
	private static final String VK_REDIRECT = "http://api.vk.com/blank.html";
	private static final String DEFAULT_REFERER = "http://vkontakte.ru";
	/**
	 * The token sits in the URL fragment of a redirect Location, so its presence marks the end of
	 * the OAuth redirect chain.
	 */
	private static final String TOKEN_SIGNATURE = "#access_token=";
	
	/**
	 * Empty until known. checkTokenStatus treats empty as "no valid token", so a page id must come
	 * from the constructor or checkAuthStatus first.
	 */
	private String userPageId = "";
	
	public VKFakeUser(FakeBrowser fb, AccountConfig ac) {
		super(fb, ac);
		
		// Only a stored token with an '&' after its first character yields a page id; "abc&42"
		// gives "42", while "abc" or "&42" leave it empty.
		if(ac.getExtraToken() != null && ac.getExtraToken().indexOf("&") > 0) {
			userPageId = ac.getExtraToken().substring(ac.getExtraToken().indexOf("&") + 1);
		}
	}

	@Override
	protected boolean checkAuthStatus() {
		Log.d(getClass().getSimpleName(), "Checking VK auth status...");
		HttpGet request = browser.createGetRequest("http://vkontakte.ru/", "");
		try {
			HttpResponse response = client.execute(request);
			// The body is discarded so the client's connection is released before the next request
			// reuses it.
			if(response.getEntity() != null) response.getEntity().consumeContent();
			// A redirect from the home page is taken as a logged-in session; the last path segment
			// of its target is the page id, e.g. Location ".../id42" gives "id42".
			if(response.getStatusLine().getStatusCode() == 302) {
				Log.d(getClass().getSimpleName(), "VK is authorized");
				String location = response.getLastHeader("Location").getValue();
				int index = location.lastIndexOf("/");
				if(index >= 0) index++;
				userPageId = location.substring(index);
				Log.d(getClass().getSimpleName(), "Page ID is " + userPageId);
				return true;
			}
		}
		catch(Exception ex) {
			Log.d(getClass().getSimpleName(), "Exception: " + ex.getMessage());
			return false;
		}
		Log.d(getClass().getSimpleName(), "VK is NOT authorized");
		return false;
	}

	@Override
	protected void authSequence() {
		Log.d(getClass().getSimpleName(), "Running VK auth sequence...");
		HttpGet mainPage = browser.createGetRequest("http://vkontakte.ru/login.php", "");
		try {
			HttpResponse response = client.execute(mainPage);
			// Any non-200 answer ends the sequence silently; success or failure is not reported to
			// the caller.
			if(response.getStatusLine().getStatusCode() != 200) return;
			Log.d(getClass().getSimpleName(), "Searching for login form...");
			List<NameValuePair> loginForm = browser.extractFormById(response.getEntity().getContent(), "login");
			List<NameValuePair> postLoginForm = new ArrayList<NameValuePair>();
			
			for(NameValuePair pair : loginForm) {
				// Only email and pass are replaced with account values; other fields keep their
				// page values, and expire is left out.
				if(pair.getName().equals("email")) postLoginForm.add(new BasicNameValuePair(pair.getName(), account.getLogin()));
				else if(pair.getName().equals("pass")) postLoginForm.add(new BasicNameValuePair(pair.getName(), account.getPassword()));
				else if(!pair.getName().equals("expire")) postLoginForm.add(pair);
			}
			
			Log.d(getClass().getSimpleName(), "Sending form...");			
			HttpPost sendForm = browser.createPostRequest("https://login.vk.com/?act=login", DEFAULT_REFERER);
			sendForm.setEntity(new UrlEncodedFormEntity(postLoginForm));
			response = client.execute(sendForm);
			
			// Redirects are followed until a 200. Any status other than 302 or 200 stops the
			// sequence.
			while(response.getStatusLine().getStatusCode() != 200) {
				if(response.getStatusLine().getStatusCode() != 302) return;
				String address = response.getLastHeader("Location").getValue();
				Log.d(getClass().getSimpleName(), "Redirect: " + address);
				HttpGet redirect = browser.createGetRequest(address, "");
				response = client.execute(redirect);				
			}
			Log.d(getClass().getSimpleName(), "200 OK");
		}
		catch(Exception ex) {
			Log.d(getClass().getSimpleName(), "Exception: " + ex.getMessage());
		}
	}
	
	// Stored token format is "<access token>&<page id>"
	private String extractToken(String redirect) {
		// Returns null when the URL has no token. For example, "...#access_token=abc&expires_in=0"
		// with page id "42" gives "abc&42", because the token ends at the next '&' or at the end
		// of the string.
		int index = redirect.indexOf(TOKEN_SIGNATURE);
		if(index < 0) return null;
		index += TOKEN_SIGNATURE.length();
		int end = redirect.indexOf("&", index);
		if(end < 0) end = redirect.length();
		return redirect.substring(index, end) + "&" + userPageId;
	}

	public String getChatUsername() {
		return userPageId;
	}

	@Override
	protected boolean checkTokenStatus() {
		if(userPageId.length() == 0) return false;
		
		// Only the part before the first '&' is sent as the token. A stored value without '&' is
		// used whole.
		int index = account.getExtraToken().indexOf("&");
		String actualToken = account.getExtraToken();
		if(index > 0) actualToken = account.getExtraToken().substring(0, index);
		
		String urlString = "https://api.vkontakte.ru/method/getProfiles" +
							"?uids=" + userPageId + 
							"&fields=first_name,last_name" +
							"&access_token=" + actualToken;
		
		HttpGet getProfilesRequest = new HttpGet(urlString);
		try {
			HttpResponse response = client.execute(getProfilesRequest);
			String responseString = browser.responseToString(response.getEntity().getContent());
			JSONObject json = new JSONObject(responseString);
			
			// An API error object means the token is rejected. A response with neither key also
			// ends in false.
			if(json.has("error")) return false;
			
			if(json.has("response")) {
				JSONObject profile = json.getJSONArray("response").getJSONObject(0);
				String first = profile.getString("first_name");
				String last = profile.getString("last_name");
				// A successful check also refreshes the shown name, e.g. "Ivan Petrov", from the
				// first profile returned.
				account.setDisplayedUsername(first + " " + last);
				return true;
			}
		}
		catch(Exception ex) {
			
		}
		return false;
	}

	@Override
	protected void tokenSequence() {
		Log.d(getClass().getSimpleName(), "VK token sequence...");
		
		String address = "https://api.vkontakte.ru/oauth/authorize?client_id=" + APP_KEY +
				"&scope=" + PERMISSIONS + "&redirect_uri=" +
				VK_REDIRECT + "&display=wap&response_type=token";
		
		HttpGet getToken = browser.createGetRequest(address, "");
		try {
			HttpResponse response;
			response = client.execute(getToken);
			while(response.getStatusLine().getStatusCode() == 302) {
				String location = response.getLastHeader("Location").getValue();
				// If access was granted earlier, the redirect chain carries the token directly and
				// no form is posted.
				if(location.contains(TOKEN_SIGNATURE)) {
					account.setExtraToken(extractToken(location));
					Log.d(getClass().getSimpleName(), "Token is extracted w/o form send");
					return;
				}
				// Each hop sends the previous request's URI as the referer.
				getToken = browser.createGetRequest(location, getToken.getURI().toString());
				response = client.execute(getToken);
			}
			
			// The page is buffered as bytes because it must be parsed twice, once for the form
			// action and once for its fields. An entity stream can only be read once.
			byte[] page = EntityUtils.toByteArray(response.getEntity());
			String actionAddress = browser.extractFirstFormAction(new ByteArrayInputStream(page));
			Log.d(getClass().getSimpleName(), "Extracted action is " + actionAddress);
			
			// The extracted action is treated as a path on the API host, with the authorize URL as
			// referer.
			HttpPost postAuth = browser.createPostRequest("https://api.vkontakte.ru" + actionAddress, address);
			List<NameValuePair> postForm = browser.extractFirstFormByMethod(new ByteArrayInputStream(page), "POST");
			postAuth.setEntity(new UrlEncodedFormEntity(postForm));
			response = client.execute(postAuth);
			
			while(response.getStatusLine().getStatusCode() == 302) {
				String location = response.getLastHeader("Location").getValue();
				if(location.contains(TOKEN_SIGNATURE)) {
					account.setExtraToken(extractToken(location));
					Log.d(getClass().getSimpleName(), "Token is extracted");
					return;
				}
				HttpGet redirect = browser.createGetRequest(location, actionAddress);
				response = client.execute(redirect);
			}
		}
		catch(Exception ex) {
			Log.d(getClass().getSimpleName(), "Exception: " + ex.getMessage());
			// Any failure clears the stored token, so a later checkTokenStatus has no usable token
			// part.
			account.setExtraToken("");
		}
	}
}
