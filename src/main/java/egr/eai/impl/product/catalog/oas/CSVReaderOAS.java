/*
 * Reads a UTF-8, semicolon-separated catalog file one record at a time and turns its text fields
 * into checked, typed values. The constructor opens the file and skips a leading byte order mark.
 * Callers then call readRecord repeatedly until it returns null, passing the returned fields to
 * the validate methods, and finally call close. Each validator either returns the converted value
 * or throws a CatalogDataException built by newCatalogDataException. The only state shared across
 * calls is the reader, whose line count getLineNumber reports, and the field array that every
 * readRecord call refills.
 */
package egr.eai.impl.product.catalog.oas;

import egr.eai.product.catalog.DescriptorType;
import egr.eai.product.catalog.ImagePurpose;
import egr.eai.product.catalog.MethodCallType;
import egr.eai.product.catalog.ResourceType;
import egr.eai.product.catalog.TextPurpose;
import egr.eai.product.catalog.VarCodeType;
import egr.eai.util.IDCheck;
import egr.eai.util.PackageId;
import egr.epr.LanguageTag;
import egr.generic.CType;
import egr.generic.Strings;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;

/**
 * An instance of this class is used to read from a .csv file in OAS format. It
 * accepts .csv files in UTF-8 encoding only.
 * 
 */
final class CSVReaderOAS extends CSVReader implements Closeable {

    /**
     * The path given to the constructor; it is only stored and handed back by getFile.
     */
    private final Path m_file;
    /**
     * The one reader over the file; its line count backs getLineNumber, and closing it releases
     * the underlying file stream.
     */
    private final LineNumberReader m_reader;
    /**
     * Reused record buffer whose length is the exact number of fields each data line must have,
     * neither more nor fewer.
     */
    private final String m_fields[];

    /**
     * On success the reader owns the opened stream and the caller must call close.
     */
    CSVReaderOAS(Path file, int nFieldsMax) throws IOException {
        m_file = file;
        // The stream is opened before the readers are built so that the finally block can close it
        // if building them throws.
        InputStream isInput = Files.newInputStream(file);
        try {
            final InputStreamReader isrReader =
                new InputStreamReader(isInput, StandardCharsets.UTF_8);
            final LineNumberReader lnrReader = new LineNumberReader(isrReader);
            /*
             * UTF-8 may begin with BOM (U+FEFF). Skip the potential BOM.
             */
            if (lnrReader.markSupported()) {
                // A read-ahead limit of 2 is more than enough to push back the single char read
                // next.
                lnrReader.mark(2);
                // The decoder turns a UTF-8 BOM into the char U+FEFF; any other first char, or -1
                // for an empty file, is pushed back by reset so the first line stays intact.
                if (lnrReader.read() != 0xfeff) {
                    lnrReader.reset();
                }
            }
            m_reader = lnrReader;
            isInput = null; // don't close after successful construction
        } finally {
            if (isInput != null) {
                isInput.close();
            }
        }
        
        // With nFieldsMax 0, every data line fails with "too many fields", because each line
        // yields at least one field.
        m_fields = new String[nFieldsMax];
    }
    
    @Override
    public void close() throws IOException {
        // Closing the LineNumberReader also closes the InputStreamReader and the file stream it
        // wraps.
        m_reader.close();
    }

    @Override
    Path getFile() {
        return m_file;
    }

    @Override
    int getLineNumber() {
        // The count includes comment and blank lines that readRecord skipped, so it matches
        // physical lines in the file.
        return m_reader.getLineNumber();
    }

