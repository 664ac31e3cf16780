/*
 * Represents one package group built from a list of package lines, and assembles its shared data
 * directory from the data directories of its distribution packages. The constructor filters the
 * lines: a repeated name or a conflicting package id drops the later line. It then derives the
 * manufacturers and their common concern. buildDataDirectory merges every package data tree into
 * an in-memory tree of Directory, DirectoryLink and FileLink nodes. It writes that tree as real
 * directories and symbolic links in a temporary directory, rewrites the profile files there, and
 * moves the result into place. Later calls, or an existing directory, only reload the profile
 * list.
 */
package egr.eai.impl.dsr;

import egr.eai.dsr.IManufacturerData;
import egr.eai.dsr.IManufacturerDatabase;
import egr.eai.dsr.IPackageGroup;
import egr.eai.dsr.ManufacturerDatabaseException;
import egr.eai.dsr.PackageGroupConflictException;
import egr.eai.dsr.PackageGroupConstructionException;
import egr.eai.dsr.PackageGroupIOException;
import egr.eai.fw.ILogger;
import egr.eai.util.PackageId;
import egr.epr.CRC128;
import egr.epr.Checksum;
import egr.generic.ConfigFile;
import egr.generic.GenericConfigFile;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.SortedArraySet;
import egr.generic.Util;
import egr.generic.io.DeleteFileTreeVisitor;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

final class PackageGroup implements IPackageGroup {

	
	// +---------------+---------------------------------------------------------
	// | nested types  |
	// +---------------+

	private static final class Directory extends AbstractFile {

		/**
		 * Number of path components between this node and the root data directory; the root has
		 * depth 0.
		 */
		private final int m_depth;
		/**
		 * Keyed by a single file name, never by a multi-component path.
		 */
		private final HashMap<Path, AbstractFile> m_entries;

		Directory(int depth, Path target) {
			super(target);

			assert depth >= 0;

			m_depth = depth;
			m_entries = new HashMap<Path, AbstractFile>();
		}

		@Override
		Path create(Path directory) throws IOException {
			// Creates a real directory named after the target's last component, then materializes
			// each child inside it.
			Path subDirectory = Files.createDirectory(directory.resolve(getTarget().getFileName()));
			for (AbstractFile entry : m_entries.values()) {
				entry.create(subDirectory);
			}
			return subDirectory;
		}

		@Override
		List<DirectoryLink> checkConflict(Directory directory) {
			// An existing real directory absorbs another real directory, so nothing needs to be
			// expanded.
			return Immutable.emptyList();
		}

		@Override
		List<DirectoryLink> checkConflict(DirectoryLink directoryLink) throws PackageGroupConflictException {
			// The link is handed back so that the caller expands its contents into this existing
			// real directory.
			return Immutable.singletonList(directoryLink);
		}

		int getDepth() {
			return m_depth;
		}

		AbstractFile getEntry(Path name) {
			assert name.equals(name.getFileName());

			return m_entries.get(name);
		}

		/**
		 * Adds a real subdirectory. The returned links are directories whose contents must still
		 * be merged into it.
		 */
		List<DirectoryLink> addDirectory(Path name) throws PackageGroupConflictException {
			assert name.equals(name.getFileName());

			Directory directory = new Directory(getDepth() + 1, getTarget().resolve(name));
			AbstractFile entry = m_entries.get(name);
			if (entry == null) {
				m_entries.put(name, directory);
				return Immutable.emptyList();
			} else {
				List<DirectoryLink> unresolved = entry.checkConflict(directory);
				// One returned link means the entry was a directory link. It is replaced by a real
				// directory and the old link is expanded into it.
				if (unresolved.size() == 1) {
					m_entries.put(name, directory);
				}
				return unresolved;
			}
		}

		/**
		 * Adds a link to a regular file; an existing directory or directory link with the same
		 * name throws a conflict.
		 */
		void addFileReference(ILogger log, Path name) throws PackageGroupConflictException {
			Path fileName = name.getFileName();
			FileLink fileLink = new FileLink(name);
			AbstractFile entry = m_entries.get(fileName);
			if (entry != null) {
				entry.checkConflict(log, fileLink);
			}
			// On a name clash between two files, the file added later replaces the earlier link.
			m_entries.put(fileName, fileLink);
		}

