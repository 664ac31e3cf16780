/*
 * Bundles what basket data conversion needs from one project and one OAP context: logging, the
 * package manager, image URLs, action lookup and the interactor id. The constructor reads the OAP
 * manager and UI capabilities once, while the server base is fetched on the first getImageURL call
 * and then cached.
 */
package egr.eai.impl.ws.basket;

import egr.eai.dsr.DataRegistrationException;
import egr.eai.dsr.IPackageManager;
import egr.eai.fw.ILogger;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.oap.Action;
import egr.eai.ofml.oap.OAPContext;
import egr.eai.product.oap.IOAPManager;
import egr.eai.product.oap.UICapability;
import egr.eai.project.IProject;
import egr.eai.server.ServerBase;
import egr.eai.util.Logger;
import egr.generic.Flags;

import java.nio.file.Path;

final class ConversionContext
{
	ConversionContext(BasketWebService bskSrvc, IProject project, OAPContext context)
	{
		assert (bskSrvc != null);
		assert (context != null);

		// project is dereferenced here, so it must be non-null even though only bskSrvc and
		// context are asserted.
		IOAPManager oapManager = project.getOFMLManager().getOAPManager();

		m_bskSrvc = bskSrvc;
		m_project = project;
		m_oapManager = oapManager;
		m_context = context;
		// Read once here, and clientSupportsMultiActionChoice tests this stored value.
		m_uiCapabilities = oapManager.getUICapabilities();
	}

	ILogger log()
	{
		// A logger is looked up on each call from the project's session and LOG_FACILITY.
		return Logger.get(m_project.getSession(), LOG_FACILITY.get());
	}

	IPackageManager getPackageManager()
	{
		return m_project.getPackageManager();
	}

	String getImageURL(Path path, boolean icon)
	{
		ServerBase serverBase = m_serverBase;
		// On the first call the service is asked for the server base, and later calls reuse the
		// cached one.
		if(serverBase == null) {
			serverBase = m_bskSrvc.getServerBase();
			m_serverBase = serverBase;
		}

		return m_bskSrvc.getImageURL(serverBase, path, icon);
	}

	boolean clientSupportsMultiActionChoice()
	{
		return m_uiCapabilities.test(UICapability.MultiActionChoice);
	}

	Action getActionListAction(String name) throws DataRegistrationException, OFMLException
	{
		return m_oapManager.getActionData(m_context, name);
	}

	String getInteractorId()
	{
		return m_context.getInteractor();
	}

	void setInteractorId(String value)
	{
		// This writes into the OAPContext passed at construction, so every holder of that context
		// sees the new interactor.
		m_context.setInteractor(value);
	}


	private final BasketWebService m_bskSrvc;
	private final IProject m_project;
	private final IOAPManager m_oapManager;
	private final OAPContext m_context;
	private final Flags<UICapability> m_uiCapabilities;
	private ServerBase m_serverBase;
}
