/*
 * Evaluates the expressions of a 3D ODB block for one top object, queues a command for each object
 * or attribute the expressions ask for, and then runs those commands against the scene. The two
 * package-level process methods set up the block and a parameter set, and the private process
 * configures the shared RpnEval with that set and with evalFunc as its extern function hook. It
 * then calls checkVisibility, checkNames and evalExpressions on the block, in that order, and
 * finally calls executeCmds. While an expression runs, m_exprType records its kind, and checkCtor
 * uses it to restrict the object-creating builtins to ctor expressions. Builtins pop their
 * arguments from the evaluator and append commands to m_cmds. executeCmds either updates the
 * existing objects in place or deletes and recreates them, re-linking accessory children.
 * resetProcessor in each finally block clears all per-call state, so one instance can be reused.
 */
package egr.eai.impl.product.odb;

import egr.eai.dsr.PackageNotFoundException;
import egr.eai.fw.IApplication;
import egr.eai.gf.sg.CoverMode;
import egr.eai.gf.sg.FrameType;
import egr.eai.gf.sg.IPrimitive;
import egr.eai.gf.sg.IScene;
import egr.eai.gf.sg.ITop;
import egr.eai.gf.sg.Odb3DCmdRecord;
import egr.eai.gf.sg.Odb3DData;
import egr.eai.gf.sg.PolygonMode;
import egr.eai.gf.sg.SplineMode;
import egr.eai.product.odb.IODB3DProcessor;
import egr.eai.product.odb.ODBException;
import egr.eai.types.Axis;
import egr.eai.types.Vector2;
import egr.eai.types.Vector3;
import egr.eai.types.Vertex;
import egr.eai.util.CatalogId;
import egr.eai.util.ORI;
import egr.eai.util.PackageId;
import egr.generic.Algorithm;
import egr.generic.Flags;
import egr.generic.Strings;
import egr.generic.gdr.GDRValue;
import egr.generic.rpn.RpnEval;
import egr.generic.rpn.RpnException;
import egr.generic.rpn.RpnExternFuncs;
import egr.generic.rpn.RpnParamSet;
import egr.generic.rpn.RpnValue;

import java.io.PrintWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/** implements the processing of ODB block expressions
 *
 */
final class Odb3DProcessor extends Processor implements IODB3DProcessor {

    /** expression type interpreted currently */
    private static enum ExprType {
        /** not interpreting an expression */
        NoExpr,
        /** interpreting a "visible" expression */
        Visible,
        /** interpreting a geometry expression */
        Geo,
        /** interpreting an object ctor expression */
        Ctor,
        /** interpreting a material expression */
        Mat,
        /** interpreting a commands expression */
        Attr
    }

    /** accessory that can't be processed yet */
    private static final class Accessory {
        /** accessory primitive */
        private final IPrimitive prim;
        /** name of father primitive relative to the top object */
        private final String fatherName;

        /**
         * fatherName is the father's full name with the top object's name and the following dot
         * removed, so a father "T.a.b" under top "T" is stored as "a.b"; findFather rebuilds the
         * full name from it after the old objects are deleted.
         */
        Accessory(IPrimitive prim, String fatherName) {
            assert prim != null && fatherName != null;
            this.prim = prim;
            this.fatherName = fatherName;
        }
    }

    /** command created during parsing and evaluating an ODB block */
    private final ArrayList<Odb3DCmd> m_cmds = new ArrayList();
    /** rpn function registered for this processor */
    private final RpnExternFuncs m_funcs;
    /** parameter set for processing "createOdbObjects" calls */
    private OdbParamSet m_hashParamSet;
    /** parameter set for processing "odbRef" calls */
    private Odb3DOdbRefParamSet m_odbRefParamSet;
    /** object being processed */
    private ITop m_top;
    /** true if we are going to update a 3D ODB object */
    private boolean m_update;
    /** ODB entry currently being evaluated */
    private Odb3DEntry m_odbEntry;
    /** type of ODB expression being evaluated */
    private ExprType m_exprType = ExprType.NoExpr;
    /** optional PrintWriter to log errors & warnings */
    private PrintWriter m_logWriter;

    /** list of object names currently being processed */
    private List<String> m_topObjNames;
    /** list of class refs that need to be updated after the flex mech was processed */
    private final ArrayList<IPrimitive> m_clsRefs = new ArrayList();

    /** Constructs a new Odb3DProcessor instance. */
    Odb3DProcessor(IApplication app, OdbManager odbman) {
        super(app, odbman);
        // Bound method reference that the evaluator receives through setExternFuncs in the private
        // process, so any function name it cannot resolve itself reaches evalFunc on this
        // instance.
        m_funcs = this::evalFunc;
    }

    /**
     * Entry point for a top-level block: the hash parameter set is created once per processor and
     * then reused, receiving new ODB info on each call. The finally block resets the processor
     * even when evaluation throws, which keeps the assertion that m_cmds is empty true for the
     * next call.
     */
    public void process(ITop top, boolean update, CatalogId catid,
            Map<String,GDRValue> odbInfo) throws ODBException, PackageNotFoundException {
        try {
            initOdb(catid, odbInfo);
            if (m_hashParamSet == null)
                m_hashParamSet = new OdbParamSet(this);
            m_hashParamSet.setOdbInfo(odbInfo);
            process(top, update, m_hashParamSet);
        } finally {
            resetProcessor();
        }
    }

    /**
     * The writer is kept across calls, because resetProcessor does not clear it; null means no
     * writer.
     */
    public void setLogWriter(PrintWriter out) {
        m_logWriter = out;
    }

    PrintWriter getLogWriter() { return m_logWriter; }

    /** process an ODB block referenced by another ODB block */
    void process(ITop top, boolean update, CatalogId catid, ORI odbRefORI,
            List<RpnValue> inValues, List<RpnValue> outValues) throws ODBException, PackageNotFoundException {
        // Entry point for a block referenced through odbref: the in and out values are handed to
        // the reusable odbRef parameter set, and resetProcessor sets both back to
        // RpnValue.EMPTY_LIST afterwards.
        try {
            initOdb(catid, odbRefORI);
            if (m_odbRefParamSet == null)
                m_odbRefParamSet = new Odb3DOdbRefParamSet(this);
            m_odbRefParamSet.setValues(inValues, outValues);
            process(top, update, m_odbRefParamSet);
        } finally {
            resetProcessor();
        }
    }

    /** for use by Odb3DCmd */
    ITop getTop() { return m_top; }

    /** for use by Odb3DCmd */
    IScene getScene() { return m_top.getScene(); }

