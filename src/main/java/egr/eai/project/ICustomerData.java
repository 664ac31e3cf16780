package egr.eai.project;

import egr.eai.exceptions.ReadOnlyPropertyException;

/**
 * Holds only the customer number. Changes are announced through ICustomerDataChangeListener, which
 * is told nothing about what changed.
 */
public interface ICustomerData
{
	public boolean isEditable();

	/**
	 * Adds a listener that is notified on changes.
	 *
	 * @throws UnsupportedOperationException  Thrown if the event listener functionality isn't implemented (or isn't
	 *                                        used).
	 */
	public void addChangeListener(ICustomerDataChangeListener changeListener);

	/**
	 * Removes a registered event listener.
	 */
	public void removeChangeListener(ICustomerDataChangeListener changeListener);

	/**
	 * May throw ReadOnlyPropertyException; check isEditable first.
	 */
	public void setCustomerNumber(String customerNumber) throws ReadOnlyPropertyException;

	public String getCustomerNumber();
}
