package egr.eai.ofml;

import egr.epr.ieee754.Decimal64;
import egr.generic.Strings;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * An iterator over OFML objects.
 *
 */
public class OFMLObjectIterator implements Iterator<OFMLObjectIterator.Event>
{
	/**
	 * Float covers both double and Decimal64 sources; Int is used only for Integer sources.
	 */
	public static enum EventType {
		Null, Int, Float, String, Symbol, Name, BeginOfList, EndOfList
	}
	
	/**
	 * Each accessor throws by default; subclasses override only the conversions they allow, so an
	 * Int event answers asInt, asDouble and asDecimal while Float events refuse asInt.
	 */
	public static abstract class Event
	{
		private final EventType m_type;
		
		protected Event(EventType type) {
			m_type = type;
		}
		
		@Override public abstract String toString();
		
		public final EventType getType() {
			return m_type;
		}
		
		public final boolean isNull() {
			return m_type == EventType.Null;
		}
		
		public int asInt() throws OFMLObjectIteratorException {
			throw newDataMismatchException(EventType.Int);
		}
		
		public double asDouble() throws OFMLObjectIteratorException {
			throw newDataMismatchException(EventType.Float);
		}
		
		public Decimal64 asDecimal() throws OFMLObjectIteratorException {
			throw newDataMismatchException(EventType.Float);
		}
		
		public String asString() throws OFMLObjectIteratorException {
			throw newDataMismatchException(EventType.String);
		}
		
		public Symbol asSymbol() throws OFMLObjectIteratorException {
			throw newDataMismatchException(EventType.Symbol);
		}
		
		public Name asName() throws OFMLObjectIteratorException {
			throw newDataMismatchException(EventType.Name);
		}
		
		/**
		 * Subclasses replace the message, and EndOfListEvent also the exception class.
		 */
		protected OFMLObjectIteratorException newDataMismatchException(EventType expected) {
			return new OFMLObjectIteratorException.TypeMismatch("expected %s, got %s", expected, getType());
		}
	}
	
	private static final class NullEvent extends Event
	{
		/**
		 * These events carry no value, so one shared instance serves every occurrence.
		 */
		static final NullEvent INSTANCE = new NullEvent();
		
		NullEvent() { super(EventType.Null); }

		@Override
		public String toString() {
			return "NULL";
		}
		
		@Override
		protected OFMLObjectIteratorException newDataMismatchException(EventType expected) {
			return new OFMLObjectIteratorException.TypeMismatch("expected %s, got NULL", expected);
		}
	}
	
	private static final class BeginOfListEvent extends Event
	{
		static final BeginOfListEvent INSTANCE = new BeginOfListEvent();
		
		BeginOfListEvent() { super(EventType.BeginOfList); }

		@Override
		public String toString() {
			return "[";
		}
		
		@Override
		protected OFMLObjectIteratorException newDataMismatchException(EventType expected) {
			return new OFMLObjectIteratorException.TypeMismatch("expected %s, found '['", expected);
		}
	}
	
	private static final class EndOfListEvent extends Event
	{
		static final EndOfListEvent INSTANCE = new EndOfListEvent();
		
		EndOfListEvent() { super(EventType.EndOfList); }

		@Override
		public String toString() {
			return "]";
		}
		
		@Override
		protected OFMLObjectIteratorException newDataMismatchException(EventType expected) {
			// At ']' a value request throws EndOfSequence rather than TypeMismatch, so a caller
			// reading elements can tell the list ended early.
			return new OFMLObjectIteratorException.EndOfSequence("expected %s, found ']'", expected);
		}
	}
	
	private static final class IntEvent extends Event
	{
		private final int m_value;

		IntEvent(int value) {
			super(EventType.Int);
			m_value = value;
		}
		
		@Override
		public String toString() {
			return Integer.toString(m_value);
		}

		@Override
		public int asInt() {
			return m_value;
		}
		
		@Override
		public double asDouble() {
			return m_value;
		}
		
		@Override
		public Decimal64 asDecimal() {
			return new Decimal64(m_value);
		}
	}
	
	private static final class DoubleEvent extends Event
	{
		private final double m_value;
		
		DoubleEvent(double value) {
			super(EventType.Float);
			m_value = value;
		}
		
		@Override
		public String toString() {
			return Double.toString(m_value);
		}

		@Override
		public double asDouble() {
			return m_value;
		}
		
		@Override
		public Decimal64 asDecimal() {
			return Decimal64.valueOf(m_value);
		}
	}
	
