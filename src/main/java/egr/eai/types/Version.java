/*
 * Immutable version numbers such as "1.2", "1.2rc", "1.2.3" or "1.2beta3x", where a precision from
 * 0 to 5 records how many of major, minor, level, micro and suffix are meaningful. Text is parsed
 * through a CharacterIterator and printed back with format, which omits the parts beyond the
 * precision. Ordering compares only the parts both versions share and then lets the less precise
 * version sort first. Serialization swaps each instance for the SD delegate, which writes the
 * parts as packed integers ended by -1 and rebuilds a Version in readResolve.
 */
package egr.eai.types;

import egr.eai.util.xml.AttributeParser;
import egr.generic.CType;
import egr.generic.NullArgumentException;
import egr.generic.Strings;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.StringCharacterIterator;
import java.util.Objects;

public final class Version implements Comparable<Version>, Serializable {
	private static final long		serialVersionUID = -2616650195708595635L;
	
	/**
	 * Precision 0: isNull is true, it formats as "(null)", and it equals only other precision-0
	 * versions.
	 */
	public static final Version NULL = new Version();
	
	//	Constructors
	private Version() {
		m_major = 0;
		m_minor = 0;
		m_level = null;
		m_micro = 0;
		m_suffix = null;
		m_prec = 0;
	}
	
	public Version(int major) {
		if(major < 0)
			throw new IllegalArgumentException("major out of range");
		
		m_major = major;
		m_minor = 0;
		m_level = null;
		m_micro = 0;
		m_suffix = null;
		m_prec = 1;
	}

	public Version(int major, int minor) {
		if(major < 0)
			throw new IllegalArgumentException("major out of range");
		if(minor < 0)
			throw new IllegalArgumentException("minor out of range");
		
		m_major = major;
		m_minor = minor;
		m_level = null;
		m_micro = 0;
		m_suffix = null;
		m_prec = 2;
	}
	
	public Version(int major, int minor, Level level) {
		if(major < 0)
			throw new IllegalArgumentException("major out of range");
		if(minor < 0)
			throw new IllegalArgumentException("minor out of range");
		if(level == null)
			throw new NullArgumentException("level");
		
		m_major = major;
		m_minor = minor;
		m_level = level;
		m_micro = 0;
		m_suffix = null;
		m_prec = 3;
	}
	
	public Version(int major, int minor, int micro) {
		if(major < 0)
			throw new IllegalArgumentException("major out of range");
		if(minor < 0)
			throw new IllegalArgumentException("minor out of range");
		if(micro < 0)
			throw new IllegalArgumentException("micro out of range");
		
		m_major = major;
		m_minor = minor;
		// Three plain numbers mean a final release, so level is Final and the version prints as
		// "1.2.3".
		m_level = Level.Final;
		m_micro = micro;
		m_suffix = null;
		m_prec = 4;
	}

	public Version(int major, int minor, Level level, int micro) {
		if(major < 0)
			throw new IllegalArgumentException("major out of range");
		if(minor < 0)
			throw new IllegalArgumentException("minor out of range");
		if(level == null)
			throw new NullArgumentException("level");
		if(micro < 0)
			throw new IllegalArgumentException("micro out of range");
		
		m_major = major;
		m_minor = minor;
		m_level = level;
		m_micro = micro;
		m_suffix = null;
		m_prec = 4;
	}
	
	public Version(int major, int minor, Level level, int micro, String suffix) {
		if(major < 0)
			throw new IllegalArgumentException("major out of range");
		if(minor < 0)
			throw new IllegalArgumentException("minor out of range");
		if(level == null)
			throw new NullArgumentException("level");
		if(micro < 0)
			throw new IllegalArgumentException("micro out of range");
		if(suffix == null)
			throw new NullArgumentException("suffix");
		
		final int prec;
		// A suffix must be a letter followed by letters or digits. An empty suffix is accepted and
		// dropped, giving precision 4 rather than 5.
		if(isValidSuffix(suffix)) {
			prec = 5;
		} else if(suffix.isEmpty()) {
			suffix = null;
			prec = 4;
		} else {
			throw new IllegalArgumentException("invalid suffix");
		}
		
		m_major = major;
		m_minor = minor;
		m_level = level;
		m_micro = micro;
		m_suffix = suffix;
		m_prec = prec;
	}
	
