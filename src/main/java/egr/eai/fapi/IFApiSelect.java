package egr.eai.fapi;

import java.util.List;

/**
 * Interface for selection control.
 * This is subinterface of interface {@link IFApiShell}.
 */
public interface IFApiSelect
{
	/**
	 * Select one object or clear selection (if name is empty string).
	 *
	 * @param name Object name (id).
	 */
	public void singleSelect(String name) throws FApiException, FApiShellException;

	/**
	 * Select multiple objects.
	 *
	 * @param names List of object names.
	 */
	public void multipleSelect(List<String> names) throws FApiException, FApiShellException;

	/**
	 * Toggle object's selection.
	 *
	 * @param name Object name (id).
	 */
	public void incSelect(String name) throws FApiException, FApiShellException;

	/**
	 * Get primary selection.
	 *
	 * @return String Name of current selection (can be empty string).
	 */
	public String getPrimary() throws FApiException, FApiShellException;

	/**
	 * Map object id to primary selection.
	 *
	 * @param name Design object id.
	 * @param type Mode type (one of {@link ModeType} constants).
	 * @return String Primary selection, empty if not applicable.
	 */
	public String getSelectable(String name, ModeType type) throws FApiException, FApiShellException;
    
}
