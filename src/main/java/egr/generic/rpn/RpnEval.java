package egr.generic.rpn;

import egr.generic.Algorithm;
import egr.generic.CType;
import egr.generic.NullArgumentException;
import egr.generic.OutOfRangeException;
import egr.generic.Pair;
import egr.generic.Quadruple;
import egr.generic.Strings;
import egr.generic.Triple;
import egr.generic.Tuple;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;

//	How to Use:
//	-	push items on stack
//	-	set param set
//	-	set extern functions
//	-	eval expression
//	-	pop result from stack

public final class RpnEval {

	public void setParamSet(final RpnParamSet paramSet) {
		m_paramSet = paramSet;
	}
	public void setExternFuncs(final RpnExternFuncs externFuncs) {
		m_externFuncs = externFuncs;
	}

	public void setExprName(final String name) {
		if (name == null) throw new NullArgumentException("name");
		m_exprName = name;
	}
	public void resetExprName() {
		m_exprName = "";
	}

	//	Result Access:

	public void eval(final String expr) throws RpnException {
		if (expr == null) throw new NullArgumentException("expr");
		Frame f = new Frame(m_frame, m_stack.size(), expr);
		m_frame = f;
		m_nestedFrames++;
		try {
			eval(new ExprIterator(expr));
		} finally {
			m_frame = f.getOuterFrame();
			m_nestedFrames--;
		}
	}
	public RpnValue[] evalValues(final String expr) throws RpnException {
		//	Note: may return arbitrary number of values
		final int i = m_stack.size();
		try {
			eval(expr);	//	adds on stack
			final int j = m_stack.size();
			assert j >= i;
			return m_stack.peekUnchecked(j - i);
		} finally {
			//	clears stack
			m_stack.resize(i);
		}
	}
	public RpnValue evalValue(final String expr) throws RpnException {
		//	Note: will fail if expr doesn't return exactly one value
		final int i = m_stack.size();
		try {
			eval(expr);	//	adds on stack
			final int j = m_stack.size();
			if (j != i + 1) {
				assert j >= i;
				if (j == i)
					resultError(expr, "stack underflow (no result)");
				resultError(expr, "too many result values on stack");
			}
			return m_stack.peekUnchecked();
		} finally {
			//	clears stack
			m_stack.resize(i);
		}
	}
	public double evalFloat(final String expr) throws RpnException {
		//	Note: will fail if expr doesn't return a float
		RpnValue res;
		res = evalValue(expr);	//	adds on stack
		if (res.getType() != RpnValue.Type.Number)
			resultError(expr, "result value is not a number");
		return res.getNumber();
	}
	public boolean evalBool(final String expr) throws RpnException {
		//	helper function that interprets 0 as 'false', anything else as 'true'
		return evalFloat(expr) != 0.0;	//	= 'true' if not 0, else 'false'
	}
	public void evalVoid(final String expr) throws RpnException {
		final int i = m_stack.size();
		boolean clearStack = true;
		try {
			eval(expr);	//	adds on stack
			final int j = m_stack.size();
			if (j != i) {
				assert j > i;
				resultError(expr, "too many result values on stack (expected none)");
			}
			clearStack = false;
		} finally {
			//	clear stack on exception
			if (clearStack)
				m_stack.resize(i);
		}
	}

	//	Stack Methods:

	public RpnValue pop() throws RpnException {
		return m_stack.pop();
	}
	public RpnValue[] pop(int count) throws RpnException {
		return m_stack.pop(count);
	}
	public void push(RpnValue value) {
		m_stack.push(value);
	}

	//	Implementation:

