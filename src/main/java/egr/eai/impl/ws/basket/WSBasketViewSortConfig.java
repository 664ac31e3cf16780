/*
 * Mirrors a view sort specification for XML: collator strength, collator decomposition and a
 * wrapped list of sort groups. Each omitted attribute leaves the builder default in place when the
 * view is rebuilt.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.IBasketViewSortSpec;
import egr.eai.types.CollatorDecomposition;
import egr.eai.types.CollatorStrength;
import egr.generic.Immutable;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "BasketViewSortConfig")
final public class WSBasketViewSortConfig {

    @XmlAttribute
    public CollatorStrength collatorStrength;

    @XmlAttribute
    public CollatorDecomposition collatorDecomposition;

    @XmlElementWrapper
    @XmlElement(name = "group")
    public List<WSSortGroup> groups;

    /**
     * Creates an empty (uninitialized) instance.
     */
    public WSBasketViewSortConfig() {
    }

    WSBasketViewSortConfig(IBasketViewSortSpec spec) {
        // Each sort group is copied into its XML form, keeping the spec's order.
        groups = Immutable.map(spec.getSortGroups(), g -> new WSSortGroup(g));
        collatorStrength = spec.getCollatorStrength();
        collatorDecomposition = spec.getCollatorDecomposition();
    }

    /**
     * Returns null for a missing spec, so a view without one has no sortConfig element.
     */
    static WSBasketViewSortConfig convert(IBasketViewSortSpec spec) {
        return (spec != null)
                ? new WSBasketViewSortConfig(spec)
                : null;
    }
}
