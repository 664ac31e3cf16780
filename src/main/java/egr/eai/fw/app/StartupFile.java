package egr.eai.fw.app;

import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.fw.IStartupFile;
import egr.eai.fw.LogFacility;
import egr.eai.fw.StartupFileException;
import egr.eai.fw.StartupFileFormatException;
import egr.eai.fw.StartupFileIOException;
import egr.eai.fw.StartupFileNotFoundException;
import egr.eai.util.Logger;
import egr.eai.util.MsgStr;
import egr.eai.util.Notification;
import egr.eai.util.Translator;
import egr.generic.CType;
import egr.generic.ConfigFile;
import egr.generic.Immutable;
import egr.generic.NullArgumentException;
import egr.generic.Pair;
import egr.generic.Strings;
import egr.generic.gdr.GDRDecodingException;
import egr.generic.gdr.GDRInputException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * <p>Abstract base class for distribution-specific startup files.</p>
 */
public abstract class StartupFile extends ConfigFile implements IStartupFile {

    /**
     * The log facility of the startup files.
     */
    protected static final class LOG_FACILITY
    {
        private static final LogFacility s_facility = LogFacility.get(LOG_FACILITY.class);

        private LOG_FACILITY() { }

        public static LogFacility get() { return s_facility; }
    }

    // -- CONSTRUCTION -----------------------------------------------------------------------------------------------

    protected StartupFile(final IApplication app, final Path rootDir) throws StartupFileException {
        // Both arguments are required; every default path below is resolved against rootDir.
        if (app == null)
            throw new NullArgumentException("app");
        if (rootDir == null)
            throw new NullArgumentException("rootDir");
        m_app = app;
        m_rootDir = rootDir;
        // Stays empty until an app.framework.locale entry is read.
        m_localeName = "";
    }

    // -- PUBLIC OPERATIONS ------------------------------------------------------------------------------------------

    // IStartupFile.

    public String getLocaleName() {
        return m_localeName;
    }

    public Charset getDefaultEncoding() {
        return m_defaultEncoding;
    }

    /**
     * @see    #getProfiles(java.util.List)
     * @return Data profiles specified with the <code>app.gf.data.profile</code> keys.
     */
    public List<Path> getDataProfiles() {
        // Resolves names against the file system on every call, so results can differ between
        // calls.
        return getProfiles(m_dataProfileNames);
    }

    /**
     * @see    #getProfiles(java.util.List)
     * @return Data catalogs specified with the <code>app.gf.data.catalogs</code> keys.
     */
    public List<Path> getCatalogProfiles() {
        return getProfiles(m_catalogProfileNames);
    }

    /**
     * This default implementation returns an unmodifiable view of the data path substitutions specified with the
     * <code>app.gf.data.path.substitution</code> keys.
     */
    public List<Pair<Pattern, String>> getDataPathSubstitutions() {
        // The view reflects substitutions added later; callers cannot modify it.
        return Collections.unmodifiableList(m_dataPathSubstitutions);
    }

    /**
     * This default implementation returns {@code null}.
     */
    public Path getPackagePoolDirectory() {
        return null;
    }

    /**
     * This default implementation returns an unmodifiable view of the package group set; the set may be empty if no
     * package groups have been specified in the startup file.
     */
    public Set<UUID> getPackageGroups() {
        return Collections.unmodifiableSet(m_pkgGroups);
    }

    /**
     * This default implementation returns an unmodifiable view of the map of distribution-specific properties as
     * specified by the startup file's "keyword=value" entries (possibly augmented or overridden by distributions'
     * {@link #newEntryImpl(String,String) newEntryImpl()} implementations).
     */
    public final Map<String,String> getProperties() {
        return Collections.unmodifiableMap(m_properties);
    }

    /**
     * This implementation simply returns {@link #getProperties()}{@code .getOrDefault(key, defaultValue)}.
     *
     * @see   #getProperties()
     */
    public final String getProperty(final String key, final String defaultValue) {
        return m_properties.getOrDefault(key, defaultValue);
    }

