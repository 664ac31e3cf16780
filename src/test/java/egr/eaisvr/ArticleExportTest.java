/*
 * Exports an OCD article's image and geometry through a running FAPI shell. setUp writes an ebase
 * ODB database with two rows for "desk", initializes a CheckedServer on the temp dir, copies the
 * fapish files into its bin folder, builds a Session through its private constructor, and builds
 * the package, OAM, project and item from name-answering proxies. withLoadedArticle writes the
 * article as FML, loads it into scene "t" of a new shell, runs a job on it, and always disposes
 * the shell and deletes the file. The tests check the image attributes, the camera's view point,
 * the world bounds of each ODB object, and a GFJ export served from the geometry cache.
 */
package egr.eaisvr;

import egr.ebase.writer.EBaseWriter;
import egr.ebase.writer.Index;
import egr.ebase.writer.Table;
import egr.eai.basket.BItemId;
import egr.eai.basket.IOCDArticleItem;
import egr.eai.basket.ItemType;
import egr.eai.basket.export.IImageExportOptions;
import egr.eai.basket.export.ImageExportSetup;
import egr.eai.dsr.IPackage;
import egr.eai.dsr.IPackageManager;
import egr.eai.fapi.FApiShellFactory;
import egr.eai.fapi.IFApiBase;
import egr.eai.fapi.IFApiEval;
import egr.eai.fapi.IFApiScene;
import egr.eai.fapi.IFApiShell;
import egr.eai.fw.ISession;
import egr.eai.fw.IStartupConfig;
import egr.eai.gf.sg.IMaterialManager;
import egr.eai.product.ars.Camera;
import egr.eai.product.ars.CartesianCoordinates;
import egr.eai.product.ars.Origin;
import egr.eai.product.ars.ProjectionMode;
import egr.eai.product.ars.ReferencePoint;
import egr.eai.product.ars.RenderingSetup;
import egr.eai.product.ars.Viewpoint;
import egr.eai.product.oam.IOAMDatabase;
import egr.eai.product.oam.IOAMDatabaseManager;
import egr.eai.product.ocd.IOCDConfiguration;
import egr.eai.product.ocd.IOCDProductDb;
import egr.eai.product.odb.ODBManagerFactory;
import egr.eai.project.IProject;
import egr.eai.server.ServerBase;
import egr.eai.types.Bounds3;
import egr.eai.types.Matrix4;
import egr.eai.types.Vector3;
import egr.eai.util.PackageId;
import egr.epr.EPR;
import egr.generic.DispRef;
import egr.generic.Pair;
import egr.generic.Quadruple;
import egr.generic.gdr.GDRString;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The image and geometry jobs of an OCD article from behind the server's licence check: the
 * exporters write the article's ODB objects as FML, a FAPI shell (the fapish stand-in of
 * stubs/fapish, started where the program looks for it) loads the file, and the image exporter
 * frames and renders the article through it. The server is the one that initialization leaves
 * behind the licence check (CheckedServer), and the session is made as its session manager makes
 * it, without opening a project. The geometry exporter also needs the OFML data server and the
 * file server of the geometry cache, which the server's HTTP start creates.
 */
class ArticleExportTest {

    /**
     * A fresh directory for each test, holding both the ODB data and the server install.
     */
    @TempDir
    Path dir;

    /**
     * Set in setUp and read by withLoadedArticle and the tests.
     */
    private CheckedServer m_server;
    private Session m_session;
    private ISession m_shellSession;
    private IProject m_project;
    private IOCDArticleItem m_item;

