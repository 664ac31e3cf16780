/*
 * Creates an IUnitFormatter per session. newInstance asks the FactoryLoader for the concrete
 * factory subclass on each call and delegates to its _newInstance, which subclasses implement.
 */
package egr.eai.gf;

import egr.eai.fw.ISession;
import egr.eai.util.FactoryBase;
import egr.eai.util.FactoryLoader;

/**
 * Global factory for <code>IUnitFormatter</code>.
 * 
 */
public abstract class UnitFormatterFactory extends FactoryBase {
    private static final FactoryLoader<UnitFormatterFactory> s_loader = new FactoryLoader<>(UnitFormatterFactory.class);

    protected UnitFormatterFactory() {
    } /* UnitFormatterFactory() */

    protected abstract IUnitFormatter _newInstance(ISession session);

    public static IUnitFormatter newInstance(ISession session) {
        return s_loader.getFactory()._newInstance(session);
    } /* newInstance() */

} /* class UnitFormatterFactory */