	private void eval(ExprIterator it) throws RpnException {
_NEXT_BEGIN:
		for (;;) {
			char c = it.current();
			switch (c) {
			case '+':
				do {
					char p = it.peek();
					if (CType.isAsciiDigit(p) || p == '.') {
						constNumber(it);
						break;
					}
					add(it);
				} while (false);
				continue _NEXT_BEGIN;
			case '-':
				do {
					char p = it.peek();
					if (CType.isAsciiDigit(p) || p == '.') {
						constNumber(it);
						break;
					}
					subtract(it);
				} while (false);
				continue _NEXT_BEGIN;
			case '*':	//	mul
				multiply(it);
				continue _NEXT_BEGIN;
			case '/':	//	div
				divide(it);
				continue _NEXT_BEGIN;
			case '%':	//	mod
				modulo(it);
				continue _NEXT_BEGIN;
			case '&':
				if (it.peek() == '&')	//	log-and
					logAnd(it);
				else	//	bit-and
					bitAnd(it);
				continue _NEXT_BEGIN;
			case '|':
				if (it.peek() == '|')	//	log-or
					logOr(it);
				else	//	bit-or
					bitOr(it);
				continue _NEXT_BEGIN;
			case '^':	//	bit-xor
				bitXor(it);
				continue _NEXT_BEGIN;
			case '<':
				if (it.peek() == '=')	//	less-than-or-equal
					lessThanOrEqual(it);
				else	//	less-than
					lessThan(it);
				continue _NEXT_BEGIN;
			case '>':
				if (it.peek() == '=')	//	greater-than-or-equal
					greaterThanOrEqual(it);
				else	//	greater-than
					greaterThan(it);
				continue _NEXT_BEGIN;
			case '!':
				if (it.peek() == '=')	//	not-equal
					notEqual(it);
				else	//	log-negate
					logNegate(it);
				continue _NEXT_BEGIN;
			case '=':	//	equal
				if (it.peek() != '=')
					syntaxError(it);
				equal(it);
				continue _NEXT_BEGIN;
			case '"':
				constString(it);
				continue _NEXT_BEGIN;
			case '@':
				constSymbol(it);
				continue _NEXT_BEGIN;
			case '[':
				index(it);
				continue _NEXT_BEGIN;
			case ']':
				array(it);
				continue _NEXT_BEGIN;
			case '$':	//	argument ($N) or variable
				if (CType.isAsciiDigit(it.peek()))
					argument(it);
				else
					variable(it);
				continue _NEXT_BEGIN;
			case '\uffff':	//	end
				return;
			case '.':
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				constNumber(it);
				continue _NEXT_BEGIN;
			case ' ':
			case '\t':
				it.skip();
				continue _NEXT_BEGIN;
			default:
				if (CType.isAsciiAlNum(c) || c == '_') {
					function(it);
					continue _NEXT_BEGIN;
				}
				syntaxError(it);
				continue _NEXT_BEGIN;
			}
		}
	}
	private void constNumber(ExprIterator it) throws RpnException {
		try {
			char c, p;
			c = it.current();
			p = it.peek();
			double n;
			if (c == '0' && (p == 'x' || p == 'X'))
				n = Strings.gParseInt(it, 16) & 0xffffffffL;		//	as unsigned 32-bit integer
			else if (c == '0' && CType.isAsciiDigit(p)) {
				int i = it.getIndex();
				n = Strings.gParseInt(it, 8) & 0xffffffffL;		//	as unsigned 32-bit integer
				c = it.current();
				if (c != '\uffff' && !CType.isAsciiSpace(c)) {
					it.setIndex(i);
					n = Strings.gParseDouble(it);	//	try floating point
				}
			} else
				n = Strings.gParseDouble(it);
			m_stack.push(n);
		} catch (OutOfRangeException ex) {
			error(it, "numeric overflow");
		} catch (ParseException ex) {
			syntaxError(it);
		}
	}
	private void constString(ExprIterator it) throws RpnException {
		assert it.current() == '"';
		char c;
		int i, e;
		c = it.next();
		if (c == '"') {	//	empty string: ""
			m_stack.push("");
			it.skip();
			return;
		}
		i = it.getIndex();
		if (it.findFirstOf("\"\\") == '"') {	//	no escape sequences, just one string literal, ends with '"'
			m_stack.push(it.substring(i));
			it.skip();
			return;
		}
		it.setIndex(i);
		StringBuilder sb;
		sb = new StringBuilder();
_NEXT_CHAR:
		while (c != '"') {	//	until end of string
			if (c == '\uffff')
				error(it, "unexpected end of string literal");
			if (c != '\\') {
				sb.append(c);
				c = it.next();
				continue;
			}
			//	escape sequence
			c = it.next();
			switch (c) {
			default:
				error(it, "invalid character escape");
				break;
			case '\uffff':
				error(it, "unexpected end of string literal");
				break;
			case 'a':	//	simple escape: \a (alert - 0x7)
				sb.append('\u0007');
				break;
			case 'b':	//	simple escape: \b (backspace - 0x8)
				sb.append('\b');
				break;
			case 'f':	//	simple escape: \f (form-feed - 0xc)
				sb.append('\f');
				break;
			case 'n':	//	simple escape: \n (new-line - 0xa)
				sb.append('\n');
				break;
			case 'r':	//	simple escape: \r (carriage-return - 0xd)
				sb.append('\r');
				break;
			case 't':	//	simple escape: \t (horizontal-tab - 0x9)
				sb.append('\t');
				break;
			case 'v':	//	simple escape: \v (vertical-tab - 0xb)
				sb.append('\u000b');
				break;
			case '"':	//	simple escape: \" (double-quote)
				sb.append('\"');
				break;
			case '\'':	//	simple escape: \' (single-quote)
				sb.append('\'');
				break;
			case '\\':	//	simple escape: \\ (backslash)
				sb.append('\\');
				break;
			case 'x':	//	hex escape: \xXX...
				e = 0;
				for (i = 0;; i++) {
					c = it.next();
					if (c >= '0' && c <= '9')
						c = (char)(c - '0');
					else if (c >= 'A' && c <= 'F')
						c = (char)(c + 10 - 'A');
					else if (c >= 'a' && c <= 'f')
						c = (char)(c + 10 - 'a');
					else {
						if (i == 0)
							error(it, "invalid hexadecimal character escape");
						if (e < 0 || e > 0xffff)
							error(it, "hexadecimal character escape out of range");
						sb.append((char)e);
						continue _NEXT_CHAR;
					}
					e = (e << 4) + c;
				}
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':	//	octal escape: \[0-7]{1,3}
				e = c - '0';
				c = it.next();
				for (i = 0; i < 2; i++) {
					if (c < '0' || c > '7')
						break;
					e = (e << 3) + (c - '0');
					c = it.next();
				}
				if (e > 0xff)
					error(it, "octal character escape out of range");
				sb.append((char)(e & 0xff));
				continue;
			}
			c = it.next();
		}
		m_stack.push(sb.toString());
		it.skip();
	}
	private void constSymbol(ExprIterator it) throws RpnException {
		assert it.current() == '@';
		StringBuilder sb = new StringBuilder();
		char c;
		int i;
		for (;;) {
			c = it.next();
			if (c == '_' || CType.isAsciiAlpha(c))
				break;
			error(it, "invalid symbol literal");
		}
		i = it.getIndex();
_NEXT2:
		for (;;) {
			c = it.next();
			if (c == '_' || CType.isAsciiAlNum(c))
				continue _NEXT2;
			break;
		}
		m_stack.push(it.substring(i));
	}
	private void variable(ExprIterator it) throws RpnException {
		//	note: $nam, ${nam} and ${nam:-def}, call evalValue(def) if not found
		assert it.current() == '$';
		int bi, vi, ve, de, dn;
		char c;
		boolean cb;
		bi = it.getIndex();
		c = it.next();
		cb = c == '{';
		if (cb)
			c = it.next();
		vi = it.getIndex();	//	starts on variable name
		if (c != '_' && !CType.isAsciiAlpha(c))
			error(it, "invalid parameter name");
_VAR_NAME:
		for (;;) {
			c = it.next();
			if (c == '_' || CType.isAsciiAlNum(c))
				continue _VAR_NAME;
			break;
		}
		ve = it.getIndex();	//	ends before terminating char
		de = -1;	//	no-default
		dn = -1;
		if (cb) {
			if (c == '}')	//	no-default
				it.skip();
			else if (c != ':' || (c = it.next()) != '-') {
				it.setIndex(bi);
				error(it, "parameter syntax error");
			} else {
				c = it.next();
				de = it.getIndex();	//	starts on default expression
				int blevel = 1;	//	nesting level of '{' (and '}')
				boolean str = false;	//	inside a string literal?
				int esc = 0;	//	number of successive '\' to determine whether '\"' is an
								//	escaped '\' followed by ending '"', or merely an escaped '"'
				while (c != '\uffff' && blevel != 0) {
					if (!str) {
						if (c == '{')
							++blevel;
						else if (c == '}')
							--blevel;
						else if (c == '\"')	//	in-string
							str = true;
					} else if (c == '\\')
						++esc;
					else {
						if (c == '\"' && (esc & 1) == 0)
							str = false;
						esc = 0;
					}
					c = it.next();
				}
				if (blevel != 0) {
					it.setIndex(bi);
					error(it, "parameter syntax error");
				}
				dn = it.getIndex() - 1;	//	ends before the closing '}'
			}
		}
		String msg = null;
		if (m_paramSet != null) {
			Pair<RpnValue, String> pv;
			pv = m_paramSet.getValue(it.substring(vi, ve));
			RpnValue v = pv.getFirst();
			if (v != null) {
				m_stack.push(v);
				return;
			}
			msg = pv.getSecond();	//	error message, may be 'null'
		}
		if (de == dn) {
			it.setIndex(bi);
			error(it, Strings.gIsNullOrEmpty(msg) ? "unknown parameter" : msg);
		}
		RpnValue v = evalValue(it.substring(de, dn));
		m_stack.push(v);
	}
	private void argument(ExprIterator it) throws RpnException {
		char c;
		int idx, argc;

		//	parse argument index
		c = it.next();
		assert CType.isAsciiDigit(c);
		idx = c - '0';
		for (;;) {
			c = it.next();
			if (!CType.isAsciiDigit(c))
				break;
			idx = idx * 10 + (c - '0');
		}
		argc = m_frame.getArgc();
		if (argc == -1)	//	frame has no arguments
			error(it, "function has no argument(s)");
		else if (idx < 0 || idx >= argc)	//	frame has argument(s)
			error(it, "argument index out of range");
		m_stack.push(m_frame.getArg(idx));
	}
	private void function(ExprIterator it) throws RpnException {
		if (m_nestedFrames > 100)
			error(it, "possible infinite recursion (aborted)");
		int i;
		char c, p;
		i = it.getIndex();
		c = it.current();
		assert (p = it.current()) == '_' || CType.isAsciiAlpha(p);
_CHAR:
		for (;;) {
			p = it.next();
			if (p == '_' || CType.isAsciiAlNum(p)) {
				c = p;	//	remember last char of name
				continue _CHAR;
			}
			break;
		}
		FuncId fid;
		fid = getBuiltinFuncId(it, i, c);
		if (fid != null)
			callBuiltinFunc(it, fid);
		else if (m_externFuncs != null) {
			try {
				m_externFuncs.evalFunc(it.substring(i), this);
			} catch (RpnException ex) {
				error(it, ex);
			}
		} else {
			it.setIndex(i);
			error(it, "unknown function");
		}
	}
	private void index(ExprIterator it) throws RpnException {
		assert it.current() == '[';

		//	calc 'vector[index]'
		it.skip();
		Pair<List<RpnValue>, Integer> vi;
		vi = m_stack.popVectorAndInt(it);
		List<RpnValue> vec;
		int index;
		vec = vi.getFirst();
		index = vi.getSecond();
		try {
			m_stack.push(vec.get(index));
		} catch (IndexOutOfBoundsException ex) {
			error(it, "index out of range");
		}
	}
	private void array(ExprIterator it) throws RpnException {
		assert it.current() == ']';
		it.skip();

		//	pop size from stack
		int size;
		size = m_stack.popInt(it);
		if (size < 0
				|| m_stack.size() - size
					< m_frame.getStackIdx())
			error(it, "vector size out of range");

		//	pop vector values from stack
		RpnValue[] values;
		values = m_stack.popUnchecked(size);

		//	push vector on stack
		m_stack.push(new RpnValue(values));
	}
	private void logNegate(ExprIterator it) throws RpnException {
		assert it.current() == '!';
		it.skip();

		//	calc '!a'
		double a = m_stack.popDouble(it);
		double r;
		r = a == 0.0 ? 1.0 : 0.0;
		m_stack.push(r);
	}
	private void multiply(ExprIterator it) throws RpnException {
		assert it.current() == '*';
		it.skip();

		//	calc 'a*b'
		Pair<Double, Double> ab;
		ab = m_stack.popDoublePair(it);
		double a = ab.getFirst();
		double b = ab.getSecond();
		m_stack.push(a * b);
	}
	private void divide(ExprIterator it) throws RpnException {
		assert it.current() == '/';
		it.skip();

		//	calc 'a/b'
		Pair<Double, Double> ab;
		ab = m_stack.popDoublePair(it);
		double a = ab.getFirst();
		double b = ab.getSecond();
		if (b == 0.0)
			error(it, "division by zero");
		m_stack.push(a / b);
	}
	private void modulo(ExprIterator it) throws RpnException {
		assert it.current() == '%';
		it.skip();

		//	calc 'fmod(a, b)'
		Pair<Double, Double> ab;
		ab = m_stack.popDoublePair(it);
		double a = ab.getFirst();
		double b = ab.getSecond();
		if (b == 0.0)
			error(it, "division by zero");
		m_stack.push(Algorithm.fmod(a, b));
	}
	private void add(ExprIterator it) throws RpnException {
		assert it.current() == '+';
		it.skip();

		//	calc 'a + b' (overloaded)
		if (m_stack.checkType(RpnValue.Type.String, RpnValue.Type.String)) {
			//	string-concat
			Pair<String, String> ab;
			ab = m_stack.popStringPair(it);
			String a = ab.getFirst();
			String b = ab.getSecond();
			m_stack.push(a + b);
		} else {
			//	addition
			Pair<Double, Double> ab;
			ab = m_stack.popDoublePair(it);
			double a = ab.getFirst();
			double b = ab.getSecond();
			m_stack.push(a + b);
		}
	}
	private void subtract(ExprIterator it) throws RpnException {
		assert it.current() == '-';
		it.skip();

		//	calc 'a - b'
		Pair<Double, Double> ab;
		ab = m_stack.popDoublePair(it);
		double a = ab.getFirst();
		double b = ab.getSecond();
		m_stack.push(a - b);
	}
	private void lessThan(ExprIterator it) throws RpnException {
		assert it.current() == '<';
		it.skip();

		//	calc 'a < b' (overloaded)
		double r;
		if (m_stack.checkType(RpnValue.Type.String, RpnValue.Type.String)) {
			//	string-comparison
			Pair<String, String> ab;
			ab = m_stack.popStringPair(it);
			String a = ab.getFirst();
			String b = ab.getSecond();
			r = a.compareTo(b) < 0 ? 1.0 : 0.0;
		} else {
			//	scalar-comparison
			Pair<Double, Double> ab;
			ab = m_stack.popDoublePair(it);
			double a = ab.getFirst();
			double b = ab.getSecond();
			r = a < b ? 1.0 : 0.0;
		}
		m_stack.push(r);
	}
	private void lessThanOrEqual(ExprIterator it) throws RpnException {
		assert it.current() == '<' && it.peek() == '=';
		it.skip(2);

		//	calc 'a <= b' (overloaded)
		double r;
		if (m_stack.checkType(RpnValue.Type.String, RpnValue.Type.String)) {
			//	string-comparison
			Pair<String, String> ab;
			ab = m_stack.popStringPair(it);
			String a = ab.getFirst();
			String b = ab.getSecond();
			r = a.compareTo(b) <= 0 ? 1.0 : 0.0;
		} else {
			//	scalar-comparison
			Pair<Double, Double> ab;
			ab = m_stack.popDoublePair(it);
			double a = ab.getFirst();
			double b = ab.getSecond();
			r = a <= b ? 1.0 : 0.0;
		}
		m_stack.push(r);
	}
	private void greaterThanOrEqual(ExprIterator it) throws RpnException {
		assert it.current() == '>' && it.peek() == '=';
		it.skip(2);

		//	calc 'a >= b' (overloaded)
		double r;
		if (m_stack.checkType(RpnValue.Type.String, RpnValue.Type.String)) {
			//	string-comparison
			Pair<String, String> ab;
			ab = m_stack.popStringPair(it);
			String a = ab.getFirst();
			String b = ab.getSecond();
			r = a.compareTo(b) >= 0 ? 1.0 : 0.0;
		} else {
			//	scalar-comparison
			Pair<Double, Double> ab;
			ab = m_stack.popDoublePair(it);
			double a = ab.getFirst();
			double b = ab.getSecond();
			r = a >= b ? 1.0 : 0.0;
		}
		m_stack.push(r);
	}
	private void greaterThan(ExprIterator it) throws RpnException {
		assert it.current() == '>';
		it.skip();

		//	calc 'a > b' (overloaded)
		double r;
		if (m_stack.checkType(RpnValue.Type.String, RpnValue.Type.String)) {
			//	string-comparison
			Pair<String, String> ab;
			ab = m_stack.popStringPair(it);
			String a = ab.getFirst();
			String b = ab.getSecond();
			r = a.compareTo(b) > 0 ? 1.0 : 0.0;
		} else {
			//	scalar-comparison
			Pair<Double, Double> ab;
			ab = m_stack.popDoublePair(it);
			double a = ab.getFirst();
			double b = ab.getSecond();
			r = a > b ? 1.0 : 0.0;
		}
		m_stack.push(r);
	}
	private void notEqual(ExprIterator it) throws RpnException {
		assert it.current() == '!' && it.peek() == '=';
		it.skip(2);

		//	calc 'a != b' (overloaded)
		double r;
		if (m_stack.checkType(RpnValue.Type.String, RpnValue.Type.String)) {
			//	string-comparison
			Pair<String, String> ab;
			ab = m_stack.popStringPair(it);
			String a = ab.getFirst();
			String b = ab.getSecond();
			r = !a.equals(b) ? 1.0 : 0.0;
		} else {
			//	scalar-comparison
			Pair<Double, Double> ab;
			ab = m_stack.popDoublePair(it);
			double a = ab.getFirst();
			double b = ab.getSecond();
			r = a != b ? 1.0 : 0.0;
		}
		m_stack.push(r);
	}
	private void equal(ExprIterator it) throws RpnException {
		assert it.current() == '=' && it.peek() == '=';
		it.skip(2);

		//	calc 'a == b' (overloaded)
		double r;
		if (m_stack.checkType(RpnValue.Type.String, RpnValue.Type.String)) {
			//	string-comparison
			Pair<String, String> ab;
			ab = m_stack.popStringPair(it);
			String a = ab.getFirst();
			String b = ab.getSecond();
			r = a.equals(b) ? 1.0 : 0.0;
		} else {
			//	scalar-comparison
			Pair<Double, Double> ab;
			ab = m_stack.popDoublePair(it);
			double a = ab.getFirst();
			double b = ab.getSecond();
			r = a == b ? 1.0 : 0.0;
		}
		m_stack.push(r);
	}
	private void logAnd(ExprIterator it) throws RpnException {
		assert it.current() == '&' && it.peek() == '&';
		it.skip(2);

		//	calc 'a && b'
		Pair<Double, Double> ab;
		ab = m_stack.popDoublePair(it);
		double a = ab.getFirst();
		double b = ab.getSecond();
		m_stack.push(a != 0.0 && b != 0.0 ? 1.0 : 0.0);
	}
	private void logOr(ExprIterator it) throws RpnException {
		assert it.current() == '|' && it.peek() == '|';
		it.skip(2);

		//	calc 'a || b'
		Pair<Double, Double> ab;
		ab = m_stack.popDoublePair(it);
		double a = ab.getFirst();
		double b = ab.getSecond();
		m_stack.push(a != 0.0 || b != 0.0 ? 1.0 : 0.0);
	}
	private void bitAnd(ExprIterator it) throws RpnException {
		assert it.current() == '&';
		it.skip();

		//	calc 'a & b', where a = bottom value, b = top value (unsigned 32-bit)
		Pair<Long, Long> ab;
		ab = m_stack.popUnsignedPair(it);
		long a = ab.getFirst();
		long b = ab.getSecond();
		m_stack.push(a & b);
	}
	private void bitOr(ExprIterator it) throws RpnException {
		assert it.current() == '|';
		it.skip();

		//	calc 'a | b', where a = bottom value, b = top value (unsigned 32-bit)
		Pair<Long, Long> ab;
		ab = m_stack.popUnsignedPair(it);
		long a = ab.getFirst();
		long b = ab.getSecond();
		m_stack.push(a | b);
	}
	private void bitXor(ExprIterator it) throws RpnException {
		assert it.current() == '^';
		it.skip();

		//	calc 'a ^ b', where a = bottom value, b = top value (unsigned 32-bit)
		Pair<Long, Long> ab;
		ab = m_stack.popUnsignedPair(it);
		long a = ab.getFirst();
		long b = ab.getSecond();
		m_stack.push(a ^ b);
	}
	private void syntaxError(ExprIterator it) throws RpnException {
		error(it, "syntax error");
	}
	private void error(ExprIterator it, String msg) throws RpnException {
		StringWriter ss;
		PrintWriter pw;
		ss = new StringWriter();
		pw = new PrintWriter(ss);
		if (!m_exprName.isEmpty())
			pw.append(m_exprName).append(": ");
		pw.append("rpn error: ").append(msg).append(':').println();
		pw.append(it, it.getBeginIndex(), it.getIndex());
		pw.append(">!<");
		pw.append(it, it.getIndex(), it.getEndIndex());
		pw.flush();
		throw new RpnException(ss.toString());
	}
	private void error(ExprIterator it, Throwable t) throws RpnException {
		StringWriter ss;
		PrintWriter pw;
		ss = new StringWriter();
		pw = new PrintWriter(ss);
		if (!m_exprName.isEmpty())
			pw.append(m_exprName).append(": ");
		pw.append("rpn error: ").append(t.getMessage()).append(':').println();
		pw.append(it, it.getBeginIndex(), it.getIndex());
		pw.append(">!<");
		pw.append(it, it.getIndex(), it.getEndIndex());
		pw.flush();
		throw new RpnException(t, ss.toString());
	}
	private void resultError(String expr, String msg) throws RpnException {
		StringWriter ss;
		PrintWriter pw;
		ss = new StringWriter();
		pw = new PrintWriter(ss);
		if (!m_exprName.isEmpty())
			pw.append(m_exprName).append(": ");
		pw.append("rpn error: ").append(msg).println();
		pw.append("in: ").append(expr).flush();
		throw new RpnException(ss.toString());
	}
	//	looks up a builtin function by the last char and length of its name
	private static FuncId getBuiltinFuncId(ExprIterator it, int i, char c) {
		int len = it.getIndex() - i;
		switch (c) {
			default:
				break;
			case '0':
				if (len == 5) {
					if (it.matchPrevious("log10"))
						return FuncId.Log10;
				} else if (len == 6) {
					if (it.matchPrevious("M_LN10"))
						return FuncId.M_LN10;
				}
				break;
			case '2':
				if (len == 4) {
					if (it.matchPrevious("dup2"))
						return FuncId.Dup2;
				} else if (len == 5) {
					if (it.matchPrevious("M_LN2"))
						return FuncId.M_LN2;
					else if (it.matchPrevious("atan2"))
						return FuncId.ATan2;
				} else if (len == 6) {
					if (it.matchPrevious("M_PI_2"))
						return FuncId.M_PI_2;
				} else if (len == 7) {
					if (it.matchPrevious("M_SQRT2"))
						return FuncId.M_SQRT2;
				} else if (len == 9) {
					if (it.matchPrevious("M_SQRT1_2"))
						return FuncId.M_SQRT1_2;
				}
				break;
			case '4':
				if (len == 6) {
					if (it.matchPrevious("M_PI_4"))
						return FuncId.M_PI_4;
				}
				break;
			case 'E':
				if (len == 3) {
					if (it.matchPrevious("M_E"))
						return FuncId.M_E;
				} else if (len == 7) {
					if (it.matchPrevious("M_LOG2E"))
						return FuncId.M_LOG2E;
				} else if (len == 8) {
					if (it.matchPrevious("M_LOG10E"))
						return FuncId.M_LOG10E;
				}
				break;
			case 'I':
				if (len == 4) {
					if (it.matchPrevious("M_PI"))
						return FuncId.M_PI;
				} else if (len == 5) {
					if (it.matchPrevious("M_2PI"))
						return FuncId.M_2PI;
				} else if (len == 6) {
					if (it.matchPrevious("M_1_PI"))
						return FuncId.M_1_PI;
					else if (it.matchPrevious("M_2_PI"))
						return FuncId.M_2_PI;
				} else if (len == 10) {
					if (it.matchPrevious("M_2_SQRTPI"))
						return FuncId.M_2_SQRTPI;
				}
				break;
			case 'L':
				if (len == 4) {
					if (it.matchPrevious("NULL"))
						return FuncId.Null;
				}
				break;
			case 'c':
				if (len == 4) {
					if (it.matchPrevious("argc"))
						return FuncId.Argc;
				}
				break;
			case 'd':
				if (len == 4) {
					if (it.matchPrevious("find"))
						return FuncId.Find;
					else if (it.matchPrevious("fmod"))
						return FuncId.FMod;
				} else if (len == 5) {
					if (it.matchPrevious("rfind"))
						return FuncId.RFind;
				}
				break;
			case 'e':
				if (len == 4) {
					if (it.matchPrevious("size"))
						return FuncId.Size;
				} else if (len == 5) {
					if (it.matchPrevious("erase"))
						return FuncId.Erase;
				} else if (len == 7) {
					if (it.matchPrevious("replace"))
						return FuncId.Replace;
				}
				break;
			case 'f':
				if (len == 4) {
					if (it.matchPrevious("modf"))
						return FuncId.ModF;
				}
				break;
			case 'g':
				if (len == 3) {
					if (it.matchPrevious("neg"))
						return FuncId.Neg;
					else if (it.matchPrevious("log"))
						return FuncId.Log;
				} else if (len == 6) {
					if (it.matchPrevious("string"))
						return FuncId.String;
				}
				break;
			case 'h':
				if (len == 4) {
					if (it.matchPrevious("cosh"))
						return FuncId.CosH;
					else if (it.matchPrevious("sinh"))
						return FuncId.SinH;
					else if (it.matchPrevious("tanh"))
						return FuncId.TanH;
				}
				break;
			case 'l':
				if (len == 4) {
					if (it.matchPrevious("ceil"))
						return FuncId.Ceil;
				}
				break;
			case 'n':
				if (len == 3) {
					if (it.matchPrevious("sin"))
						return FuncId.Sin;
					else if (it.matchPrevious("tan"))
						return FuncId.Tan;
				} else if (len == 4) {
					if (it.matchPrevious("asin"))
						return FuncId.ASin;
					else if (it.matchPrevious("atan"))
						return FuncId.ATan;
				}
				break;
			case 'p':
				if (len == 3) {
					if (it.matchPrevious("dup"))
						return FuncId.Dup;
					else if (it.matchPrevious("pop"))
						return FuncId.Pop;
					else if (it.matchPrevious("exp"))
						return FuncId.Exp;
				} else if (len == 4) {
					if (it.matchPrevious("swap"))
						return FuncId.Swap;
				}
				break;
			case 'r':
				if (len == 5) {
					if (it.matchPrevious("floor"))
						return FuncId.Floor;
				} else if (len == 6) {
					if (it.matchPrevious("substr"))
						return FuncId.SubStr;
				}
				break;
			case 's':
				if (len == 3) {
					if (it.matchPrevious("cos"))
						return FuncId.Cos;
				} else if (len == 4) {
					if (it.matchPrevious("acos"))
						return FuncId.ACos;
					else if (it.matchPrevious("fabs"))
						return FuncId.FAbs;
				}
				break;
			case 't':
				if (len == 4) {
					if (it.matchPrevious("sqrt"))
						return FuncId.SqRt;
				} else if (len == 5) {
					if (it.matchPrevious("float"))
						return FuncId.Float;
				} else if (len == 6) {
					if (it.matchPrevious("insert"))
						return FuncId.Insert;
				}
				break;
			case 'w':
				if (len == 3) {
					if (it.matchPrevious("pow"))
						return FuncId.Pow;
				}
				break;
			case 'x':
				if (len == 4) {
					if (it.matchPrevious("dupx"))
						return FuncId.DupX;
				} else if (len == 5) {
					if (it.matchPrevious("swapx"))
						return FuncId.SwapX;
				}
				break;
			case 'y':
				if (len == 5) {
					if (it.matchPrevious("empty"))
						return FuncId.Empty;
				}
				break;
		}
		return null;
	}
	private void callBuiltinFunc(ExprIterator it, FuncId fid) throws RpnException {
		switch (fid) {
			default: throw new RpnException(String.format("builtin function '%s' not implemented", fid.funcName));
			case M_E: f_m_e(it); break;
			case M_LN10: f_m_ln10(it); break;
			case M_LN2: f_m_ln2(it); break;
			case M_LOG10E: f_m_log10e(it); break;
			case M_LOG2E: f_m_log2e(it); break;
			case M_PI: f_m_pi(it); break;
			case M_PI_2: f_m_pi_2(it); break;
			case M_PI_4: f_m_pi_4(it); break;
			case M_1_PI: f_m_1_pi(it); break;
			case M_2PI: f_m_2pi(it); break;
			case M_2_PI: f_m_2_pi(it); break;
			case M_2_SQRTPI: f_m_2_sqrtpi(it); break;
			case M_SQRT2: f_m_sqrt2(it); break;
			case M_SQRT1_2: f_m_sqrt1_2(it); break;
			case Null: f_null(it); break;
			case Argc: f_argc(it); break;
			case Dup: f_dup(it); break;
			case Dup2: f_dup2(it); break;
			case DupX: f_dupx(it); break;
			case Pop: f_pop(it); break;
			case Swap: f_swap(it); break;
			case SwapX: f_swapx(it); break;
			case Size: f_size(it); break;
			case Empty: f_empty(it); break;
			case Insert: f_insert(it); break;
			case Erase: f_erase(it); break;
			case Replace: f_replace(it); break;
			case Find: f_find(it); break;
			case RFind: f_rfind(it); break;
			case SubStr: f_substr(it); break;
			case String: f_string(it); break;
			case Float: f_float(it); break;
			case Pow: f_pow(it); break;
			case Neg: f_neg(it); break;
			case ATan2: f_atan2(it); break;
			case FMod: f_fmod(it); break;
			case ModF: f_modf(it); break;
			case Exp: f_exp(it); break;
			case SqRt: f_sqrt(it); break;
			case Sin: f_sin(it); break;
			case Cos: f_cos(it); break;
			case Tan: f_tan(it); break;
			case SinH: f_sinh(it); break;
			case CosH: f_cosh(it); break;
			case TanH: f_tanh(it); break;
			case ASin: f_asin(it); break;
			case ACos: f_acos(it); break;
			case ATan: f_atan(it); break;
			case FAbs: f_fabs(it); break;
			case Log: f_log(it); break;
			case Log10: f_log10(it); break;
			case Floor: f_floor(it); break;
			case Ceil: f_ceil(it); break;
		}
	}
	private void f_m_e(ExprIterator it) throws RpnException {
		m_stack.push(M_E);
	}
	private void f_m_ln10(ExprIterator it) throws RpnException {
		m_stack.push(M_LN10);
	}
	private void f_m_ln2(ExprIterator it) throws RpnException {
		m_stack.push(M_LN2);
	}
	private void f_m_log10e(ExprIterator it) throws RpnException {
		m_stack.push(M_LOG10E);
	}
	private void f_m_log2e(ExprIterator it) throws RpnException {
		m_stack.push(M_LOG2E);
	}
	private void f_m_pi(ExprIterator it) throws RpnException {
		m_stack.push(M_PI);
	}
	private void f_m_pi_2(ExprIterator it) throws RpnException {
		m_stack.push(M_PI_2);
	}
	private void f_m_pi_4(ExprIterator it) throws RpnException {
		m_stack.push(M_PI_4);
	}
	private void f_m_1_pi(ExprIterator it) throws RpnException {
		m_stack.push(M_1_PI);
	}
	private void f_m_2pi(ExprIterator it) throws RpnException {
		m_stack.push(M_2PI);
	}
	private void f_m_2_pi(ExprIterator it) throws RpnException {
		m_stack.push(M_2_PI);
	}
	private void f_m_2_sqrtpi(ExprIterator it) throws RpnException {
		m_stack.push(M_2_SQRTPI);
	}
	private void f_m_sqrt2(ExprIterator it) throws RpnException {
		m_stack.push(M_SQRT2);
	}
	private void f_m_sqrt1_2(ExprIterator it) throws RpnException {
		m_stack.push(M_SQRT1_2);
	}
	private void f_null(ExprIterator it) throws RpnException {
		m_stack.push(RpnValue.VOID);
	}
	private void f_argc(ExprIterator it) throws RpnException {
		//	'... n argc' (moves n arguments from the caller's stack into the frame)
		int argc;
		do {
			//	fail if frame already has arguments (frame may handle only one 'argc' per *function*)
			if (m_frame.getArgc() != -1) {
				error(it, "there can't be more than one 'argc' per function");
				break;
			}
			//	fail if frame has residual values on stack
			if (m_stack.size() - 1 > m_frame.getStackIdx()) {
				error(it, "local function stack not empty");
				break;
			}
			//	fail if argument count is out of range
			argc = m_stack.popInt(it);
			Frame outerFrame;
			int stackCount;
			outerFrame = m_frame.getOuterFrame();
			if (outerFrame == null)
				stackCount = 0;	//	no outer frame, no arguments
			else
				stackCount = m_frame.getStackIdx()
							- outerFrame.getStackIdx();
			if (argc <= 0)
				error(it, "the number of arguments must be greater than 0");
			else if (argc > stackCount)
				error(it, "too few arguments on local caller stack");
			m_frame.saveArgs(m_stack, argc);
		} while (false);
	}
	private void f_acos(ExprIterator it) throws RpnException {
		// 'a'
		double a = m_stack.popDouble(it);
		if (a < -1.0 || a > 1.0)
			error(it, "stack[0] out of range ([-1.0, +1.0])");
		double r = Math.acos(a);
		m_stack.push(r);
	}
	private void f_asin(ExprIterator it) throws RpnException {
		// 'a'
		double a = m_stack.popDouble(it);
		if (a < -1.0 || a > 1.0)
			error(it, "stack[0] out of range ([-1.0, +1.0])");
		double r = Math.asin(a);
		m_stack.push(r);
	}
	private void f_atan(ExprIterator it) throws RpnException {
		// 'a'
		double a = m_stack.popDouble(it);
		double r = Math.atan(a);
		m_stack.push(r);
	}
	private void f_atan2(ExprIterator it) throws RpnException {
		// 'a b'
		Pair<Double, Double> ab;
		ab = m_stack.popDoublePair(it);
		double a = ab.getFirst();
		double b = ab.getSecond();
		double r = Math.atan2(a, b);
		m_stack.push(r);
	}
	private void f_ceil(ExprIterator it) throws RpnException {
		// 'a'
		double a = m_stack.popDouble(it);
		double r = Math.ceil(a);
		m_stack.push(r);
	}
	private void f_cos(ExprIterator it) throws RpnException {
		// 'a'
		double a = m_stack.popDouble(it);
		double r = Math.cos(a);
		m_stack.push(r);
	}
	private void f_cosh(ExprIterator it) throws RpnException {
		// 'a'
		double a = m_stack.popDouble(it);
		double r = Math.cosh(a);
		m_stack.push(r);
	}
	private void f_exp(ExprIterator it) throws RpnException {
		// 'a'
		double a = m_stack.popDouble(it);
		double r = Math.exp(a);
		m_stack.push(r);
	}
	private void f_fabs(ExprIterator it) throws RpnException {
		// 'a'
		double a = m_stack.popDouble(it);
		double r = Math.abs(a);
		m_stack.push(r);
	}
	private void f_floor(ExprIterator it) throws RpnException {
		// 'a'
		double a = m_stack.popDouble(it);
		double r = Math.floor(a);
		m_stack.push(r);
	}
	private void f_fmod(ExprIterator it) throws RpnException {
		// 'a b'
		Pair<Double, Double> ab;
		ab = m_stack.popDoublePair(it);
		double a = ab.getFirst();
		double b = ab.getSecond();
		if (b == 0.0) {
			error(it, "division by zero");
			return;	//	can't continue
		}
		double r = Algorithm.fmod(a, b);
		m_stack.push(r);
	}
	private void f_log(ExprIterator it) throws RpnException {
		// 'a'
		double a = m_stack.popDouble(it);
		if (a <= 0.0) {
			error(it, "argument is less than or equal to zero");
			return;	//	can't continue
		}
		double r = Math.log(a);
		m_stack.push(r);
	}
	private void f_log10(ExprIterator it) throws RpnException {
		// 'a'
		double a = m_stack.popDouble(it);
		if (a <= 0.0) {
			error(it, "argument is less than or equal to zero");
			return;	//	can't continue
		}
		double r = Math.log10(a);
		m_stack.push(r);
	}
	private void f_modf(ExprIterator it) throws RpnException {
		// 'n'
		double n = m_stack.popDouble(it);
		double i = n >= 0 ? Math.floor(n) : Math.ceil(n);
		double f = n - i;
		m_stack.push(i);	//	integral part first, then fractional part
		m_stack.push(f);
	}
	private void f_neg(ExprIterator it) throws RpnException {
		// 'a'
		double a = m_stack.popDouble(it);
		double b = -a;
		m_stack.push(b);
	}
	private void f_pow(ExprIterator it) throws RpnException {
		//	'a b'
		Pair<Double, Double> ab;
		ab = m_stack.popDoublePair(it);
		double a = ab.getFirst();
		double b = ab.getSecond();
		double r;
		r = Math.pow(a, b);
		m_stack.push(r);
	}
	private void f_sin(ExprIterator it) throws RpnException {
		// 'a'
		double a = m_stack.popDouble(it);
		double r = Math.sin(a);
		m_stack.push(r);
	}
	private void f_sinh(ExprIterator it) throws RpnException {
		// 'a'
		double a = m_stack.popDouble(it);
		double r = Math.sinh(a);
		m_stack.push(r);
	}
	private void f_sqrt(ExprIterator it) throws RpnException {
		// 'a'
		double a = m_stack.popDouble(it);
		if (a < 0.0) {
			error(it, "argument is less than zero");
			return; //can't continue
		}
		double r = Math.sqrt(a);
		m_stack.push(r);
	}
	private void f_tan(ExprIterator it) throws RpnException {
		// 'a'
		double a = m_stack.popDouble(it);
		double r = Math.tan(a);
		m_stack.push(r);
	}
	private void f_tanh(ExprIterator it) throws RpnException {
		// 'a'
		double a = m_stack.popDouble(it);
		double r = Math.tanh(a);
		m_stack.push(r);
	}
	private void f_dup(ExprIterator it) throws RpnException {
		// '... dup'
		if (m_stack.size() - 1
				< m_frame.getStackIdx())
			error(it, "stack underflow");
		else
			m_stack.dup(1);
	}
	private void f_dup2(ExprIterator it) throws RpnException {
		// '... a b dup2'
		if (m_stack.size() - 2
				< m_frame.getStackIdx())
			error(it, "stack underflow");
		else
			m_stack.dup(2);
	}
	private void f_dupx(ExprIterator it) throws RpnException {
		// '... index dupx'
		final int x = m_stack.popInt(it);
		if (x <= 0) {
			error(it, "index must be greater than zero");
		} else if (m_stack.size() - x
				< m_frame.getStackIdx())
			error(it, "stack underflow");
		else
			m_stack.dup(x);
	}
	private void f_pop(ExprIterator it) throws RpnException {
		//	'... pop'
		if (m_frame.getStackIdx()
				>= m_stack.size())
			error(it, "stack underflow");
		else
			m_stack.discardUnchecked();
	}
	private void f_swap(ExprIterator it) throws RpnException {
		//	'.. a b swap'
		int size = m_stack.size();
		if (m_frame.getStackIdx() + 2 > size)
			error(it, "stack underflow");
		else
			m_stack.swap(2);
	}
	private void f_swapx(ExprIterator it) throws RpnException {
		//	'.. x swapx'
		final int x = m_stack.popInt(it);
		if (x <= 1) {
			error(it, "index must be greater than one");
		} else {
			int size = m_stack.size();
			if (m_frame.getStackIdx() + x > size)
				error(it, "stack underflow");
			else
				m_stack.swap(x);
		}
	}
	private void f_size(ExprIterator it) throws RpnException {
		//	's size'
		int res;
		if (m_stack.checkType(RpnValue.Type.String))
			res = m_stack.popString(it).length();	//	string size
		else
			res = m_stack.popVector(it).size();	//	vector size
		m_stack.push(res);
	}
	private void f_empty(ExprIterator it) throws RpnException {
		//	's empty'
		boolean res;
		if (m_stack.checkType(RpnValue.Type.String))
			res = m_stack.popString(it).isEmpty();	//	string empty
		else
			res = m_stack.popVector(it).isEmpty();	//	vector empty
		m_stack.push(res ? 1.0 : 0.0);
	}
	private void f_insert(ExprIterator it) throws RpnException {
		//	's p i insert'
		Triple<String, Integer, String> spi;
		spi = m_stack.popStringPosString(it);
		String s = spi.getFirst();
		String i = spi.getThird();
		int p = spi.getSecond().intValue();
		StringBuilder sb;
		int l;
		l = s.length();
		sb = new StringBuilder(l + i.length());
		sb.append(s, 0, p);	//	insert-before 'p'
		sb.append(i);
		sb.append(s, p, l);	//	p must be <= l
		m_stack.push(sb.toString());
	}
	private void f_erase(ExprIterator it) throws RpnException {
		//	's p l erase'
		Triple<String, Integer, Integer> spl;
		spl = m_stack.popStringPosLen(it);
		String s = spl.getFirst();
		int p = spl.getSecond().intValue();
		int l = spl.getThird().intValue();
		String ss = s.substring(0, p) + s.substring(p + l);	//	p and l valid
		m_stack.push(ss);
	}
	private void f_replace(ExprIterator it) throws RpnException {
		//	's p l i replace'
		Quadruple<String, Integer, Integer, String> spli;
		spli = m_stack.popStringPosLenString(it);
		String s = spli.getFirst();
		String i = spli.getFourth();
		int p = spli.getSecond().intValue();
		int l = spli.getThird().intValue();
		StringBuilder sb;
		int length;
		length = s.length();
		sb = new StringBuilder(length - l + i.length());
		sb.append(s, 0, p);	//	insert-before 'p'
		sb.append(i);
		sb.append(s, p + l, length);	//	p and l valid
		m_stack.push(sb.toString());
	}
	private void f_find(ExprIterator it) throws RpnException {
		//	'a b find'	(a, b strings)
		Pair<String, String> ss;
		ss = m_stack.popStringPair(it);
		String a = ss.getFirst();
		String b = ss.getSecond();
		int r = a.indexOf(b);
		m_stack.push(r);
	}
	private void f_rfind(ExprIterator it) throws RpnException {
		//	'a b rfind'	(a, b strings)
		Pair<String, String> ss;
		ss = m_stack.popStringPair(it);
		String a = ss.getFirst();
		String b = ss.getSecond();
		int r = a.lastIndexOf(b);
		m_stack.push(r);
	}
	private void f_substr(ExprIterator it) throws RpnException {
		//	's p l substr' or 's NULL substr'
		String r;
		if (m_stack.checkType(RpnValue.Type.Void)) {
			m_stack.discardUnchecked();
			r = m_stack.popString(it);
		} else {
			Triple<String, Integer, Integer> spl;
			spl = m_stack.popStringPosLen(it);
			String s = spl.getFirst();
			int p = spl.getSecond().intValue();
			int l = spl.getThird().intValue();
			r = s.substring(p, p + l);	//	p and l valid
		}
		m_stack.push(r);
	}
	private void f_float(ExprIterator it) throws RpnException {
		//	'a float'
		String a;
		a = m_stack.popString(it);
		try {
			double r;
			r = Strings.gParseDouble(a);
			m_stack.push(r);
		} catch (OutOfRangeException ex) {
			error(it, "string to float conversion is out of range");
		} catch (ParseException ex) {
			error(it, "can't convert string to float");
		}
	}
	private void f_string(ExprIterator it) throws RpnException {
		//	'a string'
		String r;
		if (!m_stack.checkType(RpnValue.Type.String)) {
			double a;
			a = m_stack.popDouble(it);
			r = Double.toString(a);
			m_stack.push(r);
		}
	}

