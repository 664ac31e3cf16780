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

/** Runs the database maker as its users start it: a separate JVM through its main class. */
class MakeDatabaseTest {

    @TempDir
    Path dir;

    static final class Run {
        int exitCode;
        String err;
    }

    static Run makeDatabase(String... args) throws IOException, InterruptedException {
        List<String> cmd = new java.util.ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), MakeDatabase.class.getName()));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Run run = new Run();
        run.err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        run.exitCode = p.waitFor();
        return run;
    }

    @Test
    void rejectsUnknownDirectiveAndWritesNothing() throws Exception {
        Path descr = dir.resolve("db.txt");
        Files.writeString(descr, "name testdb\nkeys article\n");
        Path out = dir.resolve("out.ebase");
        Run run = makeDatabase(descr.toString(), out.toString());
        assertEquals(1, run.exitCode);
        assertTrue(run.err.contains("unknown or misplaced directive 'keys'"), run.err);
        assertTrue(Files.notExists(out));
    }

    @Test
    void wrongArgumentCountPrintsUsage() throws Exception {
        Run run = makeDatabase("-v", dir.resolve("db.txt").toString());
        assertEquals(1, run.exitCode);
        assertTrue(run.err.startsWith("usage: ebmkdb"), run.err);
    }
}
