/*
 * Models one RPC method parameter and how its value crosses the wire. construct reads the RPCParam
 * annotation, falling back to the reflected name and mode IN, and validates name, mode and one-way
 * rules. It then picks a subclass: OrdinaryParameter for plain IN types, a fixed class per
 * primitive holder, or ObjectHolderParameter for ObjectHolder<T>. encodeInput mirrors decodeInput,
 * and encodeOutput mirrors decodeOutput. Holders carry output values back because Java passes
 * arguments by value.
 */
package egr.generic.rpc;

import egr.generic.BooleanHolder;
import egr.generic.DoubleHolder;
import egr.generic.FloatHolder;
import egr.generic.IntHolder;
import egr.generic.LongHolder;
import egr.generic.ObjectHolder;
import egr.generic.ShortHolder;
import egr.generic.gdr.GDRDecoder;
import egr.generic.gdr.GDRDecodingException;
import egr.generic.gdr.GDREncoder;
import egr.generic.gdr.GDREncodingException;
import egr.generic.gdr.convert.BasicType;
import egr.generic.gdr.convert.Datatype;
import egr.generic.gdr.convert.GDCContextBuilder;
import egr.generic.gdr.convert.GDCException;
import egr.generic.gidl.ParameterDefinition;
import egr.generic.gidl.Util;
import egr.generic.rpc.annotation.RPCParam;
import egr.generic.rpc.annotation.RPCParam.Mode;

import java.lang.reflect.AnnotatedParameterizedType;
import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.IdentityHashMap;
import java.util.Map;

abstract class MethodParameter<T> implements ParameterDefinition<T> {
    final String name;
    final RPCParam.Mode mode;

