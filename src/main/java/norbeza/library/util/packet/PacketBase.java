/*
 * Frames packets as magic header, one command byte, one body-size byte, body and magic tail.
 * Building goes through a subclass's toArray, which prepares the body and calls makePacket to fill
 * packet. Parsing copies received bytes into packet and calls Valid, which reads command, bodySize
 * and body back from it and sets valid. The header and tail magics are filled in the constructor,
 * so both directions share them. Command 0 is refused when building and returned as the failure
 * value by GetCmdFromArray.
 */
package norbeza.library.util.packet;

import java.nio.ByteBuffer;
import java.util.zip.CRC32;

import norbeza.library.util.ArrayUtilAndroid;

public abstract class PacketBase extends ArrayUtilAndroid {
	public static final int MAGICHEADERSIZE = 2;
	public static final int HEADERSIZE = 4;
	public static final int MAGICTAILSIZE = 2;
	public static final int TAILSIZE = MAGICTAILSIZE;

	byte[] magicHeader = new byte[MAGICHEADERSIZE];

	byte[] id = new byte[4];
	final int version = 1;
	int command;
	int bodySize;

	byte[] body = null;
	int checkSum = 0;
	byte[] magicTail = new byte[MAGICTAILSIZE];
	boolean valid = false;

	byte[] packet = null;

	PacketBase() {
		// copyUtil writes into the existing two-byte arrays, so each marker fills exactly
		// MAGICHEADERSIZE or MAGICTAILSIZE bytes.
		copyUtil(magicHeader, "$_");
		copyUtil(magicTail, "*_");
	}

	public byte[] Packet() {
		return packet;
	}

	// Layout: magic header (2) / command (1) / body size (1) / body / magic tail (2)
	void makePacket(byte[] bodyArray) throws Exception {
		if (command == 0)
			throw new Exception("need setCommand(command)");
		System.out.println("command " + command);
		// A nonzero bodySize set earlier by a subclass is kept as is and must equal bodyArray's
		// length for the buffer to fill exactly.
		if ((bodySize == 0) && (bodyArray != null)) {
			bodySize = bodyArray.length;
		}
		if (packet != null)
			packet = null;

		System.out.println("bodySize " + bodySize);
		// Example: a 5-byte body gives 4 + 5 + 2 = 11 bytes.
		packet = new byte[HEADERSIZE + bodySize + TAILSIZE];
		ByteBuffer bb = ByteBuffer.wrap(packet);

		bb.put(magicHeader);
		bb.put((byte) command);
		// The size goes out as one byte, so only bodies up to 255 bytes can pass Valid's length
		// check when read back.
		bb.put((byte) bodySize);
		if (bodyArray != null)
			bb.put(bodyArray);
		bb.put(magicTail);

		System.out.println("bb " + bb.position());
	}

	/**
	 * Returns 0 when the bytes do not form a valid frame.
	 */
	public int GetCmdFromArray(byte[] srcArray) {
		packet = new byte[srcArray.length];
		copyArray(packet, srcArray);
		if (Valid())
			return command;
		return 0;
	}

	boolean Valid() {
		valid = false;
		if ((packet == null) || (packet.length < (HEADERSIZE + TAILSIZE))) {
			System.out.println("Valid() FALSE = 패킷의 사이즈가 올바르지 않습니다:");
			return false;
		}
		ByteBuffer bb = ByteBuffer.wrap(packet);
		byte[] copyMagic = new byte[MAGICHEADERSIZE];

		bb.get(copyMagic);
		if (!isSameArray(magicHeader, copyMagic)) {
			System.out.println("Valid() FALSE = 매직헤더가 올바르지 않습니다 :" + copyUtil(copyMagic));
			return false;
		}

		command = ByteToUnsignedInt(bb.get());

		bodySize = ByteToUnsignedInt(bb.get());
		System.out.println("bodySize " + bodySize);

		// The length must match exactly; extra or missing bytes fail before the body is read.
		if (packet.length != (HEADERSIZE + bodySize + TAILSIZE)) {
			return false;
		}
		if (bodySize > 0) {
			body = new byte[bodySize];
			bb.get(body);
		} else
			body = null;

		bb.get(copyMagic);
		if (!isSameArray(magicTail, copyMagic))
			return false;
		valid = true;
		return true;
	}

	public boolean IsValid() {
		return valid;
	}

	static int GetCRC32(byte[] array) {
		CRC32 crc = new CRC32();
		crc.update(array, 0, array.length);
		// The cast keeps the low 32 bits of the checksum, so large values come out negative.
		int retCRC32 = (int) crc.getValue();
		crc.reset();
		return retCRC32;
	}

	/**
	 * Example: byte -1 becomes 255, byte 127 stays 127.
	 */
	public int ByteToUnsignedInt(byte data) {
		int value = data;
		if (data < 0) {
			value += 0x100;
		}
		return value;
	}

	public abstract byte[] toArray() throws Exception;

	public abstract boolean fromArray(byte[] array);

}
