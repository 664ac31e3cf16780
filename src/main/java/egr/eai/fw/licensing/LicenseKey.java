/*
 * Holds a 15-byte license key and packs fields into its bits. The high nibble of byte 0 is a
 * version, and a variable-length template id follows from bit 4. The last two bytes hold a CRC16
 * of the bytes before them. randomLicenseKey fills the bytes from an MD5 digest of a random UUID,
 * then writes the version, the template id and the checksum, in that order. formatString and
 * parseString convert between the bytes and 24 base32 digits of 5 bits each. No method changes
 * m_data after construction: setters return new keys, and accessors copy.
 */
package egr.eai.fw.licensing;

import egr.epr.CRC16;
import egr.generic.CType;
import egr.generic.Util;

import java.security.MessageDigest;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Arrays;
import java.util.UUID;

public final
class LicenseKey implements Comparable<LicenseKey> {
	public static final int LENGTH = 15;
	private final byte[] m_data = new byte[LENGTH];
	
	public LicenseKey() {
	}
	
	/**
	 * Copies the first LENGTH bytes, so later changes to the caller's array do not reach this key;
	 * a shorter array makes System.arraycopy throw, and extra bytes are ignored.
	 */
	public LicenseKey(byte[] data) {
		System.arraycopy(data, 0, m_data, 0, LENGTH);
	}
	
