/*
 * Thrown when a catalog profile lookup fails, as IPackageManager.getCatalogProfile declares.
 */
package egr.eai.dsr;

public class CatalogProfileNotFoundException extends DataRegistrationException {

	private static final long serialVersionUID = 5647738642828526734L;

	public CatalogProfileNotFoundException(String msg, Object... args) {
		super(msg, args);
	}
}
