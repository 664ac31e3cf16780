/*
 * Turns a scene graph, or one primitive with its descendants, into a script of constructor and
 * setter lines. A write call first emits a root line declaring TRoot. It then walks the primitives
 * depth first: each primitive is dispatched through the nested visitor, which writes a constructor
 * line that names the father's path, then setter lines for non-default properties, and then
 * recurses into the children. The scene, writer, charset and invalid material are held in fields
 * only for the length of one synchronized write call and are cleared in a finally block.
 * Primitives whose shape or mode has no script form are written as a plain Top, so their subtree
 * is still emitted.
 */
package egr.eai.impl.gf.fml;

import egr.eai.dsr.PackageNotFoundException;
import egr.eai.exceptions.NameNotFoundException;
import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.eai.gf.DataCategory;
import egr.eai.gf.IORIResolver;
import egr.eai.gf.fml.FMLSceneWriterFactory;
import egr.eai.gf.fml.IFMLSceneWriter;
import egr.eai.gf.sg.CoverMode;
import egr.eai.gf.sg.FrameType;
import egr.eai.gf.sg.IBlock;
import egr.eai.gf.sg.ICylinder;
import egr.eai.gf.sg.IEllipsoid;
import egr.eai.gf.sg.IFrame;
import egr.eai.gf.sg.IHole;
import egr.eai.gf.sg.IImpPolygon;
import egr.eai.gf.sg.IMaterial;
import egr.eai.gf.sg.IPolygon;
import egr.eai.gf.sg.IPrimitive;
import egr.eai.gf.sg.IRotationPolygon;
import egr.eai.gf.sg.IScene;
import egr.eai.gf.sg.ISceneVisitor;
import egr.eai.gf.sg.ISphere;
import egr.eai.gf.sg.ISurface;
import egr.eai.gf.sg.ISweepPolygon;
import egr.eai.gf.sg.ITop;
import egr.eai.gf.sg.PolygonMode;
import egr.eai.gf.sg.SceneStructureException;
import egr.eai.gf.sg.SelectionMode;
import egr.eai.gf.sg.SplineMode;
import egr.eai.project.IProject;
import egr.eai.types.Axis;
import egr.eai.types.Matrix4;
import egr.eai.types.Vector2;
import egr.eai.types.Vector3;
import egr.eai.types.Vertex;
import egr.eai.util.DefaultORIResolver;
import egr.eai.util.Logger;
import egr.eai.util.ORI;
import egr.generic.CType;
import egr.generic.Flags;
import egr.generic.NullArgumentException;
import egr.generic.Strings;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.List;

/**
 * The constructor is private, so instances come only from the nested Factory. Both write methods
 * are synchronized because every helper reads the transient fields set up at the start of the
 * call.
 */
final class FMLSceneWriter implements IFMLSceneWriter {

    //
    // MEMBERS

    private final ISession m_session; // -- only for the log :)
    /**
     * Read only in the constructor, where its package manager backs the ORI resolver.
     */
    private final IProject m_project; // -- for geometry resolution
    /**
     * One visitor instance serves every primitive; its callbacks write through the outer
     * instance's transient fields.
     */
    private final Visitor m_visitor;
    /**
     * Resolves OFML geometry names to file paths and is passed to materials when they write their
     * definition strings.
     */
    private final IORIResolver m_oriResolver;

    // transient:
    private IScene m_scene;
    /**
     * Written in place of any material whose own definition fails to write; fetched from the
     * current scene's material factory on each call.
     */
    private IMaterial m_invalidMaterial;
    private Writer m_writer;
    /**
     * Encodes strings to bytes before they are turned into C-string literals, so it also decides
     * the bytes that appear inside quoted names and paths.
     */
    private Charset m_charset;

    //
    // CONSTRUCTION

    private FMLSceneWriter(ISession session, IProject project) {
        this.m_visitor = new Visitor();
        if (session == null) {
            throw new NullArgumentException("session");
        }
        if (project == null) {
            throw new NullArgumentException("project");
        }
        m_session = session;
        m_project = project;
        // Built once per writer and reused across write calls.
        m_oriResolver = new DefaultORIResolver(project.getPackageManager());
    }

    //
    // IFMLSceneWriter

