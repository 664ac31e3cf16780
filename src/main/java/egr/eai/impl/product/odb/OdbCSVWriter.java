/*
 * Writes every descendant of a root primitive as a semicolon-delimited text row, one row per
 * primitive, by walking the scene graph depth first with an inner visitor. write stores the call's
 * settings in fields, and processChildren hands each child to the visitor. Each visit method
 * writes the shared leading columns through writeCommonFields1, then a shape-specific description
 * field, then the material column and newline through writeCommonFields2, and then recurses into
 * that primitive's own children. The root itself gets no row; its name plus a dot is the prefix
 * that every descendant's name must carry. The output writer, name prefix, ODB name and a shared
 * StringBuilder live in fields for the length of one call, and those per-call fields are cleared
 * in a finally block afterwards.
 */
package egr.eai.impl.product.odb;

import egr.eai.dsr.PackageNotFoundException;
import egr.eai.exceptions.NameNotFoundException;
import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.eai.gf.DataCategory;
import egr.eai.gf.IORIResolver;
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
import egr.eai.gf.sg.ISceneVisitor;
import egr.eai.gf.sg.ISphere;
import egr.eai.gf.sg.ISurface;
import egr.eai.gf.sg.ISweepPolygon;
import egr.eai.gf.sg.ITop;
import egr.eai.gf.sg.PolygonMode;
import egr.eai.gf.sg.SceneStructureException;
import egr.eai.gf.sg.SplineMode;
import egr.eai.product.odb.IOdbCSVWriter;
import egr.eai.product.odb.OdbCSVWriterFactory;
import egr.eai.types.Matrix4;
import egr.eai.types.Vector2;
import egr.eai.types.Vector3;
import egr.eai.types.Vertex;
import egr.eai.util.Logger;
import egr.eai.util.ORI;
import egr.generic.NullArgumentException;
import egr.generic.Strings;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.nio.file.Paths;
import java.util.List;

/**
 * Instances come only from the nested Factory, since the constructor is private. The session
 * supplies logging, and the resolver turns ORIs into URIs for geometry and material resources.
 */
