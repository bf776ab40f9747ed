/*
 * Stands in for the Mail.ru Agent (MRIM) servers, which can't be had here: the balancer at
 * mrim.mail.ru:2042, which names the main server in one "host:port" line, and that main server.
 * It holds accounts (login, password, nickname), each one's contact list (groups, contacts, their
 * ids and flags), presence and offline messages (kept as mail text), checks logins, relays
 * messages, receipts and authorisation between logged-in users, answers the user-info (anketa)
 * lookup and applies contact-list edits with their acks. Written from the client code in
 * ru.ralnerel.im.impl.mra; all integers little-endian.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An in-memory MRIM server pair whose account table is keyed by lower-cased email. start() opens
 * the balancer on its fixed port and the main server on a free port, each with its own accept
 * thread. Each main connection becomes a Session thread: it reads a 44-byte header, stops on a
 * wrong magic, then reads the body by its length. It dispatches the packet while holding the
 * server lock, so all sessions share users, unreceipted and nextId without further locking. Before
 * login only HELLO and LOGIN2 are served, and a second login for the same account closes the
 * earlier connection. When a session ends, its user goes offline and the watchers are sent the
 * zero status.
 */
public class MraServer {
	public static final int BALANCER_PORT = 2042;

	static class Group {
		String name;
		boolean removed;
	}

	static class Entry {
		String email;
		String nick;
		long group;
		boolean removed;
		boolean authorized;
	}

	static class User {
		String email;
		String password;
		String nick;
		final List<Group> groups = new ArrayList<Group>();
		final List<Entry> contacts = new ArrayList<Entry>();
		final Map<Long, String> offline = new LinkedHashMap<Long, String>();
		Session session;
		long status;
		String spec = "";
	}

	private final Map<String, User> users = new HashMap<String, User>();
	/** Relayed messages whose receipt has not come yet: msgId -> {sender, seq}. */
	private final Map<Long, Object[]> unreceipted = new HashMap<Long, Object[]>();
	private final List<Socket> sockets = new ArrayList<Socket>();
	private ServerSocket balancer;
	private ServerSocket main;
	private long nextId = 1;

	public synchronized void addAccount(String email, String password, String nick) {
		User u = new User();
		u.email = email;
		u.password = password;
		u.nick = nick;
		users.put(email.toLowerCase(), u);
	}

	/** Puts a contact into owner's list, in the group of that name (made if missing). */
	public synchronized void addContact(String owner, String groupName, String email, boolean authorized) {
		User u = user(owner);
		Entry e = new Entry();
		e.email = email;
		e.nick = user(email) != null ? user(email).nick : email;
		e.group = groupIndex(u, groupName);
		e.authorized = authorized;
		u.contacts.add(e);
	}

