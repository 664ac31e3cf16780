/*
 * Builds the data profile list for a set of package groups that share one identifier, and merges
 * several groups' profiles into one generated configuration file when needed. getDataProfiles
 * either passes a lone group's profiles through, or derives a file path from the group digests and
 * reuses that file if it exists. Otherwise it reads every group's data profiles, keeps the
 * referenced libraries that some group provides, drops partial-id conflicts and writes the merged
 * file through a temporary file. The constructor and addPackageGroup build the group list before
 * getDataProfiles reads it, and the list order fixes the checksum, the config path order and the
 * comment listing.
 */
package egr.eai.impl.dsr;

import egr.eai.dsr.IPackageGroup;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.util.Logger;
import egr.eai.util.MsgStr;
import egr.eai.util.Notification;
import egr.eai.util.PackageId;
import egr.eai.util.Translator;
import egr.epr.Checksum;
import egr.epr.MDChecksum;
import egr.generic.Algorithm;
import egr.generic.Base64;
import egr.generic.Base64FormatFlag;
import egr.generic.ConfigFile;
import egr.generic.Immutable;
import egr.generic.Util;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

final class PackageSuperGroup {
    private final IApplication m_app;
    private final PackageGroupManager m_pkgGrpMng;
    /**
     * An empty id lets a single group pass several profiles through unmerged, and leaves the lib
     * section names without a suffix.
     */
    private final String m_id;
    private final ArrayList<IPackageGroup> m_pkgGrps;
    
    /*package*/ PackageSuperGroup(
        PackageGroupManager pkgGrpMng, String id, IPackageGroup pkgGrp
    ) {
        // The constructor seeds the list with a first group, so the list is never empty and
        // getDataProfiles can read index 0 when the size is 1.
        assert(id != null && pkgGrp != null);
        m_app = pkgGrpMng.getApp();
        m_pkgGrpMng = pkgGrpMng;
        m_id = id;
        m_pkgGrps = new ArrayList<IPackageGroup>();
        m_pkgGrps.add(pkgGrp);
    }
    
    /*package*/ void addPackageGroup(IPackageGroup pkgGrp) {
        // This check is an assertion only; with assertions disabled a duplicate group would be
        // added and would enter the digest twice.
        assert(pkgGrp != null && !m_pkgGrps.contains(pkgGrp));
        m_pkgGrps.add(pkgGrp);
    }
    
    /*package*/ List<Path> getDataProfiles() {
        // Example: one group with a single profile, or with two profiles and an empty id, returns
        // its own list; one group with two profiles and id "x", or any two groups, goes on to the
        // merged file.
        if (m_pkgGrps.size() == 1) {
            var pkgGrp = m_pkgGrps.get(0);
            var dataProfiles = pkgGrp.getDataProfiles();
            if (!(dataProfiles.size() > 1 && !m_id.isEmpty())) {
                return dataProfiles;
            }
        }
        
        var path = computeSuperGroupProfilePath();
        // The file name encodes the group digests, so an existing file is taken as current and is
        // not rewritten.
        if (Files.exists(path)) {
            return Immutable.singletonList(path);
        }
        // create merged super group data profile if one does not already exist
        var pkgRefs = collectReferencedPackages();
        var pkgSet = collectAvailablePackages(pkgRefs.keySet());
        // Referenced packages that no group provides are dropped, and the rest keep their
        // insertion order.
        pkgRefs.keySet().retainAll(pkgSet);
        
        List<PackageId> defLibs = new ArrayList<PackageId>();
        List<PackageId> libs = new ArrayList<PackageId>();
        // Holds the ids accepted so far, sorted; ceiling finds the smallest accepted id at or
        // above the partial key, and if that id partially matches the key the current package is
        // skipped, so the first referenced of two conflicting packages wins.
        var prev = new TreeSet<PackageId>();
        for (var entry: pkgRefs.entrySet()) {
            var pkgId = entry.getKey();
            final var isDefault = entry.getValue();
            final var key = pkgId.getPartialId(false);
            final var match = prev.ceiling(key);
            if (match != null && match.isPartialMatch(key)) {
                Object[] args = { pkgId, match, formatPackageGroupList() };
                log().info(
                    "package %s conflicting with package %s will be ignored "
                    + "by merged data profile of package groups %s", args
                );
            } else {
                // A package counts as default if any default lib section listed it, because the
                // collected flags were merged with or.
                if (isDefault) {
                    defLibs.add(pkgId);
                } else {
                    libs.add(pkgId);
                }
                prev.add(pkgId);
            }
        }
        
        try {
            writeDataProfile(path, defLibs, libs);
        } catch (IOException ex) {
            var msg = i18n("Failed to write merged data profile %1 for package groups %2.");
            Notification.error(
                log(), ex,
                msg.arg(new String[]{path.toString(), formatPackageGroupList()})
            );
            // On a write failure callers get no profile at all rather than a path to a missing
            // file.
            return Immutable.emptyList();
        }
        return Immutable.singletonList(path);
    }
    