	private static final class DecimalEvent extends Event
	{
		private final Decimal64 m_value;
		
		DecimalEvent(Decimal64 value) {
			super(EventType.Float);
			m_value = value;
		}
		
		@Override
		public String toString() {
			return m_value.toString();
		}

		@Override
		public double asDouble() {
			return m_value.doubleValue();
		}
		
		@Override
		public Decimal64 asDecimal() {
			return m_value;
		}
	}
	
	private static final class StringEvent extends Event
	{
		private final String m_value;
		
		StringEvent(String value) {
			super(EventType.String);
			m_value = value;
		}
		
		@Override
		public String toString() {
			return Strings.gConvertToCString(m_value);
		}

		@Override
		public String asString() {
			return m_value;
		}
	}
	
	private static final class SymbolEvent extends Event
	{
		private final Symbol m_value;
		
		SymbolEvent(Symbol value) {
			super(EventType.Symbol);
			m_value = value;
		}
		
		@Override
		public String toString() {
			String name = m_value.toString();
			// An identifier-shaped symbol prints as @name; any other text prints in the
			// String(...) form.
			if ( Strings.gIsAnsiCIdentifier(name) ) {
				return "@" + name;
			} else {
				return "String(" + Strings.gConvertToCString(name) + ")";
			}
		}

		@Override
		public Symbol asSymbol() {
			return m_value;
		}
	}
	
	private static final class NameEvent extends Event
	{
		private final Name m_value;
		
		NameEvent(Name value) {
			super(EventType.Name);
			m_value = value;
		}
		
		@Override
		public String toString() {
			return m_value.toString();
		}

		@Override
		public Name asName() {
			return m_value;
		}
	}
	
	/**
	 * One position in the walk. pendingEvent returns the event there without moving; advance moves
	 * past it and returns the state holding the next event, or null when the walk is done.
	 */
	private static abstract class State
	{
		abstract Event pendingEvent() throws OFMLObjectIteratorException.InvalidData;
		abstract State advance();
		
		abstract boolean atNull();
		abstract boolean atBeginOfList();
		abstract boolean atEndOfList();
	}
	
	/**
	 * State for a top-level non-list value: exactly one event, after which advance returns null
	 * and hasNext turns false.
	 */
	private static final class PrimitiveState extends State
	{
		private final Event m_pending;
		private boolean m_consumed;
		
		PrimitiveState(Event pending) {
			m_pending = pending;
		}

		@Override
		Event pendingEvent() {
			assert !m_consumed;
			return m_pending;
		}

		@Override
		State advance() {
			assert !m_consumed;
			m_consumed = true;
			
			return null;
		}
		
		@Override
		boolean atNull() {
			return !m_consumed && m_pending.getType() == EventType.Null;
		}

		@Override
		boolean atBeginOfList() {
			return false;
		}

		@Override
		boolean atEndOfList() {
			return false;
		}
	}
	
	/**
	 * m_index is -1 while '[' is pending, 0 to size-1 while an element is pending, and size while
	 * ']' is pending. m_enclosing is the list this one sits in, null at top level.
	 */
	private static final class ListState extends State
	{
		private final ListState m_enclosing;
		private final List<?> m_list;
		private int m_index;
		
		ListState(ListState encl, List<?> list) {
			m_enclosing = encl;
			m_list = list;
			m_index = -1;
		}

		@Override
		Event pendingEvent() throws OFMLObjectIteratorException.InvalidData {
			if ( m_index == -1) { return BeginOfListEvent.INSTANCE; }
			if ( m_index == m_list.size() ) { return EndOfListEvent.INSTANCE; }
			return OFMLObjectIterator.makeEvent(m_list.get(m_index));
		}

		@Override
		State advance() {
			int index = m_index;
			int size = m_list.size();
			
			if ( index == size ) {
				return (m_enclosing != null) ? m_enclosing.advance() : null;
			}
			else
			{
				// A nested list element is never reported by this state: a child state takes over,
				// starting with its own '['. Otherwise this state stays current, and reaching size
				// leaves ']' pending.
				m_index = ++index;
				if ( index < size && m_list.get(index) instanceof List ofmlList ) {
					return new ListState(this, ofmlList);
				}
				else {
					return this;
				}
			}
		}
		
		/**
		 * Only a null element counts; the '[' and ']' positions never do.
		 */
		@Override
		boolean atNull() {
			int index = m_index;
			
			if ( index < 0 ) {
				return false;
			}
			else {
				List<?> list = m_list;
				return index < list.size() && list.get(index) == null;
			}
		}

