/*
 * Decides whether named features are enabled, combining an application property check with a
 * license check and caching each answer. newInstance builds the set and initializes it, loading
 * the license manager unless licenses are ignored and reading the EAI and application versions. It
 * returns a disposable reference whose dispose releases every license lock the set took.
 * addFeature registers features with flags merged from the set's own, and isFeatureEnabled
 * evaluates a feature on first query. A name never added is resolved from the application property
 * of that name: "true" or "false" fix the result, and any other value is taken as a license
 * feature name checked against the application version. Public methods are synchronized and fail
 * once the set is disposed.
 */
package egr.eai.fw.app;

import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.fw.FeatureSetFlag;
import egr.eai.fw.IApplication;
import egr.eai.fw.IFeatureSet;
import egr.eai.fw.ILogger;
import egr.eai.fw.licensing.ILicenseManager;
import egr.eai.fw.licensing.LicAttribute;
import egr.eai.fw.licensing.LicenseManagementException;
import egr.eai.fw.licensing.LicenseManagerCommunicationException;
import egr.eai.types.Version;
import egr.eai.util.Funcs;
import egr.eai.util.Logger;
import egr.generic.DispRef;
import egr.generic.Flags;
import egr.generic.NullArgumentException;
import egr.generic.ObjectDisposedException;
import egr.generic.Strings;
import egr.generic.io.StreamCharacterIterator;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Provides a set of application/tool-specific features. This class
 * makes it is easy to implement such feature set.
 */
final public class FeatureSet implements IFeatureSet
{
    //
    // Nested types
    //

    private static final class Feature
    {
        final String name;
        /**
         * Empty when licenses are ignored for this feature; otherwise defaults to the feature
         * name.
         */
        final String licFeatureName;
        /**
         * Empty when application properties are ignored; otherwise defaults to the feature name.
         */
        final String appPropName;
        /**
         * The set's flags merged with those given for this feature.
         */
        final Flags<FeatureSetFlag> flags;

        /**
         * Once true, enabled is returned as is, without consulting properties or the license
         * manager again.
         */
        boolean checked;
        boolean enabled;

        Feature(String name, String licFeatureName, String appPropName, Flags<FeatureSetFlag> flags)
        {
            assert name != null
                && licFeatureName != null
                && appPropName != null
                && flags != null;
            this.name = name;
            this.licFeatureName = licFeatureName;
            this.appPropName = appPropName;
            this.flags = flags;
        }
    }

    // 
    // Static methods
    //

    public static DispRef<FeatureSet> newInstance(IApplication app, Flags<FeatureSetFlag> flags)
        throws LicenseManagementException
    {
        // If initialize throws, no reference is returned, so the caller has nothing to dispose.
        final FeatureSet featureSet = new FeatureSet(app, flags);
        featureSet.initialize();

        return new DispRef<FeatureSet>(featureSet)
        {
            public void dispose()
            {
                // Releases all license locks and makes every later public call throw
                // ObjectDisposedException.
                featureSet.dispose();
            }
        };
    }

    //
    // Members
    //

    private final IApplication m_app;
    private final Flags<FeatureSetFlag> m_flags;
    private boolean m_disposed;
    /**
     * Set once getProperties reports no support, so later unknown names skip that call.
     */
    private boolean m_noAppProps;

    /**
     * Stays null when the set ignores licenses; it is only used after a license has actually been
     * locked.
     */
    private ILicenseManager m_licMng;
    /**
     * Version.NULL until initialize and whenever the version resource cannot be read, which makes
     * license checks using it fail.
     */
    private Version m_eaiVersion;
    private Version m_appVersion;

    private final HashMap<String, Feature> m_features;
    /**
     * Unknown names already logged, so each is reported only once although its lookup repeats.
     */
    private final HashSet<String> m_unknownFeatures;
    /**
     * License feature name mapped to the lock id from lockFeature; features sharing a license name
     * share one lock, released only in dispose.
     */
    private final HashMap<String, UUID> m_lockedLicFeatures;

    //
    // Ctors
    //

    private FeatureSet(IApplication app, Flags<FeatureSetFlag> flags)
    {
        if (app == null)
            throw new NullArgumentException("app");
        if (flags == null)
            throw new NullArgumentException("flags");

        m_eaiVersion = Version.NULL;
        m_appVersion = Version.NULL;

        m_features = new HashMap<>();
        m_unknownFeatures = new HashSet<>();
        m_lockedLicFeatures = new HashMap<>();

        m_app = app;
        m_flags = flags;
    }

