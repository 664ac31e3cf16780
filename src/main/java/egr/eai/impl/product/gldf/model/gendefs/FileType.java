package egr.eai.impl.product.gldf.model.gendefs;

/**
 * GLDF file type enumeration.
 */
public enum FileType
{
    /** Local file name. */ LocalFileName( "localFileName" ),
    /** File URL. */ URL( "url" );

private final String m_str;

private FileType( String str )
{
    m_str = str;
}

@Override
public String toString()
{
    return m_str;
}

/**
 * Obtains the enumeration value corresponding to the specified file type string.
 * @param str value to decode
 * @return decoded value
 * @throws IllegalArgumentException if string does not represent a valid enumeration value
 */
public static FileType decode( String str ) throws IllegalArgumentException
{
    // These strings must stay equal to the constructor strings so that toString and decode map to
    // each other. Any other string, including a case variant, throws.
    return switch( str ) {
    case "localFileName" -> LocalFileName;
    case "url"           -> URL;

    default -> throw new IllegalArgumentException();
    };
}
}
