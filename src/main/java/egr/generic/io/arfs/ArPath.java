package egr.generic.io.arfs;

import egr.generic.NullArgumentException;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.ProviderMismatchException;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

/**
 * An implementation of {@link Path} that is used by
 * {@link ArFileSystem}.
 */
final class ArPath implements Path {
    // +----------------------+----------------------------------------
    // | Instance Variables   |
    // +----------------------+

    /**
     * The file system used by this path.
     */
    private final ArFileSystem m_fs;

    /**
     * This path.
     */
    private final String m_path;


    /**
     * Offsets of names that comprise this path.
     */
    private volatile PathOffsets m_offsets;

    /**
     * The hash code of this path.
     */
    private int m_hashCode;


    // +--------------+--------------------------------------------------
    // | Constructors |
    // +--------------+

    /**
     * Creates an instance of the class.
     *
     * @param fs       the file system to which this path belongs.
     * @param path     the path maintained by the instance.
     * @param validate {@code false} to bypass the input validation.
     *                 {@code true} to request sanitization of specified
     *                 {@code path}.
     */
    ArPath(final ArFileSystem fs, final String path, final boolean validate) {
        m_fs = fs;
        m_path = validatePath(path, validate);
    }


    // +---------------+-------------------------------------------------
    // | Object method |
    // +---------------+

    /*
     * Returns the string representing this path.
     */
    @Override
    public String toString() {
        return m_path;
    }

    /*
     * Returns true if other is of the same class as this and under same
     * file system, and has the exactly the same string.
     */
    @Override
    public boolean equals(final Object other) {
        return (other instanceof ArPath path) && equals(path);
    }

    /*
     * Returns the hash code value for this abstract path.
     */
    @Override
    public int hashCode() {
        int hash = m_hashCode;
        if (hash == 0) {
            final String path = m_path;
            m_hashCode = hash = path.hashCode();
        }
        return hash;
    }

    /*
     * Compares string representation of this object to specified object.
     */
    @Override
    public int compareTo(final Path other) {
        if (other == null) {
            throw new NullArgumentException("other");
        }

        final ArPath o = (ArPath) other;
        return m_path.compareTo(o.m_path);
    }


    // +--------------+--------------------------------------------------
    // | Path methods |
    // +--------------+

    /*
     * Returns the file system that created this path.
     */
    @Override
    public ArFileSystem getFileSystem() {
        return m_fs;
    }

    /*
     * Returns whether the path is an absolute path.
     */
    @Override
    public boolean isAbsolute() {
        final String path = m_path;
        return (!path.isEmpty() && (path.charAt(0) == '/'));
    }

    /*
     * Returns the root component of this path.
     */
    @Override
    public ArPath getRoot() {
        return (isAbsolute() ? m_fs.getRootDirectory() : null);
    }

    /*
     * Returns the file name of this path component.
     *
     * This return the name in the path maintained by this path object as
     * is and could be invalid as OS file name.
     */
    @Override
    public ArPath getFileName() {
        String path = m_path;

        if (path.length() == 1 && path.charAt(0) == '/') {
            // The root has no file name
            return null;
        }

        final PathOffsets offsets = m_offsets;
        if (offsets != null) {
            final int ncount = offsets.ncount();
            if (ncount != 0) {
                path = path.substring(offsets.get(ncount - 1));
            }
        } else {
            final int sep = m_path.lastIndexOf('/');
            if (sep != -1) {
                path = path.substring(sep + 1);
            }
        }

        return new ArPath(m_fs, path, false);
    }

    /*
     * Returns the parent path, or null if this path does not have a
     * parent.
     */
    @Override
    public ArPath getParent() {
        final String path = m_path;

        final int end;

        final PathOffsets offsets = m_offsets;
        if (offsets != null) {
            final int ncount = offsets.ncount();
            if (ncount == 0) {
                // Base case -- there is no parent (no element)
                return null;
            }

            // Offset of the last element in the array
            final int count = offsets.get(ncount - 1);

            switch (ncount) {
            case 1 -> {
                if (count == 0) {
                    // Base case -- there is no parent
                    return null;
                }
                return m_fs.getRootDirectory();
            }
            default -> end = count - 1;
            }
        } else {
            end = path.lastIndexOf('/');
            if (end == -1) {
                // There is no parent
                return null;
            }

            if (end == 0) {
                // Parent is the root
                if (path.length() == 1) {
                    // Base case -- there is no parent
                    return null;
                }
                return m_fs.getRootDirectory();
            }
        }

        return makePath(new PathRange(0, end));
    }