		/**
		 * Adds a link to a package subdirectory. A clash with a file throws; a clash with a
		 * directory or a directory link may return links to expand.
		 */
		List<DirectoryLink> addDirectoryReference(Path name) throws PackageGroupConflictException {
			Path fileName = name.getFileName();
			DirectoryLink directoryLink = new DirectoryLink(getDepth() + 1, name);
			AbstractFile entry = m_entries.get(fileName);
			if (entry == null) {
				m_entries.put(fileName, directoryLink);
				return Immutable.emptyList();
			} else {
				List<DirectoryLink> unresolved = entry.checkConflict(directoryLink);
				// Two links means two different targets share this name. The entry becomes a real
				// directory that keeps the existing link's target, and both links are returned for
				// expansion.
				if (unresolved.size() == 2) {
					m_entries.put(fileName, new Directory(getDepth() + 1, unresolved.get(0).getTarget()));
				}
				return unresolved;
			}
		}
		
	}

	private static abstract class Link extends AbstractFile {

		protected Link(Path target) {
			super(target);
		}

		@Override
		/* internal */ Path create(Path directory) throws IOException {
			Path target = getTarget();
			// The link is named after the target's last component and points at the target path as
			// given.
			return Files.createSymbolicLink(directory.resolve(target.getFileName()), target);
		}

	}

	private static final class DirectoryLink extends Link {

		private final int m_depth;

		DirectoryLink(int depth, Path target) {
			super(target);

			assert depth >= 0;
			assert Files.isDirectory(target);

			m_depth = depth;
		}

		@Override
		List<DirectoryLink> checkConflict(Directory directory) {
			// A directory link met by a real directory is returned, so the caller replaces it and
			// expands it.
			return Immutable.singletonList(this);
		}

		@Override
		List<DirectoryLink> checkConflict(DirectoryLink directoryLink) throws PackageGroupConflictException {
			// Same target: no links are returned and the entry is not replaced.
			// Different targets: both links are returned, which makes the caller turn the entry
			// into a real directory.
			if (getTarget().equals(directoryLink.getTarget())) {
				return Immutable.emptyList();
			} else {
				return Immutable.asList(this, directoryLink);
			}
		}

		int getDepth() {
			return m_depth;
		}

	}

	private static final class FileLink extends Link {

		FileLink(Path target) {
			super(target);

			assert Files.isRegularFile(target);
		}

		@Override
		void checkConflict(ILogger log, FileLink fileLink) throws PackageGroupConflictException {
			final Path target = getTarget();
			final Path other = fileLink.getTarget();
			try {
				if (!equalFileContent(target, other)) {
					// Differing content is only logged; the caller still replaces the earlier
					// link.
					log.info("conflicting paths %s and %s", target, other);
				}
			} catch (IOException e) {
				throw new PackageGroupConflictException(e, "conflictiong paths %s and %s", target, other);
			}
		}

		/**
		 * Paths count as equal if they are the same path or equal config files. Otherwise sizes
		 * must match, and two empty files are equal without reading them; only then are CRC128
		 * checksums compared.
		 */
		private static boolean equalFileContent(Path p1, Path p2) throws IOException {
			if (p1.equals(p2)) return true;

			if (equivalentConfigFiles(p1, p2)) return true;

			long size1 = Files.size(p1);
			if (Files.size(p2) != size1) return false;
			if (size1 == 0) return true;

			final int ks = 8 * 1024;
			// The buffer never exceeds 8 KiB: a 3000-byte file gets a 3000-byte buffer, a
			// 20000-byte file an 8192-byte one.
			byte[] buffer = new byte[(int) Math.min(size1, ks)];

			// Both files have the same size, so one buffer serves both reads.
			return Arrays.equals(computeChecksum(p1, buffer), computeChecksum(p2, buffer));
		}

		private static boolean equivalentConfigFiles(Path p1, Path p2) throws IOException {
			// Only when both names end in ".cfg" are they compared as parsed config files; a
			// format error falls through to the byte comparison.
			if (p1.toString().endsWith(".cfg") && p2.toString().endsWith(".cfg")) {
				try {
					GenericConfigFile cfg1 = new GenericConfigFile();
					GenericConfigFile cfg2 = new GenericConfigFile();
					cfg1.load(p1);
					cfg2.load(p2);
					return cfg1.equals(cfg2);
				} catch (ConfigFile.FormatException e) {
					// ignore and return
				}
			}
			return false;
		}

