/*
 * Manages the package groups found under a package pool directory. The constructor checks that the
 * pool and its package_groups subdirectory exist and makes sure the per-user data and profile
 * directories exist. getPackageGroupSet scans package_groups for the newest timestamp-named
 * subdirectory, caches that scan result until a 60-second timer callout clears it, and keeps one
 * PackageGroupSet per timestamp, replacing it by compare-and-set so that concurrent callers end up
 * sharing one instance. Package groups are shared across sets through a map keyed by content
 * digest, guarded by its own lock. getMergedDataProfiles combines groups into super groups and
 * collects their data profiles.
 */
package egr.eai.impl.dsr;

import egr.eai.dsr.IManufacturerDatabase;
import egr.eai.dsr.IPackageGroup;
import egr.eai.dsr.IPackageGroupManager;
import egr.eai.dsr.PackageGroupConstructionException;
import egr.eai.dsr.PackageGroupIOException;
import egr.eai.dsr.PackageGroupManagerFactory;
import egr.eai.exceptions.ArgumentException;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.fw.ServiceNotSupportedException;
import egr.eai.util.Logger;
import egr.eai.util.MsgStr;
import egr.eai.util.Notification;
import egr.eai.util.Translator;
import egr.generic.CType;
import egr.generic.NullArgumentException;
import egr.generic.Pair;

import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

//-----------------------------------------------------------------------------------------------

final class PackageGroupManager implements IPackageGroupManager
{
    private final IApplication                      m_app;
    private final IManufacturerDatabase             m_manuDb;
    private final Path                              m_pkgPoolDir;
    private final Path                              m_pkgGrpDir;
    private final Path                              m_pkgGrpDataDir;
    private final Path                              m_pkgGrpProfDir;
    /**
     * Set for the most recently seen timestamp; replaced only when a newer timestamp is reported
     * by getMostRecentPackageGroupSet.
     */
    private final AtomicReference<PackageGroupSet>  m_pkgGrpSet = new AtomicReference<>();
    /**
     * Keyed by content digest rather than group ID, so groups with identical lines share one
     * instance; read and written only inside synchronized (m_pkgGrps).
     */
    private final HashMap<String,PackageGroup>      m_pkgGrps = new HashMap<>();
    /**
     * Cached scan result: null means not scanned yet or cleared by the timer, and a pair whose
     * path is null means the scan found no set or failed.
     */
    private final AtomicReference<Pair<Instant,Path>>  m_mostRecentPkgGrpSet = new AtomicReference<>();

    //-------------------------------------------------------------------------------------------

    /**
     * Factory for creating {@link PackageGroupManager} objects.
     */

    public static final class Factory extends PackageGroupManagerFactory
    {
        @Override
        protected IPackageGroupManager
        _newInstance(final IApplication app, final Path pkgPoolDir)
            throws ArgumentException, PackageGroupIOException
        {
            return new PackageGroupManager(app, pkgPoolDir);
        }
    }

    //-------------------------------------------------------------------------------------------

