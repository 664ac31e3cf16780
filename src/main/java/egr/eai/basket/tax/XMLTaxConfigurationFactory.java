/*
 * Creates IXMLTaxConfiguration instances through a pluggable factory: the static
 * newDefaultInstance and newInstance fetch the concrete factory from the shared loader and forward
 * to its protected hooks, passing either only the application or also a tax file path and a config
 * file set. Only the file-based path declares TaxConfigurationException.
 */
package egr.eai.basket.tax;

import egr.eai.fw.IApplication;
import egr.eai.fw.IConfigFileSet;
import egr.eai.util.FactoryBase;
import egr.eai.util.FactoryLoader;
import egr.generic.DispRef;

import java.nio.file.Path;

public abstract class XMLTaxConfigurationFactory extends FactoryBase {


    private static final FactoryLoader<XMLTaxConfigurationFactory> s_loader
            = new FactoryLoader<>(XMLTaxConfigurationFactory.class);


    protected XMLTaxConfigurationFactory() {
        super();
    }


    protected abstract DispRef<? extends IXMLTaxConfiguration> _newDefaultInstance(IApplication app);

    /**
     * The concrete factory builds the configuration from taxFile, with pathFinder supplied for
     * resolving related configuration files.
     */
    protected abstract DispRef<? extends IXMLTaxConfiguration> _newInstance(IApplication app,
            Path taxFile, IConfigFileSet pathFinder)
        throws TaxConfigurationException;


    public static DispRef<? extends IXMLTaxConfiguration> newDefaultInstance(IApplication app)
    {
        return s_loader.getFactory()._newDefaultInstance(app);
    }

    public static DispRef<? extends IXMLTaxConfiguration>newInstance(IApplication app,
            Path taxFile, IConfigFileSet pathFinder)
        throws TaxConfigurationException
    {
        return s_loader.getFactory()._newInstance(app, taxFile, pathFinder);
    }
}
