/*
 * Restores stored project versions into the project database as a writing transaction, given each
 * stored version mapped to the id of its file. `run` resolves the data domain and hands
 * `Transaction.run` a factory for this object plus `restoreProject` as the work to do against the
 * schema. `restoreProject` checks admin permission and the project group. It then uses the project
 * and version restore modes to insert, update or replace the project row, and restores the
 * versions in ascending order. The ids of files now referenced by inserted versions, and of files
 * whose version rows were removed, are collected for the caller to read after `run` returns.
 */
package egr.eai.impl.project.store;

import static egr.generic.Util.gMin;

import egr.eai.fw.ISession;
import egr.eai.impl.project.db.FilterTermSet;
import egr.eai.impl.project.db.PriceListData;
import egr.eai.impl.project.db.ProjectData;
import egr.eai.impl.project.db.ProjectGroupData;
import egr.eai.impl.project.db.ProjectSchema;
import egr.eai.impl.project.db.SearchTermSet;
import egr.eai.impl.project.db.VersionData;
import egr.eai.project.IProjectSettings;
import egr.eai.project.store.IStoredProjectData;
import egr.eai.project.store.PermissionDeniedException;
import egr.eai.project.store.ProjectDatabaseException;
import egr.eai.project.store.RestoreMode;
import egr.eai.project.store.RestoreProjectOptions;
import egr.eai.project.store.UnknownPriceListException;
import egr.eai.project.store.UnknownProjectGroupException;
import egr.generic.SortedArrayMap;
import egr.generic.SortedArraySet;

import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.SortedMap;
import java.util.UUID;

final class RestoreProjectTransaction extends SaveProjectTransactionBase {
	/**
	 * Keyed by version number, so `values()` iterates in ascending version order and `lastKey()`
	 * is the highest version being restored.
	 */
	private final SortedArrayMap<Integer,IStoredProjectData> m_versions;
	private final Map<IStoredProjectData,Long> m_fileIds;
	private final RestoreProjectOptions m_options;
	private final IStoredProjectData m_firstVersion;
	private final UUID m_projId;
	/**
	 * Referenced files are those of versions actually inserted. Files to delete are those of rows
	 * removed, either a whole replaced project or single overridden versions.
	 */
	private final SortedArraySet<Long> m_referencedFiles, m_filesToDelete;
	private ProjectGroupData m_projGroup;
	private ProjectData m_project;
	/**
	 * Versions already stored for the target project, empty when the project row was just
	 * inserted; `m_currVersion` starts at the highest of them, or 0.
	 */
	private SortedMap<Integer,VersionData> m_oldVersions;
	private int m_currVersion;

	private RestoreProjectTransaction(ISession sess, short ddomId, Map<IStoredProjectData,Long> fileids, RestoreProjectOptions opts) {
		super(sess, ddomId);
		SortedArrayMap<Integer,IStoredProjectData> vers = new SortedArrayMap<>();
		for (IStoredProjectData pd : fileids.keySet()) {
			vers.put(Integer.valueOf(pd.getProjectVersion()), pd);
		}
		m_versions = vers;
		m_fileIds = fileids;
		m_options = opts;
		// The lowest-numbered version supplies the project id and the group, creation date and
		// creator for the project row; the project ids of other entries are not compared.
		m_firstVersion = vers.get(vers.firstKey());
		m_projId = m_firstVersion.getProjectId();
		m_referencedFiles = new SortedArraySet<>(m_versions.size());
		m_filesToDelete = new SortedArraySet<>();
	}

	static RestoreProjectTransaction run(ProjectStore store, ISession sess, Map<IStoredProjectData,Long> fileids, RestoreProjectOptions opts)
			throws ProjectDatabaseException, PermissionDeniedException, UnknownProjectGroupException, UnknownPriceListException {
		short ddomId = store.getDataDomainId(sess.getDataDomain(), false);
		try {
		return Transaction.run(store, () -> new RestoreProjectTransaction(sess, ddomId, fileids, opts), RestoreProjectTransaction::restoreProject);
		} catch (final WrappedException e) {
			// `unwrap` always throws the captured checked exception; its `RuntimeException` return
			// type exists only so this `throw` statement compiles.
			throw e.unwrap();
		}
	}

	Set<Long> getIdsOfReferencedFiles() {
		return Collections.unmodifiableSet(m_referencedFiles);
	}

	Set<Long> getIdsOfFilesToDelete() {
		return Collections.unmodifiableSet(m_filesToDelete);
	}

	@Override
	protected boolean isReadOnly() {
		return false; // this transaction writes to the database
	}