	/**
	 * Does no validation. Callers must pass fields that fit prec, with parts beyond it left at 0
	 * or null.
	 */
	private Version(int major, int minor, Level level, int micro, String suffix, int prec) {
		m_major = major;
		m_minor = minor;
		m_level = level;
		m_micro = micro;
		m_suffix = suffix;
		m_prec = prec;
	}

	//	Methods
	@Override public String toString() {
		return format(m_prec);
	}
	
	public boolean equals(Object other) {
		if(!(other instanceof Version))
			return false;
		if(this == other)
			return true;
		Version version = (Version)other;
		// Precision must match, so 1.2 is not equal to 1.2.0 even though compareTo only ranks them
		// by precision.
		if(m_prec != version.m_prec)
			return false;
		// The cases fall through on purpose. Starting at the precision, each case checks its part
		// and every lower part.
		switch(m_prec) {
			case 5:
				if(!Strings.gEquals(m_suffix, version.m_suffix)) return false;
			case 4:
				if(m_micro != version.m_micro) return false;
			case 3:
				if(m_level != version.m_level) return false;
			case 2:
				if(m_minor != version.m_minor) return false;
			case 1:
				if(m_major != version.m_major) return false;
			case 0:
				return true;
		}
		return false;
	}
	/**
	 * Every field is hashed, not just those within the precision. This stays consistent with
	 * equals because each constructor and the deserializer leave unused parts at 0 or null.
	 */
	public int hashCode() {
		int result = 7;
		result = 97 * result + m_major;
		result = 97 * result + m_minor;
		result = 97 * result + Objects.hashCode(m_level);
		result = 97 * result + m_micro;
		result = 97 * result + Objects.hashCode(m_suffix);
		result = 97 * result + m_prec;
		return result;
	}
	
	/**
	 * Returns ±2 when a shared part differs, and ±1 when all shared parts match but the precisions
	 * differ. Callers can test for a sign or for a magnitude of 2.
	 */
	public int compareTo(Version other) {
		int prec = Math.min(m_prec, other.m_prec);
		int a, b;
		if(prec >= 1) {
			if(m_major != other.m_major)
				return m_major < other.m_major ? -2 : 2;
			if(prec >= 2) {
				if(m_minor != other.m_minor)
					return m_minor < other.m_minor ? -2 : 2;
				if(prec >= 3) {
					if(m_level != other.m_level)
						return m_level.compareTo(other.m_level) > 0 ? -2 : 2;
					if(prec >= 4) {
						if(m_micro != other.m_micro)
							return m_micro < other.m_micro ? -2 : 2;
						if(prec == 5) {
							a = m_suffix.compareTo(other.m_suffix);
							if(a != 0)
								return a < 0 ? -2 : 2;
						}
					}
				}
			}
		}
								 // With every shared part equal, the less precise version sorts
								 // first. For example, 1.2 against 1.2.3 gives -1.
								 a = m_prec   ;	b = other.m_prec   ;
		if(m_prec != other.m_prec) return a < b ? -1 :  1;
		/* else */                 return          0    ;
	}
	/**
	 * Treats the arguments as a precision-2 version. For example, 1.2.3 compared with (1, 2) gives
	 * 1, because 4 > 2.
	 */
	public int compare(int major, int minor) {
		int prec = Math.min(m_prec, 2);
		int a;
		if(prec >= 1) {
			if(m_major != major)
				return m_major < major ? -2 : 2;
			if(prec >= 2 && m_minor != minor)
				return m_minor < minor ? -2 : 2;
		}
								 a = m_prec ;
		if(m_prec != 2) return a < 2 ? -1 :  1;
		/* else */            return          0    ;
	}
	public int compare(int major, int minor, int micro) {
		return compare(major, minor, Level.Final, micro);
	}
	/**
	 * Treats the arguments as a precision-4 version. This version's suffix is never examined.
	 */
	public int compare(int major, int minor, Level level, int micro) {
		int prec = Math.min(m_prec, 4);
		int a;
		if(prec >= 1) {
			if(m_major != major)
				return m_major < major ? -2 : 2;
			if(prec >= 2) {
				if(m_minor != minor)
					return m_minor < minor ? -2 : 2;
				if(prec >= 3) {
					if(m_level != level)
						return m_level.compareTo(level) > 0 ? -2 : 2;
					if(prec >= 4 && m_micro != micro)
						return m_micro < micro ? -2 : 2;
				}
			}
		}
								 a = m_prec ;
		if(m_prec != 4) return a < 4 ? -1 :  1;
		/* else */            return          0    ;
	}
	
