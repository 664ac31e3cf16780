/*
 * Writes a one-entry zip with java.util.zip and reads it back through ZipReader over an in-memory
 * ByteArrayChannel. It then changes one bit of the deflate data so that the stream never ends, and
 * expects ZipReader to raise ZipFormatException within ten seconds.
 */
package egr.generic.zip;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import egr.generic.io.ByteArrayChannel;

class ZipReaderTest {

    /** A deflate stream whose last block never comes, as from a cut-off write, fails instead of reading forever. */
    @Test
    void unfinishedDeflateStreamIsAFormatError() throws Exception {
        // The repeated text compresses into a single block, so one bit decides whether the stream
        // ends.
        byte[] text = "Hello, world!\n".repeat(100).getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(out)) {
            zos.putNextEntry(new java.util.zip.ZipEntry("a.txt"));
            zos.write(text);
        }
        byte[] zip = out.toByteArray();

        // The clone keeps this reader's bytes apart from the array that is changed below.
        ZipReader whole = new ZipReader(new ByteArrayChannel(zip.clone()), new ArrayList<>());
        assertArrayEquals(text, whole.readEntry("a.txt"));

        // The entry data follow the 30-byte local header and the name. Clearing the first bit
        // marks the stream's only block as not the last one.
        zip[30 + "a.txt".length()] &= ~1;
        ZipReader cut = new ZipReader(new ByteArrayChannel(zip), new ArrayList<>());
        // assertTimeoutPreemptively runs the read on another thread and aborts it after 10
        // seconds, so an endless read fails the test instead of hanging it.
        assertTimeoutPreemptively(Duration.ofSeconds(10),
            () -> assertThrows(ZipFormatException.class, () -> cut.readEntry("a.txt")));
    }
}
