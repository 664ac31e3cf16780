/*
 * Per-session context identified by a UUID. It links the session to its application, startup
 * configuration, locale, time zone, data domain, logging, event dispatcher and typed session
 * properties. Idle and timer callouts are registered here, and each registration returns an
 * ObjectKey that the matching remove method takes. The session also hands out services by class,
 * the project manager, basket configuration and cached-object lookups. Files enter the cache
 * either in one step with importFile, which yields a URI, or through an ICacheImporter prepared
 * for a file or a generated image.
 */
package egr.eai.fw;

import egr.eai.basket.IStandardBasketConfig;
import egr.eai.dsr.DataRegistrationException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.LocaleInitializationException;
import egr.eai.fw.auth.UserInformation;
import egr.eai.fw.fscache.FileCacheIOException;
import egr.eai.fw.image.IImageFactory;
import egr.eai.fw.image.ImageFactoryNotSupportedException;
import egr.eai.gf.IUnitFormatter;
import egr.eai.ofml.OFMLRuntime;
import egr.eai.project.IProjectManager;
import egr.eai.server.ServerBase;
import egr.generic.FileFormatException;
import egr.generic.Flags;
import egr.generic.ObjectKey;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.time.Duration;
import java.time.ZoneId;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public interface ISession
{
    UUID getSessionId();
    IApplication getApplication();
    IStartupConfig getSessionStartupConfig();
    /**
     * One overload takes a fallback string; the other returns an Optional.
     */
    String getStartupProperty(final String name, final String defaultValue);
    Optional<String> getStartupProperty(final String name);
    ILocale getLocale();
    ZoneId getTimeZone();
    String getDataDomain();
    ILogHandler getLogHandler();
    boolean isInteractiveSession();
    IEventDispatcher getEventDispatcher();
    /**
     * Property values are described by an IPropertyDef per name, and setSessionProperty declares
     * ArgumentException, so a value can be refused.
     */
    IPropertyDef<?> getSessionPropertyDefinition(final String name);
    Object getSessionProperty(final String name);
    void setSessionProperty(final String name, final Object value) throws ArgumentException;
    IUnitFormatter getUnitFormatter();
    /**
     * Keep the returned key, because removeIdleCallout needs it to unregister.
     */
    ObjectKey registerIdleCallout(final IIdleCallout callout);
    void removeIdleCallout(final ObjectKey key);
    /**
     * The period is given as a Duration and tagged with a module name; the returned key goes to
     * removeTimerCallout.
     */
    ObjectKey registerTimerCallout(final ITimerCallout callout, Duration period, final String moduleName);
    void removeTimerCallout(final ObjectKey key);
    Path getTmpDir();
    /**
     * Not every session provides an image factory, so callers must handle
     * ImageFactoryNotSupportedException.
     */
    IImageFactory getImageFactory() throws ImageFactoryNotSupportedException;

    /**
     *  サービスを取得する
     *
     *  @param <T>      サービスクラスの型
     *  @param type     サービスを示す型情報
     *  @return 指定されたサービスクラスのインスタンス
     *  @throws ServiceNotSupportedException サービスがサポートされていない場合
     */
    <T extends IService> T getSessionService(Class<T> type) throws ServiceNotSupportedException;
    
    <T extends IService> T tryGetSessionService(Class<T> type);

    OFMLRuntime selectSupportedRuntime(final Flags<OFMLRuntime> runtimes);

    IStandardBasketConfig getBasketConfiguration();

    /**
     * Built from a profile name and a set of package group ids; it can fail on the startup file,
     * locale setup or data registration.
     */
    IStartupConfig getStartupConfig(final String profile, final Set<UUID> packageGroups)
            throws StartupFileException, LocaleInitializationException, DataRegistrationException;
    boolean isKnownStartupConfig(final IStartupConfig config);
    
    IProjectManager getProjectManager();

    /**
     * Cached objects are keyed by URI, and getCachedObjectURL also takes the publishing server.
     */
    boolean isKnownObjectURI(final URI uri);
    URI getCachedObjectURL(final URI uri, final ServerBase publisher);
    Map<String, String> getCachedObjectAttributes(final URI uri);

    /**
     * importFile declares ServiceNotSupportedException and FileCacheIOException, which the two
     * prepare methods do not declare.
     */
    URI importFile(final Path path, final Map<String, String> attrs) throws ArgumentException, FileFormatException, IOException, ServiceNotSupportedException, FileCacheIOException;
    ICacheImporter prepareFileImport(final Path path, final Map<String, String> attrs) throws ArgumentException, FileFormatException, IOException;
    ICacheImporter prepareGeneratedImageImport(final Path path, final Map<String, String> attrs) throws ArgumentException, FileFormatException, IOException;
   
    UserInformation getUserInformation();
}
