/*
 * Parameter set for variant data that can also decode the light emitting objects stored under the
 * parameter LightEmittingObjects.
 */
package egr.eai.product.gldf.info;

import egr.eai.ofml.OFMLObjectIterator;
import egr.eai.ofml.OFMLObjectIteratorException;
import egr.generic.Immutable;

import java.util.LinkedHashMap;
import java.util.List;

public final class VariantParams extends ParameterSet<VariantParams> {

    public static final VariantParams EMPTY = new VariantParams();

    private VariantParams() {
        // Use this for the Empty instance.
    }

    public VariantParams(final LinkedHashMap<String, List<?>> params) {
        super(params);
    }

    /**
     * Returns an empty list when the parameter is absent or empty; otherwise it wraps the values
     * in an iterator and decodes one object per element until the list ends.
     */
    public List<LightEmittingObject> getLightEmittingObjects() throws OFMLObjectIteratorException {
        final List<?> lights = getParameter("LightEmittingObjects");

        if (lights == null || lights.isEmpty()) {
            return Immutable.emptyList();
        }

        final OFMLObjectIterator iter = new OFMLObjectIterator(lights);

        iter.beginOfList();
        // Sized to the element count, since each element encodes one object; the assert below
        // checks that the loop filled every slot.
        final LightEmittingObject[] items = new LightEmittingObject[lights.size()];
        int idx = 0;
        do {
            items[idx++] = LightEmittingObject.decode(iter);
        } while (!iter.atEndOfList());
        assert(idx == items.length);
        iter.endOfList();

        return Immutable.wrap(items);
    }
}