	//	Nested Types:

	private enum FuncId {
		M_1_PI("M_1_PI"),
		M_2PI("M_2PI"),
		M_2_PI("M_2_PI"),
		M_2_SQRTPI("M_2_SQRTPI"),
		M_E("M_E"),
		M_LN10("M_LN10"),
		M_LN2("M_LN2"),
		M_LOG10E("M_LOG10E"),
		M_LOG2E("M_LOG2E"),
		M_PI("M_PI"),
		M_PI_2("M_PI_2"),
		M_PI_4("M_PI_4"),
		M_SQRT1_2("M_SQRT1_2"),
		M_SQRT2("M_SQRT2"),
		Null("NULL"),
		ACos("acos"),
		Argc("argc"),
		ASin("asin"),
		ATan("atan"),
		ATan2("atan2"),
		Ceil("ceil"),
		Cos("cos"),
		CosH("cosh"),
		Dup("dup"),
		Dup2("dup2"),
		DupX("dupx"),
		Empty("empty"),
		Erase("erase"),
		Exp("exp"),
		FAbs("fabs"),
		Find("find"),
		Float("float"),
		Floor("floor"),
		FMod("fmod"),
		Insert("insert"),
		Log("log"),
		Log10("log10"),
		ModF("modf"),
		Neg("neg"),
		Pop("pop"),
		Pow("pow"),
		Replace("replace"),
		RFind("rfind"),
		Sin("sin"),
		SinH("sinh"),
		Size("size"),
		SqRt("sqrt"),
		String("string"),
		SubStr("substr"),
		Swap("swap"),
		SwapX("swapx"),
		Tan("tan"),
		TanH("tanh"),
		;
		private FuncId(String name) {
			this.funcName = name;
		}
		final String funcName;
	}