    /*
     * Returns the number of name elements in the path.
     */
    @Override
    public int getNameCount() {
        return getOffsets().ncount();
    }

    /*
     * Returns a name element of this path as a relative Path object.
     */
    @Override
    public ArPath getName(final int index) {
        final PathOffsets offsets = getOffsets();
        if (index < 0 || index >= offsets.ncount()) {
            throw new IllegalArgumentException("index out of range");
        }

        return makePath(offsets.range(index));
    }

    /*
     * Returns a relative Path that is a subsequence of the name element
     * of this path.
     */
    @Override
    public ArPath subpath(final int beginIndex, final int endIndex) {
        final PathOffsets offsets = getOffsets();

        if (beginIndex < 0 || beginIndex >= endIndex || endIndex > offsets.ncount()) {
            throw new IllegalArgumentException("begin and/or end index out of range");
        }

        return makePath(offsets.range(beginIndex, endIndex));
    }

    /*
     * Tests if this path starts with given path.
     */
    @Override
    public boolean startsWith(final Path other) {
        return (other instanceof ArPath path &&
                (this.m_fs == path.m_fs && startsWithImpl(path.m_path)));
    }

    /*
     * Tests if this path starts with given path string.
     */
    @Override
    public boolean startsWith(final String other) {
        return startsWithImpl(validatePath(other));
    }

    /*
     * Tests if this path ends with given path.
     */
    @Override
    public boolean endsWith(final Path other) {
        return (other instanceof ArPath path &&
                (this.m_fs == path.m_fs && endsWithImpl(path.m_path)));
    }

    /*
     * Tests if this path ends with given path string.
     */
    @Override
    public boolean endsWith(final String other) {
        return endsWithImpl(validatePath(other));
    }

    /*
     * Returns a path that is this path with redundant name element
     * removed.
     */
    @Override
    public ArPath normalize() {
        final String path = m_path;

        final PathOffsets offsets = m_offsets;
        if (isNormalized(path, offsets)) {
            return this;
        }

        return makePath(normalize(path, offsets));
    }

    /*
     * Resolves given path against this path.
     */
    @Override
    public ArPath resolve(final Path other) {
        final ArPath o = toArPath(other);
        final ArPath result = resolveImpl(o.m_path);
        return (result != null ? result : o);
    }

    /*
     * Converts given path string to a Path and resolves it against this
     * path.
     */
    @Override
    public ArPath resolve(final String other) {
        final String sanitized = validatePath(other);
        final ArPath result = resolveImpl(sanitized);
        return (result != null ? result : makePath(sanitized));
    }

    /*
     * Resolves the given path against this path's parent path.
     */
    @Override
    public ArPath resolveSibling(final Path other) {
        final ArPath o = toArPath(other);
        final String sibling = resolveSiblingImpl(m_path, o.m_path);
        return (sibling != null ? makePath(sibling) : o);
    }

    /*
     * Converts given path string to a Path and resolves it against this
     * path's parent path.
     */
    @Override
    public ArPath resolveSibling(final String other) {
        final String sanitized = validatePath(other);
        final String sibling = resolveSiblingImpl(m_path, sanitized);
        return makePath((sibling != null) ? sibling : sanitized);
    }

    /*
     * Constructs a relative path between this path and given path.
     */
    @Override
    public ArPath relativize(final Path other) {
        return relativizeImpl(toArPath(other));
    }

    /*
     * Returns a URI to represent this path.
     */
    @Override
    public URI toUri() {
        // This produces URI in following format:
        //  egr-ar:/full/path/to/archive.ar!/path/to/entry

        final URI uri = m_fs.getArFilePath().toUri();
        final String str = (uri.getScheme() + ":" +
                            uri.getSchemeSpecificPart() +
                            "!" + toRealPathName());
        try {
            return new URI("egr-ar", str, null);
        } catch (final URISyntaxException ex) {
            throw new AssertionError(ex);
        }
    }

