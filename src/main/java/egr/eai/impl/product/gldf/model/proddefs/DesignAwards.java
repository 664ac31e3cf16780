/*
 * Reads and writes a list of DesignAward string elements; the base list class uses the tag name
 * and constructor returned here to build one element per entry.
 */
package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.impl.product.gldf.model.types.DecodableXMLList;
import egr.eai.impl.product.gldf.model.types.XMLStringElement;

import java.util.function.Supplier;

/**
 * List of DesignAward strings.
 */
public final class DesignAwards extends DecodableXMLList<DesignAwards, DesignAwards.DesignAward>
{
    public static final String TAG_NAME = "DesignAwards";

    /**
     * Child tag the list expects for each entry.
     */
    @Override
    protected String getElementTagName()
    {
        return DesignAward.TAG_NAME;
    }
    @Override
    protected Supplier<DesignAward> getElementConstructor()
    {
        return DesignAward::new;
    }

    public static final class DesignAward extends XMLStringElement
    {
        public static final String TAG_NAME = "DesignAward";
    }
}
