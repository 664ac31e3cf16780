/*
 * Holds the node types a parser builds: expression trees (Expr) that refer to properties through
 * PropRef, statements (Stmt subclasses) that an Action wraps with an optional condition, lookup
 * tables made of columns, and declaration and restriction records. Type, Column, Action,
 * Inference, PropDecl, ObjDecl and Restriction carry a package-visible next field, so callers
 * chain them into singly linked lists. ObjDecl reverses the chains it receives, and the
 * two-operand Expr constructor reverses the chain behind an In operator. Accessors assert the node
 * kind, so with assertions enabled, reading the wrong slot fails at once. Without assertions, a
 * wrong cast can throw ClassCastException.
 */
package egr.eai.impl.product.ocd;

import egr.epr.ieee754.Decimal64;

@SuppressWarnings("ClassTooDeepInInheritanceTree")
final class ParserTypes {
    /**
     * Serves only as a namespace for the nested types and is never instantiated.
     */
    private ParserTypes(){}

    /**
     * Keep the declaration order; the comment below marks it as relied upon, so moving constants
     * could change ordinals that other code depends on.
     */
    enum PropRefType {
	// attention: assumed order
	Undefined,
	PropName,
	ObjectProp,
	ClassNameProp,
	PropVar,
	ClassVarProp
    }

    /**
     * Each constant carries a display label that toString returns instead of the constant name.
     * The labels are not unique keys: Div and IDiv both contain DIV, and Minus, Neg and Range all
     * start with '-', so a label cannot be mapped back to one constant.
     */
    enum ExprType {
	Undefined("???"),
	Or("OR"),
	And("AND"),
	Not("NOT"),

	EQ("EQ"),
	NE("NE"),
	LT("LT"),
	LE("LE"),
	GE("GE"),
	GT("GT"),
	Between("BETWEEN"),

	Specified("SPECIFIED"),
	TypeOf("TYPE_OF"),
	Table("TABLE"),

	Plus("+ (PLUS)"),
	Minus("- (MINUS)"),
	Mul("* (MUL)"),
	Div("/ (DIV)"),
	IMod("MOD"),
	IDiv("DIV"),
	Power("** (POWER)"),
	Neg("- (NEG)"),
	Func("FUNC"),
	Arg("ARG"),

	In("IN"),
	Range("- (RANGE)"),
	Boundary_LT("BOUNDARY_LT"),
	Boundary_LE("BOUNDARY_LE"),
	Boundary_GE("BOUNDARY_GE"),
	Boundary_GT("BOUNDARY_GT"),

	PropRef("PROP_REF"),
	Boolean("BOOLEAN"),
	String("STRING"),
	Number("NUMBER");

	private final String m_str;

	ExprType(String str) {
	    m_str = str;
	}

	@Override
	public String toString() {
	    return m_str;
	}
    } // ExprType

    /**
     * Each function carries its display label and the PropValue types of its arguments, in order.
     * The argument count is simply how many types were given. For example, SubStr lists String,
     * Number, Number, so argumentCount() is 3 and argumentType(0) is String. Undefined lists none
     * and reports 0.
     */
    enum FuncId {
	Undefined("???"),

	Abs("ABS()", PropValue.Type.Number),
	Sign("SIGN()", PropValue.Type.Number),
	Ceil("CEIL()", PropValue.Type.Number),
	Floor("FLOOR()", PropValue.Type.Number),
	Trunc("TRUNC()", PropValue.Type.Number),
	Frac("FRAC()", PropValue.Type.Number),

	ACos("ACOS()", PropValue.Type.Number),
	ASin("ASIN()", PropValue.Type.Number),
	ATan("ATAN()", PropValue.Type.Number),
	Cos("COS()", PropValue.Type.Number),
	Sin("SIN()", PropValue.Type.Number),
	Tan("TAN()", PropValue.Type.Number),
	Cosh("COSH()", PropValue.Type.Number),
	Sinh("SINH()", PropValue.Type.Number),
	Tanh("TANH()", PropValue.Type.Number),