    private void initialize() throws LicenseManagementException
    {
        if (!m_flags.isSet(FeatureSetFlag.IgnoreLicenses))
        {
            m_licMng = m_app.getLicenseManager();
        }
        m_eaiVersion = getEAIVersion();
        m_appVersion = m_app.getVersion();
    }

    //
    // Internal methods
    //

    synchronized void dispose()
    {
        if (m_disposed)
            return;
        // Set first, so a second dispose returns without releasing the locks again.
        m_disposed = true;

        for (UUID lockId : m_lockedLicFeatures.values())
        {
            try
            {
                // A failed release is logged and the loop continues with the remaining locks.
                m_licMng.releaseFeature(lockId);
            }
            catch (LicenseManagerCommunicationException ex)
            {
                log().errp(ex, "failed to communicate with license manager");
            }
        }
    }

    //
    // IFeatureSet
    //

    /* (non-Javadoc)
     * @see egr.eai.fw.IFeatureSet#addFeature(java.lang.String, java.lang.String, java.lang.String, egr.generic.Flags)
     */
    public synchronized void addFeature(String name, String licFeatureName, String appPropName, Flags<FeatureSetFlag> flags)
        throws ArgumentException
    {
        checkDisposed();
        if (name == null)
            throw new NullArgumentException("name");
        if (name.isEmpty())
            throw new IllegalArgumentException("name: must not be empty");

        // Set-level flags apply to every feature; for example, a set created with IgnoreLicenses
        // never locks licenses for any feature.
        flags = m_flags.or(flags);

        if (flags.isSet(FeatureSetFlag.IgnoreLicenses))
        {
            // Example: with no flags, name "x" and null names give license name "x" and property
            // name "x".
            licFeatureName = "";
        }
        else if (Strings.gIsNullOrEmpty(licFeatureName))
        {
            licFeatureName = name;
        }

        if (flags.isSet(FeatureSetFlag.IgnoreApplicationProperties))
        {
            appPropName = "";
        }
        else if (Strings.gIsNullOrEmpty(appPropName))
        {
            appPropName = name;
        }

        // Checked after the names are normalized; a duplicate throws and the existing feature is
        // kept.
        if (m_features.containsKey(name))
            throw new ArgumentException("name", "feature name already exists");

        final Feature feature = new Feature(name, licFeatureName, appPropName, flags);
        m_features.put(name, feature);
    }

    /* (non-Javadoc)
     * @see egr.eai.fw.IFeatureSet#isFeatureEnabled(java.lang.String)
     */
    public synchronized boolean isFeatureEnabled(String name)
    {
        checkDisposed();
        if (name == null)
            throw new NullArgumentException("name");
        if (name.isEmpty())
            throw new IllegalArgumentException("name: must not be empty");

        // Registered features use their cached result; other names are resolved and, when a
        // property decides them, cached.
        final Feature feature = m_features.get(name);
        if (feature != null)
            return checkFeature(feature);
        return checkFeature(name);
    }

    //
    // Private methods
    //

    private ILogger log()
    {
        return Logger.get(m_app, LOG_FACILITY.get());
    }

    private void checkDisposed()
    {
        if (m_disposed)
            throw new ObjectDisposedException(this);
    }

    private Version getEAIVersion()
    {
        // Any failure to find or parse the version yields Version.NULL, which disables license
        // checks that use the EAI version.
        // On the class path the classes stand in the unnamed module, which has no layer and reads
        // its resources through the class loader.
        final Module self = getClass().getModule();
        // In a named module the egr.eai module is looked up in this module's layer; otherwise this
        // unnamed module is used.
        final Optional<Module> module = self.isNamed() ? self.getLayer().findModule("egr.eai") : Optional.of(self);
        if (module.isEmpty())
        {
            log().debug("EAI module (egr.eai) not found");
            return Version.NULL;
        }

        final String resourceName = "/egr/eai/version";
        try
        {
            final InputStream versionStream = module.get().getResourceAsStream(resourceName);
            if (versionStream == null)
            {
                log().debug("resource not found: %s", resourceName);
                return Version.NULL;
            }
            return Version.parse(new StreamCharacterIterator(new InputStreamReader(versionStream)));
        }
        catch (IOException | UncheckedIOException ex)
        {
            log().debug(ex, "failed to read resource '%s'", resourceName);
            return Version.NULL;
        }
        catch (ParseException ex)
        {
            log().debug("resource '%s' contains invalid version number", resourceName);
            return Version.NULL;
        }
    }

