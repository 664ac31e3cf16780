package egr.eai.impl.fw.iml;

import egr.eai.exceptions.ArgumentException;
import egr.eai.iml.IIMLConverter;
import egr.eai.iml.IMLConverterFactory;
import egr.eai.types.FormattedText;
import egr.eai.types.IMLText;
import egr.eai.types.TextFormat;
import egr.generic.NullArgumentException;

import java.text.ParseException;

/**
 *  Generic implementation of the IML converter.
 *
 *  This is the default implementation that simply does the job in the
 *  simplest possible way without trying any optimization.
 *
 */
final class Converter implements IIMLConverter {

    /**
     *  Converts a formatted text object to another format.
     *
     *  This method first converts the formatted text to IML and
     *  then exports the IML to the given text format.
     *
     *  @param text The source formatted text object.
     *
     *  @param format The destination text format.
     *
     *  @return A formatted text object containing the result of the
     *          conversion.
     *
     *  @throws ArgumentException Invalid argument.
     *
     */
    @Override
    public FormattedText convert(FormattedText text, TextFormat format)
        throws ArgumentException {
        if (text == null)
            throw new NullArgumentException("text");
        if (format == null)
            throw new NullArgumentException("format");
        // Only IML, XML and JSON input can be imported, so an HTML source fails here with an
        // ArgumentException before any export is attempted.
        String iml = FormattedTextImporter.convert(text);
        try {
            return FormattedTextExporter.convert(iml, format);
        } catch (ParseException exc) {
            // The importer returns normalized IML, so the exporter failing to parse it is treated
            // as a programming error rather than as bad input from the caller.
            throw new AssertionError(exc);
        }
    }

    /**
     *  Imports a formatted text and converts it to the IML text format.
     *
     *  This method extracts the content out of a formatted text
     *  object and converts it to IML.
     *
     *  @param text The source formatted text object.
     *
     *  @return The extracted IML content.
     *
     *  @throws ArgumentException Invalid argument.
     *
     */
    @Override
    public String importFormattedText(FormattedText text)
        throws ArgumentException {
        if (text == null)
            throw new NullArgumentException("text");
        // The null check has to come first because FormattedTextImporter.convert reads
        // text.getFormat() without checking for null.
        return FormattedTextImporter.convert(text);
    }

    /**
     *  Converts a text from one format to another, as
     *  {@link #convert(FormattedText, TextFormat)} does.
     *
     *  @throws ArgumentException Invalid argument.
     *
     */
    @Override
    public String convert(TextFormat sourceFormat, String content, TextFormat targetFormat)
        throws ArgumentException {
        return convert(new FormattedText(sourceFormat, content), targetFormat).getText();
    }

    /**
     *  Imports a text of the given format as an IML text object.
     *
     *  @throws ArgumentException Invalid argument.
     *
     */
    @Override
    public IMLText importFormattedText(TextFormat format, String text)
        throws ArgumentException {
        return IMLText.of(importFormattedText(new FormattedText(format, text)));
    }

    /**
     *  Converts an IML text to another format.
     *
     *  This method converts an IML text into a formatted text object.
     *
     *  @param iml An IML text.
     *
     *  @param format The destination text format.
     *
     *  @return A formatted text object containing the conversion
     *          result.
     *
     *  @throws ArgumentException Invalid argument.
     *
     *  @throws ParseException The iml parameter is not a well formed
     *          IML text.
     *
     */
    @Override
    public FormattedText exportFormattedText(String iml, TextFormat format)
        throws ArgumentException, ParseException {
        if (iml == null)
            throw new NullArgumentException("iml");
        if (format == null)
            throw new NullArgumentException("format");
        return FormattedTextExporter.convert(iml, format);
    }


    /**
     *  Factory class for the IML converter.
     *
     */
    public static final class Factory extends IMLConverterFactory {

        /**
         * Each call returns a new Converter. The converter has no fields, so instances carry no
         * state between calls.
         */
        @Override
        protected IIMLConverter _newInstance() {
            return new Converter();
        }
    }
}