	Exp("EXP()", PropValue.Type.Number),
	Log("LOG()", PropValue.Type.Number),
	Log10("LOG10()", PropValue.Type.Number),
	Sqrt("SQRT()", PropValue.Type.Number),
	Pow("POW()", PropValue.Type.Number, PropValue.Type.Number),

	/**
	 * Takes one Number argument; no result type is stored for any function.
	 */
	String("STRING()", PropValue.Type.Number),
	SubStr("SUBSTR()", PropValue.Type.String, PropValue.Type.Number, PropValue.Type.Number);

	private final String m_str;
	private final PropValue.Type[] m_argTypes;

	/**
	 * The varargs array is kept as passed, so m_argTypes is never null; with no types given it is
	 * empty.
	 */
	FuncId(String str, PropValue.Type... args) {
	    m_str = str;
	    m_argTypes = args;
	}

	@Override
	public String toString() {
	    return m_str;
	}

	public int argumentCount() {
	    return m_argTypes.length;
	}

	/**
	 * Throws ArrayIndexOutOfBoundsException for idx outside 0 to argumentCount() - 1.
	 */
	public PropValue.Type argumentType(int idx) {
	    return m_argTypes[idx];
	}
    } // FuncId

    /**
     * Columns built without a mode start as Undefined and receive In or Out later through
     * Column.setMode.
     */
    enum ColumnMode {
	Undefined,
	In,
	Out
    } // ColumnMode

    /**
     * One constant per Stmt subclass below; each subclass passes its own constant to the Stmt
     * constructor.
     */
    enum StmtType {
	Compute,
	SetDefault,
	DelDefault,
	SetPriceFactor,
	Table,
	PFunction
    }

//--- classes --------------------------------------------------------------------------------

    static final class PropRef {
	/**
	 * Works as a tagged union in which m_type decides how the other two fields are read.
	 * ObjectProp stores an AbapScope in m_scopeOrClass, ClassNameProp stores a class name,
	 * ClassVarProp stores a variable name, and PropName and PropVar leave it null. m_prop is a
	 * property name except for PropVar, where it holds the variable name.
	 */
	private final PropRefType m_type;
	private final Object m_scopeOrClass;
	private final String m_prop;

	/**
	 * Private, so every instance comes from a factory that pairs the right kind with the right
	 * payload.
	 */
	private PropRef(PropRefType type, Object oc, String prop) {
	    m_type = type;
	    m_scopeOrClass = oc;
	    m_prop = prop;
	}

	static PropRef newPropName(String prop) {
	    assert prop != null;
	    return new PropRef(PropRefType.PropName, null, prop);
	}

	static PropRef newObjectProp(AbapScope scope, String prop) {
	    assert scope != null;
	    assert prop != null;
	    return new PropRef(PropRefType.ObjectProp, scope, prop);
	}

	static PropRef newClassNameProp(String cls, String prop) {
	    assert cls != null;
	    assert prop != null;
	    return new PropRef(PropRefType.ClassNameProp, cls, prop);
	}

	static PropRef newPropVar(String var) {
	    assert var != null;
	    return new PropRef(PropRefType.PropVar, null, var);
	}

	static PropRef newClassVarProp(String var, String prop) {
	    assert var != null;
	    assert prop != null;
	    return new PropRef(PropRefType.ClassVarProp, var, prop);
	}

	PropRefType type() {
	    return m_type;
	}

	/**
	 * Without assertions, the cast throws ClassCastException for ClassNameProp or ClassVarProp,
	 * and returns null for PropName or PropVar.
	 */
	AbapScope scope() {
	    assert m_type == PropRefType.ObjectProp;
	    return (AbapScope)m_scopeOrClass;
	}

	String className() {
	    assert m_type == PropRefType.ClassNameProp;
	    return (String)m_scopeOrClass;
	}

	String classVar() {
	    assert m_type == PropRefType.ClassVarProp;
	    return (String)m_scopeOrClass;
	}

	/**
	 * Valid for every kind except PropVar, whose m_prop is a variable name read through propVar().
	 */
	String propName() {
	    assert m_type != PropRefType.PropVar;
	    return m_prop;
	}

