package egr.eai.impl.ws.session.jaxws;

import egr.eai.ws.session.StringPair;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(
    name = "openSession",
    namespace = "http://ws.eai.egr/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "openSession",
    namespace = "http://ws.eai.egr/"
)
public class SoapOpenSession {
    /**
     * Each StringPair is written as its own unqualified args element, with no wrapper. Because the
     * list is not required, an openSession element may carry no args.
     */
    @XmlElement(
        name = "args",
        namespace = ""
    )
    private List<StringPair> args;

    public List<StringPair> getArgs() {
        return args;
    }

    public void setArgs(List<StringPair> args) {
        this.args = args;
    }
}