    /** for use by Odb3DCmd */
    boolean isUpdate() { return m_update; }

    /** append a new command during parsing/evaluation
     @param cmd command
     */
    void appendCommand(Odb3DCmd cmd) {
        // The order of appends matters: executeCmds runs the commands in this order and pairs each
        // one by position with the stored record at the same index when checking whether an
        // in-place update is possible.
        assert cmd != null;
        m_cmds.add(cmd);
    }

    /** set ODB entry that is currently being evaluated
     @param entry entry
     */
    void setOdbEntry(Odb3DEntry entry) { m_odbEntry = entry; }

    /** evaluate visible expression
     @param expr expression
     @return true if the object is visible, false otherwise
     @throws RpnException
     */
    boolean evalVisible(String expr) throws RpnException {
        // m_exprType is set for the duration of the call so that checkCtor rejects object-creating
        // builtins here, and finally restores NoExpr even when the evaluation throws.
        try {
            m_exprType = ExprType.Visible;
            return getRpnEval().evalBool(expr);
        } finally {
            m_exprType = ExprType.NoExpr;
        }
    }

    /** evaluate geo expression
     @param expr expression
     @return scaling factor
     @throws RpnException
     */
    double evalGeo(String expr) throws RpnException {
        // Same mode bracketing as evalVisible, but the result is taken as a floating-point value.
        try {
            m_exprType = ExprType.Geo;
            return getRpnEval().evalFloat(expr);
        } finally {
            m_exprType = ExprType.NoExpr;
        }
    }

    /** evaluate material expression
     @param expr expression
     @return evaluated material vector
     @throws RpnException
     @throws ODBException
     */
    List<RpnValue> evalMat(String expr) throws RpnException, ODBException {
        // An empty expression returns an immutable empty list without touching the evaluator.
        if (expr.isEmpty())
            return Collections.emptyList();
        try {
            m_exprType = ExprType.Mat;
            // Each resulting value, including values nested in vectors, is replaced by its fully
            // qualified form through checkMatType; the returned list is a fixed-size view over
            // this array.
            RpnValue[] vals = getRpnEval().evalValues(expr);
            for (int i = 0; i != vals.length; ++i)
                vals[i] = checkMatType(vals[i]);
            return Arrays.asList(vals);
        } finally {
            m_exprType = ExprType.NoExpr;
        }
    }

    /** evaluate an object ctor expression
     @param expr expression
     @throws RpnException
     */
    void evalCtor(String expr) throws RpnException {
        // The only mode in which checkCtor succeeds, so the builtins that create objects can run
        // only from here.
        try {
            m_exprType = ExprType.Ctor;
            getRpnEval().evalVoid(expr);
        } finally {
            m_exprType = ExprType.NoExpr;
        }
    }

    /** evaluate commands expression
     @param expr expression
     @throws RpnException
     */
    void evalAttr(String expr) throws RpnException {
        // An empty expression produces no command at all.
        if (expr.isEmpty())
            return;
        try {
            m_exprType = ExprType.Attr;
            getRpnEval().evalVoid(expr);
        } finally {
            m_exprType = ExprType.NoExpr;
        }
        // The attribute command is appended only after the evaluation returns normally; if it
        // throws, nothing is queued for this entry.
        String objName = m_odbEntry.getObjName();
        appendCommand(new Odb3DSetAttrCmd(objName, m_odbEntry));
    }

    /** set position of current object
     @param pos attribute value
     */
    void setPosition(Vector3 pos) {
        // A null vector appends no command, so no position command is queued for this object.
        if (pos.isNull())
            return;
        String objName = m_odbEntry.getObjName();
        appendCommand(new Odb3DSetPositionCmd(objName, pos));
    }

    /** set rotation of current object
     @param rot attribute value
     */
    void setRotation(Vector3 rot) {
        // A null vector appends no command, as in setPosition.
        if (rot.isNull())
            return;
        String objName = m_odbEntry.getObjName();
        appendCommand(new Odb3DSetRotationCmd(objName, rot));
    }

    /** set builtin material of current object
     @param mat attribute value
     @throws ODBException
     */
    void setBuiltinMaterial(List<RpnValue> mat) throws ODBException {
        // Precondition: the list is non-empty. Only a single string value is accepted, and any
        // other shape is reported as an ODB error naming the block.
        assert !mat.isEmpty();
        if (mat.size() > 1 || mat.get(0).getType() != RpnValue.Type.String)
            throw new ODBException("ODB block %s: a builtin primitive can't have more than one material",
                    getOdbBlockORI());
        String colors = mat.get(0).getString();
        // Commas become semicolons, so "red,blue" is passed on as "red;blue".
        colors = colors.replace(',', ';');
        String objName = m_odbEntry.getObjName();
        appendCommand(new Odb3DSetBuiltinMaterialCmd(objName, colors));
    }

    /** set class material(s) of current object
     @param mat attribute value
     @throws ODBException
     */
    void setClassMaterials(List<RpnValue> mat) throws ODBException {
        // Each value is converted with cvtRpnToObject, so nested vectors become nested lists of
        // Integer, Double, String or placeholder objects.
        ArrayList<Object> objs = new ArrayList(mat.size());
        for (RpnValue val : mat)
            objs.add(cvtRpnToObject(val));
        String objName = m_odbEntry.getObjName();
        appendCommand(new Odb3DSetClassMaterialsCmd(objName, objs));
    }

    /** set layer of current object
     @param layer attribute value
     @throws ODBException
     */
    void setLayer(String layer) throws ODBException {
        // Only the part after the first '$' is used, and a layer string without '$' queues no
        // command.
        int ich = layer.indexOf('$');
        if (ich == -1)
            return;
        String objName = m_odbEntry.getObjName();
        String arg;
        // Two forms are accepted: "$name" takes everything after the '$', so "x$abc" gives "abc";
        // "${name}" or "${name:...}" takes the text up to the first ':' or '}', so "L${lay:x}"
        // gives "lay".
        if (layer.charAt(ich + 1) != '{') {
            arg = layer.substring(ich + 1);
        } else {
            int first = ich + 2;
            int last = Strings.gFindFirstOf(layer, first, ":}");
            assert last != -1;
            arg = layer.substring(first, last);
        }
        appendCommand(new Odb3DSetLayerCmd(objName, arg));
    }

