package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.impl.product.gldf.model.types.Parameter;
import egr.eai.impl.product.gldf.model.types.ParameterizedElement;
import egr.eai.impl.product.gldf.model.types.TraceableElement;
import egr.eai.impl.product.gldf.model.types.WhiteSpaceMode;
import egr.eai.ofml.OFMLObjectIteratorException;
import egr.eai.product.gldf.ContentType;
import egr.eai.util.xml.XML;
import egr.epr.LanguageTag;
import egr.generic.CType;
import egr.generic.CharIterator;
import egr.generic.Immutable;
import egr.generic.NullArgumentException;
import egr.generic.StringCharIterator;
import egr.generic.URIParser;
import egr.generic.Util;
import egr.generic.io.Paths;

import java.io.IOException;
import java.text.Normalizer;
import java.text.ParseException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * GLDF general definition <c>File</c> element.
 */
public final class FileDefinition extends SimpleDefinition<FileDefinition> implements ParameterizedElement
{
/// XML tag name
public static final String TAG_NAME = "File";

/// Required content type
private ContentType m_contentType;
/// Required type
private FileType m_type;
/// Optional language
private Optional<LanguageTag> m_language = Optional.empty();
/// Encoded file name or URL
private String m_nameOrURL;

/// Map of parameter names -> parameter accessor
private static final Map<String,Parameter<FileDefinition>> PARAMS = ParameterizedElement.makeParameterMap(
    new ContentTypeParameter(),
    new LanguageParameter(),
    new NameParameter(),
    new URLParameter()
);


/**
 * Default constructor.
 */
public FileDefinition()
{}

/**
 * Main constructor.
 * @param id unique file identifier
 * @param contentType required content type
 * @param type required file type
 * @param se_pathOrURI encoded file name or URL
 */
public FileDefinition( String id, ContentType contentType, FileType type, String se_pathOrURI )
{
    // The id goes to the base before the null checks because a Java constructor must call super
    // first. The language stays empty.
    super( id );

    if( contentType == null ) {
        throw new NullArgumentException( "contentType" );
    }
    else if( type == null ) {
        throw new NullArgumentException( "type" );
    }
    else if( se_pathOrURI == null ) {
        throw new NullArgumentException( "pathOrURI" );
    }

    m_contentType = contentType;
    m_type        = type;
    m_nameOrURL   = se_pathOrURI;
}

/**
 * Creates a shallow copy of this instance. The returned object is also guaranteed to be of the same
 * exact type; i.e. it is not sufficient to override only to return an instance of the same type.
 * @return shallow clone of this instance
 */
@Override
public FileDefinition clone()
{
    return super.clone();
}

/**
 * Obtains the definition kind associated with this definition.
 * @return definition kind
 */
@Override
public DefinitionKind getKind()
{
    return DefinitionKind.File;
}

/**
 * Adds all references found in the element to the specified collector; a file has none.
 * @param tc collector receiving the references
 */
@Override
public void collectTraceableElements( TraceableElement.Collector tc )
{
    /* nothing */
}

/**
 * Checks if a parameter with the specified name exists.
 * @param name parameter name
 * @return <c>true</c> if the parameter exists
 */
@Override
public boolean hasParameter( String name )
{
    return PARAMS.containsKey( name );
}

/**
 * Implementation of the <c>ITER</c> operator for setting the value of the specified parameter.
 * @param name parameter name
 * @param dec OFML object iterator providing the parameter data
 * @return <c>true</c> if parameter exists
 * @throws OFMLObjectIteratorException on decoding failure
 */
@Override
public boolean setParameter( String name, Decoder dec ) throws OFMLObjectIteratorException
{
    Parameter<FileDefinition> p = PARAMS.get( name );

    return (p != null) && p.apply( this, dec );
}

/**
 * Obtains a list of scope names; i.e. names that result of fetching elements for use as the scope
 * of an {@linkplain egr.eai.impl.product.gldf.model.types.OptionalGenericParameter OptionalGenericParameter}.
 * Basically, the scope names are what is available for the OFML <c>SELS</c> operator.
 * @return list of scope names
 */
@Override
public List<String> getScopes()
{
    return Immutable.emptyList();
}

/**
 * Obtains the {@linkplain egr.eai.impl.product.gldf.model.types.ParameterizedElement ParameterizedElement}
 * that is the target of the specified scope reference.
 * @param name scope name
 * @param require_target require that the target be non-<c>null</c>
 * @return referenced <c>ParameterizedElement</c>; may return <c>null</c> if not <c>require_target</c>
 */
@Override
public ParameterizedElement resolveScopeReference( String name, boolean require_target )
{
    return null;
}

/**
 * Obtains the content type of the file.
 * @return content type
 */
public ContentType getContentType()
{
    return m_contentType;
}

/**
 * Obtains the file type.
 * @return file type
 */
public FileType getFileType()
{
    return m_type;
}

/**
 * Obtains the encoded file name or URL.
 * @return file name or URL
 */
public String getNameOrURL()
{
    return m_nameOrURL;
}

/**
 * Obtains the file name if the file type is {@linkplain FileType#LocalFileName LocalFileName}.
 * @return file name or empty
 */
public String getLocalFileName()
{
    // Returns an empty string rather than null for URLs, so callers can test the result with
    // isEmpty.
    return (m_type == FileType.LocalFileName) ? m_nameOrURL : "";
}

/**
 * Validates the specified file name or URL.
 * @param type file type
 * @param value file name or URL to validate
 * @param add_top_level_domain for URLs, prepend an 'http' scheme if none is present
 * @return validated value
 * @throws ArgumentException if validation fails
 */
public static String validate( FileType type, String value, boolean add_top_level_domain ) throws ArgumentException
{
    try {
        // The switch covers every FileType constant and has no default, so a new constant needs a
        // case here. Failures from either branch come as IllegalArgumentException and are rethrown
        // with their message as the reason.
        return switch( type ) {
            case FileType.LocalFileName -> Paths.gValidateFileName( value );
            case FileType.URL           -> validateURL( value, add_top_level_domain );
        };
    }
    catch( IllegalArgumentException ex ) {
        throw new ArgumentException( "value", ex.getMessage() );
    }
}

/**
 * Reads the attributes of this element.
 * @param reader GLDF reader
 * @throws XMLSchemaException on non-conformant XML
 */
@Override
protected void readAttributes( GLDFReader reader ) throws XMLSchemaException
{
    super.readAttributes( reader );

    // contentType and type are required attributes. language is optional and parsed as a language
    // tag.
    m_contentType = reader.getAttribute( "contentType", ContentType::decode );
    m_type        = reader.getAttribute( "type", FileType::decode );
    m_language    = reader.getOptAttribute( "language", XML.languageTagParser() );
}

/**
 * Writes the attributes of this element.
 * @param writer GLDF writer
 * @throws IOException on failure writing the output stream
 */
@Override
protected void writeAttributes( GLDFWriter writer ) throws IOException
{
    super.writeAttributes( writer );

    writer.writeAttribute( "contentType", m_contentType );
    writer.writeAttribute( "type", m_type );
    writer.writeAttribute( "language", m_language, LanguageTag::toString );
}

/**
 * Validates the state of the element.
 * @param reader GLDF reader
 * @throws XMLSchemaException if the element is in an invalid state
 */
@Override
protected void validate( GLDFReader reader ) throws XMLSchemaException
{
    super.validate( reader );

    try {
        // An empty name or URL is not checked. URLs are validated without adding a scheme, so a
        // URL lacking http or https is rejected.
        if( !m_nameOrURL.isEmpty() ) {
            validate( m_type, m_nameOrURL, /* add_top_level_domain= */ false );
        }
    }
    catch( egr.eai.exceptions.ArgumentException ex ) {
        throw reader.newSchemaException( "name or URL: %s", ex.getReason() );
    }
}

/**
 * Specifies the mode used to process the file name or URL.
 * @return {@linkplain egr.eai.impl.product.gldf.model.types.WhiteSpaceMode#Preserve Preserve}
 */
@Override
protected WhiteSpaceMode getWhiteSpaceMode()
{
    // Content is kept exactly as written, because leading or trailing spaces are part of a file
    // name or URL.
    return WhiteSpaceMode.Preserve;
}

/**
 * Decodes the contents of the XML element.
 * @param reader GLDF reader
 * @param content contents of the XML element
 */
@Override
protected void decodeContent( GLDFReader reader, String content )
{
    // Content is stored as is here. It is checked later, in validate.
    m_nameOrURL = content;
}

/**
 * Encodes the file name or URL.
 * @return file name or URL
 */
@Override
protected String encodeContent()
{
    return m_nameOrURL;
}

/**
 * Obtains the end of the scheme component if one exists.
 * @param s string to search
 * @return zero-based character index of the ':' ending the scheme component, or -1 if no valid
 *   scheme component is found
 */
private static int endOfScheme( String s )
{
    CharIterator i = new StringCharIterator( s );

    if( !CType.isAsciiAlpha( i.current() ) ) {
        return -1; // scheme must start with a letter
    }

    char c;
    do {
        c = i.next();
    } while( CType.isAsciiAlNum( c ) || (c == '+') || (c == '-') || (c == '.') );

    // The loop stops at the first character outside the scheme set. Only a ':' there counts as the
    // end of a scheme.
    return (c == ':') ? i.getIndex() : -1;
}

/**
 * Removes the scheme component, if one exists.
 * @param s string to process
 * @return string without scheme component, unless one could not be found
 */
private static String removeScheme( String s )
{
    final int e = endOfScheme( s );

    return ((e == -1) || !s.regionMatches( e, "://", /* ooffset= */ 0, /* len= */ 3 )) ? s : s.substring( e + 3 );
}

/**
 * Validates a URL.
 * @param url URL to validate
 * @param add_top_level_domain prepend an 'http' scheme if none is present, and remove it again afterwards
 * @return normalized URL
 * @throws IllegalArgumentException if invalid URL
 */
private static String validateURL( String url, boolean add_top_level_domain ) throws IllegalArgumentException
{
    try {
        // NFC normalization first makes composed and decomposed forms of the same text validate
        // and normalize alike.
        String  uri_norm = Normalizer.normalize( url, Normalizer.Form.NFC ); // Unicode normalization
        boolean add_http = add_top_level_domain && (endOfScheme( uri_norm ) == -1);

        if( add_http ) {
            uri_norm = "http://" + uri_norm;
        }

        StringCharIterator si  = new StringCharIterator( uri_norm );
        URIParser          p   = URIParser.parseURI( si );

        // The parser must consume the whole string. Anything left over is reported as an invalid
        // character.
        if( !si.done() ) {
            throw Util.gNewParseException( si, "invalid character" );
        }
        else {
            String s = p.getScheme( uri_norm );

            // Scheme comparison ignores case. Locale.ROOT keeps the result independent of the
            // default locale.
            s = s.toLowerCase( Locale.ROOT );

            if( !s.equals( "https" ) && !s.equals( "http" ) ) {
                throw new IllegalArgumentException( "unexpected URL scheme" );
            }
            else if( !p.isHostDefined() ) {
                throw new IllegalArgumentException( "host component missing" );
            }

            s = p.getHost( uri_norm );
            if( s.isEmpty() ) {
                throw new IllegalArgumentException( "host component missing" );
            }

            uri_norm = URIParser.normalize( uri_norm, p );

            // The prefix is stripped from the normalized string, so the caller gets its
            // scheme-less input back in normalized form.
            if( add_http ) {
                // Remove scheme
                uri_norm = removeScheme( uri_norm );
            }

            return uri_norm;
        }
    }
    catch( ParseException ex ) {
        // Parse failures become IllegalArgumentException, which validate turns into an
        // ArgumentException.
        throw new IllegalArgumentException( ex.getMessage() );
    }
}

/**
 * 'contentType' parameter.
 */
private static final class ContentTypeParameter extends Parameter<FileDefinition>
{
private static final String NAME = "contentType";

ContentTypeParameter()
{
    super( NAME );
}

@Override
public boolean apply( FileDefinition File, Decoder dec ) throws OFMLObjectIteratorException
{
    // The content type is required, so a value must always be present in the stream.
    File.m_contentType = dec.nextValue( NAME, ContentType::decode );
    return true;
}
}

/**
 * 'language' parameter.
 */
private static final class LanguageParameter extends Parameter<FileDefinition>
{
private static final String NAME = "language";

LanguageParameter()
{
    super( NAME );
}

@Override
public boolean apply( FileDefinition File, Decoder dec ) throws OFMLObjectIteratorException
{
    // An empty parameter list clears the language. A value replaces it.
    if( dec.atEndOfList() ) {
        // 'language' attribute is optional
        File.m_language = Optional.empty();

    }
    else {
        File.m_language = Optional.of( dec.nextValue( NAME, LanguageTag::getInstance ) );
    }

    return true;
}
}

/**
 * 'name' parameter.
 */
private static final class NameParameter extends Parameter<FileDefinition>
{
private static final String NAME = "name";

NameParameter()
{
    super( NAME );
}

@Override
public boolean apply( FileDefinition File, Decoder dec ) throws OFMLObjectIteratorException
{
    // Setting the name also switches the type to LocalFileName. Between this and the url
    // parameter, the last one applied decides the type.
    File.m_nameOrURL = dec.nextValue( NAME, Paths::gValidateFileName );
    File.m_type      = FileType.LocalFileName;

    return true;
}
}

/**
 * 'url' parameter.
 */
private static final class URLParameter extends Parameter<FileDefinition>
{
private static final String NAME = "url";

URLParameter()
{
    super( NAME );
}

@Override
public boolean apply( FileDefinition File, Decoder dec ) throws OFMLObjectIteratorException
{
    // The URL is checked when decoded, with no scheme added, so it must carry its own http or
    // https scheme. The normalized form is stored.
    File.m_nameOrURL = dec.nextValue( NAME, ( url ) -> validateURL( url, false ) );
    File.m_type      = FileType.URL;

    return true;
}
}
}
