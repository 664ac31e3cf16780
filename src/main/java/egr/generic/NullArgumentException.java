/*
 * Reports a null argument by name: the message embeds the name, and getArgumentName returns it for
 * callers inspecting the exception.
 */
package egr.generic;

public class NullArgumentException extends NullPointerException {
    public static final long serialVersionUID = -3183675865298517489L;
    
    private final String m_argName;
    
    public NullArgumentException(String argName) {
        super("argument '" + argName + "' must not be null");
        m_argName = argName;
    }
    
    public final String getArgumentName() {
        return m_argName;
    }
}
