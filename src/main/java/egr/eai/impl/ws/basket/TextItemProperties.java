/*
 * Carries an item's short and long text across the web-service boundary in two shapes: a single
 * plain string, or lists of per-language display texts. The setText overloads fill the fields from
 * a basket item according to the text mode in the options. validate and setOnItem run the reverse
 * path: they check the lists and then write them onto an item. Legacy mode fills only the plain
 * string, while every other mode fills only the two lists.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.IAddTextItem;
import egr.eai.basket.IAddTextViewItem;
import egr.eai.basket.InconsistentStateException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.types.PMLText;
import egr.eai.types.PMLTextMap;
import egr.eai.types.PlainText;
import egr.epr.LanguageTag;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "TextItemProperties",
         propOrder = { "text", "displayText", "longDisplayText" })
public final class TextItemProperties
{
    // In Legacy mode this holds the item text rendered as plain text in the options' languages; on
    // input it is stored under the undetermined language tag.
    public String text;

    @XmlElementWrapper @XmlElement(name = "text")
    public List<WSDisplayText> displayText;

    @XmlElementWrapper @XmlElement(name = "text")
    public List<WSDisplayText> longDisplayText;

//----------------------------------------------------------------------------

    void validate()
    throws ArgumentException
    {
        WSDisplayText.checkNullable("displayText", this.displayText);
        WSDisplayText.checkNullable("longDisplayText", this.longDisplayText);
    }

    void setText(IAddTextItem item, GetItemPropertiesOptions opts)
    {
        // The default branch covers every text mode other than Legacy and Simple and converts the
        // item's full multilingual text, whereas Simple wraps only the text obtained for
        // opts.pdLangs.
        switch (opts.getTextMode())
        {
        default:
            this.displayText = WSDisplayText.convert(item.getText(), opts);
            this.longDisplayText = WSDisplayText.convert(item.getLongText(), opts);
            break;
        case Legacy:
            this.text = item.getText(opts.pdLangs).toPlainString();
            break;
        case Simple:
            this.displayText = WSDisplayText.wrap(item.getText(opts.pdLangs), opts);
            this.longDisplayText = WSDisplayText.wrap(item.getLongText(opts.pdLangs), opts);
        }
    }

    // Same mapping as the IAddTextItem overload, for view items, whose text getters may throw
    // InconsistentStateException.
    void setText(IAddTextViewItem item, GetItemPropertiesOptions opts)
    throws InconsistentStateException
    {
        switch (opts.getTextMode())
        {
        default:
            this.displayText = WSDisplayText.convert(item.getText(), opts);
            this.longDisplayText = WSDisplayText.convert(item.getLongText(), opts);
            break;
        case Legacy:
            this.text = item.getText(opts.pdLangs).toPlainString();
            break;
        case Simple:
            this.displayText = WSDisplayText.wrap(item.getText(opts.pdLangs), opts);
            this.longDisplayText = WSDisplayText.wrap(item.getLongText(opts.pdLangs), opts);
        }
    }

    void setOnItem(IAddTextItem item)
    throws ArgumentException
    {
        if (this.text != null)
        {
            // plain text => set undetermined language
            PlainText text = PlainText.of(this.text);
            item.setText(LanguageTag.UNDETERMINED, text, true);
        }

        // Display text is applied after the plain text, so a request carrying both writes both, in
        // that order.
        if (this.displayText != null)
        {
            final String paramName = "displayText";
            PMLTextMap texts = WSDisplayText.convert(paramName, this.displayText);

            try
            {
                // A map with exactly one entry goes through the single-language setter; any other
                // size, including zero, passes the whole map.
                if (texts.size() != 1)
                    item.setText(texts, true);
                else
                {
                    Map.Entry<LanguageTag, PMLText> entry = texts.firstEntry();
                    item.setText(entry.getKey(), entry.getValue(), true);
                }
            }
            catch (ArgumentException e)
            {
                // Setting the parameter name before rethrowing ties an error raised by the item to
                // the "displayText" field of the request.
                e.setParamName(paramName);
                throw e;
            }
        }

        // Long text follows the same single-entry versus map rule, with its own parameter name on
        // errors.
        if (this.longDisplayText != null)
        {
            final String paramName = "longDisplayText";
            PMLTextMap texts = WSDisplayText.convert(paramName, this.longDisplayText);

            try
            {
                if (texts.size() != 1)
                    item.setLongText(texts, true);
                else
                {
                    Map.Entry<LanguageTag, PMLText> entry = texts.firstEntry();
                    item.setLongText(entry.getKey(), entry.getValue(), true);
                }
            }
            catch (ArgumentException e)
            {
                e.setParamName(paramName);
                throw e;
            }
        }
    }
}