    @Override
    public synchronized void write(IScene scene, Writer writer, Charset charset) throws IOException, SceneStructureException {
        if (scene == null) {
            throw new NullArgumentException("scene");
        }
        if (writer == null) {
            throw new NullArgumentException("writer");
        }

        try {
            // activate transients:
            m_scene = scene;
            // Must be set before any material is written, because getMaterialString compares
            // against it and falls back to it.
            m_invalidMaterial = scene.getMaterialFactory().getInvalidMaterial();
            m_writer = writer;
            // A null charset means the platform default charset.
            m_charset = charset != null ? charset : Charset.defaultCharset();

            // write:
            writeSceneRoot();
            // Root primitives are written in the scene's order; their children are reached through
            // the visit methods.
            for (IPrimitive p : scene.getRootPrimitives()) {
                writeRecursive(p);
            }
            // The writer is flushed on success but never closed here.
            m_writer.flush();

        } finally {
            // reset transients:
            cleanup();
        }
    }

    @Override
    public synchronized void write(IPrimitive prim, Writer writer, Charset charset) throws IOException, SceneStructureException {
        if (prim == null) {
            throw new NullArgumentException("prim");
        }
        if (writer == null) {
            throw new NullArgumentException("writer");
        }
        // Names starting with '.' are rejected as not being part of the scene.
        if (prim.getName().charAt(0) == '.') {
            throw new IllegalArgumentException("primitive is not a member of the scene");
        }

        try {
            // activate transients:
            m_scene = prim.getScene();
            assert m_scene != null;
            // If assertions are disabled and the scene is null, the invalid material stays null
            // rather than throwing here.
            m_invalidMaterial = m_scene != null ? m_scene.getMaterialFactory().getInvalidMaterial() : null;
            m_writer = writer;
            m_charset = charset != null ? charset : Charset.defaultCharset();

            // write:
            writeSceneRoot();
            // Only this primitive and its descendants are written; the constructor line still
            // refers to its father through TRoot and the father's name.
            writeRecursive(prim);

        } finally {
            // reset transients:
            cleanup();
        }
    }

    //
    // INTERNALS

    private ILogger log() {
        // Looks up a logger for the session and this writer's facility on every call.
        return Logger.get(m_session, LOG_FACILITY.get());
    }

    private void writeSceneRoot() throws IOException {
        // Every output starts with this line; all later lines address objects beneath TRoot.
        m_writer.append("TRoot = Top(TFather, TName);").append('\n');
    }

    /**
     * The two declared checked exceptions pass through unchanged. Any other exception from the
     * visitor dispatch is treated as impossible and wrapped in an AssertionError.
     */
    private void writeRecursive(IPrimitive prim) throws IOException, SceneStructureException {
        try {
            prim.accept(m_visitor);
        } catch (IOException ex) {
            throw ex;
        } catch (SceneStructureException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new AssertionError("unexpected exception", ex);
        }
    }

    private void writeCtor(IPrimitive prim, String className, String... props)
            throws IOException {
        m_writer.append(className).append('(');
        m_writer.append("TRoot");
        IPrimitive father = prim.getFather();
        if (father != null) {
            m_writer.append('.').append(father.getName());
        }

        m_writer.append(", ").append(toCbSymbol(prim.getBasename()));
        for (String prop : props) {
            m_writer.append(", ").append(prop);
        }
        m_writer.append(");\n");
    }

