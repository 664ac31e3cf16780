/*
 * Gathers facts about the running platform at class load (OS name, architecture, native charset)
 * and offers static queries for the host name, the program name, a Windows remote-session test and
 * native library loading. getHostId builds an 80-bit host id from the lower-cased host name and a
 * machine identity. Both are hashed into four 16-bit fields, a CRC-16 over those fields is added
 * as a fifth, and the bits of all five are interleaved into the byte array handed to HostId. The
 * machine identity is a network hardware address, or the contents of a machine-id file when no
 * interface has an address.
 */
package egr.epr;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Locale;

/**
 * Platform runtime: operating system and architecture names, the platform encoding, host name,
 * host id, program name, native library loading and the terminal-session test.
 * <p>
 * Hardware dongles are devices this runtime does not drive: none is ever found, so the host id
 * always comes from this machine (its host name and a network hardware address, or the system's
 * machine id), and {@link HostId#getDongleType()} of it reports {@link NoDongleHostIdException}.
 */
public final class EPR {
    /**
     * Operating system name in lower case, e.g. "linux", "windows" or "mac".
     */
    public static final String OS_NAME;
    /**
     * Processor architecture as the Java runtime names it, e.g. "amd64" or "aarch64".
     */
    public static final String OS_ARCH = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
    public static final boolean OS_IS_WINDOWS;
    public static final boolean OS_IS_LINUX;
    /**
     * Encoding of the platform's native text, which is not necessarily Java's default charset.
     */
    public static final Charset PLATFORM_ENCODING;

    static {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        int sp = os.indexOf(' ');
        // Only the first word of the lower-cased property is kept, so "windows 11" becomes
        // "windows" and "mac os x" becomes "mac".
        OS_NAME = sp < 0 ? os : os.substring(0, sp);
        OS_IS_WINDOWS = OS_NAME.startsWith("windows");
        OS_IS_LINUX = OS_NAME.equals("linux");

        Charset cs;
        try {
            // native.encoding names the platform's own charset even when the default charset
            // differs; an unknown or illegal name falls back to the default charset.
            String name = System.getProperty("native.encoding");
            cs = name != null ? Charset.forName(name) : Charset.defaultCharset();
        } catch (RuntimeException e) {
            cs = Charset.defaultCharset();
        }
        PLATFORM_ENCODING = cs;
    }

    private EPR() { }

    /**
     * Returns the name of this host.
     *
     * @return host name
     * @throws EPRException if the host name can't be determined
     */
    public static String getHostname() throws EPRException {
        String name = null;
        try {
            name = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            // When the lookup fails, the COMPUTERNAME or HOSTNAME environment variable is tried,
            // and only an unset or empty variable leads to the exception.
            name = System.getenv(OS_IS_WINDOWS ? "COMPUTERNAME" : "HOSTNAME");
            if (name == null || name.isEmpty())
                throw new EPRException(EPRException.CANT_GET_HOSTNAME, e.getMessage(), e);
        }
        return name;
    }

    /**
     * Returns the host id of this machine: the CRC-16 of the host name, 32 bits that identify the
     * machine, no dongle type, and the CRC-16 of these, interleaved as {@link HostId} reads them.
     *
     * @return host id
     * @throws EPRException if the host name or the machine's identity can't be determined
     */
    public static HostId getHostId() throws EPRException {
        byte[] name = getHostname().toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8);
        int machineId = CRC32.compute(getMachineIdentity());

        short[] fields = new short[5];
        fields[0] = (short) CRC16.compute(name);
        // The 32-bit CRC of the identity is split into its high and low halves; each cast to short
        // keeps the low 16 bits.
        fields[1] = (short) (machineId >>> 16);
        fields[2] = (short) machineId;
        fields[3] = (short) DongleType.TYPE_NONE;
        // The four fields are laid out big-endian in 8 bytes, so the check CRC in field 4 covers
        // exactly fields 0 to 3.
        byte[] bytes = new byte[8];
        for (int i = 0; i < 4; ++i) {
            bytes[2 * i] = (byte) (fields[i] >> 8);
            bytes[2 * i + 1] = (byte) fields[i];
        }
        fields[4] = (short) CRC16.compute(bytes);

        // Field k % 5 gives bit 15 - k / 5 to bit k of the 80, most significant first.
        byte[] data = new byte[HostId.LENGTH];
        // For example, k = 0 copies bit 15 of field 0 to bit 7 of data[0], k = 1 copies bit 15 of
        // field 1 to bit 6, and k = 5 copies bit 14 of field 0 to bit 2. Since k >> 3 reaches 9,
        // data must hold at least 10 bytes.
        for (int k = 0; k < 80; ++k) {
            if ((fields[k % 5] & (0x8000 >>> (k / 5))) != 0)
                data[k >> 3] |= (byte) (0x80 >>> (k & 7));
        }
        return new HostId(data);
    }

    /**
     * The hardware address of the first network interface (by name) that has one, or else the
     * system's machine id.
     */
    private static byte[] getMachineIdentity() throws EPRException {
        try {
            var interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            // Sorting by name makes the choice independent of the order in which the system
            // reports the interfaces, so the same machine gives the same id each time.
            interfaces.sort((a, b) -> a.getName().compareTo(b.getName()));
            for (var ni : interfaces) {
                // Loopback and virtual interfaces are skipped, and an interface whose hardware
                // address is null or empty is passed over.
                byte[] mac = ni.isLoopback() || ni.isVirtual() ? null : ni.getHardwareAddress();
                if (mac != null && mac.length > 0)
                    return mac;
            }
        } catch (SocketException e) {
            // fall back to the machine id
        }
        // The files are tried in this order; a missing, unreadable or empty file moves on to the
        // next one.
        for (String f : new String[] { "/etc/machine-id", "/var/lib/dbus/machine-id" }) {
            try {
                byte[] id = Files.readAllBytes(Paths.get(f));
                if (id.length > 0)
                    return id;
            } catch (IOException | RuntimeException e) {
                // try the next one
            }
        }
        throw new EPRException(EPRException.BAD_HOST_ID_DATA, "no hardware address or machine id");
    }

    /**
     * Returns whether this process runs in a remote terminal session. Only Windows has them.
     *
     * @return {@code true} in a remote session
     * @throws EPRException if the session can't be determined
     */
    public static boolean isWTSRemoteSession() throws EPRException {
        if (!OS_IS_WINDOWS)
            return false;
        String session = System.getenv("SESSIONNAME");
        // An unset SESSIONNAME counts as local, and "Console" in any case means the local console;
        // any other name is taken as a remote session.
        return session != null && !session.equalsIgnoreCase("Console");
    }

    /**
     * Returns the file name of the program that runs this process, without an ".exe" suffix.
     *
     * @return program name
     */
    public static String getProgramName() {
        // When the runtime cannot tell the command, "java" is assumed; only the file name part of
        // the path is kept.
        String cmd = ProcessHandle.current().info().command().orElse("java");
        String name = Paths.get(cmd).getFileName().toString();
        if (OS_IS_WINDOWS && name.toLowerCase(Locale.ROOT).endsWith(".exe"))
            name = name.substring(0, name.length() - 4);
        return name;
    }

    /**
     * Loads the native library in the given file.
     *
     * @param library library file
     */
    public static void loadNativeLibrary(Path library) {
        // System.load needs an absolute path, hence toAbsolutePath for a relative library path.
        System.load(library.toAbsolutePath().toString());
    }
}
