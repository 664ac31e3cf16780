/*
 * Maps a store ProjectGroup to the JAXB ProjectGroup XML type. The constructor puts the id and
 * folder flag into attributes. It turns the number scheme, the price lists, the permission map and
 * the three display-name maps into elements, with each map entry becoming one list item. The
 * current user's permissions are written only when the group reports them.
 */
package egr.eai.impl.ws.project;

import egr.eai.project.store.Permission;
import egr.eai.project.store.ProjectGroup;
import egr.generic.Flags;
import egr.generic.Immutable;

import java.util.List;
import java.util.Optional;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ProjectGroup", propOrder = {
    "numberScheme",
    "priceLists",
    "permissions",
    "simpleNames",
    "fullNames", 
    "subgroupTitles", 
    "currentUserPermissions" 
})
public final class WSProjectGroup {

    @XmlAttribute(required = true)
    public String id;
    
    @XmlAttribute
    public Boolean folder;

    @XmlElement
    public WSNumberScheme numberScheme;
    
    @XmlElementWrapper(name = "priceLists")
    @XmlElement(name = "priceList")
    public List<WSPriceList> priceLists;
    
    @XmlElementWrapper(name = "permissions")
    @XmlElement(name = "permission")
    public List<WSPermission> permissions;
    
    @XmlElementWrapper(name = "simpleNames")
    @XmlElement(name = "displayName")
    public List<WSDisplayName> simpleNames;
    
    @XmlElementWrapper(name = "fullNames")
    @XmlElement(name = "displayName")
    public List<WSDisplayName> fullNames;
    
    @XmlElementWrapper(name = "subgroupTitles")
    @XmlElement(name = "displayName")
    public List<WSDisplayName> subgroupTitles;

    @XmlElement 
    public WSPermission currentUserPermissions;
    
    public WSProjectGroup() {
        // for JAXB only
    }
    
    // Price lists go through the WSPriceList constructor. The permission map and the simple, full
    // and subgroup name maps are walked entry by entry, so each list follows its map's iteration
    // order.
    WSProjectGroup(ProjectGroup pg) {
        id = pg.getId();
        folder = pg.isFolder();
        numberScheme = WSNumberScheme.convert(pg.getNumberScheme());
        priceLists = Immutable.map(pg.getPriceLists(), WSPriceList::new);
        permissions = Immutable.map(pg.getPermissions().entrySet(), WSPermission::new);
        simpleNames = Immutable.map(pg.getSimpleNames().entrySet(), WSDisplayName::new);
        fullNames = Immutable.map(pg.getFullNames().entrySet(), WSDisplayName::new);
        subgroupTitles = Immutable.map(pg.getSubgroupTitles().entrySet(), WSDisplayName::new);
        currentUserPermissions = convertPermissions(pg);
    }
    
    // An empty Optional gives null, so the currentUserPermissions element is left out instead of
    // being written as an empty permission set.
    private static WSPermission convertPermissions(ProjectGroup pg) {
        final Optional<Flags<Permission>> opt = pg.getCurrentUserPermissions();
        return opt.isPresent() ? new WSPermission(opt.get()) : null;
    }
    
}
