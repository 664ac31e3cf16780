/*
 * Same pass-through as the Void converter, but keyed to the primitive void.class rather than
 * Void.class; encode returns the argument as is and decode only casts it to Void.
 */
package egr.eai.impl.jrt.convert;

import egr.eai.jrt.IJRTContext;

final class VoidTypeConverter extends JRTConverter<Void> {


    static final VoidTypeConverter INSTANCE = new VoidTypeConverter();


    private VoidTypeConverter() {
        super(void.class);
    }


    @Override
    public Object encode(IJRTContext context, Void object) {
        return object;
    }


    @Override
    public Void decode(IJRTContext context, Object object) throws ClassCastException {
        return (Void)object;
    }


}