    /**
     * Reads and returns the fields of the next non-empty line in the file. If
     * the end of file is reached, the method returns {@code null}. Instances of
     * the {@code CatalogDataException} class are thrown if the current line
     * isn't valid .csv data in OAS format.
     * 
     * @return the fields of the current line in an array with a length as
     * specified in the c'tor (the array is reused by the next call), or
     * {@code null} if the end of file has been reached.
     * 
     * @throws IOException - if an I/O error other than the end of file occurs
     * while reading.
     * 
     * @throws CatalogDataException - if the line isn't valid .csv data.
     */
    String[] readRecord() throws IOException, CatalogDataException {
        String strLine;
        // Lines that isEmptyLine accepts (blank, whitespace only, or starting with '#') are never
        // split into fields.
        do {
            strLine = m_reader.readLine();
            if (strLine == null) {
                return null; // end of file has been reached
            }
        } while (isEmptyLine(strLine));

        final int uLineLen = strLine.length();
        int uIdx = 0; // uIdx is an index into m_fields
        // Each pass parses one field and leaves j on the ';' or at the end; the ++j steps past the
        // ';'. The inclusive bound adds a trailing empty field: "a;b" gives 2 fields, "a;b;" gives
        // 3 ("a", "b", "").
        for (int j = 0; j <= uLineLen; ++j) {
            String strField;
            // A field counts as quoted only if '"' is its first char; a '"' later in an unquoted
            // field is copied literally.
            if (j != uLineLen && strLine.charAt(j) == '"') {
                ++j;
                final int uFieldOffset = j;
                boolean fUnquote = false;
                for (;;) {
                    // The line ended before a closing quote followed by ';' or end of line was
                    // found.
                    if (j == uLineLen) {
                        throw newCatalogDataException("unexpected end of quoted field");
                    }
                    // The post-increment leaves j just past the quote, so the checks below look at
                    // the char after it.
                    if (strLine.charAt(j++) == '"') {
                        char ch;
                        // The quote closes the field only when it is followed by ';' or by the end
                        // of the line.
                        if (j != uLineLen && (ch = strLine.charAt(j)) != ';') {
                            /* a doubled '"' stands for a single '"'; any other
                               '"' inside the field is kept as it is */
                            if (ch == '"') {
                                ++j; // skip second '"'
                                fUnquote = true;
                            }
                            continue;
                        }
                        /* closing '"' followed by ';' or end of line */
                        strField = strLine.substring(uFieldOffset, j - 1);
                        if (fUnquote) {
                            // Only a doubled quote was seen, so x""y becomes x"y; fields without
                            // doubled quotes skip the replace.
                            strField = strField.replace("\"\"", "\"");
                        }
                        break;
                    }
                }
            } else {
                final int uFieldOffset = j;
                // Unquoted fields are not trimmed, so surrounding spaces stay part of the value.
                while (j < uLineLen && strLine.charAt(j) != ';') {
                    ++j;
                }
                strField = strLine.substring(uFieldOffset, j);
            }
            // This check comes before the store so that an extra field raises a data error instead
            // of running past the array.
            if (uIdx == m_fields.length) {
                throw newCatalogDataException("too many fields");
            }
            m_fields[uIdx++] = strField;
        }
        // A short line is rejected, never padded: with 3 fields expected, "a;b" fails.
        if (uIdx < m_fields.length) {
            throw newCatalogDataException("too few fields");
        }
        
        // The same array is returned on every call, so the caller must finish with these values
        // before reading the next record.
        return m_fields;
    }

    /**
     * Required ID: empty or any char outside A-Z, 0-9, '-' and '_' is rejected, so "ab" fails but
     * "AB-1" passes.
     */
    String validateId(String strId) throws CatalogDataException {
        if (strId.isEmpty()) {
            throw newCatalogDataException("empty field (OAS ID expected)");
        }
        if (!isValidXID(strId)) {
            throw newCatalogDataException("invalid OAS ID");
        }
        
        return strId;
    }
    
    /**
     * Optional ID: an empty field yields strDefault without checking it; a non-empty field must
     * still be a valid ID.
     */
    String validateId(String strId, String strDefault) throws CatalogDataException {
        if (strId.isEmpty()) {
            return strDefault;
        }
        if (!isValidXID(strId)) {
            throw newCatalogDataException("invalid OAS ID");
        }
        
        return strId;
    }