	String propVar() {
	    assert m_type == PropRefType.PropVar;
	    return m_prop;
	}
    } // PropRef

    /**
     * One entry in a linked chain of type names; ObjDecl turns such a chain into an array.
     */
    static final class Type {
	Type next;
	private final String m_typeName;

	Type(String typeName) {
	    assert typeName != null;
	    m_typeName = typeName;
	}

	String typeName() {
	    return m_typeName;
	}
    } // Type

    /**
     * Expression tree node in which m_type tells how the Object slots of m_ops are read. Leaves
     * hold a PropValue, a Boolean, a PropRef, a scope plus a class name, or a Table. Func holds
     * its FuncId in slot 0 and its arguments from slot 1 on. Other kinds hold one to three child
     * Exprs.
     */
    static final class Expr {
	private final ExprType m_type;
	/**
	 * Its length is fixed at construction; opCnt() reports it, and for Func it is the argument
	 * count plus one.
	 */
	private final Object[] m_ops;

	// leaves

	Expr(String str) {
	    m_type = ExprType.String;
	    m_ops = new Object[]{ PropValue.valueOf(str, false) };
	}

	Expr(Decimal64 val) {
	    m_type = ExprType.Number;
	    m_ops = new Object[]{ PropValue.valueOf(val) };
	}

	/**
	 * A Boolean leaf keeps the boxed value itself rather than a PropValue, so it is read with
	 * booleanValue(), not value().
	 */
	Expr(Boolean b) {
	    m_type = ExprType.Boolean;
	    m_ops = new Object[]{ b };
	}

	Expr(ExprType type, PropRef prop) {
	    // The same payload shape serves both a plain property reference and a SPECIFIED test on
	    // that property.
	    assert (type == ExprType.PropRef) || (type == ExprType.Specified);
	    assert prop != null;

	    m_type = type;
	    m_ops = new Object[]{ prop };
	}

	/**
	 * Slot 0 holds the scope and slot 1 the class name, read back through scope() and propClass().
	 */
	Expr(ExprType type, AbapScope scope, String cls) {
	    assert type == ExprType.TypeOf;
	    assert scope != null;
	    assert cls != null;

	    m_type = type;
	    m_ops = new Object[]{ scope, cls };
	}

	Expr(ExprType type, Table table) {
	    assert type == ExprType.Table;
	    assert table != null;

	    m_type = type;
	    m_ops = new Object[]{ table };
	}

	// general

	Expr(ExprType type, FuncId func, Expr[] args) {
	    // Slot 0 holds the FuncId and the arguments follow in order, so argument i is expr(i + 1).
	    // For example, SUBSTR with three arguments gives opCnt() of 4. A null args array throws
	    // NullPointerException.
	    assert type == ExprType.Func;

	    m_type = type;

	    int argCnt = args.length;
	    m_ops = new Object[argCnt + 1];
	    m_ops[0] = func;
	    System.arraycopy(args, 0, m_ops, 1, argCnt);
	}

	/**
	 * Accepts any non-null type; the single child is read as expr(0).
	 */
	Expr(ExprType type, Expr op) {
	    assert type != null;
	    assert op != null;

	    m_type = type;
	    m_ops = new Object[]{ op };
	}

	Expr(ExprType type, Expr op1, Expr op2) {
	    assert type != null;
	    assert op1 != null;
	    // Only an Arg node may omit its second operand, so a chain of nodes linked through slot 1
	    // can end in null.
	    assert (op2 != null) || (type == ExprType.Arg);

	    // for plain args use original order;
	    // for 'in' reverse order

	    if (type == ExprType.In) {
		// Walks the nodes linked through slot 1 of op2 and reverses them in place by relinking
		// each slot 1. For example, c -> b -> a becomes a -> b -> c. The nodes themselves are
		// mutated, so any other holder of them sees the new links.
		Expr first = null;
		Expr other = op2;
		while ( other != null ) {
		    Expr expr = other;
		    other = expr.expr(1);
		    expr.setExpr(1, first);
		    first = expr;
		}
		op2 = first;
	    }

	    m_type = type;
	    m_ops = new Object[]{ op1, op2 };
	}

