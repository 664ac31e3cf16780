package egr.generic.gdr;

import java.util.Arrays;
import java.util.OptionalLong;

/**
 * The common coding state shared by encoders and decoders.<br>
 * <br>
 * GDR composites <i>(currently either maps or arrays)</i> can be nested, so the coding base maintains a stack of the
 * enclosing composites. Composites can be counted (i.e. have a definite number of elements) or uncounted (i.e.
 * terminated by an {@code END} item), so the stack also keeps the remaining element count of each enclosing composite.
 *
 */
abstract class GDRCoderBase {

	/**
	 * Constructs a new encoding/decoding base.
	 */
	protected GDRCoderBase() {
	}

	/**
	 * Gets the current coding state.
	 *
	 * @return The state for the coder.
	 */
	protected final GDRState state() {
		return m_state;
	}

	/**
	 * Verifies that the current coding state is what is expected.
	 *
	 * @param state The state to match.
	 * @throws IllegalStateException if the current state isn't {@code state}
	 */
	protected final void checkState(GDRState state) throws IllegalStateException {
		if (m_state != state) {
			throw new IllegalStateException(m_state.toString());
		}
	}

	/**
	 * Sets the coding state to a new value.
	 *
	 * @param state The state to set.
	 */
	protected final void setState(GDRState state) {
		assert isValidStateChange(m_state, state);
		m_state = state;
	}

	/**
	 * Resets the coding base at the beginning of a new data item.
	 *
	 * @param sized {@code true} if the top level holds a single counted item; {@code false} if it is not counted.
	 */
	protected final void beginOfData(boolean sized) {
		m_stackDepth = 0;
		// Sized top level: exactly one item may follow. Unsized: -1 with no definite length, so
		// there is no limit.
		m_remaining = sized ? 1 : -1;
		m_definiteLength = sized;
		m_array = false;
		m_map = false;
		m_atKey = false;
	}

	/**
	 * Determines whether the current top level structure is a composite.
	 *
	 * @return {@code true} if we are in an array or a map at the current level.
	 */
	protected final boolean inComposite() {
		return m_array | m_map;
	}

	/**
	 * Determines whether the current top level structure is an array.
	 *
	 * @return {@code true} if we are in an array at the current level.
	 */
	protected final boolean inArray() {
		return m_array;
	}

	/**
	 * Determines whether the current structure at a given level is an array.
	 *
	 * @param level The stack level to examine, with 0 being the current level.
	 * @return {@code true} if the structure at level {@code level} is an array.
	 */
	protected final boolean inArray(int level) {
		if (level == 0) {
			return m_array;
		}
		// Each level takes two slots. With depth 4, level 1 reads flags at stack[3] and level 2
		// reads them at stack[1].
		int slot = level << 1;
		// Only an assertion bounds the level. Without assertions a level deeper than the stack
		// reads a wrong slot.
		assert slot <= m_stackDepth;
		return (m_stack[m_stackDepth - slot + 1] & ARRAY_FLAG) != 0;
	}

	/**
	 * Determines whether the current top level structure is a map.
	 *
	 * @return {@code true} if we are in a map at the current level.
	 */
	protected final boolean inMap() {
		return m_map;
	}

	/**
	 * Determines whether the current structure at a given level is a map.
	 *
	 * @param level The stack level to examine, with 0 being the current level.
	 * @return {@code true} if the structure at level {@code level} is a map.
	 */
	protected final boolean inMap(int level) {
		if (level == 0) {
			return m_map;
		}
		int slot = level << 1;
		assert slot <= m_stackDepth;
		return (m_stack[m_stackDepth - slot + 1] & MAP_FLAG) != 0;
	}

	/**
	 * Gets the number of elements remaining in the current composite, as an optional. Items of a composite that does
	 * not have a defined number of items are not counted.
	 *
	 * @return The number of elements left in the current composite, or an empty optional if there is no limit.
	 */
	protected final OptionalLong remaining() {
		return m_definiteLength ? OptionalLong.of(m_remaining) : OptionalLong.empty();
	}

	/**
	 * Determines if the coder is in a map at an item that is a key.
	 *
	 * @return {@code true} if we are currently in a map and the coding item is a key.
	 */
	protected final boolean atKey() {
		return m_atKey;
	}

	/**
	 * Determines if a decoder is in a map at an item that is its value.
	 *
	 * @return {@code true} if we are currently in a map and the decoding item is a value.
	 */
	protected final boolean atMapValue() {
		return m_map & !m_atKey;
	}

