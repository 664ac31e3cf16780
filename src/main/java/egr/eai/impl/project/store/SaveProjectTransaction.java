/*
 * Saves a project as a new version in the project database, creating the project row and its lock
 * when the project is new. `run` passes `saveProject` to `Transaction.run` together with a factory
 * for this object. `saveProject` first validates existence, lock, base version, group and price
 * list, and checks permissions. It then writes settings, addresses, the version row and current
 * version number, and updates the filter and search indexes. The results are kept in fields and
 * read through the getters after `run` returns: group, project db id, new version number, price
 * list, new lock id and the file of an auto-deleted previous version. Domain exceptions raised
 * inside the callback are wrapped and rethrown by `run` with their original types.
 */
package egr.eai.impl.project.store;

import egr.eai.fw.ISession;
import egr.eai.impl.project.db.FilterTermSet;
import egr.eai.impl.project.db.PRDBDataException;
import egr.eai.impl.project.db.PriceListData;
import egr.eai.impl.project.db.ProjectData;
import egr.eai.impl.project.db.ProjectGroupData;
import egr.eai.impl.project.db.ProjectSchema;
import egr.eai.impl.project.db.SearchTermSet;
import egr.eai.impl.project.db.VersionData;
import egr.eai.project.IProject;
import egr.eai.project.IProjectSettings;
import egr.eai.project.store.IllegalProjectStoreOperationException;
import egr.eai.project.store.Permission;
import egr.eai.project.store.PermissionDeniedException;
import egr.eai.project.store.ProjectAlreadyExistsException;
import egr.eai.project.store.ProjectDatabaseException;
import egr.eai.project.store.ProjectLockException;
import egr.eai.project.store.ProjectNotFoundException;
import egr.eai.project.store.SaveProjectOptions;
import egr.eai.project.store.UnknownPriceListException;
import egr.eai.project.store.UnknownProjectGroupException;
import egr.generic.Flags;
import egr.generic.Util;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

final class SaveProjectTransaction extends SaveProjectTransactionBase {
	private final IProject m_project;
	private final SaveProjectOptions m_options;
	private final long m_obkFileId;
	private ProjectGroupData m_projGroup;
	private ProjectData m_projData;
	private VersionData m_version;
	private PriceListData m_priceList;
	/**
	 * Stays nil when an existing project is saved, because the caller's lock is kept; it is set
	 * only when a new project acquires a lock.
	 */
	private UUID m_newLockId = Util.NIL_UUID;
	/**
	 * File id of the previous current version when that version was flagged auto-delete and
	 * removed by this save; otherwise null.
	 */
	private Long m_autoDeleteObkFileId;

	private SaveProjectTransaction(ISession sess, short ddomId, IProject project, SaveProjectOptions opts, long obkFileId) {
		super(sess, ddomId);
		m_project = project;
		m_options = opts;
		m_obkFileId = obkFileId;
	}

	static SaveProjectTransaction run(ProjectStore store, IProject project, SaveProjectOptions opts, long obkFileId) throws ProjectDatabaseException, ProjectAlreadyExistsException, ProjectNotFoundException, IllegalProjectStoreOperationException, UnknownProjectGroupException, PermissionDeniedException, ProjectLockException, UnknownPriceListException {
		ISession sess = project.getSession();
		short ddomId = store.getDataDomainId(sess.getDataDomain(), false);
		try {
		return Transaction.run(store, () -> new SaveProjectTransaction(sess, ddomId, project, opts, obkFileId), SaveProjectTransaction::saveProject);
		} catch (WrappedException e) {
			throw e.unwrap();
		}
	}

	ProjectGroupData getProjectGroupData() {
		return m_projGroup;
	}

	int getProjectDBID() {
		return m_projData.dbid;
	}

	int getProjectVersion() {
		return m_version.version;
	}

	String getPriceListId() {
		// An empty string stands for "no price list".
		return (m_priceList != null) ? m_priceList.plst_id : "";
	}

	UUID getNewLockId() {
		return m_newLockId;
	}

	Long getAutoDeleteObkFileId() {
		return m_autoDeleteObkFileId;
	}

	@Override
	protected boolean isReadOnly() {
		return false; // this transaction writes to the database
	}

