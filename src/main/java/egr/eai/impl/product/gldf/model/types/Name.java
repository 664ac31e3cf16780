/*
 * Concrete localized text for the Name element. It adds only the tag name and two constructors.
 * The empty one is filled later by decoding or XML reading. The other keeps the translations that
 * match the target languages and throws GLDFException when none match.
 */
package egr.eai.impl.product.gldf.model.types;

import egr.eai.product.gldf.GLDFException;
import egr.eai.util.TranslationMap;
import egr.generic.LanguageTags;

public final
class Name
extends LocalizedText
{

    /***************************************************************************
      MEMBERS
    ***************************************************************************/

    /**
     * The name element tag name.
     */
    public static final String TAG_NAME = "Name";


    /***************************************************************************
      METHODS
    ***************************************************************************/

    public
    Name()
    {
        super();
    }

    public
    Name(final LanguageTags targetLangs, final TranslationMap strMap)
    throws GLDFException
    {
        super(targetLangs, strMap);
    }


}  // class Name
