/*
 * Base for accounts that talk over HTTP: openConnection opens and tracks each connection, request
 * runs a call on its own thread and feeds response lines to a ConnHandler, and cleanup closes
 * whatever is still tracked. A connection leaves the tracked list when handleConn finishes with
 * it, so cleanup reaches those whose responses were never read or are still being read.
 */
package ru.dorvonia.im.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import ru.dorvonia.im.ImException;
import ru.dorvonia.im.PropertyProvider;
import ru.dorvonia.im.StringProvider;
import ru.dorvonia.im.model.AbstractContact;
import ru.dorvonia.im.model.AbstractGroup;
import ru.dorvonia.im.model.AbstractMessage;
import ru.dorvonia.im.services.AccountLogger;

public abstract class HttpAccount<Contact extends AbstractContact<Group>, Message extends AbstractMessage<Contact>, Group extends AbstractGroup>
	extends AccountBase<Contact, Message, Group> {

    private List<HttpURLConnection> connectionList = new ArrayList<HttpURLConnection>();

    public HttpAccount(Class<Contact> contactClass, Class<Message> messageClass, Class<Group> groupClass,
	    PropertyProvider propertyProvider, StringProvider stringProvider, AccountLogger logger) {
	super(contactClass, messageClass, groupClass, propertyProvider, stringProvider, logger);
    }

    /**
     * The subclass hook prepareConnection runs after the method and User-Agent are set and before
     * connect, so it can add or override headers; the connection is tracked only if connect
     * returns normally.
     */
    protected final HttpURLConnection openConnection(String strUrl, String method) throws IOException {
	final URL url = new URL(strUrl);
	HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	conn.setRequestMethod(method);
	conn.setRequestProperty("User-Agent", getClass().getName() + " 0.2");
	prepareConnection(conn);
	conn.connect();
	synchronized (connectionList) {
	    connectionList.add(conn);
	}
	return conn;
    }

    protected abstract void prepareConnection(HttpURLConnection conn) throws IOException;

    public interface ConnHandler {
	void process(String str);
    }

    /**
     * Reads the response line by line. Each line is trimmed and blank lines are skipped. The
     * response stream is closed and the connection untracked, whether reading succeeds or fails.
     */
    protected final void handleConn(URLConnection urlConnection, ConnHandler handler) throws IOException {
	try (final InputStream inputStream = urlConnection.getInputStream();
		BufferedReader streamReader = new BufferedReader(new InputStreamReader(inputStream))) {

	    String line;
	    while ((line = streamReader.readLine()) != null) {
		line = line.trim();
		if (line.length() == 0)
		    continue;
		handler.process(line);
	    }
	} finally {
	    if (urlConnection != null)
		synchronized (connectionList) {
		    connectionList.remove(urlConnection);
		}
	}
    }

    protected final void request(final String method, final String url, final String errorKey, final ConnHandler handler) {
	// Runs on a new thread, so the caller returns at once; any failure, including a response code
	// other than 200 reported under errorKey, goes to onDetectError instead of being thrown to the
	// caller.
	Thread thread = new Thread(method + " (" + HttpAccount.this.toString() + ")") {
	    public void run() {
		try {
		    HttpURLConnection connection = openConnection(url, method);
		    int code = connection.getResponseCode();
		    if (code != 200) {
			error("Response code: " + code);
			throw new ImException(stringProvider, errorKey);
		    }
		    // With a null handler the body is never read, so the connection stays tracked until
		    // cleanup.
		    if (handler != null) {
			handleConn(connection, handler);
		    }
		} catch (Exception ex) {
		    onDetectError("Error sending " + method, ex);
		}

	    }
	};
	thread.start();
    }

    protected void stopSession() throws ImException {

    }

    /**
     * Each close and the disconnect are tried separately with failures ignored, so one connection
     * that throws does not stop the others from being closed; the list is emptied afterwards.
     */
    protected void cleanup() {
	synchronized (connectionList) {
	    for (HttpURLConnection connection : connectionList) {
		try {
		    connection.getOutputStream().close();
		} catch (Exception e) {
		}
		try {
		    connection.getInputStream().close();
		} catch (Exception e) {
		}
		try {
		    connection.disconnect();
		} catch (Exception e) {
		}
	    }
	    connectionList.clear();
	}
    }
}