    /**
     * Only "0" and "1" are accepted; "true", "false" or " 1" are invalid.
     */
    boolean validateBool(String strBool) throws CatalogDataException {
        if (strBool.isEmpty()) {
            throw newCatalogDataException("empty field (boolean value expected)");
        }
        switch (strBool) {
            case "0":
                return false;
            case "1":
                return true;
        }
        
        throw newCatalogDataException("invalid boolean value");
    }
    
    int validateUnsignedInt(String strNumber) throws CatalogDataException {
        final int uLen = strNumber.length();
        if (uLen == 0) {
            throw newCatalogDataException("empty field (non-negative integer value expected)");
        }
        // The long accumulator is checked after each digit, so it cannot overflow. "2147483647"
        // passes, and "2147483648" fails on its last digit. Leading zeros are accepted ("007"
        // gives 7); signs are not.
        long l = 0;
        for (int u = 0; u < uLen; ++u) {
            char ch = strNumber.charAt(u);
            if (!CType.isAsciiDigit(ch)) {
                throw newCatalogDataException("invalid non-negative integer value");
            }
            l = l*10 + (ch - '0');
            if (l > Integer.MAX_VALUE) {
                throw newCatalogDataException("invalid non-negative integer value (out of range)");
            }
        }
        
        return (int)l;
    }
    
    /**
     * The default applies only to an empty field; any other text goes through the strict check.
     */
    int validateUnsignedInt(String strNumber, int uDefault) throws CatalogDataException {
        return strNumber.isEmpty() ?
               uDefault :
               validateUnsignedInt(strNumber);
    }
    
    LanguageTag validateLanguage(String strLanguage) throws CatalogDataException {
        LanguageTag ltLanguage;
        try {
            ltLanguage = LanguageTag.getInstance(strLanguage);
        } catch (IllegalArgumentException e) {
            ltLanguage = null;
        }
        // Accepted tags are "und" or a 2-letter language with no script and a region of at most 2
        // chars: "de" and "de-CH" pass, while "deu", "zh-Hant" and "es-419" fail. A null instance
        // and a parse failure are both treated as invalid.
        if (ltLanguage != null && (ltLanguage.isUndetermined() ||
                                   ltLanguage.getLanguageSubtag().length() == 2 &&
                                   ltLanguage.getScriptSubtag().length() == 0 &&
                                   ltLanguage.getRegionSubtag().length() <= 2)) {
            return ltLanguage;
        }
        
        throw newCatalogDataException("invalid language");
    }

    /**
     * Matching is exact and case-sensitive, as in the other switch-based validators; "folder" is
     * invalid.
     */
    NodeType validateNodeType(String strType) throws CatalogDataException {
        switch (strType) {
            case "Folder":
                return NodeType.Folder;
            case "CatItemProxy":
                return NodeType.CatItemProxy;
        }

        // The empty case gets its own message so that a missing column reads differently from a
        // wrong value.
        throw newCatalogDataException(strType.isEmpty() ?
                                      "empty field (structure item type expected)" :
                                      "invalid structure item type");
    }
    
    ItemType validateItemType(String strType) throws CatalogDataException {
        switch (strType) {
            case "Article":
                return ItemType.Article;
            case "Info":
                return ItemType.Info;
            case "Graphics":
                return ItemType.Graphics;
            case "MethodCall":
                return ItemType.MethodCall;
            case "MetaPlanning":
                return ItemType.MetaPlanning;
        }

        throw newCatalogDataException(strType.isEmpty() ?
                                      "empty field (catalog item type expected)" :
                                      "invalid catalog item type");
    }
    
    /**
     * IDCheck decides validity, including for an empty string; emptiness only selects the message.
     */
    String validateManufacturerId(String strId) throws CatalogDataException {
        if (!IDCheck.isValidManufacturerId(strId)) {
            throw newCatalogDataException(strId.isEmpty() ?
                                          "empty field (manufacturer ID expected)" :
                                          "invalid manufacturer ID");
        }

        return strId;
    }
    