	public boolean isNull() {
		return m_prec == 0;
	}
	public int major() {
		return m_major;
	}
	public int minor() {
		return m_minor;
	}
	public Level level() {
		return m_level;
	}
	public int micro() {
		return m_micro;
	}
	public String suffix() {
		return m_suffix;
	}
	public int precision() {
		return m_prec;
	}
	
	/**
	 * A requested precision above the stored one is clamped to it, so format(5) on "1.2" still
	 * gives "1.2".
	 */
	public String format(int prec) {
		if(prec > m_prec) prec = m_prec;
		if(prec == 0)
			return "(null)";
		if(prec == 1)
			return String.format("%d", m_major);
		if(prec == 2)
			return String.format("%d.%d", m_major, m_minor);
		// Precision 3 has no micro, so the level word follows the minor directly, as in "1.2rc" or
		// "1.2final".
		if(prec == 3) {
			String s = null;
			switch(m_level) {
				case Alpha: s = "alpha"; break;
				case Beta : s = "beta" ; break;
				case RC   : s = "rc"   ; break;
				case Final: s = "final"; break;
			}
			return String.format("%d.%d%s", m_major, m_minor, s);
		}
		// From precision 4 on, Final becomes the dot separator, giving "1.2.3", while other levels
		// stay as words, as in "1.2beta3".
		String s = null;
		switch(m_level) {
			case Alpha: s = "alpha"; break;
			case Beta : s = "beta" ; break;
			case RC   : s = "rc"   ; break;
			case Final: s = "."    ; break;
		}
		if(prec == 4)
			return String.format("%d.%d%s%d", m_major, m_minor, s, m_micro);
		/* else */
			return String.format("%d.%d%s%d%s", m_major, m_minor, s, m_micro, m_suffix);
	}
	
	// Utility methods
	public static Version parse(String str) throws ParseException {
		// Only ASCII whitespace may follow the version. Anything else fails with the offset of the
		// first extra character.
		ParsePosition pos = new ParsePosition(0);
		Version version = parse(str, pos);
		char ch;
		int i = pos.getIndex(), n = str.length();
		while(i < n) {
			ch = str.charAt(i);
			if(!CType.isAsciiSpace(ch))
				throw new ParseException("extra characters after version", i);
			i++;
		}
		return version;
	}
	/**
	 * The position's index is updated on both success and failure. On failure its error index is
	 * also set to the exception's offset.
	 */
	public static Version parse(String str, ParsePosition pos) throws ParseException {
		StringCharacterIterator sci = new StringCharacterIterator(str);
		sci.setIndex(pos.getIndex());
		try {
			return parse(sci);
		} catch(ParseException e) {
			pos.setErrorIndex(e.getErrorOffset());
			throw e;
		} finally {
			pos.setIndex(sci.getIndex());
		}
	}
	/**
	 * Leading ASCII spaces are skipped. Reading stops at the first character that cannot continue
	 * the version, leaving the iterator there.
	 */
	public static Version parse(CharacterIterator ci) throws ParseException {
		char ch;
		
		ch = ci.current();
		while(CType.isAsciiSpace(ch))
			ch = ci.next();
		
		if(!CType.isAsciiDigit(ch))
			throw new ParseException("major version number expected", ci.getIndex());
		final int major = Strings.gParseInt(ci);
		// With no dot after the major number the result is precision 1, for example "7".
		if(ci.current() != '.')
			return new Version(major, 0, null, 0, null, 1);
		
		if(!CType.isAsciiDigit(ci.next()))
			throw new ParseException("minor version number expected", ci.getIndex());
		final int minor = Strings.gParseInt(ci);
		ch = ci.current();
		// DONE means the input ended right after the minor number.
		if(ch == CharacterIterator.DONE)
			return new Version(major, minor, null, 0, null, 2);
		
		Level level = null;
		// Order matters: the whole words "beta" and "alpha" are tried before the single letters
		// 'b' and 'a'. A match leaves the iterator on the last character of the marker.
		if(ch == '.')
			level = Level.Final;
		else if(checkPending(ci, "final"))
			level = Level.Final;
		else if(checkPending(ci, "rc"))
			level = Level.RC;
		else if(checkPending(ci, "beta"))
			level = Level.Beta;
		else if(ch == 'b')
			level = Level.Beta;
		else if(checkPending(ci, "alpha"))
			level = Level.Alpha;
		else if(ch == 'a')
			level = Level.Alpha;
		// An unrecognised character after the minor number ends the version at precision 2. The
		// iterator stays on that character.
		if(level == null)
			return new Version(major, minor, null, 0, null, 2);
		
		// A level word with no number after it gives precision 3, as in "1.2rc". A dot, however,
		// must be followed by a micro number, so "1.2." fails.
		if(!CType.isAsciiDigit(ci.next())) {
			if(ch == '.')
				throw new ParseException("micro version number expected", ci.getIndex());
			return new Version(major, minor, level, 0, null, 3);
		}
		final int micro = Strings.gParseInt(ci);
		
		// Letters and digits directly after the micro number form the suffix, as in "1.2.3b2" with
		// suffix "b2".
		ch = ci.current();
		if(!CType.isAsciiAlNum(ch))
			return new Version(major, minor, level, micro, null, 4);
		
		StringBuilder sb = new StringBuilder();
		do {
			sb.append(ch);
			ch = ci.next();
		} while(CType.isAsciiAlNum(ch));
		
		return new Version(major, minor, level, micro, sb.toString(), 5);
	}
	