    /** evaluate ODB block function
     @param name function name
     @throws RpnException
     */
    void evalFunc(String name, RpnEval rpneval) throws RpnException {
        // Each name listed here is a builtin of this processor; the rot and sweep families share
        // one method and pass -1 for the general form and 0, 1 or 2 for the fixed x, y or z axis.
        // Any other name falls through to evalUserFunction.
        assert rpneval == getRpnEval();
        switch (name) {
            case "block": blockFunc(); return;
            case "cd": enableCDFunc(); return;
            case "clsref": classRefFunc(); return;
            case "cut": cutableFunc(); return;
            case "cyl": cylinderFunc(); return;
            case "ellip": ellipsoidFunc(); return;
            case "frame": frameFunc(); return;
            case "hole": holeFunc(); return;
            case "imp": importFunc(); return;
            case "odbref": odbRefFunc(); return;
            case "polyg": polygonFunc(); return;
            case "prop": propFunc(); return;
            case "rot": rotationFunc(-1); return;
            case "rotx": rotationFunc(0); return;
            case "roty": rotationFunc(1); return;
            case "rotz": rotationFunc(2); return;
            case "rtx": rotationAxisFunc(); return;
            case "sel": selectableFunc(); return;
            case "sphere": sphereFunc(); return;
            case "surf": surfaceFunc(); return;
            case "sweep": sweepFunc(-1); return;
            case "sweepx": sweepFunc(0); return;
            case "sweepy": sweepFunc(1); return;
            case "sweepz": sweepFunc(2); return;
            case "top": topFunc(); return;
            case "trx": translationAxisFunc(); return;
        }
        evalUserFunction(name);
    }

    /** called back from object ctor after an object has been created */
    void objectCreated(IPrimitive prim, String name) {
        // Only names without a dot are recorded; these are the top-level object names saved in
        // Odb3DData and later disposed by deleteOldObjects. m_topObjNames is set only while
        // executeCmds runs.
        if (name.indexOf('.') == -1)
            m_topObjNames.add(name);
    }

    /** convert RpnValue to object that can be assigned to an IMatProprerty */
    Object cvtRpnToObject(RpnValue val) {
        // Converts recursively: Void becomes a fresh Object that stands for "no argument", and
        // strings are returned as they are.
        switch (val.getType()) {
            case Void:
                return new Object(); // no arg
            case Number: {
                // Not supported by IMatPropert - convert back to double
                double v = val.getNumber();
                // A number becomes an Integer only if it survives the int cast unchanged: 3.0
                // gives Integer 3, while 2.5 and 3e10 (which the cast clamps to Integer.MAX_VALUE)
                // stay Doubles.
                int i = (int)v;
                return (i == v ? Integer.valueOf(i) : Double.valueOf(v));
            }
            case String:
                return val.getString();
            case Vector: {
                List vlist = val.getVector();
                int len = vlist.size();
                ArrayList<Object> l = new ArrayList(len);
                for (int i = 0; i != len; ++i)
                    l.add(cvtRpnToObject((RpnValue)vlist.get(i)));
                return l;
            }
        }
        // Reached only for value types the switch does not handle; the unchecked exception is not
        // converted to an ODB error.
        throw new RuntimeException("unexpected rpn value type " + val.getType());
    }

    @Override
    protected void resetProcessor() {
        // The parameter sets survive for reuse but are emptied, the command queue is cleared, and
        // the top object, entry and expression mode are dropped; m_update and the log writer are
        // left as they are.
        super.resetProcessor();
        m_topObjNames = null;
        if (m_hashParamSet != null)
            m_hashParamSet.setOdbInfo(null);
        if (m_odbRefParamSet != null)
            m_odbRefParamSet.setValues(RpnValue.EMPTY_LIST, RpnValue.EMPTY_LIST);
        m_top = null;
        m_odbEntry = null;
        m_exprType = ExprType.NoExpr;
        m_cmds.clear();
    }

    /** process an 3D ODB object (cf. IODB3DProcessor) */
    private void process(ITop top, boolean update, RpnParamSet paramSet) throws ODBException {
        // The block is read by the local name of the ORI that initOdb set up, so initOdb must run
        // before this method.
        ORI ori = getOdbBlockORI();
        String block = ori.getLocalName();
        m_top = top;
        m_update = update;
        Odb3DBlock odbBlock = getOdb().read3DBlock(block);
        RpnEval eval = getRpnEval();

        // The evaluator is configured before anything is evaluated, so every expression of the
        // block sees this parameter set and these extern functions.
        eval.setParamSet(paramSet);
        eval.setExternFuncs(m_funcs);
        eval.setExprName(ori.toString());

        // The queue must be empty at this point; resetProcessor in the public entry points is what
        // keeps it so between calls.
        assert m_cmds.isEmpty();
        // Commands queued by these three steps take effect only in executeCmds, so an exception
        // raised during evaluation leaves them unexecuted, and resetProcessor then discards them.
        odbBlock.checkVisibility(this);
        odbBlock.checkNames(this);
        odbBlock.evalExpressions(this);
        executeCmds(update);
    }

    /** fully qualify material names, recursing into vectors */
    private RpnValue checkMatType(RpnValue val) throws ODBException {
        // A string material is split at the first ',' or ';': the part before it must be an OFML
        // name and is fully qualified, and the rest is appended again. For example "wood;x" is
        // qualified as "wood" and then gets ";x" back.
        switch (val.getType()) {
            case String: {
                String mat = val.getString();
                try {
                    int lastval = Strings.gFindFirstOf(mat, ",;");
                    ORI ori;
                    String suffix;

                    if (lastval == -1) {
                        suffix = null;
                        ori = parseOFMLName(mat);
                    } else {
                        suffix = mat.substring(lastval);
                        ori = parseOFMLName(mat.substring(0, lastval));
                    }
                    PackageId pkgid = ori.getPackageId();
                    String lname = ori.getLocalName();

                    // fully qualify name
                    if (pkgid == null) {
                        // A name without a package is taken to belong to this ODB's own package; a
                        // partial package id is resolved against the current catalog.
                        pkgid = getOdbName();
                    } else {
                        pkgid = getManager().getPackageManager().resolvePartialPackageId(
                                pkgid, getCatalogId()).getPackageId();
                    }
                    mat = ORI.newOfmlORI(pkgid, lname).toString();
                    if (suffix != null)
                        mat += suffix;
                    val = new RpnValue(mat);
                } catch (ParseException e) {
                    throw new ODBException(e, "'%s' is not a valid material name", mat);
                } catch (PackageNotFoundException e) {
                    throw new ODBException(e, "package for material '%s' not found", mat);
                }
                break;
            }
            case Vector: {
                // recurse
                List vl = val.getVector();
                // Vectors are copied into a new array and qualified element by element, so the
                // original vector value is not modified.
                RpnValue[] vals = (RpnValue[])vl.<RpnValue>toArray(
                        new RpnValue[vl.size()]);
                for (int i = 0; i != vals.length; ++i)
                    vals[i] = checkMatType(vals[i]);
                val = new RpnValue(vals);
                break;
            }
            default:
                // Any type other than string or vector, such as a number, is rejected with an ODB
                // error.
                throw new ODBException("ODB block %s: invalid material type (%s), expected either string or vector",
                        getOdbBlockORI(), val.getTypeName());
        }
        return val;
    }

