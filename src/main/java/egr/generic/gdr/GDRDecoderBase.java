/*
 * Implements the format-independent half of a GDR decoder on the state and composite stack kept by
 * GDRCoderBase. Every step that can fail passes its throwable to handleDecodingError, which moves
 * the state to Failed for recoverable errors and to Bad for the rest, dropping the mark and any
 * byte stream. While a byte stream is open it owns the current item, and no other item can begin.
 * A mark shares the composite stack, so writes below its saved depth must copy the stack first.
 * Ending or aborting a record runs reset before it tells the source, and a source failure there
 * leaves the decoder Bad.
 */
package egr.generic.gdr;

import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.ImmutableMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.OptionalLong;

/**
 * {@code GDRDecoderBase} implements the decoding operations that all {@code GDRDecoder} objects
 * share: the record's end and abort, the mark, the decoding of nullable values, optionals and
 * whole arrays and maps, and the state handling on errors. A format supplies its source
 * ({@link #getSource()}), the skipping of a record's rest ({@link #skipToEndOfRecord()}) and the
 * decoding of any item as a {@link GDRValue} ({@link #decodeGDRItem()}).
 */
public abstract class GDRDecoderBase extends GDRCoderBase implements GDRDecoder {

	/**
	 * The coding state saved by a mark. A format extends it with its read position.
	 */
	protected static class Mark {
		/**
		 * Copies of the coding state at the time of the mark. The stack array is held by
		 * reference, not copied, which is why mustCopyStackOnWrite guards the slots below
		 * stackDepth.
		 */
		GDRState state;
		long[] stack;
		int stackDepth;
		long remaining;
		boolean definiteLength;
		boolean array;
		boolean map;
		boolean atKey;

		/**
		 * Protected so that each format can subclass Mark with its own read position.
		 */
		protected Mark() {
		}
	}

	/**
	 * A byte string read as a stream. The format reads it ({@code readImpl}, {@code skipImpl}); the
	 * base turns decoding errors into {@link GDRDecodingIOException}s, updates the decoder's state
	 * on them, and ends the item when the stream is closed.
	 */
	protected abstract class ByteStreamBase extends ByteStream {

		/**
		 * Set once, either by close or by the decoder's reset; after that every read and skip
		 * throws IllegalStateException.
		 */
		private boolean m_closed;

		protected ByteStreamBase() {
			// Registering at construction is what lets beginOfItem and endDecoding see the open
			// stream; the decoder keeps one reference, so a later stream replaces it.
			m_byteStream = this;
		}

		@Override
		public final int read() throws GDRDecodingIOException {
			checkOpen();
			// Decoding exceptions are wrapped because InputStream methods may throw only
			// IOException; runtime errors pass through unchanged, but both first update the
			// decoder's state.
			try {
				return readImpl();
			} catch (GDRDecodingException e) {
				handleDecodingError(e);
				throw new GDRDecodingIOException(e);
			} catch (RuntimeException | Error e) {
				handleDecodingError(e);
				throw e;
			}
		}

		@Override
		public final int read(byte[] b, int off, int len) throws GDRDecodingIOException {
			// Bounds are checked before the open check, so bad arguments throw
			// IndexOutOfBoundsException even on a closed stream.
			Objects.checkFromIndexSize(off, len, b.length);
			checkOpen();
			// A zero length returns 0 without calling readImpl, as InputStream requires, even at
			// the end of the byte string.
			if (len == 0) {
				return 0;
			}
			try {
				int n = readImpl(b, off, len);
				// readImpl signals the end with 0, which becomes InputStream's -1, so readImpl
				// must not return 0 for a nonempty request while bytes remain.
				return n == 0 ? -1 : n;
			} catch (GDRDecodingException e) {
				handleDecodingError(e);
				throw new GDRDecodingIOException(e);
			} catch (RuntimeException | Error e) {
				handleDecodingError(e);
				throw e;
			}
		}