    private void writePrimitiveProperties(IPrimitive prim) throws IOException {
        // Setters address the object by its full name under TRoot, while the constructor used only
        // the basename; the two must agree for the setters to reach the object just created.
        final String name = "TRoot." + prim.getName();
        final boolean isTop = prim instanceof ITop;

        // has own modeling?
        if (prim.hasLocalModeling()) {
            // The matrix is written only when the primitive has its own modeling; otherwise no
            // matrix line appears.
            m_writer.append(name).append("._setMatrix(")
                    .append(toCbExpr(prim.getMatrix()))
                    .append(");\n");
        }
        
        // translate axis:
        {
            Flags taAxis = prim.getTrAxis();
            // All axes is the default for translation, so the flag value is written only when it
            // differs.
            if (!taAxis.equals(Axis.AllAxes)) {
                m_writer.append(name).append(".setTrAxis(")
                        .append(Integer.toString(taAxis.value()))
                        .append(");\n");
            }
        }

        // rotate axis:
        {
            Flags raAxis = prim.getRtAxis();
            // The default rotation axis is Y for a Top and none for other primitives; only a
            // differing value is written, as its integer flag value.
            if (!raAxis.equals(isTop ? Axis.YAxis : Axis.NoAxis)) {
                m_writer.append(name).append(".setRtAxis(")
                        .append(Integer.toString(raAxis.value()))
                        .append(");\n");
            }
        }
        
        // material:
        IMaterial mat = prim.getMaterial();
        // A null material, or one whose definition is "default", produces no setMaterial line.
        if (mat != null && !mat.getDefinition().equals("default")) {
            m_writer.append(name).append(".setMaterial(")
                    .append(toCbString(getMaterialString(mat)))
                    .append(");\n");
        }

        // non-selectable:
        if (isTop && prim.getSelectionMode() != SelectionMode.Selectable) {
            m_writer.append(name).append(".").append("notSelectable();\n");
        }
    }

    private void processChildren(IPrimitive prim) throws IOException, SceneStructureException {
        for (IPrimitive p : prim.getChildren()) {
            writeRecursive(p);
        }
    }

    /**
     * Keeps the subtree: writes a Top constructor with no extra arguments, then the usual
     * properties and children, so only the shape-specific data is lost.
     */
    private void fallBackToTop(IPrimitive prim) throws IOException, SceneStructureException {
        writeCtor(prim, "Top");
        writePrimitiveProperties(prim);
        processChildren(prim);
    }

    private void cleanup() {
        // Drops the scene and writer references after each call, including when writing throws.
        m_scene = null;
        m_writer = null;
    }

    /**
     * Writes the material with ";" as separator. If that fails, the invalid material is written
     * instead. The recursion stops after one step because a failure while writing the invalid
     * material itself returns an empty string.
     */
    private String getMaterialString(IMaterial material) {
        try {
            StringWriter sw = new StringWriter(64);
            material.write(sw, ";", m_oriResolver);
            return sw.toString();
        } catch (PackageNotFoundException | NameNotFoundException | IOException ex) {
            // fall back to invalid material
            if (material == m_invalidMaterial) {
                return ""; // writing the invalid material must never fail!
            } else {
                return getMaterialString(m_invalidMaterial);
            }
        }
    }

    private String toCbString(String value) {
        // Encodes with the current call's charset, so this must run only inside a write call.
        return Strings.gConvertToCString(value.getBytes(m_charset));
    }

    private String toCbSymbol(String symbol) {
        int i = 0;
        int k = symbol.length();
        for (; i < k; ++i) {
            char c = symbol.charAt(i);
            if (!CType.isAsciiAlNum(c) && c != '_') {
                break; // found a char that cannot be written "bare"
            }
        }
        // A bare @ symbol needs at least one character, only ASCII letters, digits or '_', and no
        // leading digit.
        if (k > 0 && i == k && !CType.isAsciiDigit(symbol.charAt(0))) {
            // all valid bare chars and first char not a digit.
            return '@' + symbol;
        } else {
            return "Symbol(" + Strings.gConvertToCString(symbol.getBytes(m_charset)) + ')';
        }
    }

    private static String toCbExpr(int i) {
        return Integer.toString(i);
    }

    private static String toCbExpr(double d) {
        return Double.toString(d);
    }

    /**
     * Example: (1.5, 2) gives "[1.5, 2.0]", because the components are appended as doubles.
     */
    private static String toCbExpr(Vector2 vec) {
        StringBuilder b = new StringBuilder();
        b.append('[').append(vec.x).append(", ").append(vec.y).append(']');
        return b.toString();
    }

    private static String toCbExpr(Vector3 vec) {
        StringBuilder b = new StringBuilder();
        b.append('[').append(vec.x).append(", ").append(vec.y)
          .append(", ").append(vec.z).append(']');
        return b.toString();
    }

    /**
     * Writes all 16 entries row by row as one flat list, "[m00, m01, m02, m03, m10, ..., m33]",
     * with no nested row brackets.
     */
    private static String toCbExpr(Matrix4 matrix) {
        StringBuilder b = new StringBuilder();
        String sep = "[";
        for (int r = 0; r < 4; ++r) {
            for (int c = 0; c < 4; ++c) {
                b.append(sep).append(matrix.get(r, c));
                sep = ", ";
            }
        }
        b.append(']');
        return b.toString();
    }

