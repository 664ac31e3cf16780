/*
 * Reads the application's startup file, pulling out a time zone, a package pool directory and a
 * project-store section, and hands every other entry and section to StartupFile. The constructor
 * loads the file right away, so the getters report loaded values as soon as construction returns.
 * During loading the base class calls back into newEntryImpl for entries and newSection for
 * section headers, and calls finishedLoading at the end. The project-store section gathers an OBK
 * root, a database URI and extra properties, and is checked and frozen only when loading
 * succeeded; getters return null for anything the file did not set.
 */
package egr.eaisvr;

import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.fw.StartupFileException;
import egr.eai.fw.app.StartupFile;
import egr.eai.project.store.IProjectStoreConfigParams;
import egr.eai.util.Logger;
import egr.eai.util.MsgStr;
import egr.eai.util.Notification;
import egr.eai.util.Translator;
import egr.generic.ConfigFile;
import egr.generic.Pair;
import egr.generic.SortedArrayMap;
import egr.generic.io.Paths;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystems;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Map;

final class ApplicationStartupFile extends StartupFile
{
    /**
     * Set by the time-zone entry; a later entry silently replaces an earlier one.
     */
    private ZoneId m_timeZone;
    /**
     * Set by the package pool entry; an empty value leaves it untouched, and a repeated entry
     * replaces it after logging a warning.
     */
    private Path m_pkgPoolDir;
    /**
     * Created on the first project-store header and reused for any later header with that name, so
     * their entries merge into one object.
     */
    private ProjectStoreSection m_projectStoreSection;

    /*****************************************************************************
     * API to Application
     *****************************************************************************/

    ApplicationStartupFile(IApplication app, Path etcDir, Path file)
        throws StartupFileException
    {
        super(app, etcDir);
        // Loading runs after super has returned, so the parse callbacks below can already write
        // this object's fields.
        this.loadStartupFile(file);
    }

    /** Returns the location of the package pool directory, or null if not configured. */
    public Path getPackagePoolDirectory()
    {
        return m_pkgPoolDir;
    }

    /**
     * Returns the time zone configured for this application, or null if not configured.
     */
    ZoneId getTimeZone()
    {
        return m_timeZone;
    }

    /**
     * Returns the application's project store configuration parameters, or null if not configured.
     */
    IProjectStoreConfigParams getProjectStoreConfig()
    {
        return m_projectStoreSection;
    }

    /*****************************************************************************
     * Overrides
     *****************************************************************************/

    @Override
    protected Pair<String,Boolean> newEntryImpl(String entryName, String value)
        throws ConfigFile.FormatException
    {
        // Only two entry names are handled here; any other name falls out of the switch to the
        // base implementation.
        switch (entryName)
        {
        case "app.framework.time_zone":
            try
            {
                // ZoneId.of takes region ids and fixed offsets such as "+02:00"; the id from
                // getId, not the raw text, is what goes into the returned pair.
                final ZoneId zid = ZoneId.of(value);
                m_timeZone = zid;
                return new Pair<>(zid.getId(), Boolean.FALSE);
            }
            catch (DateTimeException e)
            {
                throw new FormatException("invalid or unknown time-zone", e);
            }

        case "app.gf.package_pool":
            try
            {
                // An empty value returns null here and keeps any directory set by an earlier
                // entry.
                if (value.isEmpty())
                {
                    return null;
                }

                // The value becomes an absolute path on the default file system; malformed text
                // raises InvalidPathException, turned into a format error below.
                final Path ppLoc = Paths.gNewAbsolutePath(FileSystems.getDefault(), value);
                if (m_pkgPoolDir != null)
                {
                    final MsgStr msgFmt = i18n("Multiple entries for %1, using last one.");
                    Notification.warning(this.log(), msgFmt.arg("app.gf.package_pool"));
                }
                m_pkgPoolDir = ppLoc;
                return new Pair<>(ppLoc.toString(), Boolean.FALSE);
            }
            catch (InvalidPathException e)
            {
                final MsgStr msgFmt = i18n("Invalid package pool directory: %1").arg(value);
                throw new FormatException(fmtErrMsg(msgFmt.toString()), e);
            }
        }

        return super.newEntryImpl(entryName, value);
    }

    /*****************************************************************************
     * Overrides
     *****************************************************************************/