	/**
	 * Matches s starting at the current character. On success the iterator is left on the last
	 * matched character; on a mismatch the starting index is restored.
	 */
	private static boolean checkPending(CharacterIterator ci, String s) {
		int i = ci.getIndex(), j = 0, n = s.length();
		char ch = ci.current();
		while(ch == s.charAt(j)) {
			if(++j == n)
				return true;
			ch = ci.next();
		}
		ci.setIndex(i);
		return false;
	}
	/**
	 * The empty string fails here because its first character is DONE, not a letter.
	 */
	private static boolean isValidSuffix(String s) {
		StringCharacterIterator sci = new StringCharacterIterator(s);
		if(!CType.isAsciiAlpha(sci.current()))
			return false;
		char ch;
		while(CType.isAsciiAlNum(ch = sci.next())) {}
		return ch == CharacterIterator.DONE;
	}
	
	/**
	 * Serialization writes an SD instead of this object, so the final fields never go through
	 * default field serialization.
	 */
	private Object writeReplace() {
		return new SD(this);
	}
	
	// Static functions
	private static volatile AttributeParser<Version> s_parser;
	/**
	 * The parser is created lazily on the first call and cached in the volatile field. Concurrent
	 * first calls may each create one, and all of them behave the same.
	 */
	public static AttributeParser<Version> parser() {
		AttributeParser<Version> result = s_parser;
		if(result == null) {
			s_parser = result = new AttributeParser<Version>() {
				@Override
				public Version parse(String s) throws ParseException {
					return Version.parse(s);
				}
			};
		}
		return result;
	}
	
	// The enumeration
	public static enum Level {
		Final, RC, Beta, Alpha;
		/**
		 * The cases follow the declaration order, so the result inverts ordinal(). readExternal
		 * relies on this to decode the level.
		 */
		static Level fromOrdinal(int ord) {
			Level result;
			switch(ord) {
				case 0:  result = Final; break;
				case 1:  result = RC   ; break;
				case 2:  result = Beta ; break;
				case 3:  result = Alpha; break;
				default: throw new IllegalArgumentException("ordinal out of range");
			}
			return result;
		}
	}
	
	// Instance data
	private final int    m_major;
	private final int    m_minor;
	private final Level  m_level;
	private final int    m_micro;
	private final String m_suffix;
	/**
	 * Number of meaningful parts, from 0 to 5. Each level needs all the levels before it: 3 adds
	 * level, 4 adds micro, 5 adds suffix.
	 */
	private final int    m_prec;
	
	// Serialization Delegate
	private static final class SD implements Externalizable {
		private static final long serialVersionUID = -2270807139065245624L;
		
		public SD() { }
		/**
		 * Copies the fields so writeExternal can emit exactly the parts covered by the precision.
		 */
		SD(Version v) {
			m_major  = v.m_major;
			m_minor  = v.m_minor;
			m_level  = v.m_level;
			m_micro  = v.m_micro;
			m_suffix = v.m_suffix;
			m_prec   = v.m_prec;
		}
		