    /**
     * This implementation simply returns {@code Optional.ofNullable(}{@link #getProperties()}{@code .get(key))}.
     *
     * @see   #getProperties()
     */
    public final Optional<String> getProperty(final String key) {
        return Optional.ofNullable(m_properties.get(key));
    }

    // -- PROTECTED OPERATIONS ---------------------------------------------------------------------------------------

    /**
     * This default implementation always returns {@code null}; ie. no sections apart from the implicit top-level
     * "section" are expected to be present in the startup file.
     */
    @Override
    protected Section newSection(final String name) throws FormatException {
        return null;
    }

    /**
     * This implementation substitutes property references in the entry's value, passes key and value to
     * {@link #newEntryImpl(String,String) newEntryImpl()} and stores the result in the property map, appending it to
     * a previous value for {@link #isMultiLineProperty(String) multi-line} properties.
     */
    @Override
    protected final void newEntry(final String key, final String value) throws FormatException {

        // Substitute all property references in the value:
        final String v = substitutePropertyReferences(value);  // may throw a FormatException!

        // Call the specialized processing implementation which also tells us whether we should add a multi-line
        // property to a map:
        final Pair<String,Boolean> result = newEntryImpl(key,v);

        // A null result means newEntryImpl consumed the entry and it must not be stored.
        if (result != null) {
            // Add the key/value pair to the property map.
            if (result.getSecond()) {
                // Concatenate entry values with the same key:
                final String prevalue = m_properties.put(key, result.getFirst());
                // A previous value is joined with the new one by a newline; for example, "a" then
                // "b" under one key gives "a\nb".
                if (prevalue != null) {
                    // Multi-line property:
                    m_properties.put(key, prevalue + "\n" + result.getFirst());
                }
            } else m_properties.put(key, result.getFirst()); // ...simply replace any previous value
        }
    }

    protected final IApplication getApplication() {
	return m_app;
    }

    /**
     * <p>Loads the given startup file. If <code>path == null</code>, the file
     * <em>&lt;GF_ROOT&gt;</em>/etc/startup/default.cfg is loaded; relative paths are resolved against
     * <em>&lt;GF_ROOT&gt;</em>/etc/startup.</p>
     *
     * <p>Afterwards the default encoding is set if none has been specified, and the data profile and catalog lists are
     * finalized.</p>
     */
    protected final void loadStartupFile(Path path) throws StartupFileException  {
        // A relative path is taken to be relative to the startup file directory.
        if (path == null)
            path = m_rootDir.resolve("etc").resolve("startup").resolve("default.cfg");
        else if (!path.isAbsolute()) {
            // A path with a root that is still not absolute, such as a drive-relative or
            // root-relative path, cannot be resolved against the startup directory and is
            // rejected.
            if (path.getRoot() != null)
                throw new IllegalArgumentException("invalid startup file path: " + path);
            // "relative to GF_ROOT: /etc/startup/..."
            else path = m_rootDir.resolve("etc").resolve("startup").resolve(path);
        }

        // Both the java.io and the NIO not-found exceptions are reported as
        // StartupFileNotFoundException; other I/O errors and format errors map to their own
        // startup file exceptions.
        try { load(path); }
        catch (final FileNotFoundException | NoSuchFileException x) {
            throw new StartupFileNotFoundException(x,"startup file '%s' not found",path);
        }
        catch (final IOException iox) {
            throw new StartupFileIOException(iox,"I/O exception reading startup file '%s'",path);
        }
        catch (final FormatException fx) {
            throw new StartupFileFormatException(fx,"startup file '%s' has invalid format",path);
        }

        // If no default encoding has been specified so far, use windows-1252:
        if (m_defaultEncoding == null) {
            // Applies only when no app.gf.data.default_encoding entry was read; an explicit entry
            // always wins.
            final String defEnc = "windows-1252";
            try { m_defaultEncoding = Charset.forName(defEnc); }
            catch (final UnsupportedCharsetException x) {
                // ISO-8859-1 is a standard charset every Java platform must support, so this
                // fallback cannot fail.
                m_defaultEncoding = StandardCharsets.ISO_8859_1;
                log().info("encoding %s not supported, falling back to %s",defEnc,m_defaultEncoding);
            }
        }

        // Now we can put together the data profile search path:
        final Path dataPathExtension = m_rootDir.resolve("etc").resolve("data");
        // Added after all app.gf.data.profile.path entries, so <root>/etc/data is searched last.
        m_profilePath.add(dataPathExtension);

        // Move the .cfg entries from the catalog list to the data profile list:
        ArrayList<Path> src = m_catalogProfileNames, dest = m_dataProfileNames;
        // Entries appended from here on are the moved ones, so the reversal below touches only
        // them.
        int oldSize = dest.size();
        // Iterating backwards lets iter.remove() drop an entry without shifting the entries still
        // to be visited.
        for (final ListIterator<Path> iter=src.listIterator(src.size()/*index after last element*/); iter.hasPrevious(); ) {
            final Path p = iter.previous();
            // A .cfg entry in the catalog list is a data profile, so it belongs in the data
            // profile list.
            if (p.toString().endsWith(".cfg")) {
                iter.remove();
                dest.add(p);
            }
        }
        // The entries were moved in reverse order; restore their original order:
        Collections.reverse(dest.subList(oldSize, dest.size()));

        // The data profile list is never empty after loading; it falls back to default.cfg,
        // resolved through the profile search path.
        if (dest.isEmpty()) {
            // No configuration file profile specified in the startup file; implicitly initialize the profile to
            // "default.cfg":
            dest.add(Paths.get("default.cfg"));
        }
        else {
            // Remove later duplicates from the config file profile list to avoid unnecessarily multiple
            // parsing of the data files involved:
            removeDuplicateProfileNames(dest);
        }
        // Catalogs are deduplicated as well, always keeping the first occurrence.
        removeDuplicateProfileNames(src);
    }

