/*
 * One timestamped directory of package group CSV files, from which groups are loaded lazily by ID.
 * getPackageGroup reads the group's file, digests its lines, obtains a shared group instance from
 * the manager by that digest, rejects it if its packages conflict with packages of groups already
 * in this set, builds the group's data directory, and then records both the group and its package
 * IDs. getPackageGroup is synchronized, so loading and conflict checks are serialized per set.
 */
package egr.eai.impl.dsr;

import egr.eai.dsr.IDistributionPackage;
import egr.eai.dsr.IPackageGroup;
import egr.eai.dsr.IPackageGroupManager;
import egr.eai.dsr.IPackageGroupSet;
import egr.eai.dsr.PackageGroupConflictException;
import egr.eai.dsr.PackageGroupConstructionException;
import egr.eai.dsr.PackageGroupIOException;
import egr.eai.dsr.PackageGroupLoadingException;
import egr.eai.dsr.PackageGroupNotFoundException;
import egr.eai.util.PackageId;
import egr.generic.Base64;
import egr.generic.Base64FormatFlag;
import egr.generic.CType;
import egr.generic.FileFormatException;
import egr.generic.NullArgumentException;
import egr.generic.Strings;
import egr.generic.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.UUID;

//-----------------------------------------------------------------------------------------------

final class PackageGroupSet implements IPackageGroupSet
{
    private final PackageGroupManager   m_pkgGrpMng;
    private final Instant               m_timestamp;
    private final Path                  m_directory;
    /**
     * Keyed by each group's actual ID, which can differ from the ID a caller asked for.
     */
    private final HashMap<UUID,PackageGroup>
                                        m_pkgGrps = new HashMap<>();
    /**
     * Package IDs from all groups accepted so far; kept sorted so higher() can find the neighbour
     * of a partial ID.
     */
    private final TreeSet<PackageId>    m_pkgIds = new TreeSet<>();

    //-------------------------------------------------------------------------------------------

    PackageGroupSet(final PackageGroupManager pkgGrpMng, final Instant timestamp,
                    final Path directory)
    {
        assert pkgGrpMng != null;
        assert timestamp != null;
        assert directory != null;

        m_pkgGrpMng = pkgGrpMng;
        m_timestamp = timestamp;
        m_directory = directory;
    }

    //-------------------------------------------------------------------------------------------

    @Override
    public IPackageGroupManager
    getPackageGroupManager() { return m_pkgGrpMng; }

    //-------------------------------------------------------------------------------------------

    @Override
    public Instant
    getTimestamp() { return m_timestamp; }

    //-------------------------------------------------------------------------------------------

    @Override
    public synchronized IPackageGroup
    getPackageGroup(UUID pkgGrpId)
        throws PackageGroupNotFoundException, PackageGroupLoadingException,
               PackageGroupConstructionException, PackageGroupConflictException,
               PackageGroupIOException
    {
        if (pkgGrpId == null) throw new NullArgumentException("pkgGrpId");
        IPackageGroup pkgGrp = m_pkgGrps.get(pkgGrpId);
        if (pkgGrp != null) return pkgGrp;

        List<PackageGroupLine> lines;

        // A missing file becomes PackageGroupNotFoundException; any other I/O failure becomes
        // PackageGroupLoadingException.
        try { lines = loadPackageGroup(pkgGrpId); }
        catch (final NoSuchFileException | FileNotFoundException ex)
        {
            throw new PackageGroupNotFoundException(ex, "package group %s not found", pkgGrpId);
        }
        catch (final IOException ex)
        {
            throw new PackageGroupLoadingException(ex, "failed to load package group %s", pkgGrpId);
        }

        // An empty file yields null and nothing is cached, so every later call reads the file
        // again.
        if (lines.isEmpty()) return null;

        // The digest covers every line in file order, so identical content in different files
        // gives the same key.
        String digest = computePackageGroupDigest(lines);
        PackageGroup inc/* Incomplete (i.e., no data directory) */ =
            m_pkgGrpMng.getPackageGroup(pkgGrpId, digest, lines);

        // If groups A and B have identical lines and B was created first, asking for A returns the
        // instance whose ID is B. If B is already in this set it is returned; otherwise the group
        // is recorded under B's ID, and A is not cached.
        UUID actualPkgGrpId = inc.getGroupId();

        if (!pkgGrpId.equals(actualPkgGrpId))
        {
            IPackageGroup existingPkgGrp = m_pkgGrps.get(actualPkgGrpId);

            if (existingPkgGrp != null)
                return existingPkgGrp;

            pkgGrpId = actualPkgGrpId;
        }

        List<PackageId> pkgIds = inc.getPackageIds();

        for (PackageId pkgId: pkgIds)
        {
            // The first stored ID above the partial form of pkgId is checked. An entry that
            // isPartialMatch accepts but that is not equal to pkgId is a conflict. IDs within the
            // same group are not checked against each other, because m_pkgIds is updated only
            // after this loop.
            PackageId hpkgId = m_pkgIds.higher(pkgId.getPartialId(false));

            if (hpkgId != null && hpkgId.isPartialMatch(pkgId) && !hpkgId.equals(pkgId))
            {
                throw new PackageGroupConflictException("conflicting packages '%s' " +
                                                        "and '%s' in package group '%s'",
                                                        hpkgId, pkgId, pkgGrpId);
            }
        }

        // The data directory is built only after the conflict check passes; if building throws,
        // the group is not recorded in this set.
        inc.buildDataDirectory();

        m_pkgGrps.put(pkgGrpId, inc);
        m_pkgIds.addAll(pkgIds);

        return inc;
    }

