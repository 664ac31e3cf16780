/*
 * Pass-through converter for the boxed Void class: encode returns its argument as is and decode
 * only casts it, so null stays null and a non-Void object fails with ClassCastException.
 */
package egr.eai.impl.jrt.convert;

import egr.eai.jrt.IJRTContext;

final class VoidConverter extends JRTConverter<Void> {


    static final VoidConverter INSTANCE = new VoidConverter();


    private VoidConverter() {
        super(Void.class);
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