	private static final class Frame {
		Frame(Frame outerFrame, int stackIdx, String expr) {
			m_outerFrame = outerFrame;
			m_stackIdx = stackIdx;	//	index to first element on stack belonging to *this* frame
			m_argc = -1;	//	frame has no arguments
			m_expr = expr;
		}

		Frame getOuterFrame() {
			return m_outerFrame;
		}
		int getStackIdx() {
			return m_stackIdx;
		}
		String getExpr() {
			return m_expr;
		}

		int getArgc() {
			return m_argc;
		}
		RpnValue getArg(int idx) {
			return m_args[idx];
		}

		//	Implementation:

		void saveArgs(
			Stack s, int argc
		) {
			assert m_args == null;
			assert m_argc == -1;
			assert m_stackIdx == s.size();
			assert m_stackIdx >= argc;
			m_stackIdx -= argc;
			m_argc = argc;
			m_args = s.popUnchecked(argc);
		}

		//	Fields:

		private final Frame m_outerFrame;
		private int m_stackIdx;

		private int m_argc;
		private RpnValue[] m_args;

		private final String m_expr;
	}

	private final class Stack {
		private Stack() {
			m_data = new RpnValue[16];
		}

		RpnValue pop() throws RpnException {
			int ix;
			ix = m_size - 1;
			if (ix < frameStackIdx())
				throw new RpnException("stack underflow");
			RpnValue res;
			res = m_data[ix];
			m_data[m_size = ix] = null;
			return res;
		}
		RpnValue[] pop(int cnt) throws RpnException {
			int ix, size;
			size = m_size;
			ix = size - cnt;
			if (ix < frameStackIdx())
				throw new RpnException("stack underflow");
			RpnValue[] data, res;
			data = m_data;
			res = new RpnValue[cnt];
			for (int i = ix; i < size; ++i) {
				res[i - ix] = data[i];
				data[i] = null;
			}
			m_size = ix;
			return res;
		}
		/** The current frame's first stack index; 0 outside evaluation, where there is no frame. */
		private int frameStackIdx() {
			return (m_frame != null) ? m_frame.getStackIdx() : 0;
		}
		void push(RpnValue val) {
			if (val == null)
				throw new NullArgumentException("value");
			RpnValue[] oldData, newData;
			int size;
			newData = oldData = m_data;
			if ((size = m_size) == oldData.length)
				newData = m_data = Arrays.copyOf(oldData, size * 2);
			newData[size] = val;
			++size;
			m_size = size;
		}
		boolean checkType(RpnValue.Type type1) {
			int ix;
			ix = m_size - 1;
			if (ix < m_frame.getStackIdx())
				return false;	//	too few elements on stack
			if (m_data[ix].getType() != type1)
				return false;	//	first value has wrong type
			return true;
		}
		boolean checkType(RpnValue.Type type1, RpnValue.Type type2) {
			int ix;
			ix = m_size - 2;
			if (ix < m_frame.getStackIdx())
				return false;	//	too few elements on stack
			if (m_data[ix + 0].getType() != type1
					|| m_data[ix + 1].getType() != type2)
				return false;	//	wrong value types
			return true;
		}

