package egr.eai.impl.ws.basket;

import javax.xml.bind.annotation.XmlType;

/**
 * Specifies which and how many languages to consider for a text operation.
 */
@XmlType(name = "TMLanguageMode")
public enum TMLanguageMode {
    /**
     * The text is retrieved or changed only in the given language.
     */
    Single,
    /**
     * Constant names are sent as XML values, so renaming one changes the wire format.
     */
    Alpha2,
    LangTag
}
