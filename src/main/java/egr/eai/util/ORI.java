/*
 * Represents a reference to a resource either as an OFML name (an optional package ID plus a
 * '::'-separated local name) or as an absolute filesystem path, through two private subclasses
 * that only the factories and parsers here create. parse picks the form from the input's shape: a
 * leading '::' means a qualified name read with PackageId.parse, any filename separator means a
 * path, and anything else is a relative local name. resolve lets a relative name be completed
 * against an absolute ORI. An OFML base supplies its package ID, and a path base turns the name's
 * parts into path elements beside the base file.
 */
package egr.eai.util;

import egr.generic.NullArgumentException;
import egr.generic.Strings;
import egr.generic.io.Paths;

import java.nio.file.FileSystems;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.util.Objects;

public abstract class ORI {
    public enum Scheme { OFML, Path, HTTP }

    /**
     * Besides these characters, isValidLocalNameChar rejects every char below 0x20. Because ':' is
     * in this set, both local-name checks handle the '::' separator before they consult it.
     */
    private static final String INVAL_LOCAL_NAME_CHARS = "\"<>|:*?\\/;";



    protected ORI () {}

    @Override
    public abstract String toString ();

    public abstract Scheme getScheme ();

    /**
     * Only the OFML subclass overrides this, and there it needs both a package ID and a non-empty
     * local name; path ORIs keep false.
     */
    public boolean isQualifiedName () {
        return false;
    }

    /**
     * True only for an OFML ORI without a package ID; resolve relies on this to decide whether a
     * name needs completing.
     */
    public boolean isRelative () {
        return false;
    }

    /**
     * These defaults throw. Only the OFML subclass overrides the two name getters, and only the
     * path subclass overrides getPath.
     */
    public PackageId getPackageId () {
        throw new UnsupportedOperationException ("not an ofml: ORI");
    }

    public String getLocalName () {
        throw new UnsupportedOperationException ("not an ofml: ORI");
    }

    public Path getPath () {
        throw new UnsupportedOperationException ("not a file: ORI");
    }


    /**
     * Returns the argument unchanged unless it is relative and this ORI is not; only then is its
     * local name handed to doResolve. Example: base '::m::p::1::a' resolving the relative 'b'
     * gives '::m::p::1::b', while a path ORI or a qualified name as argument comes back as is.
     */
    public final ORI resolve (ORI ori) {
        if (ori.isRelative() && !isRelative()) {
            ori = doResolve (ori.getLocalName());
        }
        return ori;
    }

    /**
     * Called only for a relative argument on a non-relative receiver; each subclass builds the
     * result from its own location and the given local name.
     */
    protected abstract ORI doResolve (String localName);



    /**
     * Checks the name with isValidLocalName, which keeps spaces, whereas parse drops them. pkgId
     * may be null, which gives a relative ORI.
     */
    public static ORI newOfmlORI (PackageId pkgId, String localName) {
        if (localName == null)
            throw new NullArgumentException ("localName");

        if (localName.isEmpty())
            throw new IllegalArgumentException ("localName: must not be empty");


        if (!isValidLocalName (localName)) {
            throw new IllegalArgumentException ("localName: invalid: " + localName);
        }

        return new OfmlORI (pkgId, localName);
    }


    /**
     * No conversion to an absolute path is attempted here: a relative path is rejected, not
     * completed.
     */
    public static ORI newPathORI (Path path) {
        if (path == null)
            throw new NullArgumentException ("path");

        if (!path.isAbsolute())
            throw new IllegalArgumentException ("path must be absolute");

        return new PathORI (path);
    }


    /**
     * Parse a string and return a new object instance
     *
     * @param input            the string to parse
     *
     * @return The parsed ORI
     *
     * @throws ParseException if the string could not be parsed
     */
    public static ORI parse (String input) throws ParseException {
        //
        // Allowed formats:
        //
        // qualified (version):     "::manufacturer::program::version::name"
        // qualified (no version):  "::manufacturer::program::name"
        // unqualified:             "name"
        // filesystem-path:         any string containing a filename separator
        //
        // local-name: all characters allowed that aren't control characters or in the
        // set of prohibited characters '"<>|:*?\/;'. Its parts are separated by '::'.
        //


        if (input == null)
            throw new NullArgumentException ("str");

        input = Strings.gTrim (input);

        PackageId pkgId;
        CharacterIterator it;
        char c;

        // Qualified form. PackageId.parse leaves the iterator just after the last part it
        // accepted, so c is the char following the package ID.
        if (input.startsWith("::")) {
            it = new StringCharacterIterator (input);
            pkgId = PackageId.parse (it, PackageId.VersionDetail.Any);
            if ((c = it.current()) != ':' && pkgId.hasVersion() && !pkgId.hasRegion()) {
                // The parsed version number is not followed by '::', so it actually is
                // the start of the local name (e.g. "::manu::prog::250abc"). Drop the
                // version and continue at the '::' preceding it.
                //
                pkgId = pkgId.getPartialId (false);
                // Searching back from just before the current char finds the '::' ahead of the
                // digits. In '::m::p::250' the iterator stands at the end (11) and the search
                // returns 6, so the local name becomes '250'.
                it.setIndex (input.lastIndexOf("::", it.getIndex() - 1));
                c = it.current();
            }

            // Consumes both ':'; the char after them starts the local name.
            if (c != ':' || it.next() != ':')
                throwParseException (input, it, "'::' expected after package ID");

            c = it.next();

        } else {
            // Only unqualified input gets this test, so a qualified name is never read as a path.
            if (Strings.gFindFirstOf(input, Paths.FILENAME_SEPARATORS) != -1) {
                try {
                // Builds the path on the default file system. An InvalidPathException becomes a
                // ParseException with offset -1, because no iterator exists yet.
                Path path = egr.generic.io.Paths.gNewAbsolutePath(
                        FileSystems.getDefault(), input);
                return new PathORI (path);

                } catch (InvalidPathException ex) {
                    throwParseException (input, null, "not a valid absolute path");
                }
            }

            // Unqualified name: with no package ID the result is relative, and resolve can
            // complete it later.
            pkgId = null;
            it = new StringCharacterIterator (input);
            c = it.current();
        }

        // Both branches arrive here with c being the first char of the local name and the iterator
        // standing on it.
        String localName = parseLocalName (input, it, c);

        return new OfmlORI (pkgId, localName);
    }


