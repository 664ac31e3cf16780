package egr.eai.project.store;

import egr.generic.ImmutableList;
import egr.generic.gdr.convert.annotation.GDCType;

import java.util.List;

import javax.xml.bind.annotation.XmlType;

////////////////////////////////////////////////////////////////////////////////////////////////
//                                                                                            //
//                       P R O J E C T  F I L T E R  O P E R A T O R S                        //
//                                                                                            //
////////////////////////////////////////////////////////////////////////////////////////////////

/**
 * {@code PFOperator} represents the set of operators supported by
 * {@link ProjectFilter} AST trees.
 * <p>
 * The following table shows operators including the valid argument types
 * and result type:
 * <pre>
 * Name                  Signature                 Semantics
 * ---------------------------------------------------------------------------------------------------------
 * IsUndefined(.)        T x -> Boolean            True if expression evaluates to <code>null</code>, i.e. undefined.
 * IsDefined(.)          T x -> Boolean            True if expression evaluates to a non-<code>null</code> value, i.e. defined.
 * 
 * Or(., .)              Boolean x Boolean -> Bool Logical OR expression.
 * And(., .)             Boolean x Boolean -> Bool Logical AND expression. 
 * Not(.)                Boolean -> Boolean        Logical NOT expression.
 * Equal(., .)           T x T -> Bool             Logical equality of first and second operand. Operands of type String
 *                                                 support wild card matching ('%' and '_').
 * NotEqual(., .)        T x T -> Bool             Negation of <code>Equal(., .)</code>, uses same wild card matching rules.
 * Distinct(., .)        T x T -> Bool             Like <code>NotEqual(., .)</code>, ignores <code>null</code> values: if one operand
 *                                                 is <code>null</code>, result is <code>true</code> unless other argument is <code>null</code>,
 *                                                 too.
 * NotDistinct(., .)     T x T -> Bool             Logical negation of <code>Distinct(., .)</code>.
 * Less(., .)            T x T -> Bool             Ordered comparions: <code>first &lt; second</code>.
 * LessEqual(., .)       T x T -> Bool             Ordered comparisons: <code>first &le; second</code>.
 * Greater(., .)         T x T -> Bool             Ordered comparisons: <code>first &gt; second</code>.
 * GreaterEqual(., .)    T x T -> Bool             Ordered comparisons <code>first &ge; second</code>.
 * Between(., ., .)      T x T x T -> Boolean      Returns <code>true</code> if first argument in in range of second and
 *                                                 third argument: <code>second &le; first &le; third</code>.
 * NotBetween(., ., .)   T x T x T -> Boolean      Negation of <code>Between(., ., .)</code>.
 * Like(., .)            String x String -> Bool    Wild card matching ('%' and '_').
 * NotLike               String x String -> Bool   Negation of <code>Like(., .)</code>.
 * </pre>
 */

@XmlType(name = "ProjectFilterOperator")
@GDCType(module = "egr.eai.rpc.project.store")

public enum PFOperator {

	/********************************************************************************************
	 *                                      ENUM VALUES
	 ********************************************************************************************/
	
	IsDefined         (1, OperatorTypes.ANY),
	IsUndefined       (1, OperatorTypes.ANY),
	
	/**
	 * These three have no complement, and complement() returns null for them.
	 */
	And               (2, OperatorTypes.BOOLEAN),
	Or                (2, OperatorTypes.BOOLEAN),
	Not               (1, OperatorTypes.BOOLEAN),
	
	Equal             (2, OperatorTypes.EQUALITY_COMPARABLE),
	NotEqual          (2, OperatorTypes.EQUALITY_COMPARABLE),
	Distinct          (2, OperatorTypes.EQUALITY_COMPARABLE),
	NotDistinct       (2, OperatorTypes.EQUALITY_COMPARABLE),
	
	Less              (2, OperatorTypes.COMPARABLE),
	LessEqual         (2, OperatorTypes.COMPARABLE),
	Greater           (2, OperatorTypes.COMPARABLE),
	GreaterEqual      (2, OperatorTypes.COMPARABLE),
	/**
	 * Between and NotBetween are the only operators taking three operands.
	 */
	Between           (3, OperatorTypes.COMPARABLE),
	NotBetween        (3, OperatorTypes.COMPARABLE),
	
	Like              (2, OperatorTypes.STRING),
	NotLike           (2, OperatorTypes.STRING);
	
	private final int  m_arity;
	private final ImmutableList<Class<?>> m_argTypes;

	/********************************************************************************************
	 *                                     CONSTRUCTOR
	 ********************************************************************************************/
	
	private PFOperator(final int arity, final ImmutableList<Class<?>> argTypes)
	{
		// getArgumentTypes() returns this list directly, so all callers share the same
		// ImmutableList.
		m_arity   = arity;
		m_argTypes = argTypes;

	}

	/********************************************************************************************
	 *                                     PUBLIC METHODS
	 ********************************************************************************************/
	
	/**
	 * Returns the number of arguments required by this operator.
	 * 
	 * @return the number of arguments.
	 */
	
	public int getArity( ) { return m_arity; }

	/**
	 * Returns the types of arguments required by this operator.
	 * @return the list of argument types.
	 */
	
	public List<Class<?>> getArgumentTypes() { return m_argTypes; }

	/**
	 * Returns the complement of this operator.
	 * 
	 * @return the complement operator or <code>null</code> if none
	 * 	   exists.
	 */
	
	public PFOperator complement( )
	{
		// Maps each operator to its logical negation, not to the form with swapped operands. Every
		// pair listed here is symmetric, so applying complement twice returns the original
		// operator.
		switch( this )
		{
		case IsDefined :
			return IsUndefined;
			
		case IsUndefined :
			return IsDefined;
		
		case Equal :
			return NotEqual;
			
		case NotEqual :
			return Equal;
			
		case Distinct :
			return NotDistinct;
			
		case NotDistinct :
			return Distinct;
			
		// Less pairs with GreaterEqual, and LessEqual with Greater, because NOT(a < b) is a >= b
		// for ordered values. Pairing Less with Greater would describe swapped operands instead.
		case Less :
			return GreaterEqual;
			
		case LessEqual :
			return Greater;
			
		case Greater :
			return LessEqual;
			
		case GreaterEqual :
			return Less;
			
		case Between :
			return NotBetween;
			
		case NotBetween :
			return Between;
		
		case Like :
			return NotLike;
			
		case NotLike :
			return Like;
		
		// And, Or and Not reach this branch, so callers must handle a null result. A new constant
		// without a case here also returns null.
		default :
			return null;
		}
	}
}
