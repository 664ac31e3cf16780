package egr.generic.io;

import egr.epr.EPR;
import egr.generic.CType;
import egr.generic.Strings;

import java.io.File;
import java.io.IOError;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

/**
 * File path support.
 */
public final class Paths {

	/**
	 * The set of easy-to-divide filename separators.
	 */
	public final static String FILENAME_SEPARATORS;

	/**
	 * The set of easy-to-divide pathname separators.
	 */
	public final static String PATHNAME_SEPARATORS;

	/**
	 * Creates a new instance.
	 */
	private Paths() {
	}

	/**
	 * Returns an object that represents the current working directory.
	 *
	 * @return an object that represents the current working directory.
	 */
	public static Path gGetCurrentDirectory() {

		// An empty path resolved with toAbsolutePath becomes the directory relative paths are
		// resolved against, which is the working directory.
		return java.nio.file.Paths.get("").toAbsolutePath();
	}

	/**
	 * Tests whether the specified path instance represents an empty path.
	 *
	 * @param path the path to test.
	 * @return true if the specified path is an object of an empty path; otherwise, false.
	 * @see java.nio.file.FileSystem#getPath(String, String...)
	 * @see java.nio.file.Paths#get(String, String...)
	 */
	public static boolean gIsEmptyPath(Path path) {

		// An empty path still has one name element, the empty string, so a zero name count is not
		// the test. A root-only path such as "/" has zero names and a root, so it is excluded.
		return path.getNameCount() == 1 && path.getRoot() == null && path.getName(0).toString().isEmpty();
	}

	/**
	 * Creates a path object from the specified file name.
	 *
	 * @param fs       the file system that created this object.
	 * @param fileName the file name string for this object.
	 * @return a path object that represents a file.
	 * @throws InvalidPathException if
	 *                              the result contains more than one name element;
	 *                              {@code fileName} contains a character or name separator that is not permitted;
	 *                              {@code fileName} represents an absolute path,
	 *                              or represents a relative path that is empty or consists of only the single element "."or "..".
	 */
	public static Path gNewFileName(FileSystem fs, String fileName) throws InvalidPathException {

		// getPath can itself throw InvalidPathException for characters the file system does not
		// permit, before any check below runs.
		Path path = fs.getPath(fileName);
		String s;

		// Each test rejects a different input: a root rejects "/a" or "C:", a count other than one
		// rejects "a/b", and an empty string rejects "". "." and ".." are rejected because
		// resolving them would not produce a child of the base directory.
		if (
			path.getRoot() != null || path.getNameCount() != 1 ||
			(s = path.toString()).isEmpty() || s.equals(".") || s.equals("..")) {
			throw new InvalidPathException(fileName, "not a valid file name");
		}

		return path;
	}

	/**
	 * Creates a path object from the specified relative path.
	 *
	 * @param fs   the file system that created this object.
	 * @param path the path string to be converted.
	 * @return the resulting path object.
	 * @throws InvalidPathException if
	 *                              {@code path} represents an absolute path or is empty;
	 *                              the path begins with topmost element "..";
	 *                              {@code path} contains a character or name separator that is not permitted.
	 */
	public static Path gNewRelativePath(FileSystem fs, String path) throws InvalidPathException {

		Path pathObj = fs.getPath(path);
		String s;

		// On Windows, "\a" and "C:a" have a root but are not absolute. The root check below
		// catches those, so both checks are needed.
		if (pathObj.isAbsolute())
			throw new InvalidPathException(path, "path must not be absolute");
		if (pathObj.getRoot() != null)
			throw new InvalidPathException(path, "path must not have a root component");

		// Rooted normalized path removes all topmost elements "..". It may create an empty path.
		// Unrooted normalized path may start with one or more topmost elements "..".

		Path normPath = pathObj.normalize();

		// An input such as "a/.." normalizes to an empty path, which may show as a single empty
		// name rather than zero names, so both cases count as empty.
		if (normPath.getNameCount() == 0 || (s = normPath.getName(0).toString()).isEmpty()) {
			throw new InvalidPathException(path, "empty path");
		}

		// "../x" and "a/../../x" both normalize to a path starting with "..". Resolving that would
		// lead outside the base path, so it is rejected.
		if (s.equals("..")) {
			throw new InvalidPathException(path, "relative path must not start with '..'");
		}

		// The normalized form is returned, so "a/./b" comes back as "a/b".
		return normPath;
	}

