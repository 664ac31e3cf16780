/*
 * Carries the outcome of a project restore over RPC as a status plus the name that caused a
 * failure. The static factories build it from success or from a caught exception, and the receiver
 * calls rethrow to turn it back into that exception. Deserialization goes through GDCFactory,
 * whose three fields line up with the element getters.
 */
package egr.eai.rpc.project.store;

import egr.eai.project.store.UnknownPriceListException;
import egr.eai.project.store.UnknownProjectGroupException;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCType;

import java.util.Optional;

@GDCType(extensible = false, factoryClass = RestoreProjectResult.GDCFactory.class)
public final class RestoreProjectResult
{
	private final RestoreProjectStatus m_status;
	
	private final Optional<String> m_projectGroup;
	
	private final Optional<String> m_priceList;
	
	public RestoreProjectResult()
	{
		this(RestoreProjectStatus.Success, Optional.empty(), Optional.empty());
	}
	
	/**
	 * Wraps names that may be null in Optional.ofNullable, so the factories can pass null for the
	 * name that does not apply to their status.
	 */
	private RestoreProjectResult(RestoreProjectStatus status, String projectGroup, String priceList)
	{
		this(status, Optional.ofNullable(projectGroup), Optional.ofNullable(priceList));
	}
	
	private RestoreProjectResult(RestoreProjectStatus status, Optional<String> projectGroup, Optional<String> priceList)
	{
		m_status = status;
		m_projectGroup = projectGroup;
		m_priceList = priceList;
	}
	
	@GDCElement(id = 1)
	public RestoreProjectStatus getStatus()
	{
		return m_status;
	}
	
	@GDCElement(id = 2)
	public Optional<String> getProjectGroup()
	{
		return m_projectGroup;
	}
	
	@GDCElement(id = 3)
	public Optional<String> getPriceList()
	{
		return m_priceList;
	}
	
	/**
	 * Turns the status back into an exception. For example, unknownProjectGroup(ex) stores status
	 * UnknownProjectGroup together with ex.getProjectGroup(), so rethrow throws
	 * UnknownProjectGroupException with that same name. Success returns normally, and any other
	 * status value ends in AssertionError.
	 */
	public void rethrow() throws UnknownProjectGroupException, UnknownPriceListException
	{
		switch (m_status)
		{
		case Success:
			return;
		case UnknownProjectGroup:
			throw new UnknownProjectGroupException(m_projectGroup.get());
		case UnknownPriceList:
			throw new UnknownPriceListException(m_priceList.get());
		default:
			throw new AssertionError(m_status);
		}
	}
	
	public static RestoreProjectResult success()
	{
		return new RestoreProjectResult();
	}
	
	public static RestoreProjectResult unknownProjectGroup(UnknownProjectGroupException ex)
	{
		return new RestoreProjectResult(RestoreProjectStatus.UnknownProjectGroup, ex.getProjectGroup(), null);
	}
	
	public static RestoreProjectResult unknownPriceList(UnknownPriceListException ex)
	{
		return new RestoreProjectResult(RestoreProjectStatus.UnknownPriceList, null, ex.getPriceList());
	}
	
	static final class GDCFactory
	{
		public RestoreProjectStatus status;
		public Optional<String> projectGroup;
		public Optional<String> priceList;
		
		RestoreProjectResult createInstance()
		{
			return new RestoreProjectResult(this.status, this.projectGroup, this.priceList);
		}
	}
}
