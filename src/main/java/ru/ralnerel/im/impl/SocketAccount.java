/*
 * Base for accounts that talk over a single TCP socket, which can be upgraded to TLS. A subclass
 * either sets socketAddress or passes a host:port string to openSocket, which fills the shared
 * socket, is and os fields. startTls then replaces all three with a TLS layer over the same
 * connection, and closeSocket shuts down whichever socket is current. Any reader or writer built
 * on the old streams has to be rebuilt after startTls.
 */
package ru.ralnerel.im.impl;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.jivesoftware.smack.ServerTrustManager;

import ru.ralnerel.im.ImException;
import ru.ralnerel.im.PropertyProvider;
import ru.ralnerel.im.StringProvider;
import ru.ralnerel.im.model.AbstractContact;
import ru.ralnerel.im.model.AbstractGroup;
import ru.ralnerel.im.model.AbstractMessage;
import ru.ralnerel.im.services.AccountLogger;

public abstract class SocketAccount<Contact extends AbstractContact<Group>, Message extends AbstractMessage<Contact>, Group extends AbstractGroup>
        extends AccountBase<Contact,Message,Group> {

    /**
     * Message key for the ImException raised when the TLS upgrade fails.
     */
    public static final String ERROR_TLS = "error_tls";

    protected Socket socket;
    protected InetSocketAddress socketAddress;
    protected InputStream is;
    protected OutputStream os;

    public SocketAccount(Class<Contact> contactClass,
                         Class<Message> messageClass,
                         Class<Group> groupClass,
                         PropertyProvider propertyProvider,
                         StringProvider stringProvider,
                         AccountLogger logger) {
        super(contactClass, messageClass,
                groupClass, propertyProvider,
                stringProvider, logger);
    }

    /**
     * Needs socketAddress set beforehand. connect waits at most 20000 milliseconds. The streams
     * are taken only after the connection succeeds, so on failure is and os keep their previous
     * values.
     */
    protected final void openSocket() throws IOException {
        Log.d("Socket", "Opening socket for " + socketAddress);
        socket = new Socket();

        socket.setKeepAlive(true);
        socket.setTcpNoDelay(true);
        socket.connect(socketAddress,20000);

        is = socket.getInputStream();
        os = socket.getOutputStream();
    }

    protected final void openSocket(String address) throws IOException {
        // Expects host:port, so "h:5222" gives host "h" and port 5222. A string without a colon
        // fails with ArrayIndexOutOfBoundsException, and a non-numeric port fails with
        // NumberFormatException.
        String[] parts = address.split(":");
        String host = parts[0];
        int port = Integer.parseInt(parts[1]);

        socketAddress = new InetSocketAddress(host, port);
        openSocket();
    }


    protected final void startTls(String host) throws ImException {
        SSLContext context;
        try {
            context = SSLContext.getInstance("TLS");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Error obtaining SSLContext for TLS", e);
        }

        try {
            // The sole trust manager is Smack's ServerTrustManager built for the given host, and
            // no client key managers are supplied.
            context.init(null, new TrustManager[]{new ServerTrustManager(host)}, new SecureRandom());
        } catch (KeyManagementException e) {
            throw new RuntimeException("Error initializing SSLContext", e);
        }

        Socket plain = socket;
        try {
            // Layers TLS over the connected plain socket with autoClose true, so closing the TLS
            // socket also closes the plain one.
            socket = context.getSocketFactory().createSocket(plain, plain.getInetAddress().getHostName(), plain.getPort(), true);
            // A read timeout of 0 lets reads block without limit.
            socket.setSoTimeout(0);
            socket.setKeepAlive(true);
            // The streams are switched before the handshake, so they already belong to the TLS
            // socket when it runs.
            os = socket.getOutputStream();
            is = socket.getInputStream();
            ((SSLSocket) socket).startHandshake();
        } catch (IOException e) {
            throw new ImException(stringProvider, ERROR_TLS);
        }
    }

    /**
     * Each shutdown and the close are tried separately, so one IOException does not stop the rest.
     * The half-close steps are skipped for SSLSocket, which does not support shutdownInput or
     * shutdownOutput.
     */
    protected final void closeSocket() {
        if (socket == null) {
            warn("Socket hasn't been yet created!");
        } else {
            try {
                if (!(socket instanceof SSLSocket))
                    socket.shutdownInput();
            } catch (IOException e) {
                // Do nothing
            }

            try {
                if (!(socket instanceof SSLSocket))
                    socket.shutdownOutput();
            } catch (IOException e) {
                // Do nothing
            }

            try {
                socket.close();
            } catch (IOException e) {
                // Do nothing
            }
        }
    }

    /**
     * A final no-op, so socket-based accounts ignore pin codes.
     */
    @Override
    public final void onPinCode(String pinCode) {
        // Do nothing atm
    }
}
