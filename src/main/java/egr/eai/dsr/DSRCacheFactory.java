/*
 * Abstract factory for IDSRCache services. The static newInstance asks the class-wide
 * FactoryLoader for a factory and then calls that factory's _newInstance with the application.
 */
package egr.eai.dsr;

import egr.eai.fw.IApplication;
import egr.eai.util.FactoryBase;
import egr.eai.util.FactoryLoader;

public abstract class DSRCacheFactory extends FactoryBase {

    private static final FactoryLoader<DSRCacheFactory> s_loader = new FactoryLoader<>(
            DSRCacheFactory.class);

    protected DSRCacheFactory() {

    }

    /**
     * Subclasses build the concrete cache here, and newInstance is its only caller in this class.
     */
    protected abstract IDSRCache _newInstance(IApplication app);

    public static IDSRCache newInstance(IApplication app) {
        return s_loader.getFactory()._newInstance(app);
    }
}