    /*
     * Returns an absolute path represented by this path.
     */
    @Override
    public ArPath toAbsolutePath() {
        final String path = m_path;
        final int length = path.length();

        if (length != 0 && path.charAt(0) == '/') {
            return this;
        }

        final String defDir = m_fs.getDefaultDirectory();
        assert !defDir.isEmpty() && defDir.charAt(0) == '/';

        return makePath((length == 0) ? defDir : resolveImpl(defDir, path));
    }

    /*
     * Resolves this path and normalized the result.
     */
    @Override
    public ArPath toRealPath(final LinkOption... options) {
        return toAbsolutePath().normalize();
    }

    /*
     * Unsupported.
     */
    @Override
    public WatchKey register(final WatchService watcher,
                             final WatchEvent.Kind<?>[] events,
                             final WatchEvent.Modifier... modifiers) {
        throw new UnsupportedOperationException();
    }


    // +----------------+------------------------------------------------
    // | Package method |
    // +----------------+

    /**
     * Returns {@code true} if specified {@code other} refers to an object
     * equal to this path; {@code false} otherwise.
     *
     * @param other the {@link ArPath} object to compare this path to.
     * @return {@code true} if {@code other} refers to an object equal to
     *         this path. {@code false} if not.
     */
    boolean equals(final ArPath other) {
        return (this.m_fs == other.m_fs && this.m_path.equals(other.m_path));
    }

    /**
     * Returns the real name of this path.
     *
     * @return the real name of this path. This method produces absolute
     *         path name if this path is not absolute.
     */
    String toRealPathName() {
        final String path;
        final PathOffsets offsets;

        if (!isAbsolute()) {
            path = toAbsolutePathName(m_fs, m_path);
            offsets = null; // Invalidate offsets
        } else {
            path = m_path;
            offsets = m_offsets;

            if (isNormalized(path, offsets)) {
                // Short-circuit as it's already normalized
                return path;
            }
        }

        return normalize0(path, offsets);
    }

    /**
     * Returns the path made by appending the given {@code name} to this
     * path.
     *
     * @param name the name to be resolved against this path.
     * @param validate {@code true} to check validity of {@code name}.
     * @return the resolved path name.
     */
    ArPath resolveName(final String name, final boolean validate) {
        if (validate) {
            if (name.isEmpty()) {
                throw new InvalidPathException(name, "file name must not be empty");
            }

            for (int i = 0, length = name.length(); i < length; i++) {
                final char ch = name.charAt(i);
                if (ch == '/') {
                    throw new InvalidPathException(name, "file name must not contain '/'");
                }
                checkInvalidPathChar(name, ch);
            }
        }

        final String path = m_path;

        final String resolved;
        final int length = path.length();

        if (length == 0) {
            resolved = name;
        } else if (path.charAt(length - 1) == '/') {
            resolved = path + name;
        } else {
            resolved = path + "/" + name;
        }

        return new ArPath(m_fs, resolved, false);
    }


    // +----------------+------------------------------------------------
    // | Static methods |
    // +----------------+

    /**
     * Returns the given {@link Path} as a {@link ArPath} instance if
     * the given {@link Path} is an instance of {@link ArPath} class.
     * Otherwise, returns {@code null} if the given {@code path} is not
     * an {@link ArPath} instance and the the argument {@code strict} is
     * {@code false}. If the the argument {@code strict} is {@code true}
     * then throws {@link ProviderMismatchException} if the given
     * {@link Path} is not an {@link ArPath} instance. Throws
     * {@link NullArgumentException} if {@code path} is {@code null} .
     *
     * @param path the {@link Path} to be cast back to {@link ArPath}.
     * @param strict {@code true} to request to throw {@code
     *               ProviderMismatchException} if {@code path} is not
     *               an {@link ArPath} instance. {@code false} to return
     *               {@code null} the specified {@code path} is not an
     *               {@link ArPath} instance.
     * @return the {@code path} as a {@link ArPath}.
     * @throws NullArgumentException if {@code path} is {@code null}.
     * @throws ProviderMismatchException if {@code path} is not an
     *         {@link ArPath} instance and {@code strict} is {@code
     *         true}.
     */
    static ArPath toArPath(final Path path, final boolean strict) {
        if (path instanceof ArPath arPath) {
            return arPath;
        }
        if (path == null) {
            throw new NullArgumentException("path");
        }
        if (strict) {
            throw new ProviderMismatchException();
        }
        return null;
    }