	/**
	 * Creates a path object from the specified absolute path.
	 *
	 * @param fs   the file system that created this object.
	 * @param path the path string to be converted.
	 * @return the resulting path object.
	 * @throws InvalidPathException if
	 *                              {@code path} is not absolute;
	 *                              {@code path} contains a character or name separator that is not permitted.
	 */
	public static Path gNewAbsolutePath(FileSystem fs, String path) throws InvalidPathException {

		Path pathObj = fs.getPath(path);

		if (!pathObj.isAbsolute()) {
			throw new InvalidPathException(path, "path is not absolute");
		}

		// normalize works on the text only. On a rooted path a leading ".." is dropped, so "/../a"
		// becomes "/a".
		return pathObj.normalize();
	}

	/**
	 * Creates a list of {@link #gNewAbsolutePath absolute paths} from the specified multi-part path.
	 *
	 * @param fs         the file system that created this object.
	 * @param pathString the path string consisting of a list of absolute paths.
	 * @return the resulting list of path objects.
	 * @throws InvalidPathException if
	 *                              {@code pathString} contains a character or name separator that is not permitted;
	 *                              any of its parts is not absolute.
	 */
	public static List<Path> gNewAbsolutePathList(FileSystem fs, String pathString) throws InvalidPathException {

		ArrayList<Path> list = new ArrayList<>(4);
		String[] paths = Strings.gSplit(pathString, PATHNAME_SEPARATORS, true);

		for (String path : paths) {
			// The first part that is not absolute throws, and no partial list is returned.
			list.add(gNewAbsolutePath(fs, path));
		}

		return list;
	}

	/**
	 * Creates a real path as defined by the {@link java.nio.file.Path#toRealPath toRealPath} method of the {@link java.nio.file.Path} class.
	 * If the real path cannot be determined, the normalized absolute path is returned.
	 *
	 * @param fs   the file system that created this object.
	 * @param path the path string to be converted.
	 * @return the resulting real path object.
	 * @throws InvalidPathException if
	 *                              {@code path} is not absolute;
	 *                              {@code path} contains a character or name separator that is not permitted.
	 * @see java.nio.file.Path#toRealPath
	 */
	public static Path gNewRealPath(FileSystem fs, String path) throws InvalidPathException {

		Path pathObj = fs.getPath(path);

		if (!pathObj.isAbsolute()) {
			throw new InvalidPathException(path, "path is not absolute");
		}

		try {
			// toRealPath resolves symbolic links and needs the file to exist.
			pathObj = pathObj.toRealPath();
		} catch (IOException e) {
			// When the real path cannot be found, for example because the file is missing, only
			// the text is normalized, so links in the result stay unresolved.
			pathObj = pathObj.normalize();
		}

		return pathObj;
	}

	/**
	 * Creates a list of {@link #gNewRealPath real paths} from the specified multi-part path.
	 *
	 * @param fs         the file system that created this object.
	 * @param pathString the path string consisting of a list of absolute paths.
	 * @return the resulting list of path objects.
	 * @throws InvalidPathException if
	 *                              {@code pathString} contains a character or name separator that is not permitted;
	 *                              any of its parts is not absolute.
	 */
	public static List<Path> gNewRealPathList(FileSystem fs, String pathString) throws InvalidPathException {

		ArrayList<Path> list = new ArrayList<>(4);
		String[] paths = Strings.gSplit(pathString, PATHNAME_SEPARATORS, true);

		for (String path : paths) {
			list.add(gNewRealPath(fs, path));
		}

		return list;
	}

	/**
	 * Returns the file path by resolving the specified format {@code fileName} against a base {@code rootPath}.
	 *
	 * @param rootPath the base object.
	 * @param fileName the file name to resolve against the rootPath.
	 * @return the resulting file object.
	 * @throws InvalidPathException if
	 *                              the result contains more than one name element;
	 *                              {@code fileName} contains a character or name separator that is not permitted;
	 *                              {@code fileName} represents an absolute path,
	 *                              or represents a relative path that is empty or consists of only the single element "."or "..".
	 * @see #gNewFileName(FileSystem, String)
	 */
	public static Path gResolveFileName(Path rootPath, String fileName) throws InvalidPathException {

		// The name has been checked to be a single element, so the result is always a direct child
		// of rootPath.
		return rootPath.resolve(gNewFileName(rootPath.getFileSystem(), fileName));
	}