		private static byte[] computeChecksum(Path p, byte[] buffer) throws IOException {
			final Checksum cs = new CRC128();
			try (final InputStream input = Files.newInputStream(p)) {
				// The read loop feeds only the bytes actually read, so a short final read does not
				// pull in stale buffer contents.
				for (int count; (count = input.read(buffer)) != -1; ) {
					cs.update(buffer, 0, count);
				}
			}
			return cs.getValueBits();
		}

	}

	
	// +-----------------------+---------------------------------------------------
	// | static attribute      |
	// +-----------------------+

	/* internal */ static final String DATA_DIR_NAME     = "data";
	/* internal */ static final String REGISTRY_DIR_NAME = "registry";
	/* internal */ static final String PROFILES_DIR_NAME = "profiles";

	
	// +---------------+---------------------------------------------------------
	// | attributes    |
	// +---------------+

	private final PackageGroupManager m_pkgGrpMng;
	private final UUID  m_id;
	/**
	 * Names the per-group directory under the manager's package group data directory.
	 */
	private final String m_digest;
	private final ImmutableList<DistributionPackage> m_distPkgs;
	private final String             m_concern;
	private final SortedSet<String> m_manufacturers;
	private final Path m_dataDir;
	/**
	 * Stays empty until buildDataDirectory has run, and is replaced only under m_initLock.
	 */
	private       ImmutableList<Path> m_dataProfiles = Immutable.emptyList();

	/**
	 * Makes concurrent buildDataDirectory calls on this group run one at a time.
	 */
	private final Object m_initLock;

	
	// +-----------------+-------------------------------------------------------
	// | constructors    |
	// +-----------------+

	PackageGroup(
		PackageGroupManager      pkgGrpMng,
		UUID                     id,
		String                   digest,
		List<PackageGroupLine> lines)
	throws
		PackageGroupConstructionException {

		assert pkgGrpMng != null;
		assert id != null;
		assert digest != null;
		assert lines != null;
		assert !lines.stream().anyMatch(l->l==null);

		m_pkgGrpMng = pkgGrpMng;
		m_digest = digest;
		m_id = id;

		{
			// Names seen so far; the first line with a given name wins.
			Set<String>                   names = new HashSet<String>();
			NavigableSet<PackageId> pkgIdDomain = new TreeSet<PackageId>();
			ArrayList<DistributionPackage> pkgs = new ArrayList<DistributionPackage>();
			for (PackageGroupLine l : lines) {
				if (!names.add(l.getName())) {
					log().info(
						"duplicate package name '%s' " +
						"in package group '%s' " +
						"(distribution package %s ignored)",
						l.getName(), id, l.getDistributionPackageId());
					continue;
				}
				DistributionPackage distPkg = new DistributionPackage(pkgGrpMng, id, l);
				PackageId pkgId = distPkg.getPackageId();
				if (pkgId != null) {
					// Finds the first already accepted id ordered after this id's partial form. If
					// it partially matches, the current line is dropped, so earlier lines take
					// precedence.
					PackageId cp = pkgIdDomain.higher(pkgId.getPartialId(false));
					if (cp != null && cp.isPartialMatch(pkgId)) {
						log().info(
							"conflicting packages '%s' and '%s' " +
							"in package group '%s' " +
							"(distribution package %s ignored)",
							cp, pkgId, id, l.getDistributionPackageId());
						continue;
					}
					// Packages without an id are never checked here and are kept.
					pkgIdDomain.add(pkgId);
				}
				pkgs.add(distPkg);
			}
			m_distPkgs = Immutable.copy(pkgs);
		}

		{
			SortedSet<String> manufacturers = collectManufacturers(m_distPkgs);
			// The concern is derived from the filtered packages, not from every line.
			m_concern = getCommonConcern(pkgGrpMng, manufacturers);
			m_manufacturers = manufacturers;
		}

		// The layout is <package group data directory>/<digest>/data.
		m_dataDir = m_pkgGrpMng.getPackageGroupDataDirectory().resolve(m_digest).resolve(DATA_DIR_NAME);

		m_initLock = new Object();
	}

	
	// +-------------------+---------------------------------------------------------
	// | IPackageGroup     |
	// +-------------------+

