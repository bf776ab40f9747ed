/*
 * Stands in for the ICQ (OSCAR) servers: the login server login.icq.com:5190, which checks UIN and
 * password against the accounts it holds and hands out a cookie with the "host:port" of its BOS
 * server, and that BOS server (127.0.0.1, a free port). BOS keeps each user's server-side contact
 * list (groups, contacts, ids, awaiting-authorisation flags, the privacy item), presence and offline
 * messages, relays messages and authorisation requests and replies between logged-in users, answers
 * nickname lookups and applies contact-list edits with their acks. Written from the client code in
 * ru.ralnerel.im.impl.icq (FLAP channels 1, 2, 4, 5; SNAC families 01, 03, 04, 13 and 15 as it uses
 * them). The client's password key is all zeros, so the password arrives in plain text.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class IcqServer {

	public static final int LOGIN_PORT = 5190;

	private final ServerSocket login;
	private final ServerSocket bos;
	private final Map<String, User> users = new HashMap<String, User>();
	private final Map<String, String> cookies = new HashMap<String, String>();
	private final List<Socket> sockets = Collections.synchronizedList(new ArrayList<Socket>());
	private final Random random = new Random();

	/** One SSI item: a group (type 1, item id 0) or a contact (type 0, name = UIN). */
	static class Item {
		String name;
		int gid, iid, type;
		Map<Integer, byte[]> tlvs = new LinkedHashMap<Integer, byte[]>();
	}

	static class Offline {
		String from;
		int type; // 1 text, 6 auth request, 7 auth declined, 8 auth granted
		String text;
		Calendar date = Calendar.getInstance();
	}

	static class User {
		String uin, password, nick;
		List<Item> items = new ArrayList<Item>();
		List<Offline> offline = new ArrayList<Offline>();
		Session session; // set while the user is logged in and ready
		long status;
	}

	private IcqServer() throws IOException {
		login = new ServerSocket();
		login.setReuseAddress(true);
		login.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), LOGIN_PORT));
		bos = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
	}

	public static IcqServer start() throws IOException {
		final IcqServer server = new IcqServer();
		server.acceptLoop(server.login, true);
		server.acceptLoop(server.bos, false);
		return server;
	}

	/** Runs the server on its own; arguments are accounts as uin:password:nick. */
	public static void main(String[] args) throws IOException {
		IcqServer server = start();
		for(String a : args) {
			String[] p = a.split(":");
			server.addAccount(p[0], p[1], p.length > 2 ? p[2] : p[0]);
		}
	}

	public synchronized void addAccount(String uin, String password, String nick) {
		User u = new User();
		u.uin = uin;
		u.password = password;
		u.nick = nick;
		users.put(uin, u);
	}

	/** Puts uin into owner's server-side list under the group, creating the group if needed. */
	public synchronized void addContact(String owner, String group, String uin, boolean awaitingAuth) {
		User u = users.get(owner);
		Item g = null;
		for(Item i : u.items) if(i.type == 1 && i.name.equals(group)) g = i;
		if(g == null) {
			g = item(group, u.items.size() + 1, 0, 1);
			u.items.add(g);
		}
		Item c = item(uin, g.gid, 0x100 + u.items.size(), 0);
		User t = users.get(uin);
		c.tlvs.put(0x131, utf8(t != null ? t.nick : uin));
		if(awaitingAuth) c.tlvs.put(0x66, new byte[0]);
		u.items.add(c);
	}

	/** The privacy setting (TLV 0xCA) of each privacy item (type 4) in uin's list. */
	public synchronized List<Integer> privacy(String uin) {
		List<Integer> modes = new ArrayList<Integer>();
		for(Item i : users.get(uin).items) if(i.type == 4 && i.tlvs.containsKey(0xCA)) modes.add(i.tlvs.get(0xCA)[0] & 0xFF);
		return modes;
	}

	public void stop() throws IOException {
		login.close();
		bos.close();
		synchronized(sockets) {
			for(Socket s : sockets) s.close();
		}
	}

	private void acceptLoop(final ServerSocket ss, final boolean isLogin) {
		Thread t = new Thread("IcqServer " + (isLogin ? "login" : "bos")) {
			@Override
			public void run() {
				try {
					while(true) {
						final Socket s = ss.accept();
						sockets.add(s);
						new Thread("IcqServer session") {
							@Override
							public void run() {
								Session session = new Session(s);
								try {
									if(isLogin) session.login();
									else session.bos();
								} catch(IOException e) {
									// connection gone
								} finally {
									session.close();
								}
							}
						}.start();
					}
				} catch(IOException e) {
					// server socket closed by stop()
				}
			}
		};
		t.start();
	}

	class Session {
		final Socket socket;
		DataInputStream in;
		OutputStream out;
		int seq;
		User user;

		Session(Socket socket) {
			this.socket = socket;
		}

		/** Login port: hello, then the client's ident, then a cookie or an error on channel 4. */
		void login() throws IOException {
			open();
			send(1, new Out().u32(1).bytes());
			In ident = readFlap(1);
			ident.skip(4);
			Map<Integer, byte[]> tlvs = ident.tlvs();
			String uin = new String(tlvs.get(1), "US-ASCII");
			Out reply = new Out().tlv(1, ascii(uin));
			synchronized(IcqServer.this) {
				User u = users.get(uin);
				byte[] pass = tlvs.get(2);
				if(u == null) {
					reply.tlv(4, ascii("Invalid UIN")).tlv(8, new Out().u16(1).bytes());
				} else if(!u.password.equals(new String(pass, "UTF-8"))) {
					reply.tlv(4, ascii("Incorrect password")).tlv(8, new Out().u16(5).bytes());
				} else {
					byte[] cookie = new byte[16];
					random.nextBytes(cookie);
					cookies.put(hex(cookie), uin);
					reply.tlv(5, ascii("127.0.0.1:" + bos.getLocalPort())).tlv(6, cookie);
				}
			}
			send(4, reply.bytes());
		}

		/** BOS port: hello, the client's cookie, then SNACs until the client closes; its channel 4 signs it off first. */
		void bos() throws IOException {
			open();
			send(1, new Out().u32(1).bytes());
			In hello = readFlap(1);
			hello.skip(4);
			String uin;
			synchronized(IcqServer.this) {
				uin = cookies.remove(hex(hello.tlvs().get(6)));
				user = uin == null ? null : users.get(uin);
			}
			if(user == null) {
				send(4, new Out().tlv(8, new Out().u16(5).bytes()).bytes());
				return;
			}
			// Server families: general, buddy list, ICBM, SSI, meta
			snac(1, 3, 0, new Out().u16(1).u16(3).u16(4).u16(0x13).u16(0x15).bytes());
			while(true) {
				int channel = in.read();
				if(channel != 0x2A) return;
				channel = in.read();
				in.readUnsignedShort();
				byte[] data = new byte[in.readUnsignedShort()];
				in.readFully(data);
				if(channel == 4) signOff();
				if(channel != 2) continue;
				In d = new In(data);
				int family = d.u16(), sub = d.u16();
				d.u16();
				long reqId = d.u32();
				synchronized(IcqServer.this) {
					snacReceived(family, sub, reqId, d);
				}
			}
		}

		private void snacReceived(int family, int sub, long reqId, In d) throws IOException {
			if(family == 0x13 && sub == 4) {
				Out list = new Out().u8(0).u16(user.items.size());
				for(int type = 1; type >= 0; type--)
					for(Item i : user.items) if((i.type == 1) == (type == 1)) writeItem(list, i);
				snac(0x13, 6, reqId, list.u32(System.currentTimeMillis() / 1000).bytes());
			} else if(family == 1 && sub == 0x1E) {
				user.status = new In(d.tlvs().get(6)).u32();
				if(user.session != null) announce(user, true);
			} else if(family == 1 && sub == 2) {
				user.session = this;
				announce(user, true);
				for(Item i : user.items) {
					User c = users.get(i.name);
					if(i.type == 0 && c != null && c.session != null) snac(3, 0x0B, 0, presence(c, true));
				}
			} else if(family == 4 && sub == 6) {
				relayMessage(d);
			} else if(family == 0x13 && (sub == 8 || sub == 9 || sub == 10)) {
				editList(sub, reqId, d);
			} else if(family == 0x13 && sub == 0x18) {
				String to = d.string(d.u8());
				String reason = d.string(d.u16());
				deliver(to, 6, reason, 0x19, new Out().u8(user.uin.length()).bytes(ascii(user.uin))
						.u16(utf8(reason).length).bytes(utf8(reason)).u16(0).bytes());
			} else if(family == 0x13 && sub == 0x1A) {
				String to = d.string(d.u8());
				int granted = d.u8();
				String reason = d.string(d.u16());
				User requester = users.get(to);
				if(granted == 1 && requester != null) {
					for(Item i : requester.items) if(i.type == 0 && i.name.equals(user.uin)) i.tlvs.remove(0x66);
				}
				deliver(to, granted == 1 ? 8 : 7, reason, 0x1B, new Out().u8(user.uin.length()).bytes(ascii(user.uin))
						.u8(granted).u16(utf8(reason).length).bytes(utf8(reason)).bytes());
			} else if(family == 0x15 && sub == 2) {
				metaRequest(reqId, new In(d.tlvs().get(1)));
			}
		}

		/** 04,06 to a ready user goes out as 04,07 with the same TLV 2; otherwise it is kept offline. */
		private void relayMessage(In d) throws IOException {
			byte[] cookie = d.take(8);
			int channel = d.u16();
			String to = d.string(d.u8());
			Map<Integer, byte[]> tlvs = d.tlvs();
			byte[] msg = tlvs.get(2);
			User target = users.get(to);
			if(channel != 1 || msg == null || target == null) return;
			if(target.session != null) {
				target.session.snac(4, 7, 0, new Out().bytes(cookie).u16(1).u8(user.uin.length()).bytes(ascii(user.uin))
						.u16(0).u16(0).tlv(2, msg).bytes());
			} else {
				In m = new In(msg);
				m.u16();
				m.take(m.u16()); // capabilities fragment
				m.u16();
				int len = m.u16();
				int charset = m.u16();
				m.u16();
				byte[] text = m.take(len - 4);
				storeOffline(target, 1, new String(text, charset == 2 ? "UTF-16BE" : "windows-1251"));
			}
		}

		/** 13,08 adds, 13,09 updates and 13,0A removes items; 13,0E carries one result per item. */
		private void editList(int sub, long reqId, In d) throws IOException {
			Out result = new Out();
			List<User> announce = new ArrayList<User>();
			while(d.remaining() > 0) {
				Item item = item(d.string(d.u16()), d.u16(), d.u16(), d.u16());
				item.tlvs = new In(d.take(d.u16())).tlvs();
				Item old = null;
				for(Item i : user.items) if(i.type == item.type && i.gid == item.gid && i.iid == item.iid) old = i;
				int code = 0;
				if(sub == 8 && old != null) code = 3;
				else if(sub != 8 && old == null) code = 2;
				else if(sub == 8) user.items.add(item);
				else if(sub == 9) user.items.set(user.items.indexOf(old), item);
				else user.items.remove(old);
				User c = users.get(item.name);
				if(code == 0 && sub == 8 && item.type == 0 && c != null && c.session != null) announce.add(c);
				result.u16(code);
			}
			snac(0x13, 0x0E, reqId, result.bytes());
			for(User c : announce) snac(3, 0x0B, 0, presence(c, true));
		}

		/** 15,02: offline messages (0x3C), their deletion (0x3E) and the nickname lookup (0x7D0). */
		private void metaRequest(long reqId, In r) throws IOException {
			r.le16();
			r.le32();
			int type = r.le16();
			int reqNo = r.le16();
			if(type == 0x3C) {
				for(Offline o : user.offline) {
					byte[] text = (o.text + "\0").getBytes("windows-1251");
					Out body = new Out().le32(Long.parseLong(o.from)).le16(o.date.get(Calendar.YEAR))
							.u8(o.date.get(Calendar.MONTH) + 1).u8(o.date.get(Calendar.DAY_OF_MONTH))
							.u8(o.date.get(Calendar.HOUR_OF_DAY)).u8(o.date.get(Calendar.MINUTE))
							.u8(o.type).u8(0).le16(text.length).bytes(text);
					metaReply(reqId, 0x41, reqNo, body.bytes());
				}
				metaReply(reqId, 0x42, reqNo, new byte[1]);
			} else if(type == 0x3E) {
				user.offline.clear();
			} else if(type == 0x7D0 && r.le16() == 0x569) {
				r.le16();
				r.le16();
				User found = users.get(Long.toString(r.le32()));
				byte[] nick = ((found != null ? found.nick : "") + "\0").getBytes("windows-1251");
				Out rec = new Out().le32(Long.parseLong(found != null ? found.uin : "0")).le16(nick.length).bytes(nick);
				byte[] recBytes = rec.bytes();
				metaReply(reqId, 0x7DA, reqNo, new Out().le16(0x1AE).u8(0x0A).le16(recBytes.length).bytes(recBytes).bytes());
			}
		}

		private void metaReply(long reqId, int type, int reqNo, byte[] body) throws IOException {
			byte[] v = new Out().le32(Long.parseLong(user.uin)).le16(type).le16(reqNo).bytes(body).bytes();
			snac(0x15, 3, reqId, new Out().tlv(1, new Out().le16(v.length).bytes(v).bytes()).bytes());
		}

		/** Hands an auth request or reply to a ready user, or keeps it as an offline message. */
		private void deliver(String to, int offlineType, String text, int sub, byte[] data) throws IOException {
			User target = users.get(to);
			if(target == null) return;
			if(target.session != null) target.session.snac(0x13, sub, 0, data);
			else storeOffline(target, offlineType, text);
		}

		private void storeOffline(User target, int type, String text) {
			Offline o = new Offline();
			o.from = user.uin;
			o.type = type;
			o.text = text;
			target.offline.add(o);
		}

		void open() throws IOException {
			in = new DataInputStream(socket.getInputStream());
			out = socket.getOutputStream();
		}

		In readFlap(int expectedChannel) throws IOException {
			if(in.read() != 0x2A || in.read() != expectedChannel) throw new IOException("Unexpected FLAP");
			in.readUnsignedShort();
			byte[] data = new byte[in.readUnsignedShort()];
			in.readFully(data);
			return new In(data);
		}

		synchronized void send(int channel, byte[] data) throws IOException {
			seq = (seq + 1) & 0x7FFF;
			out.write(new Out().u8(0x2A).u8(channel).u16(seq).u16(data.length).bytes(data).bytes());
			out.flush();
		}

		void snac(int family, int sub, long reqId, byte[] data) throws IOException {
			send(2, new Out().u16(family).u16(sub).u16(0).u32(reqId).bytes(data).bytes());
		}

		/** A client leaving (channel 4, or its connection closing) goes offline for its watchers. */
		void signOff() {
			synchronized(IcqServer.this) {
				if(user != null && user.session == this) {
					user.session = null;
					try {
						announce(user, false);
					} catch(IOException e) {
						// watchers gone
					}
				}
			}
		}

		void close() {
			signOff();
			try {
				socket.close();
			} catch(IOException e) {
				// closed
			}
			sockets.remove(socket);
		}
	}

	/** Sends u's presence (03,0B) or its leaving (03,0C) to every ready user who lists u. */
	private void announce(User u, boolean online) throws IOException {
		for(User w : users.values()) {
			if(w.session == null || w == u) continue;
			for(Item i : w.items) {
				if(i.type == 0 && i.name.equals(u.uin)) {
					w.session.snac(3, online ? 0x0B : 0x0C, 0, presence(u, online));
					break;
				}
			}
		}
	}

	private static byte[] presence(User u, boolean online) {
		Out o = new Out().u8(u.uin.length()).bytes(ascii(u.uin)).u16(0);
		if(!online) return o.u16(0).bytes();
		return o.u16(2).tlv(1, new Out().u16(0x50).bytes()).tlv(6, new Out().u32(u.status).bytes()).bytes();
	}

	private static void writeItem(Out o, Item i) {
		byte[] name = utf8(i.name);
		Out tlvs = new Out();
		for(Map.Entry<Integer, byte[]> t : i.tlvs.entrySet()) tlvs.tlv(t.getKey(), t.getValue());
		byte[] tlvBytes = tlvs.bytes();
		o.u16(name.length).bytes(name).u16(i.gid).u16(i.iid).u16(i.type).u16(tlvBytes.length).bytes(tlvBytes);
	}

	private static Item item(String name, int gid, int iid, int type) {
		Item i = new Item();
		i.name = name;
		i.gid = gid;
		i.iid = iid;
		i.type = type;
		return i;
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for(byte x : b) sb.append(String.format("%02x", x));
		return sb.toString();
	}

	private static byte[] ascii(String s) {
		try {
			return s.getBytes("US-ASCII");
		} catch(IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static byte[] utf8(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch(IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Big-endian reader over one SNAC or TLV value, with little-endian reads for family 15. */
	static class In {
		final byte[] b;
		int p;

		In(byte[] b) {
			this.b = b;
		}

		int remaining() {
			return b.length - p;
		}

		void skip(int n) {
			p += n;
		}

		int u8() {
			return b[p++] & 0xFF;
		}

		int u16() {
			return (u8() << 8) | u8();
		}

		long u32() {
			return ((long)u16() << 16) | u16();
		}

		int le16() {
			return u8() | (u8() << 8);
		}

		long le32() {
			return le16() | ((long)le16() << 16);
		}

		byte[] take(int n) {
			byte[] r = new byte[n];
			System.arraycopy(b, p, r, 0, n);
			p += n;
			return r;
		}

		String string(int n) {
			try {
				return new String(take(n), "UTF-8");
			} catch(IOException e) {
				throw new RuntimeException(e);
			}
		}

		Map<Integer, byte[]> tlvs() {
			Map<Integer, byte[]> m = new LinkedHashMap<Integer, byte[]>();
			while(remaining() >= 4) {
				int type = u16();
				m.put(type, take(u16()));
			}
			return m;
		}
	}

	static class Out extends ByteArrayOutputStream {
		Out u8(int v) {
			write(v);
			return this;
		}

		Out u16(int v) {
			return u8(v >> 8).u8(v & 0xFF);
		}

		Out u32(long v) {
			return u16((int)(v >> 16) & 0xFFFF).u16((int)v & 0xFFFF);
		}

		Out le16(int v) {
			return u8(v & 0xFF).u8((v >> 8) & 0xFF);
		}

		Out le32(long v) {
			return le16((int)v & 0xFFFF).le16((int)(v >> 16) & 0xFFFF);
		}

		Out bytes(byte[] v) {
			write(v, 0, v.length);
			return this;
		}

		Out tlv(int type, byte[] v) {
			return u16(type).u16(v.length).bytes(v);
		}

		byte[] bytes() {
			return toByteArray();
		}
	}
}
