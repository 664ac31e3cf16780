/*
 * Tagged value for the RPN code: void, a double, a string, a symbol (a string flagged as a name)
 * or a vector of values. Strings and symbols act as one type in getType, equals, hashCode and
 * compareTo; only isSymbol and the printed form tell them apart. compareTo orders same-type values
 * by content, and values of different types by the order of the Type constants. parse picks the
 * kind from the first non-space character, recurses for vector elements and rewrites parse errors
 * so each message starts with "invalid RPN value".
 */
package egr.generic.rpn;

import egr.generic.Algorithm;
import egr.generic.CType;
import egr.generic.NullArgumentException;
import egr.generic.Strings;

import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RpnValue implements Comparable<RpnValue> {
	public enum Type { Void, Number, String, _Symbol, Vector };
	
	/**
	 * The sole Void instance, since the no-argument constructor is private and used only here.
	 */
	public static final RpnValue VOID = new RpnValue();
	
	/**
	 * Shared immutable list, used by parse for "[]" so empty vectors allocate nothing.
	 */
	public static final List<RpnValue> EMPTY_LIST = Collections.emptyList();
	
	private final Type   m_type;
	private final Object m_value;
	
	private RpnValue() {
		m_type  = Type.Void;
		m_value = new Object();
	}
	
	public RpnValue(double d) {
		m_type  = Type.Number;
		m_value = d;
	}

	public RpnValue(String str) {
		if (str == null) {
			throw new NullArgumentException("str");
		}
		m_type  = Type.String;
		m_value = str;
	}
	
	public RpnValue(String str, boolean sym) {
		if (str == null) {
			throw new NullArgumentException("str");
		}
		m_type  = sym ? Type._Symbol : Type.String;
		m_value = str;
	}
	
	public RpnValue(List<RpnValue> list) {
		this(list.toArray(RpnValue[]::new));
	}
	
	public RpnValue(RpnValue[] vec) {
		if (vec == null) {
			throw new NullArgumentException("vec");
		} else if (Algorithm.gFind(vec, null) != -1) {
			throw new NullArgumentException("vec[]");
		}
		m_type  = Type.Vector;
		// The list is a read-only view over vec, not a copy, so later writes to an array passed to
		// this constructor show through; the List constructor passes a fresh array from toArray.
		m_value = new AbstractList<RpnValue> () {
			@Override
			public RpnValue get(int index) {
				return vec[index];
			}
			@Override
			public int size() {
				return vec.length;
			}
		};
	}
	
	// Overridden from Object:
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof RpnValue)) {
			return false;
		}
		RpnValue v = (RpnValue) o;
		switch (m_type) {
		case Void:
			return v.m_type == Type.Void;
		case Number:
			return (v.m_type == Type.Number)
				&& (Algorithm.gCompare(getNumber().doubleValue(), v.getNumber().doubleValue()) == 0);
		case String:
		case _Symbol:
			// Type is checked on both sides, so a string and a symbol with the same text compare
			// equal.
			return (v.m_type == Type.String || v.m_type == Type._Symbol)
				&& m_value.equals(v.m_value);
		default:
			return (m_type == v.m_type) && m_value.equals(v.m_value);
		}
	}
	
	@Override
	public int hashCode() {
		// Strings and symbols compare equal, so both hash as String:
		int res = 87 + getType().hashCode();
		res = 29 * res + (m_value != null ? m_value.hashCode() : 0);
		return res;
	}
	
	@Override
	public String toString() {
		switch (m_type) {
		case Void:
			return "NULL";
		case Number:
			return m_value.toString();
		case String:
			return Strings.gConvertToCString((String) m_value);
		case _Symbol:
			{
				String str = (String) m_value;
				for (int len = str.length(), i = 0; i < len; ++i) {
					char ch = str.charAt(i);
					// A symbol prints bare only if it is an identifier: letters and '_' anywhere,
					// digits after the first character. E.g. "x1" prints as @x1, while "1x" or "a
					// b" print as @ plus the quoted form.
					if (!CType.isAsciiAlpha(ch) && (ch != '_') && ((i == 0) || !CType.isAsciiDigit(ch))) {
						return "@" + Strings.gConvertToCString(str);
					}
				}
				return "@" + str;
			}
		case Vector:
			return m_value.toString();
		default:
			return super.toString();
		}
	}
	
	// Overridden from Comparable:
	@Override
	public int compareTo(RpnValue v) {
		switch (m_type) {
		case Void:
			if (v.m_type == Type.Void) {
				return 0;
			}
			break;
		case Number:
			if (v.m_type == Type.Number) {
				return Algorithm.gCompare(getNumber().doubleValue(), v.getNumber().doubleValue());
			}
			break;
		case String:
		case _Symbol:
			if (v.m_type == Type.String || v.m_type == Type._Symbol) {
				return getString().compareTo(v.getString());
			}
			break;
		case Vector:
			if (v.m_type == Type.Vector) {
				List<RpnValue> p = getVector();
				List<RpnValue> q = v.getVector();
				int pl = p.size(), ql = q.size();
				int minlen = Math.min(pl, ql);
				for (int i = 0; i < minlen; ++i) {
					int res = p.get(i).compareTo(q.get(i));
					if (res != 0) {
						return res;
					}
				}
				return pl - ql;
			}
			break;
		default:
			throw new IllegalStateException("unknown RPN value type");
		}
		// Reached only when the types differ; e.g. Void against Number gives 0 - 1 = -1, so Void
		// sorts first and Vector last.
		return m_type.ordinal() - v.m_type.ordinal();
	}
	
	// Methods:
	public Type getType() {
		// NOTE: Convert _Symbol to String!!!
		return m_type != Type._Symbol ? m_type : Type.String;
	}
	
	public boolean isSymbol() {
		return m_type == Type._Symbol;
	}
	
	public String getTypeName() {
		switch (m_type) {
		case Void:
			return "void";
		case Number:
			return "number";
		case String:
			return "string";
		case _Symbol:
			return "symbol";
		case Vector:
			return "vector";
		default:
			return "<unknown>";
		}
	}
	
	// Assertion is used for meaning of type-checks:
	public Double getNumber() {
		// With assertions off, a wrong type is caught by the cast below, which throws
		// ClassCastException.
		assert m_type == Type.Number;
		return (Double) m_value;	
	}
	public String getString() {
		assert (m_type == Type.String) || (m_type == Type._Symbol);
		return (String) m_value;	
	}
	@SuppressWarnings("unchecked")
	public List<RpnValue> getVector() {
		assert m_type == Type.Vector;
		return (List<RpnValue>) m_value;
	}
	
	// Parsing:
	public static RpnValue parse(String str) throws ParseException {
		StringCharacterIterator s = new StringCharacterIterator(str);
		RpnValue res = RpnValue.parse(s);
		// Everything after the value may only be white space; e.g. "1 x" fails with the offset of
		// x.
		for (char ch = s.current(); ch != CharacterIterator.DONE; ch = s.next()) {
			if (!CType.isAsciiSpace(ch)) {
				throw new ParseException("RPN value followed by non-space character", s.getIndex());
			}
		}
		return res;
	}

	public static RpnValue parse(CharacterIterator expr) throws ParseException {
		try {
			char ch;
			// (1) Skip preceding white-space:
			for (ch = expr.current(); CType.isAsciiSpace(ch); ch = expr.next());
			
			// (2) Parse value (and possibly normalize exception):
			if (ch == 'n') {
				// a) NULL (null):
				int pos = expr.getIndex();
				// Requires lowercase "null" followed by a character that cannot continue a name,
				// so "nullx" is rejected; on success the cursor is left after the last 'l'.
				if ((expr.next() == 'u') && (expr.next() == 'l') && (expr.next() == 'l')) {
					ch = expr.next();
					if (!CType.isAsciiAlNum(ch) && (ch != '_')) {
						return VOID;
					}
				}
				// The cursor is restored to the 'n' so the error offset and position point at the
				// start of the bad token.
				expr.setIndex(pos);
				throw new ParseException("invalid RPN value", pos);
			} else if (ch == '"') {
				// b) String:
				return new RpnValue(Strings.gParseCString(expr));
			} else if (ch == '@') {
				// c) Symbol:
				int pos = expr.getIndex();
				// A symbol is either @ plus a quoted string or @ plus an identifier; the cursor
				// ends on the first character after the identifier.
				ch = expr.next();
				if (ch == '"') {
					return new RpnValue(Strings.gParseCString(expr), true);
				} else if (CType.isAsciiAlpha(ch) || (ch == '_')) {
					StringBuilder s = new StringBuilder();
					do {
						s.append(ch);
						ch = expr.next();
					} while (CType.isAsciiAlNum(ch) || (ch == '_'));
					return new RpnValue(s.toString(), true);
				}
				expr.setIndex(pos);
				throw new ParseException("invalid symbol", pos);
			} else if (ch == '[') {
				// d) Vector:
				List<RpnValue> res;
				for (ch = expr.next(); CType.isAsciiSpace(ch); ch = expr.next());
				if (ch == ']') {
					res = RpnValue.EMPTY_LIST;
				} else {
					res = new ArrayList<>();
					for (;;) {
						res.add(RpnValue.parse(expr));
						for (ch = expr.current(); CType.isAsciiSpace(ch); ch = expr.next());
						if (ch == ',') {
							// After a comma, a ']' ends the list, so "[1,]" parses as a
							// one-element vector.
							for (ch = expr.next(); CType.isAsciiSpace(ch); ch = expr.next());
						} else if (ch != ']') {
							throw new ParseException("',' or ']' expected", expr.getIndex());
						}
						if (ch == ']') {
							break;
						}
					}
				}
				// Steps past the closing ']', so the caller resumes after the vector.
				expr.next();
				return new RpnValue(res);
			} else {
				// e) Number:
				return new RpnValue(Strings.gParseDouble(expr));
			}
		} catch (ParseException e) {
			String msg = e.getMessage();
			// Errors already carrying the prefix pass through unchanged, so nested vectors do not
			// stack it; others are wrapped once, e.g. "invalid symbol" becomes "invalid RPN value
			// (invalid symbol)" with the same offset.
			if (msg.startsWith("invalid RPN value")) {
				throw e;
			}
			throw new ParseException("invalid RPN value (" + msg + ")", e.getErrorOffset()); 
		}
	}
}
