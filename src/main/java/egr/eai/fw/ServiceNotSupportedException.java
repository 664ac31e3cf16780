package egr.eai.fw;

/**
 * Thrown if the passed service interface is not supported.
 */
public class ServiceNotSupportedException extends FrameworkException
{
    private static final long serialVersionUID = 3031733700098773558L;

    public ServiceNotSupportedException(Class<?> svcClass) {
        // svcClass must be non-null, because its name is read before the field is set.
        super("service not supported: " + svcClass.getName());
        m_serviceInterface = svcClass;
    }

    public final Class<?> getServiceClass() {
        return m_serviceInterface;
    }

    private final Class<?> m_serviceInterface;
}

// end of file