    private ILogger log() {
        return Logger.get(m_app, LOG_FACILITY.get());
    }
    
    private Path computeSuperGroupProfilePath() {
        // MD5 runs over each group digest in list order and is Base64 URL-encoded so it can sit in
        // a file name, for example "x.<digest>.cfg" for id "x"; a changed group digest or group
        // order gives a different name.
        Checksum checksum = new MDChecksum(Util.gNewMD5MessageDigest());
        for (var pkgGrp: m_pkgGrps) {
            checksum.updateUTF16(pkgGrp.getDigest());
        }
        var digest = Base64.toString(checksum.getValueBits(), Base64FormatFlag.URL);
        var fileName = m_id + "." + digest + ".cfg";
        return m_pkgGrpMng.getPackageGroupProfileDirectory().resolve(fileName);
    }
    
    private Set<PackageId> collectAvailablePackages(Set<PackageId> pkgSet) {
        var pkgGrpMap = new HashMap<PackageId, IPackageGroup>();
        var conflicts = new HashSet<PackageId>();
        for (var pkgGrp: m_pkgGrps) {
            for (var pkgId: pkgGrp.getPackageIds()) {
                // putIfAbsent keeps the first group for each id; the message is logged once per
                // id, only if the id is referenced and the two groups do not share the same
                // distribution package directory.
                var prev = pkgGrpMap.putIfAbsent(pkgId, pkgGrp);
                if (
                    prev != null && pkgSet.contains(pkgId) && !conflicts.contains(pkgId)
                    && !sameDistributionPackage(prev, pkgGrp, pkgId)
                ) {
                    log().info(
                        "merged package profile for package groups %s contains data for "
                        + "package %s in more than one package group",
                        formatPackageGroupList(), pkgId
                    );
                    conflicts.add(pkgId);
                }
            }
        }
        // Returns every id from every group, conflicting ones included; the caller uses the set
        // only to filter the referenced ids.
        return pkgGrpMap.keySet();
    }
    
    private LinkedHashMap<PackageId, Boolean> collectReferencedPackages() {
        var pkgSet = new LinkedHashMap<PackageId, Boolean>();
        for (var pkgGrp: m_pkgGrps) {
            var dataProfiles = pkgGrp.getDataProfiles();
            for (var path: dataProfiles) {
                var dataProfile = new DataProfile(m_app);
                try {
                    dataProfile.load(path);
                } catch (IOException | ConfigFile.FormatException ex) {
                    Object[] args = { path, ex.toString() };
                    log().info("failed to load data profile %s (%s)", args);
                    Object[] args2 = { formatPackageGroupList() };
                    log().info("package groups %s will be ignored", args2);
                    // Any unreadable profile empties the whole result, so the merged file is then
                    // written with only the comment and the config section.
                    pkgSet.clear();
                    return pkgSet;
                }
                for (var section: dataProfile.getSections()) {
                    if (section instanceof PackageProfileBase.LibSection lib) {
                        // '|' as binary boolean or operator
                        final var isDefault = lib.isDefaultSection();
                        for (var pkgId: lib.getLibraries()) {
                            // An id listed in several sections is default if any of them is
                            // default, since false | true gives true.
                            pkgSet.merge(pkgId, isDefault,
                                (a, b) -> a.booleanValue() | b.booleanValue()
                            );
                        }
                    }
                }
            }
        }
        return pkgSet;
    }
    
    // write data profile for merged super group
    //---------------------------------------------------------------------------
    private void writeDataProfile(
        Path path, List<PackageId> defLibs, List<PackageId> libs
    ) throws IOException {
        // The temporary file sits in the target's directory, so the move stays within one file
        // system and readers never see a partly written profile.
        var tmp = Files.createTempFile(path.getParent(), "tmp", ".cfg");
        try {
            try (
                var writer = Files.newBufferedWriter(
                    tmp, StandardCharsets.ISO_8859_1, StandardOpenOption.WRITE
                )
            ) {
                writeDataProfile(writer, defLibs, libs);
            }
            try {
                // A move without replace options fails if the target exists, which is how another
                // writer's file is kept; clearing tmp marks the file as moved so the finally block
                // does not delete it.
                Files.move(tmp, path);
                tmp = null;
            } catch (FileAlreadyExistsException ex) {
                // merged data profile already exists => keep it
            } catch (IOException ex) {
                // failure is ignored if the target file exists anyway
                if (!Files.isRegularFile(path)) {
                    throw ex;
                }
            }
        } finally {
            // tmp is still set when writing or moving failed or the target already existed; a
            // failed delete is only logged at debug level, so it does not hide the main outcome.
            if (tmp != null) {
                try {
                    Files.delete(tmp);
                } catch (IOException ex) {
                    log().debug(ex.toString());
                }
            }
        }
    }
    
