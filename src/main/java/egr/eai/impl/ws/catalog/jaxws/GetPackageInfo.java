package egr.eai.impl.ws.catalog.jaxws;

import egr.eai.impl.ws.catalog.GetPackageInfoOptions;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder lists field names, not element names, and fixes the element order on the wire.
 * Renaming a field without updating propOrder makes JAXB context creation fail.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getPackageInfo", namespace = "http://catalog.ws.eai.egr/", propOrder = { "sessionId", "manuIds", "packageIds", "options" })
@XmlRootElement(name = "getPackageInfo", namespace = "http://catalog.ws.eai.egr/")
public class GetPackageInfo {
    // required only marks the element as mandatory in the generated schema. JAXB does not check it
    // when unmarshalling without schema validation, so null can still arrive here.
    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    // Repeated "manuIds" elements with no wrapper element. An empty list marshals to nothing and
    // unmarshals back as null, so empty and null look the same on the wire.
    @XmlElement(name = "manuIds", namespace = "")
    private List<String> manuIds;
    @XmlElement(name = "packageIds", namespace = "")
    private List<String> packageIds;
    // Optional. A null value leaves the element out entirely.
    @XmlElement(name = "options", namespace = "")
    private GetPackageInfoOptions options;

    /**
     * Gets the value of the sessionId property.
     * 
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Sets the value of the sessionId property.
     * 
     */
    public void setSessionId(String value) {
        this.sessionId = value;
    }

    /**
     * Gets the value of the manuIds property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getManuIds().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link String }
     * 
     * 
     */
    public List<String> getManuIds() {
        return manuIds;
    }

    // Keeps the caller's list, so later changes to that list show up in this request.
    public void setManuIds(List<String> list) {
        this.manuIds = list;
    }

    /**
     * Gets the value of the packageIds property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getPackageIds().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link String }
     * 
     * 
     */
    public List<String> getPackageIds() {
        return packageIds;
    }

    // Same as setManuIds: the reference is stored, not copied.
    public void setPackageIds(List<String> list) {
        this.packageIds = list;
    }

    /**
     * Gets the value of the options property.
     * 
     * @return possible object is {@link GetPackageInfoOptions }
     * 
     */
    public GetPackageInfoOptions getOptions() {
        return options;
    }

    /**
     * Sets the value of the options property.
     * 
     * @param value allowed object is {@link GetPackageInfoOptions }
     * 
     */
    public void setOptions(GetPackageInfoOptions value) {
        this.options = value;
    }

}
