/*
 * Options a client can attach to a save request; the static convert method turns them into a store
 * SaveProjectOptions.
 */
package egr.eai.impl.ws.project;

import egr.eai.exceptions.ArgumentException;
import egr.eai.project.store.SaveProjectOptions;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "SaveProjectOptions")
public class WSSaveProjectOptions {

    @XmlAttribute
    public String projectGroup;
    
    @XmlAttribute
    public String priceList;
    
    @XmlAttribute
    public Boolean noVersionCheck;
    
    @XmlAttribute
    public Boolean autoDelete;

    /**
     * A null argument, or any omitted attribute, keeps the defaults of a fresh SaveProjectOptions,
     * and only supplied values are applied. The two flags are set only when they are explicitly
     * true, so sending false never changes the default.
     */
    static SaveProjectOptions convert(WSSaveProjectOptions opts) throws ArgumentException {
        final SaveProjectOptions options = new SaveProjectOptions();
        if (opts != null) {
            if (opts.projectGroup != null)
                options.setProjectGroup(opts.projectGroup);
            if (opts.priceList != null)
                options.setPriceList(opts.priceList);
            if (Boolean.TRUE.equals(opts.noVersionCheck))
                options.setNoVersionCheck(true);
            if (Boolean.TRUE.equals(opts.autoDelete))
                options.setAutoDelete(true);
        }
        return options;
    }
    
}