    public static ORI parseQualifiedName (String input) throws ParseException {
        //
        // Allowed formats:
        //
        //   qualified (version):    ::manufacturer::program::version::name
        //   qualified (no version): ::manufacturer::program::name
        //
        // local-name: all characters allowed that aren't control characters or in the
        // set of prohibited characters '"<>|:*?\/;'. Its parts are separated by '::'.
        //


        if (input == null)
            throw new NullArgumentException ("str");

        CharacterIterator it = new StringCharacterIterator (input);

        PackageId pkgId = PackageId.parse (it, PackageId.VersionDetail.Any);

        char c;
        if ((c = it.current()) != ':' && pkgId.hasVersion() && !pkgId.hasRegion()) {
            // The parsed version number is not followed by '::', so it actually is
            // the start of the local name (e.g. "::manu::prog::250abc"). Drop the
            // version and continue at the '::' preceding it.
            //
            pkgId = pkgId.getPartialId (false);
            it.setIndex (input.lastIndexOf("::", it.getIndex() - 1));
            c = it.current();
        }

        if (c != ':' || it.next() != ':')
            throwParseException (input, it, "'::' expected after package ID");


        // it.next() steps to the first local-name char. An input ending right after '::' yields
        // DONE and then fails the empty-name check.
        String localName = parseLocalName (input, it, it.next());

        return new OfmlORI (pkgId, localName);
    }


    /**
     * Validates the local name from c onwards and returns it without its spaces. nameLen counts
     * the valid chars of the current '::' part, so an empty part fails, whether at the start,
     * between two separators or at the end. Spaces are not counted, so a part made only of spaces
     * is empty too.
     */
    private static String parseLocalName (
            String input, CharacterIterator it, char c) throws ParseException {

        boolean hasSpaces = false;
        int nameLen = 0;
        // splitstart marks where the next copied stretch begins; it starts at c's index because c
        // is the iterator's current char.
        int splitstart = it.getIndex();
        StringBuilder sb = null;
        while (c != CharacterIterator.DONE) {
            if (c == ':') {
                // The second ':' is consumed here, and the loop's it.next() then moves past it.
                if (it.next() != ':')
                    throwParseException (input, it, "single ':' not allowed in local name");
                // An empty part ends the scan at once, and the nameLen check after the loop
                // reports it at this position.
                if (nameLen == 0)
                    break;
                nameLen = 0;
            } else if (c == ' ') {
                // Spaces are dropped from the local name.
                hasSpaces = true;
                if (sb == null)
                    sb = new StringBuilder (input.length() - splitstart);
                // Copies the stretch before the space and restarts after it. Example: for 'a b',
                // sb gets 'a' and splitstart becomes 2; the tail 'b' is appended below, giving
                // 'ab'.
                final int idx = it.getIndex();
                sb.append (input.substring (splitstart, idx));
                splitstart = idx + 1;
            } else {
                if (!isValidLocalNameChar (c))
                    throwParseException (input, it, "character not allowed in local name");
                ++nameLen;
            }
            c = it.next();
        }

        // Also catches a trailing '::' and an empty or all-space name.
        if (nameLen == 0)
            throwParseException (input, it, "invalid use of '::' in local name");

        // The loop only gets here after running to DONE, so the tail from splitstart to the end of
        // input is the rest of the name.
        String result = input.substring (splitstart);
        if (hasSpaces) {
            sb.append (result);
            result = sb.toString();
        }

        return result;
    }



