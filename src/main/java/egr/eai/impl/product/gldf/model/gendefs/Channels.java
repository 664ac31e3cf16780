package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.impl.product.gldf.model.types.TraceableElement;
import egr.eai.impl.product.gldf.model.types.XMLList;

import java.util.function.Supplier;

/**
 * Implements the Channels-XMLList of the GLDF-Format.
 *
 */
public final class Channels extends XMLList<Channels, Channel> implements TraceableElement {

    /**
     * the constant tag name
     */
    public static final String TAG_NAME = "Channels";

    /**
     * adds all Channels to the collector object.
     */
    @Override
    public void collectTraceableElements(final Collector collector) {
        // Hands the collector every Channel in list order. An empty list adds nothing.
        collector.addChildren(iterator());
    }

    /**
     * @return {@linkplain Channel#TAG_NAME}
     */
    @Override
    protected String getElementTagName() {
        // Items are matched under the Channel tag and built by the constructor below, so both must
        // refer to the same class.
        return Channel.TAG_NAME;
    }

    /**
     * @return Channel::new
     * @see Channel#Channel()
     */
    @Override
    protected Supplier<Channel> getElementConstructor() {
        return Channel::new;
    }

}
