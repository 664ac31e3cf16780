/*
 * Lays out a tiny Unicode character database as resources under in/ and runs Generator's main in a
 * child JVM with that folder first on the class path. The generator must exit cleanly and print
 * nothing. The UCD.data it leaves in its working folder is moved to the package path under out/. A
 * fresh class loader then loads it, so UCD and CaseConverter read this file instead of the one on
 * the class path.
 */
package egr.epr.unicode;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the Unicode data generator from its main on a small character database put ahead of the
 * class path, and reads what it writes back through UCD and the case converter.
 */
class GeneratorTest {
    @TempDir
    Path dir;

    @Test
    void writesDataThatUCDReadsBack() throws Exception {
        // Creating the auxiliary folder also makes its parent, the ucd folder, in the same call,
        // and getParent returns that folder.
        Path ucd = Files.createDirectories(dir.resolve("in/egr/epr/unicode/ucd/auxiliary")).getParent();
        // The First and Last entries mark 4E00 to 9FFF as one range of Lo code points, which the
        // reads below probe in the middle.
        Files.writeString(ucd.resolve("UnicodeData.txt"), String.join("\n",
                "0020;SPACE;Zs;0;WS;;;;;N;;;;;",
                "0041;LATIN CAPITAL LETTER A;Lu;0;L;;;;;N;;;;0061;",
                "0061;LATIN SMALL LETTER A;Ll;0;L;;;;;N;;;0041;;0041",
                "00DF;LATIN SMALL LETTER SHARP S;Ll;0;L;;;;;N;;;;;",
                "0301;COMBINING ACUTE ACCENT;Mn;230;NSM;;;;;N;NON-SPACING ACUTE;;;;",
                // the tables need a mapping past their directly mapped part, as the full database has
                "1E00;LATIN CAPITAL LETTER A WITH RING BELOW;Lu;0;L;0041 0325;;;;N;;;;1E01;",
                "1E01;LATIN SMALL LETTER A WITH RING BELOW;Ll;0;L;0061 0325;;;;N;;;1E00;;1E00",
                "4E00;<CJK Ideograph, First>;Lo;0;L;;;;;N;;;;;",
                "9FFF;<CJK Ideograph, Last>;Lo;0;L;;;;;N;;;;;", ""));
        Files.writeString(ucd.resolve("SpecialCasing.txt"),
                "# comment\n00DF; 00DF; 0053 0073; 0053 0053; # LATIN SMALL LETTER SHARP S\n");
        // Status F gives the full folding of sharp s to ss, which caseFold uses below.
        Files.writeString(ucd.resolve("CaseFolding.txt"),
                "0041; C; 0061; # LATIN CAPITAL LETTER A\n00DF; F; 0073 0073; # LATIN SMALL LETTER SHARP S\n"
                + "1E00; C; 1E01; # LATIN CAPITAL LETTER A WITH RING BELOW\n");
        Files.writeString(ucd.resolve("DerivedCoreProperties.txt"),
                "0041          ; Uppercase # Lu  LATIN CAPITAL LETTER A\n0041..0061    ; Alphabetic\n");
        Files.writeString(ucd.resolve("PropList.txt"), "0020          ; White_Space # Zs       SPACE\n");
        Files.writeString(ucd.resolve("auxiliary/WordBreakProperty.txt"), "0041          ; ALetter\n");

        // Putting in/ first lets the generator find these files ahead of any with the same
        // resource names later on the class path.
        String classPath = dir.resolve("in") + File.pathSeparator + System.getProperty("java.class.path");
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath, "egr.epr.unicode.Generator").directory(dir.toFile())
                .redirectErrorStream(true).redirectOutput(dir.resolve("log.txt").toFile()).start();
        assertEquals(0, p.waitFor());
        assertEquals("", Files.readString(dir.resolve("log.txt")));

        Path out = Files.createDirectories(dir.resolve("out/egr/epr/unicode"));
        Files.move(dir.resolve("UCD.data"), out.resolve("UCD.data"));
        List<URL> urls = new ArrayList<>(List.of(dir.resolve("out").toUri().toURL()));
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(Path.of(entry).toUri().toURL());
        }
        // With the platform loader as parent, the test's own copies of UCD and CaseConverter stay
        // out of reach. Both classes therefore load anew and find their data in out/ first.
        try (URLClassLoader loader = new URLClassLoader(urls.toArray(URL[]::new), ClassLoader.getPlatformClassLoader())) {
            Class<?> data = loader.loadClass(UCD.class.getName());
            Class<?> conv = loader.loadClass(CaseConverter.class.getName());
            // The flags for A are merged from three files: Lu from UnicodeData, Uppercase and
            // Alphabetic from DerivedCoreProperties, and ALetter from the word break file.
            assertEquals(UCDConstants.UCC_LETTER_UPPERCASE | UCDConstants.UCP_UPPERCASE | UCDConstants.UCP_ALPHABETIC
                    | UCDConstants.WBP_ALETTER, data.getMethod("getCharClass", int.class).invoke(null, 'A'));
            // inside the range given by its first and last code point
            assertEquals(UCDConstants.UCC_LETTER_OTHER, data.getMethod("getCharClass", int.class).invoke(null, 0x6000));
            // not in this small database, unlike in the one shipped
            assertEquals(UCDConstants.UCC_OTHER_NOT_ASSIGNED, data.getMethod("getCharClass", int.class).invoke(null, 'b'));
            assertEquals(true, data.getMethod("isWhiteSpace", int.class).invoke(null, ' '));
            // Sharp s upper-cases to SS through SpecialCasing, and 1E01 maps to 1E00 through its
            // simple mapping.
            assertEquals("ASS\u1E00", conv.getMethod("toUpper", String.class).invoke(null, "a\u00DF\u1E01"));
            assertEquals("ass", conv.getMethod("caseFold", String.class).invoke(null, "A\u00DF"));
        }
    }
}
