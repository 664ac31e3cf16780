/*
 * Immutable serializable snapshot of one stack frame. It is built from a StackTraceElement or,
 * during GDC deserialization, through GDCFactory, whose public fields are filled and then turned
 * into an instance by createInstance.
 */
package egr.eai.ws.session;

import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCNullable;
import egr.generic.gdr.convert.annotation.GDCType;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "CallSite")
@GDCType(extensible = false, factoryClass = CallSite.GDCFactory.class)
public final class CallSite
{
    @XmlAttribute(required = true)
    @GDCElement(id = 1)
    public final String className;

    @XmlAttribute(required = true)
    @GDCElement(id = 2)
    public final String methodName;

    @XmlAttribute
    @GDCElement(id = 3)
    public final @GDCNullable String fileName;

    @XmlAttribute
    @GDCElement(id = 4)
    public final @GDCNullable Integer lineNumber;

    //========================================================================
    // Interface
    //========================================================================

    public CallSite(StackTraceElement ste)
    {
        this.className = ste.getClassName();
        this.methodName = ste.getMethodName();

        String _fileName = ste.getFileName();
        int _lineNumber = ste.getLineNumber();

        // The file name and line number are kept only as a pair. For example, a frame with file
        // "A.java" and line -1 stores null for both, and so does a frame with a line number but no
        // file name.
        if (_fileName != null && _lineNumber >= 0) {
            this.fileName = _fileName;
            this.lineNumber = _lineNumber;
        }
        else {
            this.fileName = null;
            this.lineNumber = null;
        }
    }

    /**
     * Reached only through GDCFactory.createInstance. It copies the fields verbatim without
     * applying the pairing rule above.
     */
    @SuppressWarnings("unused")
    private CallSite(GDCFactory factory)
    {
        className = factory.className;
        methodName = factory.methodName;
        fileName = factory.fileName;
        lineNumber = factory.lineNumber;
    }

    //========================================================================
    // Internal Data Types
    //========================================================================

    @SuppressWarnings("unused")
    static final class GDCFactory
    {
        public String className;
        public String methodName;
        public @GDCNullable String fileName;
        public @GDCNullable Integer lineNumber;

        /**
         * Hands the filled factory to the private constructor.
         */
        CallSite createInstance()
        {
            return new CallSite(this);
        }
    }
}