    /**
     * Returns a string that represents the same path as specified
     * {@code path}, but without repeating separator, without invalid
     * path character, and without trailing separator.
     *
     * @param path the path string to be sanitized.
     * @return a string that is the copy of specified {@code path} with
     *         the input validation.
     */
    static String validatePath(final String path) {
        return validatePath(path, true);
    }

    /**
     * Returns a string that represents the same path as specified
     * {@code path}, but without repeating separator, without invalid
     * path character, and without trailing separator.
     *
     * @param path the path string to be sanitized.
     * @param validate {@code false} to bypass the input validation.
     *                 {@code true} to request sanitization of specified
     *                 {@code path}.
     * @return a string that is the copy of specified {@code path} with
     *         the input validation.
     */
    static String validatePath(final String path, final boolean validate) {
        final int start = (validate ? checkNormalized(path) : -1);
        if (start == -1) {
            // There is no redundant separator nor invalid character
            return path;
        }

        final char[] buf = path.toCharArray();
        final int length = buf.length;

        int current = start;
        int next = start;

        // Skip the redundant slashes
        while (++current < length && buf[current] == '/') {
            /* Empty loop body */
        }

        while (true) {
            final char ch;
            if (current < length && (ch = buf[current]) != '/') {
                checkInvalidPathChar(path, ch);

                // Appends the current character to the buffer
                buf[next++] = ch;
                current++;
                continue;
            }

            if (current != length) {
                // Skip slashes
                while (++current < length && buf[current] == '/') {
                    /* Empty loop body */
                }
                if (current != length) {
                    // Keep a single separator between names
                    buf[next++] = '/';
                    continue;
                }
            }

            // Trailing slashes are dropped
            return new String(buf, 0, next);
        }
    }


    // +-------------------+-------------------------------------------
    // | Implementation    |
    // | >= private method |
    // +-------------------+

    // ------ Methods used to implements Path interface.

    /**
     * Implementation of {@link #startsWith(Path)} and {@link
     * #startsWith(String)} that accepts string.
     *
     * @param other the other path represented by string.
     * @return {@code true} if this path starts with {@code other}.
     */
    private boolean startsWithImpl(final String other) {
        final String path = m_path;
        final int length = path.length();
        final int otherLen = other.length();

        if (length < otherLen) {
            return false;  // ----- RETURN -----
        } else if (otherLen == 0) {
            return (length == 0);  // ----- RETURN -----
        }

        if (length > otherLen &&
            path.charAt(otherLen) != '/' &&
            other.charAt(otherLen - 1) != '/') {
            // Check validity of the component
            return false;  // ----- RETURN -----
        }

        return path.startsWith(other);
    }

    /**
     * Implementation of {@link #endsWith(Path)} and {@link
     * #endsWith(String)} that accepts string.
     *
     * @param other the other path represented by string.
     * @return {@code true} if this path ends with {@code other}.
     */
    private boolean endsWithImpl(final String other) {
        final String path = m_path;
        final int length = path.length();
        final int otherLen = other.length();

        if (length < otherLen) {
            return false;  // ----- RETURN -----
        } else if (otherLen == 0) {
            return (length == 0);  // ----- RETURN -----
        }

        if (other.charAt(0) == '/') {
            return path.equals(other);  // ----- RETURN -----
        }

        final int begin = length - otherLen;
        if (begin != 0 && path.charAt(begin - 1) != '/') {
            // Check validity of the component
            return false;  // ----- RETURN -----
        }

        return path.endsWith(other);
    }

    /**
     * Implementation of {@link #resolve(Path)}.
     *
     * @param other the other path as string.
     * @return combined path of this path and specified {@code other},
     *         this path if {@code other} is an empty string, or
     *         {@code null} if {@code other} is an absolute path or this
     *         path is empty.
     */
    private ArPath resolveImpl(final String other) {
        if (other.isEmpty()) {
            return this;
        }

        // resolve the path against this path.
        final String path = m_path;
        if (!path.isEmpty() && other.charAt(0) != '/') {
            return makePath(resolveImpl(path, other));
        }
        // No need to combine the path
        return null;
    }

