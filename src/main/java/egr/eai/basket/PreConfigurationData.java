package egr.eai.basket;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/** Data of a preconfiguration. */
@XmlType(name="PreConfigurationData")
public final class PreConfigurationData {

    /** Constructor.
     *  @param actionId The value for the property. */
    public PreConfigurationData (String actionId) {
        // Stored as given, null included; required=true only affects the XML binding.
        m_actionId = actionId;
    }

    /** The ID of the action.
     *  @return The action ID. */
    @XmlAttribute(required=true)
    public String getActionId () {
        return m_actionId;
    }

    private final String m_actionId;

}   // PreConfigurationData