    /** parse local or fully qualified ODB name */
    private static ORI parseOFMLName(String str) throws ParseException {
        // Any ORI scheme other than OFML is rejected with a ParseException at offset 0, which the
        // callers turn into an invalid-name error.
        ORI ori = ORI.parse(str);
        if (ori.getScheme() == ORI.Scheme.OFML)
            return ori;
        throw new ParseException("local or qualified name expected", 0);
    }

    /** check whether we are in the middle of a ctor call */
    private void checkCtor(Odb3DEntry.EntryType entryType) throws RpnException {
        // Two rules: the builtin must be called from a ctor expression, and an entry may create
        // only one object. Setting the entry type is what makes a second constructor call in the
        // same entry fail.
        if (m_exprType != ExprType.Ctor)
            throw new RpnException("the function may only be used in a ctor expression");
        if (m_odbEntry.getEntryType() != Odb3DEntry.EntryType.Unknown)
            throw new RpnException("only one object can be created per ODB entry");
        m_odbEntry.setEntryType(entryType);
    }

    /** top builtin */
    private void topFunc() throws RpnException {
        // Takes no arguments from the stack; it only marks the entry as a builtin and queues its
        // command.
        checkCtor(Odb3DEntry.EntryType.Builtin);
        String objName = m_odbEntry.getObjName();
        appendCommand(new Odb3DTopCmd(objName));
    }

    /** block builtin */
    private void blockFunc() throws RpnException {
        // Arguments are popped in the reverse order of pushing, so "1 2 3 block" gives width 1,
        // height 2 and depth 3; all three must pass Algorithm.gIsPos.
        checkCtor(Odb3DEntry.EntryType.Builtin);
        double depth = popDbl();
        double height = popDbl();
        double width = popDbl();
        if (!(Algorithm.gIsPos(width) && Algorithm.gIsPos(height) && Algorithm.gIsPos(depth)))
            throw new RpnException("dimensions must be positive");
        String objName = m_odbEntry.getObjName();
        appendCommand(new Odb3DBlockCmd(objName, new Vector3(width, height, depth)));
    }

    /** cyl builtin */
    private void cylinderFunc() throws RpnException {
        // The radius is on top of the stack, so the call reads "length radius cyl".
        checkCtor(Odb3DEntry.EntryType.Builtin);
        double radius = popDbl();
        double length = popDbl();
        if (!(Algorithm.gIsPos(length) && Algorithm.gIsPos(radius)))
            throw new RpnException("length and radius must be positive");
        String objName = m_odbEntry.getObjName();
        appendCommand(new Odb3DCylinderCmd(objName, length, radius));
    }

    /** ellip builtin */
    private void ellipsoidFunc() throws RpnException {
        // Same argument layout and positivity rule as block: "width height depth ellip".
        checkCtor(Odb3DEntry.EntryType.Builtin);
        double depth = popDbl();
        double height = popDbl();
        double width = popDbl();
        if (!(Algorithm.gIsPos(width) && Algorithm.gIsPos(height) && Algorithm.gIsPos(depth)))
            throw new RpnException("dimensions must be positive");
        String objName = m_odbEntry.getObjName();
        appendCommand(new Odb3DEllipsoidCmd(objName, new Vector3(width, height, depth)));
    }

    /** frame builtin */
    private void frameFunc() throws RpnException {
        // Expects "width height depth thickness frame". Besides positive values, width and height
        // must both exceed twice the thickness: a thickness of 0.1 needs width and height greater
        // than 0.2.
        checkCtor(Odb3DEntry.EntryType.Builtin);
        double thickness = popDbl();
        double depth = popDbl();
        double height = popDbl();
        double width = popDbl();

        if (!(Algorithm.gIsPos(width) && Algorithm.gIsPos(height)
                && Algorithm.gIsPos(depth))) {
            throw new RpnException("dimensions must be positive");
        }
        if (!Algorithm.gIsPos(thickness))
            throw new RpnException("thickness must be positive");

        double limit = 2.0 * thickness;
        if (!(Algorithm.gGT(width, limit) && Algorithm.gGT(height, limit)))
            throw new RpnException("width and height must be greater than twice the thickness");
        String objName = m_odbEntry.getObjName();
        appendCommand(new Odb3DFrameCmd(objName, new Vector3(width, height, depth), thickness));
    }

    /** "imp" builtin */
    private void importFunc() throws RpnException {
        // Expects "name sx sy sz imp". The scale factors may be negative but not zero, and the
        // geometry name is qualified the same way as material names.
        checkCtor(Odb3DEntry.EntryType.Builtin);
        double scaleZ = popDbl(), scaleY = popDbl(), scaleX = popDbl();
        String geo = popStr();
        if (Algorithm.gIsZero(scaleX) || Algorithm.gIsZero(scaleY) || Algorithm.gIsZero(scaleZ))
            throw new RpnException("scaling factors must be non-zero");

        ORI geoORI;

        try {
            ORI ori = parseOFMLName(geo);
            PackageId pkgid = ori.getPackageId();
            String lname = ori.getLocalName();
            if (pkgid == null) {
                pkgid = getOdbName();
            } else {
                pkgid = getManager().getPackageManager().resolvePartialPackageId(
                        pkgid, getCatalogId()).getPackageId();
            }
            geoORI = ORI.newOfmlORI(pkgid, lname);
        } catch (ParseException e) {
            throw new RpnException(e, "'%s' is not a valid geometry name", geo);
        } catch (PackageNotFoundException e) {
            throw new RpnException(e, "package for geometry '%s' not found", geo);
        }
        String objName = m_odbEntry.getObjName();
        appendCommand(new Odb3DImpPolygonCmd(objName, geoORI, new Vector3(scaleX, scaleY, scaleZ)));
    }