		//	Implementation:

		private int size() {
			return m_size;
		}

		private void resize(int newSize) {
			assert newSize >= 0 && newSize <= m_size;
			int m, i;
			m = m_size;
			m_size = newSize;
			RpnValue[] data;
			data = m_data;
			for (i = newSize; i < m; ++i)
				data[i] = null;
		}

		//	the following methods DO NOT check for stack underflows. Don't call them without
		//	a previous check, whether the stack size is sufficient.
		private void discardUnchecked() {
			m_data[--m_size] = null;
		}
		private RpnValue popUnchecked() {
			int ix;
			ix = m_size - 1;
			RpnValue res;
			res = m_data[ix];
			m_data[m_size = ix] = null;
			return res;
		}
		private RpnValue[] popUnchecked(int cnt) {
			int ix;
			RpnValue[] data, res;
			ix = m_size - cnt;
			data = m_data;
			res = new RpnValue[cnt];
			for (int i = 0, j = ix; i < cnt; ++i, ++j) {
				res[i] = data[j];
				data[j] = null;
			}
			m_size -= cnt;
			return res;
		}
		private RpnValue peekUnchecked() {
			int ix;
			ix = m_size - 1;
			return m_data[ix];
		}
		private RpnValue[] peekUnchecked(int cnt) {
			int ix;
			ix = m_size - cnt;
			return Arrays.copyOfRange(m_data, ix, m_size);
		}

