package egr.eai.project;

/**
 * Installed through IProjectManager.setAutoSaveHandler. It reports its outcome as an
 * AutoSaveResult and does not throw.
 */
public interface IAutoSaveHandler
{
	/**
	 * Performs the save.
	 *
	 * @param silent  Indicates if this save action shall be performed without any report to the user (no UI).
	 */
	public AutoSaveResult autoSave(boolean silent);
}