	/** The owner's live list as "group[email/nick/flags ...] ...", flags 'a' for authorised. */
	public synchronized String list(String owner) {
		User u = user(owner);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < u.groups.size(); ++i) {
			Group g = u.groups.get(i);
			if (g.removed) {
				continue;
			}
			sb.append(sb.length() > 0 ? " " : "").append(g.name).append("[");
			String sep = "";
			for (Entry e : u.contacts) {
				if (!e.removed && e.group == i) {
					sb.append(sep).append(e.email).append("/").append(e.nick)
							.append(e.authorized ? "/a" : "/-");
					sep = " ";
				}
			}
			sb.append("]");
		}
		return sb.toString();
	}

	public synchronized int offlineCount(String owner) {
		return user(owner).offline.size();
	}

	public synchronized int unreceiptedCount() {
		return unreceipted.size();
	}

	/** Runs the server alone, with accounts given as email:password[:nick]. */
	public static void main(String[] args) throws IOException {
		MraServer s = new MraServer();
		for (String a : args) {
			String[] f = a.split(":");
			s.addAccount(f[0], f[1], f.length > 2 ? f[2] : f[0]);
		}
		s.start();
	}

	public MraServer start() throws IOException {
		balancer = new ServerSocket(BALANCER_PORT);
		main = new ServerSocket(0);
		new Thread("MRIM balancer") {
			public void run() {
				try {
					while (true) {
						Socket s = balancer.accept();
						s.getOutputStream().write(("127.0.0.1:" + main.getLocalPort() + "\n").getBytes("ASCII"));
						s.close();
					}
				} catch (IOException e) {
					// closed
				}
			}
		}.start();
		new Thread("MRIM main") {
			public void run() {
				try {
					while (true) {
						Socket s = main.accept();
						synchronized (sockets) {
							sockets.add(s);
						}
						new Session(s).start();
					}
				} catch (IOException e) {
					// closed
				}
			}
		}.start();
		return this;
	}

	public void stop() throws IOException {
		balancer.close();
		main.close();
		synchronized (sockets) {
			for (Socket s : sockets) {
				s.close();
			}
		}
	}

	private User user(String email) {
		return users.get(email.toLowerCase());
	}

	private static int groupIndex(User u, String name) {
		for (int i = 0; i < u.groups.size(); ++i) {
			if (!u.groups.get(i).removed && u.groups.get(i).name.equals(name)) {
				return i;
			}
		}
		Group g = new Group();
		g.name = name;
		u.groups.add(g);
		return u.groups.size() - 1;
	}

	private static Entry entry(User u, String email) {
		for (Entry e : u.contacts) {
			if (!e.removed && e.email.equalsIgnoreCase(email)) {
				return e;
			}
		}
		return null;
	}

	/** A MRIM packet body under construction. */
	static class Out extends ByteArrayOutputStream {
		Out u32(long v) {
			for (int i = 0; i < 4; ++i) {
				write((int) (v >> (8 * i)));
			}
			return this;
		}

		Out lps(byte[] b) {
			u32(b.length);
			write(b, 0, b.length);
			return this;
		}

		Out s1251(String s) throws IOException {
			return lps(s.getBytes("CP1251"));
		}

		Out s16(String s) throws IOException {
			return lps(s.getBytes("UTF-16LE"));
		}
	}

	/** A received MRIM packet body being read. */
	static class In {
		final byte[] d;
		int p;

		In(byte[] d) {
			this.d = d;
		}

		long u32() {
			long v = 0;
			for (int i = 0; i < 4; ++i) {
				v |= (d[p++] & 0xFFL) << (8 * i);
			}
			return v;
		}

		byte[] lps() {
			int n = (int) u32();
			byte[] b = new byte[n];
			System.arraycopy(d, p, b, 0, n);
			p += n;
			return b;
		}

		String s1251() throws IOException {
			return new String(lps(), "CP1251");
		}

		String s16() throws IOException {
			return new String(lps(), "UTF-16LE");
		}
	}

	class Session extends Thread {
		final Socket socket;
		final OutputStream os;
		User user;

		Session(Socket socket) throws IOException {
			super("MRIM session");
			this.socket = socket;
			this.os = socket.getOutputStream();
		}

		/** A write that fails drops this connection; its own reader then cleans up. */
		synchronized void send(long msg, long seq, Out body) {
			Out h = new Out().u32(0xDEADBEEFL).u32(0x10013).u32(seq).u32(msg).u32(body.size())
					.u32(0).u32(0).u32(0).u32(0).u32(0).u32(0);
			try {
				body.writeTo(h);
				os.write(h.toByteArray());
			} catch (IOException e) {
				try {
					socket.close();
				} catch (IOException e2) {
					// closed
				}
			}
		}

		public void run() {
			try {
				InputStream is = socket.getInputStream();
				while (true) {
					In h = new In(readFully(is, 44));
					if (h.u32() != 0xDEADBEEFL) {
						break;
					}
					h.u32();
					long seq = h.u32();
					long msg = h.u32();
					byte[] data = readFully(is, (int) h.u32());
					synchronized (MraServer.this) {
						if (!handle(msg, seq, new In(data))) {
							break;
						}
					}
				}
			} catch (IOException e) {
				// connection gone
			} finally {
				synchronized (MraServer.this) {
					if (user != null && user.session == this) {
						user.session = null;
						user.status = 0;
						user.spec = "";
						try {
							notifyWatchers(user);
						} catch (IOException e) {
							// no encoding
						}
					}
				}
				try {
					socket.close();
				} catch (IOException e) {
					// closed
				}
			}
		}

		private boolean handle(long msg, long seq, In in) throws IOException {
			if (msg == 0x1001) { // HELLO: ping period in seconds
				send(0x1002, seq, new Out().u32(30));
				return true;
			}
			if (msg == 0x1038) { // LOGIN2
				User u = user(in.s1251());
				if (u == null || !u.password.equals(in.s1251())) {
					send(0x1005, seq, new Out().s1251("Invalid login"));
					return false;
				}
				u.status = in.u32();
				u.spec = in.s1251();
				if (u.session != null) {
					u.session.send(0x1013, 0, new Out().u32(0x10)); // LOGOUT: logged in elsewhere
					u.session.user = null;
					u.session.socket.close();
				}
				user = u;
				u.session = this;
				send(0x1004, seq, new Out());
				sendContactList();
				for (Map.Entry<Long, String> m : u.offline.entrySet()) {
					send(0x101D, 0, new Out().u32(m.getKey()).u32(0).s1251(m.getValue()));
				}
				notifyWatchers(u);
				return true;
			}
			if (user == null) {
				return false;
			}
			if (msg == 0x1022) { // CHANGE_STATUS
				user.status = in.u32();
				user.spec = in.s1251();
				notifyWatchers(user);
			} else if (msg == 0x1008) { // MESSAGE
				long flags = in.u32();
				relay(in.s1251(), flags, in.lps(), seq);
			} else if (msg == 0x1011) { // MESSAGE_RECV: the receipt goes back as MESSAGE_STATUS
				in.s1251();
				Object[] m = unreceipted.remove(in.u32());
				if (m != null && ((User) m[0]).session != null) {
					((User) m[0]).session.send(0x1012, (Long) m[1], new Out().u32(0));
				}
			} else if (msg == 0x101E) { // DELETE_OFFLINE_MESSAGE
				user.offline.remove(in.u32());
			} else if (msg == 0x1019 || msg == 0x101B) { // ADD_CONTACT, MODIFY_CONTACT
				long id = msg == 0x101B ? in.u32() : 0;
				long flags = in.u32();
				long group = in.u32();
				String email = in.s1251();
				String name = (flags & 0x200) != 0 ? in.s16() : in.s1251();
				byte[] auth = null;
				if (msg == 0x1019 && (flags & 2) == 0) {
					in.s1251();
					auth = in.lps();
				}
				long[] r = msg == 0x1019 ? add(flags, group, email, name, auth) : modify(id, flags, group, email, name);
				Out o = new Out().u32(r[0]);
				send(msg + 1, seq, msg == 0x1019 ? o.u32(r[1]) : o);
			} else if (msg == 0x1029) { // WP_REQUEST: pairs of (field, value), 0 user, 1 domain
				String[] q = new String[2];
				while (in.p < in.d.length) {
					int k = (int) in.u32();
					String v = in.s1251();
					if (k < 2) {
						q[k] = v;
					}
				}
				User u = user(q[0] + "@" + q[1]);
				if (u == null) {
					send(0x1028, seq, new Out().u32(0).u32(0).u32(0).u32(0));
				} else {
					send(0x1028, seq, new Out().u32(1).u32(5).u32(1).u32(System.currentTimeMillis() / 1000)
							.s1251("Username").s1251("Domain").s1251("Nickname").s1251("FirstName").s1251("LastName")
							.s1251(q[0]).s1251(q[1]).s16(u.nick).s16("").s16(""));
				}
			} else if (msg == 0x1020) { // AUTHORIZE: the requester may now see this user
				User req = user(in.s1251());
				Entry e = req == null ? null : entry(req, user.email);
				if (e != null) {
					e.authorized = true;
					if (req.session != null) {
						req.session.send(0x1021, 0, new Out().s1251(user.email));
						req.session.send(0x100F, 0, status(user));
					}
				}
			}
			return true;
		}

		/** MESSAGE to another user: relayed if online, else kept as mail text. */
		private void relay(String to, long flags, byte[] text, long seq) throws IOException {
			User t = user(to);
			if (t == null) {
				return;
			}
			long id = nextId++;
			if (t.session != null) {
				unreceipted.put(id, new Object[] {user, seq});
				t.session.send(0x1009, 0, new Out().u32(id).u32(flags).s1251(user.email).lps(text));
			} else if ((flags & 8) != 0) {
				t.offline.put(id, mail("application/x-mrim-auth-req", new String(text, "CP1251")));
			} else {
				String s = new String(text, (flags & 0x00200000) != 0 ? "CP1251" : "UTF-16LE");
				t.offline.put(id, mail("text/plain; charset=UTF-8",
						Base64.getEncoder().encodeToString(s.getBytes("UTF-8"))));
			}
		}

		private String mail(String type, String base64) {
			return "From: " + user.email + "\r\nSubject: \r\nContent-Type: " + type
					+ "\r\nContent-Transfer-Encoding: base64\r\n\r\n" + base64 + "\r\n";
		}

		/** Returns {status, id}; status 0 success, 1 error, 5 already there, 6 group limit. */
		private long[] add(long flags, long group, String email, String name, byte[] auth) throws IOException {
			if ((flags & 2) != 0) {
				int i = 0;
				while (i < user.groups.size() && !user.groups.get(i).removed) {
					++i;
				}
				if (i == 20) {
					return new long[] {6, 0};
				}
				Group g = new Group();
				g.name = name;
				if (i == user.groups.size()) {
					user.groups.add(g);
				} else {
					user.groups.set(i, g);
				}
				return new long[] {0, i};
			}
			if (entry(user, email) != null) {
				return new long[] {5, 0};
			}
			Entry e = new Entry();
			e.email = email;
			e.nick = name;
			e.group = group;
			user.contacts.add(e);
			relay(email, 8, auth, 0);
			return new long[] {0, user.contacts.size() - 1 + 20};
		}

		private long[] modify(long id, long flags, long group, String email, String name) {
			if ((flags & 2) != 0) {
				if (id >= user.groups.size() || user.groups.get((int) id).removed) {
					return new long[] {1};
				}
				user.groups.get((int) id).name = name;
				user.groups.get((int) id).removed = (flags & 1) != 0;
				return new long[] {0};
			}
			Entry e = entry(user, email);
			if (e == null) {
				return new long[] {1};
			}
			e.removed = (flags & 1) != 0;
			e.group = group;
			e.nick = name;
			return new long[] {0};
		}

		private void sendContactList() throws IOException {
			Out o = new Out().u32(0).u32(user.groups.size()).s1251("us").s1251("uussuussssus");
			for (Group g : user.groups) {
				o.u32(g.removed ? 1 : 0).s16(g.name);
			}
			for (Entry e : user.contacts) {
				User c = user(e.email);
				boolean online = e.authorized && c != null && c.session != null;
				o.u32(e.removed ? 1 : 0).u32(e.group).s1251(e.email).s16(e.nick).u32(e.authorized ? 0 : 1)
						.u32(online ? c.status : 0).s1251("").s1251(online ? c.spec : "").s16("").s16("")
						.u32(0).s1251("");
			}
			send(0x1037, 0, o);
		}
	}

	private static Out status(User u) throws IOException {
		return new Out().u32(u.status).s1251(u.spec).s16("").s16("").s1251(u.email);
	}

	/** USER_STATUS to each logged-in user whose list holds u authorised. */
	private void notifyWatchers(User u) throws IOException {
		for (User w : users.values()) {
			Entry e = entry(w, u.email);
			if (w.session != null && e != null && e.authorized) {
				w.session.send(0x100F, 0, status(u));
			}
		}
	}

	private static byte[] readFully(InputStream is, int n) throws IOException {
		byte[] b = new byte[n];
		int p = 0;
		while (p < n) {
			int r = is.read(b, p, n - p);
			if (r < 0) {
				throw new IOException("closed");
			}
			p += r;
		}
		return b;
	}
}