    /** An object of the interface that answers the named methods and null otherwise. */
    @SuppressWarnings("unchecked")
    private static <T> T answering(Class<T> type, Map<String, Object> answers) {
        // Answers by method name alone, so overloads share one answer, and any name not in the map
        // answers null; a method with a primitive return type that is not listed would fail with a
        // NullPointerException.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
            (proxy, method, args) -> answers.get(method.getName()));
    }

    @BeforeEach
    void setUp() throws Exception {
        // The ODB database is built under dir/odb.
        Path odbDir = Files.createDirectories(dir.resolve("odb"));
        // The input description names the database, declares one table, odb3d, read from
        // odb3d.csv, and gives its 13 fields.
        StringBuilder descr = new StringBuilder("name odb\ntable odb3d odb3d.csv csv\nfields 13\n");
        String[] fields = { "odb_name", "obj_name", "visible", "x_offs", "y_offs", "z_offs",
                            "x_rot", "y_rot", "z_rot", "ctor", "mat", "attrib", "link" };
        // Only field 1, odb_name, is a 32-character string with hidx and link after it; the other
        // twelve are plain 64-character strings.
        for (int i = 0; i < fields.length; ++i)
            descr.append("field ").append(i + 1).append(' ').append(fields[i])
                 .append(i == 0 ? " string 32 hidx link\n" : " string 64\n");
        Files.writeString(odbDir.resolve("odb.txt"), descr);
        // Two rows of "desk", each with an offset and a ctor that gives block sizes. The top is at
        // (0, 0.5, 0) and measures 1.5 × 0.25 × 0.75; the leg is at (0.125, 0, 0.125) and measures
        // 0.0625 × 0.5 × 0.0625.
        Files.writeString(odbDir.resolve("odb3d.csv"),
            "desk;top;;0;0.5;0;0;0;0;1.5 0.25 0.75 block;;;\ndesk;leg;;0.125;0;0.125;0;0;0;0.0625 0.5 0.0625 block;;;\n");
        // Each table's rows are read before its indices are built; then come the string table, the
        // layout and the write into odb.ebase.
        EBaseWriter db = new EBaseWriter(odbDir.resolve("odb.ebase"));
        db.setDataDirectory(odbDir);
        db.readInputDescription(odbDir.resolve("odb.txt"), new ArrayList<>());
        for (Table table : db.getTables()) {
            table.read();
            table.getIndices().forEach(Index::buildIndex);
        }
        db.buildStringTable();
        db.computeLayout();
        db.writeDatabase();

        // The server is kept in the field for the tests and in a local variable for the setup
        // below.
        CheckedServer server = m_server = CheckedServer.initialize(dir);
        // the stand-in for the outside renderer, where the shell looks for it under the bin folder
        Path bin = Files.createDirectories(server.getBinDir().resolve(EPR.OS_NAME));
        // The files are copied from stubs/fapish relative to the working directory. Files.copy
        // fails if a target already exists, which cannot happen in the fresh temp dir.
        for (String name : List.of("fapish", "FapishStandIn.java"))
            Files.copy(Path.of("stubs", "fapish", name), bin.resolve(name));
        // The launcher script must be executable for the shell to start it; the boolean result is
        // ignored.
        bin.resolve("fapish").toFile().setExecutable(true);
        // The constructor is private, so it is reached by reflection, with the server, the
        // server's session manager and a new id.
        Constructor<Session> ctor = Session.class.getDeclaredConstructor(EAIServer.class, SessionManager.class, UUID.class);
        ctor.setAccessible(true);
        m_session = ctor.newInstance(server, server.sessionManager(), UUID.randomUUID());
        // The folder where new session objects go is created up front, so the exporters can write
        // into it.
        Files.createDirectories(m_session.getNewObjectPath("").getParent());
        // the session is not opened, so the shell and the image setup get a session without startup settings
        m_shellSession = answering(ISession.class, Map.of("getApplication", server,
            "getSessionId", m_session.getSessionId(), "getStartupProperty", Optional.empty()));

        // The package's product data path is the temp dir, where the odb folder was written, and
        // its id has any version.
        IPackage pkg = answering(IPackage.class, Map.of("getProductDataPath", dir,
            "getPackageId", PackageId.parse("::mfr::series", PackageId.VersionDetail.Any)));
        IPackageManager pkgMng = answering(IPackageManager.class, Map.of("getPackage", pkg));
        // The OAM database gives the article the ODB name "::mfr::series::desk", while the rows
        // written above carry "desk" in odb_name.
        IOAMDatabase oam = answering(IOAMDatabase.class,
            Map.of("getODBParameters", Map.of("ODB_NAME", GDRString.of("::mfr::series::desk"))));
        // Only the ODB manager is real: it comes from ODBManagerFactory with the server and the
        // package manager proxy. The OAM and material managers are proxies.
        m_project = answering(IProject.class, Map.of("getPackageManager", pkgMng,
            "getStartupConfig", answering(IStartupConfig.class, Map.of(
                "getOAMDatabaseManager", answering(IOAMDatabaseManager.class, Map.of("acquireDatabase", oam)),
                "getODBManager", ODBManagerFactory.newInstance(server, pkgMng),
                "getMaterialManager", answering(IMaterialManager.class, Map.of())))));
        // The item is an OCD article with spec "desk" whose product database carries the package's
        // id.
        m_item = answering(IOCDArticleItem.class, Map.of("getItemType", ItemType.OCDArticle, "getArticleSpec", "desk",
            "getConfiguration", answering(IOCDConfiguration.class, Map.of("getProductDatabase",
                answering(IOCDProductDb.class, Map.of("getPackageId", pkg.getPackageId()))))));
    }

    /** Runs the job with the article loaded into a new FAPI shell under "t", as the exporters do. */
    private void withLoadedArticle(Job job) throws Exception {
        // From the returned quadruple, the third value is the FML file to load and the fourth is
        // the name under "t" that the job gets as "t." plus that value.
        Quadruple<Path, String, Path, String> fml = new ArticleImageProvider(m_session, m_project).writeFMLFile(m_item);
        DispRef<IFApiShell> ref = FApiShellFactory.newInstance(m_shellSession, StandardCharsets.UTF_8);
        try {
            IFApiBase shell = (IFApiBase) ref.get();
            // The shell is initialized and scene "t" is cleared before the file is loaded into it.
            shell.initialize(null, "en");
            ((IFApiScene) shell).clear(List.of("t"));
            ((IFApiScene) shell).load(fml.getThird(), 0, "t");
            job.run(shell, "t." + fml.getFourth());
            // exit is skipped when the job throws, but dispose in finally runs either way.
            shell.exit();
        } finally {
            ref.dispose();
            // The FML file is deleted even when the job fails.
            Files.delete(fml.getThird());
        }
    }

    /**
     * Unlike the standard functional interfaces, it may throw checked exceptions, which the shell
     * calls and assertions need.
     */
    private interface Job {
        void run(IFApiBase shell, String article) throws Exception;
    }

    @Test
    void previewImageOfAnArticle() throws Exception {
        withLoadedArticle((shell, article) -> {
            // The placement matrix is taken before the export so it can be compared after it.
            Matrix4 placed = FApiBasedConverter.getMatrix((IFApiEval) shell, article);
            LinkedHashMap<String, String> attrs = new LinkedHashMap<>();
            QPath image = new ImageExporter(m_session, null, ImageExportSetup.newInstance(m_shellSession), null,
                shell, List.of(new Pair<>(BItemId.NULL, article)), attrs).export();

            assertTrue(Files.size(image.getPath()) > 0);
            assertTrue(image.getPath().toString().endsWith(".jpg"));
            // The union of both rows: the leg starts at y 0 and the top spans x 0 to 1.5, y 0.5 to
            // 0.75, z 0 to 0.75. The reference point is the midpoint, (0.75, 0.375, 0.375).
            assertEquals("[[0.0, 0.0, 0.0], [1.5, 0.75, 0.75]]", attrs.get("geoBounds"));
            // the camera looks at the centre of the article
            assertEquals("[0.75, 0.375, 0.375]", attrs.get("refPoint"));
            // the article is back in its place
            assertEquals(placed, FApiBasedConverter.getMatrix((IFApiEval) shell, article));
        });
    }

    @Test
    void imageOfAnArticleFromTheCameraOfItsRenderingSetup() throws Exception {
        // the reference point is the box centre; the view point stands 2 in front of it
        Camera camera = new Camera(
            new ReferencePoint(new Origin(Origin.Type.BoundingBox, 0, 0, 0), new CartesianCoordinates(0, 0, 0)),
            new Viewpoint(new Origin(Origin.Type.ReferencePoint, 0, 0, 0), new CartesianCoordinates(0, 0, 2)),
            ProjectionMode.Perspective, 0);
        // export options with the rendering setup's camera and lighting on, else the defaults
        ImageExportSetup defaults = ImageExportSetup.newInstance(m_shellSession);
        // Every isARS method answers true, so the rendering setup's camera and lighting are used;
        // every other method is forwarded by reflection to the defaults.
        IImageExportOptions options = (IImageExportOptions) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { IImageExportOptions.class },
            (proxy, method, args) -> method.getName().startsWith("isARS") ? true : method.invoke(defaults, args));
        withLoadedArticle((shell, article) -> {
            LinkedHashMap<String, String> attrs = new LinkedHashMap<>();
            new ImageExporter(m_session, null, new ImageExportRenderingSetup(options, new RenderingSetup(camera, null, null)),
                null, shell, List.of(new Pair<>(BItemId.NULL, article)), attrs).export();
            // The view point is the box centre (0.75, 0.375, 0.375) plus (0, 0, 2), which gives z
            // = 2.375.
            assertEquals("[0.75, 0.375, 2.375]", attrs.get("viewPoint"));
        });
    }

    @Test
    void geometryOfAnArticleWrittenAsFml() throws Exception {
        withLoadedArticle((shell, article) -> {
            // each ODB object stands where its row puts it, below the article
            assertEquals(new Bounds3(new Vector3(0, 0.5, 0), new Vector3(1.5, 0.75, 0.75)),
                FApiBasedConverter.getWorldGeoBounds((IFApiEval) shell, article + ".top"));
            // The leg's offset (0.125, 0, 0.125) plus its block size (0.0625, 0.5, 0.0625) gives a
            // maximum of (0.1875, 0.5, 0.1875).
            assertEquals(new Bounds3(new Vector3(0.125, 0, 0.125), new Vector3(0.1875, 0.5, 0.1875)),
                FApiBasedConverter.getWorldGeoBounds((IFApiEval) shell, article + ".leg"));
        });
    }

    @Test
    void geometryOfAnArticleExportedIntoTheGeometryCache() throws Exception {
        // the install's startup file, where the server reads it before its licence check
        Files.copy(Path.of("src/main/dist/etc/startup/server.cfg"),
            Files.createDirectories(dir.resolve("etc/startup")).resolve("server.cfg"));
        // startHttp creates the server's HTTP servers; all of them are stopped in finally.
        m_server.startHttp();
        try {
            // Only the first HTTP server is used, and its port goes into the base URL.
            int port = m_server.getHttpServers().get(0).getAddress().getPort();
            ServerBase base = new ServerBase(URI.create("http://127.0.0.1:" + port + "/"));
            withLoadedArticle((shell, article) -> {
                // The export setup asks for the GFJ format, with the server base URL so the export
                // can point at the geometry cache.
                QPath gfj = new GeometryExporter(m_session, m_project, m_item,
                    new GeometryExportSetup(m_session, List.of("format=GFJ"), base),
                    new ExportedGeometryProvider.GZipOptions(), shell, article).export();

                // The export file lands in the same folder as the session's new objects.
                assertEquals(m_session.getNewObjectPath("").getParent(), gfj.getPath().getParent());
                // the export names its geometry by the URL of the server's geometry cache
                Matcher url = Pattern.compile("\"geometry\":\"(http://127\\.0\\.0\\.1:" + port
                    + "/geometry-cache/([^\"]+))\"").matcher(Files.readString(gfj.getPath()));
                assertTrue(url.find(), Files.readString(gfj.getPath()));
                String cached = Files.readString(m_server.getGeometryCacheDir().resolve(url.group(2)));
                assertTrue(cached.startsWith("# GFJ export of " + article), cached);
                // A plain GET on the URL must return exactly the cached file.
                HttpResponse<String> served = HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create(url.group(1))).build(),
                    HttpResponse.BodyHandlers.ofString());
                assertEquals(200, served.statusCode());
                assertEquals(cached, served.body());
            });
        } finally {
            m_server.getHttpServers().forEach(http -> http.stop(0));
        }
    }
}