    private
    PackageGroupManager(final IApplication app, final Path pkgPoolDir)
        throws ArgumentException, PackageGroupIOException
    {
        if (app == null) throw new NullArgumentException("app");
        if (pkgPoolDir == null) throw new NullArgumentException("pkgPoolDir");

        // May be null when the application does not support the service; construction still
        // proceeds in that case.
        IManufacturerDatabase manuDb = getManufacturerDatabase(app);

        if (!Files.isDirectory(pkgPoolDir))
        {
            throw new ArgumentException("pkgPoolDir", "package group directory does not exist " +
                                        "or is not a directory");
        }

        Path pkgGrpDir = pkgPoolDir.resolve("package_groups");

        if (!Files.isDirectory(pkgGrpDir))
        {
            throw new ArgumentException("pkgPoolDir", "subdirectory 'package_groups' does not " +
                                        "exist or is not a directory");
        }

        // Data and profile directories live under the user's application directory, not the pool,
        // and profiles is nested inside the data directory.
        Path pkgGrpDataDir = app.getUserAppDir().resolve("package_groups"), pkgGrpProfDir =
            pkgGrpDataDir.resolve("profiles");

        try
        {
            // Files.createDirectory creates a single level, so the data directory must be created
            // before its profiles child, and the user application directory must already exist.
            if (!Files.isDirectory(pkgGrpDataDir)) Files.createDirectory(pkgGrpDataDir);
            if (!Files.isDirectory(pkgGrpProfDir)) Files.createDirectory(pkgGrpProfDir);
        }
        catch (final IOException ex)
        {
            throw new PackageGroupIOException(ex, "failed to initialize package group manager");
        }

        // Fields are assigned only after every check and directory creation has succeeded.
        m_app = app;
        m_manuDb = manuDb;
        m_pkgPoolDir = pkgPoolDir;
        m_pkgGrpDir = pkgGrpDir;
        m_pkgGrpDataDir = pkgGrpDataDir;
        m_pkgGrpProfDir = pkgGrpProfDir;
    }

    //-------------------------------------------------------------------------------------------

    @Override
    public PackageGroupSet
    getPackageGroupSet()
    {
        // Null when no timestamp-named directory exists or the scan failed.
        Pair<Instant,Path> mostRecentPkgGrpSet = getMostRecentPackageGroupSet();
        if (mostRecentPkgGrpSet == null) return null;
        Instant timestamp = mostRecentPkgGrpSet.getFirst();

        // Compare-and-set loop: if threads A and B both see a stale set and both build a new one
        // for the same timestamp, only A's swap succeeds; B retries, sees A's set with an equal
        // timestamp and returns it. Building a losing PackageGroupSet is cheap because its
        // constructor only stores fields.
        for (;;)
        {
            PackageGroupSet pkgGrpSet = m_pkgGrpSet.get();

            if (pkgGrpSet != null && pkgGrpSet.getTimestamp().equals(timestamp))
                return pkgGrpSet;

            PackageGroupSet newPkgGrpSet = new
                PackageGroupSet(this, timestamp, mostRecentPkgGrpSet.getSecond());

            if (m_pkgGrpSet.compareAndSet(pkgGrpSet, newPkgGrpSet))
                return newPkgGrpSet;
        }
    }

    //-------------------------------------------------------------------------------------------

    //
    // Merges the data profiles of the given package groups by forming super groups as follows:
    //
    //     1. If the concern is not empty, then the group is merged with all other groups with
    //        the same concern.
    //     2. Elseif there is only one manufacturer associated with the group, then the group is
    //        merged with all other groups with the same manufacturer.
    //     3. Otherwise, the group cannot be merged and forms a super group by itself.
    //
    // The data profiles of all super groups are returned in the order the super groups were
    // created.
    //

    public List<Path>
    getMergedDataProfiles(final Set<IPackageGroup> pkgGrps)
    {
        // The list preserves super-group creation order, which follows the iteration order of
        // pkgGrps. Concern and manufacturer keys use separate maps, so a concern string equal to a
        // manufacturer name does not merge the two.
        ArrayList<PackageSuperGroup> superGroups = new ArrayList<>();
        HashMap<String,PackageSuperGroup> superGroupConcernMap = new HashMap<>();
        HashMap<String,PackageSuperGroup> superGroupManuMap = new HashMap<>();

        for (IPackageGroup pkgGrp: pkgGrps)
        {
            String concern = pkgGrp.getConcern();

            // An empty concern means the group has none, and the manufacturer rule is tried next.
            if (!concern.isEmpty())
            {
                mergeGroup(superGroups, superGroupConcernMap, concern, pkgGrp);
                continue;
            }

            SortedSet<String> manuSet = pkgGrp.getManufacturers();

            // Example: A (concern x), B (no concern, manufacturers {m}), C (concern x), D (no
            // concern, {m, n}) give the super groups [A, C], [B] and [D], in that order.
            if (manuSet.size() == 1)
            {
                mergeGroup(superGroups, superGroupManuMap, manuSet.first(), pkgGrp);
                continue;
            }

            // The empty key is never put into a map, so no later group can join this super group.
            superGroups.add(new PackageSuperGroup(this, "", pkgGrp));
        }

        // The capacity is only a hint, since each super group may contribute several profiles.
        ArrayList<Path> dataProfiles = new ArrayList<>(superGroups.size());

        for (PackageSuperGroup superGroup: superGroups)
            dataProfiles.addAll(superGroup.getDataProfiles());

        return dataProfiles;
    }

