/*
 * Pairs a required text format with its required text as an immutable value for GDC conversion.
 * The GDC annotation marks the type as not extensible and names a nested factory. The factory's
 * public fields are filled in and then passed to the public constructor, so a converted instance
 * goes through the same null checks as one built in code.
 */
package egr.eai.types;

import egr.generic.NullArgumentException;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCType;

@GDCType (
    extensible = false,
    module = "egr.eai.rpc.types",
    factoryClass = FormattedText.GDCFactory.class
)
public final class FormattedText
{
    private final TextFormat m_format;
    private final String m_text;

    // Both arguments are checked before any field is set, so a null never reaches a built
    // instance.
    public FormattedText (TextFormat format, String text)
    {
        if (format == null) {
            throw new NullArgumentException ("format");
        }

        if (text == null) {
            throw new NullArgumentException ("text");
        }

        m_format = format;
        m_text = text;
    }

    @GDCElement (id = 1)
    public TextFormat getFormat ()                              { return m_format;                  }

    @GDCElement (id = 2)
    public String getText ()                                    { return m_text;                    }

    //----------------------------------------------------------------------------------------------------------------

    static final class GDCFactory
    {
        public TextFormat format;
        public String text;

        /**
         * A null format or text left in the factory makes this throw NullArgumentException instead
         * of building an instance.
         */
        FormattedText createInstance ()                         { return new FormattedText (format, text);      }
    }
}