		@Override
		public final long skip(long n) throws GDRDecodingIOException {
			checkOpen();
			// Zero or negative counts skip nothing and never reach skipImpl.
			if (n <= 0) {
				return 0;
			}
			try {
				return skipImpl(n);
			} catch (GDRDecodingException e) {
				handleDecodingError(e);
				throw new GDRDecodingIOException(e);
			} catch (RuntimeException | Error e) {
				handleDecodingError(e);
				throw e;
			}
		}

		/**
		 * Skips the rest of the byte string and ends the item. A second call does nothing.
		 */
		@Override
		public final void close() throws GDRDecodingIOException {
			if (m_closed) {
				return;
			}
			// The stream is marked closed and unregistered before anything can fail, so a throwing
			// closeImpl still leaves it closed and makes a second close a no-op.
			m_closed = true;
			m_byteStream = null;
			try {
				// Only in the Good state is the rest skipped and the item ended; after a failure
				// close just detaches the stream and leaves the item open in the coding state.
				if (state() == GDRState.Good) {
					closeImpl();
					endOfItem();
				}
			} catch (GDRDecodingException e) {
				handleDecodingError(e);
				throw new GDRDecodingIOException(e);
			} catch (RuntimeException | Error e) {
				handleDecodingError(e);
				throw e;
			}
		}

		private void checkOpen() {
			// A closed stream reports that it is closed before any state error is checked.
			if (m_closed) {
				throw new IllegalStateException("byte stream closed");
			}
			checkState(GDRState.Good);
		}

		/** @return the next byte, or -1 at the end of the byte string */
		protected abstract int readImpl() throws GDRDecodingException;

		/** @return the number of bytes read, 0 at the end of the byte string */
		protected abstract int readImpl(byte[] b, int off, int len) throws GDRDecodingException;

		/** @return the number of bytes skipped, less than {@code n} only at the end */
		protected abstract long skipImpl(long n) throws GDRDecodingException;

		/** Skips the rest of the byte string. */
		protected abstract void closeImpl() throws GDRDecodingException;
	}

	protected GDRDecoderBase() {
	}

	// --- what a format supplies

	/**
	 * @return the source the decoder reads from
	 */
	protected abstract Source getSource();

	/**
	 * Skips the rest of the record: the open arrays and maps, and what is left at the top level.
	 */
	protected abstract void skipToEndOfRecord() throws GDRDecodingException;

	/**
	 * Decodes the next item, with all it holds, without the item's begin and end bookkeeping.
	 */
	protected abstract GDRValue decodeGDRItem() throws GDRDecodingException;

	/**
	 * Releases what the decoding of a record holds. Formats release their buffers and call this.
	 */
	protected void reset() {
		// Called by endDecoding, by abortDecoding and on an unrecoverable error. Marking an open
		// stream closed makes any later use of it throw without touching the source.
		m_mark = null;
		ByteStreamBase stream = m_byteStream;
		if (stream != null) {
			stream.m_closed = true;
			m_byteStream = null;
		}
	}

	// --- state

	@Override
	public final GDRState getState() {
		return state();
	}

	@Override
	public final boolean isDecoding() {
		GDRState state = state();
		// Failed still counts as decoding, so after a recoverable error the record can be aborted
		// or a mark restored; Bad means it is already finished with.
		return state == GDRState.Good || state == GDRState.Failed;
	}

	/**
	 * Checks the {@code GDRState.Good} state and that the current array, map or record has more
	 * items.
	 *
	 * @throws IllegalStateException if the decoder is not Good, or a byte stream is open
	 * @throws GDRNoMoreElementsException if the current composite or record has no more items
	 */
	@Override
	protected void beginOfItem() throws GDRNoMoreElementsException {
		checkState(GDRState.Good);
		// An open byte stream still owns the current item, so nothing else may begin until it is
		// closed.
		if (m_byteStream != null) {
			throw new IllegalStateException("byte stream not closed");
		}
		if (noMoreRemaining()) {
			// The message names where the end was reached: " in array", " in map", or nothing at
			// the top level of the record.
			String what = inArray() ? " in array" : inMap() ? " in map" : "";
			throw new GDRNoMoreElementsException("no more elements" + what);
		}
	}

