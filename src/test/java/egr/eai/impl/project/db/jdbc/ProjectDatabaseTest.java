/*
 * Exercises the JDBC project store against a PostgreSQL server. The schema is dropped and
 * recreated once before all tests. Each test opens a ProjectDatabase and works inside
 * TransactionRunner.run calls, which hand the lambda a transaction and return its result. Runs
 * that write pass false and call tx.commit() themselves; read-only runs pass true. The encoding
 * test talks to the server directly and does not use the store.
 */
package egr.eai.impl.project.db.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import egr.eai.fw.IApplication;
import egr.eai.fw.ISession;
import egr.eai.impl.project.db.FilterTermSet;
import egr.eai.impl.project.db.ProjectData;
import egr.eai.impl.project.db.ProjectDatabase;
import egr.eai.impl.project.db.ProjectSchema;
import egr.eai.impl.project.db.SettingsData;
import egr.eai.impl.project.db.TransactionRunner;
import egr.eai.impl.project.db.VersionData;
import egr.eai.impl.project.store.UserPermissions;
import egr.eai.project.ProjectState;
import egr.eai.project.store.IProjectStoreConfigParams;
import egr.eai.project.store.ListProjectsOptions;
import egr.eai.project.store.PFOperator;
import egr.eai.project.store.PFValueNode;
import egr.eai.project.store.ProjectAttribute;
import egr.eai.project.store.ProjectFilter;
import egr.generic.Util;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs against the PostgreSQL server of the machine (127.0.0.1:5432, database test, user root).
 */
class ProjectDatabaseTest {

    private static final String URL = "jdbc:postgresql://127.0.0.1:5432/test";

    /** The database asks the application for its key and registers its maintenance timer. */
    private static final IApplication APP = (IApplication) Proxy.newProxyInstance(
        IApplication.class.getClassLoader(), new Class<?>[] { IApplication.class },
        (p, m, a) -> m.getName().equals("getApplicationKey") ? "test" : null);

    @BeforeAll
    static void createSchema() throws Exception {
        try (Connection conn = DriverManager.getConnection(URL, "root", "");
             Statement stmt = conn.createStatement()) {
            // CASCADE removes everything inside the schema, so the schema script always starts
            // from nothing.
            stmt.execute("DROP SCHEMA IF EXISTS project_store CASCADE");
            stmt.execute(JDBCProjectDatabase.SCHEMA);
        }
    }

    @Test
    void storesAndReadsBackAProject() throws Exception {
        ProjectDatabase db = open();
        UUID projId = UUID.randomUUID();
        // The instant has a millisecond part, so the read-back assertion shows that creation time
        // keeps millisecond precision.
        Instant ctime = Instant.ofEpochMilli(1_700_000_000_123L);

        // The lambda's result, the data-domain ID, comes back out of run for the later
        // transactions.
        short ddom = TransactionRunner.run(db, false, tx -> {
            ProjectSchema schema = tx.project();
            // The true argument creates the data domain if it does not exist yet.
            short ddomId = schema.getDataDomainId("shop", true);
            schema.addProjectGroup(ddomId, "sales", false, null, "Sales", "");
            ProjectData proj = new ProjectData();
            proj.ddom_id = ddomId;
            proj.proj_group = "sales";
            proj.proj_id = projId;
            proj.ctime = ctime;
            proj.curr_version = 1;
            proj.created_by = "anna";
            // insertProject returns the database ID that the settings and version rows point to.
            int projDbid = schema.insertProject(proj);
            SettingsData settings = new SettingsData();
            settings.proj_dbid = projDbid;
            settings.proj_name = "Office";
            settings.keywords = List.of("desk", "chair");
            settings.proj_date = LocalDate.of(2024, 2, 29);
            VersionData version = new VersionData();
            version.proj_dbid = projDbid;
            version.version = 1;
            version.proj_state = ProjectState.Offered;
            version.mtime = ctime;
            // The version refers to its settings only through settings_id, so the settings must be
            // inserted first.
            version.settings_id = schema.insertSettings(settings);
            version.obk_file_id = schema.getNewFileId();
            version.modified_by = "anna";
            schema.insertVersion(version);
            tx.commit();
            return ddomId;
        });

        TransactionRunner.run(db, true, tx -> {
            ProjectSchema schema = tx.project();
            assertEquals(List.of("shop"), schema.listDataDomains());
            // The lookup is limited to a project group, so asking with group "other" below returns
            // null.
            ProjectData proj = schema.lookupProject(ddom, projId, Optional.of("sales"));
            assertEquals(ctime, proj.ctime);
            assertEquals("anna", proj.created_by);
            assertFalse(proj.lock_valid);
            assertNull(schema.lookupProject(ddom, projId, Optional.of("other")));
            VersionData version = schema.lookupVersion(proj.dbid, 1);
            assertEquals(ProjectState.Offered, version.proj_state);
            // Fields never set come back as the store's defaults: null for addr_set_id, and an
            // empty string for company below.
            assertNull(version.addr_set_id);
            SettingsData settings = schema.lookupSettings(version.settings_id);
            assertEquals("Office", settings.proj_name);
            assertEquals(List.of("desk", "chair"), settings.keywords);
            assertEquals(LocalDate.of(2024, 2, 29), settings.proj_date);
            assertEquals("", settings.company);
            return null;
        });

        // A project lock holds until it expires or is released, and only its own ID releases it.
        TransactionRunner.run(db, false, tx -> {
            ProjectSchema schema = tx.project();
            int projDbid = schema.lookupProject(ddom, projId, Optional.empty()).dbid;
            // acquireProjectLock returns the lock ID, which is the only key that releases the
            // lock.
            UUID lockId = schema.acquireProjectLock(projDbid, "anna", Duration.ofMinutes(5), Util.NIL_UUID, false);
            assertTrue(schema.isProjectLocked(ddom, projId, Optional.empty()));
            // Releasing with any other ID returns false and leaves the lock in place.
            assertFalse(schema.releaseProjectLock(projDbid, UUID.randomUUID()));
            assertTrue(schema.releaseProjectLock(projDbid, lockId));
            assertFalse(schema.isProjectLocked(ddom, projId, Optional.empty()));
            tx.commit();
            return null;
        });
        // A database opened later analyzes the filter indices of the data domain and keeps the
        // statistics.
        open();
        TransactionRunner.run(db, true, tx -> {
            assertFalse(tx.project().lookupIndexStats(ddom).isEmpty());
            return null;
        });
    }