final /*non-public*/ class OdbCSVWriter implements IOdbCSVWriter {
    private final ISession m_session;
    private final IORIResolver m_resolver;
    /**
     * A single visitor is reused for every primitive; its methods read and write the enclosing
     * instance's fields.
     */
    private final OdbCSVWriter.Visitor m_visitor;
    /**
     * Reused buffer for material definitions; formatMaterialDefinition resets it before each use.
     */
    private final CharArrayWriter m_matDefWriter;
    /**
     * Scratch buffer shared by formatField and by the hole and import visits. Each user clears it
     * with setLength(0) before appending, so its content is only valid until the next such use.
     */
    private final StringBuilder m_sb;

    /**
     * Written as the first column of the first row only. writeCommonFields1 empties it after use,
     * so later rows carry an empty first column.
     */
    private String m_odbName;
    /**
     * True when write got a non-empty ODB name. It adds both the ODB-name column and an empty
     * third column to every row.
     */
    private boolean m_allColumns;
    private IPrimitive m_prim;
    /**
     * Destination of the current call; null outside write.
     */
    private Writer m_writer;
    /**
     * Root name plus a dot, e.g. "car." for a root named car. It is stripped from each descendant
     * name to form the component column.
     */
    private String m_namePrefix;

    private OdbCSVWriter(ISession session, IORIResolver resolver) {
        if (session == null) throw new NullArgumentException("session");
        if (resolver == null) throw new NullArgumentException("resolver");
        m_session = session;
        m_resolver = resolver;
        m_visitor = new OdbCSVWriter.Visitor();
        m_matDefWriter = new CharArrayWriter();
        m_sb = new StringBuilder(128);

        // Empty strings rather than null, matching what cleanup leaves behind, so the constructor
        // and cleanup give the same starting state.
        m_odbName = "";
        m_namePrefix = "";
    }

    // IOdbCSVWriter /////////////////////////////////////////////////////

    public void write(String odbName, IPrimitive prim, Writer writer) throws
            IOException, SceneStructureException {
        // All three arguments are checked before any field is touched, so a rejected call leaves
        // the instance as it was.
        if (odbName == null) throw new NullArgumentException("odbName");
        if (prim == null) throw new NullArgumentException("prim");
        if (writer == null) throw new NullArgumentException("writer");

        try {
            m_odbName = odbName;
            // An empty odbName drops two columns from every row: the ODB-name column and the empty
            // column after the component name.
            m_allColumns = !m_odbName.isEmpty();
            m_prim = prim;
            m_writer = writer;
            m_namePrefix = prim.getName() + ".";
            // Only children are visited, so the root primitive produces no row of its own.
            processChildren(prim);
        } finally {
            // Runs even when writing fails, so a failed call does not leave its writer, prefix or
            // ODB name behind for the next call.
            cleanup();
        }
    }

    ///////////////////////////////////////////////////////////////////////

    private ILogger log() {
        // Looks the logger up from the session and LOG_FACILITY on each use rather than caching
        // it.
        return Logger.get(m_session, LOG_FACILITY.get());
    }

    private void cleanup() {
        m_odbName = "";
        m_allColumns = false;
        m_prim = null;
        m_writer = null;
        m_namePrefix = "";
    }

    /**
     * Writes the leading columns of a row, each followed by ';': the optional ODB name, the
     * component name, an optional empty column, position x, y, z, and rotation about x, y and z.
     * For example, for the first row with ODB name db, component wheel at (1,2,3) turned pi/2
     * about y, the row starts db;wheel;;1;2;3;0;90;0; with number text as produced by
     * gFastDoubleToString.
     */
    private void writeCommonFields1(IPrimitive primitive) throws IOException,
            SceneStructureException {
        if (m_allColumns) {
            m_writer.append(formatField(m_odbName)).append(';');
            // Clearing the name here makes only the first row written in a call carry it.
            m_odbName = "";
        }

        // May throw SceneStructureException for a badly named child, after the ODB-name column has
        // already been written.
        m_writer.append(formatField(getComponentName(primitive))).append(';');

        if (m_allColumns) { // empty column
            m_writer.append(';');
        }

        Matrix4 matrix = primitive.getMatrix();
        Vector3 position = matrix.getPosition();
        m_writer.append(Strings.gFastDoubleToString(position.x)).append(';').
            append(Strings.gFastDoubleToString(position.y)).append(';').
            append(Strings.gFastDoubleToString(position.z)).append(';');

        Vector3 rotationXYZ = matrix.getRotationXYZ();
        // Angles are converted from radians with Math.toDegrees, so pi/2 is written as 90.
        m_writer.append(Strings.gFastDoubleToString(Math.
         toDegrees(rotationXYZ.x))).append(';').
                 append(Strings.gFastDoubleToString(Math.
                    toDegrees(rotationXYZ.y))).append(';').
                 append(Strings.gFastDoubleToString(Math.
                    toDegrees(rotationXYZ.z))).append(';');
    }

    /**
     * Ends a row. It writes the material definition as the last field, or nothing when there is no
     * material or its definition is "default", and then a newline. No ';' follows the material
     * field.
     */
    private void writeCommonFields2(IPrimitive primitive) throws IOException {
        IMaterial material = primitive.getMaterial();
        if ((material != null) && !material.getDefinition().equals("default"))
        {
            // A missing resource only logs a warning; the row is still ended, with an empty
            // material field.
            try {
                String s = formatMaterialDefinition(material);
                // The definition, separated by ';' itself, is converted by
                // Strings.gConvertToCString and then passed through formatField, which quotes it
                // whenever it contains ';'.
                m_writer.append(formatField(Strings.gConvertToCString(s)));
            } catch (PackageNotFoundException | NameNotFoundException e) {
                log().warn("ODB CSV writer: %s: resource referenced by " +
                        "material definition not found: %s",
                        primitive.getName(), e.getMessage());
            }
        }
        // The newline is written even when the material is skipped or its resources fail, so each
        // visited primitive ends its row here.
        m_writer.append('\n');
    }

    /**
     * Visits each direct child in list order. Each visit method calls back here for its own
     * children, which gives a depth-first order in which a parent's row precedes its children's
     * rows.
     */
    private void processChildren(IPrimitive primitive) throws IOException,
            SceneStructureException {
        try {
            for (IPrimitive p : primitive.getChildren()) {
                p.accept(m_visitor);
            }
        } catch(IOException | SceneStructureException e) {
            throw e;
        } catch(Exception e) {
            throw new AssertionError("unexpected exception", e);
        }
    }

    /**
     * Example with prefix "car.": "car.wheel" gives "wheel", while "car." or "bike.wheel" both end
     * up empty and throw SceneStructureException.
     */
    private String getComponentName(IPrimitive primitive)
            throws SceneStructureException {
        // Each primitive's name is like rootprim.xyz, and we'll strip the
        // part up to and including the dot and consider the remainder as the
        // component's name.
        String name;

        String objName = primitive.getName();
        // Only the leading prefix is removed, so a grandchild named car.wheel.nut yields
        // wheel.nut.
        if (objName.startsWith(m_namePrefix)) {
            name = objName.substring(m_namePrefix.length());
        } else {
            name = "";
        }
        if (name.isEmpty()) {
            throw new SceneStructureException("name of child object (%s) " +
                    "doesn't start with name of root object (%s)",
                    primitive.getName(), m_namePrefix);
        }
        return name;
    }

    /**
     * Turns a geometry ORI into the path or URI text written in an import field.
     */
    private String getGeometryName(ORI ori) throws PackageNotFoundException,
            NameNotFoundException {
        if (ori == null) throw new NullArgumentException("geo");

        // The resolver may throw PackageNotFoundException or NameNotFoundException; the import
        // visit turns either into a warning and a top shape.
        URI uri = m_resolver.getURI(DataCategory.Geometry, ori, null);

        // A relative URI keeps only its path, with '/' changed to the platform separator, e.g.
        // geo/part.x becomes geo\part.x on Windows.
        if (!uri.isAbsolute()) {
            return uri.getPath().replace('/', File.separatorChar);
        }

        // file URIs become local file-system paths through Paths.get; other absolute schemes are
        // written as ASCII URI text.
        if (uri.getScheme().equals("file")) {
            return Paths.get(uri).toString();
        } else {
            return uri.toASCIIString();
        }
    }

    /**
     * Renders the material into the reused char buffer with ';' as separator. The buffer is reset
     * first so an earlier material's text does not leak into this one.
     */
    private String formatMaterialDefinition(IMaterial material) throws
            PackageNotFoundException, NameNotFoundException {
        try {
            m_matDefWriter.reset();
            material.write(m_matDefWriter, ";", m_resolver);
            return m_matDefWriter.toString();
        } catch (IOException e) {
            // Writing to an in-memory CharArrayWriter is not expected to raise IOException, so one
            // is reported as an AssertionError.
            throw new AssertionError("unexpected IO exception", e);
        }
    }

    /**
     * Examples: abc stays abc; a;b becomes "a;b"; "x becomes """x"; a;"b becomes "a;""b". The
     * empty string is returned unchanged.
     */
    private String formatField(String s) {
        // Only fields that start with a quotation mark or contain the
        // delimiter are quoted; embedded quotation marks are doubled.
        if (s.isEmpty() || ((s.charAt(0) != '"') && (s.indexOf(';') == -1))) {
            return s;
        }

        // Quoting is needed but there is no quotation mark to double, so the builder is skipped.
        if (s.indexOf('"') == -1) {
            return '"' + s + '"';
        }

        int length = s.length();

        // Clears the shared builder. Callers that pass m_sb.toString() have already copied its
        // content into the argument string before this reset.
        m_sb.setLength(0);
        m_sb.append('"');
        for (int i = 0; i < length; ++i) {
            char ch = s.charAt(i);
            if (ch == '"') {
                m_sb.append(ch);
            }
            m_sb.append(ch);
        }
        m_sb.append('"');

        return m_sb.toString();
    }

    /**
     * Returns true for an empty list, which selects the 2D form for a rotation or sweep with no
     * points. Used for the rotation Z axis and the sweep X axis.
     */
    private static boolean allXPointCoordinatesAreZero(List<Vertex> points) {
        for (Vertex vertex: points) {
            Vector3 point = vertex.point;
            if (point.x != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Used only by the sweep visit for the Y axis.
     */
    private static boolean allYPointCoordinatesAreZero(List<Vertex> points) {
        for (Vertex vertex: points) {
            Vector3 point = vertex.point;
            if (point.y != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Used for the rotation X and Y axes and for the sweep Z axis.
     */
    private static boolean allZPointCoordinatesAreZero(List<Vertex> points) {
        for (Vertex vertex: points) {
            Vector3 point = vertex.point;
            if (point.z != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the shape code already wrapped in quotation marks. Because of that, the hole field
     * starts with '"', so formatField always quotes it and doubles those marks. Any other
     * FrameType throws AssertionError.
     */
    private static String frameTypeToString(FrameType type) {
        switch (type) {
            case Rectangular:
                return "\"R\"";

            case Circular:
                return "\"C\"";

            default:
                throw new AssertionError();
        }
    }

    /**
     * Maps the enum to the digit written in the row; values without a case throw AssertionError.
     * The spline and cover mappings below follow the same pattern, with Open as 0 and Closed as 1.
     */
    private static String polygonModeToString(PolygonMode mode) {
        switch (mode) {
            case Linear:
                return "0";

            case Smooth:
                return "1";

            default:
                throw new AssertionError();
        }
    }

    private static String splineModeToString(SplineMode mode) {
        switch (mode) {
            case Open:
                return "0";

            case Closed:
                return "1";

            default:
                throw new AssertionError();
        }
    }

    private static String coverModeToString(CoverMode mode)
    {
        switch (mode) {
            case Open:
                return "0";

            case Closed:
                return "1";

            default:
                throw new AssertionError();
        }
    }

    ///////////////////////////////////////////////////////////////////////

    private static final String[] s_rotFuncs = {
        "rot", "rotx", "roty", "rotz"
    };

    /**
     * Indexed by the visit's index plus one, like the rotation names: -1 selects the 3D sweep, and
     * 0 to 2 select the x, y and z forms.
     */
    private static final String[] s_sweepFuncs = {
        "sweep", "sweepx", "sweepy", "sweepz"
    };

    ///////////////////////////////////////////////////////////////////////

    private final class Visitor implements ISceneVisitor {

        /**
         * The shape field is the three dimensions separated by spaces, then the keyword, e.g. 1 2
         * 3 block;. It is written directly, without formatField.
         */
        @Override public void visit(IBlock block) throws IOException,
                SceneStructureException {
            writeCommonFields1(block);

            Vector3 dimensions = block.getDimensions();
            m_writer.append(Strings.gFastDoubleToString(dimensions.x)).append(' ').
                append(Strings.gFastDoubleToString(dimensions.y)).append(' ').
                append(Strings.gFastDoubleToString(dimensions.z)).append(' ').
                append("block;");

            writeCommonFields2(block);
            processChildren(block);
        }

        /**
         * The field is length, then radius, e.g. 10 2 cyl;.
         */
        @Override public void visit(ICylinder cylinder) throws IOException,
                SceneStructureException {
            writeCommonFields1(cylinder);

            m_writer.append(Strings.gFastDoubleToString(cylinder.getLength())).
                append(' ').
                append(Strings.gFastDoubleToString(cylinder.getRadius())).
                append(' ').append("cyl;");

            writeCommonFields2(cylinder);
            processChildren(cylinder);
        }

        @Override public void visit(IEllipsoid ellipsoid) throws IOException,
                SceneStructureException {
            writeCommonFields1(ellipsoid);

            Vector3 dimensions = ellipsoid.getDimensions();
            m_writer.append(Strings.gFastDoubleToString(dimensions.x)).append(' ').
                append(Strings.gFastDoubleToString(dimensions.y)).append(' ').
                append(Strings.gFastDoubleToString(dimensions.z)).append(' ').
                append("ellipsoid;");

            writeCommonFields2(ellipsoid);
            processChildren(ellipsoid);
        }

        /**
         * The field is the three dimensions followed by the thickness, then the frame keyword.
         */
        @Override public void visit(IFrame frame) throws IOException,
                SceneStructureException {
            writeCommonFields1(frame);

            Vector3 dimensions = frame.getDimensions();
            m_writer.append(Strings.gFastDoubleToString(dimensions.x)).append(' ').
                append(Strings.gFastDoubleToString(dimensions.y)).append(' ').
                append(Strings.gFastDoubleToString(dimensions.z)).append(' ').
                append(Strings.gFastDoubleToString(frame.getThickness())).append(' ').
                append("frame;");

            writeCommonFields2(frame);
            processChildren(frame);
        }

        /**
         * Builds the whole hole description in m_sb first so formatField can quote it as a single
         * field. Since the first token is a quoted shape code, output begins like """R"" 4 2 1 1
         * ""C"" and ends with hole".
         */
        @Override public void visit(IHole hole) throws IOException,
                SceneStructureException {
            writeCommonFields1(hole);

            FrameType outerShape = hole.getOuterShape();
            Vector3 outerDimensions = hole.getOuterDimensions();

            FrameType holeShape = hole.getHoleShape();
            Vector3 holeDimensions = hole.getHoleDimensions();
            Vector2 holeOffset = hole.getHoleOffset();

            m_sb.setLength(0);
            m_sb.append(frameTypeToString(outerShape)).append(' ').
            append(Strings.gFastDoubleToString(outerDimensions.x)).append(' ').
            append(Strings.gFastDoubleToString(outerDimensions.y)).append(' ').
            append(Strings.gFastDoubleToString(outerDimensions.z)).append(' ').
            append(hole.isOuterBackPlaneGenerated() ? "1" : "0").append(' ').
            append(frameTypeToString(holeShape)).append(' ').
            append(Strings.gFastDoubleToString(holeDimensions.x)).append(' ').
            append(Strings.gFastDoubleToString(holeDimensions.y)).append(' ').
            append(Strings.gFastDoubleToString(holeDimensions.z)).append(' ').
            append(Strings.gFastDoubleToString(holeOffset.x)).append(' ').
            append(Strings.gFastDoubleToString(holeOffset.y)).append(' ').
            append("hole");
            m_writer.append(formatField(m_sb.toString())).append(';');

            writeCommonFields2(hole);
            processChildren(hole);
        }

        @Override public void visit(IImpPolygon polygon) throws IOException,
                SceneStructureException {
            writeCommonFields1(polygon);

            ORI geometryORI = polygon.getGeometryORI();
            // Missing or relative geometry is a structure error; it aborts the write after this
            // row's leading columns have already been written.
            if (geometryORI == null) {
                throw new SceneStructureException("%s: import polygon without " +
                        "geometry", polygon.getName());
            }

            if (geometryORI.isRelative()) {
                throw new SceneStructureException("%s: import polygon with " +
                        "relative geometry: %s", polygon.getName(), geometryORI);
            }

            try {
                String geometryName = getGeometryName(geometryORI);
                Vector3 scale = polygon.getScale();
                m_sb.setLength(0);
                // The path goes through gConvertToCString and then formatField, so a path
                // containing ';' or starting with '"' is quoted.
                m_sb.append(Strings.gConvertToCString(geometryName)).
                        append(' ').
                        append(Strings.gFastDoubleToString(scale.x)).append(' ').
                        append(Strings.gFastDoubleToString(scale.y)).append(' ').
                        append(Strings.gFastDoubleToString(scale.z)).append(' ').
                        append("import");
                m_writer.append(formatField(m_sb.toString())).append(';');
            } catch (PackageNotFoundException | NameNotFoundException e) {
                // When the geometry cannot be resolved, the row falls back to the top shape field
                // and still gets its material and newline.
                log().warnp("unknown geometry: %s", geometryORI);
                m_writer.append("top;");
            }

            writeCommonFields2(polygon);
            processChildren(polygon);
        }

        /**
         * Writes x y z for every point, then the point count and polyg; e.g. two points give 0 0 0
         * 1 0 0 2 polyg;.
         */
        @Override public void visit(IPolygon polygon) throws IOException,
                SceneStructureException {
            writeCommonFields1(polygon);

            List<Vector3> points = polygon.getPoints();
            for (Vector3 point: points) {
                m_writer.append(Strings.gFastDoubleToString(point.x)).append(' ').
                        append(Strings.gFastDoubleToString(point.y)).append(' ').
                        append(Strings.gFastDoubleToString(point.z)).append(' ');
            }

            m_writer.append(Integer.toString(points.size())).append(' ').
                append("polyg;");

            writeCommonFields2(polygon);
            processChildren(polygon);
        }

        /**
         * Chooses between the 3D rot form and a 2D form. A 2D form requires the axis to equal a
         * unit axis exactly and one coordinate of every point to be zero; otherwise index stays
         * -1.
         */
        @Override public void visit(IRotationPolygon polygon)
                throws IOException, SceneStructureException {
            writeCommonFields1(polygon);

            Vector3 axis = polygon.getRotationAxis();
            List<Vertex> points = polygon.getDefinitionCurve();
            double angle = polygon.getAngle();
            PolygonMode polygonMode = polygon.getPolygonMode();
            SplineMode uMode = polygon.getUMode();
            SplineMode wMode = polygon.getWMode();
            CoverMode coverMode0 = polygon.getCoverMode0();
            CoverMode coverMode1 = polygon.getCoverMode1();
            int index;

            if (axis.equals(Vector3.X_ONE)) {
                // ODB rotation around X. If some points have Z != 0, it's a
                // 3D case. Otherwise, it's a 2D case, whose points are
                // written as (x, y).
                index = (allZPointCoordinatesAreZero(points) ?
                        0 /* "rotx" */ : -1);

            } else if (axis.equals(Vector3.Y_ONE)) {
                // ODB rotation around Y. If some points have Z != 0, it's a
                // 3D case. Otherwise, it's a 2D case, whose points are
                // written as (x, y).
                index = (allZPointCoordinatesAreZero(points) ?
                        1 /* "roty" */ : -1);

            } else if (axis.equals(Vector3.Z_ONE)) {
                // ODB rotation around Z. If some points have X != 0, it's a
                // 3D case. Otherwise, it's a 2D case, whose points are
                // written as (z, y).
                index = (allXPointCoordinatesAreZero(points) ?
                        2 /* "rotz" */ : -1);

            } else {
                index = -1;
            }

            // index selects both the point layout here and the keyword through s_rotFuncs[index +
            // 1]. For example, axis Z with every x equal to zero gives index 2, points written as
            // z y, and keyword rotz.
            switch (index) {
            case -1: // "rot" (3D)
                {
                    // The rotation axis precedes the points.
                    m_writer.append(Strings.gFastDoubleToString(axis.x)).
                            append(' ').
                            append(Strings.gFastDoubleToString(axis.y)).
                            append(' ').
                            append(Strings.gFastDoubleToString(axis.z)).
                            append(' ');
                    for (Vertex v: points) {
                        Vector3 p = v.point;
                        m_writer.append(Strings.gFastDoubleToString(p.x)).
                                append(' ').
                                append(Strings.gFastDoubleToString(p.y)).
                                append(' ').
                                append(Strings.gFastDoubleToString(p.z)).
                                append(' ');
                    }
                }
                break;

            case 0: // "rotx" (2D)
                {
                    for (Vertex v: points) {
                        Vector3 p = v.point;
                        m_writer.append(Strings.gFastDoubleToString(p.x)).
                                append(' ').
                                append(Strings.gFastDoubleToString(p.y)).
                                append(' ');
                    }
                }
                break;

            case 1: // "roty" (2D)
                {
                    for (Vertex v: points) {
                        Vector3 p = v.point;
                        m_writer.append(Strings.gFastDoubleToString(p.x)).
                                append(' ').
                                append(Strings.gFastDoubleToString(p.y)).
                                append(' ');
                    }
                }
                break;

            case 2: // "rotz" (2D)
                {
                    for (Vertex v: points) {
                        Vector3 p = v.point;
                        m_writer.append(Strings.gFastDoubleToString(p.z)).
                                append(' ').
                                append(Strings.gFastDoubleToString(p.y)).
                                append(' ');
                    }
                }
                break;
            }

            // The trailer is point count, angle in degrees, polygon mode, u and w spline modes,
            // the two cover modes, then the keyword. Example: 3 points, angle pi, Linear, Open,
            // Open, Closed, Closed, index 0 gives 3 180 0 0 0 1 1 rotx;.
            m_writer.append(Integer.toString(points.size())).append(' ').
                    append(Strings.gFastDoubleToString(Math.toDegrees(angle))).
                    append(' ').
                    append(polygonModeToString(polygonMode)).append(' ').
                    append(splineModeToString(uMode)).append(' ').
                    append(splineModeToString(wMode)).append(' ').
                    append(coverModeToString(coverMode0)).append(' ').
                    append(coverModeToString(coverMode1)).append(' ').
                    append(s_rotFuncs[index + 1]).append(';');

            writeCommonFields2(polygon);
            processChildren(polygon);
        }

        @Override public void visit(ISphere sphere) throws IOException,
                SceneStructureException {
            writeCommonFields1(sphere);

            double radius = sphere.getRadius();
            m_writer.append(Strings.gFastDoubleToString(radius)).append(' ').
                    append("sphere;");

            writeCommonFields2(sphere);
            processChildren(sphere);
        }

        /**
         * Writes grid points in list order, then the u size, w size and the two spline modes; e.g.
         * a 2 by 3 grid writes six triples followed by 2 3.
         */
        @Override public void visit(ISurface surface) throws IOException,
                SceneStructureException {
            writeCommonFields1(surface);

            List<Vertex> grid = surface.getGrid();
            int uSize = surface.getGridUSize();
            int wSize = surface.getGridWSize();
            SplineMode uMode = surface.getUMode();
            SplineMode wMode = surface.getWMode();

            for (Vertex vertex: grid) {
                Vector3 point = vertex.point;
                m_writer.append(Strings.gFastDoubleToString(point.x)).append(' ').
                        append(Strings.gFastDoubleToString(point.y)).append(' ').
                        append(Strings.gFastDoubleToString(point.z)).append(' ');
            }

            m_writer.append(Integer.toString(uSize)).append(' ').
                    append(Integer.toString(wSize)).append(' ').
                    append(splineModeToString(uMode)).append(' ').
                    append(splineModeToString(wMode)).append(' ').
                    append("surf;");

            writeCommonFields2(surface);
            processChildren(surface);
        }

        /**
         * Unlike rotation, the 2D test looks at the coordinate along the sweep axis itself: every
         * point must lie where that coordinate is zero.
         */
        @Override public void visit(ISweepPolygon polygon) throws IOException,
                SceneStructureException {
            writeCommonFields1(polygon);

            Vector3 axis = polygon.getAxis();
            double length = polygon.getLength();
            List<Vertex> points = polygon.getDefinitionCurve();
            PolygonMode polygonMode = polygon.getPolygonMode();
            SplineMode uMode = polygon.getUMode();
            CoverMode coverMode0 = polygon.getCoverMode0();
            CoverMode coverMode1 = polygon.getCoverMode1();
            int index;

            if (axis.equals(Vector3.X_ONE)) {
                // ODB sweep along X. If some points have X != 0, it's a
                // 3D case. Otherwise, it's a 2D case, whose points are
                // written as (z, y).
                index = (allXPointCoordinatesAreZero(points) ?
                        0 /* "sweepx" */ : -1);

            } else if (axis.equals(Vector3.Y_ONE)) {
                // ODB sweep along Y. If some points have Y != 0, it's a
                // 3D case. Otherwise, it's a 2D case, whose points are
                // written as (x, z).
                index = (allYPointCoordinatesAreZero(points) ?
                        1 /* "sweepy" */ : -1);

            } else if (axis.equals(Vector3.Z_ONE)) {
                // ODB sweep along Z. If some points have Z != 0, it's a
                // 3D case. Otherwise, it's a 2D case, whose points are
                // written as (x, y).
                index = (allZPointCoordinatesAreZero(points) ?
                        2 /* "sweepz" */ : -1);

            } else {
                index = -1;
            }

            // In the 3D form the axis comes before the length; the 2D forms write only the length.
            if (index == -1) {
                // 3D: the axis is written too.
                m_writer.append(Strings.gFastDoubleToString(axis.x)).append(' ').
                        append(Strings.gFastDoubleToString(axis.y)).append(' ').
                        append(Strings.gFastDoubleToString(axis.z)).append(' ');
            }
            m_writer.append(Strings.gFastDoubleToString(length)).append(' ');

            switch (index) {
            case -1: // "sweep" (3D)
                {
                    for (Vertex v: points) {
                        Vector3 p = v.point;
                        m_writer.append(Strings.gFastDoubleToString(p.x)).
                                append(' ').
                                append(Strings.gFastDoubleToString(p.y)).
                                append(' ').
                                append(Strings.gFastDoubleToString(p.z)).
                                append(' ');
                    }
                }
                break;

            case 0: // "sweepx" (2D)
                {
                    for (Vertex v: points) {
                        Vector3 p = v.point;
                        m_writer.append(Strings.gFastDoubleToString(p.z)).
                                append(' ').
                                append(Strings.gFastDoubleToString(p.y)).
                                append(' ');
                    }
                }
                break;

            case 1: // "sweepy" (2D)
                {
                    for (Vertex v: points) {
                        Vector3 p = v.point;
                        m_writer.append(Strings.gFastDoubleToString(p.x)).
                                append(' ').
                                append(Strings.gFastDoubleToString(p.z)).
                                append(' ');
                    }
                }
                break;

            case 2: // "sweepz" (2D)
                {
                    for (Vertex v: points) {
                        Vector3 p = v.point;
                        m_writer.append(Strings.gFastDoubleToString(p.x)).
                                append(' ').
                                append(Strings.gFastDoubleToString(p.y)).
                                append(' ');
                    }
                }
                break;
            }

            // The sweep trailer has no angle and only one spline mode, unlike the rotation
            // trailer. For example, index 1 ends the field with sweepy;.
            m_writer.append(Integer.toString(points.size())).append(' ').
                    append(polygonModeToString(polygonMode)).append(' ').
                    append(splineModeToString(uMode)).append(' ').
                    append(coverModeToString(coverMode0)).append(' ').
                    append(coverModeToString(coverMode1)).append(' ').
                    append(s_sweepFuncs[index + 1]).append(';');

            writeCommonFields2(polygon);
            processChildren(polygon);
        }

        /**
         * Top writes only its keyword as the shape field; the same text is the fallback for
         * unresolved import geometry.
         */
        @Override public void visit(ITop top) throws IOException,
                SceneStructureException {
            writeCommonFields1(top);
            m_writer.append("top;");

            writeCommonFields2(top);
            processChildren(top);
        }
    }

    /**
     * The only way to get instances, since the constructor is private. Each call returns a new
     * writer bound to the given session and resolver.
     */
    public final static class Factory extends OdbCSVWriterFactory {
        @Override protected IOdbCSVWriter _newInstance(ISession session,
                IORIResolver resolver) {
            return new OdbCSVWriter(session, resolver);
        }
    }
}