	@Override
	public String toString() {
		return formatString();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof LicenseKey))
			return false;
		if (this == obj)
			return true;
		LicenseKey that = (LicenseKey)obj;
		for (int i = 0; i < LENGTH; ++i) {
			if (this.m_data[i] != that.m_data[i])
				return false;
		}
		return true;
	}
	
	@Override
	public int hashCode() {
		return Arrays.hashCode(m_data);
	}
	
	@Override
	public int compareTo(LicenseKey that) {
		if (this == that)
			return 0;
		for (int i = 0; i < LENGTH; ++i) {
			// Bytes compare unsigned, so 0x80 sorts after 0x7f (128 - 127 = 1) instead of before
			// it as a signed byte would.
			int diff = (int)(this.m_data[i] & 0xff) - (int)(that.m_data[i] & 0xff);
			if (diff != 0)
				return diff;
		}
		return 0;
	}
	
	public byte[] get() {
		return m_data.clone();
	}
	
	/**
	 * Fills and returns the caller's array, which needs at least LENGTH elements.
	 */
	public byte[] get(byte[] data) {
		System.arraycopy(m_data, 0, data, 0, LENGTH);
		return data;
	}
	
	public LicenseKey setVersion(int version) {
		byte[] data = m_data.clone();
		// The low nibble is kept, and the byte cast keeps only the low four bits of version; for
		// example 17 << 4 is 0x110, which is stored as version 1.
		data[0] = (byte)((data[0] &   0xf) | (version << 4));
		return new LicenseKey(data);
	}
	
	public int getVersion() {
		return (int)((m_data[0] & 0xf0) >> 4);
	}
	
	// The template id is stored from bit 4 on as 3-bit groups, one per nibble;
	// bit 3 of a nibble marks the last group.
	public LicenseKey setTemplateId(int tmplId) {
		byte[] data = m_data.clone();
		int offset = 4;
		do {
			byte val = (byte)(tmplId & 0x7);
			// The unsigned shift lets negative ids reach zero too, so the end mark is still set.
			if ((tmplId >>>= 3) == 0)
				val |= 0x8;
			int i = offset / 8;
			int j = offset % 8;
			// j is 4 for the low half of byte i, which keeps the version nibble, and 0 for the
			// high half. For id 10, 2 goes into byte 0's low nibble, then 9 (1 plus the end mark)
			// into byte 1's high nibble.
			data[i] = (byte)((data[i] & (0xf << j)) | (val << (4 - j)));
			offset += 4;
		} while (tmplId != 0 && offset < 48);
		return new LicenseKey(data);
	}
	
	public int getTemplateId() {
		int tmplId = 0;
		int offset = 4;
		int shift = 0;
		byte val;
		do {
			int i = offset / 8;
			// j is 0 for a low nibble and 4 for a high one; reading 2 then 9 rebuilds 2 | 1 << 3 =
			// 10.
			int j = 4 - (offset % 8);
			val = (byte)((m_data[i] >> j) & 0xf);
			tmplId |= (val & 0x7) << shift;
			shift += 3;
			offset += 4;
		} while (offset < 48 && (val & 0x8) == 0);
		return tmplId;
	}
	
	public static LicenseKey randomLicenseKey(int version, int tmplId) {
		MessageDigest midigest = Util.gNewMD5MessageDigest();
		UUID uuid = UUID.randomUUID();
		long u64 = 0;
		// Feeds the UUID's 16 bytes into the digest, most significant first, taking the top byte
		// of u64 and then shifting it left.
		for (int i = 0; i < 16; ++i) {
			if (i == 0)
				u64 = uuid.getMostSignificantBits();
			else if (i == 8)
				u64 = uuid.getLeastSignificantBits();
			else
				u64 <<= 8;
			midigest.update((byte)(u64 >>> 56));
		}
		// MD5 gives 16 bytes. The constructor keeps only the first 15, and bytes 13 and 14 are
		// overwritten by the checksum.
		byte[] data = midigest.digest();
		data[0] = (byte)((data[0] &   0xf) | (version << 4));
		int offset = 4;
		do {
			byte val = (byte)(tmplId & 0x7);
			if ((tmplId >>>= 3) == 0)
				val |= 0x8;
			int i = offset / 8;
			int j = offset % 8;
			data[i] = (byte)((data[i] & (0xf << j)) | (val << (4 - j)));
			if (tmplId == 0)
				break;
			offset += 4;
		} while (offset < 48);
		// The checksum is computed last so that it covers the version and the template id; it is
		// stored high byte first.
		int crc16 = CRC16.compute(data, 0, LENGTH - 2);
		data[LENGTH - 2] = (byte)(crc16 >>> 8);
		data[LENGTH - 1] = (byte)(crc16);
		return new LicenseKey(data);
	}
	
	public boolean checkCRC() {
		// Reads the stored checksum high byte first, then recomputes it over the same range
		// randomLicenseKey uses.
		int crc16_1 = ((int)(m_data[LENGTH - 2] & 0xff) << 8) | (int)(m_data[LENGTH - 1] & 0xff);
		int crc16_2 = CRC16.compute(m_data, 0, LENGTH - 2);
		return crc16_1 == crc16_2;
	}
	
	public String formatString() {
		// 24 base32 digits in groups of four, separated by dashes
		final int n = ((LENGTH * 8) / 5) * 5 / 4 - 1;
		char[] str = new char[n];
		int j = 0, bitpos = 0;
		while (j < n) {
			// Dashes land at indexes 4, 9, 14, 19 and 24.
			if ((j + 1) % 5 == 0)
				str[j++] = '-';
			int i = bitpos / 8;
			int b = 0;
			// Cases 4 to 7 span two bytes and advance i. The last digit starts at bit 115, which
			// is case 3 of byte 14, so no read goes past the array.
			switch (bitpos % 8) {
			case 0:
				b = (m_data[i] & 0xf8) >> 3;
				break;
			case 1:
				b = (m_data[i] & 0x7c) >> 2;
				break;
			case 2:
				b = (m_data[i] & 0x3e) >> 1;
				break;
			case 3:
				b = (m_data[i] & 0x1f) >> 0;
				break;
			case 4:
				b = (m_data[i++] & 0xf) << 1;
				b |= (m_data[i] & 0x80) >> 7;
				break;
			case 5:
				b = (m_data[i++] & 0x7) << 2;
				b |= (m_data[i] & 0xc0) >> 6;
				break;
			case 6:
				b = (m_data[i++] & 0x3) << 3;
				b |= (m_data[i] & 0xe0) >> 5;
				break;
			case 7:
				b = (m_data[i++] & 0x1) << 4;
				b |= (m_data[i] & 0xf0) >> 4;
				break;
			}
			str[j++] = s_base32Digits.charAt(b);
			bitpos += 5;
		}
		return new String(str);
	}
	
	public static LicenseKey parseString(final String str, ParsePosition pos) throws ParseException {
		int i = pos.getIndex(), slen = str.length();
		// An index outside the string throws IndexOutOfBoundsException rather than ParseException.
		if (i < 0 || i > slen)
			throw new IndexOutOfBoundsException("parse position");
		while (i < slen && CType.isAsciiSpace(str.charAt(i)))
			++i;
		byte[] data = new byte[LENGTH];
		int j = 0, bitpos = 0;
		while (j < 24) {
			// A single dash is optional after every fourth digit; any other separator fails as an
			// invalid digit.
			if (j != 0 && (j % 4) == 0 && i < slen && str.charAt(i) == '-')
				++i;
			if (i == slen) {
				pos.setErrorIndex(i);
				throw new ParseException("unexpected end of string", i);
			}
			// Lowercase input is accepted.
			char c = CType.asciiToUpper(str.charAt(i++));
			int b = s_base32Digits.indexOf(c);
			if (b < 0) {
				pos.setErrorIndex(i - 1);
				throw new ParseException("invalid license key", i - 1);
			}
			int k = bitpos / 8;
			// Mirrors formatString. ORing into the zeroed array works because each bit is written
			// by exactly one digit, and the byte cast drops bits that belong to other bytes.
			switch (bitpos % 8) {
			case 0:
				data[k] |= (byte)(b << 3);
				break;
			case 1:
				data[k] |= (byte)(b << 2);
				break;
			case 2:
				data[k] |= (byte)(b << 1);
				break;
			case 3:
				data[k] |= (byte)(b << 0);
				break;
			case 4:
				data[k]     |= (byte)(b >> 1);
				data[k + 1] |= (byte)(b << 7);
				break;
			case 5:
				data[k]     |= (byte)(b >> 2);
				data[k + 1] |= (byte)(b << 6);
				break;
			case 6:
				data[k]     |= (byte)(b >> 3);
				data[k + 1] |= (byte)(b << 5);
				break;
			case 7:
				data[k]     |= (byte)(b >> 4);
				data[k + 1] |= (byte)(b << 4);
				break;
			}
			++j;
			bitpos += 5;
		}
		// Parsing stops right after the 24th digit. Trailing text is left to the caller, and the
		// checksum is not verified here.
		pos.setIndex(i);
		return new LicenseKey(data);
	}
	
	/**
	 * The 32 symbols leave out 0, I, O and Q, and a digit's value is its index in this string.
	 */
	private static final String s_base32Digits = "123456789ABCDEFGHJKLMNPRSTUVWXYZ";
}