    /**
     * Implements {@link #relativize(Path)}.
     *
     * @param other the other path to be used for {@code relativize} operation.
     * @return the relative path between this path and {@code other}.
     */
    private ArPath relativizeImpl(final ArPath other) {
        final PathOffsets offsets0 = getOffsets();
        final PathOffsets offsets1 = other.getOffsets();

        final boolean type0 = (offsets0.get(0) != 0);
        final boolean type1 = (offsets1.get(0) != 0);

        if (type0 ^ type1) {
            // If one is absolute path and another is relative or
            // vice-versa. They cannot relative.
            throw new IllegalArgumentException("'other' is different kind of path");  // ----- throw -----
        }

        final int count0 = offsets0.ncount();
        final int count1 = offsets1.ncount();
        int commonCount = 0;
        { // Count the number of common path elements
            for (final int end = Math.min(count0, count1); commonCount < end; commonCount++) {
                final SubString left = getName(offsets0, commonCount);
                final SubString right = other.getName(offsets1, commonCount);
                if (!(left.equals(right))) {
                    break;
                }
            }
        }

        final int goUpCount;
        if (m_path.isEmpty()) {
            // This path object is represented by an empty string. So,
            // this path has a single element that is the empty string.
            // There is nothing to go up from here.
            goUpCount = 0;
        } else {
            goUpCount = count0 - commonCount;
        }

        final String goDownOffset = other.m_path;
        final int goDownEnd = goDownOffset.length();

        final int goDownStart = (commonCount < count1) ? offsets1.get(commonCount) : goDownEnd;
        final int goDownCount = goDownEnd - goDownStart;

        final int length = (goUpCount * 3 + goDownCount);
        final String result;
        if (length == 0) {
            result = "";
        } else {
            final char[] buf = new char[length];
            int current = 0;
            for (int i = 0; i < goUpCount; i++) {
                buf[current++] = '.';
                buf[current++] = '.';
                buf[current++] = '/';
            }

            if (goDownCount == 0) {
                // There we already appended a '/' to the buffer. So
                // simply truncate it.
                current--;
            } else {
                // Use 'end' to represent the distination end position
                // of the copy destination.
                final int end = (current + goDownCount);
                goDownOffset.getChars(goDownStart, goDownEnd, buf, current);
                current = end;
            }

            result = new String(buf, 0, current);
        }

        return makePath(result);
    }

    /**
     * Retrieve the offsets of names in the path.
     *
     * @return the array of offsets of names in the path. Caller side
     *         must not modify the array in anyway.
     */
    private PathOffsets getOffsets() {
        // Get the reference to the cache
        PathOffsets offsets = m_offsets;

        // If the reference is null then construct the offsets...
        if (offsets == null) {
            // Get the reference to path string
            final String path = m_path;
            final int pathLen = path.length();

            // Is this path starts with '/'
            final int nameStart = (pathLen == 0 || (path.charAt(0) != '/') ? 0 : 1);
            int nameCount;

            if (nameStart != pathLen || nameStart == 0) {
                // There is string to process
                nameCount = 1;
                for (int index = path.indexOf('/', nameStart);
                     index != -1;
                     index = path.indexOf('/', index + 1)) {
                    // Found the slash. Count the name
                    nameCount++;
                }
            } else {
                nameCount = 0;
            }

            final int[] newOffsets = new int[nameCount + 1];
            newOffsets[0] = nameStart;

            for (int index = nameStart, offsetIndex = 1;
                 offsetIndex <= nameCount;
                 offsetIndex++) {
                // Get the offset of next occurrence of the separator
                index = path.indexOf('/', index);
                // Post-next index is the name start. Save it to the array
                index = ((index == -1) ? (pathLen + 1) : (index + 1));
                newOffsets[offsetIndex] = index;
            }

            offsets = new PathOffsets(newOffsets);
            m_offsets = offsets;
        }

        return offsets;
    }

    /**
     * Returns the {@code index}-th name in the specified {@code path}.
     *
     * @param offsets the names offsets.
     * @param index index of the desired path name.
     * @return the name associated to specified {@code index}
     */
    private SubString getName(final PathOffsets offsets,
                              final int index) {
        return offsets.subString(m_path, index);
    }

