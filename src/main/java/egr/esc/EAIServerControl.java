/*
 * Command-line control client for a server on the loopback interface. main parses options, finds
 * the port either from -p or from the file var/control/port under the application root, opens a
 * TLS connection and builds RPC proxies over it for the user database, admin and
 * authenticated-user registry services. It then either runs one command given on the command line
 * with -c, or reads commands interactively with shell-like quoting and line continuation, splits
 * each into words and dispatches on the first word to a Command subclass. Command errors are
 * printed with their cause chain and do not end the interactive loop, while setup errors end the
 * process through fatal.
 */
package egr.esc;

import egr.eai.server.control.AdminServer;
import egr.eai.server.control.AuthUserRegistryServer;
import egr.eai.server.control.UserDatabaseServer;
import egr.generic.Immutable;
import egr.generic.Strings;
import egr.generic.gdr.convert.GDCContext;
import egr.generic.gdr.convert.GDCException;
import egr.generic.rpc.ProxyFactory;
import egr.generic.rpc.StreamTransport;
import egr.generic.rpc.Transport;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class EAIServerControl
{
    /**
     * Interactive prompt streams; output is flushed after each prompt so it appears before input
     * is read.
     */
    private final BufferedReader m_input;
    private final BufferedWriter m_output;
    /**
     * Shared by every proxy and also handed to commands that need the connection itself, such as
     * exit and the project store commands.
     */
    private final Transport m_transp;

    private final GDCContext m_context;
    private final ProxyFactory m_proxyFactory;

    private final UserDatabaseServer m_userDbSrv;
    private final AdminServer m_adminSrv;
    private final AuthUserRegistryServer m_authUserRegSrv;

    private EAIServerControl(
        final BufferedReader input,
        final BufferedWriter output,
        final Transport transp)
        throws GDCException
    {
        m_input = input;
        m_output = output;
        m_transp = transp;

        // One conversion context feeds the proxy factory, which builds each service proxy over the
        // same transport.
        final var context = GDCContext.newEmptyContext();
        final var proxyFactory = new ProxyFactory(context);
        m_context = context;
        m_proxyFactory = proxyFactory;

        m_userDbSrv = proxyFactory.getProxy(UserDatabaseServer.class, transp);
        m_adminSrv = proxyFactory.getProxy(AdminServer.class, transp);
        m_authUserRegSrv = proxyFactory.getProxy(AuthUserRegistryServer.class,
                                                 transp);
    }

    public static void main(final String[] args)
    {
        int port = 0;
        boolean execute = false;
        boolean interactive = false;
        List<String> commandLine = Immutable.emptyList();

        // argi is advanced as each argument is read, so after reading an option args[argi] is its
        // value.
        for (int argi = 0, len = args.length; argi < len; ) {
            final String arg = args[argi++];

            switch (arg) {
            case "-p": case "--port":
                // usage exits the process, so a missing or bad value never falls through to later
                // code.
                if (argi == len) {
                    usage();
                }
                try {
                    port = Integer.parseInt(args[argi++]);
                } catch (final NumberFormatException e) {
                    System.err.println("invalid port number");
                    usage();
                }
                // Valid TCP ports run from 1 to 65535; 0 is kept to mean that no port was given.
                if (port <= 0 || port >= 65536) {
                    System.err.println("port number out of range");
                    usage();
                }
                break;
            case "-c": case "--command":
                execute = true;
                break;
            case "--":
                // Everything after "--" becomes the command line, even words starting with "-".
                commandLine = Immutable.wrap(args).subList(argi, len);
                argi = len;
                break;
            default:
                if (arg.startsWith("-")) {
                    usage();
                }
                // The first non-option word and every word after it form the command line; for
                // example "esc -c userlst -x" gives ["userlst", "-x"], leaving "-x" for the
                // command to parse.
                commandLine = Immutable.wrap(args).subList(argi - 1, len);
                argi = len;
            }
        }

        // A command given without -c is rejected, so plain arguments never start an interactive
        // session.
        if (!commandLine.isEmpty() && !execute && !interactive) {
            usage();
        }

        // Without -p the port comes from the first line of the port file; getAppRoot returns null
        // when the code is not loaded from a regular file, and the current directory is used then.
        if (port == 0) {
            Path approot = getAppRoot();
            if (approot == null) {
                approot = getCurrentDirectory();
            }
            final var fname = approot
                .resolve("var")
                .resolve("control")
                .resolve("port");
            try (var reader = Files.newBufferedReader(fname,
                                                      StandardCharsets.US_ASCII))
            {
                // Out-of-range values raise NumberFormatException so that parse and range errors
                // share the single fatal message below.
                port = Integer.parseInt(Strings.gEnsureNonNull(reader.readLine()));
                if (port <= 0 || port >= 65536) {
                    throw new NumberFormatException("port number out of range");
                }
            } catch (IOException | NumberFormatException e) {
                fatal("failed to read %s: %s", fname, e.getMessage());
            }
        }

        final var input = new BufferedReader(new InputStreamReader(System.in));
        final var output = new BufferedWriter(new OutputStreamWriter(System.out));

        // connect exits the process on failure, so transp is usable from here on.
        final var transp = connect(port);

        try {
            final var control = new EAIServerControl(input, output, transp);
            // In -c mode a single command runs and main returns; "-c" with no command gives an
            // empty list, which runCommand ignores.
            if (execute) {
                try {
                    control.runCommand(commandLine);
                } catch (final CommandException e) {
                    printException(e);
                }
            } else {
                control.run();
            }
        } catch (final GDCException e) {
            fatal("initialization of EAI server control client failed: %s",
                  e.getMessage());
        }
    }

    /**
     * Reads and runs commands until end of input or a read error, each of which makes
     * readNextCommand return null.
     */
    private void run()
    {
        for (;;) {
            final var command = readNextCommand();
            if (command == null) {
                break;
            }
            try {
                runCommand(splitCommand(command));
            } catch (final CommandException e) {
                printException(e);
            }
        }
    }

    /**
     * Reads one logical command, which may span several lines: a small state machine tracks
     * whether the text ends inside single quotes, inside double quotes or right after a backslash,
     * and asks for more with a "+ " prompt while any such state is open. Returns null on a read
     * error or at end of input before any text; end of input part way through returns the text
     * gathered so far, leaving an open quote for splitCommand to reject.
     */
    private String readNextCommand()
    {
        final var buf = new StringBuilder();

        // States: '\0' for none, '\'' inside single quotes, '"' inside double quotes, '\\' after a
        // backslash outside quotes, and '/' after a backslash inside double quotes.
        char escaped = '\0';
        boolean fresh = true;

        try {
            for (;;) {
                m_output.write(fresh ? "> " : "+ ");
                m_output.flush();

                fresh = false;

                final var line = m_input.readLine();
                if (line == null) {
                    if (buf.length() == 0) {
                        return null;
                    }
                    break;
                } else {
                    buf.append(line);
                    for (final var csi = new StringCharacterIterator(line);
                         csi.current() != CharacterIterator.DONE;
                         csi.next())
                    {
                        final char c = csi.current();

                        if (escaped == '\0') {
                            // Outside quotes, a backslash escapes the next character and a quote
                            // opens a quoted run.
                            if (c == '\\'
                                || c == '"'
                                || c == '\'')
                            {
                                escaped = c;
                            }
                        } else if (escaped == '\'') {
                            if (c == '\'') {
                                escaped = '\0';
                            }
                        } else if (escaped == '"') {
                            if (c == '"') {
                                escaped = '\0';
                            } else if (c == '\\') {
                                // '/' marks a backslash within double quotes, so the next
                                // character is passed over and the state returns to '"'.
                                escaped = '/';
                            }
                        } else if (escaped == '\\') {
                            escaped = '\0';
                        } else if (escaped == '/') {
                            escaped = '"';
                        } else {
                            throw new AssertionError();
                        }
                    }

                    if (escaped == '\0') {
                        break;
                    } else if (escaped == '\'' || escaped == '"') {
                        buf.append('\n');
                    } else if (escaped == '\\' || escaped == '/') {
                        escaped = (escaped == '/') ? '"' : '\0';
                        final int last = buf.length() - 1;
                        // The whole line was appended, so its last character must be the backslash
                        // that left this state open.
                        assert buf.charAt(last) == '\\';
                        buf.setLength(last);
                    } else {
                        throw new AssertionError();
                    }
                }
            }
        } catch (final IOException e) {
            System.err.printf(
                Locale.ROOT,
                "error reading from stdin: %s",
                e.getMessage());
            System.err.println();
            return null;
        }

        return buf.toString();
    }

    /**
     * Splits a command into words with shell-like quoting: single quotes keep their text as is,
     * double quotes drop an escaping backslash only before '"', '\\' and '$', and outside quotes a
     * backslash makes the next character literal. A closing quote ends the word, so 'a'b yields
     * two words, "a" and "b", and "" yields one empty word.
     */
    private List<String> splitCommand(
        final String command)
        throws SyntaxException
    {
        final var tokens = new ArrayList<String>();

        final var buf = new StringBuilder();
        for (final var iter = new StringCharacterIterator(command);; ) {
            char c = iter.current();

            if (Character.isWhitespace(c)) {
                iter.next();
                // Skip whitespace between tokens
                continue;
            }

            if (c == CharacterIterator.DONE) {
                break;
            }

            buf.setLength(0);

            switch (c) {
            case '"':
                // For example the quoted text a\"b\x becomes a"b\x: the escaped quote loses its
                // backslash and the unknown escape keeps it.
                for (;;) {
                    c = iter.next();
                    if (c == '"') {
                        break;
                    }
                    if (c == CharacterIterator.DONE) {
                        throw new SyntaxException(
                            "unexpected EOF looking for '\"'");
                    }
                    if (c == '\\') {
                        c = iter.next();
                        // readNextCommand strips any backslash that ends the text, so an escape
                        // here is always followed by a character.
                        assert c != CharacterIterator.DONE;
                        if (c != '"' && c != '\\' && c != '$') {
                            // Preserve unless we know that it must be escaped
                            buf.append('\\');
                        }
                    }
                    buf.append(c);
                }
                iter.next();  // Skip closing quote
                break;
            case '\'':
                for (;;) {
                    c = iter.next();
                    if (c == '\'') {
                        break;
                    }
                    if (c == CharacterIterator.DONE) {
                        throw new SyntaxException(
                            "unexpected EOF looking for '\\''");
                    }
                    buf.append(c);
                }
                iter.next();  // Skip closing quote
                break;
            default:
                // An unquoted word runs to the next whitespace or the end; quote characters inside
                // it are kept literally, so ab"c is the single word ab"c.
                do {
                    if (c == '\\') {
                        c = iter.next();
                        assert c != CharacterIterator.DONE;
                    }
                    buf.append(c);
                    c = iter.next();
                } while (!Character.isWhitespace(c) && c != CharacterIterator.DONE);
                break;
            }

            tokens.add(buf.toString());
        }
        return tokens;
    }

    /**
     * Dispatches on the first word; a new command object is built on every call, and names not
     * listed raise UnknownCommandException.
     */
    private void runCommand(final List<String> args)
        throws CommandException
    {
        if (args.isEmpty()) {
            return;
        }

        final var cmd = args.get(0);
        var command = (Command) null;

        switch (cmd) {
        case "exit":
            command = new ExitCommand(m_transp);
            break;
        case "userlst":
            command = new UserListCommand(m_userDbSrv);
            break;
        case "useradd":
            command = new UserAddCommand(m_userDbSrv);
            break;
        case "usermod":
            command = new UserModCommand(m_userDbSrv);
            break;
        case "userdel":
            command = new UserDelCommand(m_userDbSrv);
            break;
        case "callout-stats":
            command = new CalloutStatsCommand(m_adminSrv);
            break;
        case "add-auth-user":
            command = new AddAuthUserCommand(m_authUserRegSrv);
            break;
        case "project-store-backup":
            command = new ProjectStoreBackupCommand(m_transp, m_proxyFactory);
            break;
        case "project-store-restore":
            command = new ProjectStoreRestoreCommand(m_transp, m_proxyFactory);
            break;
        }

        if (command == null) {
            throw new UnknownCommandException("%s: command not found", cmd);
        }

        command.run(args);
    }

    /**
     * Loads a PKCS12 key store from the class-path resource control_client_key, uses it both as
     * the client's key material and as the trust store for the server's certificate, and opens a
     * TLS socket to the loopback address; any failure ends the process through fatal.
     */
    private static Transport connect(final int port)
    {
        try {
            final var password = new char[] {
                'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L',
                'D', 'E', 'R',
            };
            final var keys = KeyStore.getInstance("PKCS12");
            final var stream = EAIServerControl.class.getResourceAsStream(
                "control_client_key");
            if (stream != null) {
                keys.load(stream, password);
            }
            final var keyManagerFactory = KeyManagerFactory.getInstance(
                "PKIX");
            // The same password opens the store and its private keys.
            keyManagerFactory.init(keys, password);
            final var trustManagerFactory = TrustManagerFactory.getInstance(
                "PKIX");
            trustManagerFactory.init(keys);
            final var sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagerFactory.getKeyManagers(),
                            trustManagerFactory.getTrustManagers(),
                            null);
            final SSLSocket socket = (SSLSocket)
                sslContext.getSocketFactory().createSocket(
                    InetAddress.getLoopbackAddress(),
                    port);

            return new StreamTransport(socket);
        } catch (GeneralSecurityException | IOException e) {
            fatal("connection to EAI-Server failed: %s", e.getMessage());
            return null;
        }
    }

    /**
     * Finds the directory holding the JAR this class was loaded from; returns null when the code
     * location is not a regular file, such as a directory of classes, and exits if the location is
     * not a file: URL or not a .jar file.
     */
    private static Path getAppRoot()
    {
        final var codeSource =
            EAIServerControl.class.getProtectionDomain().getCodeSource();
        {
            final var protocol = codeSource.getLocation().getProtocol();
            if (!protocol.equals("file")) {
                fatal(
                    "unexpected protocol of code source location: %s",
                    protocol);
            }
        }

        try {
            var jarFile = Paths.get(codeSource.getLocation().toURI());

            if (!Files.isRegularFile(jarFile)) {
                return null;
            }

            final String jarFileName = jarFile.getFileName().toString();
            if (!jarFileName.endsWith(".jar")) {
                fatal("code source location is not a JAR file: %s", jarFile);
            }

            Path approot = jarFile.getParent();

            try {
                // Resolving links lets the comparison with the current directory below work; on
                // failure a warning is printed and the lexically normalized path is used instead.
                approot = approot.toRealPath();
            } catch (final IOException e) {
                System.err.println("WARNING: " + e.toString());
                approot = approot.normalize();
            }

            // Prefer the current directory if it holds the same ESC.jar
            if (jarFileName.equals("ESC.jar")) {
                try {
                    var curdir = getCurrentDirectory();
                    if (!curdir.equals(approot)) {
                        var local = curdir.resolve("ESC.jar");
                        if (Files.isRegularFile(local)) {
                            var guest = jarFile;
                            // isSameFile compares actual file identity, so the current directory
                            // wins only when its ESC.jar is the very JAR being run, for example
                            // when reached through a linked directory.
                            if (Files.isSameFile(local, guest)) {
                                approot = curdir;
                            }
                        }
                    }
                } catch (InvalidPathException | IOException e) {
                    System.err.println("WARNING: " + e.toString());
                }
            }

            return approot;
        } catch (final URISyntaxException e) {
            throw new AssertionError(e);
        }
    }

    private static void usage()
    {
        final var os = System.err;
        os.println("usage: esc [options] [command]");
        os.println("    -p|--port <port-number>");
        os.println("        specify the port to connect to");
        os.println("    -c|--command");
        os.println("        treat remaining non-option arguments as ESC command and arguments");
        os.println();

        System.exit(1);
    }

    /**
     * Prints the exception, then each cause indented beneath it, outermost first.
     */
    private static void printException(final CommandException e)
    {
        System.err.println(e.toString());
        Throwable cause = e.getCause();
        while (cause != null) {
            System.err.println("    caused by: " + cause.toString());
            cause = cause.getCause();
        }
    }

    /**
     * Writes the formatted message as one line to standard error and exits with status 1, so
     * callers never continue past it.
     */
    private static void fatal(
        final String format,
        final Object... args)
    {
        System.err.printf(Locale.ROOT, format, args);
        System.err.println();  // Terminate the message line
        System.exit(1);
    }

    /**
     * Current working directory taken from the user.dir property and turned into a path through
     * the shared path helper.
     */
    private static Path getCurrentDirectory()
        throws InvalidPathException
    {
        final var fileSystem = FileSystems.getDefault();
        final var s = System.getProperty("user.dir");

        return egr.generic.io.Paths.gNewRealPath(fileSystem, s);
    }
}