	/**
	 * Returns the file path by resolving the specified relative path against a base {@code rootPath} object.
	 *
	 * @param rootPath the base object.
	 * @param relPath  the relative path to resolve against the rootPath.
	 * @return the resulting file object.
	 * @throws InvalidPathException if
	 *                              {@code relPath} represents an absolute path,
	 *                              or represents a relative path that is empty
	 *                              or begins with topmost element "..";
	 *                              {@code relPath} contains a character or name separator that is not permitted.
	 * @see #gNewRelativePath(FileSystem, String)
	 */
	public static Path gResolveRelativePath(Path rootPath, String relPath) throws InvalidPathException {

		// relPath is normalized and cannot start with "..", so the result stays under rootPath in
		// its text. Symbolic links are not taken into account.
		return rootPath.resolve(gNewRelativePath(rootPath.getFileSystem(), relPath));
	}

	/**
	 * Returns the file path by resolving all name elements of the specified format {@code localName} against a base {@code rootPath}.
	 *
	 * @param rootPath    the base object.
	 * @param localName   a '::' separated sequence of file names.
	 * @param nameSuffix  a sequence of characters that is added to the last name element.
	 * @return the resulting file object.
	 * @throws InvalidPathException if
	 *                              {@code localName} is empty, or is not a valid '::' separated sequence of file names.
	 */
	public static Path gResolveLocalName(Path rootPath, String localName, String nameSuffix) throws InvalidPathException {

		// Example: "a::b::c" with suffix ".x" resolves to rootPath/a/b/c.x. The suffix is added
		// only to the last element.
		Path filePath = rootPath;
		int n = localName.length();

		for (int pos = 0; ; ) {
			int end = localName.indexOf("::", pos);
			if (end == -1) {
				end = n;
			}
			// This rejects an empty localName, a leading "::", "a::::b" and a trailing "a::". The
			// trailing case fails on the pass after "a", when pos equals n.
			if (pos == end) {
				throw new InvalidPathException(localName, "invalid local name");
			}
			String c = localName.substring(pos, end);
			if (end == n && !nameSuffix.isEmpty()) {
				c += nameSuffix;
			}
			filePath = filePath.resolve(gNewFileName(rootPath.getFileSystem(), c));
			// After the last element end is n, so pos becomes n + 2 and the loop exits. A trailing
			// "::" gives pos == n and runs one more pass, which then throws.
			pos = end + 2;
			if (pos > n) {
				break;
			}
		}

		return filePath;
	}

	/**
	 * Returns the string representation of the relative path converted by joining the path name elements with the specified name separator.
	 *
	 * @param relPath       the relative path to convert, which may be {@code null}.
	 * @param nameSeparator a character that separates name elements.
	 * @return the joined multi-part path, or an empty string if {@code relPath} is {@code null}.
	 * @throws IllegalArgumentException if
	 *                                  {@code relPath} represents an absolute path.
	 */
	public static String gJoinPath(Path relPath, char nameSeparator) {

		// A null path and an empty path both yield "", because the empty path's only element is
		// the empty string.
		if (relPath == null) {
			return "";
		}

		if (relPath.isAbsolute()) {
			throw new IllegalArgumentException("path must not be absolute");
		}

		boolean firstItem = true;
		StringBuilder sb = new StringBuilder();

		// Iterating a Path yields only its name elements and never a root. Example: "a/b/c" with
		// '.' gives "a.b.c".
		for (Path path : relPath) {
			if (firstItem) {
				firstItem = false;
			} else {
				sb.append(nameSeparator);
			}
			sb.append(path.toString());
		}

		return sb.toString();
	}

	/**
	 * Splits the specified relative path into arrays of names elements which does not contain any directory separator.
	 *
	 * @param relPath the relative path to convert, which may be {@code null}.
	 * @return an array of the name elements, or an empty array if {@code relPath} is {@code null}.
	 * @throws IllegalArgumentException if
	 *                                  {@code relPath} represents an absolute path.
	 */
	public static String[] gSplitPath(Path relPath) {

		if (relPath == null) {
			return new String[0];
		}

		if (relPath.isAbsolute()) {
			throw new IllegalArgumentException("path must not be absolute");
		}

		// An empty path gives a one-element array holding "", not an empty array.
		int nameCount = relPath.getNameCount();
		String[] parts = new String[nameCount];

		for (int i = 0; i < nameCount; ++i) {
			parts[i] = relPath.getName(i).toString();
		}

		return parts;
	}

