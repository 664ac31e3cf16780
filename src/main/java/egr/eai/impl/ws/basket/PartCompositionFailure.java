package egr.eai.impl.ws.basket;

import egr.eai.basket.BItemId;
import egr.eai.exceptions.EAIException;
import egr.generic.Immutable;
import egr.generic.ImmutableList;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
* <code>PartCompositionFailure</code> is a report item on why the part list of
* an article in the basket could not be imported.
*/
@XmlType(name = "PartCompositionFailure")
public final class PartCompositionFailure implements Serializable
{
    /**
     * Keep this value fixed so previously serialized instances stay readable.
     */
    private static final long serialVersionUID = -6917885007098593784L;

    private final String m_itemId;
    private final ImmutableList<String> m_cause;

    /**
     * Constructor.
     */
    public PartCompositionFailure(Map.Entry<BItemId, EAIException> entry)
    {
        // Construct chain of string descriptions for every throwable in
        // [entry.getValue(), entry.getValue().getCause()[, ...]]:
        
        String[] cause = new String[8];
        int size = 0;
        // Walks the cause chain from the outermost exception inward. The buffer starts at 8
        // entries and doubles when full, so a ninth cause grows it to 16.
        for (Throwable x = entry.getValue(); x != null; x = x.getCause())
        {
            if (cause.length == size)
                cause = Arrays.copyOf(cause, size<<1);
            cause[size++] = x.toString();
        }
        
        // Construct instance:
        
        m_itemId = entry.getKey().toString();
        // Only the first size slots are exposed; the unused capacity is left out.
        m_cause = Immutable.wrap(cause, size);
    }

    /*! Field accessors used during XML marshalling. */
    
    @XmlAttribute(required = true)
    String getItemId()
    {
        return m_itemId;
    }
    
    @XmlElement(required = true)
    List<String> getCause()
    {
        return m_cause;
    }
}
