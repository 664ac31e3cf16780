package egr.eai.fw.licensing;

import egr.epr.CRC16;
import egr.generic.CType;

import java.security.MessageDigest;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Arrays;

//======================================================================================================================
// enabler code class.
public final class EnablerCode implements Comparable<EnablerCode> // checkstyle: resume
{
	// Public constants
	public static final int LENGTH = 10;

	// Public constructors
	/**
	 * Construct a default enabler code.
	 */
	public EnablerCode()
	{
		for (int i = 0; i < LENGTH; ++i)
		{
			this.data[i] = 0;
		}
	}

	/**
	 * Construct an enabler code from the given data.
	 * @param data_ enabler code data.
	 */
	public EnablerCode(byte[] data_)
	{
		// Copies exactly LENGTH bytes. A shorter array throws ArrayIndexOutOfBoundsException, and
		// bytes beyond the tenth are ignored.
		for (int i = 0; i < LENGTH; ++i)
		{
			this.data[i] = data_[i];
		}
	}

	/**
	 * Construct an enabler code from the given data.
	 *
	 * @param md_ an initialized message digest instance.
	 */
	public EnablerCode(MessageDigest md_)
	{
		// compute signed data.
		final byte[] signed = md_.digest();

		// use signed data to bitwise xor the data data buffer.
		final int len = signed.length;
		// digest() completes the hash and resets md_. Digest byte i is XORed into slot i % 8, so a
		// 20-byte digest folds bytes 0, 8 and 16 into slot 0.
		for (int i = 0; i < len; ++i)
		{
			this.data[i % (LENGTH - 2)] ^= signed[i];
		}

		// compute crc from the first 8 bytes of the data buffer.
		final int checksum = CRC16.compute(this.data, 0, LENGTH - 2);

		// save the crc in the last two bytes of the enabler code
		this.data[LENGTH - 2] = (byte)(checksum >>> 8);
		// The checksum is stored high byte first: 0x1234 gives byte 8 = 0x12 and byte 9 = 0x34.
		this.data[LENGTH - 1] = (byte)checksum;
	}

	// Public methods
	@Override
	public String toString()
	{
		return formatString();
	}

	@Override
	public boolean equals(Object obj_)
	{
		// first check type
		if (!(obj_ instanceof EnablerCode))
		{
			return false;
		}

		// check identity
		if (this == obj_)
		{
			return true;
		}

		final EnablerCode other = (EnablerCode)obj_;

		// compare fields
		for (int i = 0; i < LENGTH; ++i)
		{
			if (this.data[i] != other.data[i])
			{
				return false;
			}
		}

		return true;
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(this.data);
	}

	@Override
	public int compareTo(EnablerCode other_)
	{
		// check identity
		if (this == other_)
		{
			return 0;
		}

		// compare fields
		for (int i = 0; i < LENGTH; ++i)
		{
			// Bytes compare as unsigned, so 0x80 sorts after 0x7F; this ordering agrees with
			// equals.
			final int delta = (this.data[i] & 0xFF) - (other_.data[i] & 0xFF);
			if (0 != delta)
			{
				return delta;
			}
		}

		return 0;
	}

	public byte[] get()
	{
		// Returns a copy, so callers cannot change this code's bytes.
		return this.data.clone();
	}

	public byte[] get(byte[] dest_)
	{
		for (int i = 0; i < LENGTH; ++i)
		{
			// Fills only the first LENGTH bytes of dest_; a shorter array throws
			// ArrayIndexOutOfBoundsException.
			dest_[i] = this.data[i];
		}
		return dest_;
	}

