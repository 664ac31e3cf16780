/*
 * Decodable list of UsefulLife entries. It supplies only the element tag and constructor to
 * DecodableXMLList, which reads and creates each entry.
 */
package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.impl.product.gldf.model.types.DecodableXMLList;

import java.util.function.Supplier;

public final class UsefulLifeTimes extends DecodableXMLList<UsefulLifeTimes, UsefulLife> {

    public static final String TAG_NAME = "UsefulLifeTimes";


    public UsefulLifeTimes() {
        super();
    }


    // DecodableXMLList
    @Override
    protected String getElementTagName() {
        // Uses UsefulLife.TAG_NAME, so the list's element tag always follows that class's
        // constant.
        return UsefulLife.TAG_NAME;
    }

    // DecodableXMLList
    @Override
    protected Supplier<UsefulLife> getElementConstructor() {
        return UsefulLife::new;
    }

}