	@Override
	public UUID getGroupId() {
		return m_id;
	}

	@Override
	public String getDigest() {
		return m_digest;
	}

	@Override
	public Path getDataDirectory() {
		return m_dataDir;
	}

	@Override
	public List<Path> getDataProfiles() {
		return m_dataProfiles;
	}

	@Override
	public String getConcern() {
		return m_concern;
	}

	@Override
	public SortedSet<String> getManufacturers() {
		return m_manufacturers;
	}

	@Override
	public List<PackageId> getPackageIds() {
		// Sized for every package, but only the first numIds slots are wrapped, which skips
		// packages without an id.
		PackageId[] pkgIds = new PackageId[m_distPkgs.size()];
		int numIds = 0;
		for (DistributionPackage dp : m_distPkgs) {
			PackageId pid = dp.getPackageId();
			if (pid != null) {
				pkgIds[numIds++] = pid;
			}
		}
		return Immutable.wrap(pkgIds, numIds);
	}

	@Override
	public List<DistributionPackage> getDistributionPackages() {
		return m_distPkgs;
	}

	
	// +---------------------------+-------------------------------------------------
	// | Internal methods          |
	// +---------------------------+

	/* internal */ PackageGroupManager getGroupManager() {
		return m_pkgGrpMng;
	}

	/* internal */ void buildDataDirectory() throws
		PackageGroupConflictException,
		PackageGroupConstructionException,
		PackageGroupIOException {

		synchronized (m_initLock) {

			Path dataParentDir = m_dataDir.getParent();
			// The digest directory only appears through the move below, so its existence means a
			// previous build finished.
			if (Files.isDirectory(dataParentDir)) {
				// Package group data directory exists already; just reload its profiles.
				m_dataProfiles = Immutable.copy(listProfiles(m_dataDir.resolve(PROFILES_DIR_NAME)));
				return;
			}

			// Build the data directory in a temporary directory first and move it into
			// place atomically afterwards.

			Directory dataDirHierarchy = constructDataDirectoryHierarchy();

			try {
				// Created beside the digest directory, so the final move stays within one parent
				// directory; the prefix is the digest and a dot.
				Path parentTemp  = Files.createTempDirectory(dataParentDir.getParent(), m_digest + ".");
				// The tree is written under parentTemp/data and profiles are rewritten there.
				// Their paths are then mapped to the same relative paths under the final digest
				// directory.
				try {
					
					// Create temporary data directory tree.
					dataDirHierarchy.create(parentTemp);
					
					// Rewrite temporary profiles.
					ImmutableList<Path> dataProfiles = Immutable.map(
						rewriteProfiles(parentTemp),
						p -> dataParentDir.resolve(parentTemp.relativize(p)));
					
					// Move temporary data directory into place.
					try {
						// Renames the whole temporary digest directory into place in one step, so
						// no partially built directory is ever visible.
						Files.move(parentTemp, dataParentDir, StandardCopyOption.ATOMIC_MOVE);
					} catch (FileAlreadyExistsException e) {
						
						// The data directory has been created in the meantime; keep the
						// existing one and delete the temporary directory again.
						
						try {
							// Another builder finished first. Its directory is kept and a failed
							// deletion here is only logged.
							Files.walkFileTree(
								parentTemp,
								new DeleteFileTreeVisitor(DeleteFileTreeVisitor.ErrorAction.Stop));
						} catch (IOException e1) {
							// Ignore deletion error.
							log().debug(e1);
						}
					}

					// Set in both outcomes of the move, using the paths mapped to the final
					// location.
					m_dataProfiles = Immutable.copy(dataProfiles);
					
				} catch (IOException e) {

					// Clean up temporary directory.
					try {
						// A deletion failure is attached to the original error, which is the one
						// rethrown.
						Files.walkFileTree(
							parentTemp,
							new DeleteFileTreeVisitor(DeleteFileTreeVisitor.ErrorAction.Stop));
					} catch (IOException e1) {
						e.addSuppressed(e1);
					}

					throw e;
					
				}
			} catch (IOException e) {
				// Every I/O failure, including one from the temporary directory creation, leaves
				// as PackageGroupIOException.
				throw new PackageGroupIOException(e, "failed to create package group data directory");
			}
			
		}
		
	}

	/* internal */ ILogger log() {
		return m_pkgGrpMng.log();
	}

