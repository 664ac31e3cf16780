/*
 * Contract for converting text between formats and to and from IML. A text can be converted
 * directly from one format to another, imported into IML as a String or an IMLText, or exported
 * from an IML string into a target format. Only the export can also fail with ParseException.
 */
package egr.eai.iml;

import egr.eai.exceptions.ArgumentException;
import egr.eai.types.FormattedText;
import egr.eai.types.IMLText;
import egr.eai.types.TextFormat;

import java.text.ParseException;

public interface IIMLConverter {
  public FormattedText convert(FormattedText content, TextFormat targetFormat) throws ArgumentException;

  public String convert(TextFormat sourceFormat, String content, TextFormat targetFormat)
    throws ArgumentException;

  public String importFormattedText(FormattedText text) throws ArgumentException;

  public IMLText importFormattedText(TextFormat  format, String text) throws ArgumentException;

  public FormattedText exportFormattedText(String iml, TextFormat format) throws ArgumentException, ParseException;
}
