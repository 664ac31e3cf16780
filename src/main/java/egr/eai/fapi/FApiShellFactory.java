package egr.eai.fapi;

import egr.eai.fw.ISession;
import egr.eai.util.FactoryBase;
import egr.eai.util.FactoryLoader;
import egr.generic.DispRef;

import java.nio.charset.Charset;

public abstract class FApiShellFactory extends FactoryBase
{
    /**
     * Built once at class initialization and shared by every newInstance call.
     */
    private static final FactoryLoader<FApiShellFactory> s_loader =
            new FactoryLoader<FApiShellFactory>(FApiShellFactory.class);

    /**
     * Ctor.
     */
    protected FApiShellFactory()
    {
        // no-op
    }

    /**
     * Create a new instance.
     *
     * @param session The Session
     * @param fshEnc fapishell encoding
     * @return The FApiShell instance
     */
    protected abstract DispRef<IFApiShell> _newInstance(
            final ISession session, final Charset fshEnc);


    /**
     * Create a new instance.
     *
     * @param session The Session
     * @param fshEnc fapishell encoding
     * @return The FApiShell instance
     */
    public static DispRef<IFApiShell> newInstance(
            final ISession session, final Charset fshEnc)
    {
        // Delegates each call to the factory from s_loader; any failure from getFactory() reaches
        // the caller unchanged.
        return s_loader.getFactory()._newInstance(session, fshEnc);
    }
}