	/**
	 * Determines whether the current composite has a definite length.
	 *
	 * @return {@code true} if the current composite has a definite number of elements.
	 */
	protected final boolean definiteLength() {
		return m_definiteLength;
	}

	/**
	 * Checks if the coder has exhausted its counted items in a definite-sized composite.
	 *
	 * @return {@code true} if all items of a definite-sized composite are traversed.
	 */
	protected final boolean noMoreRemaining() {
		return m_remaining == 0;
	}

	/**
	 * Callback for beginning with a new data item at the current position of a coding session.
	 *
	 * @throws GDRException if the item can't be coded at the current state.
	 */
	protected abstract void beginOfItem() throws GDRException;

	/**
	 * Callback for ending an item at the current position of a coding session, either at an atom or the {@code END}
	 * token for a composite.
	 *
	 * @throws IllegalStateException if no items remain in a definite-length composite.
	 */
	protected void endOfItem() {
		// In a map the key is not counted; only its value is. Example: a 2-entry map goes key,
		// value, key, value with remaining 2, 1, 0.
		if (m_atKey) {
			m_atKey = false;
		} else {
			if (m_definiteLength) {
				long remaining = m_remaining;
				// More items than the composite declared.
				if (remaining == 0) {
					throw new IllegalStateException();
				}
				m_remaining = remaining - 1;
			}
			// After a map value the next item is a key. In arrays m_map is false, so m_atKey stays
			// false.
			m_atKey = m_map;
		}
	}

	/**
	 * Callback for beginning of an array at the current position of a coding session.
	 *
	 * @param length The definite number of elements that should make up the array, or {@code empty} for a free-running
	 * array.
	 */
	protected final void pushArray(OptionalLong length) {
		pushComposite(length, true, false);
	}

	/**
	 * Callback for beginning of a map at the current position of a coding session.
	 *
	 * @param length The definite number of elements that should make up the map, or {@code empty} for a free-running
	 * map.
	 */
	protected final void pushMap(OptionalLong length) {
		pushComposite(length, false, true);
	}

	/**
	 * Callback for ending an array or a map at the current position of a coding session. The composite itself then
	 * counts as an ended item of its enclosing composite.
	 *
	 * @throws IllegalStateException if no items remain in the enclosing definite-length composite.
	 */
	protected final void endOfComposite() {
		// Pop first, so that the closed composite counts against its parent's remaining count.
		popComposite();
		endOfItem();
	}

	/**
	 * Restores the state of the enclosing composite from the stack.
	 */
	protected final void popComposite() {
		long[] stack = m_stack;
		int depth = m_stackDepth;
		depth -= 1;
		long flags = stack[depth];
		boolean definiteLength = (flags & DEFINITE_LENGTH_FLAG) != 0;
		boolean array = (flags & ARRAY_FLAG) != 0;
		boolean map = (flags & MAP_FLAG) != 0;
		depth -= 1;
		long remaining = stack[depth];
		m_remaining = remaining;
		m_definiteLength = definiteLength;
		m_array = array;
		m_map = map;
		// atKey is restored from the stack, and endOfComposite's endOfItem then
		// advances past the closed composite.
		m_atKey = (flags & AT_KEY_FLAG) != 0;
		m_stackDepth = depth;
	}

	/**
	 * Saves the current state on the stack and begins a new composite.
	 *
	 * @param length The definite number of elements that should make up the composite, or {@code empty} for a
	 * free-running composite.
	 * @param array {@code true} if the new composite is an array.
	 * @param map {@code true} if the new composite is a map.
	 */
	private void pushComposite(OptionalLong length, boolean array, boolean map) {
		long[] stack = m_stack;
		int depth = m_stackDepth;
		// A full stack doubles. Example: 8 slots become 16, that is 4 nesting levels become 8. A
		// fresh copy needs no further cloning.
		if (stack.length == depth) {
			stack = Arrays.copyOf(stack, depth << 1);
			m_stack = stack;
		} else if (mustCopyStackOnWrite(stack, depth)) {
			stack = stack.clone();
			m_stack = stack;
		}
		// Remaining count first, then flags. popComposite reads them back in reverse.
		stack[depth++] = m_remaining;
		stack[depth++] = ((m_definiteLength ? DEFINITE_LENGTH_FLAG : 0)
				| (m_array ? ARRAY_FLAG : 0)
				| (m_map ? MAP_FLAG : 0)
				| (m_atKey ? AT_KEY_FLAG : 0));
		m_stackDepth = depth;
		// -1 marks an indefinite length, as in beginOfData.
		m_remaining = length.orElse(-1);
		m_definiteLength = length.isPresent();
		m_array = array;
		m_map = map;
		// A new map starts at its first key. Arrays never sit at a key.
		m_atKey = map;
	}

