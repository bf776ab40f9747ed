package ru.ralnerel.im.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import ru.ralnerel.im.ImException;
import ru.ralnerel.im.PropertyProvider;
import ru.ralnerel.im.StringProvider;
import ru.ralnerel.im.model.AbstractContact;
import ru.ralnerel.im.model.AbstractGroup;
import ru.ralnerel.im.model.AbstractMessage;
import ru.ralnerel.im.services.AccountLogger;

/**
 * A model of a network IM account that talks to its server through HTTP requests.
 *
 */
public abstract class HttpAccount<Contact extends AbstractContact<Group>, Message extends AbstractMessage<Contact>,
		Group extends AbstractGroup> extends AccountBase<Contact, Message, Group> {

	/**
	 * Open connections are kept here so cleanup can close them. Every access locks this list.
	 */
	private List<HttpURLConnection> connectionList = new ArrayList<HttpURLConnection>();
	
	/**
	 * Create an instance of this account
	 * 
	 * @param contactClass
	 * @param messageClass
	 * @param groupClass
	 * @param propertyProvider
	 * @param stringProvider
	 * @param logger
	 */
	public HttpAccount(Class<Contact> contactClass, 
			Class<Message> messageClass,
			Class<Group> groupClass,
			PropertyProvider propertyProvider,
			StringProvider stringProvider,
			AccountLogger logger) {
		
		super(contactClass, messageClass, groupClass, propertyProvider, stringProvider, logger);
	}
	
	/**
	 * The connection is registered only after connect succeeds. If connect throws, the connection
	 * never enters the list.
	 */
	protected final HttpURLConnection openConnection(String url, String type) throws IOException {
		URL u = new URL(url);
		
		HttpURLConnection conn = (HttpURLConnection) u.openConnection();
		conn.setRequestMethod(type);
		// For example, a subclass named FooAccount sends "FooAccount 0.2".
		conn.setRequestProperty("User-Agent", getClass().getName() + " 0.2");
		// Runs before connect, so a subclass can still set request properties.
		prepareConnection(conn);
		conn.connect();
		
		synchronized (connectionList) {
			connectionList.add(conn);
		}
		return conn;
	}
	
	@Override
	protected void stopSession() throws ImException {
	}
	
	@Override
	protected void cleanup() {
		// Each close error is swallowed so one failing connection does not stop the others. The
		// list is emptied afterwards.
		synchronized (connectionList) {
			for (HttpURLConnection c : connectionList) {
				try {
					c.getOutputStream().close();
				} catch (Exception e) {}
				try {
					c.disconnect();
				} catch (Exception e) {}
			}
			connectionList.clear();
		}
	}
	
	protected abstract void prepareConnection(HttpURLConnection conn) throws IOException;
	
	/**
	 * Each line is trimmed, and empty or whitespace-only lines never reach the handler. The
	 * connection leaves the list whether reading succeeds or throws.
	 */
	protected final void handleConn(URLConnection conn, ConnHandler handler) throws IOException {
		try {
			InputStream is = conn.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			
			for (String line; (line = reader.readLine()) != null;) {
				line = line.trim();
				if (line.length() == 0) {
					continue;
				}
				handler.process(line);
			}
		} finally {
			if (conn != null) {
				synchronized (connectionList) {
					connectionList.remove(conn);
				}
			}
		}
	}
	
	/**
	 * Returns at once and does the work on a new thread. Failures, including any response code
	 * other than 200, go to onDetectError and are not thrown. With a null handler the body is not
	 * read. The connection leaves the list and is closed at the end in every case.
	 */
	protected final void request(final String type, final String urlString, final String error, final ConnHandler handler) {
		Thread t = new Thread(type + " (" + this.toString() + ")") { 
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = openConnection(urlString, type);
					int code = conn.getResponseCode();
					
					if (code != 200) {
						error("Response code: " + code);
						throw new ImException(stringProvider, error);
					}
					if (handler != null) { handleConn(conn, handler); }
				} catch (Exception e) {
					onDetectError("Error sending " + type, e);
				} finally {
					if (conn != null) {
						synchronized (connectionList) {
							connectionList.remove(conn);
						}
						conn.disconnect();
					}
				}
			}
		};
		t.start();
	}
	
	public interface ConnHandler {
		public void process(String line);
	}
}
