/*
 * Reads a list of package-group UUIDs from a UTF-8 file in one of three layouts, chosen by the
 * first non-whitespace character. A '{' means a JSON object whose "package_groups" array is read,
 * a '[' means that array on its own, and anything else means one UUID per line. read detects the
 * layout, then rewinds with mark and reset, or reopens the file when it cannot rewind, and parses
 * it with the layout now known. decodePackageGroupArray collects the "uuid" member of each object
 * in an array. UUIDs come back in file order with duplicates kept, and an empty or whitespace-only
 * file gives an empty list.
 */
package egr.eai.fw.app;

import egr.generic.CType;
import egr.generic.Strings;
import egr.generic.gdr.GDRDecodingException;
import egr.generic.gdr.ReaderSource;
import egr.generic.gdr.json.JSONDecoder;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PackageGroupList
{
    ///////////////////////////////////////////////////////////////////////////
    // Public Static Methods
    ///////////////////////////////////////////////////////////////////////////

    public static List<UUID> read(Path path) throws IOException,
                                                    GDRDecodingException,
                                                    ParseException
    {
        final ArrayList<UUID> uuids = new ArrayList<>();
        // Null only on the first pass. Once it is set, a restart skips detection and parses from
        // the start of a newly opened reader.
        PGLFormat format = null; // determined when reading the file

        restart:
        for (;;)
        {
            try (BufferedReader br = Files.newBufferedReader(path, StandardCharsets.UTF_8))
            {
                if (format == null)
                {
                    // On the first entry, determine the file format.
                    int i = 1024;
                    final boolean markSupported = br.markSupported();
                    if (markSupported)
                        br.mark(i);
                    int ch;
                    while (((ch = br.read()) != -1) && CType.isAsciiSpace((char)ch))
                        --i;
                    // Example: "  [" skips two spaces, leaving i at 1022, reads '[' and chooses
                    // JSONArray, and the reader is then reset.
                    if (ch == -1)
                    {
                        return uuids;                             // empty file -- ok, return nothing
                    }
                    else if (ch == '{')
                        format = PGLFormat.JSONMap;
                    else if (ch == '[')
                        format = PGLFormat.JSONArray;
                    else
                        format = PGLFormat.UUIDList;
                    // When marking is unsupported or the whitespace ran past the counter, reset
                    // cannot be relied on. The try block then closes this reader, and the file is
                    // reopened from its start.
                    if (!markSupported || i < 0)
                        continue restart;
                    // Rewinds past the character that was read, so the parser below sees it again.
                    br.reset(); // restart from beginning of file
                }

                if (format == PGLFormat.UUIDList)
                {
                    String line;
                    while ((line = br.readLine()) != null)
                    {
                        line = Strings.gTrim(line);
                        // Surrounding whitespace is trimmed and blank lines are skipped.
                        if (line.isEmpty())
                            continue;

                        try
                        {
                            uuids.add(UUID.fromString(line));
                        } catch (IllegalArgumentException iaex)
                        {
                            // The offset is -1 because no character position is tracked; the first
                            // bad line ends the whole read.
                            throw new ParseException("invalid UUID: " + line, -1);
                        }
                    }
                } else
                {
                    final JSONDecoder decoder = new JSONDecoder(new ReaderSource(br));
                    if (decoder.beginDecoding())
                    {
                        if (format == PGLFormat.JSONArray)
                        {
                            decodePackageGroupArray(decoder, uuids);
                        } else if (format == PGLFormat.JSONMap)
                        {
                            decoder.beginOfMap();
                            // Keys other than "package_groups" are skipped together with their
                            // values. If that key appears more than once, the UUIDs of each array
                            // are appended.
                            while (!decoder.tryEndOfMap())
                            {
                                final boolean found = decoder.decodeString().equals("package_groups");
                                if (found)
                                {
                                    decodePackageGroupArray(decoder, uuids);
                                } else
                                {
                                    decoder.skipItem();
                                }
                            }
                        } else
                        {
                            throw new AssertionError(format);
                        }
                        decoder.endDecoding(true);
                    } else
                    {
                        // A false result from beginDecoding is treated as impossible, since the
                        // first character already showed a JSON value.
                        throw new AssertionError();
                    }
                }
            }
            // Leaves the restart loop after one complete pass; only the continue above goes round
            // again.
            break;
        } // end restart block

        return uuids;
    }

    /**
     * Expects an array of objects. Within each object every "uuid" member is added in order and
     * all other members are skipped, so an object without one adds nothing.
     */
    private static void decodePackageGroupArray(JSONDecoder decoder, ArrayList<UUID> uuids) throws GDRDecodingException
    {
        decoder.beginOfArray();
        while (!decoder.tryEndOfArray())
        {
            decoder.beginOfMap();
            while (!decoder.tryEndOfMap())
            {
                final boolean found = decoder.decodeString().equals("uuid");
                if (found)
                    uuids.add(decoder.decodeUUID());
                else
                    decoder.skipItem();
            }
        }
    }

    private PackageGroupList()
    {
    }

    ///////////////////////////////////////////////////////////////////////////
    // Nested Types
    ///////////////////////////////////////////////////////////////////////////

    private enum PGLFormat
    {
        UUIDList,
        JSONMap,
        JSONArray,
    };
}