    /**
     * Returns null for frame types other than rectangular and circular; the Hole visitor treats
     * null as unsupported and falls back to Top.
     */
    private static String toCbExpr(FrameType frameType) {
        switch (frameType) {
            case Rectangular:
                return "@RECT";
            case Circular:
                return "@CIRC";
            default:
                return null;
        }
    }

    /**
     * Returns null for spline modes without a script form; the callers check for null and fall
     * back to Top.
     */
    private static String toCbExpr(SplineMode splineMode) {
        switch (splineMode) {
            case Open:
                return "@OPEN";
            case Closed:
                return "@CLOSED";
            default:
                return null;
        }
    }

    /**
     * Example: points (0,0,0) and (1,2,3) give "[[0.0, 0.0, 0.0], [1.0, 2.0, 3.0]]". The separator
     * changes after the first point so that the brackets nest; an empty list gives "[]".
     */
    private static String vector3ListToCbExpr(List<Vector3> vecs) {
        if (vecs.isEmpty()) {
            return "[]";
        }
        StringBuilder b = new StringBuilder();
        String sep = "[[";
        for (Vector3 vec : vecs) {
            b.append(sep).append(vec.x).append(", ").append(vec.y)
              .append(", ").append(vec.z);
            sep = "], [";
        }
        b.append("]]");
        return b.toString();
    }

    /**
     * Same layout as vector3ListToCbExpr, but only each vertex's point is written; any other
     * vertex data is dropped.
     */
    private static String vertexListToCbExpr(List<Vertex> vertices) {
        if (vertices.isEmpty()) {
            return "[]";
        }
        StringBuilder b = new StringBuilder();
        String sep = "[[";
        for (Vertex vertex : vertices) {
            Vector3 vec = vertex.point;
            b.append(sep).append(vec.x).append(", ").append(vec.y)
              .append(", ").append(vec.z);
            sep = "], [";
        }
        b.append("]]");
        return b.toString();
    }

    //
    // NESTED TYPES

    private final class Visitor implements ISceneVisitor {

        /**
         * Every visit keeps the same order of constructor, then properties, then children. The
         * setters address the object the constructor created, and each child's constructor refers
         * to this primitive as its father.
         */
        @Override
        public void visit(IBlock prim) throws IOException, SceneStructureException {
            writeCtor(prim, "Block",
                toCbExpr(prim.getDimensions()));
            writePrimitiveProperties(prim);
            processChildren(prim);
        }

        @Override
        public void visit(ICylinder prim) throws IOException, SceneStructureException {
            writeCtor(prim, "Cylinder",
                toCbExpr(prim.getLength()),
                toCbExpr(prim.getRadius()));
            writePrimitiveProperties(prim);
            processChildren(prim);
        }

        @Override
        public void visit(IEllipsoid prim) throws IOException, SceneStructureException {
            writeCtor(prim, "Ellipsoid",
                toCbExpr(prim.getDimensions()));
            writePrimitiveProperties(prim);
            processChildren(prim);
        }

        @Override
        public void visit(IFrame prim) throws IOException, SceneStructureException {
            writeCtor(prim, "Frame",
                    toCbExpr(prim.getDimensions()),
                    toCbExpr(prim.getThickness()));
            writePrimitiveProperties(prim);
            processChildren(prim);
        }

