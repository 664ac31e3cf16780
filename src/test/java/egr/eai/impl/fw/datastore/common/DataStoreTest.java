/*
 * Exercises the data store on both the h2mvs and bdb backends. A database is created from schema
 * text, and rows are inserted, looked up, updated and deleted within transactions. Separately, a
 * database is built once from an importer. Column handles come from the schema by name and type
 * and serve as keys of FieldSet rows and for reading values from result sets. Each transaction and
 * result set is closed by try-with-resources, and later transactions see what earlier ones
 * committed.
 */
package egr.eai.impl.fw.datastore.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import egr.eai.fw.IApplication;
import egr.eai.fw.datastore.Column;
import egr.eai.fw.datastore.ConstraintViolationException;
import egr.eai.fw.datastore.DataStoreException;
import egr.eai.fw.datastore.DataStoreFactory;
import egr.eai.fw.datastore.FieldSet;
import egr.eai.fw.datastore.IDataStore;
import egr.eai.fw.datastore.IDatabase;
import egr.eai.fw.datastore.IDatabaseImporter;
import egr.eai.fw.datastore.IResultSet;
import egr.eai.fw.datastore.ITransaction;
import egr.eai.fw.datastore.ImportSourceAttributes;
import egr.eai.fw.datastore.NoIndexException;
import egr.eai.fw.datastore.Schema;
import egr.eai.fw.datastore.Table;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class DataStoreTest {

    /**
     * The table name is filled in with String.format, so the schema text may hold no other % sign.
     * id is generated, colors alone may be null, and by_name makes name unique and indexed.
     */
    private static final String SCHEMA =
        "SCHEMA shop {\n"
        + "  TABLE %s {\n"
        + "    id SERIAL PRIMARY KEY;\n"
        + "    name TEXT;\n"
        + "    colors TEXT[] NULLABLE;\n"
        + "    stock INTEGER;\n"
        + "    INDEX by_name (name) UNIQUE;\n"
        + "  };\n"
        + "};\n";

    /** The stores only hand the application on to their loggers. */
    private static final IApplication APP = (IApplication) Proxy.newProxyInstance(
        IApplication.class.getClassLoader(), new Class<?>[] { IApplication.class }, (p, m, a) -> null);

    @ParameterizedTest
    @ValueSource(strings = { "h2mvs", "bdb" })
    void writesAndReadsRows(String backend, @TempDir Path dir) throws Exception {
        // Each run gets its own temporary directory, so both backends start from an empty store
        // named test.
        IDataStore store = DataStoreFactory.newInstance(APP, backend, dir, "test");
        // A quoted table name keeps its case and its quote characters.
        IDatabase db = store.createDatabase("goods", String.format(SCHEMA, store.quoteIdentifier("Item \"A\"")));
        // The table is found by its raw name, without the quoting added for the schema text.
        Table item = db.getSchema().getTable("Item \"A\"");
        Column<Integer> id = item.getColumn("id", Integer.class);
        Column<String> name = item.getColumn("name", String.class);
        Column<String[]> colors = item.getColumn("colors", String[].class);
        Column<Integer> stock = item.getColumn("stock", Integer.class);

        // Kept from the insert so the later lookup and delete can match the generated key.
        int chairId;
        // Writing transactions here are opened with beginTransaction(false); the no-argument form
        // is used only for reads.
        try (ITransaction tx = db.beginTransaction(false)) {
            FieldSet row = new FieldSet();
            row.put(name, "chair");
            // The null inside the array must survive the round trip; it is read back as null
            // below.
            row.put(colors, new String[] { "red", null, "blue" });
            row.put(stock, 3);
            // insert returns the stored row, and the generated id is taken from it.
            chairId = tx.insert(item, row).get(id);
            // The same FieldSet is reused. name and colors are replaced and stock stays 3, so the
            // table row gets a null colors value, which the NULLABLE column allows.
            row.put(name, "table");
            row.put(colors, null);
            tx.insert(item, row);
            tx.commit();
        }

        try (ITransaction tx = db.beginTransaction(false)) {
            // The unique index refuses a second table.
            FieldSet row = FieldSet.singleton(name, "table");
            row.put(stock, 1);
            assertThrows(ConstraintViolationException.class, () -> tx.insert(item, row));
            // A failed operation aborts the whole transaction.
            assertFalse(tx.isInProgress());
        }
        try (ITransaction tx = db.beginTransaction()) {
            // Only the row ID and indexed columns can be looked up.
            assertThrows(NoIndexException.class, () -> tx.lookup(item, stock, 3));
        }

        // One transaction reads the chair, sets stock of the table row to 7, and deletes the chair
        // by id. update and delete return the number of rows they matched, 1 each.
        try (ITransaction tx = db.beginTransaction(false)) {
            try (IResultSet rs = tx.lookup(item, name, "chair")) {
                assertTrue(rs.next());
                assertEquals(chairId, rs.getValue(id));
                assertEquals(3, rs.getValue(stock));
                assertEquals("blue", rs.getValue(colors)[2]);
                assertNull(rs.getValue(colors)[1]);
                assertFalse(rs.next());
            }
            assertEquals(1, tx.update(item, FieldSet.singleton(name, "table"), FieldSet.singleton(stock, 7)));
            assertEquals(1, tx.delete(item, FieldSet.singleton(id, chairId)));
            tx.commit();
        }

        // The result set closes before the transaction, in reverse order of opening. Only the
        // table row, with its new stock, is left.
        try (ITransaction tx = db.beginTransaction(); IResultSet rs = tx.lookupAll(item)) {
            assertTrue(rs.next());
            assertEquals("table", rs.getValue(name));
            assertEquals(7, rs.getValue(stock));
            assertFalse(rs.next());
        }
        // Opening the database by name yields one equal to the database created.
        assertEquals(db, store.openDatabase("goods"));
    }

    /** An empty array stored as the last value of a row reads back as an empty array. */
    @Test
    void readsAnEmptyArrayStoredLast(@TempDir Path dir) throws Exception {
        // Runs on the bdb backend only.
        IDataStore store = DataStoreFactory.newInstance(APP, "bdb", dir, "test");
        // tags is the last column and is not nullable, so the empty array is the last value stored
        // in the row.
        IDatabase db = store.createDatabase("tags", "SCHEMA tags { TABLE tagged { id SERIAL PRIMARY KEY; tags TEXT[]; }; };");
        Table tagged = db.getSchema().getTable("tagged");
        Column<String[]> tags = tagged.getColumn("tags", String[].class);
        try (ITransaction tx = db.beginTransaction(false)) {
            // id is left out and generated.
            tx.insert(tagged, FieldSet.singleton(tags, new String[0]));
            tx.commit();
        }
        try (ITransaction tx = db.beginTransaction(); IResultSet rs = tx.lookupAll(tagged)) {
            assertTrue(rs.next());
            assertEquals(0, rs.getValue(tags).length);
        }
    }

    /** The program's own databases are imported once from their sources and then only read. */
    @ParameterizedTest
    @ValueSource(strings = { "h2mvs", "bdb" })
    void importsADatabaseOnce(String backend, @TempDir Path dir) throws Exception {
        IDataStore store = DataStoreFactory.newInstance(APP, backend, dir, "test");
        // Counts importDatabase calls, to show that the second open does not import again.
        AtomicInteger imports = new AtomicInteger();
        IDatabaseImporter importer = new IDatabaseImporter() {
            public URI getOrigin() { return URI.create("file:/data/rates.csv"); }
            public String getSchema() { return "SCHEMA rates { TABLE rate { code TEXT PRIMARY KEY; percent INTEGER; }; };"; }
            public Map<URI, ImportSourceAttributes> getSources() {
                // The sources map has one entry: the origin itself.
                return Map.of(getOrigin(), new ImportSourceAttributes(Instant.ofEpochSecond(1000), 42));
            }
            public boolean importDatabase(Schema schema, ITransaction tx) throws DataStoreException {
                imports.incrementAndGet();
                Table rate = schema.getTable("rate");
                FieldSet row = FieldSet.singleton(rate.getColumn("code", String.class), "DE");
                row.put(rate.getColumn("percent", Integer.class), 19);
                tx.insert(rate, row);
                return true;
            }
        };
        // The first open runs the importer into a fresh database. The second, with the same
        // importer, returns an equal database, and the count stays at 1.
        IDatabase db = store.openDatabase(importer);
        assertEquals(db, store.openDatabase(importer));
        assertEquals(1, imports.get());
        // The lookup below goes through db directly, without a transaction.
        Table rate = db.getSchema().getTable("rate");
        // A text primary key is served by an index of its own.
        try (IResultSet rs = db.lookup(rate, rate.getColumn("code", String.class), "DE")) {
            assertTrue(rs.next());
            assertEquals(19, rs.getValue(rate.getColumn("percent", Integer.class)));
        }
    }
}