		@Override
		boolean atBeginOfList() {
			return m_index == -1;
		}

		@Override
		boolean atEndOfList() {
			return m_index == m_list.size();
		}
	}

	/**
	 * Walks a value as a flat sequence of events. A list gives '[', then its elements in order
	 * (nested lists recursively), then ']'. Any other value gives one event. For example [1,
	 * [null], "a"] gives [, 1, [, NULL, ], "a", ]. Null means no events remain.
	 */
	private State m_state;
	
	/**
	 * @param obj
	 * @throws OFMLObjectIteratorException.InvalidData	Illegal/invalid object class.
	 */
	public OFMLObjectIterator(Object obj) throws OFMLObjectIteratorException {
		// Non-list values are converted at once, so an unsupported class fails here with
		// InvalidData rather than on the first next().
		m_state = obj instanceof List ? new ListState(null, (List<?>)obj) : new PrimitiveState(makeEvent(obj));
	}

	/**
	 * Returns {@code true} if there are more events available.
	 */
	@Override
	public boolean hasNext() {
		return m_state != null;
	}

	@Override
	public Event next() {
		State state = m_state;
		if ( state == null ) { throw new NoSuchElementException(); }
		try {
			return nextEvent(state);
		} catch (OFMLObjectIteratorException.InvalidData e) {
			throw new ClassCastException(e.getMessage());
		}
	}
	
	/**
	 * Returns the next event of the iterator.
	 * <p>
	 * If <tt>hasNext() == true</tt>, this method is equivalent to {@link #next()}.
	 * @return									the next event.
	 * @throws OFMLObjectIteratorException.EndOfData
	 * 											no more events.
	 * @throws OFMLObjectIteratorException.InvalidData
	 * 											illegal/invalid event class.
	 */
	public Event nextEvent() throws OFMLObjectIteratorException {
		State state = m_state;
		if ( state == null ) {
			throw new OFMLObjectIteratorException.EndOfData("unexpected end of data");
		}
		return nextEvent(state);
	}
	
	/**
	 * Get next event as an int.
	 * @return									integer value.
	 * @throws OFMLObjectIteratorException
	 * 											if the next event value could not be
	 * 											obtained, or it is not integer.
	 */
	public int nextInt() throws OFMLObjectIteratorException {
		// The event is consumed even when the conversion fails. Float and NULL events give
		// TypeMismatch, a pending ']' gives EndOfSequence.
		return nextEvent().asInt();
	}
	
	/**
	 * Get next event that should be an integer but greater than or equal to a
	 * minimum value.
	 * @param what								description of the value
	 * 											(used on exceptions)
	 * @param min								minimum value.
	 * @return									integer value.
	 * @throws OFMLObjectIteratorException
	 * 											if the data could not be obtained,
	 * 											it is not integer, or out of range.
	 */
	public int nextInt(String what, int min) throws OFMLObjectIteratorException {
		int value = nextInt();
		if ( value < min ) {
			throw new OFMLObjectIteratorException.OutOfRange(what);
		}
		return value;
	}
	
	/**
	 * Get next event that should be an integer between two values (inclusive).
	 * @param what								description of the value
	 * 											(used on exceptions)
	 * @param min								minimum value (inclusive).
	 * @param max								maximum value (inclusive).
	 * @return									integer value.
	 * @throws OFMLObjectIteratorException
	 * 											if the data could not be obtained,
	 * 											it is not integer, or out of range.
	 */
	public int nextInt(String what, int min, int max) throws OFMLObjectIteratorException {
		int value = nextInt();
		if ( value < min || value > max ) {
			throw new OFMLObjectIteratorException.OutOfRange(what);
		}
		return value;
	}
	
	/**
	 * Get next event that should be an optional integer.
	 * @return									an {@link OptionalInt} object.
	 * @throws OFMLObjectIteratorException
	 * 											if the data could not be obtained or
	 * 											it is not integer.
	 */
	public OptionalInt nextOptionalInt() throws OFMLObjectIteratorException {
		Event event = nextEvent();
		// NULL gives empty; any other non-integer event still throws, and the event is consumed in
		// both cases.
		return !event.isNull() ? OptionalInt.of(event.asInt()) : OptionalInt.empty();
	}
	