	private void restoreProject(ProjectSchema dbs) throws ProjectDatabaseException, WrappedException {
		try {
			UserPermissions perms = UserPermissions.get(session, dbs, ddomId);
			// Permission and group errors are raised even when the modes below turn the restore
			// into a no-op.
			perms.checkAdmin("restore project"); // restoring project requires admin permission
			final String pgrpName = m_firstVersion.getProjectGroup();
			final ProjectGroupData pgrp = dbs.lookupProjectGroup(ddomId, pgrpName);
			if (pgrp == null) throw new UnknownProjectGroupException(pgrpName);
			final RestoreMode prjMode = m_options.getProjectMode();
			final RestoreMode verMode = m_options.getProjectVersionMode();
			// `Ignore` in either mode writes nothing and leaves both file id sets empty.
			if (prjMode == RestoreMode.Ignore || verMode == RestoreMode.Ignore) return;
			final ProjectData prjData = dbs.lookupProject(ddomId, m_projId, Optional.empty());
			final ProjectData prjId;
			final SortedMap<Integer,VersionData> versions;
			// A project not yet in the database is inserted under any non-`Ignore` mode, and there
			// are no old versions to compare against.
			if (prjData == null) {
				prjId = insertProject(dbs);
				versions = Collections.emptySortedMap();
			} else {
				switch (prjMode) {
				// `Augment` at project level leaves an existing project and all its versions
				// untouched, whatever the version mode.
				case Augment:
					return;
				case Override:
				case Replace:
					// With version `Augment` or `Override`, the row is updated and the existing
					// versions are kept for a per-version decision in `restoreVersion`. With
					// `Replace`, the project and its versions are deleted and recreated from
					// scratch.
					switch (verMode) {
					case Augment:
					case Override:
						prjId = updateProject(dbs, prjData);
						versions = fetchVersions(dbs, prjId.dbid);
						break;
					case Replace:
						deleteProject(dbs, prjData.dbid);
						prjId = insertProject(dbs);
						versions = Collections.emptySortedMap();
						break;
					default: throw new AssertionError(verMode);
					}
					break;
				default: throw new AssertionError(prjMode);
				}
			}
			m_projGroup = pgrp;
			m_project = prjId;
			m_oldVersions = versions;
			// Example: existing versions 1 to 4 give 4 here; restoring versions 3 and 6 then moves
			// the current version to 6 only when 6 is inserted.
			m_currVersion = versions.isEmpty() ? 0 : versions.lastKey().intValue();
			// Ascending order matters: `restoreVersion` only moves `m_currVersion` forward and
			// refreshes the indexes for the last key.
			for (IStoredProjectData pdata: m_versions.values()) {
				restoreVersion(dbs, pdata, m_fileIds.get(pdata).longValue());
			}
		} catch (PermissionDeniedException e) {
			throw WrappedException.get(e);
		} catch (UnknownProjectGroupException e) {
			throw WrappedException.get(e);
		} catch (UnknownPriceListException e) {
			throw WrappedException.get(e);
		}
	}

	/**
	 * The current version starts at 0 and is raised by `restoreVersion` as versions are inserted;
	 * `restoreVersion` later reads `dbid` from the object passed to `dbs.insertProject`.
	 */
	private ProjectData insertProject(ProjectSchema dbs) throws ProjectDatabaseException {
		final IStoredProjectData pdata = m_firstVersion;
		ProjectData prjdat = new ProjectData();
		prjdat.ddom_id = ddomId;
		prjdat.proj_group = pdata.getProjectGroup();
		prjdat.proj_id = m_projId;
		prjdat.ctime = pdata.getCreateDate();
		prjdat.curr_version = 0;
		prjdat.created_by = pdata.getCreatedByUser();
		dbs.insertProject(prjdat);
		return prjdat;
	}

	/**
	 * File ids of all stored versions are collected before the project is deleted, so the caller
	 * can dispose of those files.
	 */
	private void deleteProject(ProjectSchema dbs, int projDbId) throws ProjectDatabaseException {
		for (VersionData verdat : dbs.lookupAllVersions(projDbId)) {
			m_filesToDelete.add(verdat.obk_file_id);
		}
		dbs.deleteProject(projDbId);
	}

	private ProjectData updateProject(ProjectSchema dbs, ProjectData orig) throws ProjectDatabaseException {
		final IStoredProjectData pdata = m_firstVersion;
		final int projDbId = orig.dbid;
		final Optional<String> pgrp = Optional.of(pdata.getProjectGroup());
		// Keeps the earlier creation time; for example, a stored time later than the restored one
		// is replaced by the restored one.
		final Optional<Instant> ctime = Optional.of(gMin(orig.ctime, pdata.getCreateDate()));
		// An empty current version leaves the stored number unchanged; `restoreVersion` raises it
		// as needed.
		final OptionalInt currver = OptionalInt.empty();
		final Optional<String> created_by = Optional.of(pdata.getCreatedByUser());
		dbs.updateProject(projDbId, pgrp, ctime, currver, created_by);
		// Builds the result from the values just written instead of reading the row back.
		ProjectData prjdat = new ProjectData();
		prjdat.dbid = projDbId;
		prjdat.ddom_id = ddomId;
		prjdat.proj_group = pgrp.get();
		prjdat.proj_id = m_projId;
		prjdat.ctime = ctime.get();
		prjdat.curr_version = orig.curr_version;
		prjdat.created_by = created_by.get();
		return prjdat;
	}