    /**
     * Constructs {@link ArPath} for the part of this path denoted by
     * specified {@code range}.
     *
     * @param range offsets to be extracted.
     * @return a new {@link ArPath} object whose path is the part of this
     *         path in {@code range}.
     */
    private ArPath makePath(final PathRange range) {
        return makePath(m_path.substring(range.begin(), range.end()));
    }

    /**
     * Constructs {@link ArPath} for specified {@code path}.
     *
     * @param path the name of the path to be constructed.
     * @return a new {@link ArPath} object with the specified {@code path}.
     */
    private ArPath makePath(final String path) {
        return new ArPath(m_fs, path, false);
    }


    // ------ Methods used to implement resolve related methods.

    /**
     * Returns the given {@link Path} as a {@link ArPath} instance. If
     * {@code other} is {@code null} then throws {@link
     * NullArgumentException}. If the {@code other} is not a {@link
     * ArPath} instance, then throws {@link ProviderMismatchException}.
     *
     * @param other the object to be casted.
     * @return the {@code other} as a {@link ArPath}.
     * @throws NullArgumentException when {@code other} is {@code null}.
     * @throws ProviderMismatchException when {@code other} is not
     *         {@link ArPath} instance.
     */
    private static ArPath toArPath(final Path other) {
        if (other instanceof ArPath arPath) {
            return arPath;
        }
        if (other == null) {
            throw new NullArgumentException("other");
        }

        throw new ProviderMismatchException();
    }

    /**
     * Methods for {@link #toAbsolutePath()} that produces a string form
     * of the absolute path string of {@code path}. If the specified
     * {@code path} is already an absolute path then it returns {@code
     * path} as is. Otherwise, it combines {@code path} with the base
     * diretory of the specified {@code fileSystem}.
     *
     * @param fileSystem the file system that may have non {@code null}
     *        string that is used as the default directory for
     *        {@code path}.
     * @param path the target path.
     * @return a string form of the absolute path of specified {@code
     *         path}
     */
    private static String toAbsolutePathName(final ArFileSystem fileSystem,
                                             final String path) {
        final int length = path.length();

        if (length != 0 && path.charAt(0) == '/') {
            return path;
        }

        final String defDir = fileSystem.getDefaultDirectory();
        assert !defDir.isEmpty() && defDir.charAt(0) == '/';

        return (length == 0) ? defDir : resolveImpl(defDir, path);
    }

    /**
     * Returns the string representation of normalized {@code path}
     * which is specified by {@code offsets}. If the {@code path} is
     * already normalized, then this method returns {@code path}
     * immediately.
     *
     * @param path the path <b>in string</b> to be normalized.
     * @param offsets offsets of names in the {@code path}.
     * @return the normalized string if {@code path} is not normalized.
     *         Otherwise, {@code path} itself.
     */
    private static String normalize(final String path,
                                    final PathOffsets offsets) {
        if (isNormalized(path, offsets)) {
            return path;  // Short-circuit -- path is already normalized
        }
        return normalize0(path, offsets);
    }