    /** "polyg" builtin */
    private void polygonFunc() throws RpnException {
        // The point count is on top of the stack, with at least 3 points of x, y, z each below it,
        // for example "x1 y1 z1 x2 y2 z2 x3 y3 z3 3 polyg".
        checkCtor(Odb3DEntry.EntryType.Builtin);
        int count = popInt();
        if (count < 3)
            throw new RpnException("need at least 3 control points");

        ArrayList<Vector3> pts = new ArrayList(count);
        while (count-- != 0) {
            double z = popDbl(), y = popDbl(), x= popDbl();
            pts.add(new Vector3(x, y, z));
        }
        // Points are popped last to first, so reversing restores the order in which they were
        // pushed.
        Collections.reverse(pts);
        String objName = m_odbEntry.getObjName();
        appendCommand(new Odb3DPolygonCmd(objName, pts));
    }

    /** sphere builtin */
    private void sphereFunc() throws RpnException {
        checkCtor(Odb3DEntry.EntryType.Builtin);
        double radius = popDbl();
        if (!Algorithm.gIsPos(radius))
            throw new RpnException("radius must be positive");
        String objName = m_odbEntry.getObjName();
        appendCommand(new Odb3DSphereCmd(objName, radius));
    }

    /** "hole" builtin */
    private void holeFunc() throws RpnException {
        // Expects, in push order: outer type, outer width, height and depth, the symmetrical flag,
        // hole type, hole width, height and depth, and the hole position x and y. "R" and "C" are
        // the only valid type strings.
        checkCtor(Odb3DEntry.EntryType.Builtin);
        double holey = popDbl();
        double holex = popDbl();
        Vector2 holePos = new Vector2(holex, holey);
        double holeDepth = popDbl();
        double holeHeight = popDbl();
        double holeWidth = popDbl();

        FrameType holeType = getFrameType(popStr());
        if (holeType == null)
            throw new RpnException("invalid hole type");

        // For a circular hole the height is ignored and the width is used for both, so the width
        // acts as the diameter; the outer volume is treated the same way below.
        Vector3 holeDim = new Vector3(holeWidth,
                (holeType == FrameType.Circular ? holeWidth : holeHeight),
                holeDepth);

        boolean symmetrical = popBool();

        double outerDepth = popDbl();
        double outerHeight = popDbl();
        double outerWidth = popDbl();

        FrameType outerType = getFrameType(popStr());
        if (outerType == null)
            throw new RpnException("invalid frame type");

        Vector3 outerDim = new Vector3(outerWidth,
                (outerType == FrameType.Circular ? outerWidth : outerHeight),
                outerDepth);

        if (!(Algorithm.gIsPos(outerDim.x) && Algorithm.gIsPos(outerDim.y)
                && Algorithm.gIsPos(outerDim.z))) {
            throw new RpnException("outer dimensions must be positive");
        }
        if (!(Algorithm.gIsPos(holeDim.x) && Algorithm.gIsPos(holeDim.y)
                && Algorithm.gIsPos(holeDim.z))) {
            throw new RpnException("hole dimensions must be positive");
        }
        // The hole must be strictly narrower and lower than the outer volume, but it may be
        // exactly as deep.
        if (!(Algorithm.gLT(holeDim.x, outerDim.x) && Algorithm.gLT(holeDim.y, outerDim.y)))
            throw new RpnException("hole width/height must be smaller than outher width/height");

        if (Algorithm.gGT(holeDim.z, outerDim.z))
            throw new RpnException("hole depth must not be greather than outher depth");
        boolean holeOk;

        // For a rectangular outer volume, the hole's box centered at holePos must lie strictly
        // inside 0..width by 0..height: an outer 10x10 with a 4x4 hole at (3,5) spans x 1..5 and y
        // 3..7, which passes.
        if (outerType == FrameType.Rectangular) {
            double x0 = holeDim.x / 2.0;
            double y0 = holeDim.y / 2.0;
            holeOk = (Algorithm.gGT(holePos.x - x0, 0.0) && Algorithm.gLT(holePos.x + x0, outerDim.x)
                    && Algorithm.gGT(holePos.y - y0, 0.0) && Algorithm.gLT(holePos.y + y0, outerDim.y));
        } else {
            // set origin of circle into center of the frame
            double radius = outerDim.x / 2.0;
            // Hole coordinates are shifted so that the circle's center (radius, radius) becomes
            // the origin.
            double x0 = holePos.x - radius;
            double y0 = holePos.y - radius;

            if (holeType == FrameType.Circular) {
                // for a circular hole take the hole's radius into account
                holeOk = Algorithm.gGT(radius, Math.sqrt(x0 * x0 + y0 * y0) + holeDim.x / 2.0);
            } else {
                // rectangular hole: test all four corners
                double hx0 = holeDim.x / 2.0;
                double hy0 = holeDim.y / 2.0;
                // hx1 and hx2, and hy1 and hy2, are the left and right, and lower and upper, edges
                // of the hole relative to the circle's center; each of the four corners must lie
                // strictly within the radius.
                double hx1 = x0 - hx0;
                double hx2 = x0 + hx0;
                double hy1 = y0 - hy0;
                double hy2 = y0 + hy0;

                holeOk = (Algorithm.gLT(Math.sqrt(hx1*hx1 + hy1*hy1), radius)
                        && Algorithm.gLT(Math.sqrt(hx1*hx1 + hy2*hy2), radius)
                        && Algorithm.gLT(Math.sqrt(hx2*hx2 + hy1*hy1), radius)
                        && Algorithm.gLT(Math.sqrt(hx2*hx2 + hy2*hy2), radius));
            }
        }
        if (!holeOk)
            throw new RpnException("hole must not be beyond the area of the outer volume");

        String objName = m_odbEntry.getObjName();
        appendCommand(new Odb3DHoleCmd(objName,
                outerType, outerDim,
                symmetrical,
                holeType, holeDim, holePos));
    }

