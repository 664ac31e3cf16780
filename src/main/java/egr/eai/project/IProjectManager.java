package egr.eai.project;

import egr.eai.exceptions.ArgumentException;
import egr.eai.fw.IStartupConfig;
import egr.eai.gf.IGFPlanningContext;
import egr.generic.ObjectKey;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;

/**
 * getCurrentProject throws IllegalStateException when no project is active; use
 * tryGetCurrentProject to get null instead. The same split applies to getProject, which throws
 * ArgumentException, and tryGetProject, which returns null. Suspending is two-phase:
 * prepareSuspend returns, for each project key, the startup config needed to reload it. After
 * that, either finishSuspend or suspendFailed is called. resume takes that same map, and
 * finishResume completes it. Only one auto save handler is kept; setting a new one replaces the
 * old.
 */
public interface IProjectManager
{
	/**
	 * Planning context in which the project is worked on.
	 */
	public void setPlanningContext(IGFPlanningContext planningContext);

	/**
	 * Projects loaded so far.
	 */
	public Collection<IProject> getProjects();

	/**
	 * Gets the project for the given key.
	 * @param key			project key
	 * @return				the project
	 */
	public IProject getProject(ObjectKey key)
		throws ArgumentException;

	/**
	 * Tries to get specified project. Returns <code>null</code> if not found.
	 */
	public IProject tryGetProject(ObjectKey key);

	/**
	 * Gets the current project object.
	 *
	 * @throws IllegalStateException  Thrown if there is no active project.
	 */
	public IProject getCurrentProject()
		throws IllegalStateException;

	/**
	 * Gets the current project object or <code>null</code> if no active project.
	 */
	public IProject tryGetCurrentProject();

	/**
	 * Creates a new project. It is a shortcut of {@link IProjectManager#newProject(boolean)} with parameter value
	 * <code>initializeDefaults</code> set to <code>true</code>.
	 */
	public default IProject newProject()
		throws ProjectInitializationException
	{
		// Passes initializeDefaults as true; call newProject(false) to set a project up empty.
		return newProject(true);
	}

	/**
	 * Creates a new project.
	 *
	 * @param initializeDefaults  Indicates if the project shall be initialized with default values or set up empty.
	 */
	public IProject newProject(boolean initializeDefaults)
		throws ProjectInitializationException;

	/**
	 * Opens a project file. It is a shortcut of {@link IProjectManager#openProject(Path, boolean)} with
	 * <code>true</code> as second argument.
	 *
	 * @param projectPath  Project file containing the project to be opened.
	 */
	public default IProject openProject(Path projectPath)
		throws ProjectInitializationException,
		ProjectFileNotFoundException, InvalidProjectFileException,
		ProjectFileIOException,
		ProjectCacheIOException
	{
		// Always passes runMode as true; call the two-argument form to choose otherwise.
		return openProject(projectPath, true);
	}

	/**
	 * Opens a project file.
	 *
	 * @param projectPath  Project file containing the project to be opened.
	 */
	public IProject openProject(Path projectPath, boolean runMode)
		throws ProjectInitializationException,
		ProjectFileNotFoundException, InvalidProjectFileException,
		ProjectFileIOException,
		ProjectCacheIOException;

	/**
	 * Creates an empty project.
	 *
	 * @param startupConfig  The startup configuration for the new project.
	 */
	public IProject createEmptyProject(IStartupConfig startupConfig)
		throws ProjectInitializationException;

	/**
	 * Loads a project.
	 *
	 * @param startupConfig  The startup configuration for the project.
	 * @param path           The project file to be loaded.
	 */
	public IProject loadProject(IStartupConfig startupConfig, Path path)
		throws ProjectInitializationException,
		ProjectFileNotFoundException, InvalidProjectFileException,
		ProjectFileIOException,
		ProjectCacheIOException;

	/**
	 * Sets the given project as current.
	 *
	 * @param project  The project to become current.
	 */
	public void setCurrentProject(IProject project);

	/**
	 * Replaces the current project.
	 *
	 * @param replacement  New current project
	 *
	 * @return The replaced project
	 */
	public IProject replaceCurrentProject(IProject replacement);

	/**
	 * Sets the project suffix string.
	 */
	public void setProjectSuffix(String projectSuffix);

	/**
	 * Gets the project suffix string.
	 */
	public String getProjectSuffix();

	/**
	 * Adds a {@link IProjectListener} to be called on project events.
	 */
	public void addListener(IProjectListener listener);

	/**
	 * Removes {@link IProjectListener} listeners.
	 */
	public void removeListener(IProjectListener listener);

	/**
	 * Gets the save configuration.
	 */
	public ISaveConfig getSaveConfig();

	/**
	 * Sets the handler to be called on auto save.
	 *
	 * @param autoSaveHandler  Handler routine to be called on auto save.
	 */
	public void setAutoSaveHandler(IAutoSaveHandler autoSaveHandler);

	/**
	 * Gets the handler to be called on auto save.
	 */
	public IAutoSaveHandler getAutoSaveHandler();

	/**
	 * Sets whether the catalog data is always saved in fml and env format, too.
	 */
	public void setAlwaysSavingFmlAndEnv(boolean alwaysSaving);

	/**
	 * Is it set that fml and env files are always saved?
	 */
	public boolean isAlwaysSavingFmlAndEnv();

	/**
	 * Prepares the projects for suspending.
	 *
	 * @param suspendPath  Suspend location.
	 *
	 * @return For each project key the startup config to reload that project.
	 */
	public Map<ObjectKey, IStartupConfig> prepareSuspend(Path suspendPath)
		throws ProjectCacheIOException, InconsistentProjectStateException;

	/**
	 * Finishes suspending.
	 */
	public void finishSuspend();

	/**
	 * Cancels the suspending.
	 */
	public void suspendFailed();

	/**
	 * Resumes suspended projects.
	 *
	 * @param startupConfigs  For each project key the startup config to reload that project.
	 */
	public void resume(Map<ObjectKey, IStartupConfig> startupConfigs, Path protectProjectsPath)
		throws ProjectInitializationException, InvalidProjectFileException, ProjectCacheIOException;

	/**
	 * Finishes resuming.
	 */
	public void finishResume(Path storagePath);
}
