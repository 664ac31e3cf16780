/*
 * Writes a four-entry entities.json into a temporary folder, runs Entity's main there in a child
 * JVM, and requires a clean exit with no output. The entities.cbor left in the working folder is
 * moved into the package path under out/. A fresh class loader then loads it, so Entity reads this
 * table instead of any on the class path.
 */
package egr.generic.html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the entity table generator from its main on an entities.json made here, and reads the
 * entities.cbor it writes back through Entity, as a resource ahead of the class path.
 */
class EntityTest {
    @TempDir
    Path dir;

    @Test
    void writesTableThatEntityReadsBack() throws Exception {
        // &amp and &amp; map to the same character, and &NotEqualTilde; adds a combining character
        // to that of &eqsim;. These entries set up the tie and longest-match cases below.
        Files.writeString(dir.resolve("entities.json"), String.join("\n", "{",
                "  \"&amp;\": { \"codepoints\": [38], \"characters\": \"\\u0026\" },",
                "  \"&amp\": { \"codepoints\": [38], \"characters\": \"\\u0026\" },",
                "  \"&eqsim;\": { \"codepoints\": [8770], \"characters\": \"\\u2242\" },",
                "  \"&NotEqualTilde;\": { \"codepoints\": [8770, 824], \"characters\": \"\\u2242\\u0338\" }",
                "}", ""));
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Entity.class.getName()).directory(dir.toFile())
                .redirectErrorStream(true).redirectOutput(dir.resolve("log.txt").toFile()).start();
        assertEquals(0, p.waitFor());
        assertEquals("", Files.readString(dir.resolve("log.txt")));

        Path out = Files.createDirectories(dir.resolve("out/egr/generic/html"));
        Files.move(dir.resolve("entities.cbor"), out.resolve("entities.cbor"));
        List<URL> urls = new ArrayList<>(List.of(dir.resolve("out").toUri().toURL()));
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(Path.of(entry).toUri().toURL());
        }
        // With the platform loader as parent, the test's own Entity stays out of reach, so a new
        // copy loads its resource from out/ first.
        try (URLClassLoader loader = new URLClassLoader(urls.toArray(URL[]::new), ClassLoader.getPlatformClassLoader())) {
            Class<?> entity = loader.loadClass(Entity.class.getName());
            // sorted by name, so the binary search finds each one
            assertEquals("&NotEqualTilde; (\u2242\u0338)", String.valueOf(entity.getMethod("getInstance", CharSequence.class).invoke(null, "&NotEqualTilde;")));
            // Names match exactly, so &amp without its semicolon is an entry of its own, shown as
            // the name followed by its characters.
            assertEquals("&amp (&)", String.valueOf(entity.getMethod("getInstance", CharSequence.class).invoke(null, "&amp")));
            // A name missing from the table gives null, not an exception.
            assertNull(entity.getMethod("getInstance", CharSequence.class).invoke(null, "&lt;"));
            // the longest match, and of equal characters the name that ends in ';'
            CharacterIterator it = new StringCharacterIterator("\u2242\u0338x");
            Object found = entity.getMethod("getEntityForCharacters", CharacterIterator.class).invoke(null, it);
            assertEquals("&NotEqualTilde;", String.valueOf(entity.getMethod("getName").invoke(found)));
            // The iterator is left past the two matched characters, on the x.
            assertEquals(2, it.getIndex());
            it = new StringCharacterIterator("&");
            assertEquals("&amp;", String.valueOf(entity.getMethod("getName").invoke(
                    entity.getMethod("getEntityForCharacters", CharacterIterator.class).invoke(null, it))));
        }
    }
}
