/*
 * Gives callers a pluggable GLDF exporter implementation. The static newInstance methods ask the
 * shared FactoryLoader for the concrete subclass and delegate to its _newInstance, for either an
 * application or a session. Subclasses must implement both overloads and return the exporter
 * wrapped in a DispRef.
 */
package egr.eai.product.gldf;

import egr.eai.fw.IApplication;
import egr.eai.fw.ISession;
import egr.eai.util.FactoryBase;
import egr.eai.util.FactoryLoader;
import egr.generic.DispRef;

public abstract class GLDFExporterFactory extends FactoryBase
{
//	---- Constants
	
	private static final FactoryLoader<GLDFExporterFactory> s_loader =
		new FactoryLoader<>(GLDFExporterFactory.class);
	
//	---- Constructors --- PROTECTED
	
	protected GLDFExporterFactory()
	{
	}
	
//	---- Factories --- ABSTRACT
	
	protected abstract DispRef<IGLDFExporter> _newInstance(IApplication app);
	protected abstract DispRef<IGLDFExporter> _newInstance(ISession session);
	
//	---- Factories --- PUBLIC
	
	public static DispRef<IGLDFExporter> newInstance(IApplication app)
	{
		return s_loader.getFactory()._newInstance(app);
	}
	
	public static DispRef<IGLDFExporter> newInstance(ISession session)
	{
		return s_loader.getFactory()._newInstance(session);
	}
}