    /** rot, rotx, roty, and rotz builtins
     @param axis -1 for rot, 0 for x, 1 for y, and 2 for z
     */
    private void rotationFunc(int axis) throws RpnException {
        // Expects, in push order: the axis vector (rot only), the points, the point count, the
        // angle, and then the flags polyMode, startSM, endSM, startCV and endCV; the flags are
        // popped in reverse.
        checkCtor(Odb3DEntry.EntryType.Builtin);
        CoverMode endCV = popBool() ? CoverMode.Closed : CoverMode.Open;
        CoverMode startCV = popBool() ? CoverMode.Closed : CoverMode.Open;
        SplineMode endSM = popBool() ? SplineMode.Closed : SplineMode.Open;
        SplineMode startSM = popBool() ? SplineMode.Closed : SplineMode.Open;
        PolygonMode polyMode = popBool() ? PolygonMode.Smooth : PolygonMode.Linear;

        // The angle is reduced modulo 360 and a negative result is shifted up, so -90 becomes 270
        // degrees, which is then converted to radians.
        double angle = Algorithm.fmod(popDbl(), 360.0);
        if (angle < 0.0)
            angle += 360.0;
        angle = Math.toRadians(angle);

        int count = popInt();
        if (count < 2)
            throw new RpnException("need at least two control points");

        ArrayList<Vertex> vlst = new ArrayList(count);
        while (count-- != 0) {
            // rot reads x, y, z per point. rotx and roty read a 2D point (a, b) as (a, b, 0), and
            // rotz maps it to (0, b, a), so the profile always lies in a plane that contains the
            // rotation axis.
            double y = popDbl(), x = popDbl();
            double z;

            switch (axis) {
                case -1: {
                    z = y;
                    y = x;
                    x = popDbl();
                    break;
                }
                case 0:
                    z = 0.0;
                    break;
                case 1:
                    z = 0.0;
                    break;
                case 2:
                    z = x;
                    x = 0.0;
                    break;
                default:
                    throw new IllegalArgumentException("axis");
            }
            vlst.add(new Vertex(new Vector3(x, y, z)));
        }
        // Vertices were popped last to first; reversing restores the order in which they were
        // pushed.
        Collections.reverse(vlst);

        double vx, vy, vz;

        switch (axis) {
            case -1:
                vz = popDbl();
                vy = popDbl();
                vx = popDbl();
                break;
            case 0:
                vx = 1.0;
                vy = 0.0;
                vz = 0.0;
                break;
            case 1:
                vx = 0.0;
                vy = 1.0;
                vz = 0.0;
                break;
            case 2:
                vx = 0.0;
                vy = 0.0;
                vz = 1.0;
                break;
            default:
                throw new IllegalArgumentException("axis");
        }

        Vector3 rtAxis = new Vector3(vx, vy, vz);
        // Only the general rot form can supply a degenerate axis; the fixed axes are unit vectors.
        if (axis == -1 && Algorithm.gIsZero(rtAxis.length()))
            throw new RpnException("length of rotation axis can't be zero");
        String objName = m_odbEntry.getObjName();
        appendCommand(new Odb3DRotationCmd(objName, rtAxis, vlst, angle,
                polyMode, startSM, endSM, startCV, endCV));
    }

    /** sweep, sweepx, sweepy, and sweepz builtins
     @param axis -1 for sweep, 0 for x, 1 for y, and 2 for z
     */
    private void sweepFunc(int axis) throws RpnException {
        // Expects, in push order: the axis vector (sweep only), the length, the points, the count,
        // and the flags polyMode, endSM, startCV and endCV; unlike rot, there is no start spline
        // mode.
        checkCtor(Odb3DEntry.EntryType.Builtin);
        CoverMode endCV = popBool() ? CoverMode.Closed : CoverMode.Open;
        CoverMode startCV = popBool() ? CoverMode.Closed : CoverMode.Open;
        SplineMode endSM = popBool() ? SplineMode.Closed : SplineMode.Open;
        PolygonMode polyMode = popBool() ? PolygonMode.Smooth : PolygonMode.Linear;

        int count = popInt();
        if (count < 2)
            throw new RpnException("need at least two control points");

        ArrayList<Vertex> vlst = new ArrayList(count);
        while (count-- != 0) {
            // The 2D profile point (a, b) becomes (0, b, a) for sweepx, (a, 0, b) for sweepy and
            // (a, b, 0) for sweepz, which places the profile in the plane perpendicular to the
            // sweep axis.
            double y = popDbl(), x = popDbl();
            double z;

            switch (axis) {
                case -1: {
                    z = y;
                    y = x;
                    x = popDbl();
                    break;
                }
                case 0:
                    z = x;
                    x = 0.0;
                    break;
                case 1:
                    z = y;
                    y = 0.0;
                    break;
                case 2:
                    z = 0.0;
                    break;
                default:
                    throw new IllegalArgumentException("axis");
            }
            vlst.add(new Vertex(new Vector3(x, y, z)));
        }
        Collections.reverse(vlst);
        // The length lies below the points on the stack and must be positive.
        double length = popDbl();
        if (!Algorithm.gIsPos(length))
            throw new RpnException("sweep length must be positive");

        double vx, vy, vz;

        switch (axis) {
            case -1:
                vz = popDbl();
                vy = popDbl();
                vx = popDbl();
                break;
            case 0:
                vx = 1.0;
                vy = 0.0;
                vz = 0.0;
                break;
            case 1:
                vx = 0.0;
                vy = 1.0;
                vz = 0.0;
                break;
            case 2:
                vx = 0.0;
                vy = 0.0;
                vz = 1.0;
                break;
            default:
                throw new IllegalArgumentException("axis");
        }

        Vector3 swAxis = new Vector3(vx, vy, vz);
        if (axis == -1 && Algorithm.gIsZero(swAxis.length()))
            throw new RpnException("length of sweep axis can't be zero");
        String objName = m_odbEntry.getObjName();
        appendCommand(new Odb3DSweepCmd(objName, swAxis, length, vlst, polyMode, endSM, startCV, endCV));
    }

    /** "surf" builtin */
    private void surfaceFunc() throws RpnException {
        // Expects the uCount*vCount points (x, y, z each), then uCount, vCount, startSV and endSV
        // on top; a 2x3 surface needs 6 points, that is 18 numbers.
        checkCtor(Odb3DEntry.EntryType.Builtin);
        SplineMode endSV = popBool() ? SplineMode.Closed : SplineMode.Open;
        SplineMode startSV = popBool() ? SplineMode.Closed : SplineMode.Open;
        int vCount = popInt();
        int uCount = popInt();
        if (uCount < 2 || vCount < 2)
            throw new RpnException("both dimension parameters must be at least two");

        ArrayList<Vertex> vlst = new ArrayList(uCount * vCount);
        for (int count = uCount * vCount; count-- != 0; ) {
            double z = popDbl(), y = popDbl(), x= popDbl();
            vlst.add(new Vertex(new Vector3(x, y, z)));
        }
        // Points were popped last to first; reversing restores the order in which they were
        // pushed.
        Collections.reverse(vlst);
        String objName = m_odbEntry.getObjName();
        appendCommand(new Odb3DSurfaceCmd(objName, vlst, uCount, vCount, startSV, endSV));
    }