    /**
     * Sets the default encoding and records it in the property map if it differs from the current one.
     */
    protected void setDefaultEncoding(final Charset defEncoding) {
        if (defEncoding == null)
            throw new NullArgumentException("defEncoding");
        if (!m_defaultEncoding.equals(defEncoding)) {
            m_properties.put("app.gf.data.default_encoding",defEncoding.name());
            m_defaultEncoding = defEncoding;
        }
    }

    /**
     * <p>This default implementation recognizes the <code>app.framework.locale</code>,
     * <code>app.gf.data.default_encoding</code>, <code>app.gf.data.profile.path</code>,
     * <code>app.gf.data.profile</code>, <code>app.gf.data.catalogs</code>, <code>app.gf.data.path.substitution</code>,
     * <code>app.gf.data.profile.registration</code>, <code>app.gf.data.package_groups</code> and
     * <code>app.gf.data.package_groups.list</code> keys in order to translate their respective values into the
     * corresponding objects.</p>
     *
     * <p>For all other keys, the entry value will be returned in a {@code Pair<String,Boolean>} whose Boolean is the
     * result of {@link #isMultiLineProperty(String) isMultiLineProperty()} for the entry key; if it is {@code true},
     * the value entered in the startup file is <em>appended</em> to an existing value, if any.</p>
     *
     * @see   #newEntry(java.lang.String,java.lang.String)
     * @see   #isMultiLineProperty(java.lang.String)
     * @return <ul><li>A <code>Pair&lt;String,Boolean&gt;</code> containing the value of the currently processed
     *             property in its first component and whether it is to be appended to a previous value in its second
     *             component if the key/value pair shall be entered into the properties map.</li>
     *             <li>{@code null} if the key/value pair shall not be entered into the properties map.</li></ul>
     */
    protected Pair<String,Boolean> newEntryImpl(final String key, final String value) throws FormatException {
        // Keys not matched here fall through to the default case and become ordinary properties.
        switch (key) {

            case "app.framework.locale": {
                m_localeName = value;
                return new Pair<>(value,Boolean.FALSE);
            }

            case "app.gf.data.default_encoding": {
                try {
                    // A later entry with this key replaces an earlier encoding.
                    m_defaultEncoding = Charset.forName(value);
                    // Recognized key/value pair; include into the properties map:
                    return new Pair<>(value,Boolean.FALSE);
                }
                catch (final IllegalCharsetNameException x) {
                    throw new FormatException(fmtErrMsg(i18n("Illegal encoding name: %1").arg(value).toString()),x);
                }
                catch (final UnsupportedCharsetException x) {
                    throw new FormatException(fmtErrMsg(i18n("Encoding '%1' is not supported.").arg(value).toString()),x);
                }
            }

            case "app.gf.data.profile.path": {

                    // HINT: There can be multiple search paths specified with this key:
                try { m_profilePath.addAll(egr.generic.io.Paths.gNewRealPathList(FileSystems.getDefault(),value)); }
                catch (final InvalidPathException x) {
				throw new FormatException(fmtErrMsg(i18n("Invald GF data profile path: %1").arg(value).toString()),x);
				}
                // Path entries accumulate in the search path, in file order, and their raw values
                // are concatenated in the property map.
                return new Pair<>(value,Boolean.TRUE);
			}

            case "app.gf.data.profile": {

                    // HINT: There can be multiple profiles specified with this key:
                m_dataProfileNames.addAll(parseProfileNames(value,DATA_PROFILE_SUFFIXES));
                return new Pair<>(value,Boolean.TRUE);
			}

            case "app.gf.data.catalogs": {

                    // HINT: There can be multiple catalogs specified with this key:
                m_catalogProfileNames.addAll(parseProfileNames(value,DATA_CATALOGS_SUFFIXES));
                return new Pair<>(value,Boolean.TRUE);
			}

            case "app.gf.data.path.substitution": {

                m_dataPathSubstitutions.addAll(parseDataPathSubstitutions(value));
                return new Pair<>(value,Boolean.TRUE);
            }

            case "app.gf.data.profile.registration": {

                try {
                    final Path p = egr.generic.io.Paths.gNewAbsolutePath(FileSystems.getDefault(),value);

                    // Load the registration file, forwarding its entries to this startup file:
                    final DataProfReg df = new DataProfReg();
                    // Recorded before loading, so a catalogs key in the registration file can drop
                    // exactly the profiles that file added.
                    final int oldSize = m_dataProfileNames.size();
                    df.load(p);

                    // If the registration file specifies catalogs, discard the data profiles it has added:
                    if (df.hasCatalogsKey()) m_dataProfileNames.subList(oldSize, m_dataProfileNames.size()).clear();

                    // Called only after the registration file loaded without error.
                    addDataProfileRegistration(p);
                }
                catch (final InvalidPathException x) {
                    throw new FormatException(fmtErrMsg(i18n("Invalid GF data profile registration path: %1").arg(value).toString()),x);
                }
                catch (final IOException | FormatException x) {
                    // A broken registration file is reported, not fatal. Entries it forwarded
                    // before the failure stay in effect.
                    Notification.error(log(),i18n("Failed to load %1: %2").arg(value).arg(x.getLocalizedMessage()));
                    return null; // don't add to properties map
                }

                return new Pair<>(value,Boolean.TRUE);
            }

            case "app.gf.data.package_groups": {

                m_pkgGroups.addAll(parsePackageGroups(value));
                // Not stored as a property, so a ${app.gf.data.package_groups} reference later
                // counts as undefined.
                return null; // don't add to properties map
            }

            case "app.gf.data.package_groups.list": {

                try {
                    final Path p = egr.generic.io.Paths.gNewAbsolutePath(FileSystems.getDefault(),value);
                    m_pkgGroups.addAll(PackageGroupList.read(p));
                }
                catch (final InvalidPathException x) {
                    throw new FormatException(fmtErrMsg(i18n("Invalid package group list path: %1").arg(value).toString()),x);
                }
                catch (final IOException | GDRInputException x) {
                    // GDRInputException wraps the underlying read error, so the cause's message is
                    // reported instead of the wrapper's.
                    Throwable t = (x instanceof GDRInputException) ? ((GDRInputException)x).getCause() : x;
                    Notification.error(log(),i18n("Failed to read %1: %2").arg(value).arg(t.getLocalizedMessage()));
                }
                catch (final GDRDecodingException | ParseException x) {
                    Notification.error(log(),i18n("Failed to load %1: %2").arg(value).arg(x.getLocalizedMessage()));
                }
                // List read errors are reported, not thrown; only an invalid path aborts parsing.
                return null; // don't add to properties map
            }

            default: {

                // Presumably distribution-specific; add into the property map, appending to an existing value if
                // this is a multi-line property:
                return new Pair<>(value,isMultiLineProperty(key));
            }
        }
    }