	/**
	 * Returns the file name portion of a specified path.
	 *
	 * @param path a path, which may be {@code null}.
	 * @return the file name portion of the specified path. An empty string is returned if the file name is absent.
	 * @see java.nio.file.Path#getFileName()
	 */
	public static String gGetFileName(Path path) {

		// getFileName returns null for a root-only path such as "/". That case and a null path
		// both give "".
		Path name = path != null ? path.getFileName() : null;

		return name != null ? name.toString() : "";
	}

	/**
	 * Tests whether the specified file name has an extension allowed in a compound file name.
	 *
	 * @param fileName a file name or a file path, where the file name is the file component.
	 * @return true if there is an extension allowed in a compound file name; otherwise, false.
	 */
	public static boolean gHasExtension(Path fileName) {

		// A name with a leading dot, such as ".profile", counts as having no extension.
		return startOfExtension(gGetFileName(fileName)) != -1;
	}

	/**
	 * Returns the file name portion of the specified file-pathname
	 * with trailing extension strip off, if there is any extension.
	 *
	 * @param fileName a file name or a file path.
	 * @return the stem portion of the specified file name.
	 */
	public static String gGetStem(Path fileName) {

		String name = gGetFileName(fileName);
		int pos = startOfExtension(name);

		// "archive.tar.gz" gives "archive.tar". ".profile" and ".." are returned unchanged.
		return pos != -1 ? name.substring(0, pos) : name;
	}

	/**
	 * Returns the file extension portion of the specified file name.
	 *
	 * @param fileName a file name or a file path.
	 * @return the extension portion of a file name, including the period mark '.'; otherwise, empty string.
	 */
	public static String gGetExtension(Path fileName) {

		String name = gGetFileName(fileName);

		if (!name.isEmpty()) {
			int pos = startOfExtension(name);
			// Only the last extension is returned, with its dot: "archive.tar.gz" gives ".gz".
			name = pos != -1 ? name.substring(pos) : "";
		}

		return name;
	}

	/**
	 * Replaces in the specified {@code filePath} the stem portion of the file name with {@code newStem}.
	 *
	 * @param filePath the file path where the stem portion needs to be replaced.
	 * @param newStem  the new stem portion.
	 * @return the new file name, or {@code null} if {@code filePath} has no file name.
	 * @throws InvalidPathException if
	 *                              the result contains more than one name element or has a root component;
	 *                              {@code newStem} contains a character or name separator that is not permitted.
	 */
	public static Path gReplaceStem(Path filePath, String newStem) {

		String fileName = gGetFileName(filePath);
		// A root-only path has no file name and gives null. An empty path is let through, so its
		// empty name is replaced by newStem and the result is just newStem.
		if (fileName.isEmpty() && !gIsEmptyPath(filePath)) {
			return null;
		}

		int pos = startOfExtension(fileName);

		if (pos == -1) {
			fileName = newStem;
		} else {
			// The dot and everything after it are kept: "report.txt" with "summary" becomes
			// "summary.txt".
			int n0 = newStem.length();
			int n1 = fileName.length() - pos;
			char[] chars = new char[n0 + n1];
			newStem.getChars(0, n0, chars, 0);
			fileName.getChars(pos, pos + n1, chars, n0);
			fileName = new String(chars);
		}

		FileSystem fs = filePath.getFileSystem();
		Path fname = fs.getPath(fileName);

		// The new name is parsed again so that a newStem holding a separator, such as "a/b",
		// cannot add name elements.
		if (fname.getRoot() != null || fname.getNameCount() != 1) {
			throw new InvalidPathException(fileName, "not a valid file name");
		}

		// resolveSibling keeps the parent directory. For a path without a parent, the result is
		// the new name alone.
		return filePath.resolveSibling(fname);
	}