    private boolean checkFeature(Feature feature)
    {
        if (!feature.checked)
        {
            final Flags<FeatureSetFlag> flags = feature.flags;
            // The && short-circuits, so no license is locked when the property check fails; the
            // result, even false, is cached for good.
            feature.enabled = checkApplicationProperty(feature.appPropName, flags)
                           && checkLicense(feature.licFeatureName, flags);
            feature.checked = true;
        }
        return feature.enabled;
    }

    private boolean checkFeature(String name)
    {
        // Nothing is cached here, so each call returns false, but the name is logged once.
        if (m_flags.isSet(FeatureSetFlag.IgnoreApplicationProperties))
        {
            if (m_unknownFeatures.add(name))
            {
                log().info(
                    "unknown feature '%s' considered disabled (application properties are ignored)",
                    name);
            }
            return false;
        }

        String propValue;

        if (m_noAppProps)
        {
            propValue = "";
        }
        else
        {
            try
            {
                propValue = m_app.getProperties().getProperty(name, "");
            }
            catch (OperationNotSupportedException ex)
            {
                m_noAppProps = true;
                propValue = "";
            }
        }

        // An empty or missing property is not cached, so a property set later takes effect on the
        // next query.
        if (propValue.isEmpty())
        {
            if (m_unknownFeatures.add(name))
            {
                log().info(
                    "unknown feature '%s' considered disabled%s",
                    name, m_noAppProps ? " (no support for application properties)" : "");
            }
            return false;
        }

        boolean enabled;
        Flags<FeatureSetFlag> flags;
        String licFeatureName = "";

        // Example: "true" enables without a license, "false" disables, and "featX" locks license
        // feature "featX" against the application version.
        switch (propValue)
        {
            case "true":
                flags = m_flags.set(FeatureSetFlag.IgnoreLicenses);
                enabled = true;
                break;
            case "false":
                flags = m_flags.set(FeatureSetFlag.IgnoreLicenses);
                enabled = false;
                break;
            default:
                licFeatureName = propValue;
                flags = m_flags.set(FeatureSetFlag.UseAppVersion);
                enabled = checkLicense(licFeatureName, flags);
                break;
        }

        // The property name is the feature name itself, and the cached entry answers later queries
        // through checkFeature(Feature).
        final Feature feature = new Feature(name, licFeatureName, name, flags);
        feature.checked = true;
        feature.enabled = enabled;
        // The caller found no entry for this name, so a replaced value would break that rule.
        if (m_features.put(name, feature) != null)
            throw new AssertionError();
        return enabled;
    }

    private boolean checkApplicationProperty(String propName, Flags<FeatureSetFlag> flags)
    {
        if (flags.isSet(FeatureSetFlag.IgnoreApplicationProperties))
            return true;

        // With ApplicationPropertyRequired the property must be true; otherwise the feature passes
        // unless the property is explicitly false.
        if (flags.isSet(FeatureSetFlag.ApplicationPropertyRequired))
            return Funcs.isPropertyTrue(m_app, propName);
        return !Funcs.isPropertyFalse(m_app, propName);
    }

    private boolean checkLicense(String licFeatureName, Flags<FeatureSetFlag> flags)
    {
        if (flags.isSet(FeatureSetFlag.IgnoreLicenses))
            return true;

        // An already locked license counts as granted without contacting the manager again.
        if (m_lockedLicFeatures.containsKey(licFeatureName))
            return true;

        final boolean useAppVersion = flags.isSet(FeatureSetFlag.UseAppVersion);
        // UseAppVersion picks the application version; otherwise the EAI version read at
        // initialize is used.
        final Version appVer = (useAppVersion) ? m_appVersion : m_eaiVersion;
        if (appVer.isNull())
        {
            log().debug("%s version is null", useAppVersion ? "application" : "EAI");
            return false;
        }

        UUID lockId;
        try
        {
            final List<LicAttribute> licParams = Collections.emptyList();
            // Requests the license with no attributes; the first element of the result is the lock
            // id, and null means no license was granted.
            lockId = m_licMng.lockFeature(licFeatureName, appVer, licParams).getFirst();
        }
        catch (ArgumentException ex)
        {
            log().debug(ex);
            return false;
        }
        catch (LicenseManagerCommunicationException ex)
        {
            log().errp(ex, "failed to communicate with license manager: %s");
            return false;
        }
        if (lockId == null)
        {
            log().info("no license for feature '%s'", licFeatureName);
            return false;
        }

        // The earlier containsKey check means the put never replaces an entry.
        if (m_lockedLicFeatures.put(licFeatureName, lockId) != null)
            throw new AssertionError();
        return true;
    }
}