    /**
     * Called after a data profile registration file has been loaded.
     *
     * @implNote This default implementation does nothing.
     * @param df Path of the data profile registration file.
     */
    protected void addDataProfileRegistration(final Path df) { }

    /**
     * Subclasses that override {@link #newEntryImpl(java.lang.String,java.lang.String) newEntryImpl()} to support
     * distribution-specific keys may override this method to tell for which keys multiple entries may be present in
     * the startup file and the values entered with the key should be concatenated, separated by "\n" (newline
     * character).
     *
     * @implNote This default implementation returns {@code true}.
     *
     * @see   #newEntryImpl(java.lang.String,java.lang.String)
     * @param key Name of the property (entry key) currently being processed.
     * @return {@code false} if this is a single-instance key; then, the new value simply replaces an existing value with
     *         the same key, if any.
     */
    protected boolean isMultiLineProperty(final String key) {
        // With this default, every repeated unknown key accumulates its values instead of
        // replacing them.
        return true;
    }

    private ILogger log() {
        return Logger.get(m_app,LOG_FACILITY.get());
    }

    // -- PRIVATE OPERATIONS -----------------------------------------------------------------------------------------

    private static final List<String> DATA_PROFILE_SUFFIXES = Immutable.singletonList(".cfg"); // Data file profiles: ".cfg"