	/**
	 * Replaces in the specified {@code filePath} the file extension with a new {@code extension}.
	 * If {@code filePath} is not empty and {@code extension} is an empty string, removes the extension.
	 *
	 * @param filePath  the file path where the file extension needs to be replaced.
	 * @param extension the new extension string.
	 * @return the new file name, or {@code null} if {@code filePath} has no file name.
	 * @throws InvalidPathException if
	 *                              the result contains more than one name element or has a root component;
	 *                              {@code extension} contains a character or name separator that is not permitted.
	 */
	public static Path gReplaceExtension(Path filePath, String extension) {

		String fileName = gGetFileName(filePath);
		// Unlike gReplaceStem, an empty path returns null here.
		if (fileName.isEmpty()) {
			return null;
		}

		int pos = startOfExtension(fileName);
		if (pos == -1) {
			// When there is no extension, the new one is appended at the end: "Makefile" with
			// "bak" gives "Makefile.bak".
			pos = fileName.length();
		}

		int n0 = extension.length();
		// A missing leading dot is supplied, so "md" and ".md" both turn "a.txt" into "a.md". An
		// empty extension gives "a".
		boolean needsDot = n0 != 0 && extension.charAt(0) != '.';
		char[] chars = new char[pos + (needsDot ? 1 : 0) + n0];

		fileName.getChars(0, pos, chars, 0);

		if (needsDot) {
			// The increment moves the copy destination past the inserted dot.
			chars[pos++] = '.';
		}

		extension.getChars(0, n0, chars, pos);
		fileName = new String(chars);

		FileSystem fs = filePath.getFileSystem();
		Path fname = fs.getPath(fileName);

		// This is the same single-element check as in gReplaceStem and rejects an extension
		// holding a separator.
		if (fname.getRoot() != null || fname.getNameCount() != 1) {
			throw new InvalidPathException(fileName, "not a valid file name");
		}

		return filePath.resolveSibling(fname);
	}

	/**
	 * Returns a URI represented by the specified path object.
	 * <p>
	 * Converts the specified local file into a file {@link URI}, encoding characters
	 * that are illegal in URIs as specified by RFC 2396.
	 * <p>
	 * The semantics of the resulting URI are defined by the underlying file system provider.
	 * There is no guarantee that a URI may be used to construct a java.net.URL that
	 * could be used to open a connection to the file.
	 *
	 * @param path a local path
	 * @return A URI representing the same abstract pathname
	 * @throws IllegalArgumentException if
	 *                                  {@code path} is relative
	 * @see #gPathToURI(Path, boolean)
	 */
	public static URI gPathToURI(Path path) throws IllegalArgumentException {

		return gPathToURI(path, false);
	}

	/**
	 * Returns a URI represented by the specified path object.
	 * <p>
	 * Converts the specified local file into a file {@link URI}, encoding characters
	 * that are illegal in URIs as specified by RFC 2396.
	 * <p>
	 * The semantics of the resulting URI are defined by the underlying file system provider.
	 * There is no guarantee that a URI may be used to construct a java.net.URL that
	 * could be used to open a connection to the file.
	 *
	 * @param path            a local path
	 * @param combineWithSlash indicates that the resulting URI path will end with a slash ('/').
	 * @return A URI representing the same abstract pathname
	 * @throws IllegalArgumentException if
	 *                                  {@code path} is relative
	 */
	public static URI gPathToURI(Path path, boolean combineWithSlash) throws IllegalArgumentException {

		// Non-default file systems provide their own conversion.

		if (path.getFileSystem() != FileSystems.getDefault()) {
			try {
				// Path.toUri may throw IOError when it cannot get an absolute path. That error is
				// rethrown as the IllegalArgumentException this method declares.
				return path.toUri();
			} catch (IOError e) {
				throw new IllegalArgumentException("path: " + e.getMessage(), e);
			}
		}

		// For the default file system a relative path is rejected, not resolved against the
		// working directory.
		if (!path.isAbsolute()) {
			throw new IllegalArgumentException("path: not absolute: " + path);
		}

		return EPR.OS_IS_WINDOWS
		       ? win32FilePathToURI(path, combineWithSlash)
		       : filePathToURI(path, combineWithSlash);
	}

