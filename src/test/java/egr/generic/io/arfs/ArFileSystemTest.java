/*
 * Tests a read-only ar-archive file system provider, which it finds by the scheme "egr-ar" among
 * the installed providers. Each test builds an archive in memory with member(), writes it to a
 * temporary directory and opens a FileSystem over that file. The first test checks listing,
 * reading, sizes, modification times, channel reads that stop at the end of an entry, and the
 * errors for a missing entry and a delete. The second test checks that paths follow Unix rules.
 */
package egr.generic.io.arfs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.spi.FileSystemProvider;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArFileSystemTest {

    @TempDir
    Path tmp;

    /** A GNU-style ar member: 60-byte header, data, and a newline pad to an even length. */
    private static void member(ByteArrayOutputStream out, String name, long mtime, byte[] data) {
        // The fields are 16 + 12 + 6 + 6 + 8 + 10 bytes plus the two-byte terminator, 60 in all;
        // the name gets a trailing "/", so it must be at most 15 characters or the header grows
        // past 60 bytes.
        String hdr = String.format("%-16s%-12d%-6d%-6d%-8s%-10d`\n", name + "/", mtime, 0, 0, "100644", data.length);
        out.writeBytes(hdr.getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(data);
        // An entry with an odd length gets one '\n' of padding: "Hello, world!" has 13 bytes and
        // is padded, while the 4 bytes of b.bin are not.
        if ((data.length & 1) != 0) out.write('\n');
    }

    private static FileSystemProvider arProvider() {
        // Found the way the HTTP server finds it.
        for (FileSystemProvider p : ServiceLoader.load(FileSystemProvider.class))
            if (p.getScheme().equals("egr-ar")) return p;
        // Reached only when the scan finds no provider with that scheme.
        throw new AssertionError("no egr-ar provider registered");
    }

    @Test
    void readsEntriesOfAnArchive() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The global archive magic must come before the first member header.
        out.writeBytes("!<arch>\n".getBytes(StandardCharsets.US_ASCII));
        byte[] hello = "Hello, world!".getBytes(StandardCharsets.US_ASCII);
        member(out, "hello.txt", 1_600_000_000L, hello);
        member(out, "b.bin", 1_600_000_001L, new byte[] {1, 2, 3, 4});
        Path file = Files.write(tmp.resolve("test.a"), out.toByteArray());

        try (FileSystem fs = arProvider().newFileSystem(file, Map.of())) {
            Path root = fs.getPath("/");
            Set<String> names = new TreeSet<>();
            try (var dir = Files.newDirectoryStream(root)) {
                dir.forEach(p -> names.add(p.toString()));
            }
            // The TreeSet sorts the names, so the check does not depend on the order of the
            // stream; the entries come back as absolute paths under the root.
            assertEquals(Set.of("/b.bin", "/hello.txt"), names);

            assertArrayEquals(hello, Files.readAllBytes(fs.getPath("/hello.txt")));
            // A relative path is resolved against the root, so "b.bin" finds "/b.bin".
            assertArrayEquals(new byte[] {1, 2, 3, 4}, Files.readAllBytes(fs.getPath("b.bin")));
            assertEquals(13, Files.size(fs.getPath("/hello.txt")));
            // The header stores seconds, 1_600_000_001, and the attribute reports that value times
            // 1000 in milliseconds.
            assertEquals(1_600_000_001_000L, Files.getLastModifiedTime(fs.getPath("/b.bin")).toMillis());
            assertTrue(Files.isDirectory(root));

            // A channel reads no further than its entry, from any position.
            try (var ch = Files.newByteChannel(fs.getPath("/hello.txt"))) {
                ch.position(7);
                var buf = java.nio.ByteBuffer.allocate(100);
                // From position 7 of the 13-byte entry only 6 bytes remain, "world!", even though
                // the buffer holds 100; the next read returns -1 at the end of the entry.
                assertEquals(6, ch.read(buf));
                assertEquals(-1, ch.read(buf));
                assertEquals("world!", new String(buf.array(), 0, 6, StandardCharsets.US_ASCII));
            }

            assertThrows(NoSuchFileException.class, () -> Files.readAllBytes(fs.getPath("/missing")));
            // Entries cannot be deleted; the attempt fails with AccessDeniedException rather than
            // being ignored.
            assertThrows(AccessDeniedException.class, () -> Files.delete(fs.getPath("/b.bin")));
        }
    }

    @Test
    void pathNamesFollowUnixRules() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("!<arch>\n".getBytes(StandardCharsets.US_ASCII));
        // The archive needs only one member; a 1-byte entry also exercises the odd-length padding.
        member(out, "x", 0, new byte[] {0});
        Path file = Files.write(tmp.resolve("p.a"), out.toByteArray());

        try (FileSystem fs = arProvider().newFileSystem(file, Map.of())) {
            Path p = fs.getPath("/a//b/c/");
            // The doubled slash is collapsed and the trailing slash is dropped, which leaves three
            // names.
            assertEquals("/a/b/c", p.toString());
            assertEquals(3, p.getNameCount());
            assertEquals("b", p.getName(1).toString());
            assertEquals("b/c", p.subpath(1, 3).toString());
            assertEquals("/a/b", p.getParent().toString());
            assertEquals("c", p.getFileName().toString());
            // normalize drops "." and cancels "b" against "..".
            assertEquals("/a/c", fs.getPath("/a/./b/../c").normalize().toString());
            // Going from /a/b/c to /a takes two "..", and the path then goes down through x/y.
            assertEquals("../../x/y", fs.getPath("/a/b/c").relativize(fs.getPath("/a/x/y")).toString());
            assertEquals("/a/b/d", fs.getPath("/a/b/c").resolveSibling("d").toString());
            // The relative "x" is made absolute against the root; the archive holds a member named
            // x.
            assertEquals("/x", fs.getPath("x").toRealPath().toString());
        }
    }
}