		private int popInt(ExprIterator it)
			throws RpnException
		{
			int ix, top;
			top = m_size - 1;
			if (top < m_frame.getStackIdx())
				error(it, "stack underflow");
			RpnValue val;
			val = m_data[top];
			if (val.getType() != RpnValue.Type.Number)
				error(it, "stack[0] is not an integer");
			double dval = val.getNumber();
			ix = (int)dval;
			if ((double)ix != dval)
				error(it, "stack[0] is not an integer");
			m_size = top;
			m_data[top] = null;
			return ix;
		}
		private double popDouble(ExprIterator it)
			throws RpnException
		{
			RpnValue val;
			int top;
			top = m_size - 1;
			if (top < m_frame.getStackIdx())
				error(it, "stack underflow");
			val = m_data[top];
			if (val.getType() != RpnValue.Type.Number)
				error(it, "stack[0] is not a number");
			m_data[top] = null;
			m_size = top;
			return val.getNumber();
		}
		private String popString(ExprIterator it)
			throws RpnException
		{
			RpnValue val;
			int top;
			top = m_size - 1;
			if (top < m_frame.getStackIdx())
				error(it, "stack underflow");
			val = m_data[top];
			if (val.getType() != RpnValue.Type.String)
				error(it, "stack[0] is not a string");
			m_data[top] = null;
			m_size = top;
			return val.getString();
		}
		private List<RpnValue> popVector(ExprIterator it)
			throws RpnException
		{
			RpnValue val;
			int top;
			top = m_size - 1;
			if (top < m_frame.getStackIdx())
				error(it, "stack underflow");
			val = m_data[top];
			if (val.getType() != RpnValue.Type.Vector)
				error(it, "stack[0] is not a vector");
			m_data[top] = null;
			m_size = top;
			return val.getVector();
		}

