/*
 * Identifies a basket view by data kept in IdBase, with NULL as the shared instance for no id. Ids
 * are made by createNew from a random UUID, by the public UUID constructor, by fromString or by
 * the attribute parser. writeReplace serializes each id as a nested SD holder, and SD.readResolve
 * rebuilds a ViewId from it when the stream is read.
 */
package egr.eai.basket;

import egr.eai.util.xml.AttributeParser;
import egr.generic.Strings;

import java.io.Externalizable;
import java.util.UUID;

/**
*Identifier of a basket view
*/
public final class
ViewId extends IdBase implements Comparable<ViewId>
{
    //
    //NULL object
    //
    public static final ViewId NULL = new ViewId();
    
    //
    //construction
    //
    private
    ViewId()
    {
        super();
    }//new
    
    public
    ViewId(UUID guid)
    {
        super(guid);
    }//new

    private
    ViewId(String idStr) throws IllegalArgumentException
    {
        super(idStr);
    }//new
    
    private
    ViewId(SD data)
    {
        super(data);
    }//new
    
    //
    //required Comparable interface
    //
    @Override public int
    compareTo(ViewId other)
    {
        return super.compareTo(other);
    }//compareTo
    
    //
    //public static methods
    //
    public static ViewId
    fromString(String s) throws IllegalArgumentException
    {
        // A null or empty string returns the shared NULL instance. Other strings reach the string
        // constructor, which may throw IllegalArgumentException.
        if (Strings.gIsNullOrEmpty(s))
            return NULL;
        else
            return new ViewId(s);
    }//fromString

    public static ViewId
    createNew()
    {
        // A type-4 random UUID is used, so each call yields a fresh id.
        return new ViewId(UUID.randomUUID());
    }//createNew
    
    //
    //serializable interface
    //
    private Object
    writeReplace()
    {
        // Java serialization writes the SD holder in place of this ViewId.
        return new SD(this);
    }//writeReplace
    
    private static final class
    SD extends IdBase.SD implements Externalizable
    {
        private static final long serialVersionUID = -4733443612853982066L;

        /**
         * Externalizable requires this public no-argument constructor, which is used to create the
         * holder before its content is read.
         */
        public
        SD()
        {
            super();
        }//new
        
        SD(ViewId id)
        {
            super(id);
        }//new
        
        private Object
        readResolve()
        {
            // Reading back produces a new ViewId built from the holder's data.
            return new ViewId(this);
        }//readResolve
    }//class SD

    //
    //attribute parser
    //
    public static AttributeParser<ViewId>
    parser()
    {
        // Lazily created and cached through the volatile field. Concurrent first calls may each
        // build a parser, and the last assignment stays.
        AttributeParser<ViewId> p = s_parser;
        if (p == null)
        {
            p = new AttributeParser<ViewId>()
            {
                @Override public ViewId
                parse(String s) throws IllegalArgumentException
                {
                    // An empty attribute value is not mapped to NULL here as it is in fromString.
                    // It goes straight to the string constructor.
                    return new ViewId(s);
                }//parse
            };//new AttributeParser
            
            s_parser = p;
        }//if
        return p;
    }//parser

    private static volatile AttributeParser<ViewId> s_parser = null;

    //
    //constants
    //
    private static final long serialVersionUID = -2570100058874736205L;
    
}//class ViewId