    // Data files: *.cpr, *.cfg
    private static final List<String> DATA_CATALOGS_SUFFIXES = Immutable.asList(".cpr",".cfg");

    // Replaces references of the form "${name}" in the given value with the values of previously defined properties;
    // "$$" yields a single "$". A FormatException is thrown for malformed or undefined references, and 'value' is
    // returned as is if it contains no "${".
    private String substitutePropertyReferences(final String value) throws FormatException {

        // Values with no "${" are returned unchanged, including a "$$" they contain.
        if (value.indexOf("${") == -1) return value;

        final StringBuilder buf = new StringBuilder(value.length()+32);
        // Values are substituted left to right; a value copied from another property is not
        // scanned again for references.
        final CharacterIterator it = new StringCharacterIterator(value); for (char c=it.current(); c!=CharacterIterator.DONE; c=it.next()) {
            if (c != '$') { buf.append(c); }
            else {
                c = it.next();
                if (c == '{') {
                    // "${" encountered. Scan ahead for the property name, and for "}".
                    c = it.next(); int nameStartOffs = it.getIndex();
                    while (CType.isAsciiAlNum(c)  ||  c == '_'  ||  c == '.') c = it.next();
                    int nameEndOffs = it.getIndex();

                    // Rejects an empty name as in "${}", and a name ended by anything other than
                    // '}', as in "${a-b}" or an unterminated "${a".
                    if (c != '}'  ||  nameStartOffs == nameEndOffs) {
                        throw new FormatException("invalid property reference");
                    }
                    else {
                        final String name = value.substring(nameStartOffs, nameEndOffs);

                        // Only properties stored earlier count, so a property must be defined
                        // above any line that references it.
                        final String modval = m_properties.get(name);
                        if (modval == null) throw new FormatException("undefined property reference ${" + name + '}');
                        else buf.append(modval);
                    }
                }
                else if (c == '$') {
                    // The character before the second '$' is the first '$', so "$$" yields one
                    // '$'.
                    final int pos=it.getIndex();
                    buf.append(value.charAt(pos-1));
                }
                else buf.append('$').append(c);
            }
        }
        return buf.toString();
    }