    String validateSeriesId(String strId) throws CatalogDataException {
        if (!IDCheck.isValidSeriesId(strId)) {
            throw newCatalogDataException(strId.isEmpty() ?
                                          "empty field (series ID expected)" :
                                          "invalid series ID");
        }

        return strId;
    }

    /**
     * @throws CatalogDataException if the package ID is empty or invalid
     */
    PackageId validatePackageId(String strId) throws CatalogDataException {
        if (strId.isEmpty()) {
            throw newCatalogDataException("empty field (package ID expected)");
        }
        
        try {
            // A ParseException is reduced to a fixed reason, and its own detail is dropped.
            return PackageId.parse(strId, PackageId.VersionDetail.Nothing);
        } catch (ParseException e) {
            throw newCatalogDataException("invalid package ID");
        }
    }

    /**
     * Only emptiness is checked; any other content is returned unchanged.
     */
    String validateArticleNr(String strNr) throws CatalogDataException {
        if (strNr.isEmpty()) {
            throw newCatalogDataException("empty field (article number expected");
        }
        
        // we don't check if the article number contains non-printable characters...
        return strNr;
    }
    
    /**
     * An empty variant code is accepted here.
     */
    String validateVariantCode(String strCode) throws CatalogDataException {
        // we don't check if the variant code contains non-printable characters...
        return strCode;
    }
    
    VarCodeType validateVarCodeType(String strType) throws CatalogDataException {
        switch (strType) {
            case "None":
                return VarCodeType.None;
            case "Manufacturer":
                return VarCodeType.Manufacturer;
            case "OFML":
                return VarCodeType.OFML;
        }

        throw newCatalogDataException(strType.isEmpty() ?
                                      "empty field (variant code type expected)" :
                                      "invalid variant code type");
    }
    
    MethodCallType validateMethodCallType(String strType) throws CatalogDataException {
        switch (strType) {
            case "Instance":
                return MethodCallType.Instance;
            case "Class":
                return MethodCallType.Class;
        }

        throw newCatalogDataException(strType.isEmpty() ?
                                      "empty field (method call type expected)" :
                                      "invalid method call type");
    }
    
    /**
     * The rule depends on the call type: Instance contexts go through CatalogReader's check, and
     * Class contexts must be a qualified name accepted by IDCheck.
     */
    String validateMethodCallContext(MethodCallType mct, String strContext) throws CatalogDataException {
        switch (mct) {
            case Instance:
                /* generic rules */
                if (!CatalogReader.isInvalidMethodCallContext(strContext)) {
                    return strContext;
                }
                break;

            case Class:
                /* generic rules */
                if (IDCheck.isValidCobraQualifiedName(strContext)) {
                    return strContext;
                }
                break;

            // Any other call type falls through to the same data exception as an invalid context.
            default:
                break;
        }
        throw newCatalogDataException(strContext.isEmpty() ?
                                      "empty field (method  call context expected" :
                                      "invalid method call context");
    }
    
    String validateMethodCall(MethodCallType mct, String strCall) throws CatalogDataException {
        switch (mct) {
            case Instance:
                /* generic rules */
                if (!CatalogReader.isInvalidMethodCall(strCall)) {
                    return strCall;
                }
                break;

            case Class:
                /* generic rules */
                if (!CatalogReader.isInvalidFunctionCall(strCall)) {
                    return strCall;
                }
                break;

            default:
                // Unlike the context check, a call type other than the two handled raises an
                // AssertionError rather than a data error.
                throw new AssertionError(mct);
        }
        throw newCatalogDataException(strCall.isEmpty() ?
                                      "empty field (method call expected)" :
                                      "invalid method call");
    }
    