		private Pair<List<RpnValue>, Integer> popVectorAndInt(ExprIterator it)
			throws RpnException
		{
			RpnValue val1, val2;
			int ix, top;
			top = m_size - 2;
			if (top < m_frame.getStackIdx())
				error(it, "stack underflow");
			val1 = m_data[top];
			val2 = m_data[top + 1];
			if (val2.getType() != RpnValue.Type.Number)
				error(it, "stack[0] is not an integer");
			double dval = val2.getNumber();
			ix = (int)dval;
			if ((double)ix != dval)
				error(it, "stack[0] is not an integer");
			if (val1.getType() != RpnValue.Type.Vector)
				error(it, "stack[1] is not a vector");
			m_data[top] = null;
			m_data[top + 1] = null;
			m_size = top;
			return Tuple.create(val1.getVector(), ix);
		}
		private Pair<Long, Long> popUnsignedPair(ExprIterator it)
			throws RpnException
		{
			long d, e;
			RpnValue val1, val2;
			int top;
			top = m_size - 2;
			if (top < m_frame.getStackIdx())
				error(it, "stack underflow");
			val1 = m_data[top];
			val2 = m_data[top + 1];
			if (val2.getType() != RpnValue.Type.Number)
				error(it, "stack[0] is not an integer");
			e = (long)(double)val2.getNumber() & 0xffffffffL;
			if ((double)e != val2.getNumber())
				error(it, "stack[0] is not a positive integer");
			if (val1.getType() != RpnValue.Type.Number)
				error(it, "stack[1] is not an integer");
			d = (long)(double)val1.getNumber() & 0xffffffffL;
			if ((double)d != val1.getNumber())
				error(it, "stack[1] is not a positive integer");
			m_data[top] = null;
			m_data[top + 1] = null;
			m_size = top;
			return Tuple.create(d, e);
		}
		private Pair<Double, Double> popDoublePair(ExprIterator it)
			throws RpnException
		{
			RpnValue val1, val2;
			int top;
			top = m_size - 2;
			if (top < m_frame.getStackIdx())
				error(it, "stack underflow");
			val1 = m_data[top];
			val2 = m_data[top + 1];
			if (val2.getType() != RpnValue.Type.Number)
				error(it, "stack[0] is not a number");
			if (val1.getType() != RpnValue.Type.Number)
				error(it, "stack[1] is not a number");
			m_data[top] = null;
			m_data[top + 1] = null;
			m_size = top;
			return Tuple.create(val1.getNumber(), val2.getNumber());
		}
		private Pair<String, String> popStringPair(ExprIterator it)
			throws RpnException
		{
			RpnValue val1, val2;
			int top;
			top = m_size - 2;
			if (top < m_frame.getStackIdx())
				error(it, "stack underflow");
			val1 = m_data[top];
			val2 = m_data[top + 1];
			if (val2.getType() != RpnValue.Type.String)
				error(it, "stack[0] is not a string");
			if (val1.getType() != RpnValue.Type.String)
				error(it, "stack[1] is not a string");
			m_data[top] = null;
			m_data[top + 1] = null;
			m_size = top;
			return Tuple.create(val1.getString(), val2.getString());
		}
		private Triple<String, Integer, Integer> popStringPosLen(ExprIterator it)
			throws RpnException
		{
			RpnValue val1, val2, val3;
			int size, top;
			top = m_size - 3;
			if (top < m_frame.getStackIdx())
				error(it, "stack underflow");
			RpnValue[] data;
			data = m_data;
			val1 = data[top];
			val2 = data[top + 1];
			val3 = data[top + 2];
			Integer l, p;
			if ((l = getSize(val3)) == null)
				error(it, "stack[0] is not a natural number");
			if ((p = getSize(val2)) == null)
				error(it, "stack[1] is not a natural number");
			int p1, l1;
			if (val1.getType() != RpnValue.Type.String)
				error(it, "stack[2] is not a string");
			String s = val1.getString();
			size = s.length();
			if ((p1 = p.intValue()) > size)
				error(it, "string index out of range");
			if ((l1 = l.intValue()) > (size - p1))
				l = size - p1;	//	note: clamp to the rest of the string
			m_size = top;
			data[top + 0] = null;
			data[top + 1] = null;
			data[top + 2] = null;
			return new Triple<String, Integer, Integer>(s, p, l);
		}
		private Triple<String, Integer, String> popStringPosString(ExprIterator it)
			throws RpnException
		{
			RpnValue val1, val2, val3;
			int size, top;
			top = m_size - 3;
			if (top < m_frame.getStackIdx())
				error(it, "stack underflow");
			RpnValue[] data;
			data = m_data;
			val1 = data[top];
			val2 = data[top + 1];
			val3 = data[top + 2];
			String i, s;
			Integer p;
			if (val3.getType() != RpnValue.Type.String)
				error(it, "stack[0] is not a string");
			i = val3.getString();
			if ((p = getSize(val2)) == null)
				error(it, "stack[1] is not a natural number");
			if (val1.getType() != RpnValue.Type.String)
				error(it, "stack[2] is not a string");
			s = val1.getString();
			size = s.length();
			if (p.intValue() > size)
				error(it, "string index out of range");
			m_size = top;
			data[top + 0] = null;
			data[top + 1] = null;
			data[top + 2] = null;
			return Tuple.create(s, p, i);
		}
		private Quadruple<String, Integer, Integer, String> popStringPosLenString(ExprIterator it)
			throws RpnException
		{
			RpnValue val1, val2, val3, val4;
			int size, top;
			top = m_size - 4;
			if (top < m_frame.getStackIdx())
				error(it, "stack underflow");
			RpnValue[] data;
			data = m_data;
			val1 = data[top];
			val2 = data[top + 1];
			val3 = data[top + 2];
			val4 = data[top + 3];
			String i, s;
			Integer l, p;
			if (val4.getType() != RpnValue.Type.String)
				error(it, "stack[0] is not a string");
			i = val4.getString();
			if ((l = getSize(val3)) == null)
				error(it, "stack[1] is not a natural number");
			if ((p = getSize(val2)) == null)
				error(it, "stack[2] is not a natural number");
			int p1, l1;
			if (val1.getType() != RpnValue.Type.String)
				error(it, "stack[3] is not a string");
			s = val1.getString();
			size = s.length();
			if ((p1 = p.intValue()) > size)
				error(it, "string index out of range");
			if ((l1 = l.intValue()) > (size - p1))
				l = size - p1;	//	note: clamp to the rest of the string
			m_size = top;
			data[top + 0] = null;
			data[top + 1] = null;
			data[top + 2] = null;
			data[top + 3] = null;
			return Tuple.create(s, p, l, i);
		}
		private Integer getSize(RpnValue val) {
			double dval;
			int ival;
			switch (val.getType()) {
			default:
			case Vector:	//	value type not allowed
				return null;
			case Number:
				if ((ival = (int)(dval = val.getNumber())) != dval
						|| ival < -1)	//	negative
					return null;
				return ival != -1 ? ival : Integer.MAX_VALUE;  //	note: (-1) = SizeMax
			case Void:	//	value is void/null, returns SizeMax
				return Integer.MAX_VALUE;
			}
		}

