/*
 * Writes a two-record character set registry to a temporary folder, runs IANACharset's main on it
 * in a child JVM with the same class path, and compares the table printed on standard output. The
 * records are written with MIBenum 4 before 3, so the expected output also checks the sort.
 */
package egr.epr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the character set table generator from its main, on a registry file made here. */
class IANACharsetTest {
    @TempDir
    Path dir;

    @Test
    void writesOneLinePerSetOrderedByMIBenum() throws Exception {
        Path xml = dir.resolve("character-sets.xml");
        // The expected fields are name, MIBenum, MIME index, alias count, then the aliases. For
        // example, latin1's aliases sort as ISO-8859-1, l1, latin1, which puts its preferred alias
        // at index 0.
        Files.writeString(xml, String.join("\n",
                "<?xml version='1.0' encoding='UTF-8'?>",
                "<registry xmlns='http://www.iana.org/assignments' id='character-sets'>",
                "<registry id='character-sets-1'>",
                "<record><name>ISO_8859-1:1987</name><xref type='rfc' data='rfc1345'/><value>4</value>",
                "<alias>latin1</alias><alias>ISO-8859-1</alias><alias>l1</alias>",
                "<preferred_alias>ISO-8859-1</preferred_alias></record>",
                "<record><name>US-ASCII</name><value>3</value>",
                "<alias>iso-ir-6</alias><alias>ANSI_X3.4-1968</alias></record>",
                "</registry></registry>", ""));
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), IANACharset.class.getName(), xml.toString())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Standard output is drained before waitFor, so the child cannot stall on a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
        assertEquals(0, p.waitFor());
        // aliases sorted ignoring case; the MIME name's index into them, empty where it is the name
        assertEquals("US-ASCII;3;;2;ANSI_X3.4-1968;iso-ir-6\n"
                + "ISO_8859-1:1987;4;0;3;ISO-8859-1;l1;latin1\n", out.replace(System.lineSeparator(), "\n"));
    }
}
