/*
 * Converts UnitOfMeasure values for the JRT layer. Encoding writes the unit's string form, and
 * decoding rebuilds the unit through UnitOfMeasure.getInstance; null passes through unchanged in
 * both directions.
 */
package egr.eai.impl.jrt.convert;

import egr.eai.jrt.IJRTContext;
import egr.eai.types.UnitOfMeasure;

final class UnitOfMeasureConverter extends JRTConverter<UnitOfMeasure> {


    static final UnitOfMeasureConverter INSTANCE = new UnitOfMeasureConverter();


    private UnitOfMeasureConverter() {
        super(UnitOfMeasure.class);
    }


    @Override
    public Object encode(IJRTContext context, UnitOfMeasure object) throws IllegalArgumentException {
        return null != object ? object.toString() : null;
    }


    @Override
    public UnitOfMeasure decode(IJRTContext context, Object value) throws ClassCastException, IllegalArgumentException {
        // Decoding expects the String written by encode; any other non-null value fails the cast
        // with ClassCastException.
        return null != value ? UnitOfMeasure.getInstance((String)value) : null;
    }


}
