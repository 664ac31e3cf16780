/*
 * Project store exception that reports an unknown price list and keeps its name for callers to
 * read.
 */
package egr.eai.project.store;

public class UnknownPriceListException extends ProjectStoreException {
	private static final long serialVersionUID = -7824993490122448659L;
	private final String m_priceList;
	
	public UnknownPriceListException( final String priceList ) {
		// The name is put into the "%s" of the message and also stored in m_priceList.
		super( "unknown price list '%s'", priceList );
		m_priceList = priceList;
	}
	
	public final String getPriceList() { return m_priceList; }
}
