/*
 * Each test writes a description file into a temporary directory, with CSV data where needed, and
 * runs the maker in a child JVM with that directory as its working directory. It then checks the
 * exit code and standard error. Successful builds are opened with the database API and read back
 * through record scans and key lookups.
 */
package egr.ebase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import egr.ebase.db.Database;
import egr.ebase.db.Key;
import egr.ebase.db.Record;
import egr.ebase.db.Table;

/** Runs the database maker as its users start it: a separate JVM through its main class. */
class MakeDatabaseTest {

    @TempDir
    Path dir;

    /**
     * What one child run left behind: its exit status and all it wrote to standard error.
     */
    static final class Run {
        int exitCode;
        String err;
    }

    /** Runs in {@link #dir}, so relative paths are relative to it. */
    Run makeDatabase(String... args) throws IOException, InterruptedException {
        // The running JVM's java and class path give the child the same compiled classes as the
        // test.
        List<String> cmd = new java.util.ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), MakeDatabase.class.getName()));
        cmd.addAll(List.of(args));
        // Standard output is discarded so the child can never block on a full pipe. Standard error
        // is read to its end before waitFor, because waiting first could hang once the child
        // filled that pipe.
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Run run = new Run();
        run.err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        run.exitCode = p.waitFor();
        return run;
    }

    @Test
    void rejectsUnknownDirectiveAndWritesNothing() throws Exception {
        Path descr = dir.resolve("db.txt");
        // keys is not a directive the maker knows, so it must stop with status 1 before creating
        // the output.
        Files.writeString(descr, "name testdb\nkeys article\n");
        Path out = dir.resolve("out.ebase");
        Run run = makeDatabase(descr.toString(), out.toString());
        assertEquals(1, run.exitCode);
        assertTrue(run.err.contains("unknown or misplaced directive 'keys'"), run.err);
        assertTrue(Files.notExists(out));
    }

    @Test
    void wrongArgumentCountPrintsUsage() throws Exception {
        // A single file after -v is the wrong argument count, and the usage text must open the
        // error output.
        Run run = makeDatabase("-v", dir.resolve("db.txt").toString());
        assertEquals(1, run.exitCode);
        assertTrue(run.err.startsWith("usage: ebmkdb"), run.err);
    }

    @Test
    void buildsDatabaseThatReadsBack() throws Exception {
        // Fields are numbered from 1 in the description but from 0 in Record.getField and Key, so
        // field 3, qty, is index 2.
        Files.writeString(dir.resolve("db.txt"), String.join("\n",
                "name testdb", "table article article.csv csv", "fields 3",
                "field 1 id string 10 hidx", "field 2 price float64", "field 3 qty int32 sidx", ""));
        // Semicolons separate the fields of each row, and values such as 12.5 and -4 fill the
        // float64 and int32 fields.
        Files.writeString(dir.resolve("article.csv"), "A1;12.5;3\nB2;7.25;10\nC3;1;-4\n");
        // A bare output name, as users give it: written to the working directory.
        Run run = makeDatabase("-d", dir.toString(), "db.txt", "out.ebase");
        assertEquals(0, run.exitCode, run.err);
        try (Database db = Database.open(dir.resolve("out.ebase"), 0)) {
            Table t = db.getTable("article", 0);
            List<Record> all = t.lookupRecords(0, 10, 0);
            assertEquals(List.of("A1", "B2", "C3"), all.stream().map(r -> r.getField(0).getStringValue()).toList());
            // Key(0, "B2") looks up the id field; Key(2, -4) finds the row whose qty is -4,
            // showing that negative int32 values survive; an absent key gives an empty list.
            Record b2 = t.lookupKey(new Key(0, "B2"), 0).get(0);
            assertEquals(7.25, b2.getField(1).getFloatValue());
            assertEquals(10, b2.getField(2).getIntValue());
            assertEquals("C3", t.lookupKey(new Key(2, -4), 0).get(0).getField(0).getStringValue());
            assertTrue(t.lookupKey(new Key(0, "D4"), 0).isEmpty());
        }
    }

    @Test
    void readsQuotedFieldBeforeWhitespaceDelimiter() throws Exception {
        Files.writeString(dir.resolve("db.txt"), String.join("\n",
                "name testdb", "table article article.csv mscsv", "fields 2",
                "field 1 id string 10 delim whitespace trim", "field 2 qty int32 trim", ""));
        // The quoted id holds a space, so the field must end at the closing quote and not at that
        // space; the two spaces after it are the delimiter.
        Files.writeString(dir.resolve("article.csv"), "\"A 1\"  3\n");
        Run run = makeDatabase("-d", dir.toString(), "db.txt", "out.ebase");
        assertEquals(0, run.exitCode, run.err);
        try (Database db = Database.open(dir.resolve("out.ebase"), 0)) {
            Record a1 = db.getTable("article", 0).lookupRecords(0, 10, 0).get(0);
            assertEquals("A 1", a1.getField(0).getStringValue());
            assertEquals(3, a1.getField(1).getIntValue());
        }
    }
}
