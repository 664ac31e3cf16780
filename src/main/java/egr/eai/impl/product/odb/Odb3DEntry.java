/*
 * Holds one ODB line, taken from a 13-field record as raw expression strings, together with the
 * values that evaluating them produces. checkVisibility evaluates only the 'visible' expression.
 * evalExpressions runs the material, 'ctor', rotation, offset and attribute expressions in a fixed
 * order and hands each result to the Odb3DProcessor. Both methods register this entry on the
 * processor with setOdbEntry before evaluating and clear it in a finally block, so processor
 * callbacks can reach the entry being evaluated. The optional overrides are nullable fields, so
 * callers can tell an unset value from its default.
 */
package egr.eai.impl.product.odb;

import egr.ebase.db.Record;
import egr.eai.product.odb.ODBException;
import egr.eai.types.Axis;
import egr.eai.types.Vector3;
import egr.generic.Algorithm;
import egr.generic.Flags;
import egr.generic.Pair;
import egr.generic.Tuple;
import egr.generic.rpn.RpnException;
import egr.generic.rpn.RpnValue;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/********************************************************************************************************************************************************
 * ODB3D management: entry structure (one per ODB line)
 * 
 */
final class Odb3DEntry {

    private final String m_odbName; // ODB block the object comes from
    private final String m_objName; // ORI of the object

    private final String m_visibleExpr; // 'visible' expression
    private final String m_xOffsExpr; // 'x_offs' expression
    private final String m_yOffsExpr; // 'y_offs' expression
    private final String m_zOffsExpr; // 'z_offs' expression
    private final String m_xRotExpr; // 'x_rot' expression
    private final String m_yRotExpr; // 'y_rot' expression
    private final String m_zRotExpr; // 'z_rot' expression
    private final String m_ctorExpr; // 'ctor' expression
    private final String m_matExpr; // 'mat' expression
    private final String m_attrExpr; // 'attrib' expression
    private final String m_link; // 'link' expression

    /**
     * Starts true, so an entry with an empty 'visible' expression stays in the scene unless
     * setVisible changes it.
     */
    private boolean m_visible = true; // Whether the object must be included in the scene
    private Boolean m_selectable; // Whether the object is selectable (to override the primitive default)
    /**
     * Like m_selectable, null means not set, and getEnableCD then reports false.
     */
    private Boolean m_enableCD;
    /**
     * Null means not set; setCutable accepts only -1 to 2, and getCutable reports 0 when unset.
     */
    private Integer m_cutable;
    /**
     * Translation and rotation axis flags; null means not set, and the getters then return
     * Flags.empty().
     */
    private Flags<Axis> m_trAxis, m_rtAxis;
    private EntryType m_entryType = EntryType.Unknown; // Entry type
    /**
     * Filled by evalExpressions from the 'mat' expression and later passed to the processor
     * according to m_entryType.
     */
    private final ArrayList<RpnValue> m_materials = new ArrayList<RpnValue>(); // One material (builtin, class or from ODB) or material list, per entry type
    /**
     * Appended by addProperty in call order; names are not checked, so the same name can appear
     * more than once.
     */
    private final ArrayList<Pair<String, RpnValue>> m_props = new ArrayList<Pair<String, RpnValue>>(); // Class properties

    // Constants

    enum EntryType {
        Unknown, Builtin, Class, Odb
    }

    // Setup

    Odb3DEntry(Record record) {
        // The field order is fixed: 0 ODB block, 1 object ORI, 2 visible, 3 to 5 offsets, 6 to 8
        // rotations, 9 ctor, 10 mat, 11 attrib, 12 link.
        assert record.getNumberOfFields() == 13;
        m_odbName = record.getField(0).getStringValue();
        m_objName = record.getField(1).getStringValue();
        m_visibleExpr = record.getField(2).getStringValue();
        m_xOffsExpr = record.getField(3).getStringValue();
        m_yOffsExpr = record.getField(4).getStringValue();
        m_zOffsExpr = record.getField(5).getStringValue();
        m_xRotExpr = record.getField(6).getStringValue();
        m_yRotExpr = record.getField(7).getStringValue();
        m_zRotExpr = record.getField(8).getStringValue();
        m_ctorExpr = record.getField(9).getStringValue();
        m_matExpr = record.getField(10).getStringValue();
        m_attrExpr = record.getField(11).getStringValue();
        m_link = record.getField(12).getStringValue();
    }

    // Public methods

    String getObjName() {
        return m_objName;
    }

    boolean isVisible() {
        return m_visible;
    }

    void setVisible(boolean value) {
        m_visible = value;
    }

    void setSelectable(boolean value) {
        m_selectable = value;
    }

    boolean isSelectableSet() {
        return m_selectable != null;
    }

    /**
     * Returns false both when set to false and when never set; use isSelectableSet to tell the two
     * apart.
     */
    boolean getSelectable() {
        return m_selectable != null ? m_selectable : false;
    }

    void setEnableCD(boolean value) {
        m_enableCD = value;
    }

    boolean isEnableCDSet() {
        return (m_enableCD != null);
    }

    boolean getEnableCD() {
        return (m_enableCD != null) ? m_enableCD : false;
    }

    void setCutable(int value) {
        // Only the range -1 to 2 is accepted, and this is checked only when assertions are
        // enabled.
        assert value >= -1 && value <= 2;
        m_cutable = value;
    }

    boolean isCutableSet() {
        return (m_cutable != null);
    }

    int getCutable() {
        return (m_cutable != null) ? m_cutable : 0;
    }

    void setTrAxis(Flags<Axis> value) {
        // The flag value must fit in three bits, 0 to 7, and this is checked only when assertions
        // are enabled.
        assert (value.value() >= 0) && (value.value() <= 7);
        this.m_trAxis = value;
    }

