/*
 * Checked exception whose message is built from the module name, e.g. "Activation of module X
 * failed", so the module must not be null; a separate localized text, when not null, is what
 * getLocalizedMessage returns. The module reference is transient, so getModule yields null after
 * deserialization.
 */
package egr.eai.fw;

/**
 * Signals the failure of a module to activate.
 */
public class ModuleActivationException extends Exception
{
    private static final long serialVersionUID = -9041102144604181272L;

    public ModuleActivationException(IModule module, String localizedMsg) {
        super(makeMessage(module));
        m_module = module;
        m_localizedMsg = localizedMsg;
    }

    public ModuleActivationException(IModule module, String localizedMsg, Throwable innerExcep) {
        super(makeMessage(module), innerExcep);
        m_module = module;
        m_localizedMsg = localizedMsg;
    }

    @Override
    public String getLocalizedMessage() {
        return m_localizedMsg != null ? m_localizedMsg : super.getLocalizedMessage();
    }

    public IModule getModule() {
        return m_module;
    }

    private static String makeMessage(IModule module) {
        return "Activation of module " + module.getModuleName() + " failed";
    }

    private final transient IModule m_module;
    private final String m_localizedMsg;
}

// end of file
