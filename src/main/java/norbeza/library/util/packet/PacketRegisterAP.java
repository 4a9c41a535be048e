/*
 * Builds and parses the command-2 packet that carries an access point name, password and
 * cert/encryption value joined by "/" as the body. Setters chain and return this; toArray sizes
 * the body, writes the three fields with separators and frames it through makePacket. fromArray
 * validates the frame and splits the body back into the fields.
 */
package norbeza.library.util.packet;

import java.nio.ByteBuffer;

public class PacketRegisterAP extends PacketBase {

	private static final String DEF_SEPARATOR = "/";
	String apName;
	String apPass;
	String apCertEncr;

	PacketRegisterAP() {
		apName = "";
		apPass = "";
		apCertEncr = "";

		command = 2;
	}

	public byte[] toArray() throws Exception {
		// bodySize is set here before makePacket, so makePacket uses it directly instead of
		// measuring the array.
		bodySize = apName.getBytes().length + DEF_SEPARATOR.getBytes().length + apPass.getBytes().length + DEF_SEPARATOR.getBytes().length + apCertEncr.getBytes().length;
		byte[] bodyArray = new byte[bodySize];
		ByteBuffer bb = ByteBuffer.wrap(bodyArray);
		bb.put(apName.getBytes());
		bb.put(DEF_SEPARATOR.getBytes());
		bb.put(apPass.getBytes());
		bb.put(DEF_SEPARATOR.getBytes());
		bb.put(apCertEncr.getBytes());
		makePacket(bodyArray);
		return Packet();
	}

	@Override
	public boolean fromArray(byte[] srcArray) {
		this.packet = new byte[srcArray.length];
		copyArray(packet, srcArray);

		boolean bRet = Valid();
		if (bRet == false || body == null)
			return false;

		String strAll = new String(body);
		// The -1 limit keeps empty fields, e.g. "home//WPA2" gives "home", "" and "WPA2"; fields
		// after the third are ignored.
		String[] fields = strAll.split(DEF_SEPARATOR, -1);
		if (fields.length < 3)
			return false;
		apName = fields[0];
		apPass = fields[1];
		apCertEncr = fields[2];

		return bRet;
	}

	public PacketRegisterAP ApName(String apName) {
		// new String(null) throws NullPointerException, so a null argument fails here rather than
		// in toArray.
		this.apName = new String(apName);
		return this;
	}

	public PacketRegisterAP ApPass(String apPass) {
		this.apPass = new String(apPass);
		return this;
	}

	public PacketRegisterAP ApCertEncr(String apCertEncr) {
		this.apCertEncr = new String(apCertEncr);
		return this;
	}

	public String ApName() {
		return apName;
	}

	public String ApPass() {
		return apPass;
	}

	public String ApCertEncr() {
		return apCertEncr;
	}
}