    String validateMPWorkflow(String strWorkflow) throws CatalogDataException {
        // Emptiness is judged by CatalogReader; the empty test here only picks the message.
        if (CatalogReader.isInvalidWorkflow(strWorkflow)) {
            throw newCatalogDataException(strWorkflow.isEmpty() ?
                                          "empty field (meta planning workflow expected)" :
                                          "invalid meta planning workflow");
        }

        return strWorkflow;
    }
    
    String validateMPClass(String strClass) throws CatalogDataException {
        if (!IDCheck.isValidCobraQualifiedName(strClass)) {
            throw newCatalogDataException(strClass.isEmpty() ?
                                          "empty field (meta planning class expected)" :
                                          "invalid meta planning class");
        }
        
        return strClass;
    }
    
    String validateMPArgument(String strArgument)
            throws CatalogDataException {
        // we don't check if the characters of this string are allowed or not...
        return strArgument;
    }
    
    /**
     * An empty field is rejected before lookup, and any other lookup failure reuses the
     * exception's message as the reason.
     */
    TextPurpose validateTextPurpose(String strPurpose) throws CatalogDataException {
        if (strPurpose.isEmpty()) {
            throw newCatalogDataException("empty field (text purpose expected)");
        }

        try {
            return TextPurpose.getInstance(strPurpose);
        } catch (IllegalArgumentException e) {
            // The message from getInstance becomes the reason, with no fixed text added.
            throw newCatalogDataException(e.getMessage());
        }
    }
    
    ImagePurpose validateImagePurpose(String strPurpose) throws CatalogDataException {
        if (strPurpose.isEmpty()) {
            throw newCatalogDataException("empty field (image purpose expected)");
        }

        try {
            return ImagePurpose.getInstance(strPurpose);
        } catch (IllegalArgumentException e) {
            throw newCatalogDataException(e.getMessage());
        }
    }
    
    /**
     * Only these four exact names reach getOASInstance; everything else, including an empty field,
     * gets the same message.
     */
    ResourceType validateResourceType(String strType) throws CatalogDataException {
        switch (strType) {
            case "HTML":
            case "URL":
            case "MIME":
            case "Graphics":
                return ResourceType.getOASInstance(strType);
        }

        throw newCatalogDataException("invalid or unknown resource type");
    }
    
    String validateURL(String strURL) throws CatalogDataException {
        if (strURL.isEmpty()) {
            throw newCatalogDataException("empty field (URL expected)");
        }

        try {
            final URI uri = new URI(strURL);
            if (!uri.isAbsolute() || uri.isOpaque()) {
                throw newCatalogDataException("invalid URL");
            }
            return uri.toString();
        } catch (URISyntaxException e) {
            throw newCatalogDataException("invalid URL");
        }
    }
    
    String validateMIME(String strEXPath) throws CatalogDataException {
        if (strEXPath.isEmpty()) {
            throw newCatalogDataException("empty field (media type and file name/path expected)");
        }

        final String strMediaType, strPath;
        // Splitting at the last ';' keeps media-type parameters on the left.
        // "text/plain;charset=x;doc/a.txt" gives "text/plain;charset=x" and "doc/a.txt".
        int u = strEXPath.lastIndexOf(';');
        if (u == -1) {
            throw newCatalogDataException("invalid MIME resource value (no ';')");
        }
        strMediaType = strEXPath.substring(0, u);
        strPath = strEXPath.substring(u+1);

        String strMediaTypeCorrected, strPathCorrected;
        try {
            strMediaTypeCorrected = validateMediaType(strMediaType);
            strPathCorrected = validateRelativePath(strPath);
        } catch (CatalogDataException e) {
            // getReason gives the bare inner reason, so file and line are not repeated inside the
            // new message.
            throw newCatalogDataException("invalid MIME resource value (%s)", e.getReason());
        }
        
        return strMediaTypeCorrected + ";" + strPathCorrected;
    }
    
