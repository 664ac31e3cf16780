package egr.eai.impl.dsr;

import egr.eai.dsr.IManufacturerData;
import egr.eai.dsr.IManufacturerDatabase;
import egr.eai.dsr.ManufacturerDatabaseException;
import egr.eai.fw.IApplication;
import egr.eai.fw.ServiceNotSupportedException;
import egr.eai.util.PackageId;
import egr.epr.Checksum;
import egr.epr.MDChecksum;
import egr.generic.ConfigFile;
import egr.generic.SortedArraySet;
import egr.generic.Util;

import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A package profile resulting from merging multiple package profiles.
 */
final class MergeablePackageProfile
  extends PackageProfileBase
{
  /**
   * Kept sorted so findMatchingPackageId can use ceiling with a partial id.
   */
  private final TreeSet<PackageId> m_pkgIds = new TreeSet<PackageId>();
  /**
   * A manufacturer's concern is looked up only the first time that manufacturer is added.
   */
  private final SortedArraySet<String> m_manus = new SortedArraySet<String>(1);
  private final SortedArraySet<String> m_concerns = new SortedArraySet<String>(1);
  private final IManufacturerDatabase m_manuDb;
  private final ArrayList<URI> m_mergedURIs = new ArrayList<>();

  /**
   * Construct a MergeablePackageProfile instance.
   */
  MergeablePackageProfile (IApplication app) {
    super(app);
    
    // Null when the service is not supported. In that case no concerns are collected.
    m_manuDb = getManufacturerDatabase(app);
  }
  
  /**
   * Returns all manufacturer ids of this profile.
   */
  Set<String> getManufacturers () {
    return Collections.unmodifiableSet(m_manus);
  }

  /**
   * Returns the unique manufacturer id of this profile if it contains
   * packages of a single manufacturer only, otherwise an empty string.
   */
  String getUniqueManufacturer () {
    // Manufacturers {a} give "a". Both {a, b} and an empty set give "".
    return m_manus.size() == 1 ? m_manus.first() : "";
  }
  
  /**
   * Returns all concern ids of this profile.
   */
  Set<String> getConcerns () {
    return Collections.unmodifiableSet(m_concerns);
  }

  /**
   * Returns the unique concern id of this profile if it contains packages
   * of a single concern only, otherwise an empty string.
   */
  String getUniqueConcern () {
    return m_concerns.size() == 1 ? m_concerns.first() : "";
  }

  /**
   * Merge the specified MergablePackageProfile with this instance.
   */
  void merge (MergeablePackageProfile other) {
    final ConfigSection configSection = getConfigSection();
    final ConfigSection otherConfigSection = other.getConfigSection();
    for (Path dir : otherConfigSection.getLibPath()) {
      configSection.addToLibPath(dir);
    }
    
    for (ConfigFile.Section section : other.getSections()) {
      if (section instanceof MergeableLibSection) {
        MergeableLibSection mergeELibSection = (MergeableLibSection) section;
        MergeableLibSection myLibSection = getLibSection(mergeELibSection.getSectionName());
        myLibSection.mergeLibraries(mergeELibSection);
      }
    }
    
    // The first merge also records this profile's own URI, so the header lists every input file.
    // An empty list means the profile is not merged.
    if (m_mergedURIs.isEmpty()) {
      m_mergedURIs.add(getConfigFileURI());
    }
    
    m_mergedURIs.add(other.getConfigFileURI());
  }
  
  /**
   * Returns true if this is a merged profile.
   */
  boolean isMerged () {
    return ! m_mergedURIs.isEmpty();
  }

  /**
   * Computes an MD5 digest of the library path and the library sections of
   * this profile. It may be used to compare the contents of different
   * MergeablePackageProfile instances.
   */
  byte[] computeDigest () {
    Checksum cs = new MDChecksum(Util.gNewMD5MessageDigest());
    updateChecksum(cs, getConfigSection());
    // Only LibSection sections count toward the digest, in getSections order, so reordering
    // libraries changes the digest.
    for (ConfigFile.Section section : getSections()) {
      if (section instanceof LibSection) {
        updateChecksum(cs, (LibSection) section);
      }
    }

    return cs.getValueBits();
  }
  
  /**
   * Write this instance to the specified file. Note that if the file already 
   * exists it is not overwritten but replaced.
   */
  void write (Path path)
    throws IOException
  {
    Path parent = path.getParent();
    // The temporary file lives in the target directory and is written completely before it takes
    // the place of path.
    Path tmp = Files.createTempFile(parent, "tmp", ".cfg");
    try (Writer out = Files.newBufferedWriter(tmp, StandardCharsets.ISO_8859_1, StandardOpenOption.WRITE)) {
      write(out);
    }
    
    boolean del = false;
    try {
      // Without REPLACE_EXISTING, the move fails when path exists. Any failure that leaves path
      // present is handled the same way: delete, then move again. Other failures propagate.
      Files.move(tmp, path);
    }
    catch (FileAlreadyExistsException json) {
      del = true;
    }
    catch (IOException ex) {
      if (Files.exists(path)) {
        del = true;
      }
      else {
        throw ex;
      }
    }
    
    // Errors in this second attempt are logged and then propagate to the caller.
    if (del) {
      // specified path exists: delete and move again...
      try {
        Files.delete(path);
        Files.move(tmp, path);
      }
      catch (IOException ignored) {
        log().debug(ignored.toString());
        throw ignored;
      }
    }
  }
  
  @Override
  protected MergeableLibSection newLibSection (String sectionName) {
    return new MergeableLibSection(sectionName);
  }

  @Override
  protected PackageId findMatchingPackageId (PackageId pkgId) {
    // ceiling yields the smallest stored id at or above the partial id. That id is the only
    // candidate checked for a partial match.
    PackageId partialId = pkgId.getPartialId(false);
    PackageId matchingId = m_pkgIds.ceiling(partialId);
    if (matchingId != null && matchingId.isPartialMatch(partialId)) {
      return matchingId;
    }
    
    return null;
  }

  @Override
  protected void addPackageId (PackageId pkgId) {
    m_pkgIds.add(pkgId);
    String manu = pkgId.getManufacturer();
    // add is true only for a new manufacturer, so the database is queried once per manufacturer. A
    // lookup failure is logged, and that manufacturer's concern is left out.
    if (m_manus.add(manu) && m_manuDb != null) {
      try {
        IManufacturerData manuData = m_manuDb.getManufacturerData(manu);
        if (manuData != null) {
          m_concerns.add(manuData.getConcern());
        }
      }
      catch (ManufacturerDatabaseException ignored) {
        log().debug(ignored.toString());
      }
    }
  }

  /**
   * Creates and registers a missing section so a merge always has a target. The cast relies on
   * this class creating lib sections through newLibSection.
   */
  private MergeableLibSection getLibSection (String sectionName) {
    ConfigFile.Section section = getSection(sectionName);
    if (section != null) {
      return (MergeableLibSection) section;
    }
    
    MergeableLibSection libSection = newLibSection(sectionName);
    addSection(libSection);
    return libSection;
  }

  private void write (Writer out)
    throws IOException
  {
    writeComment(out);
    printf(out, "\n");
    
    writeConfigSection(out);
    for (ConfigFile.Section section : getSections()) {
      if (section instanceof LibSection) {
        printf(out, "\n");
        writeLibSection(out, (LibSection) section);
      }
    }
  }
  
  private void writeComment (Writer out) throws IOException {
    printf(out, "# Merged data profile for\n");
    final String fs = "#\t%s\n";
    for (URI uri : m_mergedURIs) {
      printf(out, fs, uri);
    }
    printf(out, "#\n");
  }

  private void updateChecksum (Checksum cs, ConfigSection configSection) {
    // The start marker and its complement at the end separate this section's strings from the next
    // in the digest.
    final int MARKER = 0x5405D798;
    cs.updateInt32(MARKER);
    for (Path dir : configSection.getLibPath()) {
      cs.updateUTF16(dir.toString());
    }
    cs.updateInt32(~MARKER);
  }
  
  private void updateChecksum (Checksum cs, LibSection libSection) {
    final int MARKER = 0x06186488;
    cs.updateInt32(MARKER);
    cs.updateUTF16(libSection.getSectionName());
    for (PackageId pkgId : libSection.getLibraries()) {
      cs.updateUTF16(pkgId.toString());
    }
    cs.updateInt32(~MARKER);
  }
  
  private void writeConfigSection (Writer out)
    throws IOException
  {
    printf(out, "[config]\n");
    printf(out, "path=");
    
    boolean first = true;
    // Directories /a and /b give "path=/a;/b".
    for (Path dir : getLibraryPath()) {
      if (first) {
        first = false;
      }
      else {
        printf(out, ";");
      }
      printf(out, "%s", dir);
    }
    printf(out, "\n");
    printf(out, "use_version=true\n");
  }

  private void writeLibSection (Writer out, LibSection libSection)
    throws IOException
  {
    printf(out, "[%s]\n", libSection.getSectionName());
    for (PackageId pkgId: libSection.getLibraries()) {
      String manu = pkgId.getManufacturer();
      String pr = pkgId.getProgram();
      String rg = pkgId.getRegion();
      int vs = pkgId.getVersion();
      // Manufacturer x, program y, region z and version 2 give "x_y_z_2=true".
      printf(out, "%s_%s_%s_%d=true\n", manu, pr, rg, vs);
    }
  }
  
  private static IManufacturerDatabase getManufacturerDatabase (IApplication app) {
    try {
      return app.getAppService(IManufacturerDatabase.class);
    }
    catch (ServiceNotSupportedException exception) {
      return null;
    }
  }

  private static void printf (Writer out, String fs) throws IOException {
    out.write(fs);
  }

  private static void printf (Writer out, String fs, Object... args) throws IOException {
    // Locale.ROOT keeps %d output independent of the default locale.
    out.write(String.format(Locale.ROOT, fs, args));
  }
  
  /**
   * A library section in a MergeablePackageProfile. A MergeableLibSection
   * is a sub-section of the MergeablePackageProfile which maintains package 
   * ids of the merged profiles.
   */
  final class MergeableLibSection
    extends LibSection
  {
    /**
     * Each library's state, in first-seen order. TRUE means added here; FALSE means disabled here
     * or moved away.
     */
    private final LinkedHashMap<PackageId, Boolean> m_libMap = new LinkedHashMap<>();
    
    // package private constructor
    
    /**
     * Construct a MergeableLibSection instance.
     */
    MergeableLibSection (String sectionName) {
      super(sectionName);
    }

    /**
     * Merge the libraries of the specified section into this section.
     */
    void mergeLibraries (MergeableLibSection other) {
      // A library is added only if no matching package exists in the profile. For an exact
      // duplicate the existing entry stays, except that the default section takes it over from
      // another section. A different id with a partial match is dropped.
      for (PackageId pkgId : other.getLibraries()) {
        assert ! pkgId.isPartial();
        PackageId matchingId = findMatchingPackageId(pkgId);
        if (matchingId == null) {
          addLibrary(pkgId);
          continue;
        }
        
        if (matchingId.equals(pkgId)) {
          log().info("package profile merge: duplicate package %s (ignored)", pkgId);
            if (isDefaultSection()) {
              LibSection libSection = findLibSection(pkgId);
              if (! libSection.isDefaultSection()) {
                // package is not in the default section
                // => move library to this default section.
                moveLibrary(libSection, pkgId);
              }
            }
        }
        else {
          log().info("package profile merge: package %s conflicting with %s (ignored)", pkgId, matchingId);
        }
      }
      
      // Disabled entries are carried over only where this section has no entry, so a merge never
      // turns off an enabled library.
      for (Map.Entry<PackageId, Boolean> entry : other.m_libMap.entrySet()) {
        if (! entry.getValue()) {
          m_libMap.putIfAbsent(entry.getKey(), Boolean.FALSE);
        }
      }
    }

    @Override
    void addLibrary (PackageId pkgId) {
      super.addLibrary(pkgId);
      m_libMap.put(pkgId, Boolean.TRUE);
    }

    @Override
    void addDisabledLibrary (PackageId pkgId) {
      // putIfAbsent keeps a library that was already added enabled.
      m_libMap.putIfAbsent(pkgId, Boolean.FALSE);
    }
    
    @Override
    void moveLibrary (LibSection section, PackageId pkgId) {
      MergeableLibSection otherSection = (MergeableLibSection) section;
      // Precondition: the library is enabled in the other section and not here. Afterwards the two
      // flags are swapped.
      assert ! Boolean.TRUE.equals(m_libMap.get(pkgId));
      assert Boolean.TRUE.equals(otherSection.m_libMap.get(pkgId));
      
      super.moveLibrary(section, pkgId);
      
      m_libMap.put(pkgId, Boolean.TRUE);
      otherSection.m_libMap.put(pkgId, Boolean.FALSE);
    }
    
  }

}