		/**
		 * Writes one packed integer per part up to the precision, then -1. The reader counts the
		 * parts it finds to recover the precision.
		 */
		public void writeExternal(ObjectOutput out) throws IOException {
			int prec = m_prec;
			byte[] suffix;
			if(prec > 0) {
				writePackedInt(out, m_major);
				if(prec > 1) {
					writePackedInt(out, m_minor);
					if(prec > 2) {
						writePackedInt(out, m_level.ordinal());
						if(prec > 3) {
							writePackedInt(out, m_micro);
							if(prec > 4) {
								suffix = m_suffix.getBytes(StandardCharsets.UTF_8);
								writePackedInt(out, suffix.length);
								out.write(suffix);
							}
						}
					}
				}
			}
			writePackedInt(out, -1);
		}
		/**
		 * Each part is read only if the one before it was non-negative, and a negative value ends
		 * the version. After the micro, the next value is the suffix byte length.
		 */
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			int prec = 0;
			int major;
			if((major = readPackedInt(in)) >= 0) {
				m_major = major;
				prec++;
				if((major = readPackedInt(in)) >= 0) {
					m_minor = major;
					prec++;
					if((major = readPackedInt(in)) >= 0) {
						try {
							m_level = Level.fromOrdinal(major);
						} catch(IllegalArgumentException e) {
							throw new InvalidObjectException("invalid level encoding ("+e.getMessage()+")");
						}
						prec++;
						int micro;
						if((micro = readPackedInt(in)) >= 0) {
							m_micro = micro;
							prec++;
							int length;
							if((length = readPackedInt(in)) >= 0) {
								// writeExternal never produces an empty suffix, since a
								// precision-5 suffix starts with a letter.
								if(length == 0) {
									throw new InvalidObjectException("empty suffix");
								}
								byte[] bytes = new byte[length];
								in.readFully(bytes);
								m_suffix = new String(bytes, StandardCharsets.UTF_8);
								prec++;
							}
						}
					}
				}
			}
			m_prec = prec;
		}
		/**
		 * Rebuilds through the unvalidated private constructor, using the precision counted by
		 * readExternal.
		 */
		private Object readResolve() {
			return new Version(m_major, m_minor, m_level, m_micro, m_suffix, m_prec);
		}
		/**
		 * Stores value + 1 so that -1 becomes 0, in 7-bit groups with the lowest group first and
		 * the high bit set on every byte except the last. For example, 200 becomes 201, written as
		 * 0xC9 then 0x01.
		 */
		private static void writePackedInt(ObjectOutput out, int value) throws IOException {
			assert value >= -1;
			int word = value + 1;
			byte b;
			do {
				b = (byte)(word & 0x7f);
				word >>>= 7;
				if(word != 0) {
					out.writeByte(b | 0x80);
				}
			} while(word != 0);
			out.writeByte(b);
		}
		/**
		 * A first byte with the high bit clear holds the whole value, so -1 takes a single zero
		 * byte.
		 */
		private static int readPackedInt(ObjectInput in) throws IOException {
			byte first = in.readByte();
			int b = first >= 0 ? first : readPackedInt0(in, first);
			return b - 1;
		}
		/**
		 * Continues the decoding from the first byte. For example, 0xC9 0x01 gives 0x49 | (1 << 7)
		 * = 201, which readPackedInt turns into 200.
		 */
		private static int readPackedInt0(ObjectInput in, int b) throws IOException {
			long value = b & 0x7f;
			long c;
			int shift = 7;
			while(true) {
				c = in.readByte();
				value |= (c & 0x7f) << shift;
				if(c >= 0)
					break;
				shift += 7;
				// Once the shift reaches 32, the encoding runs longer than an int allows. The
				// value is forced out of range so the check below rejects it.
				if(shift >= 32) {
					value = Long.MAX_VALUE;
					break;
				}
			}
			if(value > 0x8000_0000l) {
				throw new InvalidObjectException("invalid packed integer");
			}
			return (int)value;
		}
		
		// Instance data
		private int m_major;
		private int m_minor;
		private Level m_level;
		private int m_micro;
		private String m_suffix;
		private int m_prec;
	}
}
