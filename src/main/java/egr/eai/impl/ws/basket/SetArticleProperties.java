package egr.eai.impl.ws.basket;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents a request to change a set articles' property values.
 */
@XmlType(name = "SetArticleProperties")
public final class SetArticleProperties {
    /**
     * List of part IDs whose values to change; applied from first to last part.
     */
    @XmlElement
    List<String> partIds;

    /**
     * Extends the scope part IDs of which are taken into account when deriving default values.
     */
    @XmlElement
    List<String> allPartIds;

    /**
     * Must be set to {@code true} when collapsing multiple part IDs into a single string with
     * semicolons separating the individual IDs is required.
     */
    @XmlAttribute
    Boolean collapsed;
}