		private void push(double v) {
			RpnValue[] data;
			int size;
			data = m_data;
			if ((size = m_size) == data.length)
				data = m_data = Arrays.copyOf(data, size * 2);
			data[size] = new RpnValue(v);
			m_size = size + 1;
		}
		private void push(String v) {
			RpnValue[] data;
			int size;
			data = m_data;
			if ((size = m_size) == data.length)
				data = m_data = Arrays.copyOf(data, size * 2);
			data[size] = new RpnValue(v);
			m_size = size + 1;
		}

		private void dup(int argc) {
			push(m_data[m_size - argc]);
		}
		private void swap(int argc) {
			RpnValue tmp, a, b;
			RpnValue[] data;
			data = m_data;
			a = data[m_size - 1];
			b = data[m_size - argc];
			tmp = b;
			data[m_size - argc] = a;
			data[m_size - 1] = tmp;
		}

		//	Fields

		private RpnValue[] m_data;
		private int m_size;
	}

	private Stack m_stack = new Stack();
	private Frame m_frame;	//	current/active stack frame
	private int m_nestedFrames;
	private RpnParamSet m_paramSet;
	private RpnExternFuncs m_externFuncs;
	private String m_exprName = "";

	//	Constants:
	private static final double M_E = 2.718281828459045;
	private static final double M_PI = 3.141592653589793;
	private static final double M_1_PI = 0.3183098861837907;
	private static final double M_2PI = 6.283185307179586;
	private static final double M_2_PI = 0.6366197723675814;
	private static final double M_2_SQRTPI = 2.0 / Math.sqrt(M_PI);
	private static final double M_LN10 = Math.log(10.0);
	private static final double M_LN2 = Math.log(2.0);
	private static final double M_LOG10E = Math.log10(M_E);
	private static final double M_LOG2E = M_LOG10E / Math.log10(2.0);
	private static final double M_PI_2 = 1.5707963267948966;
	private static final double M_PI_4 = 0.7853981633974483;
	private static final double M_SQRT2 = Math.sqrt(2.0);
	private static final double M_SQRT1_2 = 1.0 / M_SQRT2;

}