        @Override
        public void visit(IHole prim) throws IOException, SceneStructureException {
            FrameType outerFrame = prim.getOuterShape();
            Vector3 outerDim = prim.getOuterDimensions();
            boolean outerBackPlane = prim.isOuterBackPlaneGenerated();
            FrameType holeFrame = prim.getHoleShape();
            Vector3 holeDim = prim.getHoleDimensions();
            Vector2 holeOffset = prim.getHoleOffset();

            // Both shapes are converted before anything is written, so an unsupported shape falls
            // back to Top without leaving a partial Hole line.
            String cbOF = toCbExpr(outerFrame);
            String cbHF = toCbExpr(holeFrame);

            if (cbOF == null || cbHF == null) {
                // unsupported frame type.. fall back to top
                fallBackToTop(prim);
                return;
            }

            // The outer back-plane flag becomes a cover on or cover off symbol.
            String cbOB = outerBackPlane ? "@COVER_ON" : "@COVER_OFF";

            // The argument order is: hole shape, hole x/y size, hole offset, outer shape, outer
            // x/y size, outer depth taken from z, hole depth taken from z, then the cover flag.
            writeCtor(prim, "Hole",
                    cbHF,
                    toCbExpr(new Vector2(holeDim.x, holeDim.y)),
                    toCbExpr(holeOffset),
                    cbOF,
                    toCbExpr(new Vector2(outerDim.x, outerDim.y)),
                    toCbExpr(outerDim.z),
                    toCbExpr(holeDim.z),
                    cbOB);

            writePrimitiveProperties(prim);
            processChildren(prim);
        }

        @Override
        public void visit(IImpPolygon prim) throws IOException, SceneStructureException {

            ORI geometryORI = prim.getGeometryORI();
            if (geometryORI == null) {
                // A missing geometry reference is a structural error, not a fallback case.
                throw new SceneStructureException("%s: import polygon without geometry", prim.getName());
            }
            // A relative name cannot be turned into a file path here, so it is logged and written
            // as a Top.
            if (geometryORI.isRelative()) {
                log().info("FML writer: relative geometry name: %s", geometryORI);
                fallBackToTop(prim);
                return;
            }

            Path geoFile = null;
            // Path schemes are used directly and OFML names go through the resolver; an unresolved
            // OFML name or any other scheme leaves geoFile null and leads to the Top fallback.
            switch (geometryORI.getScheme()) {
                case Path:
                    geoFile = geometryORI.getPath();
                    break;
                case OFML:
                    try {
                        geoFile = m_oriResolver.getPath(DataCategory.Geometry, geometryORI, null);
                    } catch (PackageNotFoundException | NameNotFoundException ex) {
                        log().warn("FML writer: unknown geometry: %s", geometryORI);
                    }
                    break;
                default:
                    break;
            }
            File file = null;
            if (geoFile != null) {
                try {
                    // Path.toFile throws UnsupportedOperationException for paths not on the
                    // default file system; that case is logged and falls back to Top.
                    file = geoFile.toFile();
                } catch (UnsupportedOperationException ex) {
                    log().errp(ex, "failed to convert path to file: %s", geoFile);
                }
            }
            if (file == null) {
                fallBackToTop(prim);
                return;
            }

            // The absolute path is written as a C-string literal encoded in the current charset.
            writeCtor(prim, "OffPolygon",
                    toCbString(file.getAbsolutePath()));
            
            // scale transformation:
            Vector3 scale = prim.getScale();
            // A scale line is added only when the scale differs from (1, 1, 1).
            if (!scale.eq(Vector3.ONE)) {
                final String name = "TRoot." + prim.getName();
                m_writer.append("TRoot.").append(prim.getName()).append(".setScale(")
                        .append(toCbExpr(scale)).append(");\n");
            }
            
            writePrimitiveProperties(prim);
            processChildren(prim);
        }

        @Override
        public void visit(IPolygon prim) throws IOException, SceneStructureException {
            writeCtor(prim, "Polygon",
                    vector3ListToCbExpr(prim.getPoints()));
            writePrimitiveProperties(prim);
            processChildren(prim);
        }

        @Override
        public void visit(IRotationPolygon prim) throws IOException, SceneStructureException {

            PolygonMode polyMode = prim.getPolygonMode();
            SplineMode uMode = prim.getUMode();
            SplineMode wMode = prim.getWMode();
            CoverMode c1Mode = prim.getCoverMode0();
            CoverMode c2Mode = prim.getCoverMode1();

            // Smooth polygons become a RotationSurface; every other polygon mode becomes a
            // RotationPolygon.
            String ctor = polyMode == PolygonMode.Smooth
                ? "RotationSurface" : "RotationPolygon";

            String cbUMode = toCbExpr(uMode);
            String cbWMode = toCbExpr(wMode);

            if (cbUMode == null || cbWMode == null) {
                // unsupported spline mode -> fall back to Top
                fallBackToTop(prim);
                return;
            }

            // Bit 1 marks the first cover closed and bit 2 the second. Example: first closed and
            // second open gives 1; both closed gives 3.
            int coverMode = 0;
            if (c1Mode == CoverMode.Closed) {
                coverMode += 1;
            }
            if (c2Mode == CoverMode.Closed) {
                coverMode += 2;
            }

            writeCtor(prim, ctor,
                    toCbExpr(prim.getRotationAxis()),
                    vertexListToCbExpr(prim.getDefinitionCurve()),
                    toCbExpr(prim.getAngle()),
                    cbUMode,
                    cbWMode);
            // The cover mode line is written even when the value is 0.
            m_writer.append("TRoot.").append(prim.getName())
                    .append(".").append("setCoverMode(")
                    .append(toCbExpr(coverMode))
                    .append(");\n");
            writePrimitiveProperties(prim);
            processChildren(prim);
        }