    /**
     * @param src  Profile names as contained in the startup file entry.
     * @param suff Allowed file name suffixes. If there is only a single suffix, it is appended to every name; else
     *             names not ending with one of the suffixes result in a {@code FormatException}.
     */
    private List<Path> parseProfileNames(final String src, final List<String> suff) throws FormatException {

        final List<Path> result = new ArrayList<>();
        // Names are separated by path separator characters or commas.
        String[] dirs = Strings.gSplit(src,egr.generic.io.Paths.PATHNAME_SEPARATORS+",",true);
        for (String comp : dirs) try {
            // With one suffix it is always appended, so "base" becomes "base.cfg". With several,
            // the name must already end in one of them: "x.cpr" is accepted, while "x.txt" and "x"
            // are rejected.
            if (suff.size() == 1) comp += suff.get(0); else if (!suff.contains(getSuffix(comp))) {
                throw new FormatException(fmtErrMsg(i18n("'%1' has unexpected suffix").arg(comp).toString()));
            }
            // Each name is a file name resolved later against the profile search path; an invalid
            // name fails the whole entry.
            result.add(egr.generic.io.Paths.gNewFileName(FileSystems.getDefault(),comp));
        }
        catch (final InvalidPathException x) {
            throw new FormatException(fmtErrMsg(i18n("'%1' is not a valid profile name").arg(src).toString()),x);
        }
        return result;
    }

    // Parses a substitution of the form <d>pattern<d>replacement<d>[i], where <d> is an arbitrary delimiter character
    // and a trailing "i" makes the pattern case-insensitive.
    private List<Pair<Pattern,String>> parseDataPathSubstitutions(final String value) throws FormatException {

        if (value.isEmpty()) return Immutable.emptyList();

        // Example: "/abc/xyz/i" has delimiter '/', p1i=4, p2i=8 and length 10, so fdi=9 and
        // ci=true. The pattern is "abc" and the replacement "xyz".
        int   fwd = value.length();
        char   sq = value.charAt(0);
        int   p1i = value.indexOf(sq, 1),
              p2i = value.indexOf(sq,p1i+1),
              fdi = (p2i==-1  ||  p2i+2!=fwd) ? -1 : p2i+1;  // index of a flag following the last delimiter, if any
        final boolean ci = (fdi!=-1  &&  value.charAt(fdi)=='i');

        // The final delimiter must be the last character, or be followed by exactly "i". A
        // trailing "x", a missing delimiter or a lone delimiter is rejected.
        if (p1i==-1 || p2i==-1 || p2i+(ci?2:1)!=fwd) {
            throw new FormatException(fmtErrMsg(i18n("Invalid data path substitution '%1'").arg(value).toString()));
        }
        else {
            // Neither the pattern nor the replacement can contain the delimiter character.
            final String regex = value.substring(1,p1i);
            try {
                // UNICODE_CASE makes case-insensitive matching cover non-ASCII letters too.
                final Pattern p = Pattern.compile(regex,(ci ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0));
                return Immutable.singletonList(new Pair<>(p,value.substring(p1i+1,p2i)));
            }
            catch (final PatternSyntaxException x) {
                throw new FormatException(
                    fmtErrMsg(i18n("'%1' used as pattern in data path substitution is not a valid (Java) regular expression").arg(regex).toString()),x);
            }
        }
    }

    private List<UUID> parsePackageGroups(final String value) throws FormatException {

        if (value.isEmpty()) return Immutable.emptyList();

        // Blank items are skipped, so "a,,b" or a trailing comma is accepted.
        String[]   sv = Strings.gSplit(value,',',true);
        UUID[]  uuids = new UUID[sv.length];
        int         n = 0;
        for (int i=0,m=sv.length; i<m; ++i) {
            final String s = Strings.gTrim(sv[i]);
            if (!s.isEmpty()) try { uuids[n++] = UUID.fromString(s); }
            catch (final IllegalArgumentException x) {
                throw new FormatException(fmtErrMsg(i18n("'%1' is not a valid package group ID").arg(s).toString()),x);
            }
        }
        // Wraps only the first n slots, leaving out the places left by skipped blanks.
        return Immutable.<UUID>wrap(uuids,n);
    }

