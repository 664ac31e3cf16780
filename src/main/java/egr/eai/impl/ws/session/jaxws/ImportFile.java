package egr.eai.impl.ws.session.jaxws;

import egr.eai.ws.session.ImportFileOptions;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(
    name = "importFile",
    namespace = "http://ws.eai.egr/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "importFile",
    namespace = "http://ws.eai.egr/",
    propOrder = {"sessionId", "url", "attributes", "options"}
)
public class ImportFile {
    // required=true makes the generated schema demand this element. Plain JAXB unmarshalling does
    // not check it on its own, so the field can still arrive null.
    @XmlElement(
        name = "sessionId",
        namespace = "",
        required = true
    )
    private String sessionId;
    
    @XmlElement(
        name = "url",
        namespace = "",
        required = true
    )
    private String url;

    // Each string is written as its own repeated attributes element, with no wrapper element
    // around the group.
    @XmlElement(
        name = "attributes",
        namespace = ""
    )
    private List<String> attributes;

    // This element is optional and has no required flag.
    @XmlElement(
        name = "options",
        namespace = ""
    )
    private ImportFileOptions options;


    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public List<String> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<String> attributes) {
        this.attributes = attributes;
    }

    public ImportFileOptions getOptions() {
        return options;
    }

    public void setOptions(ImportFileOptions options) {
        this.options = options;
    }
}