	private void saveProject(ProjectSchema dbs) throws ProjectDatabaseException, WrappedException {
		try {
			final IProject project = m_project;
			final UUID projId = project.getProjectId();
			ProjectData prj = dbs.lookupProject(ddomId, projId, Optional.empty());
			String projGroup = project.getProjectGroup();
			int projVer = project.getProjectVersion();
			String options_pgrp = m_options.getProjectGroup();
			// An empty group or version 0 marks the project as new, so it must not exist yet; an
			// empty group then defaults to the group from the options.
			if (projGroup.isEmpty() || projVer == 0) {
				if (prj != null) {
					throw new ProjectAlreadyExistsException("project %s already exists in database", new Object[]{projId});
				}
				if (projGroup.isEmpty()) projGroup = options_pgrp;
			} else {
				if (prj == null) {
					throw new ProjectNotFoundException("project %s not found in database", new Object[]{projId});
				}
				// Saving an existing project needs the caller's lock. A failed refresh means the
				// lock no longer belongs to this caller.
				UUID lockId = project.getLockId();
				if (Util.gIsNilUUID(lockId)) {
					throw new ProjectLockException("project %s cannot be saved (no lock)", new Object[]{projId});
				}
				boolean refreshed = dbs.refreshProjectLock(prj.dbid, lockId, ProjectStore.LOCK_TIMEOUT);
				if (!refreshed) {
					throw new ProjectLockException("project %s cannot be saved (lock stolen)", new Object[]{projId});
				}
				if (!prj.proj_group.equals(projGroup)) throw new AssertionError();
				// The project must be based on the current stored version unless the check is
				// disabled. For example, a project loaded at version 3 is refused once the
				// database holds version 4.
				if (!m_options.getNoVersionCheck() && projVer != prj.curr_version) {
					throw new IllegalProjectStoreOperationException(
							"project %s based on version %s, but most recent version is %s",
							new Object[]{projId, Integer.valueOf(projVer), Integer.valueOf(prj.curr_version)});
				}
			}
			// A group named in the options must match the project's group.
			if (!options_pgrp.isEmpty() && !projGroup.equals(options_pgrp)) {
				throw new IllegalProjectStoreOperationException(
						"project %s in group %s cannot be saved to group %s",
						new Object[]{projId, projGroup, options_pgrp});
			}
			ProjectGroupData pgrp = dbs.lookupProjectGroup(ddomId, projGroup);
			if (pgrp == null) {
				throw new UnknownProjectGroupException(projGroup);
			} else if (pgrp.folder) {
				throw new IllegalProjectStoreOperationException("cannot save to folder group '%s'", new Object[]{projGroup});
			}
			final PriceListData plst = getPriceList(dbs, ddomId, pgrp);
			UserPermissions perms = UserPermissions.get(session, dbs, ddomId);
			Flags perm = Permission.Write.flags();
			// A new project also needs `Create` permission on the group, on top of `Write`.
			if (prj == null) perm = perm.set(Permission.Create);
			perms.check(pgrp, perm);
			perms.check(plst);
			final String curUser = perms.getUserName();
			final int projDbId;
			final UUID lockId;
			if (prj != null) {
				// Update existing project:
				if (prj.curr_version == Integer.MAX_VALUE) throw new IllegalProjectStoreOperationException(
						"project %s cannot be saved due to version number overflow", new Object[]{projId});
				projDbId = prj.dbid;
				lockId = Util.NIL_UUID; // new project version always uses the existing project lock
				// If the previous current version was flagged auto-delete, its row is removed
				// before the new version is added, and its file id is handed to the caller.
				m_autoDeleteObkFileId = autoDeleteCurrentVersion(dbs, prj);
			} else {
			    // Save new project:
				prj = new ProjectData();
				prj.ddom_id = ddomId;
				prj.proj_group = pgrp.pgrp_id;
				prj.proj_id = projId;
				prj.ctime = Instant.now();
				prj.created_by = curUser;
				projDbId = dbs.insertProject(prj);
				lockId = dbs.acquireProjectLock(projDbId, curUser, ProjectStore.LOCK_TIMEOUT, Util.NIL_UUID, true);
				// A nil lock id means the lock for the freshly inserted project could not be
				// taken, which aborts the save.
				if (Util.gIsNilUUID(lockId)) throw new ProjectLockException("unable to acquire lock for new project %s", new Object[]{projId});
			}
			final IProjectSettings settings = project.getProjectSettings();
			final FilterTermSet filterTerms = new FilterTermSet();
			final SearchTermSet searchTerms = new SearchTermSet();
			final int settings_id = saveSettings(dbs, projDbId, filterTerms, searchTerms, settings);
			final Integer addr_sel_id = saveAddresses(dbs, projDbId, filterTerms, searchTerms, settings);
			VersionData verData = new VersionData();
			verData.proj_dbid = projDbId;
			// Increments `prj.curr_version` in place, so the project passed to the filter index
			// carries the new number; current version 4 yields version 5.
			verData.version = ++prj.curr_version;
			verData.proj_state = project.getProjectState();
			verData.mtime = Instant.now();
			verData.settings_id = settings_id;
			verData.addr_set_id = addr_sel_id;
			verData.obk_file_id = m_obkFileId;
			// With no price list, `plst_dbid` is left unset.
			if (plst != null) verData.plst_dbid = plst.dbid;
			verData.modified_by = curUser;
			verData.auto_delete = m_options.getAutoDelete();
			dbs.insertVersion(verData);
			dbs.updateCurrentVersion(projDbId, verData.version);
			filterTerms.add(prj);
			filterTerms.add(verData);
			dbs.updateFilterIndex(prj, filterTerms);
			dbs.updateSearchIndex(prj, searchTerms);
			m_projGroup = pgrp;
			m_projData = prj;
			m_version = verData;
			m_priceList = plst;
			m_newLockId = lockId;
			return;
		} catch (ProjectAlreadyExistsException e) {
			throw WrappedException.get(e);
		} catch (ProjectNotFoundException e) {
			throw WrappedException.get(e);
		} catch (IllegalProjectStoreOperationException e) {
			throw WrappedException.get(e);
		} catch (UnknownProjectGroupException e) {
			throw WrappedException.get(e);
		} catch (UnknownPriceListException e) {
			throw WrappedException.get(e);
		} catch (PermissionDeniedException e) {
			throw WrappedException.get(e);
		} catch (ProjectLockException e) {
			throw WrappedException.get(e);
		}
	}