    /**
     * Type and subtype are lowercased, and spaces around them are dropped; parameters are copied
     * verbatim. Example: " Text/HTML ; q=1" becomes "text/html; q=1".
     */
    String validateMediaType(String strMediaType) throws CatalogDataException {
        final StringBuilder sbMediaType = new StringBuilder(strMediaType.length());
        final CharacterIterator chiMediaType = new StringCharacterIterator(strMediaType);
        /* extract type: */
        validateRestrictedName(chiMediaType, sbMediaType);
        /* skip spaces: */
        char ch = skipSpace(chiMediaType);
        /* ... and validate following '/': */
        if (chiMediaType.current() != '/') {
            // After the type name and optional spaces, only '/' may follow; "text html" fails
            // here.
            throw newCatalogDataException("invalid media type ('/' expected)");
        }
        // skipSpace returned the current char, which was just checked to be '/'.
        sbMediaType.append(ch);
        /* extract subtype: */
        chiMediaType.next();
        validateRestrictedName(chiMediaType, sbMediaType);
        /* skip spaces: */
        ch = skipSpace(chiMediaType);
        /* parameters appear only if the media type is followed by a semicolon: */
        switch (ch) {
            // Everything from ';' to the end is copied without checks, then control falls through
            // to the DONE case to finish.
            case ';':
                do {
                    sbMediaType.append(ch);
                } while ((ch = chiMediaType.next()) != CharacterIterator.DONE);
            case CharacterIterator.DONE:
                break;
            default:
                throw newCatalogDataException("invalid media type (end-of-media-type or ';' expected)");
        }
        
        return sbMediaType.toString();
    }
    
    /**
     * The file's name "Untyped" maps to DescriptorType.Keyword; the other three names map to
     * constants of the same name.
     */
    DescriptorType validateDescriptorType(String strType) throws CatalogDataException {

        switch (strType) {
            case "Untyped":
                return DescriptorType.Keyword;
            case "Category":
                return DescriptorType.Category;
            case "Designer":
                return DescriptorType.Designer;
            case "Characteristic":
                return DescriptorType.Characteristic;
        }

        throw newCatalogDataException(strType.isEmpty() ? "empty field (descriptor type expected)" : "invalid descriptor type");
    }

    /* Replaces "<br>" by a line break and "&amp;", "&lt;", "&gt;" by the characters they stand for: */
    String replaceTextFormatting(String strText) throws CatalogDataException {
        // When it returns -1 there is nothing to replace, and the input string itself is returned.
        final int u = Strings.gFindFirstOf(strText, "<&");
        if (u == -1) {
            return strText;
        }
        final StringBuilder sbText = new StringBuilder(strText.length());
        sbText.append(strText, 0, u);
        // The iterator starts at u, so the first char handled is the '<' or '&' found; the text
        // before it is already copied.
        final CharacterIterator chiText = new StringCharacterIterator(strText, u);
        
        char ch = chiText.current();
        for (;;) {
            // Any '<' or '&' that does not start "<br>", "&amp;", "&lt;" or "&gt;" is an error,
            // and the match is case-sensitive. For example "<BR>", "&quot;" or a lone '&' at the
            // end fail. A '>' on its own is copied as it is.
            switch (ch) {
                case CharacterIterator.DONE:
                    return sbText.toString();
                    
                default:
                    sbText.append(ch);
                    ch = chiText.next();
                    break;

                case '<':
                    // Each next() advances one char; reaching the end yields DONE, which fails the
                    // comparison, so a truncated "<b" is an error.
                    if (chiText.next() != 'b' || chiText.next() != 'r' || chiText.next() != '>') {
                        throw newCatalogDataException("invalid text formatting");
                    }
                    sbText.append('\n');
                    ch = chiText.next();
                    break;
                    
                case '&':
                    // Both "&lt;" and "&gt;" share the "t;" tail, so chNext decides which char is
                    // appended.
                    final char chNext = chiText.next();
                    switch (chNext) {
                        default:
                            throw newCatalogDataException("invalid text formatting");
                        case 'a':
                            if (chiText.next() != 'm' || chiText.next() != 'p' || chiText.next() != ';') {
                                throw newCatalogDataException("invalid text formatting");
                            }
                            sbText.append('&');
                            break;
                        case 'l':
                        case 'g':
                            if (chiText.next() != 't' || chiText.next() != ';') {
                                throw newCatalogDataException("invalid text formatting");
                            }
                            sbText.append(chNext == 'l' ? '<' : '>');
                            break;
                    }
                    // Moves past the ';' of the entity just decoded. Example: "a&lt;b<br>c"
                    // becomes "a<b", a line break, then "c".
                    ch = chiText.next();
                    break;
            }
        }
    }

