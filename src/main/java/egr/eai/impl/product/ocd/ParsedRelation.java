/*
 * Base for relations whose code is tokenized and fed to an AbapParser, which calls back into this
 * object to build property references, function calls and table statements and to report
 * acceptance, failure or syntax errors. parse only does work while m_parserState is Undefined, so
 * later calls reuse the recorded outcome or rethrow the stored error. Subclasses supply the parser
 * start token and reset, and decide through isConstraint, isClassVar and isPropVar which
 * references are allowed. syntaxError reads the tokenizer, which exists only while parse runs.
 */
package egr.eai.impl.product.ocd;

import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.impl.product.ocd.ParserTypes.Column;
import egr.eai.impl.product.ocd.ParserTypes.ColumnMode;
import egr.eai.impl.product.ocd.ParserTypes.Expr;
import egr.eai.impl.product.ocd.ParserTypes.ExprType;
import egr.eai.impl.product.ocd.ParserTypes.FuncId;
import egr.eai.impl.product.ocd.ParserTypes.PropRef;
import egr.eai.impl.product.ocd.ParserTypes.PropRefType;
import egr.eai.impl.product.ocd.ParserTypes.Table;
import egr.eai.impl.product.ocd.ParserTypes.TableStmt;
import egr.eai.product.PropId;
import egr.eai.product.ocd.DataAccessException;
import egr.eai.product.ocd.OCDParseException;
import egr.eai.util.Logger;
import egr.generic.IntHolder;
import egr.generic.ObjectHolder;
import egr.generic.Strings;

import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

abstract class ParsedRelation
{
	ParsedRelation (OCDRelation rel)
	{
		m_rel = rel;
		m_prodDb = m_rel.getProductDb ();
		m_parserState = ParserState.Undefined;
		m_errorMessage = "";
		m_errorLocation = Collections.emptyList ();
	}

	final IApplication getApp ()
	{
		return m_prodDb.getApp ();
	}

	final ILogger log ()
	{
		return Logger.get (getApp (), LOG_FACILITY.get ());
	}

	final OCDProductDb getProductDb ()
	{
		return m_prodDb;
	}

	final OCDRelation getRelation ()
	{
		return m_rel;
	}

	final String getName ()
	{
		return m_rel.getName ();
	}

	/**
	 * Tokens, including the final 0 for end of input, are pushed into the parser until end of
	 * input or until a callback sets Failure. A thrown OCDParseException is stored as Failure.
	 * Afterwards InProcess drops back to Undefined so a later call tries again, and any state but
	 * Accept triggers reset. Failure is kept, so later calls rethrow the same message and location
	 * without parsing again.
	 */
	final synchronized void parse () throws OCDParseException, DataAccessException
	{
		if (m_parserState == ParserState.Undefined) {
			m_tokenizer = new Tokenizer (m_prodDb, m_rel.getCode ());
			AbapParser parser = new AbapParser ();
			m_parserState = ParserState.InProcess;
			if (Constants.OCD_REL_DEBUG >= 9)
				parser.trace (new OutputStreamWriter (System.err), "AbapParser: ");
			parser.parse (prepareParser (), 0, this);
			try {
				ObjectHolder<Object> value = new ObjectHolder<Object> ();
				for (;;) {
					final int token = m_tokenizer.getNextToken (value);
					parser.parse (token, value.value, this);
					if (token == 0)			// EOF?
						break;
					if (m_parserState == ParserState.Failure)
						break;			// Error
				}
			}
			catch (OCDParseException ex) {
				m_errorMessage = ex.getMessage ();
				m_errorLocation = ex.getErrorLocation ();
				m_parserState = ParserState.Failure;
			}
			finally {
				if (m_parserState == ParserState.InProcess)
					m_parserState = ParserState.Undefined;
				if (m_parserState != ParserState.Accept)
					reset ();
			}
			m_tokenizer = null;
		}
		if (m_parserState == ParserState.Failure) {
			OCDParseException ex = new OCDParseException (m_errorMessage);
			ex.setErrorLocation (m_errorLocation);
			throw ex;
		}
		// If the token stream ended without the parser calling parseAccept, the state is back at
		// Undefined and this error is raised.
		if (m_parserState != ParserState.Accept)
			throw new OCDParseException ("invalid parser state: %s", m_parserState);
	}

	boolean isConstraint ()
	{
		return false;
	}

	String resolveClassVar (String clsVar, List<String> classes)
	{
		return null;
	}

	PropId resolvePropertyVar (String varName, List<String> classes)
	{
		return null;
	}

