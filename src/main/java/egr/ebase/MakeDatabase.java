/*
 * Command-line entry point that turns an input description and its table files into one database
 * file through a single EBaseWriter. main parses leading options, then drives the writer through
 * fixed stages: read the input description, read every table, build each table's indices, build
 * the string table, compute the layout and write the output. A later stage runs only after the
 * earlier ones return, because every handled failure prints a message to standard error and ends
 * the process with status 1. With -v, each stage and each table or index is announced on standard
 * output.
 */
package egr.ebase;

import egr.ebase.writer.EBaseLimitException;
import egr.ebase.writer.EBaseWriter;
import egr.ebase.writer.Index;
import egr.ebase.writer.InvalidEBaseSchemaException;
import egr.ebase.writer.InvalidRecordFormatException;
import egr.ebase.writer.Table;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

public class MakeDatabase {

    private MakeDatabase() {}

    public static void main(String[] args) {

        // parse arguments
        int i = 0;
        // Stays null unless -d is given, in which case the writer is pointed at that directory.
        Path dataDir = null;
        boolean dumpStats = false;
        boolean verbose = false;
        // Options must come before the two positional arguments: the first argument that is empty
        // or lacks a leading '-' ends option scanning, leaving i at the first positional one.
        for (; i < args.length; i++) {
            String arg = args[i];
            if (arg.isEmpty() || arg.charAt(0) != '-')
                break;
            // Only single-letter options are accepted, so a combined form such as -sv goes to
            // usage().
            if (arg.length() != 2)
                usage();
            switch (arg.charAt(1)) {
              case 'd':
                // -d needs a following value; ++i consumes it so the loop does not treat the
                // directory text as an option.
                if (i + 1 == args.length)
                    usage();
                dataDir = toPath(args[++i]);
                break;
              case 's':
                dumpStats = true;
                break;
              case 'v':
                verbose = true;
                break;
              default:
                usage();
            }
        }
        // Exactly two arguments must remain after the options; for example, with -v -d data in
        // out, scanning stops at i = 3 and 3 + 2 equals the length 5.
        if (i + 2 != args.length)
            usage();
        Path inputDescr = toPath(args[i++]);
        Path outputFile = toPath(args[i++]);

        EBaseWriter writer = new EBaseWriter(outputFile);
        if (dataDir != null) {
            // The directory is checked before any input is read, so a bad -d value fails early.
            if (!Files.isDirectory(dataDir)) {
                System.err.printf("data directory %s doesn't exist or isn't a directory", dataDir);
                System.err.println();
                System.exit(1);
            }
            writer.setDataDirectory(dataDir);
        }

        // read input description
        try {
            if (verbose)
                System.out.println("reading input description:");
            // Warnings are collected rather than printed as they arise, and they are shown only
            // when the description is read without an exception.
            ArrayList<String> warnings = new ArrayList<>();
            writer.readInputDescription(inputDescr, warnings);
            for (String warning : warnings)
                System.err.println(warning);
            if (verbose)
                System.out.println("done");
        }
        catch (InvalidEBaseSchemaException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
        catch (EBaseLimitException e) {
            System.err.print("EBase limit exceeded: ");
            System.err.println(e.getMessage());
            System.exit(1);
        }
        catch (FileNotFoundException | NoSuchFileException e) {
            System.err.printf("can't open '%s' for reading: %s",
                    inputDescr, e.getMessage());
            System.err.println();
            System.exit(1);
        }
        catch (IOException e) {
            System.err.printf("I/O-error reading '%s': %s",
                    inputDescr, e.getMessage());
            System.err.println();
            System.exit(1);
        }

        // read tables
        try {
            if (verbose)
                System.out.println("reading tables:");
            // Every table is read here before the loop below builds any index.
            for (Table table : writer.getTables()) {
                if (verbose) {
                    System.out.printf("    %s (%s)",
                            table.getName(), table.getFilename());
                    System.out.println();
                }
                table.read();
            }
            if (verbose)
                System.out.println("done");
        }
        catch (InvalidRecordFormatException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
        catch (IOException e) {
            System.err.print("I/O-error reading table: ");
            System.err.println(e.getMessage());
            System.exit(1);
        }

        // build indices
        if (verbose)
            System.out.println("building index tables");
        for (Table table : writer.getTables()) {
            for (Index index : table.getIndices()) {
                if (verbose) {
                    System.out.printf("    %s.%s", table.getName(), index.getName());
                    System.out.println();
                }
                index.buildIndex();
            }
        }
        if (verbose)
            System.out.println("done");

        // build string table
        if (verbose)
            System.out.println("building string table");
        try {
            writer.buildStringTable();
        }
        catch (EBaseLimitException e) {
            System.err.print("EBase limit exceeded: ");
            System.err.println(e.getMessage());
            System.exit(1);
        }
        if (verbose)
            System.out.println("done");

        // compute database layout
        if (verbose)
            System.out.println("computing database layout");
        try {
            writer.computeLayout();
        }
        catch (EBaseLimitException e) {
            System.err.print("EBase limit exceeded: ");
            System.err.println(e.getMessage());
            System.exit(1);
        }
        if (verbose)
            System.out.println("done");

        // write database file
        if (verbose)
            System.out.println("writing database file");
        try {
            writer.writeDatabase();
        }
        catch (IOException e) {
            System.err.printf("failed to write database file '%s': %s",
                    outputFile, e.getMessage());
            System.err.println();
            System.exit(1);
        }
        if (verbose)
            System.out.println("done");
    }

    /**
     * Converts argument text to a Path, ending the process with status 1 instead of letting
     * InvalidPathException escape.
     */
    private static Path toPath(String pathText) {
        try {
            return Paths.get(pathText);
        }
        catch (InvalidPathException e) {
            System.err.printf("invalid path: %s", pathText);
            System.err.println();
            System.exit(1);
            // Not reached, since System.exit does not return normally; the throw lets the compiler
            // accept that every path returns or throws.
            throw new AssertionError();
        }
    }

    /**
     * Prints the syntax and exits with status 1, so the caller in main does not continue after it.
     */
    private static void usage() {
        System.err.println("usage: ebmkdb [-d <data-dir>] [-s] [-v] <input-descr> <output-file>");
        System.err.println("    -d  specify directory containing input (table) files");
        System.err.println("    -s  dump statistics");
        System.err.println("    -v  verbose");
        System.exit(1);
    }
}
