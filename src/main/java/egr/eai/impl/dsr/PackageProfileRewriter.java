package egr.eai.impl.dsr;

import egr.eai.dsr.PackageGroupIOException;
import egr.eai.util.PackageId;
import egr.generic.ConfigFile;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.SortedArraySet;
import egr.generic.Strings;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Rewrites package group profiles line by line, replacing the data path and
 * enabling library entries of packages found in the registry directory.
 *
 */
public class PackageProfileRewriter extends ConfigFile {

    private final PackageGroup m_pkgGrp;
    private final Set<PackageId> m_pkgIds;
    private final ArrayList<String> m_rewrittenLines = new ArrayList<>();
    private ImmutableList<Path> m_dataPath;

    PackageProfileRewriter(PackageGroup pkgGrp, Path pkgGrpDir)
	    throws PackageGroupIOException {
	assert pkgGrp != null;
	m_pkgGrp = pkgGrp;
	m_pkgIds = fetchAvailablePackageIds(pkgGrpDir);
    }

    /**
     * Sets the data path of the package profile to be rewritten.
     *
     * @param dataPathList
     * Data path of the package profile to be rewritten.
     */
    void setDataPath(List<Path> dataPathList) {
	// This must be set before the profile is parsed, because path entries are rewritten while
	// lines are read. A config path entry with no data path set would fail on the null list.
	m_dataPath = Immutable.copy(dataPathList);
    }

    /**
     * Writes the package profile to the specified buffered writer.
     * <p>
     * Library section entries of packages found in the registry directory
     * are set to {@code true}.
     * <p>
     * The {@code path} entry of the {@code config} section is replaced by the
     * data path set with {@link #setDataPath(List)}.
     *
     * @param output
     * Buffered writer used write the rewritten profile file.
     * @throws IOException
     * On I/O errors during write.
     */
    void write(BufferedWriter output) throws IOException {
	String lineSeparator = System.getProperty("line.separator");
	if (Strings.gIsNullOrEmpty(lineSeparator)) {
	    lineSeparator = "\n";
	}
	for (String line : m_rewrittenLines) {
	    output.write(line);
	    output.write(lineSeparator);
	}
    }


    @Override
    protected void commentOrEmptyLine(String line) {
	// Comments and blank lines are kept in their original position.
	m_rewrittenLines.add(line);
    }

    @Override
    protected Section newSection(String sectionName)
	    throws FormatException {
	addSectionLine(sectionName);
	return new Section(sectionName) {

	    @Override
	    protected void newEntry(String key, String value) {
		addKeyValueLine(this, key, value);
	    }
	};
    }

    @Override
    protected void switchToSection(Section sec) {
	// Returning to an earlier section writes its header again, so the entries that follow stay
	// under it.
	addSectionLine(sec.getSectionName());
    }

    @Override
    protected void newEntry(String key, String value) {
	addKeyValueLine(null, key, value);
    }

    private void addSectionLine(String sectionName) {
	m_rewrittenLines.add(String.format(Locale.ROOT, "[%s]", sectionName));
    }

    private void addKeyValueLine(Section section, String key, String value) {
	if (section != null) {
	    String sectionName = section.getSectionName();
	    if (sectionName.equals("config")) {
		if (key.equals("path")) {
		    StringBuilder pathListStr = new StringBuilder();
		    boolean firstEntry = true;
		    for (Path p : m_dataPath) {
			if (firstEntry) {
			    firstEntry = false;
			} else {
			    pathListStr.append(';');
			}
			pathListStr.append(p.toString());
		    }
		    // Paths are joined with ';', so [/a, /b] becomes "/a;/b". An empty data path yields an
		    // empty value.
		    value = pathListStr.toString();
		}
	    } else if (sectionName.startsWith("lib:") || sectionName
		    .startsWith("libdef:")) {
		PackageId pid = PackageProfile.packageKeyToId(key);
		if (pid == null) {
		    m_pkgGrp.getGroupManager().log().info(
			    "library key '%s' cannot be converted to package "
				    + "ID during rewrite of data profile of "
				    + "package group %s (line ignored)", key,
			    m_pkgGrp.getGroupId());
		    // Library keys that do not convert to a package ID are dropped from the output, not
		    // copied.
		    return;
		}
		if (m_pkgIds.contains(pid)) {
		    // Only packages present in the registry are forced to true. Other entries keep their
		    // value, so false stays false.
		    value = "true";
		}
	    }
	}
	// Every entry is written as "key = value", so the original spacing around '=' is not kept.
	m_rewrittenLines.add(String.format(Locale.ROOT, "%s = %s", key, value));
    }

    private static Set<PackageId> fetchAvailablePackageIds(Path pkgGrpDir)
	    throws PackageGroupIOException {
	Path regDir = pkgGrpDir.resolve("registry");
	if (!Files.isDirectory(regDir)) {
	    // Without a registry directory no library entry is enabled; lines are only reformatted.
	    return Collections.emptySet();
	}
	ArrayList<PackageId> pkgIds = new ArrayList<>();
	try (DirectoryStream<Path> ds = Files.newDirectoryStream(regDir)) {
	    for (Path p : ds) {
		String fn = p.getFileName().toString();
		if (fn.endsWith(".cfg")) {
		    // Strips the four-character ".cfg" suffix: "abc_prog_xx_1.cfg" gives key
		    // "abc_prog_xx_1". File names that do not parse are skipped.
		    String key = fn.substring(0, fn.length() - 4);
		    PackageId pid = PackageProfile.packageKeyToId(key);
		    if (pid != null) {
			pkgIds.add(pid);
		    }
		}
	    }
	} catch (IOException | DirectoryIteratorException e) {
	    throw new PackageGroupIOException(e,
		    "failed to read registry directory");
	}
	return new SortedArraySet<>(pkgIds);
    }
}
