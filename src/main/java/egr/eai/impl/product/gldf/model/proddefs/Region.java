/*
 * Localized text stored under the Region tag, with all behavior inherited from LocalizedText.
 */
package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.impl.product.gldf.model.types.LocalizedText;

public final class Region extends LocalizedText {

    public static final String TAG_NAME = "Region";

}