	/**
	 * Records a message naming the relation and package and, when the tokenizer can locate the
	 * last token, a two-line location: that token's line and a caret line padded from the column
	 * in res so the caret sits under it. It does not change m_parserState.
	 */
	final void syntaxError ()
	{
		m_errorMessage = String.format (
			"syntax error in relation '%s' of '%s'",
			getName (), m_prodDb.getPackageId ());
		if (Constants.OCD_REL_DEBUG != 0)
			log ().info (m_errorMessage);
		IntHolder res = new IntHolder ();
		String pos = m_tokenizer.getLastTokenInfo (res);
		if (pos != null) {
			String posIndicator = String.valueOf (Strings.gSingleCharSeq (res.value, ' ')) + "^---- error found here";
			ArrayList<String> errorLocation = new ArrayList<String> (2);
			errorLocation.add (pos);
			errorLocation.add (posIndicator);
			if (Constants.OCD_REL_DEBUG != 0) {
				log ().info (pos);
				log ().info (posIndicator);
			}
			m_errorLocation = Collections.unmodifiableList (errorLocation);
		}
		m_syntaxError = true;
	}

	final void parseAccept ()
	{
		m_parserState = ParserState.Accept;
	}

	final void parseFailure ()
	{
		m_parserState = ParserState.Failure;
	}

	final void invalidInference (String propName)
	{
		log ().warn (
			"'%s' in INFERENCES part of relation '%s' in '%s' is not declared within OBJECTS",
			propName, getName (), m_prodDb.getPackageId ());
	}

	/**
	 * Object references are rejected in constraints and need a qualifier AbapScope knows. PropVar
	 * and ClassVarProp fall back to plain name references when isPropVar or isClassVar does not
	 * recognise the name; the base versions of those throw, so a subclass producing these kinds
	 * must override them.
	 */
	final PropRef createPropRef (PropRefType type, String qualifier, String propName)
		throws OCDParseException
	{
		switch (type) {
			case PropName:
				return PropRef.newPropName (propName);
			case ObjectProp: {
				if (isConstraint ())
					throw new OCDParseException ("invalid property reference in constraint: %s.%s", qualifier, propName);
				AbapScope scope = AbapScope.fromString (qualifier);
				if (scope == AbapScope.Undefined)
					throw new OCDParseException ("invalid reference to object variable: %s.%s", qualifier, propName);
				// With SAP relation coding, a SELF reference to the variable named by
				// getVarCondVar is renamed to $VARCOND.
				if (m_prodDb.usesSAPRelCoding () && scope == AbapScope.Self && propName.equals (m_prodDb.getVarCondVar ()))
					propName = "$VARCOND";
				return PropRef.newObjectProp (scope, propName);
			}
			case ClassNameProp:
				return PropRef.newClassNameProp (qualifier, propName);
			case PropVar:
				if (isPropVar (propName))
					return PropRef.newPropVar (propName);
				else
					return PropRef.newPropName (propName);
			case ClassVarProp:
				if (isClassVar (qualifier))
					return PropRef.newClassVarProp (qualifier, propName);
				else
					return PropRef.newClassNameProp (qualifier, propName);
		}
		throw new OCDParseException ("ParsedRelation.createPropRef(): internal error");
	}

	/**
	 * Arguments arrive as a chain in which expr(0) is the argument and expr(1) the next link; the
	 * chain is counted, then copied into the array from the end, so a chain x, y, z yields args
	 * [z, y, x]. Names must match the upper-case keys of s_funcIds exactly.
	 */
	final Expr createFunctionExpr (String name, Expr firstArg) throws OCDParseException
	{
		FuncId func = s_funcIds.get (name);
		if (func == null)
			throw new OCDParseException ("undefined function %s()", name);
		int len = 0;
		Expr argex = firstArg;
		while (argex != null) {
			++len;
			argex = argex.expr (1);
		}
		Expr[] args = new Expr[len];
		argex = firstArg;
		while (argex != null) {
			args[--len] = argex.expr (0);
			argex = argex.expr (1);
		}
		return new Expr (ExprType.Func, func, args);
	}

	/**
	 * If any column carries IN or OUT, unmarked non-constant columns inherit the last mode seen,
	 * e.g. (a IN, b, c OUT, d) gives b In and d Out. Otherwise key columns listed in the product
	 * database become In and the rest Out. Constant columns never get a mode.
	 */
	final TableStmt createTableStmt (Table table) throws OCDParseException, DataAccessException
	{
		boolean defaultControl = true;
		int cnt = table.numCols ();
		if (hasInOrOut (table)) {	// Super-explicit mode?
			defaultControl = false;
			ColumnMode mode = ColumnMode.Undefined;
			for (int i = 0; i < cnt; ++i) {
				Column col = table.column (i);
				if (col.constExpr () == null) {
					if (col.mode () != ColumnMode.Undefined) {
						mode = col.mode ();
					}
					else {
						// The first non-constant column must set the mode, since there is nothing
						// yet to inherit.
						if (mode == ColumnMode.Undefined)
							throw new OCDParseException ("first column must have IN or OUT");
						col.setMode (mode);
					}
				}
			}
		}
		else {						// Explicit key columns specified?
			List<String> keyList = m_prodDb.getTableKeys (table.name ());
			if (!keyList.isEmpty ()) {
				defaultControl = false;
				for (int i = 0; i < cnt; ++i) {
					Column col = table.column (i);
					if (col.constExpr () == null) {
						if (keyList.indexOf (table.colName (i)) != -1)
							col.setMode (ColumnMode.In);
						else
							col.setMode (ColumnMode.Out);
					}
				}
			}
		}
		// Default control stays only if no column, or every non-constant column, is a SELF object
		// property. In a mixed case, e.g. 3 columns with 1 constant, 1 SELF and 1 other, selfCnt 1
		// differs from 2, so SELF columns become Out and the others In.
		if (defaultControl) {
			int selfCnt = 0;
			int constCnt = 0;
			for (int i = 0; i < cnt; ++i) {
				Column col = table.column (i);
				if (col.constExpr () != null)
					++constCnt;
				else {
					PropRef propRef = col.propRef ();
					if (propRef.type () == PropRefType.ObjectProp && propRef.scope () == AbapScope.Self)
						++selfCnt;
				}
			}
			defaultControl = selfCnt == 0 || selfCnt == cnt - constCnt;
			if (!defaultControl) {
				for (int i = 0; i < cnt; ++i) {
					Column col = table.column (i);
					if (col.constExpr () == null) {
						PropRef propRef = col.propRef ();
						if (propRef.type () == PropRefType.ObjectProp && propRef.scope () == AbapScope.Self)
							col.setMode (ColumnMode.Out);
						else
							col.setMode (ColumnMode.In);
					}
				}
			}
		}
		return new TableStmt (table, defaultControl);
	}