    //-------------------------------------------------------------------------------------------

    private void
    mergeGroup(final ArrayList<PackageSuperGroup> superGroups,
               final HashMap<String,PackageSuperGroup> superGroupMap, final String key,
               final IPackageGroup pkgGrp)
    {
        // Whichever group first uses a key creates the super group; it is both appended to the
        // ordered list and indexed so that later groups with that key join it.
        PackageSuperGroup superGroup = superGroupMap.get(key);

        if (superGroup != null)
        {
            superGroup.addPackageGroup(pkgGrp);
        }
        else
        {
            superGroup = new PackageSuperGroup(this, key, pkgGrp);
            superGroups.add(superGroup);
            superGroupMap.put(key, superGroup);
        }
    }

    //-------------------------------------------------------------------------------------------

    IApplication
    getApp() { return m_app; }

    //-------------------------------------------------------------------------------------------

    ILogger
    log() { return Logger.get(m_app, LOG_FACILITY.get()); }

    //-------------------------------------------------------------------------------------------

    IManufacturerDatabase
    getManufacturerDatabase() { return m_manuDb; }

    //-------------------------------------------------------------------------------------------

    Path
    getPackagePoolDirectory() { return m_pkgPoolDir; }

    //-------------------------------------------------------------------------------------------

    Path
    getPackageGroupDataDirectory() { return m_pkgGrpDataDir; }

    //-------------------------------------------------------------------------------------------

    Path
    getPackageGroupProfileDirectory() { return m_pkgGrpProfDir; }

    //-------------------------------------------------------------------------------------------

    PackageGroup
    getPackageGroup(final UUID pkgGrpId, final String digest, final List<PackageGroupLine> lines)
        throws PackageGroupConstructionException
    {
        // These checks run only when assertions are enabled.
        assert pkgGrpId != null;
        assert digest != null;
        assert lines != null && !lines.stream().anyMatch(l -> l == null);

        // Lookup and insert happen under one lock, so two sets loading identical content receive
        // the same instance. When the digest is already known, pkgGrpId is ignored, so the
        // returned group's ID can differ from the one requested.
        synchronized (m_pkgGrps)
        {
            PackageGroup pkgGrp = m_pkgGrps.get(digest);
            if (pkgGrp != null) return pkgGrp;
            // The constructor runs while the lock is held; if it throws, nothing is stored.
            pkgGrp = new PackageGroup(this, pkgGrpId, digest, lines);
            m_pkgGrps.put(digest, pkgGrp);
            return pkgGrp;
        }
    }

    //-------------------------------------------------------------------------------------------

