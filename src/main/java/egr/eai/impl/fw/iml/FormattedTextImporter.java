package egr.eai.impl.fw.iml;

import egr.eai.exceptions.ArgumentException;
import egr.eai.iml.IMLNormalizer;
import egr.eai.iml.IMLParser;
import egr.eai.types.FormattedText;

import java.text.ParseException;

/**
 *  Abstract base class for formatted text imports.
 *
 */
public abstract class FormattedTextImporter {

    /**
     * A single shared instance is possible because this importer has no state. XML and JSON
     * importers are created per call because they accumulate into m_iml and assert that it starts
     * empty.
     */
    private static final FormattedTextImporter IML_IMPORTER =
        new FormattedTextImporter() {
                @Override
                protected String convert(String text) throws ArgumentException {
                    try {
                        // IML input is only normalized. A parse error becomes an
                        // ArgumentException, and the caller rewrites its parameter name.
                        return IMLNormalizer.normalize(text);
                    } catch (ParseException exc) {
                        throw new ArgumentException("text.text",
                                                    "invalid IML: %s",
                                                    exc.getMessage());
                    }
                }
            };


    /**
     *  Extracts the IML content of a formatted text object.
     *
     *  This method selects the appropriate importer class for the
     *  formatted text format and uses it to convert the text into
     *  IML.
     *
     *  @param text A formatted text object.
     *
     *  @return The text content represented in IML.
     *
     *  @throws ArgumentException Invalid format or invalid text.
     *
     */
    public static String convert(FormattedText text) throws ArgumentException {
        FormattedTextImporter importer;
        // A null format throws a NullPointerException here. HTML has no importer and is rejected
        // as an invalid "text.format".
        switch (text.getFormat()) {
        case IML:
            importer = IML_IMPORTER;
            break;
        case XML:
            importer = new XMLImporter();
            break;
        case JSON:
            importer = new JSONImporter();
            break;
        default:
            throw new ArgumentException("text.format",
                                        "invalid format '%s'", text.getFormat());
        }
        try {
            return importer.convert(text.getText());
        } catch (ArgumentException exc) {
            // Importers report the parameter as "text". This renames it to "text.text" so the
            // error points at the text field of the FormattedText argument.
            exc.setParamName("text.text");
            throw exc;
        }
    }


    /**
     *  Converts a text to IML.
     *
     *  This method is called by {@link
     *  #convert(FormattedText)} after a specific importer
     *  subclass has been selected.
     *
     */
    protected abstract String convert(String text) throws ArgumentException;


    /**
     *  Returns whether s is a well formed XML tag name.
     *
     *  This method determines whether or not the given string is a
     *  well formed XML tag name.  The implementation follows the
     *  requirements expressed by {@link
     *  IMLParser#isTagNameStartChar}.
     *
     *  @param s The tag name.
     *
     *  @return true if the string is a well formed XML tag name,
     *          false otherwise.
     *
     */    
    protected static boolean isWellFormedTagName(String s) {
        int len = s.length();
        // An empty name is rejected. The first character must pass the start-character rule, and
        // the remaining characters are checked with the separate name-character rule.
        if (len == 0 || !IMLParser.isTagNameStartChar(s.charAt(0)))
            return false;
        for (int i = 1;  i < len;  i++)
            if (!IMLParser.isTagNameChar(s.charAt(i)))
                return false;
        return true;
    }

    /**
     *  Returns whether s is a well formed XML attribute name.
     *
     *  This method determines whether or not the given string is a
     *  well formed XML attribute name.  The implementation follows
     *  the requirements expressed by {@link
     *  IMLParser#isAttributeNameStartChar}.
     *
     *  @param s The attribute name.
     *
     *  @return true if the string is a well formed XML attribute
     *          name, false otherwise.
     *
     */
    protected static boolean isWellFormedAttributeName(String s) {
        int len = s.length();
        if (len == 0 || !IMLParser.isAttributeNameStartChar(s.charAt(0)))
            return false;
        for (int i = 1;  i < len;  i++)
            if (!IMLParser.isAttributeNameChar(s.charAt(i)))
                return false;
        return true;
    }

    /**
     *  Appends an attribute to an IML string.
     *
     *  This method appends an attribute with the given name and value
     *  to the given IML string.  Apostrophes in the value string are
     *  duplicated.
     *
     *  Before calling this method, the caller must make sure that the
     *  attribute name (<code>name</code>) is well formed.
     *
     *  @param iml The IML string.
     *
     *  @param name The attribute name.
     *
     *  @param value The attribute value.
     *
     */
    protected static void appendAttribute(StringBuilder iml, String name,
                                          String value) {
        // The name is written unquoted, which is why the caller must validate it first. The value
        // is wrapped in apostrophes, and each apostrophe inside it is doubled. For example, name a
        // with value it's gives a='it''s', and an empty value gives a=''.
        iml.append(name).append('=');
        iml.append('\'');
        for (int i = 0, end = value.length();  i < end;  i++) {
            char c = value.charAt(i);
            if (c == '\'')
                iml.append(c);
            iml.append(c);
        }
        iml.append('\'');
    }
}