    // Resolves each name against the profile search path; the first existing file is used, or the last candidate if
    // no file exists.
    private List<Path> getProfiles(final List<Path> names) {

        // The result has one entry per name, in the same order, duplicates included.
        final List<Path> res = new ArrayList<>(names.size());

        for (final Path profilePath : names) {
            Path absProfilePath = null;
            // Directories are tried in search path order, and the first match wins.
            for (final Path dataPath : m_profilePath) {
                absProfilePath = dataPath.resolve(profilePath);
                if (Files.isRegularFile(absProfilePath)) break;
            }
            // If no candidate exists, the last directory's candidate is kept, normally
            // <root>/etc/data/<name>. The result is null only when the search path is empty.
            res.add(absProfilePath);
        }
        return res;
    }

    // Removes all but the first occurrence of each name.
    private static void removeDuplicateProfileNames(ArrayList<Path> list) {

        if (list.isEmpty()) return;

        HashSet<Path> dict = new HashSet<>();
        for (Iterator<Path> iter=list.iterator(); iter.hasNext(); ) {
            final Path p = iter.next();
            // HashSet.add returns false for a path already seen, so later duplicates are removed
            // and the first stays in place.
            if (!dict.add(p)) iter.remove();
        }
    }

    private static String getSuffix(final String fn) {
        int p = fn.lastIndexOf('.');
        // Only the last dot counts, so "a.b.cfg" gives ".cfg" and a name without a dot gives "".
        return p == -1 ? "" : fn.substring(p);
    }

    private static MsgStr i18n(final String str) {
        return Translator.i18n(StartupFile.class,str);
    }

    // -- STATE ------------------------------------------------------------------------------------------------------

    private IApplication      m_app;
    private Path              m_rootDir;
    private String            m_localeName;
    private Charset           m_defaultEncoding;

    /**
     * Search directories in lookup order; <root>/etc/data is appended last by loadStartupFile.
     */
    private final ArrayList<Path>   m_profilePath = new ArrayList<>();

    private final ArrayList<Path>   m_catalogProfileNames = new ArrayList<>();

    private final ArrayList<Path>   m_dataProfileNames = new ArrayList<>();

    private final ArrayList<Pair<Pattern,String>> m_dataPathSubstitutions = new ArrayList<>();

    /**
     * Duplicate IDs collapse, and the order of first appearance is kept.
     */
    private final LinkedHashSet<UUID>   m_pkgGroups = new LinkedHashSet<>();

    /**
     * Holds only the stored entries; keys whose newEntryImpl result is null are never stored here.
     */
    private final HashMap<String,String>    m_properties = new HashMap<>();

    // Data profile registration file; forwards its data profile related entries to the enclosing startup file.
    private class DataProfReg extends ConfigFile {

        boolean hasCatalogsKey() {
            return m_hasCatalogsKey;
        }

        @Override
        protected Section newSection(final String s) {
            return null;
        }

        @Override
        protected void newEntry(final String key, final String value) throws FormatException {

            switch (key) {

                // A registration file cannot chain to another registration; the key is ignored
                // here.
                case "app.gf.data.profile.registration":
                break;case "app.gf.data.profile":
                    StartupFile.this.newEntry(key,value);
                break;case "app.gf.data.catalogs":
                    StartupFile.this.newEntry(key,value);
                    // Lets the outer handler discard the data profiles this file added.
                    m_hasCatalogsKey = true;
                break;case "app.gf.data.profile.path":
                    StartupFile.this.newEntry(key,value);
                break;case "app.gf.data.package_groups":
                case "app.gf.data.package_groups.list":
                    StartupFile.this.newEntry(key,value);
                // All other keys in a registration file are ignored and never reach the property
                // map.
                break;default: ;
            }
        }

        private boolean m_hasCatalogsKey;
    }

}
