/*
 * Carries one price list across the web-service XML boundary. The package-private constructor
 * copies a store PriceList into public JAXB-bound fields, and convert reduces a received list of
 * these objects to just their ids. The id, startup and availability flag are written as XML
 * attributes, while roles and display names are wrapped element lists in the order fixed by
 * propOrder.
 */
package egr.eai.impl.ws.project;

import egr.eai.project.store.PriceList;
import egr.generic.Immutable;
import egr.generic.SortedArraySet;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "PriceList", propOrder = { 
    "userRoles","displayNames"
})
public final class WSPriceList {
    
    @XmlAttribute(required = true)
    public String id;
    
    @XmlAttribute
    public String startup;
    
    @XmlAttribute
    public Boolean availableToCurrentUser;
    
    @XmlElementWrapper(name = "userRoles")
    @XmlElement(name = "userRole")
    public List<String> userRoles;
    
    @XmlElementWrapper(name = "displayNames")
    @XmlElement(name = "displayName")
    public List<WSDisplayName> displayNames;
    
    public WSPriceList() {
        // for use by JAXB only
    }
    
    WSPriceList(PriceList priceList) {
        id = priceList.getId();
        startup = priceList.getStartup();
        userRoles = Immutable.copy(priceList.getUserRoles());
        displayNames = Immutable.map(priceList.getDisplayNames().entrySet(), WSDisplayName::new);
        // An empty Optional becomes null, so the availableToCurrentUser attribute is left out of
        // the XML rather than written as false.
        availableToCurrentUser = priceList.isAvailableToCurrentUser().orElse(null);
    }
    
    // A null list gives an empty Optional, so callers can tell "no price lists sent" apart from an
    // empty set. Otherwise each entry contributes only its id, and because the result is a Set, a
    // repeated id appears once.
    static Optional<Set<String>> convert(List<WSPriceList> list) {
        if (list == null) 
            return Optional.empty();
        final SortedArraySet<String> set = new SortedArraySet<>(list.size());
        for (WSPriceList pls : list)
            set.add(pls.id);
        return Optional.of(set);
    }

}