    /**
     * A LIKE pattern whose literal prefix every project shares is estimated to match them all, so
     * the list takes no index; the condition must then stay in the query.
     */
    @Test
    void listFiltersByAPatternThatNoIndexServes() throws Exception {
        ProjectDatabase db = open();
        short ddom = TransactionRunner.run(db, false, tx -> {
            ProjectSchema schema = tx.project();
            short ddomId = schema.getDataDomainId("fair", true);
            schema.addProjectGroup(ddomId, "sales", false, null, "Sales", "");
            // Both names start with "Office", the literal prefix of the pattern used below.
            for (String name : List.of("Office chairs", "Office desks")) {
                ProjectData proj = new ProjectData();
                proj.ddom_id = ddomId;
                proj.proj_group = "sales";
                proj.proj_id = UUID.randomUUID();
                proj.ctime = Instant.now();
                proj.curr_version = 1;
                proj.created_by = "anna";
                proj.dbid = schema.insertProject(proj);
                SettingsData settings = new SettingsData();
                settings.proj_dbid = proj.dbid;
                settings.proj_name = name;
                VersionData version = new VersionData();
                version.proj_dbid = proj.dbid;
                version.version = 1;
                version.proj_state = ProjectState.Offered;
                version.mtime = proj.ctime;
                version.settings_id = schema.insertSettings(settings);
                version.obk_file_id = schema.getNewFileId();
                version.modified_by = "anna";
                schema.insertVersion(version);
                // Each project's filter index gets terms from its settings, project and version
                // rows. The list query and its index estimate work on these terms.
                FilterTermSet terms = new FilterTermSet();
                terms.add(settings);
                terms.add(proj);
                terms.add(version);
                schema.updateFilterIndex(proj, terms);
            }
            tx.commit();
            return ddomId;
        });

        ListProjectsOptions options = new ListProjectsOptions();
        // In the pattern "*" is the wildcard, so only "Office desks" matches, even though the
        // prefix alone matches both projects.
        options.setFilter(new ProjectFilter(PFOperator.Like, ProjectAttribute.ProjectName, PFValueNode.getValue("Office*desks")));
        // The store asks the session for its user; this one has none.
        Method permissions = UserPermissions.class.getDeclaredMethod("get", ISession.class, ProjectSchema.class, short.class);
        permissions.setAccessible(true);
        ISession session = (ISession) Proxy.newProxyInstance(ISession.class.getClassLoader(),
            new Class<?>[] { ISession.class }, (p, m, a) -> null);
        List<String> names = TransactionRunner.run(db, true, tx -> tx.project().lookupAllProjectSettings(options, ddom,
                (UserPermissions) permissions.invoke(null, session, tx.project(), ddom))
            .stream().map(p -> p.settings.proj_name).toList());
        assertEquals(List.of("Office desks"), names);
    }

    private static ProjectDatabase open() throws Exception {
        ProjectDatabase db = ProjectDatabase.newInstance(APP, new IProjectStoreConfigParams() {
            public Path getOBKRoot() { return null; }
            public URI getDatabaseURI() { return URI.create(URL); }
            public Map<String, String> getProperties() { return Map.of("user", "root"); }
        });
        db.initialize();
        return db;
    }

    /** The numbers are those of the server's own pg_encoding_to_char. */
    @Test
    void encodingsFollowTheServerNumbering() throws Exception {
        try (Connection conn = DriverManager.getConnection(URL, "root", "");
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(
                 "SELECT i, pg_encoding_to_char(i) FROM generate_series(0, 34) AS i")) {
            while (rs.next()) {
                // For each ordinal from 0 to 34, the server's name must equal the name of the enum
                // constant.
                assertEquals(rs.getString(2), PGEncoding.fromOrdinal(rs.getInt(1)).name());
            }
        }
        assertEquals(PGEncoding.UTF8, PGEncoding.fromOrdinal(6));
        // Ordinals outside that range, above or below, give null instead of throwing.
        assertNull(PGEncoding.fromOrdinal(35));
        assertNull(PGEncoding.fromOrdinal(-1));
    }
}
