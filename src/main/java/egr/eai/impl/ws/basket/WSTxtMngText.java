/*
 * Renders one language-tagged PMLText as a JAXB "TMText" element in the format the caller's
 * options request. The constructor settles the output text and format together and then stores the
 * settled format, so a fallback to Plain is visible to the client.
 */
package egr.eai.impl.ws.basket;

import egr.eai.exceptions.ArgumentException;
import egr.eai.iml.IIMLConverter;
import egr.eai.iml.IMLConverterFactory;
import egr.eai.types.PMLText;
import egr.eai.types.TextFormat;
import egr.epr.LanguageTag;

import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "TMText")
public final class WSTxtMngText {

    @XmlAttribute(required = false)
    public final String language;

    @XmlAttribute(required = false)
    public final TextFormat format;

    @XmlElement(required = true)
    public final String text;

    private static final IIMLConverter s_imlConverter = IMLConverterFactory.newInstance();

    WSTxtMngText(Map.Entry<LanguageTag, PMLText> entry, TextManagerOptions options) {
        this(entry.getKey(), entry.getValue(), options);
    }

    WSTxtMngText(LanguageTag language, PMLText text, TextManagerOptions options) {

        // An undetermined tag yields no language attribute at all, rather than its string form.
        this.language = language.isUndetermined() ? null : language.toString();

        TextFormat requestedFormat = options.getTextFormat().orElse(null);
        // Both "no format requested" and Plain go to the plain-string branch at the end.
        if (requestedFormat != null && requestedFormat != TextFormat.Plain) {

            TextFormat nativeFormat = text.getFormat();
            if (requestedFormat == nativeFormat) {
                this.text = text.getText();
            }

            else if (nativeFormat == TextFormat.Plain && options.getPreservePlainText()) {
                // With preservation on, stored plain text is kept as it is, and the reported
                // format drops to Plain so it matches the text actually sent.
                requestedFormat = TextFormat.Plain;
                this.text = text.getText();
            }

            else if (requestedFormat == TextFormat.IML) {
                // IML output comes from the text itself, not from the converter.
                this.text = text.toIMLString();
            }

            else {
                try {
                    // Converts from the stored format to the requested one; an ArgumentException
                    // is not expected here and is rethrown as an AssertionError.
                    this.text = s_imlConverter.convert(nativeFormat, text.getText(), requestedFormat);
                }
                catch (ArgumentException ae) {
                    throw new AssertionError(ae);
                }
            }
        }

        else {
            this.text = text.toPlainString();
        }

        // Null when no format was requested, which leaves the attribute out.
        this.format = requestedFormat;
    }
}
