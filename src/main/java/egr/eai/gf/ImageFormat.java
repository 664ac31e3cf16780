package egr.eai.gf;

import egr.generic.CType;
import egr.generic.Immutable;
import egr.generic.ImmutableList;

import java.text.CharacterIterator;
import java.text.ParseException;

/**
 * Replacement for type <tt>image_format</tt>.
 */
public enum ImageFormat {
    /**
     * Any has no file extensions, so its list is empty. Every OFML name here is three lower-case
     * letters, which is what parse reads.
     */
    Any("any"), JPEG("jpg",".jpg",".jpeg"), TGA("tga",".tga"), BMP("bmp",".bmp"), RGB("rgb",".rgb"), PNG("png",".png");
    
    private final String m_ofmlName;
    private final ImmutableList<String> m_extensions;
    
    private ImageFormat(String ofmlName, String ... extensions) {
        m_ofmlName = ofmlName;
        m_extensions = Immutable.wrap(extensions);
    } /* ImageFormat */
    
    /**
     * Returns the short name of this format as used in OFML.
     * 
     * <p>The name is always lower case.
     * @return The short name.
     */
    public String getOfmlName() {
        return m_ofmlName;
    } /* getOfmlName() */
    
    /**
     * Gets the format identified by its OFML short name.
     * 
     * @param name The name.
     * @return The format or <code>null</code> on error.
     */
    public static ImageFormat fromOfmlName(String name) {
        // Matching is exact and case-sensitive. Unknown names return null, but a null name throws
        // NullPointerException from the String switch.
        switch (name) {
            case "any":
                return Any;
            case "jpg":
                return JPEG;
            case "tga":
                return TGA;
            case "bmp":
                return BMP;
            case "rgb":
                return RGB;
            case "png":
                return PNG;
            default:
                return null;
        } /* switch */
    } /* fromOfmlName() */

    /**
     * Reads an extended OFML image format identifier.
     * 
     * @param input An iterator.
     * @return The image format (cannot be <code>null</code>).
     * @throws ParseException if not a valid image format.
     */
    public static ImageFormat parse(CharacterIterator input) throws ParseException {
        // first is a char widened to int. At end of text it is CharacterIterator.DONE, which
        // matches no case and so ends in the exception.
        final int start = input.getIndex(), 
                  first = input.current();
        
        ImageFormat fmt = null;
        switch (first) {
            case 'a':
                // Each branch reads two more letters, then requires that the next character cannot
                // continue an identifier, so "anyx" or "jpg2" is rejected rather than read as a
                // prefix. On success the iterator stays on that next character: after "jpg)" it
                // points at ')'.
                if (input.next() == 'n' && input.next() == 'y' && !CType.isAnsiCIdentifierPart(input.next()))
                    fmt = Any;
                break;
            case 'b':
                if (input.next() == 'm' && input.next() == 'p' && !CType.isAnsiCIdentifierPart(input.next()))
                    fmt = BMP;
                break;
            case 'j':
                if (input.next() == 'p' && input.next() == 'g' && !CType.isAnsiCIdentifierPart(input.next()))
                    fmt = JPEG;
                break;
            case 'p':
                if (input.next() == 'n' && input.next() == 'g' && !CType.isAnsiCIdentifierPart(input.next()))
                    fmt = PNG;
                break;
            case 'r':
                if (input.next() == 'g' && input.next() == 'b' && !CType.isAnsiCIdentifierPart(input.next()))
                    fmt = RGB;
                break;
            case 't':
                if (input.next() == 'g' && input.next() == 'a' && !CType.isAnsiCIdentifierPart(input.next()))
                    fmt = TGA;
                break;
        } /* switch */
        
        // The iterator is rewound before throwing, so a caller can try another reading from the
        // same place. The error offset is the start index.
        if (fmt == null) {
            input.setIndex(start);
            throw new ParseException("invalid image format", start);
        }/* if */
        
        return fmt;
    } /* parse() */
    
    /**
     * Gets the format's file extensions.
     * 
     * @return The format's file extensions.
     */
    public ImmutableList<String> getExtensions() {
        return Immutable.wrap(m_extensions);
    } /* getExtensions() */
    
} /* ImageFormat */
