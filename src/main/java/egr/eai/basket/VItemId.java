/*
 * Identifies a trade item view by data held in IdBase, with the shared NULL instance standing for
 * no id. New ids come from createNew (a random UUID), the public UUID constructor, fromString or
 * the attribute parser. For Java serialization, writeReplace puts a nested SD holder in place of
 * each id, and SD.readResolve turns it back into a VItemId when it is read.
 */
package egr.eai.basket;

import egr.eai.util.xml.AttributeParser;
import egr.generic.Strings;

import java.io.Externalizable;
import java.util.UUID;

/**
*Identifier of a trade item (view)
*/
public final class
VItemId extends IdBase implements Comparable<VItemId>
{
    //
    //NULL object
    //
    public static final VItemId NULL = new VItemId();
    
    //
    //construction
    //
    private
    VItemId()
    {
        super();
    }//new
    
    public
    VItemId(UUID guid)
    {
        super(guid);
    }//new
    
    private
    VItemId(String idStr) throws IllegalArgumentException
    {
        super(idStr);
    }//new
    
    private
    VItemId(SD data)
    {
        super(data);
    }//new
    
    //
    //required Comparable interface
    //
    @Override public int
    compareTo(VItemId other)
    {
        return super.compareTo(other);
    }//compareTo
    
    //
    //public static methods
    //
    public static VItemId
    fromString(String s) throws IllegalArgumentException
    {
        // Null or empty input yields the shared NULL instance. Any other text goes to the string
        // constructor, which may throw IllegalArgumentException.
        if (Strings.gIsNullOrEmpty(s))
            return NULL;
        else
            return new VItemId(s);
    }//fromString

    public static VItemId
    createNew()
    {
        return new VItemId(UUID.randomUUID());
    }//createNew
    
    //
    //serializable interface
    //
    private Object
    writeReplace()
    {
        // The stream carries an SD object instead of this id, so the id class itself does not
        // implement Externalizable.
        return new SD(this);
    }//writeReplace
    
    private static final class
    SD extends IdBase.SD implements Externalizable
    {
        private static final long serialVersionUID = 7640947456538418396L;

        /**
         * Externalizable needs a public no-argument constructor to create the holder before its
         * content is read.
         */
        public
        SD()
        {
            super();
        }//new
        
        SD(VItemId id)
        {
            super(id);
        }//new
        
        private Object
        readResolve()
        {
            // Each read creates a new VItemId from the holder's data rather than returning a
            // shared instance.
            return new VItemId(this);
        }//readResolve
    }//class SD
    
    //
    //attribute parser
    //
    public static AttributeParser<VItemId>
    parser()
    {
        // The parser is created lazily and cached in the volatile field. A race can build two
        // equivalent parsers, and the later assignment simply replaces the earlier one.
        AttributeParser<VItemId> p = s_parser;
        if (p == null)
        {
            p = new AttributeParser<VItemId>()
            {
                @Override public VItemId
                parse(String s) throws IllegalArgumentException
                {
                    // Unlike fromString, an empty attribute value is not turned into NULL here but
                    // passed on to the string constructor.
                    return new VItemId(s);
                }//parse
            };//new AttributeParser
            
            s_parser = p;
        }//if
        return p;
    }//parser
    
    private static volatile AttributeParser<VItemId> s_parser = null;
    
    //
    //constants
    //
    private static final long serialVersionUID = 1202850283187596414L;
    
}//class VItemId