	/**
	 * Moves the state on after a failure: a decoding exception that is not recoverable makes the
	 * decoder Bad and releases the record; anything else makes it Failed. Bad stays Bad.
	 */
	protected final void handleDecodingError(Throwable cause) {
		GDRState state = state();
		// With no record open there is nothing to fail, and Bad is never downgraded to Failed.
		if (state == GDRState.Bad || state == GDRState.Idle) {
			return;
		}
		// A throwable that is not a GDRException, such as a RuntimeException from a decoding
		// function, counts as recoverable and gives Failed; a GDRDecodingException whose
		// isRecoverable is false gives Bad and drops the mark and stream.
		if (cause instanceof GDRException ex && !ex.isRecoverable()) {
			setState(GDRState.Bad);
			reset();
		} else {
			setState(GDRState.Failed);
		}
	}

	@Override
	public void endDecoding(boolean force) throws GDRDecodingException {
		checkState(GDRState.Good);
		ByteStreamBase stream = m_byteStream;
		// Without force an open stream is an error. With force the stream is closed, and the
		// GDRDecodingException inside its IOException is rethrown unwrapped.
		if (stream != null) {
			if (!force) {
				throw new IllegalStateException("byte stream not closed");
			}
			try {
				stream.close();  // skips the rest of the byte string
			} catch (GDRDecodingIOException e) {
				throw e.getCause();
			}
		}
		try {
			if (force) {
				skipToEndOfRecord();
			} else if (inComposite() || (definiteLength() && !noMoreRemaining())) {
				throw new IllegalStateException("record not decoded to its end");
			}
		} catch (Throwable e) {
			handleDecodingError(e);
			throw e;
		}
		// The format steps back any read-ahead before the source is told that the record ended.
		Source source = getSource();
		// reset runs before the source is told, so no mark or stream outlives the record even if
		// the source throws.
		reset();
		try {
			source.endDecoding();
		} catch (Throwable e) {
			setState(GDRState.Bad);
			throw e;
		}
		setState(GDRState.Idle);
	}

	@Override
	public void abortDecoding() throws GDRDecodingException {
		GDRState state = state();
		// Aborting with no record open is a caller error; Good, Failed and Bad are all accepted.
		if (state == GDRState.Idle) {
			throw new IllegalStateException(state.toString());
		}
		Source source = getSource();
		reset();
		// A Bad decoder is only reset: the source is not called and the state stays Bad.
		if (state != GDRState.Bad) {
			try {
				source.abortDecoding();
			} catch (Throwable e) {
				setState(GDRState.Bad);
				throw e;
			}
			setState(GDRState.Idle);
		}
	}

	// --- mark

	/**
	 * Records a mark set by the format as the current one.
	 */
	@Override
	protected void initMark(Mark mark) {
		// The mark becomes current only after super.initMark, and from then on
		// mustCopyStackOnWrite protects the stack it refers to.
		super.initMark(mark);
		m_mark = mark;
	}

	/**
	 * @return the current mark, or {@code null}
	 */
	protected final Mark getMark() {
		return m_mark;
	}

	protected final boolean isMarked() {
		return m_mark != null;
	}

	/**
	 * Drops the current mark.
	 *
	 * @return the mark dropped, or {@code null} if none was set
	 */
	protected final Mark discardMark() {
		// Unlike reset, this leaves any open byte stream alone.
		Mark mark = m_mark;
		m_mark = null;
		return mark;
	}

	/**
	 * The mark shares the stack of the enclosing composites; the slots it holds must not be
	 * overwritten while it is set.
	 */
	@Override
	protected boolean mustCopyStackOnWrite(long[] currentStack, int currentStackDepth) {
		Mark mark = m_mark;
		// A copy is needed only when the write goes into the very array the mark holds, at a depth
		// the mark saved. With a mark at depth 3, a write at depth 1 must copy, while a write at
		// depth 3 or more must not.
		return mark != null && mark.stack == currentStack && currentStackDepth < mark.stackDepth;
	}