    private void writeDataProfile(
        Writer writer, List<PackageId> defLibs, List<PackageId> libs
    ) throws IOException {
        writeComment(writer);
        // Blank lines separate the sections, and a lib section that would be empty is left out.
        printf(writer, "\n");
        writeConfigSection(writer);
        if (!defLibs.isEmpty()) {
            printf(writer, "\n");
            writeLibSection(writer, defLibs, "libdef");
        }
        if (!libs.isEmpty()) {
            printf(writer, "\n");
            writeLibSection(writer, libs, "lib");
        }
    }
    
    private void writeComment(Writer writer) throws IOException {
        printf(writer, "# Merged data profile for package groups\n");
        for (var pkgGrp: m_pkgGrps) {
            printf(writer, "#\t%s\n", pkgGrp.getGroupId());
        }
        printf(writer, "#\n");
    }
    
    private void writeConfigSection(Writer writer) throws IOException {
        printf(writer, "[config]\n");
        // Data directories are joined by semicolons in group order; two groups with directories a
        // and b give "path=a;b".
        printf(writer, "path=");
        boolean first = true;
        for (var pkgGrp: m_pkgGrps) {
            var path = pkgGrp.getDataDirectory();
            if (first) {
                first = false;
            } else {
                printf(writer, ";");
            }
            printf(writer, "%s", path);
        }
        printf(writer, "\n");
        printf(writer, "use_version=true\n");
    }
    
    private void writeLibSection(
        Writer writer, List<PackageId> pkgIds, String sectionName
    ) throws IOException {
        // With id "x" the sections become "[libdef:x]" and "[lib:x]".
        if (!m_id.isEmpty()) sectionName += ":" + m_id;
        printf(writer, "[%s]\n", sectionName);
        for (var pkgId: pkgIds) {
            String mfg = pkgId.getManufacturer();
            String prog = pkgId.getProgram();
            String region = pkgId.getRegion();
            int version = pkgId.getVersion();
            // Each entry joins manufacturer, program, region and version with underscores, for
            // example "abc_xyz_de_2=true".
            printf(writer, "%s_%s_%s_%d=true\n", mfg, prog, region, version);
        }
    }
    
    private String formatPackageGroupList() {
        var buf = new StringBuilder();
        buf.append('[');
        for (int i = 0, size = m_pkgGrps.size(); i < size; ++i) {
            if (i != 0) buf.append(", ");
            // Produces text such as ["g1", "g2"] for log and error messages.
            buf.append('"').append(m_pkgGrps.get(i).getGroupId()).append('"');
        }
        buf.append(']');
        return buf.toString();
    }
    
    private static boolean sameDistributionPackage(
        IPackageGroup pkgGrp, IPackageGroup other, PackageId pkgId
    ) {
        var distPkgs = pkgGrp.getDistributionPackages();
        var otherPkgs = other.getDistributionPackages();
        int pos = Algorithm.gFindIf(distPkgs, (p) -> pkgId.equals(p.getPackageId()));
        int otherPos = Algorithm.gFindIf(otherPkgs, (p) -> pkgId.equals(p.getPackageId()));
        // True only if both groups list a distribution package with this id and both packages have
        // the same data directory; in that case the duplicate is not reported.
        return (
            pos != -1 && otherPos != -1
            && distPkgs.get(pos).getDataDirectory().equals(
                otherPkgs.get(otherPos).getDataDirectory()
            )
        );
    }
    
    // localization support using message strings
    //---------------------------------------------------------------------------
    static private MsgStr i18n(String msg) {
        // Messages use %1 and %2 placeholders, which are filled later through arg.
        return Translator.i18n(PackageSuperGroup.class, msg);
    }    
    
    private static void printf(Writer writer, String fmt) throws IOException {
        // Writes the text without formatting, so a literal '%' needs no escaping here.
        writer.write(fmt);
    }
    
    private static void printf(Writer writer, String fmt, Object... args) throws IOException {
        // Locale.ROOT keeps the %d output free of locale-specific digits or grouping.
        writer.write(String.format(Locale.ROOT, fmt, args));
    }
    
    // data profile that only collects the referenced libraries, disabled ones included
    private static final class DataProfile extends PackageProfileBase {
        DataProfile(IApplication app) {
            super(app);
        }
        
        protected @Override PackageProfileBase.LibSection newLibSection(String label) {
            return new PackageProfileBase.LibSection(label) {
                @Override void addDisabledLibrary(PackageId pkgId) {
                    // Disabled libraries are recorded like enabled ones, so the merged profile
                    // lists them as well.
                    addLibrary(pkgId);
                }
            };
        }
        
        protected @Override PackageId findMatchingPackageId(PackageId pkgId) {
            // These overrides give the loader no package match and store no package ids; only the
            // sections returned by getSections are used here.
            return null;
        }
        
        protected @Override void addPackageId(PackageId pkgId) {
        }
    }
}
