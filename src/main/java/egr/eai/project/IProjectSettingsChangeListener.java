package egr.eai.project;

/**
 * The callback has no arguments. Listeners must read the settings again to see what changed.
 */
public interface IProjectSettingsChangeListener
{
	/**
	 * Called when the respective data set is changed.
	 */
	public void projectSettingsChanged();
}
