/*
 * Stand-in for "fapish", the outside OFML runtime and renderer that egr.eai.impl.fapi.FApiShell
 * starts as a separate program (bin/<arch>-<os>/fapish or bin/<os>/fapish under the application
 * root) and drives through its line protocol on stdin and stdout. The engine is not rebuilt here:
 * this plain stand-in knows only the geometry that the server's own FML writer puts into a scene
 * (Top, Block, Frame, Cylinder, Ellipsoid, Sphere and Polygon with their _setMatrix calls), so
 * that the server's image and geometry export runs. It answers bounds and matrices from that
 * geometry, writes a plain image of the requested size (the background with the front view of
 * the objects' bounding box) for the GL and SVG converters, and writes the objects' boxes as
 * Wavefront OBJ text for every other converter (into the geometry cache when it is given one). It
 * runs no OFML code: every other command is acknowledged without effect, and unknown object
 * methods fail.
 *
 * Started by the script "fapish" beside it with the JDK's source launcher (java FapishStandIn.java).
 */

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Reads one command per line from standard input, splits it with tokenize, and answers each with
 * OK, with OK and a reply, or with FAILED and the exception's message, until fExit or the end of
 * input. fLoad keeps a file's lines under a root name and builds a map from dotted object names to
 * nodes out of the constructor and _setMatrix lines it recognizes. Bounds, world matrices and
 * exports all walk that map by name prefix, multiplying the row-major matrices from the root down.
 * Only the commands in execute's switch change or report state: any other command is answered OK
 * without effect, fGetVersion gives a fixed version string, and object calls outside callObject's
 * list fail. Nothing is rendered: GL and SVG output is the background with a gray rectangle for
 * the front view of the objects' box, and other converters get the boxes as OBJ text.
 */
public class FapishStandIn {

    /** One object of the scene: its local matrix (row-major 4x4) and the box of its own geometry. */
    static final class Node {
        double[] matrix = identity();
        double[] box; // min x, y, z, max x, y, z; null without own geometry
    }

    private static final Pattern CTOR =
        Pattern.compile("^(\\w+)\\((TRoot[^,]*),\\s*(@\\w+|Symbol\\(\"[^\"]*\"\\))(?:,\\s*(.*))?\\);$");
    private static final Pattern CALL = Pattern.compile("^TRoot(\\.[^(]*)\\.(\\w+)\\((.*)\\);$");
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(?:\\.\\d*)?(?:[eE][-+]?\\d+)?");

    private final Map<String, Node> m_nodes = new LinkedHashMap<>();
    private final Map<String, List<String>> m_sources = new LinkedHashMap<>();
    private final PrintStream m_out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
    private String m_converter = "GL";
    private Color m_background = Color.WHITE;