	// --- composite decodings

	@Override
	public final GDRValue decodeGDRValue() throws GDRDecodingException {
		// beginOfItem is outside the try, so a precondition failure such as
		// GDRNoMoreElementsException leaves the state unchanged.
		beginOfItem();
		try {
			GDRValue result = decodeGDRItem();
			// decodeGDRItem does no bookkeeping, so the item is counted against its enclosing
			// composite only here.
			endOfItem();
			return result;
		} catch (Throwable e) {
			handleDecodingError(e);
			throw e;
		}
	}

	@Override
	public <T> T decodeNullable(DecodingFunction<T> func) throws GDRDecodingException {
		// tryDecodeNull consumes a null item; otherwise func decodes that same item and must
		// consume exactly one.
		return tryDecodeNull() ? null : func.decode(this);
	}

	@Override
	public <T> Optional<T> decodeOptional(DecodingFunction<T> func) throws GDRDecodingException {
		// Optional.of rejects null, so a func that returns null throws NullPointerException here
		// instead of yielding an empty optional.
		return tryDecodeNull() ? Optional.empty() : Optional.of(func.decode(this));
	}

	@Override
	public OptionalInt decodeOptionalInt() throws GDRDecodingException {
		return tryDecodeNull() ? OptionalInt.empty() : OptionalInt.of(decodeInt());
	}

	@Override
	public OptionalLong decodeOptionalLong() throws GDRDecodingException {
		return tryDecodeNull() ? OptionalLong.empty() : OptionalLong.of(decodeLong());
	}

	@Override
	public OptionalDouble decodeOptionalDouble() throws GDRDecodingException {
		return tryDecodeNull() ? OptionalDouble.empty() : OptionalDouble.of(decodeDouble());
	}

	@Override
	public <T> ImmutableList<T> decodeArray(DecodingFunction<T> func) throws GDRDecodingException {
		beginOfArray();
		// Presized from the array's count when it has one; see initialCapacity.
		ArrayList<T> list = new ArrayList<>(initialCapacity());
		// tryEndOfArray both tests for the end and closes the array, so no endOfArray follows.
		// Each pass of func must consume exactly one element.
		while (!tryEndOfArray()) {
			list.add(func.decode(this));
		}
		return Immutable.copy(list);
	}

	@Override
	public ImmutableList<String> decodeStringArray() throws GDRDecodingException {
		return decodeArray(GDRDecoder::decodeString);
	}

	@Override
	public <K, V> ImmutableMap<K, V> decodeMap(DecodingFunction<K> keyFunc, DecodingFunction<V> valueFunc)
			throws GDRDecodingException {
		beginOfMap();
		// LinkedHashMap keeps the order of the data. A duplicate key keeps its first position but
		// takes the last value read for it.
		LinkedHashMap<K, V> map = new LinkedHashMap<>();
		while (!tryEndOfMap()) {
			// The key is decoded before its value, matching the order in which the map's items
			// arrive.
			K key = keyFunc.decode(this);
			map.put(key, valueFunc.decode(this));
		}
		return Immutable.copyMap(map);
	}

	/**
	 * A list capacity for the current composite: its count if it has one (within bounds, as the
	 * count comes from the data), else a small default.
	 */
	private int initialCapacity() {
		OptionalLong remaining = remaining();
		// A count of 5 gives 5, a count of 1,000,000 is capped at 1024, a negative count gives 0,
		// and no count gives 10.
		return remaining.isPresent() ? (int) Math.min(Math.max(remaining.getAsLong(), 0), 1024) : 10;
	}

	/**
	 * The current mark, or {@code null}.
	 */
	private Mark m_mark;

	/**
	 * The byte stream open on the current item, or {@code null}.
	 */
	private ByteStreamBase m_byteStream;
}