	Expr(ExprType type, Expr op1, Expr op2, Expr op3) {
	    assert type != null;
	    assert op1 != null;
	    assert op2 != null;
	    assert op3 != null;

	    m_type = type;
	    m_ops = new Object[]{ op1, op2, op3 };
	}

	ExprType type() {
	    return m_type;
	}

	int opCnt() {
	    return m_ops.length;
	}

	PropValue value() {
	    // Only String and Number leaves carry a PropValue; Boolean leaves hold a Boolean instead.
	    assert (m_type == ExprType.String) || (m_type == ExprType.Number);
	    return (PropValue)m_ops[0];
	}

	Boolean booleanValue() {
	    assert m_type == ExprType.Boolean;
	    return (Boolean)m_ops[0];
	}

	PropRef propRef() {
	    assert (m_type == ExprType.PropRef) || (m_type == ExprType.Specified);
	    return (PropRef)m_ops[0];
	}

	AbapScope scope() {
	    assert m_type == ExprType.TypeOf;
	    return (AbapScope)m_ops[0];
	}

	String propClass() {
	    assert m_type == ExprType.TypeOf;
	    return (String)m_ops[1];
	}

	Table table() {
	    assert m_type == ExprType.Table;
	    return (Table)m_ops[0];
	}

	FuncId funcId() {
	    assert m_type == ExprType.Func;
	    return (FuncId)m_ops[0];
	}

	/**
	 * Performs no kind check. For slots holding non-Expr payloads such as a FuncId, PropRef,
	 * scope, Table or PropValue, the cast throws ClassCastException. Slot 1 of the last node in an
	 * Arg chain may be null.
	 */
	Expr expr(int idx) {
	    return (Expr)m_ops[idx];
	}

	/**
	 * Used by the In constructor to relink chain nodes; it is the only way an Expr changes after
	 * construction.
	 */
	void setExpr(int idx, Expr expr) {
	    m_ops[idx] = expr;
	}
    } // Expr

//--------------------------------------------------------------------------------------------

    abstract static class Stmt {
	/**
	 * Each subclass passes its own constant, so type() tells which subclass to downcast to.
	 */
	final StmtType m_type;

	Stmt(StmtType type) {
	    assert type != null;
	    m_type = type;
	}

	StmtType type() {
	    return m_type;
	}
    } // Stmt

    static final class ComputeStmt extends Stmt {
	private final PropRef m_propRef;
	private final Expr m_valueExpr;

	ComputeStmt(PropRef propRef, Expr valueExpr) {
	    super(StmtType.Compute);
	    assert propRef != null;
	    assert valueExpr != null;
	    m_propRef = propRef;
	    m_valueExpr = valueExpr;
	}

	PropRef propRef() {
	    return m_propRef;
	}

	Expr valueExpr() {
	    return m_valueExpr;
	}
    } // ComputeStmt

    /**
     * Same shape as ComputeStmt; only the StmtType differs.
     */
    static final class SetDefaultStmt extends Stmt {
	private final PropRef m_propRef;
	private final Expr m_valueExpr;

	SetDefaultStmt(PropRef propRef, Expr valueExpr) {
	    super(StmtType.SetDefault);
	    assert propRef != null;
	    assert valueExpr != null;
	    m_propRef = propRef;
	    m_valueExpr = valueExpr;
	}

	PropRef propRef() {
	    return m_propRef;
	}

	Expr valueExpr() {
	    return m_valueExpr;
	}
    } // SetDefaultStmt

    /**
     * Same shape as ComputeStmt and SetDefaultStmt; only the StmtType differs.
     */
    static final class DelDefaultStmt extends Stmt {
	private final PropRef m_propRef;
	private final Expr m_valueExpr;

	DelDefaultStmt(PropRef propRef, Expr valueExpr) {
	    super(StmtType.DelDefault);
	    assert propRef != null;
	    assert valueExpr != null;
	    m_propRef = propRef;
	    m_valueExpr = valueExpr;
	}