    public static void main(String[] args) throws IOException {
        FapishStandIn shell = new FapishStandIn();
        for (String arg : args)
            if (arg.equals("-ncprdy"))
                shell.m_out.println("OK");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null;) {
            List<String> cmd = tokenize(line.trim());
            if (cmd.isEmpty())
                continue;
            if (cmd.get(0).equals("fExit"))
                return;
            try {
                String reply = shell.execute(cmd);
                shell.m_out.println(reply.isEmpty() ? "OK" : "OK: " + reply);
            } catch (Exception e) {
                shell.m_out.println("FAILED: 1 \"" + String.valueOf(e.getMessage()).replace("\"", "'") + "\"");
            }
        }
    }

    private String execute(List<String> cmd) throws IOException {
        switch (cmd.get(0)) {
        case "fNew":
            for (String root : cmd.get(1).split(" "))
                removeRoot(root);
            return "";
        case "fLoad":
            load(Path.of(cmd.get(1)), cmd.get(3));
            return "";
        case "fSave":
            Files.write(Path.of(cmd.get(1)), m_sources.getOrDefault(cmd.get(3), List.of()));
            return "";
        case "fObjectExists":
            return Boolean.toString(m_nodes.containsKey(cmd.get(1)));
        case "fHasMember":
            return Boolean.toString(m_nodes.containsKey(cmd.get(1)) && cmd.get(2).matches(
                "getLocalGeoBounds|getWorldGeoBounds|get2DLocalBounds|_getMatrix|_getWorldMatrix|_setMatrix|setResolution"));
        case "fCallObject":
            return callObject(cmd.get(1), cmd.get(2));
        case "fGetVersion":
            return "fapish-stand-in 1.0 0 " + System.getProperty("os.arch") + " " + System.getProperty("os.name").split(" ")[0] + " \"\"";
        case "fSelectConverter":
            m_converter = cmd.get(1);
            return "";
        case "fSetBackground": {
            double[] c = numbers(cmd.get(1));
            m_background = new Color((float) c[0], (float) c[1], (float) c[2]);
            return "";
        }
        case "fConvert":
            convert(splitArguments(cmd.get(2)));
            return "";
        default:
            // views, cameras, lights, render settings and configuration have no effect here
            return "";
        }
    }

    private void removeRoot(String root) {
        m_nodes.keySet().removeIf(name -> name.equals(root) || name.startsWith(root + "."));
        m_sources.remove(root);
    }

    /** Reads the FML lines the server writes, with the objects named under the given root. */
    private void load(Path file, String root) throws IOException {
        List<String> lines = Files.readAllLines(file);
        removeRoot(root);
        m_sources.put(root, lines);
        m_nodes.put(root, new Node());
        for (String line : lines) {
            line = line.trim();
            Matcher m = CTOR.matcher(line);
            if (m.matches()) {
                String base = m.group(3).startsWith("@") ? m.group(3).substring(1)
                    : m.group(3).substring(8, m.group(3).length() - 2);
                Node node = new Node();
                node.box = box(m.group(1), m.group(4) == null ? new double[0] : numbers(m.group(4)));
                m_nodes.put(root + m.group(2).substring(5) + "." + base, node);
                continue;
            }
            m = CALL.matcher(line);
            if (m.matches() && m.group(2).equals("_setMatrix")) {
                Node node = m_nodes.get(root + m.group(1));
                if (node != null)
                    node.matrix = numbers(m.group(3));
            }
        }
    }

    private static double[] box(String cls, double[] a) {
        switch (cls) {
        case "Block":
        case "Frame":
            return new double[] { 0, 0, 0, a[0], a[1], a[2] };
        case "Cylinder": // length along y, then radius
            return new double[] { -a[1], 0, -a[1], a[1], a[0], a[1] };
        case "Ellipsoid":
            return new double[] { -a[0], -a[1], -a[2], a[0], a[1], a[2] };
        case "Sphere":
            return new double[] { -a[0], -a[0], -a[0], a[0], a[0], a[0] };
        case "Polygon": {
            double[] b = { Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
            for (int i = 0; i + 2 < a.length; i += 3)
                for (int k = 0; k < 3; ++k) {
                    b[k] = Math.min(b[k], a[i + k]);
                    b[k + 3] = Math.max(b[k + 3], a[i + k]);
                }
            return a.length < 3 ? null : b;
        }
        default:
            return null;
        }
    }

    private String callObject(String obj, String call) {
        Node node = m_nodes.get(obj);
        if (node == null)
            throw new IllegalArgumentException("no such object " + obj);
        String method = call.substring(0, call.indexOf('('));
        switch (method) {
        case "getLocalGeoBounds":
            return formatBounds(bounds(obj, identity()));
        case "getWorldGeoBounds":
            return formatBounds(bounds(obj, worldMatrix(obj)));
        case "get2DLocalBounds": {
            double[] b = bounds(obj, identity());
            return String.format(Locale.ROOT, "[[%s, %s], [%s, %s]]", b[0], -b[5], b[3], -b[2]);
        }
        case "_getMatrix":
            return formatMatrix(node.matrix);
        case "_getWorldMatrix":
            return formatMatrix(worldMatrix(obj));
        case "_setMatrix":
            node.matrix = numbers(call.substring(call.indexOf('(')));
            return "";
        case "setResolution":
            return "";
        default:
            throw new IllegalArgumentException("no method " + method + " in " + obj);
        }
    }

    private static String parentOf(String obj) {
        int i = obj.lastIndexOf('.');
        return i < 0 ? null : obj.substring(0, i);
    }

    private double[] worldMatrix(String obj) {
        if (obj == null || !m_nodes.containsKey(obj))
            return identity();
        return multiply(worldMatrix(parentOf(obj)), m_nodes.get(obj).matrix);
    }

    /** The box of the object's geometry and of all below it, in the frame given for the object. */
    private double[] bounds(String obj, double[] frame) {
        double[] b = { Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
        for (Map.Entry<String, Node> e : m_nodes.entrySet()) {
            String name = e.getKey();
            if (e.getValue().box == null || !(name.equals(obj) || name.startsWith(obj + ".")))
                continue;
            double[] m = frame;
            String path = obj;
            for (String part : name.substring(obj.length()).split("\\.")) {
                if (part.isEmpty())
                    continue;
                path += "." + part;
                m = multiply(m, m_nodes.get(path).matrix);
            }
            double[] own = e.getValue().box;
            for (int c = 0; c < 8; ++c) {
                double[] p = transform(m, own[(c & 1) == 0 ? 0 : 3], own[(c & 2) == 0 ? 1 : 4], own[(c & 4) == 0 ? 2 : 5]);
                for (int k = 0; k < 3; ++k) {
                    b[k] = Math.min(b[k], p[k]);
                    b[k + 3] = Math.max(b[k + 3], p[k]);
                }
            }
        }
        return b[0] > b[3] ? new double[6] : b;
    }

    private void convert(List<String> args) throws IOException {
        Map<String, String> opts = new LinkedHashMap<>();
        for (int i = 0; i + 1 < args.size(); ++i)
            if (args.get(i).startsWith("-") && !args.get(i + 1).startsWith("-"))
                opts.put(args.get(i), args.get(i + 1));
        Path output = Path.of(opts.get("-output"));
        String obj = opts.get("-objects");
        double[] b = bounds(obj, worldMatrix(obj));
        if (m_converter.equals("GL") || m_converter.equals("SVG")) {
            int width = Integer.parseInt(opts.getOrDefault("-width", "256"));
            int height = Integer.parseInt(opts.getOrDefault("-height", "256"));
            String format = opts.getOrDefault("-format", "png");
            // the front view of the bounding box, fitted into the image with a margin
            double scale = 0.8 * Math.min(width / Math.max(b[3] - b[0], 1e-9), height / Math.max(b[4] - b[1], 1e-9));
            int w = (int) Math.round((b[3] - b[0]) * scale), h = (int) Math.round((b[4] - b[1]) * scale);
            int x = (width - w) / 2, y = (height - h) / 2;
            if (format.equals("svg")) {
                Files.writeString(output, String.format(Locale.ROOT,
                    "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"%d\" height=\"%d\">"
                    + "<rect width=\"%d\" height=\"%d\" fill=\"#%06x\"/><rect x=\"%d\" y=\"%d\" width=\"%d\" height=\"%d\" fill=\"#808080\"/></svg>\n",
                    width, height, width, height, m_background.getRGB() & 0xFFFFFF, x, y, w, h));
                return;
            }
            BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(m_background);
            g.fillRect(0, 0, width, height);
            g.setColor(Color.GRAY);
            g.fillRect(x, y, w, h);
            g.dispose();
            if (!ImageIO.write(img, format, output.toFile()))
                throw new IllegalArgumentException("image format " + format + " not written by the stand-in");
            return;
        }
        StringBuilder sb = new StringBuilder("# " + m_converter + " export of " + obj + " (boxes)\n");
        int v = 0;
        for (Map.Entry<String, Node> e : m_nodes.entrySet()) {
            String name = e.getKey();
            if (e.getValue().box == null || !(name.equals(obj) || name.startsWith(obj + ".")))
                continue;
            double[] m = worldMatrix(name), own = e.getValue().box;
            sb.append("o ").append(name).append('\n');
            for (int c = 0; c < 8; ++c) {
                double[] p = transform(m, own[(c & 1) == 0 ? 0 : 3], own[(c & 2) == 0 ? 1 : 4], own[(c & 4) == 0 ? 2 : 5]);
                sb.append(String.format(Locale.ROOT, "v %s %s %s%n", p[0], p[1], p[2]));
            }
            for (int[] f : new int[][] { { 1, 3, 4, 2 }, { 5, 6, 8, 7 }, { 1, 2, 6, 5 }, { 3, 7, 8, 4 }, { 1, 5, 7, 3 }, { 2, 4, 8, 6 } })
                sb.append(String.format("f %d %d %d %d%n", v + f[0], v + f[1], v + f[2], v + f[3]));
            v += 8;
        }
        // A converter given the geometry cache (-geoDir) keeps the geometry there, named by its
        // digest in the folders of -subdirPattern, and the output names it by its URL (-urlBase).
        String geoDir = opts.get("-geoDir");
        if (geoDir != null) {
            String name = HexFormat.of().formatHex(digest(sb.toString())) + ".obj";
            String rel = "2/2".equals(opts.get("-subdirPattern"))
                ? name.substring(0, 2) + "/" + name.substring(2, 4) + "/" + name : name;
            Path file = Path.of(geoDir, rel);
            Files.createDirectories(file.getParent());
            Files.writeString(file, sb);
            Files.writeString(output, "{\"geometry\":\"" + opts.getOrDefault("-urlBase", "") + rel + "\"}\n");
            return;
        }
        Files.writeString(output, sb);
    }

    private static byte[] digest(String text) {
        try {
            return java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // command-line tokens: bare words, C string literals and bracketed lists
    private static List<String> tokenize(String line) {
        List<String> tokens = new ArrayList<>();
        int i = 0, n = line.length();
        while (i < n) {
            char c = line.charAt(i);
            if (c == ' ') {
                ++i;
            } else if (c == '"') {
                java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                for (++i; i < n && line.charAt(i) != '"'; ++i) {
                    char d = line.charAt(i);
                    if (d != '\\') {
                        bytes.write(d);
                        continue;
                    }
                    d = line.charAt(++i);
                    if (d >= '0' && d <= '7') {
                        bytes.write(Integer.parseInt(line.substring(i, i + 3), 8));
                        i += 2;
                    } else {
                        bytes.write(switch (d) { case 'n' -> '\n'; case 't' -> '\t'; case 'r' -> '\r'; case 'b' -> '\b'; case 'f' -> '\f'; default -> d; });
                    }
                }
                ++i;
                tokens.add(bytes.toString(StandardCharsets.UTF_8));
            } else {
                int start = i;
                int depth = 0;
                while (i < n && (depth > 0 || line.charAt(i) != ' ')) {
                    if (line.charAt(i) == '[')
                        ++depth;
                    else if (line.charAt(i) == ']')
                        --depth;
                    ++i;
                }
                tokens.add(line.substring(start, i));
            }
        }
        return tokens;
    }

    // the converter's argument string: words, or quoted with inner quotes doubled
    private static List<String> splitArguments(String s) {
        List<String> args = new ArrayList<>();
        int i = 0, n = s.length();
        while (i < n) {
            if (s.charAt(i) == ' ') {
                ++i;
            } else if (s.charAt(i) == '"') {
                StringBuilder sb = new StringBuilder();
                for (++i; i < n; ++i) {
                    if (s.charAt(i) == '"') {
                        if (i + 1 < n && s.charAt(i + 1) == '"')
                            ++i;
                        else
                            break;
                    }
                    sb.append(s.charAt(i));
                }
                ++i;
                args.add(sb.toString());
            } else {
                int start = i;
                while (i < n && s.charAt(i) != ' ')
                    ++i;
                args.add(s.substring(start, i));
            }
        }
        return args;
    }

    private static double[] numbers(String s) {
        List<Double> list = new ArrayList<>();
        for (Matcher m = NUMBER.matcher(s); m.find();)
            list.add(Double.parseDouble(m.group()));
        return list.stream().mapToDouble(Double::doubleValue).toArray();
    }

    private static double[] identity() {
        return new double[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
    }

    private static double[] multiply(double[] a, double[] b) {
        double[] r = new double[16];
        for (int i = 0; i < 4; ++i)
            for (int k = 0; k < 4; ++k)
                for (int j = 0; j < 4; ++j)
                    r[i * 4 + k] += a[i * 4 + j] * b[j * 4 + k];
        return r;
    }

    private static double[] transform(double[] m, double x, double y, double z) {
        return new double[] { m[0] * x + m[1] * y + m[2] * z + m[3], m[4] * x + m[5] * y + m[6] * z + m[7], m[8] * x + m[9] * y + m[10] * z + m[11] };
    }

    private static String formatBounds(double[] b) {
        return String.format(Locale.ROOT, "[[%s, %s, %s], [%s, %s, %s]]", b[0], b[1], b[2], b[3], b[4], b[5]);
    }

    private static String formatMatrix(double[] m) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < 16; ++i)
            sb.append(i == 0 ? "" : ", ").append(m[i]);
        return sb.append(']').toString();
    }
}
