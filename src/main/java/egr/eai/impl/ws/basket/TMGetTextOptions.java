/*
 * Holds the text-manager options for reading text and exposes them through the TextManagerOptions
 * getters. validate fills in defaults and copies the project's effective languages, and it must
 * run before the getters: getPreservePlainText unboxes a Boolean, and getLanguages calls a method
 * on pdLangs, which only validate sets.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.TMProductTextMode;
import egr.eai.exceptions.ArgumentException;
import egr.eai.types.TextFormat;
import egr.eai.ws.BasicWebService;
import egr.generic.LanguageList;

import java.util.Optional;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "TMGetTextOptions")
public class TMGetTextOptions extends ItemSelectionOptions implements TextManagerOptions {
    @Override
    @XmlTransient
    public Optional<TextFormat> getTextFormat() {
        // A textFormat that was never set becomes an empty Optional rather than a default format.
        return Optional.ofNullable(textFormat);
    }

    @Override
    @XmlTransient
    public boolean getPreservePlainText() {
        return preservePlainText;
    }

    @Override
    @XmlTransient
    public TMLanguageMode getLanguageMode() {
        return languageMode;
    }

    @Override
    @XmlTransient
    public LanguageList getLanguages() {
        return pdLangs.withDefault();
    }

    @Override
    @XmlTransient
    public TMProductTextMode getProductTextMode() {
        return productTextMode;
    }

    @XmlAttribute
    public TextFormat textFormat;

    @XmlAttribute
    public Boolean preservePlainText;

    @XmlAttribute
    public TMLanguageMode languageMode;

    @XmlAttribute
    public TMProductTextMode productTextMode;

    LanguageList pdLangs;

    static TMGetTextOptions validate(BasicWebService<BasketServiceFault>.CallContext ctx, TMGetTextOptions opts)
        throws BasketServiceFault, ArgumentException
    {
        if (opts == null)
            opts = new TMGetTextOptions();
        // Languages always come from the current project's effective languages, which overwrite
        // any earlier value.
        opts.pdLangs = ctx.getProject().getEffectiveLanguages();
        // Only TextFormat.None is rejected, while a null format passes and is reported as empty.
        if (opts.textFormat == TextFormat.None)
            throw new ArgumentException("options", "invalid text format");
        if (opts.preservePlainText == null)
            opts.preservePlainText = false;
        if (opts.languageMode == null)
            opts.languageMode = TMLanguageMode.Single;
        if (opts.productTextMode == null)
            opts.productTextMode = TMProductTextMode.UserText;
        return opts;
    }
}
