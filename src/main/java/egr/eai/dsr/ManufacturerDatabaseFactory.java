/*
 * Abstract factory for the manufacturer database service. The static newInstance gets a factory
 * from the class-wide FactoryLoader and calls its _newInstance with the application, which
 * subclasses must implement.
 */
package egr.eai.dsr;

import egr.eai.fw.IApplication;
import egr.eai.util.FactoryBase;
import egr.eai.util.FactoryLoader;

public abstract class ManufacturerDatabaseFactory extends FactoryBase {

	private static final FactoryLoader<ManufacturerDatabaseFactory> s_loader = new FactoryLoader<>(
	        ManufacturerDatabaseFactory.class);

	protected ManufacturerDatabaseFactory() {

	}

	public static IManufacturerDatabase newInstance(IApplication app) {
		return s_loader.getFactory()._newInstance(app);
	}

	protected abstract IManufacturerDatabase _newInstance(IApplication app);
}