    private Pair<Instant,Path>
    getMostRecentPackageGroupSet()
    {
        // Retry loop; it repeats only when another thread installs a scan result between this
        // thread's read and its compare-and-set.
        for (;;)
        {
            Pair<Instant,Path> newMostRecentPkgGrp;
            Pair<Instant,Path> mostRecentPkgGrp = m_mostRecentPkgGrpSet.get();

            if (mostRecentPkgGrp != null)
            {
                // A cached pair with no path, whether from an empty or a failed scan, is reported
                // as null until the cache is cleared.
                return (mostRecentPkgGrp.getSecond() != null) ? mostRecentPkgGrp : null;
            }
            else
            {
                // The scan runs without a lock, so concurrent callers may scan at the same time;
                // only one result is installed.
                newMostRecentPkgGrp = findMostRecentPackageGroupSet();
            }

            // Only the thread whose swap succeeds registers the callout, so each installed result
            // gets one reset; losing threads loop and return the winner's cached result.
            if (m_mostRecentPkgGrpSet.compareAndSet(null, newMostRecentPkgGrp))
            {
                // The callout clears the cache after this period and does not reschedule, so the
                // next call after it fires scans the directory again.
                Duration resetPeriod = Duration.ofSeconds(60);
                m_app.registerTimerCallout(this::resetMostRecentPackageGroupSet, resetPeriod,
                                           "egr.eai.dsr.pkg-grp-reset");
                return (newMostRecentPkgGrp.getSecond() != null) ? newMostRecentPkgGrp : null;
            }
        }
    }

    //-------------------------------------------------------------------------------------------

    private Pair<Instant,Path>
    findMostRecentPackageGroupSet()
    {
        try (DirectoryStream<Path> pkgGrpDirStream = Files.newDirectoryStream(m_pkgGrpDir))
        {
            // Instant.MIN starts the search so that any parsed timestamp beats it; with no match
            // the pair is (Instant.MIN, null).
            Instant mostRecentTimestamp = Instant.MIN;
            Path mostRecentDir = null;

            for (Path path: pkgGrpDirStream)
            {
                Instant timestamp = parseBasicIsoInstant(path.getFileName().toString());
                // Entries whose names are not basic ISO instants, and entries that are not
                // directories, are skipped.
                if (timestamp == null || !Files.isDirectory(path)) continue;
                // Only a strictly later timestamp replaces the current best, so for equal
                // timestamps the first entry the stream returns wins.
                if (mostRecentTimestamp.compareTo(timestamp) >= 0) continue;
                mostRecentTimestamp = timestamp;
                mostRecentDir = path;
            }

            return new Pair<Instant,Path>(mostRecentTimestamp, mostRecentDir);
        }
        catch (final IOException | DirectoryIteratorException ex)
        {
            Notification.error(log(), ex, i18n("Failed to find most recent package group set."));
            // This pair is cached like any other result, so a failed scan is not retried until the
            // reset callout fires.
            return new Pair<Instant,Path>(null, null);
        }
    }

    //-------------------------------------------------------------------------------------------

    private Duration
    resetMostRecentPackageGroupSet()
    {
        m_mostRecentPkgGrpSet.set(null); // reset
        return null; // don't reschedule
    }

    //-------------------------------------------------------------------------------------------

    private static Instant
    parseBasicIsoInstant(final String timestamp)
    {
        // Cheap shape checks before the full parse. For a 16-character name, 'Z' must be at index
        // 15 and 'T' at index 8, both compared case-insensitively.
        int big = timestamp.length();
        if (big < 16) return null;
        if (CType.asciiToUpper(timestamp.charAt(big - 1)) != 'Z') return null;
        if (CType.asciiToUpper(timestamp.charAt(big - 8)) != 'T') return null;
        // A name with the right shape that still fails to parse gives null, so the directory entry
        // is skipped rather than aborting the scan.
        try { return PackageGroupUtils.parseTimeStamp(timestamp); }
        catch (final DateTimeParseException ex) { return null; }
    }

    //-------------------------------------------------------------------------------------------

    private static IManufacturerDatabase
    getManufacturerDatabase(final IApplication app)
    {
        // An unsupported service gives null instead of failing construction.
        try { return app.getAppService(IManufacturerDatabase.class); }
        catch (final ServiceNotSupportedException ex) { return null; }
    }

    //-------------------------------------------------------------------------------------------

    private static MsgStr
    i18n(final String message) { return Translator.i18n(PackageGroupManager.class, message); }
}

//-----------------------------------------------------------------------------------------------