	/**
	 * Get next event that should be an optional integer value greater than or
	 * equal to a minimum value.
	 * @param what								description of the value
	 * 											(used on exceptions)
	 * @param min								minimum value.	
	 * @return									an {@link OptionalInt} object.
	 * @throws OFMLObjectIteratorException
	 * 											if the data could not be obtained, it
	 * 											is not integer or it is out of range.
	 */
	public OptionalInt nextOptionalInt(String what, int min) throws OFMLObjectIteratorException {
		Event event = nextEvent();
		if ( event.isNull() ) {
			return OptionalInt.empty();
		} else {
			int value = event.asInt();
			if ( value < min ) {
				throw new OFMLObjectIteratorException.OutOfRange(what);
			}
			return OptionalInt.of(value);
		}
	}
	
	/**
	 * Get next event that should be an optional integer value between two
	 * values (inclusive).
	 * @param what								description of the value
	 * 											(used on exceptions)
	 * @param min								minimum value (inclusive).
	 * @param max								maximum value (inclusive).
	 * @return									an {@link OptionalInt} object.
	 * @throws OFMLObjectIteratorException
	 * 											if the data could not be obtained, it
	 * 											is not integer or it is out of range.
	 */
	public OptionalInt nextOptionalInt(String what, int min, int max) throws OFMLObjectIteratorException {
		Event event = nextEvent();
		if ( event.isNull() ) {
			return OptionalInt.empty();
		} else {
			int value = event.asInt();
			if ( value < min || value > max ) {
				throw new OFMLObjectIteratorException.OutOfRange(what);
			}
			return OptionalInt.of(value);
		}
	}
	
	/**
	 * Get next event as a double (floating point).
	 * @return									value as a <tt>double</tt>.
	 * @throws OFMLObjectIteratorException
	 * 											if the next event value could not be
	 * 											obtained, or it is not an int/float.
	 */
	public double nextDouble() throws OFMLObjectIteratorException {
		return nextEvent().asDouble();
	}
	
	/**
	 * Get next event as a number (float/integer), greater than or equal to a
	 * specified minimum.
	 * @param what								description of the value
	 * 											(used on exceptions)
	 * @param min								minimum value.
	 * @return									value as a <tt>double</tt>.
	 * @throws OFMLObjectIteratorException
	 * 											if the next event value could not be
	 * 											obtained, or it is not an int/float,
	 * 											or it is out of range.
	 */
	public double nextDouble(String what, double min) throws OFMLObjectIteratorException {
		double value = nextDouble();
		// Written as a negated >= so NaN fails: NaN >= min is false, giving OutOfRange.
		if ( !(value >= min) ) {
			throw new OFMLObjectIteratorException.OutOfRange(what);
		}
		return value;
	}
	
	/**
	 * Get next event as a number (float/integer), between two values (inclusive).
	 * @param what								description of the value
	 * 											(used on exceptions)
	 * @param min								minimum value.
	 * @param max								maximum value.
	 * @return									value as a <tt>double</tt>.
	 * @throws OFMLObjectIteratorException
	 * 											if the next event value could not be
	 * 											obtained, or it is not an int/float,
	 * 											or it is out of range.
	 */
	public double nextDouble(String what, double min, double max) throws OFMLObjectIteratorException {
		double value = nextDouble();
		// The negated form also rejects NaN.
		if ( !(value >= min && value <= max) ) {
			throw new OFMLObjectIteratorException.OutOfRange(what);
		}
		return value;
	}
	
	/**
	 * Get next event as a number (int/float) as an optional value.
	 * @return									an {@link OptionalDouble} object.
	 * @throws OFMLObjectIteratorException		if the next event value could not be
	 * 											obtained, or it is not an int/float.
	 */
	public OptionalDouble nextOptionalDouble() throws OFMLObjectIteratorException {
		Event event = nextEvent();
		return !event.isNull() ? OptionalDouble.of(event.asDouble()) : OptionalDouble.empty();
	}
	
	/**
	 * Get next event as a number (int/float) optionally greater than or equal
	 * to a specified minimum.
	 * @param what								description of the value
	 * 											(used on exceptions)
	 * @param min								minimum value.
	 * @return									an {@link OptionalDouble} object.
	 * @throws OFMLObjectIteratorException		if the next event value could not be
	 * 											obtained, or it is not an int/float,
	 * 											or it is out of range.
	 */
	public OptionalDouble nextOptionalDouble(String what, double min) throws OFMLObjectIteratorException {
		Event event = nextEvent();
		if ( event.isNull() ) {
			return OptionalDouble.empty();
		}
		else {
			double value = event.asDouble();
			if ( !(value >= min) ) {
				throw new OFMLObjectIteratorException.OutOfRange(what);
			}
			return OptionalDouble.of(value);
		}
	}
	
