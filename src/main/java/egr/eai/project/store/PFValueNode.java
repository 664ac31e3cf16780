package egr.eai.project.store;

import egr.eai.project.ProjectState;
import egr.generic.NullArgumentException;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCSeeAlso;
import egr.generic.gdr.convert.annotation.GDCType;

import java.time.Instant;
import java.time.LocalDate;
import java.util.EnumSet;

////////////////////////////////////////////////////////////////////////////////////////////////
//                                                                                            //
//                         P R O J E C T  F I L T E R  V A L U E                              //
//                                                                                            //
////////////////////////////////////////////////////////////////////////////////////////////////

@GDCType(extensible = true,
		 module = "egr.eai.rpc.project.store",
		 uuid = "77743435-3531-45c2-9493-86cf5b1fde77",
		 name = "ProjectFilterValue")
@GDCSeeAlso(value = { PFValueNode.StringValue.class,
		              PFValueNode.BooleanValue.class,
					  PFValueNode.InstantValue.class,
					  PFValueNode.LocalDateValue.class,
					  PFValueNode.ProjectStateValue.class })

public abstract class PFValueNode<T> extends PFNode {

	/********************************************************************************************
	 *                                CONSTANTS & MEMBER VARIABLES
	 ********************************************************************************************/
	
	private static final BooleanValue s_true = newValue(true);
	// s_true and s_false must stay above TRUE and FALSE. Static fields initialise in textual
	// order, so moving them below would leave TRUE and FALSE null.
	private static final BooleanValue s_false = newValue(false);
	
	/**
	 * The value node representing <code>TRUE</code>.
	 */
	
	public static final PFValueNode<Boolean> TRUE = PFValueNode.s_true;
	
	 /**
	  * The value node representing <code>FALSE</code>.
	  */
	
	public static final PFValueNode<Boolean> FALSE = PFValueNode.s_false;
	
	/**
	 * The value contained by this node.
	 */
	
	private final T m_value;
	
	/********************************************************************************************
	 *                                      CONSTRUCTOR
	 ********************************************************************************************/
	
	private PFValueNode(final T value)
	{
		// Every value node holds a non-null value. This lets getType() and toString() dereference
		// m_value without checks.
		if( value == null )
			throw new NullArgumentException("value");
		
		m_value = value;
	}
	

	/********************************************************************************************
	 *                                 OVERIDDEN PFNODE METHODS
	 ********************************************************************************************/	
	
	/**
	 * Returns the dynamic type of this value node.
	 */

	@Override
	public final Class<?> getType() {
		// The runtime class of the value, which is never null. For a StringValue this is
		// String.class.
		return m_value.getClass();
	}

	/**
	 * Always returns the empty set.
	 */
	
	@Override
	public final void getReferencedAttributes(final EnumSet<ProjectAttribute> attrSet) { }
	
	/********************************************************************************************
	 *                                    PUBLIC FINAL METHODS
	 ********************************************************************************************/
	
	/**
	 * Returns the value contained in this node.
	 */
	
	public final T getValue() { return m_value; }
	
	/*
	 * Returns this node cast as the requested type or <code>null</code>, if
	 * the dynamic type of the this value node does not match {@code type}.
	 */
	
	@SuppressWarnings("unchecked")
	public final <S> PFValueNode<S> as(final Class<S> type)
	{
		// Matches by exact class identity, not assignability. as(String.class) on a StringValue
		// returns this node, while as(Object.class) returns null.
		return (type == this.getType() ? (PFValueNode<S>) this : null );
	}
	
	/********************************************************************************************
	 *                                  OVERIDDEN OBJECT METHODS
	 ********************************************************************************************/	
	
	/**
	 * Returns a string representation of the value of this node.
	 */
	
	@Override
	public abstract String toString();

	
	/********************************************************************************************
	 *                                   PUBLIC STATIC METHODS
	 ********************************************************************************************/
	
	/**
	 * Returns a new {@link PFValueNode} wrapping the value encapsulated in {@code b}.
	 * 
	 * @param b
	 *            the string value to be wrapped, must not be empty.
	 * @return the new value node.
	 */

	public static PFValueNode<String> getValue(final String b)
	{
		// A null argument passes this check and is then rejected by the constructor with
		// NullArgumentException. Only the empty string fails with IllegalArgumentException.
		if( b != null && b.isEmpty() )
			throw new IllegalArgumentException("empty string values not allowed");
		
		return new StringValue(b);
	}
	
	/**
	 * Returns a new {@link PFValueNode} representing the boolean value {@code b}.
	 * @param b the boolean value to be wrapped.
	 * @return {@link #TRUE} if {@code b} is <code>true</code> otherwise {@link #FALSE}.
	 */
	
	public static PFValueNode<Boolean> getValue(final boolean b)
	{
		// Returns one of the two shared instances rather than allocating a new node.
		return (b ? TRUE : FALSE);
	}
	