    /**
     * Returns the string representation of normalized {@code path}
     * which is specified by {@code offsets}.
     *
     * @param path the path <b>in string</b> to be normalized.
     * @param offsets offsets of names in the {@code path}.
     * @return the normalized path string of {@code path}.
     */
    private static String normalize0(final String path,
                                     final PathOffsets offsets) {
        final int len = path.length();

        final boolean isAbsolute = (len != 0) && (path.charAt(0) == '/');
        final int rootLen = (isAbsolute ? 1 : 0);

        final class NameBuilder {  // ---------- INNER CLASS ----------

            private final char[] m_buf;
            private int m_len;
            private int elementCount;

            NameBuilder() {
                m_buf = new char[len];

                if (isAbsolute) {
                    // Put separator for absolute path
                    buildName('/');
                }
            }

            @Override
            public String toString() {
                return new String(m_buf, 0, m_len);
            }

            void addName(final SubString name) {
                assert !name.isEmpty();

                if (name.charAt(0) == '.') {
                    final int length = name.length();
                    if (length == 1) {
                        // It is dot -- skip
                        return;
                    } else if (length == 2 && name.charAt(1) == '.') {
                        // It's double dot
                        if (elementCount != 0) {
                            elementCount--;

                            if (elementCount == 0) {
                                // Root path, or the kept ".." names
                                m_len = Math.max(lastIndexOf('/'), rootLen);
                            } else {
                                m_len = lastIndexOf('/');
                            }

                            return;
                        } else if (isAbsolute && path.charAt(rootLen - 1) == '/') {
                            // Current path is an absolute path and
                            // there is no name in the builder in the
                            // buffer.
                            //
                            // ".." at the root refers to the root itself.
                            return;
                        }
                    } else {
                        elementCount++;
                    }
                } else {
                    // Track the normal count
                    elementCount++;
                }

                if (m_len > rootLen) {
                    // Current path has number of names. Append the
                    // separator to concatenate name.
                    buildName('/');
                }

                buildName(name);
            }

            // Appends a character to the internal buffer
            private void buildName(final char ch) {
                m_buf[m_len++] = ch;
            }
            // Appends the specified chunk of character to the internal
            // buffer.
            private void buildName(final SubString name) {
                final int length = name.length();
                name.getChars(0, length, m_buf, m_len);
                m_len += length;
            }

            // Returns -1 when there is no separator in the buffer; a
            // name left behind other names is always preceded by one.
            private int lastIndexOf(final char sep) {
                int index = m_len - 1;
                final char[] buf = m_buf;

                while (index >= 0 && buf[index] != sep) {
                    index--;
                }

                return index;
            }

        }  // ---------- INNER CLASS ----------

        final NameBuilder nameBuilder = new NameBuilder();

        if (offsets != null) {
            final int count = offsets.ncount();
            for (int i = 0; i < count; i++) {
                nameBuilder.addName(offsets.subString(path, i));
            }
        } else {
            // For each name in the path
            for (int offset = rootLen, next; offset < len ; offset = next + 1) {
                // Find the first occurence of separator
                next = path.indexOf('/', offset);
                if (next == -1) {
                    next = len; // Found the last name
                }
                nameBuilder.addName(new SubString(path, offset, next));
            }
        }

        return nameBuilder.toString();
    }

    /**
     * Returns whether the specified {@code path} is a normalized
     * pathname which is specifide by {@code offsets}.
     *
     * @param path the path to be checked.
     * @param offsets offsets of path names.
     * @return {@code true} if the specified {@code path} is the
     *         already normalize string. Returns {@code false} if not.
     */
    private static boolean isNormalized(final String path,
                                        final PathOffsets offsets) {
        final int len = path.length();

        final boolean isAbsolute = (len != 0) && (path.charAt(0) == '/');
        final int rootLen = (isAbsolute ? 1 : 0);

        if (len == rootLen) {
            // Empty path or path is just a slash.
            return true;
        }

        final class NameChecker {  // ---------- INNER CLASS ----------
            private boolean canRemoveDotDot;

            NameChecker() {
                canRemoveDotDot  = isAbsolute;
            }

            boolean checkName(final SubString name) {
                assert !name.isEmpty();

                if (name.charAt(0) == '.') {
                    final int length = name.length();
                    if (length == 1) {
                        // Disallows dot
                        return false;  // ------ RETURN ------
                    } else if (length == 2 && name.charAt(1) == '.') {
                        // Disallows double dots if canRemoveDotDot is
                        // true.
                        if (canRemoveDotDot) {
                            return false;  // ------ RETURN ------
                        }
                    } else {
                        canRemoveDotDot = true;
                    }
                } else {
                    // A following ".." would cancel this name
                    canRemoveDotDot = true;
                }

                return true;
            }
        }  // ---------- INNER CLASS ----------

        final NameChecker nameChecker = new NameChecker();

        if (offsets != null) {
            final int count = offsets.ncount();
            for (int i = 0; i < count; i++) {
                if (!nameChecker.checkName(offsets.subString(path, i))) {
                    return false;  // ------ RETURN ------
                }
            }
        } else {
            // For each name in the path
            for (int offset = rootLen, next; offset < len; offset = next + 1) {
                // Find the first occurence of separator
                next = path.indexOf('/', offset);
                if (next == -1) {
                    next = len; // Found the last name
                }

                if (!nameChecker.checkName(new SubString(path, offset, next))) {
                    return false;  // ------ RETURN ------
                }
            }
        }

        return true;
    }