	/**
	 * Get next event as a <code>String</code>.
	 * @return									string event value.
	 * @throws OFMLObjectIteratorException
	 * 											if the data could not be obtained or
	 * 											it is not a string value.
	 */
	public String nextString() throws OFMLObjectIteratorException {
		return nextEvent().asString();
	}
	
	/**
	 * Get next event as a <code>String</code> that conforms to the requirements
	 * of a predicate function.
	 * @param what								description of the value
	 * 											(used on exceptions)
	 * @param pred								predicate function to test for valid values.
	 * @return									string event value.
	 * @throws OFMLObjectIteratorException
	 * 											if the data could not be obtained,
	 * 											it is not a string value or it does
	 * 											not conform to the validation predicate.
	 */
	public String nextString(String what, Predicate<String> pred) throws OFMLObjectIteratorException {
		String value = nextString();
		// The string is already consumed when the predicate rejects it.
		if ( !pred.test(value) ) {
			throw new OFMLObjectIteratorException.InvalidValue(what);
		}
		return value;
	}
	
	/**
	 * Get next event as an <code>Optional<String></code>.
	 * @return									an <code>Optional<String></code> object.
	 * @throws OFMLObjectIteratorException
	 * 											if the data could not be obtained or
	 * 											it is not a string value.
	 */
	public Optional<String> nextOptionalString() throws OFMLObjectIteratorException {
		Event event = nextEvent();
		return !event.isNull() ? Optional.of(event.asString()) : Optional.empty();
	}
	
	/**
	 * Get next event as a value created by parsing a string event.
	 * @param <V>								target value type.
	 * @param what								description of the value
	 * 											(used on exceptions)
	 * @param decode							parse function, which should throw
	 * 											<code>IllegalArgumentException</code>
	 * 											on failure.
	 * @return									the decoded value.
	 * @throws OFMLObjectIteratorException
	 * 											if the data could not be obtained,
	 * 											it is not a string value or invalid.
	 */
	public <V> V nextValue(String what, Function<String,V> decode) throws OFMLObjectIteratorException {
		String value = nextString();
		try {
			// Only IllegalArgumentException, NumberFormatException included, becomes InvalidValue;
			// other exceptions from decode pass through.
			return decode.apply(value);
		} catch (IllegalArgumentException e) {
			throw new OFMLObjectIteratorException.InvalidValue(what);
		}
	}
	
	/**
	 * Get next event as an optional value created by parsing a string event.
	 * @param <V>								target value type.
	 * @param what								description of the value
	 * 											(used on exceptions)
	 * @param decode							parse function, which should throw
	 * 											<code>IllegalArgumentException</code>
	 * 											on failure.
	 * @return									the decoded value.
	 * @throws OFMLObjectIteratorException
	 * 											if the data could not be obtained,
	 * 											it is not a string value or invalid.
	 */
	public <V> Optional<V> nextOptionalValue(String what, Function<String,V> decode) throws OFMLObjectIteratorException {
		Event event = nextEvent();
		if ( event.isNull() ) {
			return Optional.empty();
		}
		else {
			String value = event.asString();
			try {
				// Optional.of rejects null, so decode must not return null here.
				return Optional.of(decode.apply(value));
			} catch (IllegalArgumentException e) {
				throw new OFMLObjectIteratorException.InvalidValue(what);
			}
		}
	}
	