	/**
	 * Columns arrive linked through next; they are counted and filled from the end, so the array
	 * order is the reverse of the chain, and the table name is stored lower-cased.
	 */
	final Table createTable (String tabName, Column firstCol)
	{
		int cnt = 0;
		for (Column col = firstCol; col != null; col = col.next)
			++cnt;
		String[] colNames = new String[cnt];
		Column[] cols = new Column[cnt];
		for (Column col = firstCol; col != null; col = col.next) {
			--cnt;
			colNames[cnt] = col.name ();
			cols[cnt] = col;
		}
		return new Table (Strings.gToLower (tabName), colNames, cols);
	}

	protected abstract void reset ();

	protected abstract int prepareParser ();

	protected boolean isClassVar (String arg)
	{
		throw new RuntimeException (String.format (
			"isClassVar() shouldn't be called for an instance of %s",
			getClass ().getName ()));
	}

	protected boolean isPropVar (String arg)
	{
		throw new RuntimeException (
			String.format ("isPropVar() shouldn't be called for an instance of %s",
						   getClass ().getName ()));
	}

	private boolean hasInOrOut (Table table)
	{
		for (int i = 0, cnt = table.numCols (); i < cnt; ++i)
			if (table.column (i).mode () != ColumnMode.Undefined)
				return true;
		return false;
	}

	private enum ParserState
	{
		Undefined, InProcess, Accept, Failure
	}

	private final OCDRelation m_rel;
	private final OCDProductDb m_prodDb;
	private Tokenizer m_tokenizer;
	private ParserState m_parserState;
	private boolean m_syntaxError;
	private String m_errorMessage;
	private List<String> m_errorLocation;

	/**
	 * LN, ARCSIN, ARCCOS, ARCTAN and FABS are aliases that share the FuncId of LOG, ASIN, ACOS,
	 * ATAN and ABS.
	 */
	private static final HashMap<String,FuncId> s_funcIds;

	static {
		s_funcIds = new HashMap<String,FuncId> ();
		s_funcIds.put ("ABS", FuncId.Abs);
		s_funcIds.put ("SIGN", FuncId.Sign);
		s_funcIds.put ("CEIL", FuncId.Ceil);
		s_funcIds.put ("FLOOR", FuncId.Floor);
		s_funcIds.put ("TRUNC", FuncId.Trunc);
		s_funcIds.put ("FRAC", FuncId.Frac);
		s_funcIds.put ("ACOS", FuncId.ACos);
		s_funcIds.put ("ASIN", FuncId.ASin);
		s_funcIds.put ("ATAN", FuncId.ATan);
		s_funcIds.put ("COS", FuncId.Cos);
		s_funcIds.put ("SIN", FuncId.Sin);
		s_funcIds.put ("TAN", FuncId.Tan);
		s_funcIds.put ("COSH", FuncId.Cosh);
		s_funcIds.put ("SINH", FuncId.Sinh);
		s_funcIds.put ("TANH", FuncId.Tanh);
		s_funcIds.put ("EXP", FuncId.Exp);
		s_funcIds.put ("LOG", FuncId.Log);
		s_funcIds.put ("LOG10", FuncId.Log10);
		s_funcIds.put ("SQRT", FuncId.Sqrt);
		s_funcIds.put ("LN", FuncId.Log);
		s_funcIds.put ("ARCSIN", FuncId.ASin);
		s_funcIds.put ("ARCCOS", FuncId.ACos);
		s_funcIds.put ("ARCTAN", FuncId.ATan);
		s_funcIds.put ("POW", FuncId.Pow);
		s_funcIds.put ("FABS", FuncId.Abs);
		s_funcIds.put ("STRING", FuncId.String);
		s_funcIds.put ("SUBSTR", FuncId.SubStr);
	}
}