    /** "odbref" builtin */
    private void odbRefFunc() throws RpnException {
        // Expects the arguments, their count and finally the block name on top of the stack. The
        // entry is marked as an ODB reference, and the block name is qualified like material
        // names.
        checkCtor(Odb3DEntry.EntryType.Odb);
        String ref = popStr();
        ORI refORI;
        try {
            ORI ori = parseOFMLName(ref);
            PackageId pkgid = ori.getPackageId();
            String lname = ori.getLocalName();
            if (pkgid == null) {
                pkgid = getOdbName();
            } else {
                pkgid = getManager().getPackageManager().resolvePartialPackageId(
                        pkgid, getCatalogId()).getPackageId();
            }
            refORI = ORI.newOfmlORI(pkgid, lname);
        } catch (ParseException e) {
            throw new RpnException(e, "'%s' is not a valid ODB block name", ref);
        } catch (PackageNotFoundException e) {
            throw new RpnException(e, "package for ODB block '%s' not found", ref);
        }
        int nargs = popInt();
        if (nargs < 0)
            throw new RpnException("number of arguments can't be negative");
        // popVec takes exactly nargs values; a count of zero yields an empty argument list.
        List<RpnValue> values = Arrays.asList(popVec(nargs));
        String objName = m_odbEntry.getObjName();
        // The entry's material, as it is at the time of this call, is handed to the command
        // together with the reference.
        List<RpnValue> material = m_odbEntry.getMaterial();
        appendCommand(new Odb3DOdbRefCmd(objName, refORI, values, material));
    }

    /** "clsref" builtin */
    private void classRefFunc() throws RpnException {
        // Same stack layout as odbref. A class name without a leading "::" is prefixed with this
        // ODB's package name and "::", so "Chair" becomes "<package>::Chair".
        checkCtor(Odb3DEntry.EntryType.Class);
        String ref = popStr();
        if (!ref.startsWith("::"))
            ref = getOdbName() + "::" + ref;
        int nargs = popInt();
        if (nargs < 0)
            throw new RpnException("number of arguments can't be negative");
        List<RpnValue> values = Arrays.asList(popVec(nargs));
        String objName = m_odbEntry.getObjName();
        appendCommand(new Odb3DClassRefCmd(objName, ref, values));
    }

    /** "sel" builtin */
    private void selectableFunc() throws RpnException {
        // Unlike the constructor builtins, this needs no ctor expression and queues no command; it
        // only sets a flag on the current entry.
        boolean selectable = popBool();
        m_odbEntry.setSelectable(selectable);
    }

    /** "cd" builtin */
    private void enableCDFunc() throws RpnException {
        // Like sel, this sets the flag directly on the current entry and queues no command.
        boolean enableCD = popBool();
        m_odbEntry.setEnableCD(enableCD);
    }

    /** "cut" builtin */
    private void cutableFunc() throws RpnException {
        // Accepts only -1, 0, 1 or 2; anything else raises an RpnException.
        int val = popInt();
        if (val < -1 || val > 2)
            throw new RpnException("the cutable attribute must be between -1 and 2, inclusive");
        m_odbEntry.setCutable(val);
    }

    /** "trx" builtin */
    private void translationAxisFunc() throws RpnException {
        // The popped integer is turned into axis flags by Axis.flags and stored on the entry.
        Flags axis = Axis.flags(popInt());
        m_odbEntry.setTrAxis(axis);
    }

    /** "rtx" builtin */
    private void rotationAxisFunc() throws RpnException {
        // Same conversion as trx, but stored as the rotation axes.
        Flags axis = Axis.flags(popInt());
        m_odbEntry.setRtAxis(axis);
    }

    /** "prop" builtin */
    private void propFunc() throws RpnException {
        // Expects the name and then the value, so the value is popped first; the name must be a
        // string that the evaluator marks as a symbol.
        RpnValue val = popVal();
        RpnValue name = popVal();
        if (name.getType() != RpnValue.Type.String || !name.isSymbol()) {
            String msg = "first argument of prop must be a symbol (was" + name.getTypeName() + ")";
            throw new RpnException(msg);
        }
        m_odbEntry.addProperty(name.getString(), val);
    }

    /** delete old top-level objects */
    private void deleteOldObjects() {
        // Stored top-level names are relative to the top object: top "T" with stored "o1" disposes
        // "T.o1". A name with no matching primitive in the scene is skipped.
        Odb3DData odbData = m_top.getOdbData();
        if (odbData == null)
            return; // no old objects

        IScene scene = m_top.getScene();
        String topName = m_top.getName();
        List<String> objs = odbData.getTopObjNames();

        ArrayList<String> decoded = new ArrayList(objs.size());
        for (String basename : objs)
            decoded.add(topName + '.' + basename);

        for (String objName : decoded) {
            IPrimitive prim = scene.getPrimitiveByName(objName);
            if (prim != null)
                prim.dispose();
        }
    }

    /** check whether we can update this object (i.e. no need to recreate it) */
    private boolean checkUpdate(List<Odb3DCmdRecord> odbData) {
        // The update is only possible if there are as many records as commands and every command
        // accepts its record at the same index. This pass calls checkUpdate with a null processor
        // and true as the last argument, unlike the per-command check in executeCmds.
        if (odbData.size() != m_cmds.size())
            return false;
        Iterator<Odb3DCmdRecord> rec = odbData.iterator();
        Iterator<Odb3DCmd> cmd = m_cmds.iterator();

        while (rec.hasNext() && cmd.hasNext()) {
            Odb3DCmdRecord crec = rec.next();
            if (!cmd.next().checkUpdate(null, crec, true))
                return false;
        }
        return true;
    }