	/**
	 * Callback for storing coding state.
	 *
	 * @param mark The {@link GDRDecoderBase.Mark} to initialize.
	 */
	protected void initMark(GDRDecoderBase.Mark mark) {
		mark.state = m_state;
		// The stack is stored by reference, not copied. Slots below the saved depth must stay
		// untouched while the mark is in use.
		mark.stack = m_stack;
		mark.stackDepth = m_stackDepth;
		mark.remaining = m_remaining;
		mark.definiteLength = m_definiteLength;
		mark.array = m_array;
		mark.map = m_map;
		mark.atKey = m_atKey;
	}

	/**
	 * Restores the coding state to a state previously preserved in a mark.
	 *
	 * @param mark The mark to restore decoder state from.
	 */
	protected void restoreMark(GDRDecoderBase.Mark mark) {
		m_state = mark.state;
		m_stack = mark.stack;
		m_stackDepth = mark.stackDepth;
		m_remaining = mark.remaining;
		m_definiteLength = mark.definiteLength;
		m_array = mark.array;
		m_map = mark.map;
		m_atKey = mark.atKey;
	}

	/**
	 * Callback to determine whether writing at this point requires that the stack be copied.
	 *
	 * @param currentStack The current stack.
	 * @param currentStackDepth The current stack depth.
	 * @return {@code true} if the stack must be copied before it is written to; {@code false} if the stack can be
	 * modified as is.
	 */
	protected boolean mustCopyStackOnWrite(long[] currentStack, int currentStackDepth) {
		return false;
	}

	/**
	 * Determines whether a given state change is valid.
	 *
	 * @param old The old state.
	 * @param new_ The new state.
	 * @return {@code true} if {@code old} can be replaced with {@code new_}.
	 */
	protected static boolean isValidStateChange(GDRState old, GDRState new_) {

		// Keeping the same state is always allowed.
		if (new_ == old) {
			return true;
		}

		switch (old) {

			case Idle: {
				// Idle cannot go straight to Failed.
				return new_ == GDRState.Good || new_ == GDRState.Bad;
			}

			case Good: {
				// Good may move to any state, Idle included.
				return true;
			}

			case Failed: {
				// Failed returns to Good only by way of Idle.
				return new_ == GDRState.Idle || new_ == GDRState.Bad;
			}

			case Bad: {
				return false;					// Can't leave that one.
			}
		}

		// Reached only for a GDRState constant not listed in the switch.
		throw new AssertionError();
	}

	/**
	 * Current state of the coder.
	 */
	private GDRState m_state = GDRState.Idle;

	/**
	 * Hierarchy stack of the enclosing composites. Each enclosing composite takes two slots: its remaining count,
	 * followed by its flags ({@link #DEFINITE_LENGTH_FLAG}, {@link #ARRAY_FLAG}, {@link #MAP_FLAG} and
	 * {@link #AT_KEY_FLAG}).
	 */
	private long[] m_stack = new long[8];

	/**
	 * Depth of the hierarchy stack.
	 */
	private int m_stackDepth;

	/**
	 * Remaining items in the current composite. If {@link #m_definiteLength} is not asserted, then this field does not
	 * represent any limit: the structure must be broken by encoding or decoding an {@code END} token.
	 */
	private long m_remaining;

	/**
	 * Flag that indicates that the current composite has a definite length.
	 */
	private boolean m_definiteLength;

	/**
	 * Flag that indicates that the current composite is an array.
	 */
	private boolean m_array;

	/**
	 * Flag that indicates that the current composite is a map.
	 */
	private boolean m_map;

	/**
	 * Flag that indicates that the current state of the coder is at an expected key location.
	 */
	private boolean m_atKey;

	// Flags used in the value stored in each slot.
	private static final long DEFINITE_LENGTH_FLAG	= 0x1L;
	/**
	 * The flags are distinct bits, so a single slot holds all of them.
	 */
	private static final long ARRAY_FLAG 			= 0x2L;
	private static final long MAP_FLAG 				= 0x4L;
	private static final long AT_KEY_FLAG 			= 0x8L;
}