	/**
	 * Existing versions keyed by version number, for lookup by `restoreVersion`.
	 */
	private SortedMap<Integer,VersionData> fetchVersions(ProjectSchema dbs, int projDbId) throws ProjectDatabaseException {
		final Collection<VersionData> verCol = dbs.lookupAllVersions(projDbId);
		SortedArrayMap<Integer,VersionData> verMap = new SortedArrayMap<>(verCol.size());
		for (VersionData verDat : verCol) {
			verMap.put(Integer.valueOf(verDat.version), verDat);
		}
		return verMap;
	}

	private void restoreVersion(ProjectSchema dbs, final IStoredProjectData pdata, long fileid) throws ProjectDatabaseException, UnknownPriceListException {
		final ProjectData proj = m_project;
		final int prjDbId = proj.dbid;
		final int version = pdata.getProjectVersion();
		final VersionData oldVer = m_oldVersions.get(Integer.valueOf(version));
		// A version number that already exists is skipped under `Augment`, and its file is not
		// marked referenced. Under `Override` the old row is deleted and its file queued for
		// deletion. Under `Replace` this branch is never reached, because `m_oldVersions` is
		// empty.
		if (oldVer != null) {
			if (m_options.getProjectVersionMode() == RestoreMode.Augment) return;
			dbs.deleteVersion(prjDbId, version);
			m_filesToDelete.add(oldVer.obk_file_id);
		}
		final IProjectSettings settings = pdata.getProjectSettings();
		final FilterTermSet filterTerms = new FilterTermSet();
		final SearchTermSet searchTerms = new SearchTermSet();
		// Saving settings and addresses fills the filter and search term sets that feed the index
		// update below.
		final int settings_id = saveSettings(dbs, prjDbId, filterTerms, searchTerms, settings);
		final Integer addr_sel_id = saveAddresses(dbs, prjDbId, filterTerms, searchTerms, settings);
		VersionData verData = new VersionData();
		verData.proj_dbid = prjDbId;
		verData.version = version;
		verData.proj_state = pdata.getProjectState();
		verData.mtime = pdata.getLastModifiedDate();
		verData.settings_id = settings_id;
		verData.addr_set_id = addr_sel_id;
		verData.obk_file_id = fileid;
		verData.plst_dbid = getPriceListDBID(dbs, pdata);
		verData.modified_by = pdata.getModifiedByUser();
		verData.auto_delete = pdata.isAutoDelete();
		dbs.insertVersion(verData);
		// The current version only moves forward; restoring version 2 into a project whose current
		// version is 5 inserts the row but leaves 5 as current.
		if (m_currVersion < version) {
			dbs.updateCurrentVersion(prjDbId, version);
			m_currVersion = version;
		}
		// The indexes are refreshed only for the highest restored version, and only if it became
		// the current version. For example, existing current version 8 and restored versions up to
		// 6 leave the indexes unchanged.
		if (m_currVersion == version && version == m_versions.lastKey().intValue()) {
			filterTerms.add(proj);
			filterTerms.add(verData);
			dbs.updateFilterIndex(proj, filterTerms);
			dbs.updateSearchIndex(proj, searchTerms);
		}
		m_referencedFiles.add(fileid);
	}

	private Integer getPriceListDBID(ProjectSchema dbs, IStoredProjectData pdata) throws ProjectDatabaseException, UnknownPriceListException {
		final String priceListId = pdata.getPriceList();
		// An empty price list id stores no price list; an unknown id aborts the whole restore with
		// `UnknownPriceListException`.
		if (priceListId.isEmpty()) return null;
		PriceListData plsDat = dbs.lookupPriceList(ddomId, priceListId);
		if (plsDat == null) throw new UnknownPriceListException(priceListId);
		return Integer.valueOf(plsDat.dbid);
	}

	@SuppressWarnings("serial")
	private static abstract class WrappedException extends Exception {
		abstract RuntimeException unwrap() throws PermissionDeniedException, UnknownProjectGroupException, UnknownPriceListException;

		static WrappedException get(final PermissionDeniedException ex) {
			return new WrappedException() {
				@Override
				RuntimeException unwrap() throws PermissionDeniedException {
					throw ex;
				}
			};
		}

		static WrappedException get(final UnknownProjectGroupException ex) {
			return new WrappedException() {
				@Override
				RuntimeException unwrap() throws UnknownProjectGroupException {
					throw ex;
				}
			};
		}

		static WrappedException get(final UnknownPriceListException ex) {
			return new WrappedException() {
				@Override
				RuntimeException unwrap() throws UnknownPriceListException {
					throw ex;
				}
			};
		}
	}
}