    boolean isTrAxisSet() {
        return m_trAxis != null;
    }

    Flags<Axis> getTrAxis() {
        return (m_trAxis != null) ? m_trAxis : Flags.empty();
    }

    
    void setRtAxis(Flags<Axis> value) {
        assert (value.value() >= 0) && (value.value() <= 7);
        this.m_rtAxis = value;
    }

    boolean isRtAxisSet() {
        return m_rtAxis != null;
    }

    Flags<Axis> getRtAxis() {
        return (m_rtAxis != null) ? m_rtAxis : Flags.empty();
    }


    /** Add a class property. */
    void addProperty(String name, RpnValue value) {
        assert (name != null) && (value != null);
        m_props.add(Tuple.create(name, value));
    }

    boolean isPropertySet() {
        return !m_props.isEmpty();
    }

    /** Get class properties. */
    List<Pair<String, RpnValue>> getProperties() {
        // A read-only view, not a copy: properties added later show up through a list returned
        // earlier.
        return Collections.unmodifiableList(m_props);
    }

    /** Set entry type. */
    void setEntryType(EntryType value) {
        assert value != null;
        m_entryType = value;
    }

    EntryType getEntryType() {
        return m_entryType;
    }

    /** Get material named in the 'mat' expression. */
    List<RpnValue> getMaterial() {
        // Read-only view of m_materials, which stays empty until evalExpressions has run.
        return Collections.unmodifiableList(m_materials);
    }

    /** Evaluate the 'visible' expression, set <code>m_visible</code> accordingly. */
    void checkVisibility(Odb3DProcessor s) throws ODBException {
        // An empty expression leaves m_visible unchanged and skips the processor entirely, logging
        // included.
        if (!m_visibleExpr.isEmpty()) { // optimization: visibility by default
            s.setOdbEntry(this);
            try {
                m_visible = s.evalVisible(m_visibleExpr);
                // For a false result the log line reads, for example, 'door: hidden (expr -->
                // false)', and a true result prints 'not hidden'.
                PrintWriter logWriter = s.getLogWriter();
                if (logWriter != null) {
                    logWriter.printf("%s: %shidden (%s --> %s)", m_objName, m_visible ? "not " : "", m_visibleExpr, m_visible);
                    logWriter.println();
                }
            }
            catch (RpnException e) {
                // Only RpnException is wrapped, with the block ORI and the expression name
                // 'visible'.
                throw new ODBException(e, "ODB block %s: evaluation of '%s' expression failed", s.getOdbBlockORI(), "visible");
            }
            finally {
                // Cleared even on failure, so the processor never keeps pointing at an entry that
                // is no longer being evaluated.
                s.setOdbEntry(null);
            }
        }
    }

    /** Evaluate all expressions (maybe possibly executing code, creating an object, etc.). */
    void evalExpressions(Odb3DProcessor s) throws ODBException {
        s.setOdbEntry(this);
        // Records the expression being evaluated so the ODBException message names the one that
        // failed; each assignment comes before its call.
        String stage = "";
        try {
            stage = "mat";
            // Materials are evaluated before 'ctor', so getMaterial already returns them while the
            // constructor expression runs.
            Algorithm.gCopy(m_materials, s.evalMat(m_matExpr));
            stage = "ctor";
            s.evalCtor(m_ctorExpr); // entry type

            // evalCtor is expected to set the entry type on the registered entry through
            // setEntryType; if the type is still Unknown, no object was made and the block fails.
            if (m_entryType == EntryType.Unknown) {
                throw new ODBException("ODB block %s: 'ctor' expression does not create an object", s.getOdbBlockORI());
            }

            stage = "x_rot";
            // Rotation expressions are taken in degrees and converted, so 90 becomes about 1.5708
            // radians; the offsets below are passed unconverted.
            double x_rot = Math.toRadians(s.evalGeo(m_xRotExpr));
            stage = "y_rot";
            double y_rot = Math.toRadians(s.evalGeo(m_yRotExpr));
            stage = "z_rot";
            double z_rot = Math.toRadians(s.evalGeo(m_zRotExpr));
            // Rotation is handed over before position, and both only after 'ctor' has succeeded.
            s.setRotation(new Vector3(x_rot, y_rot, z_rot));
            stage = "x_offs";
            double x_offs = s.evalGeo(m_xOffsExpr);
            stage = "y_offs";
            double y_offs = s.evalGeo(m_yOffsExpr);
            stage = "z_offs";
            double z_offs = s.evalGeo(m_zOffsExpr);
            s.setPosition(new Vector3(x_offs, y_offs, z_offs));
            
            stage = "attrib"; // after 'ctor' to override its attributes
            s.evalAttr(m_attrExpr);

            // An empty material list sends nothing. A non-empty one goes to the builtin or class
            // setter by entry type and is not forwarded for Odb entries.
            if (!m_materials.isEmpty()) {
                if (m_entryType == EntryType.Builtin) {
                    s.setBuiltinMaterial(m_materials);
                }
                else if (m_entryType == EntryType.Class) {
                    s.setClassMaterials(m_materials);
                }
                // else: EntryType.Odb => nothing to do
            }

            // The raw 'mat' expression string, not its evaluated value, is passed as the layer,
            // even when the material list is empty.
            s.setLayer(m_matExpr);
        }
        catch (RpnException e) {
            // An RpnException at any stage is reported with the stage name, for example 'y_offs'
            // when the second offset expression fails.
            throw new ODBException(e, "ODB block %s: evaluation of '%s' expression failed", s.getOdbBlockORI(), stage);
        }
        finally {
            s.setOdbEntry(null);
        }
    }
}