	PropRef propRef() {
	    return m_propRef;
	}

	Expr valueExpr() {
	    return m_valueExpr;
	}
    } // DelDefaultStmt

    static final class SetPriceFactorStmt extends Stmt {
	private Expr m_varCondExpr;
	private Expr m_priceFactorExpr;

	SetPriceFactorStmt(Expr varCondExpr, Expr priceFactorExpr) {
	    super(StmtType.SetPriceFactor);
	    assert varCondExpr != null;
	    assert priceFactorExpr != null;
	    m_varCondExpr = varCondExpr;
	    m_priceFactorExpr = priceFactorExpr;
	}

	Expr varCondExpr() {
	    return m_varCondExpr;
	}

	Expr priceFactorExpr() {
	    return m_priceFactorExpr;
	}
    } // SetPriceFactorStmt

    /**
     * A column is either constant, holding constExpr with propRef null, or variable, holding
     * propRef with constExpr null. Each constructor sets exactly one of the two.
     */
    static final class Column {
	/**
	 * Links columns into a chain; Table itself stores them as an array.
	 */
	Column next;

	private final String m_name;
	private final Expr m_constExpr;
	private final PropRef m_propRef;
	private ColumnMode m_mode;

	Column(String name, Expr constExpr) {
	    assert name != null;
	    assert constExpr != null;

	    m_name = name;
	    m_constExpr = constExpr;
	    m_propRef = null;
	    m_mode = ColumnMode.Undefined; // mode is determined later
	}

	Column(String name, PropRef propRef) {
	    assert name != null;
	    assert propRef != null;

	    m_name = name;
	    m_constExpr = null;
	    m_propRef = propRef;
	    m_mode = ColumnMode.Undefined; // mode is determined later
	}

	/**
	 * Variable column whose mode is already known when it is built.
	 */
	Column(String name, PropRef propRef, ColumnMode mode) {
	    assert name != null;
	    assert propRef != null;
	    assert mode != null;

	    m_name = name;
	    m_constExpr = null;
	    m_propRef = propRef;
	    m_mode = mode;
	}

	String name() {
	    return m_name;
	}

	// const column

	Expr constExpr() {
	    return m_constExpr;
	}

	// variable column

	PropRef propRef() {
	    return m_propRef;
	}

	ColumnMode mode() {
	    return m_mode;
	}

	/**
	 * Besides next, this is the only mutable state of a column; the mode can never be set back to
	 * null.
	 */
	void setMode(ColumnMode mode) {
	    assert mode != null;
	    m_mode = mode;
	}
    } // Column

    /**
     * Column names are kept in an array parallel to the columns. The constructor asserts equal
     * lengths, so colName(i) and column(i) describe the same column for any i below numCols().
     * Both arrays are stored as passed, without copying.
     */
    static final class Table {
	private final String m_name;
	private final String[] m_colNames;
	private final Column[] m_columns;

	Table(String name, String[] colNames, Column[] columns) {
	    assert name != null;
	    assert colNames != null;
	    assert columns != null;
	    assert colNames.length == columns.length;

	    m_name = name;
	    m_colNames = colNames;
	    m_columns = columns;
	}

	String name() {
	    return m_name;
	}

	int numCols() {
	    return m_columns.length;
	}

	String colName(int i) {
	    return m_colNames[i];
	}

	Column column(int i) {
	    return m_columns[i];
	}
    } // Table

    static final class TableStmt extends Stmt {
	private final Table m_table;
	private final boolean m_dynKeys;

	TableStmt(Table table, boolean dynKeys) {
	    super(StmtType.Table);
	    assert table != null;

	    m_table = table;
	    m_dynKeys = dynKeys;
	}

	Table table() {
	    return m_table;
	}

	/**
	 * Only stored and returned here; the flag has no effect inside this class.
	 */
	boolean dynKeys() {
	    return m_dynKeys;
	}
    } // TableStmt

    static final class PFunctionStmt extends Stmt {
	private final String m_funcName;
	private final Expr m_args;

