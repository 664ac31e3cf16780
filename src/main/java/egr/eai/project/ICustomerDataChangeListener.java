package egr.eai.project;

/**
 * The callback has no arguments. Listeners must read the changed data themselves.
 */
public interface ICustomerDataChangeListener
{
	/**
	 * Called when the respective data set is changed.
	 */
	public void customerDataChanged();
}