    /**
     * Methods for {@link #resolve(String)} and its similar methods that
     * produces the resolved path string.
     *
     * @param parent the parent component of the resolving path.
     * @param child the child component of the resolving path.
     * @return the resolved string.
     */
    private static String resolveImpl(final String parent,
                                      final String child) {
        assert !parent.isEmpty() && !child.isEmpty();
        final int parentLen = parent.length();
        final boolean isRootAdded = !(parentLen == 1 && parent.charAt(0) == '/');

        // Pre-allocate the required amount to avoid intermediate copy
        final StringBuilder builder = new StringBuilder(parentLen + (isRootAdded ? 1 : 0) + child.length());
        builder.append(parent);

        if (isRootAdded) {
            builder.append('/');
        }

        builder.append(child);

        return builder.toString();
    }

    /**
     * Implements {@link #resolveSibling(String)} and {@link
     * #resolveSibling(Path)} that produces a string form of the
     * combined name.
     *
     * @param base the base path that supposes to resolve the sibling.
     * @param other the other path that binds to the base.
     * @return the combined path. If {@code other} is an absolute path
     *         or the {@code base} has no parent, then {@code null}.
     */
    private static String resolveSiblingImpl(final String base,
                                             final String other) {
        final int otherLen = other.length();

        if (otherLen != 0 && other.charAt(0) == '/') {
            // other is an absolute path and does not resolved
            // against base
            return null;  // ---- RETURN  ----
        } else if ((base.length() == 1 && base.charAt(0) == '/')) {
            // the base is the root (which has not parent)
            // We know that we can't resolve the sibling in this case
            return null;  // ---- RETURN  ----
        }

        final int sep = base.lastIndexOf('/');
        if (sep == -1) {
            // the base has no parent
            // We know that we can't resolve the sibling in this case
            return null;  // ---- RETURN  ----
        }

        if (otherLen == 0) {
            // Combined name is just the parent.
            return base.substring(0, (sep == 0 ? 1 : sep));
        } else {
            // Get combined name in chars.
            final char[] combined = new char[sep + 1 + otherLen];
            // Get characters upto the parent
            base.getChars(0, sep + 1, combined, 0);
            // Get characters of the "other"
            other.getChars(0, otherLen, combined, sep + 1);
            return new String(combined);
        }
    }

    /**
     * Checks whether there is a redundant path separator or invalid path
     * character in the specified {@code path}.
     *
     * @param path the path string to be checked.
     * @return {@code -1} if specified {@code path} does not have
     *         redundant path separator. If the specified {@code path}
     *         has repeating separators then it returns the offset
     *         following the first slash of them. If it has a trailing
     *         separator then it returns the offset of that separator
     *         ({@code 1} when the path is made of slashes only).
     * @throws InvalidPathException if {@code path} contains a character
     *         that cannot be part of a path.
     */
    private static int checkNormalized(final String path) {
        // Get the length of path name
        final int length = path.length();
        int index = 0;

        while (index < length) {
            final char ch = path.charAt(index);
            checkInvalidPathChar(path, ch);

            if (ch == '/') {
                final int last = index;
                // Skip slashes
                while (++index < length && path.charAt(index) == '/') {
                    /* Empty loop body */
                }

                if (index == length) {
                    // There is trailing slash.
                    if (last == 0) {
                        // Found a leading slash but this slash is the
                        // only element of the path.
                        return (length == 1 ? -1 : 1);  // --- RETURN ---
                    }
                    return last;  // --- RETURN ---
                } else if (index - last > 1) {
                    // Found a repeating '/'
                    return last + 1;  // --- RETURN ---
                }
                continue;
            }

            // Goto the next character
            index++;
        }

        return -1;
    }

    /**
     * Checks whether the specified character cannot contain in a path.
     *
     * @param path the path to be checked.
     * @param ch the character to be checked.
     */
    private static void checkInvalidPathChar(final String path,
                                             final char ch) {
        if (ch == '\u0000') {
            throw new InvalidPathException(path, "nul character not allowed");  // ----- throw -----
        }
    }

}