    //-------------------------------------------------------------------------------------------
    // Reads the package group CSV file; each line holds the package ID, type, name and timestamp
    // separated by ';'.
    //

    private List<PackageGroupLine>
    loadPackageGroup(final UUID id) throws FileFormatException, IOException
    {
        // The file name is the lowercase UUID plus ".csv" inside this set's timestamp directory.
        String filename =  CType.asciiToLower(id.toString()) + ".csv";
        Path path = m_directory.resolve(filename);

        try (InputStream in = Files.newInputStream(path))
        {
            ArrayList<PackageGroupLine> lines = new ArrayList<>();
            InputStreamReader isReader = new InputStreamReader(in, StandardCharsets.UTF_8);
            LineNumberReader reader = new LineNumberReader(isReader);

            for (String line = null; (line = reader.readLine()) != null;)
            {
                UUID pid = null;
                IDistributionPackage.Type ptype = null;
                String pname = null;
                Instant timestamp = null;
                CharacterIterator ci = new StringCharacterIterator(line);

                // Fields are parsed left to right. A fifth or later field is parsed but ignored,
                // because the switch has no case for it.
                for (int col = 0;;++col)
                {
                    String field;

                    try
                    {
                        field = Strings.gParseCSVField(ci, ';', false);
                        switch (col)
                        {
                        case 0: pid = UUID.fromString(field); break;
                        case 1: ptype = IDistributionPackage.Type.fromCSVString(field); break;
                        case 2: pname = field; break;
                        case 3: timestamp = PackageGroupUtils.parseTimeStamp(field); break;
                        }
                    }
                    catch (final ParseException | IllegalArgumentException |
                                 DateTimeParseException ex)
                    {
                        // getLineNumber gives the 1-based number of the line just read, and col +
                        // 1 makes the column 1-based too.
                        throw new FileFormatException(String.format(Locale.ROOT,
                                                      "line %d, columnd %d: %s",
                                                      reader.getLineNumber(), col + 1, ex));
                    }

                    // At least four fields are required. For example, "id;type;name" ends after
                    // column 2 and is rejected.
                    if (ci.current() == CharacterIterator.DONE)
                    {
                        if (col < 3)
                        {
                            throw new FileFormatException(String.
                                      format(Locale.ROOT, "line %d: insufficient number of fields",
                                             reader.getLineNumber()));
                        }
                        break;
                    }

                    // After a field the iterator rests on the separator, so it must advance before
                    // the next field is parsed.
                    ci.next(); // skip field separator
                }

                // All four values are set here, since a line with fewer fields was rejected above.
                lines.add(new PackageGroupLine(pid, ptype, pname, timestamp));
            }

            return lines;
        }
    }

    //-------------------------------------------------------------------------------------------

    private static String
    computePackageGroupDigest(final List<PackageGroupLine> lines)
    {
        // MD5 over each line's contribution, encoded as URL-safe Base64, gives the key the manager
        // uses to share groups.
        MessageDigest digest = Util.gNewMD5MessageDigest();

        for (PackageGroupLine line: lines)
            line.mdUpdate(digest);

        return Base64.toString(digest.digest(), Base64FormatFlag.URL);
    }
}

//-----------------------------------------------------------------------------------------------