	/**
	 * Returns a new {@link PFValueNode} wrapping the value encapsulated in {@code i}.
	 * 
	 * @param i
	 *            the instant value to be wrapped.
	 * @return the new value node.
	 */

	public static PFValueNode<Instant> getValue(final Instant i)
	{
		return new InstantValue(i);
	}

	/**
	 * Returns a new {@link PFValueNode} wrapping the value encapsulated in {@code d}.
	 * 
	 * @param d
	 *            the date value to be wrapped.
	 * @return the new value node.
	 */
	
	public static PFValueNode<LocalDate> getValue(final LocalDate d)
	{
		return new LocalDateValue(d);
	}
	
	/**
	 * Returns a new {@link PFValueNode} wrapping the value encapsulated in {@code ps}.
	 * 
	 * @param ps
	 *            the state of type {@link ProjectState} to be wrapped.
	 * @return the new value node.
	 */
	
	public static PFValueNode<ProjectState> getValue(final ProjectState ps)
	{
		return new ProjectStateValue(ps);
	}
	
	/**
	 * Compares the content of two value nodes.
	 * 
	 * @param x the first node.
	 * @param y the second node.
	 * @return an <code>Int</code> less than zero if <code>x &lt; y</code>,
	 * 		   <code>0</code> if <code>x == y</code> or <code>null</code> if
	 * 		   the comparison is not possible, e.g. because {@code x} or {@code y}
	 * 		   is <code>null</code>, the the types do not match, or the type does
	 * 		   not support comparisions.
	 */

	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Integer compare(final PFValueNode<?> x, final PFValueNode<?> y)
	{
		// Any NullPointerException or ClassCastException yields null. That covers a null x or y, a
		// value that is not Comparable, and values of different classes such as String against
		// Instant. Booleans order false before true.
		try {
			
			// Raw Comparable, so values of any node type can be tried. A type mismatch surfaces as
			// ClassCastException from compareTo.
			final Comparable xc = (Comparable) x.getValue();
			
			return xc.compareTo(y.getValue());
		}
		catch(final NullPointerException | ClassCastException e )
		{
			return null;
		}
	}
	
		
    /********************************************************************************************
     *                                 NON-PUBLIC STATIC METHODS
     ********************************************************************************************/	
	
	/*
	 * Creates a new boolean node containing value <code>b</code>.
	 */
	
	private static BooleanValue newValue(final boolean b)
	{
		return new BooleanValue(b);
	}
	
	/********************************************************************************************
	 *                       INNER CLASS DEFINITIONS FOR SPREAD PFValueNode
	 ********************************************************************************************/	
	
	/*
	 * Instances of PFValueNode for String values.
	 */
	
	@GDCType(extensible = false,
			 module = "egr.eai.rpc.project.store",
			 factoryClass = StringValue.GDCFactory.class,
			 uuid = "515b5e77-2d34-430a-90c4-de212094da90",
			 name = "ProjectFilterStringValue")

	static final class StringValue extends PFValueNode<String>
	{
		/*
		 * Constructor for String value.
		 */
		
		private StringValue(final String value) { super(value); }
		
		/*
		 * Returns a String-literal for the value of this node.
		 */
		
		@Override
		public String toString( )
		{
			final String value = this.getValue();
			
			final int length = value.length();
			// An empty value renders as two quote characters, ''.
			if( length == 0 )
				return "''";
			
			// Single quotes inside the value are escaped by doubling them, as in SQL string
			// literals: it's becomes 'it''s'.
			int index = value.indexOf('\'');	
			if( index == -1 )
				return '\'' + value + '\'';
			else
			{
				// The capacity allows for the value, the two enclosing quotes and a few doubled
				// quotes. A 16-character value starts at 16 + 4 + 2 = 22, and the builder grows if
				// more quotes occur.
				final StringBuilder builder = new StringBuilder(length + 4 + (length >>> 3));
				
				builder.append('\'');

				int start = 0;
				do
				{
					// Copies the text up to the quote, then writes the quote twice. start moves
					// past the original quote so it is not copied again.
					builder.append(value, start, index).append("''");
					start = index + 1;
					index = value.indexOf('\'', start);
					
				} while( index != -1);
				
				// Appends the tail after the last quote, followed by the closing quote.
				builder.append(value, start, length).append('\'');
				
				return builder.toString();
			}
		}
		
		/****************************************************************************************
		 *                                 GDR FACTORY METHOD
		 ****************************************************************************************/	
		
		@GDCElement(id = 5, name = "value")
		private String gdcGetValue() { return this.getValue(); }
		
		/*
		 * GDR factory class for this value node.
		 */
		
		static final class GDCFactory {
			
			@SuppressWarnings("unused")
			public String value;
			
			/**
			 * The GDR reader fills value before this call. A null value fails in the PFValueNode
			 * constructor.
			 */
			StringValue createInstance() { return new StringValue(value); }	
		}
		
	}
	
	/*
	 * Instances of PFValueNode for Boolean values.
	 */
	
