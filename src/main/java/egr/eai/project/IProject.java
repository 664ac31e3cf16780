package egr.eai.project;

import egr.eai.basket.BasketSaveOptions;
import egr.eai.basket.IBasket;
import egr.eai.dsr.IPackageManager;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.ReadOnlyPropertyException;
import egr.eai.fw.ISession;
import egr.eai.fw.IStartupConfig;
import egr.eai.fw.fscache.FileCacheException;
import egr.eai.fw.image.ImageFactoryNotSupportedException;
import egr.eai.ofml.IOFMLManager;
import egr.eai.product.catalog.ICatalogManager;
import egr.eai.project.store.LockStatus;
import egr.eai.types.Property;
import egr.epr.LanguageTag;
import egr.generic.FileFormatException;
import egr.generic.LanguageList;
import egr.generic.ObjectKey;
import egr.generic.Pair;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

/**
 * Represents a project.
 */
public interface IProject extends IProjectData
{
	/**
	 * The URI of the project file loaded. May be <code>null</code> if this is a new (unsaved) project.
	 */
	@Override
	public URI getURI();

	/**
	 * Gets the client session this project belongs to.
	 */
	public ISession getSession();

	/**
	 * This key identifies the project in IProjectManager.getProject and tryGetProject, and in
	 * every IProjectListener callback. Listeners receive only the key, not the project. To reach
	 * the project they look it up through the manager. tryGetProject returns null when the key is
	 * not found, while getProject throws ArgumentException instead. Code that keeps a key after
	 * the project is closed should therefore use tryGetProject and handle null.
	 */
	public ObjectKey getProjectKey();

	/**
	 * Creates a new update transaction for the project data and {@link IProjectSettings}. Set changed data
	 * accordingly and commit your changes to apply them to this project.
	 */
	public IUpdateProjectDataTransaction newUpdateTransaction();

	/**
	 * Gets the path to the file this project was loaded from. May be <code>null</code> if this is a new (unsaved)
	 * project.
	 */
	public Path getPath();

	/**
	 * @return The current edit language code.
	 * @deprecated Use the {@link #getLanguages()} method.
	 */
	@Deprecated
	public String getLanguage();

	/**
	 * @return The list of the user-defined quote languages. To get the languages to process, use method {@link
	 *             IProject#getEffectiveLanguages()}.
	 */
	public List<LanguageTag> getLanguages();

	/**
	 * Changes the user-defined quote languages (see {@link #getLanguages()}).
	 *
	 * @param languages  The list of quote languages to be defined.
	 */
	public void setLanguages(List<LanguageTag> languages);

	/**
	 * @return The list of the quote languages to be processed (see {@link #getLanguages()}).
	 */
	public LanguageList getEffectiveLanguages();

	/**
	 * Indicates if the project is already closed.
	 */
	public boolean isClosed();

	/**
	 * Indicates if the project is read-only.
	 */
	public boolean isReadOnly();

	/**
	 * Indicates if the project or parts of it are changed and need to be saved.
	 */
	public boolean isChanged();

	/**
	 * Indicates if auto save functionality is disabled for this project.
	 */
	public boolean isAutoSaveDisabled();

	/**
	 * Sets the project group and whether the project is a group project.
	 * @param projectGroup			project group
	 * @param isGroupProject		is this a group project or not
	 */
	public void setProjectGroup(String projectGroup, boolean isGroupProject);

	/**
	 * Sets the project id
	 */
	public void setProjectId(UUID id);

	/**
	 * Sets project version number
	 */
	public void setProjectVersion(int versionNumber);

	/**
	 * Sets the project uri
	 */
	public void setURI(URI uri);

	/**
	 * Sets the global price list of the project.
	 */
	public void setPriceList(String priceList);

	/**
	 * Sets this project's state (see {@link #getProjectState()}).
	 */
	public void setProjectState(ProjectState state)
		throws ReadOnlyPropertyException;

	/**
	 * Returns the startup configuration of this project.
	 */
	public IStartupConfig getStartupConfig();

	/**
	 * Gets the package manager of this project.
	 */
	public IPackageManager getPackageManager();

	/**
	 * Gets the catalog manager of this project.
	 */
	public ICatalogManager getCatalogManager();

	/**
	 * Gets the OFML manager of this project.
	 */
	public IOFMLManager getOFMLManager();

	/**
	 * Gets the basket of this project.
	 */
	public IBasket getBasket();

	/**
	 * Activates this project. If another project is active prior to this function call, it becomes inactive.
	 */
	public void activate();

	/**
	 * Closes and removes this project from the manager.
	 */
	public void close();

	/**
	 * Saves this project to its last location.
	 *
	 * @param options  Optional flags to control the project save behavior. May be <code>null</code>.
	 */
	public void save(BasketSaveOptions options)
		throws ArgumentException, FileCacheException, ProjectException;

	/**
	 * Saves this project to a new location.
	 *
	 * @param saveAsPath  The project file to save this project to.
	 * @param options     Optional flags to control the project save behavior. May be <code>null</code>.
	 */
	public void saveAs(Path saveAsPath, BasketSaveOptions options)
		throws ArgumentException, FileCacheException, ProjectException;

	/**
	 * If anything unsaved, reloads it from disk.
	 */
	public void revertToSaved();

	/**
	 * Adds an image to the handled persistent object management, even if not required by an item (yet).
	 */
	public URI addImageFile(Path imagePath)
		throws ImageFactoryNotSupportedException, IOException, FileCacheException;

	/**
	 * Puts a new persistent URI into map.
	 *
	 * @param key        The URI's string key.
	 * @param uri        The URI to add.
	 * @param overwrite  Indicates if an existing URI should be replaced.
	 */
	public boolean addPersistentObjectURI(String key, URI uri, boolean overwrite)
		throws ArgumentException, FileCacheException;

	/**
	 * Gets the persistent URI mapped by a given key.
	 *
	 * @param key  The URI's string key of the object requested.
	 */
	public URI getPersistentObjectURI(String key);

	/**
	 * Removes the URI-mapping for a given key.
	 *
	 * @param key    The URI's string key of the object requested.
	 */
	public boolean removePersistentObjectURI(String key);

	/**
	 * Gets the data of an image.
	 *
	 * @param uri  The persistent URI of the image requested.
	 * @param out  The optional output stream to which the image shall be written.
	 */
	public Pair<List<Property>, byte[]> getImageData(URI uri, OutputStream out)
		throws FileCacheException;

	/**
	 * Opens the archive at pePath. The caller owns the returned container and must close it,
	 * because it is Closeable. FileFormatException is declared for malformed content, IOException
	 * for read failures and FileCacheException for file cache failures. The container's
	 * getGeometry and getScene return cache URIs, not paths inside the archive. importResources is
	 * the step that puts the archive's file resources into the file cache, so those URIs refer to
	 * the cache. getOBXStream may only be used when hasOBX reports true.
	 */
	public IPEContainer loadPEContainer(Path pePath)
		throws FileCacheException, FileFormatException, IOException;

	/**
	 * Manually sets the lock id.
	 *
	 * @param lockId  The lockId.
	 */
	public void setLockId(UUID lockId);

	/**
	 * Returns the lock Id of the project.
	 *
	 * @return The lock Id.
	 */
	public UUID getLockId();

	/**
	 * Returns the lock status.
	 *
	 * @return The lock status.
	 */
	public LockStatus getLockStatus();

	/**
	 * Returns whether a project is locked.
	 * @return True, if project is locked; False, otherwise.
	 */
	public boolean isLocked();
}
