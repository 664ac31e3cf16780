/*
 * Feeds a small language subtag registry to LanguageSubtagRegistry's main in a child JVM and
 * checks what each table mode prints. It also checks that the validate mode refuses a cross
 * reference to a missing record.
 */
package egr.epr.iana;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the subtag table generator from its main, on a registry file made here. */
class LanguageSubtagRegistryTest {
    @TempDir
    Path dir;

    /** Exit code, then standard output, then standard error. */
    String[] run(String registry, String table) throws Exception {
        Path file = dir.resolve("language-subtag-registry");
        Files.writeString(file, registry);
        // Standard error goes to a file instead of a pipe, so only standard output needs draining,
        // and the messages can still be read after exit.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), LanguageSubtagRegistry.class.getName(),
                file.toString(), table).redirectError(dir.resolve("err.txt").toFile()).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
        int exit = p.waitFor();
        // Line separators are turned into line feeds, so the expected tables hold on any platform.
        return new String[] { Integer.toString(exit), out.replace(System.lineSeparator(), "\n"),
                Files.readString(dir.resolve("err.txt")) };
    }

    /**
     * Records are split by %% lines, and the indented Alemannic line continues gsw's description.
     * The iw and DD records carry preferred values, which the tables print in the first field.
     */
    static final String REGISTRY = String.join("\n",
            "File-Date: 2024-06-14", "%%",
            "Type: language", "Subtag: de", "Description: German", "Added: 2005-10-16",
            "Suppress-Script: Latn", "%%",
            "Type: language", "Subtag: iw", "Description: Hebrew", "Preferred-Value: he", "%%",
            "Type: language", "Subtag: he", "Description: Hebrew", "%%",
            "Type: language", "Subtag: gsw", "Description: Swiss German", "  Alemannic", "%%",
            "Type: variant", "Subtag: 1901", "Description: Traditional German orthography", "%%",
            "Type: script", "Subtag: Latn", "Description: Latin", "%%",
            "Type: region", "Subtag: DD", "Description: German Democratic Republic", "Preferred-Value: DE", "%%",
            "Type: region", "Subtag: DE", "Description: Germany", "");

    @Test
    void writesEachTableInRegistryOrder() throws Exception {
        String[] r = run(REGISTRY, "languages2");
        assertEquals("0", r[0], r[2]);
        // preferred value; subtag; suppressed script
        assertEquals(";de;Latn\nhe;iw;\n;he;\n", r[1]);
        // Only the three-letter subtag gsw lands here, and the two-letter table above leaves it
        // out.
        assertEquals(";gsw;\n", run(REGISTRY, "languages3")[1]);
        assertEquals(";Latn\n", run(REGISTRY, "scripts")[1]);
        // DD prints its preferred value DE before itself, while DE has none; the variant record
        // appears in none of these tables.
        assertEquals("DE;DD\n;DE\n", run(REGISTRY, "regions")[1]);
    }

    @Test
    void refusesSuppressScriptOfUnknownScript() throws Exception {
        // Swapping the suppressed script to Cyrl leaves de pointing at a script with no record,
        // which validate must reject with exit code 1.
        String[] r = run(REGISTRY.replace("Suppress-Script: Latn", "Suppress-Script: Cyrl"), "validate");
        assertEquals("1", r[0]);
        assertTrue(r[2].contains("language 'de' suppresses unknown script 'Cyrl'"), r[2]);
    }
}
