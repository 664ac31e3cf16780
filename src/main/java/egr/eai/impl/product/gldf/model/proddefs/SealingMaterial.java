/*
 * Localized text stored under the SealingMaterial tag, with all behavior inherited from
 * LocalizedText.
 */
package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.impl.product.gldf.model.types.LocalizedText;

public final class SealingMaterial extends LocalizedText {

    public static final String TAG_NAME = "SealingMaterial";

}