	private Directory constructDataDirectoryHierarchy() throws PackageGroupConflictException, PackageGroupIOException {
		// The root node's target is the final data directory; only its last component "data" is
		// used when it is written.
		Directory result = new Directory(0, m_dataDir);
		ArrayDeque<DirectoryLink> workSet = new ArrayDeque<DirectoryLink>();

		// Seed the work set with the distribution package data directories and create
		// a real profiles directory in the package group data directory.
		for (DistributionPackage dp : m_distPkgs) {
			// Each package data directory enters at depth 0, so its contents merge directly into
			// the root.
			workSet.add(new DirectoryLink(0, dp.getDataDirectory()));
		}
		// On the empty root this returns no links. It makes "profiles" a real directory, so each
		// package's profile files become separate links that can later be rewritten.
		workSet.addAll(result.addDirectory(m_dataDir.getFileSystem().getPath(PROFILES_DIR_NAME)));

		ILogger log = m_pkgGrpMng.log();
		// Breadth-first: expanding one link can queue further links for subdirectories that clash.
		for (DirectoryLink dl; (dl = workSet.poll()) != null; ) {

			int dlDepth = dl.getDepth();
			Path dlTarget = dl.getTarget();
			int nameCount = dlTarget.getNameCount();
			Directory directory = result;
			// Walks down from the root along the target's last dlDepth components. With depth 2
			// and target /p/data/a/b (4 names), i runs 2..3 and visits "a" then "b".
			for (int i=nameCount - dlDepth; i<nameCount; i++) {
				// The cast holds because a link is only queued after its entry has become, or
				// already was, a real directory.
				directory = (Directory) Objects.requireNonNull(directory.getEntry(dlTarget.getName(i)));
			}

			try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(dlTarget)) {
				for (Path entry : dirStream) {
					// Files.isDirectory follows symbolic links, so a link to a directory is merged
					// as a directory.
					if (!Files.isDirectory(entry)) {
						directory.addFileReference(log, entry);
					} else {
						workSet.addAll(directory.addDirectoryReference(entry));
					}
				}
			} catch (IOException | DirectoryIteratorException e) {
				throw new PackageGroupIOException(e, "failed to read package (sub-)directory");
			}

		}

