/*
 * Checks DNS message parsing and writing against replies built byte by byte: one with SRV answers
 * whose names are compressed pointers, and one written out in full that has to be written back
 * unchanged. name() writes each label as a length byte followed by its text, and srv() writes the
 * fixed part of an SRV answer up to the start of its target name.
 */
package ru.ralnerel.dns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {
	/**
	 * An empty label writes a single zero byte, which ends a name.
	 */
	private static void name(DataOutputStream out, String... labels) throws Exception {
		for (String l : labels) {
			out.writeByte(l.length());
			out.writeBytes(l);
		}
	}

	private static void srv(DataOutputStream out, int priority, int weight, int port, int rdlength) throws Exception {
		out.writeShort(0xc00c); // owner: the question's name
		// Type 33 and class 1, the same pair that the question uses.
		out.writeShort(33);
		out.writeShort(1);
		// The TTL, then rdlength, which the caller works out to cover the six fixed bytes plus the
		// target name that follows.
		out.writeInt(300);
		out.writeShort(rdlength);
		out.writeShort(priority);
		out.writeShort(weight);
		out.writeShort(port);
	}

	/** An SRV answer whose names point back into the question and into the first answer. */
	@Test
	public void readsSrvAnswersWithCompressedNames() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The twelve-byte header; the assertions read its id and rcode back.
		out.write(new byte[] { 0, 123, (byte) 0x81, (byte) 0x80, 0, 1, 0, 2, 0, 0, 0, 0 });
		name(out, "_xmpp-client", "_tcp", "jabber", "test", "");
		out.writeShort(33);
		out.writeShort(1);
		// rdlength 13 counts six fixed bytes, the "xmpp" label of 5 bytes and a 2-byte pointer.
		srv(out, 0, 5, 5222, 13);
		name(out, "xmpp");
		// 30 is 12 for the header, plus 13 for the "_xmpp-client" label and 5 for the "_tcp"
		// label, which is where "jabber" begins.
		out.writeShort(0xc000 | 30); // "jabber.test." in the question
		// rdlength 8 counts the six fixed bytes and a single pointer; the values near the top of
		// the 16-bit range check that they are read as unsigned.
		srv(out, 40000, 65535, 65000, 8);
		// 65 is the 12-byte header, the 31-byte question name, its 4 bytes of type and class, and
		// the 18 bytes srv() writes, which is where "xmpp" begins in the first answer.
		out.writeShort(0xc000 | 65); // "xmpp.jabber.test." in the first answer
		byte[] data = bytes.toByteArray();

		Message m = Message.read(new ByteArrayInputStream(data), data.length);
		assertEquals(123, m.getHeader().getId());
		assertEquals(0, m.getHeader().getRcode());
		assertEquals("_xmpp-client._tcp.jabber.test.", m.getQuestion()[0].getQname());
		assertEquals(2, m.getAnswer().length);
		SrvRecord first = (SrvRecord) m.getAnswer()[0], second = (SrvRecord) m.getAnswer()[1];
		assertEquals("_xmpp-client._tcp.jabber.test.", second.getName());
		assertEquals("xmpp.jabber.test. 0 5 5222", first.getTarget() + " " + first.getPriority() + " " + first.getWeight() + " " + first.getPort());
		assertEquals("xmpp.jabber.test. 40000 65535 65000", second.getTarget() + " " + second.getPriority() + " " + second.getWeight() + " " + second.getPort());
	}

	/** A reply with its names written out in full is written back byte for byte. */
	@Test
	public void writesTheAnswerBackAsRead() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[] { 0, 7, (byte) 0x81, (byte) 0x80, 0, 1, 0, 1, 0, 0, 0, 0 });
		name(out, "_xmpp-client", "_tcp", "jabber", "test", "");
		// Packs type 33 and class 1 into one int, the same four bytes as two writeShort calls.
		out.writeInt(33 << 16 | 1);
		name(out, "_xmpp-client", "_tcp", "jabber", "test", "");
		out.writeInt(33 << 16 | 1);
		out.writeInt(300);
		// 24 counts the six fixed bytes and the 18-byte target name written after them.
		out.writeShort(24);
		out.write(new byte[] { 0, 0, 0, 5, 0x14, 0x66 });
		name(out, "xmpp", "jabber", "test", "");
		byte[] data = bytes.toByteArray();

		assertArrayEquals(data, Message.read(new ByteArrayInputStream(data), data.length).toByteArray());
	}
}