    @Override
    protected Section newSection(String s) throws FormatException
    {
        // Repeated project-store sections share one instance, so entries accumulate and a later
        // obk or uri value overwrites an earlier one.
        if (s.equals(ProjectStoreSection.NAME))
        {
            ProjectStoreSection sect = m_projectStoreSection;
            if (sect == null)
            {
                sect = new ProjectStoreSection();
                m_projectStoreSection = sect;
            }
            return sect;
        }

        return super.newSection(s);
    }

    @Override
    protected void finishedLoading(boolean ok) throws ConfigFile.FormatException
    {
        super.finishedLoading(ok);
        // Freezing only after a successful load keeps a failed parse from also reporting missing
        // parameters; freeze itself may throw, turning an otherwise good file with an incomplete
        // section into a format error.
        if (ok && m_projectStoreSection != null)
        {
            m_projectStoreSection.freeze();
        }
    }

    /*****************************************************************************
     * Helper Methods
     *****************************************************************************/

    /** Returns this instance's logger. */
    private ILogger log()
    {
        return Logger.get(this.getApplication(), StartupFile.LOG_FACILITY.get());
    }

    /** Builds a message string for the application's default locale. */
    private static MsgStr i18n(String msgFmt)
    {
        // Messages are looked up under StartupFile's class rather than this one.
        return Translator.i18n(StartupFile.class, msgFmt);
    }

    /*****************************************************************************
     * Inner Classes
     *****************************************************************************/

    /**
     * Startup file section class for the section providing the application's project store configuration
     * parameters.
     */
    private final class ProjectStoreSection extends ConfigFile.Section
        implements IProjectStoreConfigParams
    {
        /** Section name. */
        static final String NAME = "project-store";

        /** Project store's OBK root if configured. */
        private Path m_obkRoot;

        /** Project database URI. */
        private URI m_dbURI;

        /** Additional project store configuration properties. */
        private Map<String,String> m_properties = new SortedArrayMap<>();

        /*****************************************************************************
         * API to StartupFile
         *****************************************************************************/

        /**
         * Creates an instance.
         */
        ProjectStoreSection()
        {
            // Entries in this section go through newEntry below rather than the outer file's
            // newEntryImpl.
            super(ProjectStoreSection.NAME);
        }

        /*****************************************************************************
         * API to IProjectStoreConfigParams
         *****************************************************************************/

        @Override
        public Path getOBKRoot()
        {
            return m_obkRoot;
        }

        @Override
        public URI getDatabaseURI()
        {
            return m_dbURI;
        }

        @Override
        public Map<String,String> getProperties()
        {
            // Before freeze this is the live, writable map being filled during parsing; after
            // freeze it is a read-only view.
            return m_properties;
        }

        /*****************************************************************************
         * API to StartupFile
         *****************************************************************************/

        /**
         * Freezes this instance.
         *
         * @throws FormatException if a mandatory property is missing from the configuration
         */
        void freeze() throws FormatException
        {
            // Both the OBK root and the database URI are required; a section missing either is
            // rejected here, at load time, instead of at first use.
            if (m_obkRoot == null)
            {
                throw new FormatException(fmtErrMsg("OBK directory missing in section [%s]", getSectionName()));
            }

            if (m_dbURI == null)
            {
                throw new FormatException(fmtErrMsg("database URI missing in section [%s]", getSectionName()));
            }

            // Wrapping the map prevents callers of getProperties from changing it once loading is
            // done.
            m_properties = Collections.unmodifiableMap(m_properties);
        }

        /*****************************************************************************
         * Overrides
         *****************************************************************************/

        @Override
        protected void newEntry(String entryName, String value) throws ConfigFile.FormatException
        {
            switch (entryName)
            {
            case "obk":
                try
                {
                    // Paths.get keeps a relative value relative, unlike the absolute-path helper
                    // used for the package pool.
                    m_obkRoot = java.nio.file.Paths.get(value);
                }
                catch (InvalidPathException e)
                {
                    throw new FormatException(fmtErrMsg("invalid OBK root path"), e);
                }
                break;

            case "uri":
                try
                {
                    // The URI constructor only checks syntax; scheme and reachability are not
                    // checked here.
                    m_dbURI = new URI(value);
                }
                catch (URISyntaxException e)
                {
                    throw new FormatException(fmtErrMsg("invalid database URI"), e);
                }
                break;

            default:
                // Every key other than obk and uri lands in the extra-properties map, and a
                // repeated key keeps the last value.
                m_properties.put(entryName, value);
                break;
            }
        }
    }
}