		return result;
	}

	private List<Path> rewriteProfiles(Path parentDirectory) throws PackageGroupConstructionException, PackageGroupIOException {
		// Works on the temporary copy, where each profile is still a symbolic link inside a real
		// directory.
		Path dataDir = parentDirectory.resolve(PackageGroup.DATA_DIR_NAME);
		Path profilesDir = dataDir.resolve(PROFILES_DIR_NAME);
		List<Path> profiles = listProfiles(profilesDir);

		for (Path profile : profiles) {

			// A single-byte charset, so every byte reads and writes back without a decoding error.
			Charset encoding = StandardCharsets.ISO_8859_1;

			PackageProfileRewriter profileRewriter = new PackageProfileRewriter(this, dataDir);
			// The rewriter is given the temporary data directory and, as its data path, the final
			// one.
			profileRewriter.setDataPath(Immutable.singletonList(m_dataDir));

			try (InputStream in = Files.newInputStream(profile)) {
				profileRewriter.load(profile, new LineNumberReader(new InputStreamReader(in, encoding)));
			} catch (ConfigFile.FormatException e) {
				throw new PackageGroupConstructionException(e, "failed to read data profile");
			} catch (IOException e) {
				throw new PackageGroupIOException(e, "failed to read data profile");
			}

			Path rewriteProfile = null;
			try {
				String profileFN = profile.getFileName().toString();
				assert profileFN.endsWith(".cfg");
				// Strips ".cfg", so "x.cfg" gives the temp file prefix "x".
				String rewriteProfileNameBase = profileFN.substring(0, profileFN.length() - 4);
				try {
					// Created in the same directory, so the later move is a rename within it.
					rewriteProfile = Files.createTempFile(profilesDir, rewriteProfileNameBase, ".cfg");
					try (BufferedWriter out = Files.newBufferedWriter(rewriteProfile, encoding, StandardOpenOption.WRITE)) {
						profileRewriter.write(out);
					}
				} catch (IOException e) {
					throw new PackageGroupIOException(e, "failed to rewrite data profile");
				}

				try {
					// Deletes the symbolic link only; the package's original profile file is
					// untouched.
					Files.delete(profile);
					Files.move(rewriteProfile, profile);
					rewriteProfile = null; // Signal success to skip the cleanup below.
				} catch (IOException e) {
					throw new PackageGroupIOException(e, "failed to rename rewritten data profile");
				}

			} catch (Throwable e) {
				if (rewriteProfile != null) {
					// Deletes the leftover temporary file through Util.gCatchAll, then rethrows
					// the original error.
					Util.gCatchAll(e, rewriteProfile, Files::delete);
				}
				throw e;
			}

		}

		// These paths now name the rewritten real files.
		return profiles;
	}

	private List<Path> listProfiles(Path profilesDir) throws PackageGroupIOException {
		ArrayList<Path> profiles = new ArrayList<Path>(2);
		try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(profilesDir)) {
			for (Path file : dirStream) {
				// Keeps only regular files ending in ".cfg"; isRegularFile follows links, so links
				// to files count.
				if (!Files.isRegularFile(file) || !file.getFileName().toString().endsWith(".cfg")) {
					continue;
				}
				profiles.add(file);
			}
		} catch (IOException | DirectoryIteratorException e) {
			throw new PackageGroupIOException(e, "failed to read profiles directory");
		}
		return profiles;
	}

	
	// +---------------------------+-------------------------------------------------
	// | Internal static methods   |
	// +---------------------------+

	private static SortedSet<String> collectManufacturers(List<DistributionPackage> distPkgs) {
		SortedArraySet<String> manufacturers = new SortedArraySet<String>(1);
		for (DistributionPackage dp : distPkgs) {
			String manufacturer = dp.getManufacturer();
			// Empty manufacturer names are skipped.
			if (!manufacturer.isEmpty()) {
				manufacturers.add(manufacturer);
			}
		}
		// An empty result is returned as the shared empty sorted set.
		return manufacturers.isEmpty()
			? Collections.emptySortedSet()
			: Collections.unmodifiableSortedSet(manufacturers);
	}

	private static String getCommonConcern(PackageGroupManager pgm, Set<String> manufacturerNames) {
		IManufacturerDatabase manufacturerDB = pgm.getManufacturerDatabase();
		// Without a manufacturer database there is no concern.
		if (manufacturerDB == null) {
			return "";
		}
		try {
			String result = "";
			// The concern is returned only if every manufacturer is known and all share one
			// non-empty concern. Concerns "X" and "X" give "X", while "X" and "Y" give "". An
			// empty set also gives "".
			for (String manufacturerName : manufacturerNames) {
				IManufacturerData manufacturerData = manufacturerDB.getManufacturerData(manufacturerName);
				if (manufacturerData == null) {
					return "";
				}
				String concern = manufacturerData.getConcern();
				if (concern.isEmpty()) {
					return "";
				}
				if (result.isEmpty()) {
					result = concern;
				} else if (!result.equals(concern)) {
					return "";
				}
			}
			return result;
		} catch (ManufacturerDatabaseException e) {
			// A database error is logged at debug level and yields no concern.
			pgm.log().debug(e.toString());
			return "";
		}
	}

	private static abstract class AbstractFile {

		/**
		 * The path this node stands for: a package file or directory for links, or the intended
		 * location for real directories.
		 */
		private final Path m_target;

		protected AbstractFile(Path target) {
			assert target != null;

			m_target = target;
		}

		final Path getTarget() {
			return m_target;
		}

		abstract Path create(Path directory) throws IOException;

		/**
		 * The defaults reject every combination; subclasses override only the pairs that can be
		 * merged.
		 */
		List<DirectoryLink> checkConflict(Directory directory) throws PackageGroupConflictException {
			throw new PackageGroupConflictException(
				"conflictiong paths %s and %s", m_target, directory.getTarget());
		}

		List<DirectoryLink> checkConflict(DirectoryLink directoryLink) throws PackageGroupConflictException {
			throw new PackageGroupConflictException(
				"conflictiong paths %s and %s", m_target, directoryLink.getTarget());
		}

		void checkConflict(@SuppressWarnings("unused") ILogger log, FileLink fileLink) throws PackageGroupConflictException {
			throw new PackageGroupConflictException(
				"conflictiong paths %s and %s", m_target, fileLink.getTarget());
		}

	}

}
