/*
 * Localized text stored under the TenderText tag, with all behavior inherited from LocalizedText.
 */
package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.impl.product.gldf.model.types.LocalizedText;

public final class TenderText extends LocalizedText {

    public static final String TAG_NAME = "TenderText";

}
