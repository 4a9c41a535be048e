/*
 * Tests build a PacketRegisterAP from PacketFactory, pack it and parse it back, and also check the
 * PacketBase helpers it uses. The expected frame gives the layout: '$' '_', command 2, a length
 * byte, the fields each followed by '/', then '*' '_'. GetCmdFromArray returns the command only
 * when the start bytes, the length and the end bytes all check out.
 */
package norbeza.library.util.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** PacketRegisterAP and the PacketBase and ArrayUtilAndroid rules it rests on. */
public class PacketRegisterAPTest {

	private static byte[] registerAP() throws Exception {
		return PacketFactory.getInstance().GetPacketRegisterAP().ApName("ab").ApPass("cd").ApCertEncr("").toArray();
	}

	@Test
	public void toArrayAndBack() throws Exception {
		byte[] frame = registerAP();
		// Length 6 counts 'a', 'b', '/', 'c', 'd', '/', and the empty ApCertEncr adds nothing
		// after the last slash.
		assertArrayEquals(new byte[] { '$', '_', 2, 6, 'a', 'b', '/', 'c', 'd', '/', '*', '_' }, frame);

		PacketRegisterAP received = PacketFactory.getInstance().GetPacketRegisterAP();
		assertTrue(received.fromArray(frame));
		assertEquals("ab", received.ApName());
		assertEquals("cd", received.ApPass());
		assertEquals("", received.ApCertEncr());

		// Both a body of length 0 and "a/b" with only one separator fail to parse.
		assertFalse(received.fromArray(new byte[] { '$', '_', 2, 0, '*', '_' }));
		assertFalse(received.fromArray(new byte[] { '$', '_', 2, 3, 'a', '/', 'b', '*', '_' }));
	}

	@Test
	public void commandFromArray() throws Exception {
		PacketRegisterAP packet = PacketFactory.getInstance().GetPacketRegisterAP();
		assertEquals(2, packet.GetCmdFromArray(registerAP()));

		byte[] magic = registerAP();
		magic[1] = '-';
		// A wrong second start byte, a length of 5 against the 6 body bytes, or a wrong final tail
		// byte at index 11 each make GetCmdFromArray return 0.
		assertEquals(0, packet.GetCmdFromArray(magic));
		byte[] length = registerAP();
		length[3] = 5;
		assertEquals(0, packet.GetCmdFromArray(length));
		byte[] tail = registerAP();
		tail[11] = '-';
		assertEquals(0, packet.GetCmdFromArray(tail));
	}

	@Test
	public void packetRules() {
		PacketRegisterAP packet = PacketFactory.getInstance().GetPacketRegisterAP();
		// With command 0, toArray throws rather than packing.
		packet.command = 0;
		try {
			packet.toArray();
			fail("command 0 was packed");
		} catch (Exception expected) {
		}

		// Text is read up to the first zero byte with trailing spaces dropped and leading ones
		// kept, so a zero first byte gives "".
		assertEquals(" a b", packet.copyUtil(new byte[] { ' ', 'a', ' ', 'b', ' ', 0, 0 }));
		assertEquals("", packet.copyUtil(new byte[] { 0, ' ' }));
		// A string longer than the array leaves it unchanged, while "ab" fits in three bytes with
		// the last one left zero.
		assertArrayEquals(new byte[] { 'x', 'y', 0 }, packet.copyUtil(new byte[] { 'x', 'y', 0 }, "abcd"));
		assertArrayEquals(new byte[] { 'a', 'b', 0 }, packet.copyUtil(new byte[3], "ab"));

		// Arrays of different lengths never match, and the magic check needs the data to be at
		// least as long as the magic and to start with it.
		assertFalse(packet.isSameArray(new byte[] { 1, 2 }, new byte[] { 1, 2, 3 }));
		assertFalse(packet.isValidMagic(new byte[] { 1, 2, 3 }, new byte[] { 1, 2, 3, 4 }));
		assertTrue(packet.isValidMagic(new byte[] { 1, 2, 3, 4, 9 }, new byte[] { 1, 2, 3, 4 }));

		// The byte is read as unsigned, so 0xC8 gives 200 rather than -56.
		assertEquals(200, packet.ByteToUnsignedInt((byte) 0xC8));
	}
}