    MethodParameter(String name, RPCParam.Mode mode) {
        this.name = name;
        this.mode = mode;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public RPCParam.Mode getMode() {
        return mode;
    }

    /**
     * True for every mode except OUT, so INOUT counts as both input and output.
     */
    final boolean isInput() {
        return mode != RPCParam.Mode.OUT;
    }

    final boolean isOutput() {
        return mode != RPCParam.Mode.IN;
    }

    abstract void encodeInput(GDREncoder enc, Object value) throws GDREncodingException;

    abstract Object decodeInput(GDRDecoder dec) throws GDRDecodingException;

    /**
     * Defaults to a full decode; OrdinaryParameter overrides it for datatypes that can be read
     * lazily.
     */
    Object decodeInputStreaming(GDRDecoder dec) throws GDRDecodingException {
        return decodeInput(dec);
    }

    abstract void encodeOutput(GDREncoder enc, Object value) throws GDREncodingException;

    abstract void decodeOutput(GDRDecoder dec, Object value) throws GDRDecodingException;

    /**
     * Releases resources held by a value after the call; holder subclasses of primitives do
     * nothing.
     */
    abstract void autoClose(Object arg) throws Exception;

    static MethodParameter<?> construct(GDCContextBuilder context, Parameter param, boolean oneWay) throws GDCException {
        String name;
        Mode mode;
        RPCParam paramAnnotation;
        // Without the annotation the reflected name is used; Java yields names such as arg0 unless
        // parameter names are kept at compile time.
        if ((paramAnnotation = param.getAnnotation(RPCParam.class)) == null) {
            name = param.getName();
            mode = Mode.IN;
        } else {
            // An empty annotation name means use the reflected one.
            if ((name = paramAnnotation.name()).isEmpty()) {
                name = param.getName();
            }

            mode = paramAnnotation.mode();
            // A one-way call sends no reply, so outputs would have no way back.
            if (oneWay && (mode == Mode.OUT || mode == Mode.INOUT)) {
                throw new GDCException("one-way methods must use input-only parameters");
            }
        }
        // Validated after both name sources so an unusable reflected name is also rejected.
        if (!Util.isIdentifier(name)) {
            throw new GDCException("invalid parameter name '%s'", name);
        }

        AnnotatedType annType = param.getAnnotatedType();
        Type jType = annType.getType();
        boolean holderType = isHolderType(jType);
        // IN parameters must be plain types, while OUT and INOUT must be holders; these are the
        // only two shapes the subclasses support.
        if (mode == Mode.IN) {
            if (holderType) {
                throw new GDCException("holder type not allowed for input parameter");
            }

            Datatype<?> type = context.getOrAddType(annType);
            return new OrdinaryParameter<>(name, mode, type);
        } else {
            if (!holderType) {
                throw new GDCException("holder type required for %s parameter",
                        mode == Mode.OUT ? "output" : "input/output");
            }

            return getHolderArgumentHandler(context, name, mode, annType);
        }
    }

    /**
     * ObjectHolder is recognised only when parameterized, because its type argument selects the
     * datatype. A raw ObjectHolder class is not in the primitive map and yields false.
     */
    static boolean isHolderType(Type jType) {
        if (jType instanceof ParameterizedType pType) {
            return pType.getRawType() == ObjectHolder.class;
        } else if (jType instanceof Class<?>) {
            return s_primitiveHolders.containsKey(jType);
        }
        return false;
    }

    private static MethodParameter<?> getHolderArgumentHandler(GDCContextBuilder context, String name, Mode mode, AnnotatedType annType) throws GDCException {
        // check if a primitive holder type
        Type jType = annType.getType();
        HolderParameterFactory constructor;
        // Lookup is by exact class, so these six holder types get dedicated encoders.
        if ((constructor = s_primitiveHolders.get(jType)) != null) {
            return constructor.newInstance(name, mode);
        }

        // use object holder type in a generic way if not a primitive holder type
        // => assert: it is a parameterized type, just get the 1st type argument
        //            and pack the result in an ObjectHolder instance
        AnnotatedType targAnnType = ((AnnotatedParameterizedType) annType).getAnnotatedActualTypeArguments()[0];
        return new ObjectHolderParameter<>(name, mode, context.getOrAddType(targAnnType));
    }

    @FunctionalInterface
    private static interface HolderParameterFactory {
        MethodParameter<?> newInstance(String name, Mode mode);
    }

    private static Map<Type, HolderParameterFactory> buildPrimitiveHolderMap() {
        // Keys are Class objects, for which identity and equality coincide.
        Map<Type, HolderParameterFactory> m = new IdentityHashMap<>();
        m.put(BooleanHolder.class, BooleanHolderParameter::new);
        m.put(ShortHolder.class, ShortHolderParameter::new);
        m.put(IntHolder.class, IntHolderParameter::new);
        m.put(LongHolder.class, LongHolderParameter::new);
        m.put(FloatHolder.class, FloatHolderParameter::new);
        m.put(DoubleHolder.class, DoubleHolderParameter::new);
        return m;
    }

    private static final Map<Type, HolderParameterFactory> s_primitiveHolders = buildPrimitiveHolderMap();

    private static abstract class HolderParameter<T> extends MethodParameter<T> {
        HolderParameter(String name, Mode mode) {
            super(name, mode);

            // Holds because construct only builds holders for modes other than IN.
            assert (mode == Mode.OUT || mode == Mode.INOUT);
        }
    }

    private static final class BooleanHolderParameter extends HolderParameter<Boolean> {
        BooleanHolderParameter(String name, Mode mode) {
            super(name, mode);
        }

        @Override
        public Datatype<Boolean> getType() {
            return BasicType.BOOLEAN;
        }

        @Override
        void encodeInput(GDREncoder enc, Object value) throws GDREncodingException {
            // For OUT nothing is written, matching decodeInput, which then reads nothing and
            // returns an empty holder.
            if (isInput()) {
                enc.encodeBoolean(((BooleanHolder) value).value);
            }
        }

        @Override
        Object decodeInput(GDRDecoder dec) throws GDRDecodingException {
            // An OUT holder starts empty for the implementation to fill; INOUT starts with the
            // sent value.
            return isInput() ? new BooleanHolder(dec.decodeBoolean()) : new BooleanHolder();
        }

        @Override
        void encodeOutput(GDREncoder enc, Object value) throws GDREncodingException {
            enc.encodeBoolean(((BooleanHolder) value).value);
        }

        @Override
        void decodeOutput(GDRDecoder dec, Object value) throws GDRDecodingException {
            ((BooleanHolder) value).value = dec.decodeBoolean();
        }

        @Override
        void autoClose(Object arg) {}
    }

    private static final class ShortHolderParameter extends HolderParameter<Short> {
        ShortHolderParameter(String name, Mode mode) {
            super(name, mode);
        }

        @Override
        public Datatype<Short> getType() {
            return BasicType.SHORT;
        }

        @Override
        void encodeInput(GDREncoder enc, Object value) throws GDREncodingException {
            if (isInput()) {
                // Short, int and long all go through encodeInteger, while decoding uses the
                // width-specific call for each.
                enc.encodeInteger(((ShortHolder) value).value);
            }
        }

        @Override
        Object decodeInput(GDRDecoder dec) throws GDRDecodingException {
            return isInput() ? new ShortHolder(dec.decodeShort()) : new ShortHolder();
        }

        @Override
        void encodeOutput(GDREncoder enc, Object value) throws GDREncodingException {
            enc.encodeInteger(((ShortHolder) value).value);
        }

        @Override
        void decodeOutput(GDRDecoder dec, Object value) throws GDRDecodingException {
            ((ShortHolder) value).value = dec.decodeShort();
        }

        @Override
        void autoClose(Object arg) {}
    }

    private static final class IntHolderParameter extends HolderParameter<Integer> {
        IntHolderParameter(String name, Mode mode) {
            super(name, mode);
        }

        @Override
        public Datatype<Integer> getType() {
            return BasicType.INTEGER;
        }

        @Override
        void encodeInput(GDREncoder enc, Object value) throws GDREncodingException {
            if (isInput()) {
                enc.encodeInteger(((IntHolder) value).value);
            }
        }

        @Override
        Object decodeInput(GDRDecoder dec) throws GDRDecodingException {
            return isInput() ? new IntHolder(dec.decodeInt()) : new IntHolder();
        }

        @Override
        void encodeOutput(GDREncoder enc, Object value) throws GDREncodingException {
            enc.encodeInteger(((IntHolder) value).value);
        }

        @Override
        void decodeOutput(GDRDecoder dec, Object value) throws GDRDecodingException {
            ((IntHolder) value).value = dec.decodeInt();
        }

        @Override
        void autoClose(Object arg) {}
    }

    private static final class LongHolderParameter extends HolderParameter<Long> {
        LongHolderParameter(String name, Mode mode) {
            super(name, mode);
        }

        @Override
        public Datatype<Long> getType() {
            return BasicType.LONG;
        }

        @Override
        void encodeInput(GDREncoder enc, Object value) throws GDREncodingException {
            if (isInput()) {
                enc.encodeInteger(((LongHolder) value).value);
            }
        }

        @Override
        Object decodeInput(GDRDecoder dec) throws GDRDecodingException {
            return isInput() ? new LongHolder(dec.decodeLong()) : new LongHolder();
        }

        @Override
        void encodeOutput(GDREncoder enc, Object value) throws GDREncodingException {
            enc.encodeInteger(((LongHolder) value).value);
        }

        @Override
        void decodeOutput(GDRDecoder dec, Object value) throws GDRDecodingException {
            ((LongHolder) value).value = dec.decodeLong();
        }

        @Override
        void autoClose(Object arg) {}
    }

    private static final class FloatHolderParameter extends HolderParameter<Float> {
        FloatHolderParameter(String name, Mode mode) {
            super(name, mode);
        }

        @Override
        public Datatype<Float> getType() {
            return BasicType.FLOAT;
        }

        @Override
        void encodeInput(GDREncoder enc, Object value) throws GDREncodingException {
            if (isInput()) {
                // Float and double both go through encodeFloatingPoint; decodeFloat and
                // decodeDouble read them back.
                enc.encodeFloatingPoint(((FloatHolder) value).value);
            }
        }

        @Override
        Object decodeInput(GDRDecoder dec) throws GDRDecodingException {
            return isInput() ? new FloatHolder(dec.decodeFloat()) : new FloatHolder();
        }

        @Override
        void encodeOutput(GDREncoder enc, Object value) throws GDREncodingException {
            enc.encodeFloatingPoint(((FloatHolder) value).value);
        }

        @Override
        void decodeOutput(GDRDecoder dec, Object value) throws GDRDecodingException {
            ((FloatHolder) value).value = dec.decodeFloat();
        }

        @Override
        void autoClose(Object arg) {}
    }

    private static final class DoubleHolderParameter extends HolderParameter<Double> {
        DoubleHolderParameter(String name, Mode mode) {
            super(name, mode);
        }

        @Override
        public Datatype<Double> getType() {
            return BasicType.DOUBLE;
        }

        @Override
        void encodeInput(GDREncoder enc, Object value) throws GDREncodingException {
            if (isInput()) {
                enc.encodeFloatingPoint(((DoubleHolder) value).value);
            }
        }

        @Override
        Object decodeInput(GDRDecoder dec) throws GDRDecodingException {
            return isInput() ? new DoubleHolder(dec.decodeDouble()) : new DoubleHolder();
        }

        @Override
        void encodeOutput(GDREncoder enc, Object value) throws GDREncodingException {
            enc.encodeFloatingPoint(((DoubleHolder) value).value);
        }

        @Override
        void decodeOutput(GDRDecoder dec, Object value) throws GDRDecodingException {
            ((DoubleHolder) value).value = dec.decodeDouble();
        }

        @Override
        void autoClose(Object arg) {}
    }

    private static final class ObjectHolderParameter<T> extends HolderParameter<T> {
        /**
         * The datatype of the held value, taken from the holder's first type argument.
         */
        private final Datatype<T> m_type;

        ObjectHolderParameter(String name, Mode mode, Datatype<T> type) {
            super(name, mode);
            m_type = type;
        }

        @Override
        public Datatype<T> getType() {
            return m_type;
        }

        @Override
        void encodeInput(GDREncoder enc, Object value) throws GDREncodingException {
            if (isInput()) {
                // The holder's content is cast to T before encoding, so a value of the wrong type
                // fails here rather than on the wire.
                m_type.encode(enc, getValue(value));
            }
        }

        @Override
        Object decodeInput(GDRDecoder dec) throws GDRDecodingException {
            // decode fills the holder for INOUT; for OUT the holder starts empty without reading
            // anything.
            return isInput() ? new ObjectHolder<>(m_type.decode(dec)) : new ObjectHolder<>();
        }

        @Override
        void encodeOutput(GDREncoder enc, Object value) throws GDREncodingException {
            m_type.encode(enc, getValue(value));
        }

        @Override
        void decodeOutput(GDRDecoder dec, Object value) throws GDRDecodingException {
            decodingHelper(dec, value, m_type);
        }

        /**
         * Captures T so the decoded value can be stored in the holder's field.
         */
        private static <T> void decodingHelper(GDRDecoder dec, Object holder, Datatype<T> type) throws GDRDecodingException {
            ((ObjectHolder<T>) holder).value = type.decode(dec);
        }

        @Override
        void autoClose(Object arg) throws Exception {
            Datatype<T> type = m_type;
            // Only datatypes that declare themselves auto-closeable have their held value closed.
            if (type.isAutoCloseable()) {
                type.autoClose(getValue(arg));
            }
        }

        private T getValue(Object arg) {
            return m_type.cast(((ObjectHolder<?>) arg).value);
        }
    }

    private static final class OrdinaryParameter<T> extends MethodParameter<T> {
        private final Datatype<T> m_type;

        OrdinaryParameter(String name, Mode mode, Datatype<T> type) {
            super(name, mode);
            // Ordinary parameters exist only for mode IN; OUT and INOUT always go through a
            // holder.
            assert (mode == Mode.IN);

            m_type = type;
        }

        @Override
        public Datatype<T> getType() {
            return m_type;
        }

        @Override
        void encodeInput(GDREncoder enc, Object value) throws GDREncodingException {
            Datatype<T> type = m_type;
            type.encode(enc, type.cast(value));
        }

        @Override
        T decodeInput(GDRDecoder dec) throws GDRDecodingException {
            return m_type.decode(dec);
        }

        /**
         * Used by MethodEndpoint only when this is the last input parameter and its raw type is
         * InputStream.
         */
        @Override
        T decodeInputStreaming(GDRDecoder dec) throws GDRDecodingException {
            return m_type.decodeStreaming(dec);
        }

        /**
         * Called for every parameter once a method has any output; an IN value carries nothing
         * back, so this writes nothing.
         */
        @Override
        void encodeOutput(GDREncoder enc, Object value) {}

        @Override
        void decodeOutput(GDRDecoder dec, Object value) {}

        @Override
        void autoClose(Object arg) {}
    }
}