        @Override
        public void visit(ISphere prim) throws IOException, SceneStructureException {
            writeCtor(prim, "Sphere",
                    toCbExpr(prim.getRadius()));
            writePrimitiveProperties(prim);
            processChildren(prim);
        }

        @Override
        public void visit(ISurface prim) throws IOException, SceneStructureException {
            SplineMode uMode = prim.getUMode();
            SplineMode wMode = prim.getWMode();
            String cbUMode = toCbExpr(uMode);
            String cbWMode = toCbExpr(wMode);
            if (cbUMode == null || cbWMode == null) {
                // unsupported spline mode -> fall back to Top
                fallBackToTop(prim);
                return;
            }
            // The U and W grid sizes come before the flattened grid points, so a reader can split
            // the flat list back into rows.
            writeCtor(prim, "FittingSurface",
                    toCbExpr(prim.getGridUSize()),
                    toCbExpr(prim.getGridWSize()),
                    vertexListToCbExpr(prim.getGrid()),
                    cbUMode,
                    cbWMode);
            writePrimitiveProperties(prim);
            processChildren(prim);
        }

        @Override
        public void visit(ISweepPolygon prim) throws IOException, SceneStructureException {

            PolygonMode pMode = prim.getPolygonMode();
            SplineMode uMode = prim.getUMode();
            CoverMode c1Mode = prim.getCoverMode0();
            CoverMode c2Mode = prim.getCoverMode1();

            String cbUMode = toCbExpr(uMode);
            // The U mode is checked even for linear sweeps, which do not write it, so an
            // unsupported U mode turns a linear sweep into a Top as well.
            if (cbUMode == null) {
                // unsupported spline mode -> fall back to Top
                fallBackToTop(prim);
                return;
            }

            int coverMode = 0;
            if (c1Mode == CoverMode.Closed) {
                coverMode += 1;
            }
            if (c2Mode == CoverMode.Closed) {
                coverMode += 2;
            }

            // Linear sweeps become SweepPolygon without a spline argument; every other polygon
            // mode becomes SweepSurface with the U mode appended.
            if (pMode == PolygonMode.Linear) {
                writeCtor(prim, "SweepPolygon",
                        toCbExpr(prim.getAxis()),
                        vertexListToCbExpr(prim.getDefinitionCurve()),
                        toCbExpr(prim.getLength()));
            } else {
                writeCtor(prim, "SweepSurface",
                        toCbExpr(prim.getAxis()),
                        vertexListToCbExpr(prim.getDefinitionCurve()),
                        toCbExpr(prim.getLength()),
                        cbUMode);
            }

            m_writer.append("TRoot.").append(prim.getName())
                    .append(".").append("setCoverMode(")
                    .append(toCbExpr(coverMode))
                    .append(");\n");

            writePrimitiveProperties(prim);
            processChildren(prim);
        }

        @Override
        public void visit(ITop prim) throws IOException, SceneStructureException {
            writeCtor(prim, "Top");
            writePrimitiveProperties(prim);
            processChildren(prim);
        }
    }

    //
    // NESTED TYPES

    public static final class Factory extends FMLSceneWriterFactory {

        //
        // ///////////////////   FACTORY METHODS   ///////////////////////////
        //

        @Override
        protected IFMLSceneWriter _newInstance(ISession session, IProject project) {
            // The factory hook that creates the writer; session and project are null-checked in
            // the constructor.
            return new FMLSceneWriter(session, project);
        }
    }

}