    /** execute the commands related to creating an 3D ODB object */
    private void executeCmds(boolean update) throws ODBException {
        // Precondition: objectCreated records names into m_topObjNames only during this method,
        // and the finally block clears it again.
        assert m_topObjNames == null;
        try {
            Odb3DData odbData = m_top.getOdbData();
            List<Odb3DCmdRecord> crecs;

            if (odbData != null) {
                // copies, since an update in place replaces the records of the commands it runs
                m_topObjNames = new ArrayList<>(odbData.getTopObjNames());
                crecs = new ArrayList<>(odbData.getCmdRecords());

                // check whether we can update this object in place
                if (update && !checkUpdate(crecs))
                    update = false;
            } else {
                // an update was requested although the object has no ODB info
                if (update) {
                    // Without stored ODB data, nothing can be updated in place, so the call falls
                    // back to a full creation.
                    log().warn("createOdbObjects() called on object '%s' without ODB info", m_top.getName());
                    update = false;
                }
                // These immutable empty lists are replaced just below, because update is always
                // false on this branch.
                m_topObjNames = Collections.emptyList();
                crecs = Collections.emptyList();
            }
            List<Accessory> odbAcces;
            // When recreating, accessories are detached before the old objects are disposed so
            // that they survive the deletion and can be re-attached to the new objects.
            if (!update) {
                // unlink accessories and remove description objects
                odbAcces = unlinkAccessories(crecs);
                deleteOldObjects();

                // create new execution info
                m_topObjNames = new ArrayList();
                // One null slot per command, so that the loop below can store each new record at
                // its command's index.
                crecs = new ArrayList<Odb3DCmdRecord>(Collections.nCopies(m_cmds.size(), (Odb3DCmdRecord)null));
            } else {
                // not used when updating in place
                odbAcces = Collections.emptyList();
            }
            assert crecs.size() == m_cmds.size();
            ListIterator<Odb3DCmdRecord> rec = crecs.listIterator();
            Iterator<Odb3DCmd> cmd = m_cmds.iterator();

            while (rec.hasNext() && cmd.hasNext()) {
                Odb3DCmdRecord crec = rec.next();
                Odb3DCmd ccmd = cmd.next();
                // When recreating, crec is null and every command executes. When updating, a
                // command that fails its own check executes and gets a fresh record; one that
                // passes keeps its old record.
                if (!(update && ccmd.checkUpdate(this, crec, false))) {
                    ccmd.execute(this);
                    rec.set(ccmd.newCmdRecord());
                } else if (ccmd instanceof Odb3DClassRefCmd) {
                    // class refs are updated in place after all commands were processed
                    IPrimitive prim = ccmd.getPrimitive(this);
                    // Primitives of unchanged class references are collected and their geometry is
                    // refreshed only after all commands have run.
                    if (prim != null)
                        m_clsRefs.add(prim);
                    else {
                        // this shouldn't happen
                        log().warn("ODB update: primitive for %s not found", ccmd.getFullName(this));
                    }
                }
            }
            // re-link primitives or update inplace
            m_top.setOdbData(new Odb3DData(m_topObjNames, crecs));
            // A full creation re-attaches the detached accessories; an in-place update instead
            // refreshes the collected class references.
            if (!update) {
                linkAccessories(odbAcces);
            } else {
                // this for class refs after flex mech
                for (IPrimitive prim : m_clsRefs)
                    prim.updateOdbGeo();
            }
        } finally {
            // Cleared even on failure, so the next call's precondition on m_topObjNames holds and
            // no class references are carried over.
            m_clsRefs.clear();
            m_topObjNames = null;
        }
    }

    /** unlink ACCESSORY children from anything that will be deleted */
    private List<Accessory> unlinkAccessories(List<Odb3DCmdRecord> crecs) {
        // Collects the object names of the old records and walks down only through the top's
        // children that carry one of those names.
        ArrayList<Accessory> result = null;
        HashSet<String> objNames = new HashSet();

        for (Odb3DCmdRecord crec : crecs)
            objNames.add(crec.getObjectName());

        int topNameLen = m_top.getName().length();
        for (IPrimitive prim : (List<IPrimitive>) (List) m_top.getChildren()) {
            String basename = prim.getBasename();
            if (objNames.contains(basename))
                result = unlinkAccessories(result, prim, topNameLen + 1, objNames);
        }
        return (result == null ? Collections.<Accessory>emptyList() : result);
    }

    /** unlink accessories (recursive function)
     */
    private ArrayList<Accessory> unlinkAccessories(ArrayList<Accessory> result,
        IPrimitive father, int topNameLen, Set<String> objNames) {
        for (IPrimitive prim : (List<IPrimitive>) (List) father.getChildren()) {
            // A child whose relative name belongs to an ODB-created object is searched
            // recursively; any other child in the ACCESSORY category is recorded with its father's
            // relative name and detached. Children that are neither are left where they are.
            String basename = prim.getName().substring(topNameLen);
            if (objNames.contains(basename))
                result = unlinkAccessories(result, prim, topNameLen, objNames);
            else if (prim.isCat("ACCESSORY")) {
                // only called for children of the top-level primitive, never for the top itself
                assert father != m_top;
                // The result list is created lazily, so it stays null when no accessory is found,
                // and the caller then returns an empty list.
                if (result == null)
                    result = new ArrayList();
                Accessory a = new Accessory(prim, father.getName().substring(topNameLen));
                result.add(a);
                father.unlinkChild(prim);
            }
        }
        return result;
    }

    /** re-link primitives */
    private void linkAccessories(List<Accessory> accesories) {
        // An accessory whose father cannot be found is logged and stays detached; if linkChild
        // reports a name clash, the event is only logged.
        for (Accessory accesory : accesories) {
            IPrimitive prim = accesory.prim;
            IPrimitive father = findFather(accesory.fatherName);
            if (father == null) {
                log().warn("ODB update: can't find father for primitive '%s'", prim.getName());
                continue;
            }
            if (!father.linkChild(prim)) {
                // should never happen
                log().warn("ODB update: name '%s' already in use", prim.getName());
            }
        }
    }

    /** return the part of the first name component starting at its last 'o', or null if there is none */
    private static String chopUID(String objName) {
        // The search for the last 'o' is limited to the first dot-separated component, but the
        // substring runs to the end of the name: "a_o3.b" gives "o3.b", "x_o7" gives "o7", and
        // "o5" gives null because its 'o' is at index 0.
        int ilimit = objName.indexOf('.');
        if (ilimit == -1)
            ilimit = objName.length();
        int i = objName.lastIndexOf('o', ilimit);
        if (i <= 0)
            return null;
        return objName.substring(i);
    }

    /** find the father primitive of a re-linked accessory */
    private IPrimitive findFather(String objName) {
        // try exact match first
        String topName = m_top.getName();
        // First tries the exact full name, which works when the recreated objects use the same
        // names as before.
        String fullName = topName + '.' + objName;
        IPrimitive prim = m_top.getScene().getPrimitiveByName(fullName);
        if (prim != null)
            return prim;
        // didn't work - assume that the ODB block was modified
        // and try to match the ODB names of children instead
        objName = chopUID(objName);
        if (objName == null)
            return null;
        for (IPrimitive child : (List<IPrimitive>) (List) m_top.getAllChildren()) {
            String chopped = chopUID(child.getName().substring(topName.length() + 1));
            if (chopped != null && chopped.equals(objName))
                return child;
        }
        return null;
    }

    /** convert frame type to value of FrameType enum */
    private FrameType getFrameType(String type) {
        // Only "R" and "C" map to a type; any other string returns null, which holeFunc reports as
        // an invalid hole or frame type.
        switch (type) {
            case "R": return FrameType.Rectangular;
            case "C": return FrameType.Circular;
        }
        return null;
    }
}
