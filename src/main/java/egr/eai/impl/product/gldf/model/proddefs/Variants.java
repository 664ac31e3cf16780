/*
 * A "Variants" list element whose entries are Variant objects. The XMLList base uses
 * getElementTagName to match child tags and getElementConstructor to create each Variant. Tracing
 * adds every contained variant as a child.
 */
package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.impl.product.gldf.model.types.TraceableElement;
import egr.eai.impl.product.gldf.model.types.XMLList;

import java.util.function.Supplier;
import java.util.function.UnaryOperator;

public final class Variants extends XMLList<Variants, Variant>
        implements TraceableElement {

    public static final String TAG_NAME = "Variants";

    @Override
    public void collectTraceableElements(TraceableElement.Collector collector) {
        collector.addChildren(iterator());
    }

    public void adjustVariantCount(int productCount,
            UnaryOperator<Variant> variantFactory) {
        adjustElementCount(productCount, variantFactory);
    }

    @Override
    protected String getElementTagName() {
        return Variant.TAG_NAME;
    }

    @Override
    protected Supplier<Variant> getElementConstructor() {
        return Variant::new;
    }
}
