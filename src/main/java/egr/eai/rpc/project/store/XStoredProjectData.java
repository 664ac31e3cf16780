/*
 * Extends the RPC project data with stored-project details: the creator, the last modifier, the
 * auto-delete flag, and the lock holder and time. Default values are stored as null, meaning empty
 * user names and a false auto-delete flag, and the getters turn those nulls back into the
 * interface view.
 */
package egr.eai.rpc.project.store;

import egr.eai.project.store.IStoredProjectData;
import egr.eai.project.store.LockStatus;
import egr.eai.rpc.project.XProjectData;
import egr.generic.Strings;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCNullable;
import egr.generic.gdr.convert.annotation.GDCType;

@GDCType(extensible = false, uuid = "458d55b5-021b-4c55-89eb-86568938daac", name = "StoredProjectData")
public final class XStoredProjectData extends XProjectData implements IStoredProjectData
{
	@GDCElement(id = 100)
	@GDCNullable
	public String createdByUser;
	
	@GDCElement(id = 101)
	@GDCNullable
	public String modifiedByUser;
	
	@GDCElement(id = 102)
	@GDCNullable
	public Boolean autoDelete;
	
	public XStoredProjectData()
	{
	}
	
	public XStoredProjectData(IStoredProjectData projData)
	{
		super(projData);
		
		this.createdByUser = ensureNonEmpty(projData.getCreatedByUser());
		this.modifiedByUser = ensureNonEmpty(projData.getModifiedByUser());
		// Only true is stored; isAutoDelete reads null back as false.
		this.autoDelete = projData.isAutoDelete() ? Boolean.TRUE : null;
		
		// Lock details go into the inherited lockHolder and lockTime fields. getLockStatus below
		// throws UnsupportedOperationException, so on this class those fields are where the lock
		// can be read.
		LockStatus lockStatus = projData.getLockStatus();
		if (lockStatus != null)
		{
			this.lockHolder = lockStatus.getLockHolder();
			this.lockTime = lockStatus.getLockTime();
		}
	}
	
	@Override
	public String getCreatedByUser()
	{
		return Strings.gEnsureNonNull(this.createdByUser);
	}
	
	@Override
	public String getModifiedByUser()
	{
		return Strings.gEnsureNonNull(this.modifiedByUser);
	}
	
	@Override
	public LockStatus getLockStatus()
	{
		throw new UnsupportedOperationException();
	}
	
	@Override
	public boolean isAutoDelete()
	{
		return Boolean.TRUE.equals(this.autoDelete);
	}
	
	/**
	 * Turns an empty string into null. str must not be null, because isEmpty is called on it.
	 */
	private static String ensureNonEmpty(String str)
	{
		return str.isEmpty() ? null : str;
	}
}
