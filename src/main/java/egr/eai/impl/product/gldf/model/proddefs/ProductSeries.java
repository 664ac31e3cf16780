/*
 * Holds a decodable XML list of ProductSerie entries and supplies a Parameter that replaces such a
 * list on a target element. Parameter.apply keeps the decoder's ID registry consistent while doing
 * so. It decodes the new list and rejects IDs repeated inside it or already used elsewhere. It
 * then unregisters the old series' IDs, registers the new ones and stores the result through the
 * setter. The list itself gives DecodableXMLList only its element tag and constructor, and the
 * base class drives the decoding.
 */
package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.impl.product.gldf.model.types.DecodableXMLList;
import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.impl.product.gldf.model.types.ParameterizedElement;
import egr.eai.impl.product.gldf.model.types.TraceableElement;
import egr.eai.ofml.OFMLObjectIteratorException;
import egr.generic.Immutable;
import egr.generic.ImmutableSet;

import java.util.HashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class ProductSeries extends DecodableXMLList<ProductSeries, ProductSerie> implements TraceableElement {

    public static final String TAG_NAME = "ProductSeries";


    public ProductSeries() {
        super();
    }


    @Override // TraceableElement
    public void collectTraceableElements(Collector collector) {
        // Each contained series is reported to the collector as a child, taken from the list's own
        // iterator.
        collector.addChildren(iterator());
    }

    // DecodableXMLList
    @Override
    protected String getElementTagName() {
        return "ProductSerie";
    }

    // DecodableXMLList
    @Override
    protected Supplier<ProductSerie> getElementConstructor() {
        return ProductSerie::new;
    }


    public static final class Parameter<TargetT extends ParameterizedElement>
            extends egr.eai.impl.product.gldf.model.types.Parameter<TargetT> {

        /**
         * Reads the target's current series list, where an empty Optional means none is set.
         */
        private final Function<TargetT, Optional<ProductSeries>> m_getter;
        private final BiConsumer<TargetT, Optional<ProductSeries>> m_setter;


        public Parameter(Function<TargetT, Optional<ProductSeries>> getter,
                BiConsumer<TargetT, Optional<ProductSeries>> setter) {
            super(ProductSeries.TAG_NAME);
            m_getter = getter;
            m_setter = setter;
        }


        /**
         * Returns true after a replacement. Every ID conflict throws before any ID is
         * unregistered, registered or stored on the target.
         */
        @Override
        public boolean apply(TargetT target, Decoder decoder) throws OFMLObjectIteratorException {
            // Read the new value
            Set<String> newIDList;
            ProductSeries newValue;
            // A decoder at end of list clears the value: no IDs are registered and the target
            // receives Optional.empty().
            if (decoder.atEndOfList()) {
                newValue = null;
                newIDList = Immutable.emptySet();
            } else {
                newValue = new ProductSeries();
                newValue.decodeData(decoder);
                newIDList = new HashSet<>();
                for (ProductSerie serie: newValue) {
                    String id = serie.getId();
                    // Set.add returns false on a repeat, so two series both with id 'S1' fail here
                    // when the second one is reached.
                    if (!newIDList.add(id)) {
                        // Duplicate IDs
                        String msg = String.format(Locale.ROOT, "duplicate ID '%s'", id);
                        throw new OFMLObjectIteratorException.InvalidValue(ProductSeries.TAG_NAME, msg);
                    }
                }
            }

            // Test for ID clash
            ProductSeries currValue = m_getter.apply(target).orElse(null);
            ImmutableSet<String> currIDList;
            if (currValue == null) {
                currIDList = Immutable.emptySet();
            } else {
                // IDs owned by the current value are exempt from the clash test below, because
                // they are unregistered before the new IDs are registered.
                currIDList = currValue.stream().map(ProductSerie::getId).collect(Immutable.setCollector());
            }
            for (String id: newIDList) {
                // An ID fails only if the decoder already resolves it and the current list does
                // not own it. For example, reapplying a list containing 'S1' while the current
                // list also holds 'S1' passes.
                if ((decoder.resolveIdRef(id) != null) && !currIDList.contains(id)) {
                    // Duplicate ID(s)
                    String msg = String.format(Locale.ROOT, "ID '%s' already in use", id);
                    throw new OFMLObjectIteratorException.InvalidValue(ProductSeries.TAG_NAME, msg);
                }
            }

            // Clear current IDs
            if (currValue != null) {
                // Old IDs are released first, so an ID present in both the old and new list is
                // registered afterwards against the new series object.
                for (ProductSerie serie: currValue) {
                    decoder.unregisterID(serie.getId(), serie);
                }
            }

            // Assign new value and register new IDs
            if (newValue != null) {
                for (ProductSerie serie: newValue) {
                    decoder.registerID(serie.getId(), serie);
                }
            }
            m_setter.accept(target, Optional.ofNullable(newValue));

            return true;
        }

    }

}