	/**
	 * Returns a local path constructed from this URI.
	 *
	 * @param uri a URI.
	 * @return the resulting Path object.
	 * @throws IllegalArgumentException   if preconditions on the uri parameter do not hold. The
	 *                                    format of the URI is provider specific.
	 * @throws FileSystemNotFoundException The file system, identified by the URI, does not exist and
	 *                                    cannot be created automatically, or the provider identified by
	 *                                    the URI's scheme component is not installed.
	 */
	public static Path gURItoPath(URI uri) throws IllegalArgumentException, FileSystemNotFoundException {

		// Strip the query and the fragment from a file URI.

		String scheme = uri.getScheme();

		// The default provider rejects a file URI that has a query or fragment component, so one
		// is rebuilt from the scheme, authority and path only.
		if ("file".equals(scheme)) {
			String query = uri.getQuery();
			String fragment = uri.getFragment();

			if (query != null || fragment != null) {
				try {
					// The path given here is already decoded, and this constructor quotes it
					// again. If that fails, the original URI goes on, and Paths.get reports the
					// problem.
					uri = new URI(scheme, uri.getAuthority(), uri.getPath(), null, null);
				} catch (URISyntaxException e) {
					// Keep the original URI.
				}
			}
		}

		// Other schemes go to the provider installed for them. FileSystemNotFoundException is
		// thrown when none applies.
		return java.nio.file.Paths.get(uri);
	}

	/**
	 * Tests whether the specified Unicode character is a control character or a member of the illegal character set in pathnames.
	 *
	 * @param c the Unicode character to test.
	 * @return true if testing character is a control character or an illegal pathname character; otherwise, false.
	 */
	public static boolean gIsInvalidPathChar(char c) {

		// ':', '*', '?' and the separators are rejected only in file names, in
		// gIsInvalidFileNameChar. This set applies to whole paths as well.
		return Character.isISOControl(c) || c == '"' || c == '<' || c == '>' || c == '|';
	}

	/**
	 * Tests whether the specified Unicode character is a control character or a member of the illegal character set in filenames.
	 *
	 * @param c the Unicode character to test.
	 * @return true if testing character is a control character or an illegal filename character; otherwise, false.
	 */
	public static boolean gIsInvalidFileNameChar(char c) {

		return gIsInvalidPathChar(c) || c == ':' || c == '*' || c == '?' || c == '\\' || c == '/';
	}

	/**
	 * Test a filename in Unicode normal form whether it is a valid filename.
	 *
	 * @param fileName a filename string.
	 * @return the filename in Unicode normal form.
	 * @throws InvalidPathException if filename is an invalid filename.
	 */
	public static String gValidateFileName(String fileName) {

		// The string is normalized first, so the string checked and the one returned are the same.
		// Any error index refers to the normalized text, not to the input.
		fileName = Normalizer.normalize(fileName, Normalizer.Form.NFC);
		int n = fileName.length();

		if (n == 0) {
			throw new InvalidPathException(fileName, "empty file name", 0);
		}

		for (int i = 0; i < n; ++i) {
			if (gIsInvalidFileNameChar(fileName.charAt(i))) {
				throw new InvalidPathException(fileName, "invalid file name character", i);
			}
		}

		return fileName;
	}

	/**
	 * Converts the specified local file into a file URI, encoding characters
	 * that are illegal in URIs as specified by RFC 2396.
	 * <p>
	 * The semantics of the resulting URI are defined by the underlying file system provider.
	 * There is no guarantee that a URI may be used to construct a java.net.URL that
	 * could be used to open a connection to the file.
	 *
	 * @param path            a local path
	 * @param combineWithSlash indicates that the resulting URI path will end with a slash ('/').
	 * @return an URI instance for the specified path
	 * @throws IllegalArgumentException if the path can't be converted to URI syntax.
	 */
	private static URI filePathToURI(Path path, boolean combineWithSlash) {

		try {
			String pathName = path.toString();

			// On a system whose separator is '/', no copy is needed unless a trailing slash must
			// be added. The array has one spare slot for that slash.
			if (File.separatorChar != '/' || combineWithSlash && !pathName.endsWith(File.separator)) {
				int pathLen = pathName.length();
				char[] pathChars = new char[pathLen + 1];
				pathName.getChars(0, pathLen, pathChars, 0);
				pathName = fixURIPath(pathChars, 0, pathLen, combineWithSlash);
			}

			return new URI("file", "", pathName, null);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("path: can't be converted to URI: " + path, e);
		}
	}

