package egr.eai.project;

import java.net.URI;
import java.time.Instant;
import java.util.UUID;

/**
 * Provides read-only access to the descriptive properties of a project.
 */
public interface IProjectData
{
	/**
	 * The project group of this project.
	 */
	public String getProjectGroup();

	/**
	 * The project id, or <code>null</code> if there isn't any.
	 */
	public UUID getProjectId();

	/**
	 * The version number of the project file.
	 */
	public int getProjectVersion();

	/**
	 * The URI of the project file loaded. May be <code>null</code> if this is a new (unsaved) project.
	 */
	public URI getURI();

	/**
	 * The project's creation date.
	 */
	public Instant getCreateDate();

	/**
	 * The date the project has last been modified.
	 */
	public Instant getLastModifiedDate();

	/**
	 * The price list of the project.
	 */
	public String getPriceList();

	/**
	 * The project state of this project.
	 */
	public ProjectState getProjectState();

	/**
	 * Returns the settings of this project.
	 */
	public IProjectSettings getProjectSettings();
}
