/*
 * Snapshot of a file's size and its modification time in milliseconds, ordered by path.
 */
package egr.eai.impl.product.catalog.oas;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

final class FileInfo implements Comparable<FileInfo> {

    final Path file;
    final long length;
    final long lastModified;

    FileInfo(Path file) {
        this.file = file;

        long sz, lm;
        try {
            sz = Files.size(file);
            lm = (Files.getLastModifiedTime(file)).toMillis();
        } catch (IOException e) {
            // If either read fails, both values become -1, so -1 in both fields marks a file that
            // could not be read.
            sz = lm = -1;
        }

        this.length = sz;
        this.lastModified = lm;
    }

    FileInfo(Path file, long size, long lastModified) {
        this.file = file;
        this.length = size;
        this.lastModified = lastModified;
    }

    @Override
    public int compareTo(FileInfo other) {
        return file.compareTo(other.file);
    }
}
