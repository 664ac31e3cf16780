/*
 * Localized description text for a GLDF element, adding only its tag name and two constructors
 * that delegate straight to LocalizedText.
 */
package egr.eai.impl.product.gldf.model.types;

import egr.eai.product.gldf.GLDFException;
import egr.eai.util.TranslationMap;
import egr.generic.LanguageTags;

/**
 * A localised text description for a GLDF model element.
 *
 */
public final class Description extends LocalizedText
{
    public static final String TAG_NAME = "Description";

    public Description()
    {
        super();
    }

    public Description(LanguageTags languages, TranslationMap texts) throws GLDFException
    {
        super(languages, texts);
    }
}