	@GDCType(extensible = false,
			 module = "egr.eai.rpc.project.store",
			 factoryClass = BooleanValue.GDCFactory.class,
			 uuid = "981f9ace-ba05-4db5-b437-ec8aaa90eff3",
			 name = "ProjectFilterBooleanValue")

	static final class BooleanValue extends PFValueNode<Boolean>
	{
		/*
		 * Constructor for Boolean value.
		 */
		
		private BooleanValue(final boolean b) { super(b); }
		
		/*
		 * Returns a boolean-literal for the value of this node.
		 */
		
		@Override
		public String toString( ) { return (this.getValue() ? "TRUE" : "FALSE"); }
		
		/*****************************************************************************************
		 *                                     GDR FACTORY METHOD
		 *****************************************************************************************/
		
		@GDCElement(id = 5, name = "value")
		private boolean gdcGetValue() { return this.getValue(); }
		
		/*
		 * GDR factory class for this value node.
		 */
		
		static final class GDCFactory {
			
			@SuppressWarnings("unused")
			public boolean value;
			
			BooleanValue createInstance() {
				// Returns the shared instances, so deserialised booleans are the same objects as
				// TRUE and FALSE, just as with getValue(boolean).
				return (value ? s_true : s_false);
			}	
		}
	}
	
	/*
	 * Instances of PFValueNode for Instant values.
	 */
	
	@GDCType(extensible = false,
			 module = "egr.eai.rpc.project.store",
			 factoryClass = InstantValue.GDCFactory.class,
			 uuid = "18ca5389-4109-4a72-a675-2becc3f4b806",
			 name = "ProjectFilterDateTimeValue")

	static final class InstantValue extends PFValueNode<Instant>
	{
		/*
		 * Constructor for Instant value.
		 */
		
		private InstantValue(final Instant value) { super(value); }
		
		/*
		 * Returns the ISO-8601 date time of this value node.
		 */
		
		@Override
		public String toString( ) { return this.getValue().toString(); }
		
		/*****************************************************************************************
		 *                                     GDR FACTORY METHOD
		 *****************************************************************************************/
		
		@GDCElement(id = 5, name = "value")
		private Instant gdcGetValue() { return this.getValue(); }
		
		/*
		 * GDR factory class for this value node.
		 */
		
		static final class GDCFactory {
			
			@SuppressWarnings("unused")
			public Instant value;
			
			InstantValue createInstance() { return new InstantValue(value); }	
		}
	}
	
	/*
	 * Instances of PFValueNode for LocalDate values.
	 */
	
	@GDCType(extensible = false,
			 module = "egr.eai.rpc.project.store",
			 factoryClass = LocalDateValue.GDCFactory.class,
			 uuid = "424100f8-7ae1-4136-8809-457afd80f6af",
			 name = "ProjectFilterDateValue")

	static final class LocalDateValue extends PFValueNode<LocalDate>
	{
		/*
		 * Constructor for LocalDate value.
		 */
		
		private LocalDateValue(final LocalDate value) { super(value); }
		
		/*
		 * Returns the ISO-8601 date of this value node.
		 */
		
		@Override
		public String toString( ) { return this.getValue().toString(); }
		
		/*****************************************************************************************
		 *                                     GDR FACTORY METHOD
		 *****************************************************************************************/
		
		@GDCElement(id = 5, name = "value")
		private LocalDate gdcGetValue() { return this.getValue(); }
		
		/*
		 * GDR factory class for this value node.
		 */
		
		static final class GDCFactory {
			
			@SuppressWarnings("unused")
			public LocalDate value;
			
			LocalDateValue createInstance() { return new LocalDateValue(value); }	
		}
	}
	
	/*
	 * Instances of PFValueNode for ProjectState values.
	 */
	
	@GDCType(extensible = false,
			 module = "egr.eai.rpc.project.store",
			 factoryClass = ProjectStateValue.GDCFactory.class,
			 uuid = "5d602f7d-e46e-4ca4-a39d-a58077be55c6",
			 name = "ProjectFilterStateValue")

	static final class ProjectStateValue extends PFValueNode<ProjectState>
	{
		/*
		 * Constructor for ProjectState value.
		 */
		
		private ProjectStateValue(final ProjectState value) { super(value); }
		
		/*
		 * Returns the qualified state name of this value node.
		 */
		
		@Override
		public String toString( )
		{
			final ProjectState value = this.getValue();
			// Prefixes the value's string form with its class's simple name and a dot.
			return value.getClass().getSimpleName() + '.' + value.toString();
		}
		
		/*****************************************************************************************
		 *                                     GDR FACTORY METHOD
		 *****************************************************************************************/
		
		@GDCElement(id = 5, name = "value")
		private ProjectState gdcGetValue() {
			return this.getValue();
		}
		
		/*
		 * GDR factory class for this value node.
		 */
		
		static final class GDCFactory {
			
			@SuppressWarnings("unused")
			public ProjectState value;
			
			ProjectStateValue createInstance() {
				return new ProjectStateValue(value);
			}	
		}
	}
}