	/**
	 * Convert the specified local file into a file URI, encoding characters that are
	 * illegal in URIs as specified by RFC 2396. The semantics of the resulting URI
	 * are defined by the underlying file system provider. There is no guarantee that
	 * a URI may be used to construct a java.net.URL that could be used to open a
	 * connection to the file.
	 *
	 * @param path            a local path
	 * @param combineWithSlash indicates that the resulting URI path will end with a slash ('/').
	 * @return an URI instance for the specified path
	 * @throws IllegalArgumentException if the path can't be converted to URI syntax.
	 */
	private static URI win32FilePathToURI(Path path, boolean combineWithSlash) {

		try {
			String pathName = path.toString();
			String authority = "";
			int sourcePos;
			int sourceLen = pathName.length();

			// A drive path such as "C:\dir" keeps its drive and becomes the URI path "/C:/dir".
			if (!pathName.startsWith("\\\\")) {
				assert CType.isAsciiAlpha(pathName.charAt(0)) && pathName.charAt(1) == ':';
				sourcePos = 0;
			} else {
				// UNC path: the server name becomes the URI authority.
				int slash = pathName.indexOf('\\', 2);
				if (slash == -1) {
					sourcePos = sourceLen;
					sourceLen = 0;
				} else {
					// For a UNC path, "\\server\share\dir" gives authority "server" and path
					// "/share/dir".
					authority = pathName.substring(2, slash);
					sourcePos = slash + 1;
					sourceLen -= sourcePos;
				}
			}

			// One extra slot holds the leading '/' and another the optional trailing '/'.
			char[] pathChars = new char[sourceLen + 2];
			pathChars[0] = '/';
			pathName.getChars(sourcePos, sourcePos + sourceLen, pathChars, 1);
			// The range runs from 1 to 1 + sourceLen, so the leading '/' at index 0 is left as is
			// but still counted by the trailing-slash test when sourceLen is 0.
			pathName = fixURIPath(pathChars, 1, 1 + sourceLen, combineWithSlash);

			return new URI("file", authority, pathName, null);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("path: can't be converted to URI: " + path, e);
		}
	}

	/**
	 * Converts a character array in-place into an URI path and obtains a string by constructor.
	 *
	 * @param pathChars        characters of a file path, with room for one more character.
	 * @param blockPos         the offset of the first character to convert.
	 * @param blockLength      the end offset of the characters to convert.
	 * @param combineWithSlash indicates that the resulting path will end with a slash ('/').
	 * @return the new file path.
	 */
	private static String fixURIPath(char[] pathChars, int blockPos, int blockLength, boolean combineWithSlash) {

		// blockLength is an end offset, not a count. The array needs at least one slot after it
		// for the trailing slash.
		int pos = blockPos;

		// Facilitate conversion to UNIX-style.

		if (File.separatorChar != '/') {
			for (; pos < blockLength; ++pos) {
				if (pathChars[pos] == File.separatorChar) {
					pathChars[pos] = '/';
				}
			}
		}

		// Preserve directory path as a URI path.

		if (combineWithSlash && pathChars[blockLength - 1] != '/') {
			// The directory form needs the trailing slash, and the URI path must end with '/'.
			pathChars[blockLength++] = '/';
		}

		// The string always starts at index 0, so a prefix placed before blockPos, such as the
		// leading '/' on Windows, is included.
		return new String(pathChars, 0, blockLength);
	}

	/**
	 * Returns the value of the FILENAME_SEPARATORS field.
	 */
	private static String getNameSeparators() {

		// Windows accepts both '\' and '/' as separators, so both are listed there. Elsewhere only
		// the platform separator is listed.
		return !EPR.OS_IS_WINDOWS ? File.separator : File.separator + "/";
	}

	/**
	 * Returns the value of the PATHNAME_SEPARATORS field.
	 */
	private static String getPathSeparators() {

		StringBuilder sb = new StringBuilder(4);

		sb.append(File.pathSeparatorChar);
		// ';' always separates lists: on Windows it is already the path separator, and elsewhere
		// it is added after ':'.
		if (File.pathSeparatorChar != ';') {
			sb.append(';');
		}

		return sb.toString();
	}

	/**
	 * Returns the left index of the extension portion of the specified filename.
	 *
	 * @param fileName a file name.
	 * @return the index of the left extension portion of the specified file name, or -1 for no extension.
	 */
	private static int startOfExtension(String fileName) {

		int pos = fileName.lastIndexOf('.');

		// Disallow "." and "..", and rule out files that starts with the period mark.

		if (pos == -1 || pos == 0 || (pos == 1 && fileName.equals(".."))) {
			pos = -1;
		}

		return pos;
	}

	static {
		// These run after both final fields are declared, and each field is assigned exactly once
		// when the class initializes.
		FILENAME_SEPARATORS = getNameSeparators();
		PATHNAME_SEPARATORS = getPathSeparators();
	}
}