	public String formatString()
	{
		// 19 characters: 16 digits of 5 bits each (80 bits, all 10 bytes) plus dashes at indices
		// 4, 9 and 14.
		final char[] chars = new char[19];

		int ci = 0;
		int bitIndex = 0;
		while (ci < 19)
		{
			if (((ci + 1) % 5) == 0)
			{
				chars[ci++] = '-';
			}

			int byteIndex = bitIndex / 8;
			final int shift = bitIndex % 8;
			int value = 0;
			switch (shift)
			{
				case 0: value = (this.data[byteIndex] & 0xF8) >> 3; break;
				case 1: value = (this.data[byteIndex] & 0x7C) >> 2; break;
				case 2: value = (this.data[byteIndex] & 0x3E) >> 1; break;
				case 3: value = (this.data[byteIndex] & 0x1F)     ; break;
				// Shifts 4-7 span two bytes. The last digit starts at bit 75 (byte 9, shift 3), so
				// byteIndex + 1 never passes the array.
				case 4: value = ((this.data[byteIndex++] & 0xF) << 1) | ((this.data[byteIndex] & 0x80) >> 7); break;
				case 5: value = ((this.data[byteIndex++] & 0x7) << 2) | ((this.data[byteIndex] & 0xC0) >> 6); break;
				case 6: value = ((this.data[byteIndex++] & 0x3) << 3) | ((this.data[byteIndex] & 0xE0) >> 5); break;
				case 7: value = ((this.data[byteIndex++] & 0x1) << 4) | ((this.data[byteIndex] & 0xF0) >> 4); break;
			}

			// The digit string has 32 characters, one for each 5-bit value 0-31.
			chars[ci++] = s_base32Digits.charAt(value);
			bitIndex += 5;
		}

		return new String(chars);
	}

	public static EnablerCode parseString(String str_, ParsePosition pos_) throws ParseException
	{
		// get current parse position.
		int index = pos_.getIndex();

		// do sanity checks
		final int length = str_.length();
		// A bad start index throws IndexOutOfBoundsException rather than ParseException.
		if (index < 0 || index > length)
		{
			throw new IndexOutOfBoundsException("parse position");
		}

		// skip leading whitespace.
		while (index < length && CType.isAsciiSpace(str_.charAt(index)))
		{
			++index;
		}

		// initialize the destination data.
		final byte[] data = new byte[LENGTH];

		int ci = 0;
		int bitIndex = 0;
		// Dashes are optional after every fourth digit, and digits match case-insensitively.
		while (ci < 16)
		{
			// check for a dash separator.
			if (ci != 0 && (ci % 4) == 0 && index < length && str_.charAt(index) == '-')
			{
				++index;
			}

			// get the next character
			if (index == length)
			{
				// On failure pos_ keeps its index and gets an error index; on success its index
				// moves past the last digit.
				pos_.setErrorIndex(index);
				throw new ParseException("unexpected end of string", index);
			}

			// map the character to its base32 value; reject invalid characters.
			final int value = s_base32Digits.indexOf(CType.asciiToUpper(str_.charAt(index++)));
			if (value < 0)
			{
				pos_.setErrorIndex(index - 1);
				throw new ParseException("invalid license key", index - 1);
			}
			++ci;

			final int byteIndex = bitIndex / 8;
			final int shift = bitIndex % 8;
			switch (shift)
			{
				case 0: data[byteIndex] |= (byte)(value << 3); break;
				case 1: data[byteIndex] |= (byte)(value << 2); break;
				case 2: data[byteIndex] |= (byte)(value << 1); break;
				case 3: data[byteIndex] |= (byte)(value)     ; break;
				// The (byte) cast keeps the low 8 bits, so value << 7 leaves only the digit's
				// lowest bit, in the next byte's top bit.
				case 4: data[byteIndex] |= (byte)(value >> 1); data[byteIndex + 1] |= (byte)(value << 7); break;
				case 5: data[byteIndex] |= (byte)(value >> 2); data[byteIndex + 1] |= (byte)(value << 6); break;
				case 6: data[byteIndex] |= (byte)(value >> 3); data[byteIndex + 1] |= (byte)(value << 5); break;
				case 7: data[byteIndex] |= (byte)(value >> 4); data[byteIndex + 1] |= (byte)(value << 4); break;
			}
			bitIndex += 5;
		}

		// update parse position.
		pos_.setIndex(index);

		return new EnablerCode(data);
	}

	// Private fields.
	private final byte[] data = new byte[LENGTH];

	// Private constants.
	private static final String s_base32Digits = "123456789ABCDEFGHJKLMNPRSTUVWXYZ";
}
