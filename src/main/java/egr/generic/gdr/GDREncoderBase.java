/*
 * Provides the shared encoding logic that turns optional, nullable, collection, stream and map
 * values into the primitive encode calls and array/map brackets supplied by subclasses. A missing
 * value becomes encodeNull. Arrays and maps are written between their begin and end calls, with
 * one callback per element, and each callback gets this encoder. Errors move the shared state:
 * handleEncodingError picks Failed or Bad, and endEncodingFailed aborts the sink and leaves the
 * encoder Bad.
 */
package egr.generic.gdr;

import egr.epr.LanguageTag;
import egr.generic.Util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.stream.Stream;

/**
 * {@code GDREncoderBase} implements generic encoding
 * operations which are implemented by all {@code GDREncoder} objects.
 */
public abstract class GDREncoderBase extends GDRCoderBase implements GDREncoder {
  protected GDREncoderBase() {}

  @Override
  public final GDRState getState() {
    return state();
  }

  @Override
  public final boolean isEncoding() {
    GDRState state = state();
    // Failed, which handleEncodingError sets for recoverable errors, still counts as encoding; Bad
    // does not.
    return state == GDRState.Good || state == GDRState.Failed;
  }

  @Override
  public <T> void encodeNullable(T value, EncodingFunction<T> func) throws GDREncodingException {
    if (value == null) {
      encodeNull();
    } else {
      // The callback receives this encoder, so it can write the value with any encode call,
      // including nested arrays or maps.
      func.encode(this, value);
    }
  }

  @Override
  public <T> void encodeOptional(Optional<T> value, EncodingFunction<T> func) throws GDREncodingException {
    if (!value.isPresent()) {
      encodeNull();
    } else {
      func.encode(this, value.get());
    }
  }

  @Override
  public void encodeOptional(OptionalInt value) throws GDREncodingException {
    if (!value.isPresent()) {
      encodeNull();
    } else {
      encodeInteger(value.getAsInt());
    }
  }

  @Override
  public void encodeOptional(OptionalLong value) throws GDREncodingException {
    if (!value.isPresent()) {
      encodeNull();
    } else {
      encodeInteger(value.getAsLong());
    }
  }

  @Override
  public void encodeOptional(OptionalDouble value) throws GDREncodingException {
    if (!value.isPresent()) {
      encodeNull();
    } else {
      encodeFloatingPoint(value.getAsDouble());
    }
  }

  @Override
  public <T> void encodeArray(Collection<T> values, EncodingFunction<T> func) throws GDREncodingException {
    // The element count is declared from size() before any element is written.
    beginOfArray(values.size());
    for (T value : values) {
      func.encode(this, value);
    }
    endOfArray();
  }

  @Override
  public <T> void encodeArray(Stream<T> values, EncodingFunction<T> func) throws GDREncodingException {
    // A stream's length is not known in advance, so the array is opened without a count and
    // elements are pulled one at a time through its iterator.
    beginOfArray();
    for (Iterator<T> it = values.iterator(); it.hasNext();) {
      T value = it.next();
      func.encode(this, value);
    }
    endOfArray();
  }

  @Override
  public void encodeStringArray(Collection<String> values) throws GDREncodingException {
    beginOfArray(values.size());
    for (String value : values) {
      encodeString(value);
    }
    endOfArray();
  }

  @Override
  public void encodeStringArray(Stream<String> values) throws GDREncodingException {
    beginOfArray();
    for (Iterator<String> it = values.iterator(); it.hasNext();) {
      CharSequence value = it.next();
      encodeString(value);
    }
    endOfArray();
  }

  @Override
  public <K, V> void encodeMap(Map<K, V> values, EncodingFunction<K> keyFunc,
      EncodingFunction<V> valueFunc) throws GDREncodingException {
    beginOfMap(values.size());
    for (Map.Entry<K, V> entry : values.entrySet()) {
      // Each entry is written as its key immediately followed by its value, in the map's iteration
      // order.
      keyFunc.encode(this, entry.getKey());
      valueFunc.encode(this, entry.getValue());
    }
    endOfMap();
  }

  @Override
  public <V> void encodeMap(Map<String, V> values, EncodingFunction<V> valueFunc) throws GDREncodingException {
    // String keys are written by encodeString through the method reference, so callers supply only
    // the value function.
    encodeMap(values, GDREncoder::encodeString, valueFunc);
  }

  @Override
  public final void encodeGDRValue(GDRValue value) throws GDREncodingException {
    value.encode(this);
  }
  
  @Override
  public final void encodeLanguageTag(LanguageTag locale) throws GDREncodingException {
    // The language tag is written as an ordinary string taken from its toString form.
    encodeString(locale.toString());
  }

  /**
   * An internal method which checks the {@code GDRState.Good} state and
   * that there are more elements in the current array or map.
   * 
   * @throws GDREncodingException if the encoder is not in the expected state.
   * @throws IllegalStateException if no more elements are expected.
   */
  @Override
  protected void beginOfItem() throws GDREncodingException {
    checkState(GDRState.Good);
    if (noMoreRemaining()) {
      // For example, an exhausted array gives "no more elements in array", and outside any array
      // or map the suffix is empty.
      String what = inArray() ? " in array" : inMap() ? " in map" : "";
      throw new IllegalStateException("no more elements" + what);
    }
  }

  /**
   * The sink is aborted only while the state is Good or Failed, with the original cause handed to
   * Util.gCatchAll together with the sink's abortEncoding call; afterwards the state is Bad in
   * every case.
   */
  protected final void endEncodingFailed(final Sink sink, Throwable cause) {
    // abort the sink while still encoding
    if (isEncoding()) {
      Util.gCatchAll(cause, sink::abortEncoding);
    }
    // report error - do not attempt to reuse encoder
    setState(GDRState.Bad);
  }

  protected final void handleEncodingError(Throwable cause) {
    // Bad is final here, so a later error never turns it back into Failed.
    if (state() != GDRState.Bad) {
      if (cause instanceof GDREncodingException) {
        final GDREncodingException ex = (GDREncodingException) cause;
        // A GDREncodingException decides by its own flag; one marked with setNotRecoverable leads
        // to Bad.
        setState(ex.isRecoverable() ? GDRState.Failed : GDRState.Bad);
      } else {
        // all non-GDR fault are recoverable
        setState(GDRState.Failed);
      }
    }
  }
}
