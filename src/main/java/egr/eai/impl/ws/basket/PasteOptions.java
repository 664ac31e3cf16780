package egr.eai.impl.ws.basket;

import egr.eai.basket.PasteFlag;
import egr.generic.Flags;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
* <code>PasteOptions</code> is the superclass of <em>operation options</em>
* types with options that are applied when paste operations are performed.
*/
@XmlType(name = "PasteOptions")
@XmlSeeAlso({PasteContainerOptions.class})
public class PasteOptions
{
    @XmlAttribute
    public Boolean reuseItemIds;
    
    @XmlAttribute
    public Boolean returnOriginalItemIds;

    @XmlAttribute
    public Boolean ignoreComposableGeometries;
    
    // ReuseItemIds is on for null options and for an absent attribute; only an explicit false
    // clears it. The other two flags are set only by an explicit true.
    static Flags<PasteFlag> convert(PasteOptions options)
    {
        // Item ids are reused unless explicitly disabled:
        Flags<PasteFlag> flags = PasteFlag.ReuseItemIds.flags();
        if (options != null)
        {
            if (Boolean.FALSE.equals(options.reuseItemIds))
                flags = flags.reset(PasteFlag.ReuseItemIds);
            
            if (Boolean.TRUE.equals(options.returnOriginalItemIds))
                flags = flags.set(PasteFlag.ReturnOriginalItemIds);
            
            if (Boolean.TRUE.equals(options.ignoreComposableGeometries))
                flags = flags.set(PasteFlag.IgnoreComposableGeometries);
        }
        return flags;
    }
}