    @Override
    protected String getFileNameSeparators() {
        // Only '/' is returned as a separator here, so a backslash stays an ordinary file-name
        // char.
        return "/";
    }

    /**
     * Appends one lowercased name from the iterator's position and leaves the iterator on the
     * first char that does not belong to the name. Leading spaces are skipped, the first char must
     * be an ASCII letter or digit, and later chars may also be any of "-.+!#$&^_".
     */
    private void validateRestrictedName(CharacterIterator chiName, StringBuilder sbName) throws CatalogDataException {
        char ch = CType.asciiToLower(skipSpace(chiName));
        if (!CType.isAsciiLower(ch) && !CType.isAsciiDigit(ch)) {
            throw newCatalogDataException("invalid media type ((sub)type name must start with ASCII letter or digit)");
        }
        int u = 0;
        do {
            // The counter includes the first char, so a name may have 127 chars and the 128th
            // fails.
            if (++u > 127) {
                throw newCatalogDataException("invalid media type ((sub)type names are limited to at most 127 characters)");
            }
            sbName.append(ch);
            ch = CType.asciiToLower(chiName.next());
        } while (CType.isAsciiLower(ch) || CType.isAsciiDigit(ch) || "-.+!#$&^_".indexOf(ch) != -1);
    }
    
    /**
     * Skips ASCII spaces from the current position and returns the first other char, or DONE at
     * the end, leaving the iterator on it.
     */
    private static char skipSpace(CharacterIterator chiText) {
        char ch;
        while (CType.isAsciiSpace((ch = chiText.current()))) {
            ch = chiText.next();
        }
        
        return ch;
    }

    /**
     * Treats as skippable an empty line, a line with '#' in its first column, or a line of only
     * spaces and tabs. " #x" is not skippable and is parsed as data.
     */
    private static boolean isEmptyLine(String strLine) {
        final int uLineLen = strLine.length();
        if (uLineLen == 0) {
            return true;
        }

        char ch = strLine.charAt(0);
        if (ch == '#') {
            return true;
        }
        boolean fEmpty = ch == ' ' || ch == '\t';
        for (int u = 1; fEmpty && u < uLineLen; ++u) {
            ch = strLine.charAt(u);
            fEmpty = ch == ' ' || ch == '\t';
        }
        
        return fEmpty;
    }
    
    /**
     * Check if the input character sequence is a valid X ID type. Valid
     * characters are: 'A' to 'Z', '0' to '9', '-', and '_' (note the absence
     * of lower case letters but the presence of dashes and underscores).
     *
     * @param strXId String to be checked if it is a valid X ID.
     * @return {@code true} if it is a valid X ID; otherwise {@code false}.
     */
    private static boolean isValidXID(String strXId) {
        // An empty string passes this loop, so callers test for emptiness first.
        final int uIdLen = strXId.length();
        for (int u = 0; u < uIdLen; ++u) {
            char ch = strXId.charAt(u);
            if (!CType.isAsciiUpper(ch) &&
                !CType.isAsciiDigit(ch) &&
                ch != '-' &&
                ch != '_') {
                return false;
            }
        }

        return true;
    }
}
// class CSVReaderOAS