    /**
     * Checks a name passed to newOfmlORI. It uses the same character rule as parseLocalName, but
     * spaces are kept as ordinary chars and every '::' must separate two non-empty parts.
     */
    private static boolean isValidLocalName (String n) {
        int ndcolonPos = 0;     // position right after the last '::' (or the start)

        final int len = n.length();
        if (len == 0) {
            return false;
        }

        char c;
        for (int i = 0; i < len; ++i) {
            if ((c = n.charAt(i)) == ':') {
                // Fails when a ':' opens a part (i equals ndcolonPos, which also covers the name's
                // start), when no char can follow the separator, or when the next char is not ':'.
                // The length test guards charAt(i+1). Example: 'a::::b' fails at index 3, where
                // the first '::' set ndcolonPos to 3.
                if (i == ndcolonPos || (ndcolonPos = i + 2) >= len || n.charAt(i+1) != ':')
                    return false;
                ++i;        // skip second ':'
            } else if (!isValidLocalNameChar (c)) {
                return false;
            }
        }

        return true;
    }


    private static boolean isValidLocalNameChar (char c) {
        // Accepts any char from 0x20 up, space included, unless it is in the prohibited set.
        return (c >= 0x20) && INVAL_LOCAL_NAME_CHARS.indexOf(c) == -1;
    }


    /**
     * The full input is appended to the message, and the error offset is the iterator position, or
     * -1 when there is no iterator.
     */
    private static void throwParseException (
            String input, CharacterIterator it, String msg) throws ParseException {
        msg += ": " + input;
        throw new ParseException (msg, (it != null) ? it.getIndex() : -1);
    }



    /**
     * m_pkgId is null for a relative name. m_localName is non-empty when built by the factories
     * and parsers above, which all reject an empty name.
     */
    private static final class OfmlORI extends ORI {
        private final PackageId m_pkgId;
        private final String m_localName;


        OfmlORI (PackageId pkgId, String localName) {
            m_pkgId = pkgId;
            m_localName = localName;
        }


        @Override
        public String toString() {
            // Uses the package ID's default text, for example '::m::p::2/r::name'; a relative ORI
            // prints only its local name.
            return (m_pkgId == null) ? m_localName
                                     : m_pkgId.toString() + "::" + m_localName;
        }


        @Override
        public boolean equals (Object other) {
            if (!(other instanceof OfmlORI))
                return false;

            OfmlORI ori = (OfmlORI)other;
            // PackageId.equals is identity; equal IDs still compare equal here because
            // PackageId.of hands out shared instances.
            return m_localName.equals (ori.m_localName)
                    && Objects.equals (m_pkgId, ori.m_pkgId);
        }


        @Override
        public int hashCode() {
            // Combines the same two fields that equals compares; a null package ID hashes as 0
            // through Objects.hashCode.
            return 97 * (291 + Objects.hashCode(m_pkgId)) + m_localName.hashCode();
        }



        // - ORI interface implementation ----------------------------------------

        @Override
        public Scheme getScheme () {
            return Scheme.OFML;
        }


        @Override
        public boolean isQualifiedName () {
            return (m_pkgId != null) && !m_localName.isEmpty();
        }


        @Override
        public boolean isRelative() {
            return m_pkgId == null;
        }


        @Override
        public PackageId getPackageId() {
            return m_pkgId;
        }


        @Override
        public String getLocalName () {
            return m_localName;
        }


        @Override
        protected ORI doResolve (String localName) {
            // Keeps this package ID and only replaces the name, so the relative name lands in the
            // same package.
            return new OfmlORI (m_pkgId, localName);
        }
    }



    /**
     * The constructor asserts the path is absolute; newPathORI checks this before calling it.
     */
    private static final class PathORI extends ORI {
        private final Path m_path;


        PathORI (Path path) {
            assert path.isAbsolute();
            m_path = path;
        }


        @Override
        public String toString () {
            return m_path.toString();
        }


        @Override
        public boolean equals (Object other) {
            if (!(other instanceof PathORI)) {
                return false;
            }
            PathORI ori = (PathORI)other;
            return m_path.equals (ori.m_path);
        }


        @Override
        public int hashCode() {
            return m_path.hashCode();
        }


        // - ORI interface implementation ----------------------------------------


        @Override
        public Scheme getScheme () {
            return Scheme.Path;
        }


        @Override
        public Path getPath () {
            return m_path;
        }


        @Override
        protected ORI doResolve (String localName) {
            // Names resolve against the directory holding this path, so they address siblings of
            // the referenced file.
            Path parent = m_path.getParent();

            int i = 0;
            int i_ = localName.indexOf("::");
            // Without '::' the whole local name is a single path element.
            if (i_ == -1) {
                return new PathORI (parent.resolve(localName));
            }

            // Each '::'-separated part of the local name becomes a path element.
            final int len = localName.length();
            // i is the start of the current part and i_ the index of the '::' ending it, or len
            // for the last part; empty parts are skipped. Example: base '/d/f' with 'a::b::c'
            // resolves to '/d/a/b/c'. After the last part, or after a trailing '::', i runs past
            // the end and the loop returns.
            do {
                if (i != i_) {
                    parent = parent.resolve (localName.substring(i, i_));
                }
                if ((i = i_ + 2) >= len) {
                    return new PathORI (parent);
                }
                if ((i_ = localName.indexOf("::", i)) == -1) {
                    i_ = len;
                }
            } while (true);
        }
    }
}
