/*
 * Provides helpers for fixed-size byte fields: writing a string into a buffer as UTF-8, reading
 * one back with trailing padding stripped, comparing arrays and zeroing them. The size constants
 * are multiples of 32, e.g. DEF_SMS_SIZE = 64 + 16 = 80 and DEF_ADDRSIZE = 1024.
 */
package norbeza.library.util;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class ArrayUtilAndroid {

	public final int DEF_BASESIZE = 32;
	public final int DEF_SMS_SIZE = DEF_BASESIZE * 2 + DEF_BASESIZE / 2;
	public final int DEF_SUBJECT_SIZE = DEF_BASESIZE * 8;
	public final int DEF_MSGSIZE = DEF_BASESIZE * 16;
	public final int DEF_ADDRSIZE = DEF_BASESIZE * 32;

	/**
	 * Writes from index 0; bytes past the string keep their old values, so callers zero the buffer
	 * first when they need NUL padding.
	 */
	public byte[] copyUtil(byte[] destByte, String strSrc) {
		if (strSrc == null) {
			strSrc = "";
		}

		ByteBuffer buf = ByteBuffer.wrap(destByte);
		try {
			// If the encoded string is longer than destByte, put throws BufferOverflowException
			// before copying anything; the generic catch logs it and the buffer stays unchanged.
			buf.put(strSrc.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return destByte;
	}

	/**
	 * Example: bytes "ab" followed by two zero bytes give "ab"; a buffer of only zeros and spaces
	 * gives "".
	 */
	public String copyUtil(byte[] srcByte) {
		try {
			String strTemp = new String(srcByte, "UTF-8");
			int i = strTemp.length();
			// strip trailing NUL and space characters
			while (--i >= 0) {
				if ((strTemp.charAt(i) != 0) && (strTemp.charAt(i) != ' ')) {
					break;
				}
			}
			if (i < 0)
				return "";
			else
				return strTemp.substring(0, i + 1);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}

	public boolean isSameArray(byte[] recvMagic, byte[] Magic) {
		if (recvMagic.length != Magic.length)
			return false;
		for (int i = 0; i < recvMagic.length; i++) {
			if (recvMagic[i] != Magic[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Only the first four bytes are compared, so longer received arrays still match on a four-byte
	 * prefix.
	 */
	public boolean isValidMagic(byte[] recvMagic, byte[] Magic) {
		if (recvMagic.length < 4)
			return false;
		for (int i = 0; i < 4; i++) {
			if (recvMagic[i] != Magic[i]) {
				return false;
			}
		}
		return true;

	}

	public void resetArray(byte[] array) {
		for (int i = 0; i < array.length; i++)
			array[i] = 0;
	}

	public void copyArray(byte[] dstArray, byte[] srcArray) {

		if (dstArray == null) {
			dstArray = new byte[srcArray.length];
		}
		ByteBuffer bb = ByteBuffer.wrap(dstArray);
		bb.put(srcArray);
	}
}