	/**
	 * Consume the next event if it is a <tt>NULL</tt> value.
	 * @return									<tt>true</tt> if a <tt>NULL</tt> value
	 * 											was consumed.
	 */
	public boolean consumeNull() {
		// Never throws: at end of data or at any non-NULL event it returns false and consumes
		// nothing.
		State state = m_state;
		if ( state != null && state.atNull() ) {
			m_state = state.advance();
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * @return									<tt>true</tt> if the next event is the
	 * 											'<tt>[</tt>' event.
	 */
	public boolean atBeginOfList() {
		State state = m_state;
		return state != null && state.atBeginOfList();
	}
	
	/**
	 * Consume the next event if it is the '<tt>[</tt>' event.
	 * @return									<tt>true</tt> if the '<tt>[</tt>'
	 * 											event was consumed.
	 */
	public boolean consumeBeginOfList() {
		State state = m_state;
		if ( state != null && state.atBeginOfList() ) {
			m_state = state.advance();
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * The next event should be the '<tt>[</tt>' event.
	 * @throws OFMLObjectIteratorException
	 * 											if the next event is not '<tt>[</tt>'
	 * 											or if there are no more events
	 */
	public void beginOfList() throws OFMLObjectIteratorException {
		// Throws TypeMismatch, not EndOfData, even when no events remain.
		State state = m_state;
		if ( state == null || !state.atBeginOfList() ) {
			throw new OFMLObjectIteratorException.TypeMismatch("begin of list expected");
		}
		else {
			m_state = state.advance();
		}
	}
	
	/**
	 * @return									<tt>true</tt> if the next event is
	 * 											the '<tt>]</tt>' event.
	 */
	public boolean atEndOfList() {
		State state = m_state;
		return state != null && state.atEndOfList();
	}
	
	/**
	 * Consume the next event if it is the '<tt>]</tt>' event.
	 * @return									<tt>true</tt> if the '<tt>]</tt>'
	 * 											event was consumed.
	 */
	public boolean consumeEndOfList() {
		State state = m_state;
		if ( state != null && state.atEndOfList() ) {
			m_state = state.advance();
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * The next event should be the '<tt>]</tt>' event.
	 * @throws OFMLObjectIteratorException
	 * 											if the next event is not '<tt>]</tt>'
	 * 											or if there are no more events
	 */
	public void endOfList() throws OFMLObjectIteratorException {
		State state = m_state;
		if ( state == null || !state.atEndOfList() ) {
			throw new OFMLObjectIteratorException.TypeMismatch("end of list expected");
		}
		else {
			m_state = state.advance();
		}
	}
	
	/**
	 * Skip events until the next one is '<tt>]</tt>'.
	 * @throws OFMLObjectIteratorException
	 * 											if there are no more events without
	 * 											having reached a '<tt>]</tt>' event.
	 * 		
	 */
	public void skipToEndOfList() throws OFMLObjectIteratorException {
		// depth counts lists opened since the call, so a ']' that closes one of them is consumed
		// instead of ending the loop. With pending 1 [2] ] it reads 1, '[' (depth 1), 2, ']'
		// (depth 0), then stops before the last ']'. Without a matching ']' it ends in EndOfData,
		// as on a single top-level value.
		int depth = 0;
		
		while ( !(depth <= 0 && atEndOfList()) )
		{
			final Event evt = nextEvent();
			switch ( evt.getType() ) {
				case BeginOfList:	depth++;	break;
				case EndOfList:		depth--;	break;
				default:																break;
			}
		}
	}
	
	/**
	 * Skip events until after the next '<tt>]</tt>' event is consumed.
	 * @throws OFMLObjectIteratorException
	 * 											if there are no more events without
	 * 											having reached a '<tt>]</tt>' event.
	 * 		
	 */
	public void skipPastEndOfList() throws OFMLObjectIteratorException {
		// Same walk as skipToEndOfList, but the matching ']' is consumed too, leaving the iterator
		// on the event after the list.
		int depth = 0;
		
		while ( !(depth <= 0 && consumeEndOfList()) )
		{
			final Event evt = nextEvent();
			switch ( evt.getType() ) {
				case BeginOfList:	depth++;	break;
				case EndOfList:		depth--;	break;
				default:																break;
			}
		}
	}

	/**
	 * pendingEvent runs before advance, so when it throws InvalidData the state is left unchanged
	 * and the offending element is not consumed; a retry meets the same element again.
	 */
	private Event nextEvent(State state) throws OFMLObjectIteratorException.InvalidData {
		Event evt = state.pendingEvent();
		
		m_state = state.advance();
		return evt;
	}
	
	/**
	 * Maps a raw value to its event. Float is widened to double. A List maps to '[' only, since
	 * ListState walks its elements. Any other class throws InvalidData naming that class.
	 */
	private static Event makeEvent(Object obj) throws OFMLObjectIteratorException.InvalidData {
		return switch( obj ) {
			case null -> NullEvent.INSTANCE;
			case Integer v -> new IntEvent(v);
			case Float v -> new DoubleEvent(v);
			case Double v -> new DoubleEvent(v);
			case Decimal64 v -> new DecimalEvent(v);
			case String v -> new StringEvent(v);
			case Symbol v -> new SymbolEvent(v);
			case Name v -> new NameEvent(v);
			case List v -> BeginOfListEvent.INSTANCE;
			default -> throw new OFMLObjectIteratorException.InvalidData(obj.getClass());
		};
	}
}
