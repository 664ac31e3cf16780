/*
 * Pairs a project's stored data with a URI to its backup file for transfer over RPC. It is built
 * either from explicit values or from a server-side ProjectBackup, in which case the file path
 * becomes a client-accessible URL.
 */
package egr.eai.rpc.project.store;

import egr.eai.http.RequestMethod;
import egr.eai.project.store.ProjectBackup;
import egr.eai.server.IServerSession;
import egr.eai.server.ServerBase;
import egr.generic.NullArgumentException;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCType;
import egr.generic.io.Paths;

import java.net.URI;

@GDCType(extensible = false, name = "ProjectBackup", factoryClass = XProjectBackup.GDCFactory.class)
public final class XProjectBackup
{
	private final XStoredProjectData m_data;
	
	private final URI m_obkFile;
	
	/**
	 * Rejects null arguments with NullArgumentException. GDCFactory also goes through this
	 * constructor, so a deserialized backup gets the same checks.
	 */
	public XProjectBackup(XStoredProjectData data, URI obkFile)
	{
		if (data == null)
			throw new NullArgumentException("data");
		if (obkFile == null)
			throw new NullArgumentException("obkFile");
		
		m_data = data;
		m_obkFile = obkFile;
	}
	
	public XProjectBackup(IServerSession session, ServerBase srvBase, ProjectBackup projBackup)
	{
		m_data = new XStoredProjectData(projBackup.getProjectData());
		// The URL is requested for RequestMethod.GET_HEAD_DELETE and is resolved through the
		// session against srvBase.
		m_obkFile = session.getClientAccessibleURL(srvBase, Paths.gPathToURI(projBackup.getOBKPath()), RequestMethod.GET_HEAD_DELETE);
	}
	
	@GDCElement(id = 1)
	public XStoredProjectData getProjectData()
	{
		return m_data;
	}
	
	@GDCElement(id = 2, name = "obkFile")
	public URI getOBKFile()
	{
		return m_obkFile;
	}
	
	static final class GDCFactory
	{
		public XStoredProjectData projectData;
		public URI obkFile;
		
		XProjectBackup createInstance()
		{
			return new XProjectBackup(this.projectData, this.obkFile);
		}
	}
}