	/**
	 * A price list in the options overrides the project's own. With neither, the group's only
	 * allowed list is used, no list if the group allows none, and an error if it allows several. A
	 * named list must exist and, when the group restricts lists, be one of them; for example, list
	 * C is refused for a group allowing A and B.
	 */
	private PriceListData getPriceList(ProjectSchema dbs, short ddomId, ProjectGroupData pgrp) throws IllegalProjectStoreOperationException, UnknownPriceListException, ProjectDatabaseException {
		String projPlst = m_project.getPriceList();
		String options_plst = m_options.getPriceList();
		List<PriceListData> plbeans = pgrp.price_lists;
		final String plstId;
		if (projPlst.isEmpty() && options_plst.isEmpty()) {
			switch (plbeans.size()) {
			case 0:
				return null;
			case 1:
				return plbeans.get(0);
			default:
				throw new IllegalProjectStoreOperationException(
						"project group '%s' requires projects to have a price list",
						new Object[]{pgrp.pgrp_id});
			}
		} else {
			plstId = options_plst.isEmpty() ? projPlst : options_plst;
		}
		PriceListData pl = dbs.lookupPriceList(ddomId, plstId);
		if (pl == null) throw new UnknownPriceListException(plstId);
		if (!plbeans.isEmpty() && plbeans.stream().noneMatch(p -> p.plst_id.equals(pl.plst_id))) {
			throw new IllegalProjectStoreOperationException(
					"price list '%s' not allowed for use with project group '%s'",
					new Object[]{pl.plst_id, pgrp.pgrp_id});
		}
		return pl;
	}

	private Long autoDeleteCurrentVersion(ProjectSchema dbs, ProjectData project) throws ProjectDatabaseException {
		final VersionData ver = dbs.lookupVersion(project.dbid, project.curr_version);
		if (ver == null) throw new PRDBDataException("current version (%d) of project %s not found", Integer.valueOf(project.curr_version), project.proj_id);
		// Only an auto-delete current version is removed; a missing row for the recorded current
		// version is reported as a data error above.
		if (!ver.auto_delete) return null;
		dbs.deleteVersion(project.dbid, project.curr_version);
		return ver.obk_file_id;
	}

	@SuppressWarnings("serial")
	private static abstract class WrappedException extends Exception {
		abstract RuntimeException unwrap() throws ProjectAlreadyExistsException, ProjectNotFoundException, IllegalProjectStoreOperationException, UnknownProjectGroupException, PermissionDeniedException, ProjectLockException, UnknownPriceListException;

		static WrappedException get(final ProjectAlreadyExistsException ex) {
			return new WrappedException() {
				@Override
				RuntimeException unwrap() throws ProjectAlreadyExistsException {
					throw ex;
				}
			};
		}

		static WrappedException get(final ProjectNotFoundException ex) {
			return new WrappedException() {
				@Override
				RuntimeException unwrap() throws ProjectNotFoundException {
					throw ex;
				}
			};
		}

		static WrappedException get(final IllegalProjectStoreOperationException ex) {
			return new WrappedException() {
				@Override
				RuntimeException unwrap() throws IllegalProjectStoreOperationException {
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

		static WrappedException get(final PermissionDeniedException ex) {
			return new WrappedException() {
				@Override
				RuntimeException unwrap() throws PermissionDeniedException {
					throw ex;
				}
			};
		}

		static WrappedException get(final ProjectLockException ex) {
			return new WrappedException() {
				@Override
				RuntimeException unwrap() throws ProjectLockException {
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