	/**
	 * Unlike funcName, args has no assertion and may be null, so readers must handle a missing
	 * argument expression.
	 */
	PFunctionStmt(String funcName, Expr args) {
	    super(StmtType.PFunction);
	    assert funcName != null;
	    m_funcName = funcName;
	    m_args = args;
	}

	String funcName() {
	    return m_funcName;
	}

	Expr args() {
	    return m_args;
	}
    } // PFunctionStmt

    static final class Action {
	Action next;

	private final Stmt m_stmt;
	private final Expr m_condition;

	/**
	 * condExpr has no assertion, so condition() may return null; actions are chained through next.
	 */
	Action(Stmt stmt, Expr condExpr) {
	    assert stmt != null;
	    m_stmt = stmt;
	    m_condition = condExpr;
	}

	Stmt stmt() {
	    return m_stmt;
	}

	Expr condition() {
	    return m_condition;
	}
    } // Action

    static final class Inference {
	Inference next;
	private final PropRef m_propRef;

	/**
	 * Linked list node carrying a single non-null PropRef.
	 */
	Inference(PropRef propRef) {
	    assert propRef != null;
	    m_propRef = propRef;
	}

	PropRef propRef() {
	    return m_propRef;
	}
    } // Inference

    static final class PropDecl { // linked list
	PropDecl next;

	private final String m_varName;
	private final String m_propName;

	/**
	 * Pairs a variable name with a property name, both asserted non-null.
	 */
	PropDecl(String varName, String propName) {
	    assert varName != null;
	    assert propName != null;
	    m_varName = varName;
	    m_propName = propName;
	}

	String varName() {
	    return m_varName;
	}

	String propName() {
	    return m_propName;
	}
    } // PropDecl

    static final class ObjDecl {
	ObjDecl next;

	private final String m_varName;
	private final String[] m_propClasses;
	private final PropDecl m_propDecls;

	/**
	 * Both incoming chains are reversed. The Type chain is counted first to size the array, then
	 * filled from the end, so a chain T3 -> T2 -> T1 gives m_propClasses {T1, T2, T3}. The
	 * PropDecl chain is reversed in place by rewriting each node's next, so the caller's former
	 * head becomes the tail.
	 */
	ObjDecl(String varName, Type propClass, PropDecl propDecls) {
	    int count;
	    PropDecl decl, next, prev;
	    Type type;

	    assert varName != null;
	    assert propClass != null;
	    assert propDecls != null;

	    m_varName = varName;

	    // reverse prop class list

	    for (count = 0, type = propClass; type != null; type = type.next)
		count++;
	    m_propClasses = new String[count];
	    for (type = propClass; type != null; type = type.next)
		m_propClasses[--count] = type.typeName();

	    // reverse prop decl list

	    for (decl = propDecls, prev = null; decl != null; decl = next) {
		next = decl.next;
		decl.next = prev;
		prev = decl;
	    }
	    // When the loop ends, prev points to the old tail, which is now the head.
	    m_propDecls = prev;
	}

	String varName() {
	    return m_varName;
	}

	int numPropClasses() {
	    return m_propClasses.length;
	}

	String propClass(int i) {
	    return m_propClasses[i];
	}

	PropDecl propDecls() {
	    return m_propDecls;
	}
    } // ObjDecl

    static final class Restriction {
	Restriction next;

	private final Expr m_condition;
	private final Expr m_expr;
	private final Table m_table;

	/**
	 * A Table expression is unwrapped so that only m_table is set; any other expression goes to
	 * m_expr with m_table null. As a result, exactly one of expr() and table() is non-null. A null
	 * expr throws NullPointerException, while condition may be null.
	 */
	Restriction(Expr expr, Expr condition) {
	    m_condition = condition;

	    if (expr.type() == ExprType.Table) {
		m_expr = null;
		m_table = expr.table();
	    } else {
		m_expr = expr;
		m_table = null;
	    }
	}

	Expr condition() {
	    return m_condition;
	}

	Expr expr() {
	    return m_expr;
	}

	Table table() {
	    return m_table;
	}
    } // Restriction

} // ParserTypes
