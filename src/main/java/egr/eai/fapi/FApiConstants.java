package egr.eai.fapi;

/**
 * Global constants.
 */
public final class FApiConstants
{
    /** No error. */
    public static final int F_GOOD = 0;

    /**
     * Requested an action on an invalid class.
     */
    public static final int F_INVALID_CLASS = 1;

    /**
     * Requested an action on an invalid object (ID?).
     */
    public static final int F_INVALID_OBJECT = 2;

    /**
     * Requested an modification of an invalid material spec.
     */
    public static final int F_INVALID_MATERIAL = 3;

    /** Notification ("No object selected"). */
    public static final int F_NOTHING_TO_DO = 4;

    /** Notification. */
    public static final int F_NOTHING_TO_UNDO = 5;

    /** Notification. */
    public static final int F_NOTHING_TO_PASTE = 6;

    /** Error. */
    public static final int F_ENVIRONMENT = 7;

    /** Error. */
    public static final int F_FILE_READ_ERROR = 8;

    /** Error. */
    public static final int F_FILE_WRITE_ERROR = 9;

    /** Error. */
    public static final int F_EVAL_ERROR = 10;

    /** Notification. */
    public static final int F_INVALID_MANIPULATION_AXIS = 11;

    /** Notification. */
    public static final int F_INVALID_MANIPULATION_MODE = 12;

    /** Notification. */
    public static final int F_NO_OBJECTS_SELECTED = 13;

    /** Notification. */
    public static final int F_ONE_OBJECT_MUST_BE_SELECTED = 14;

    /**
     * The operation cannot be applied to the <i>root</i> instance.
     */
    public static final int F_NOT_APPLICABLE_TO_ROOT = 15;

    /** Notification. */
    public static final int F_BAD_SETUP = 16;

    /** Error. */
    public static final int F_LIBRARY_ERROR = 17;

    /** Notification. */
    public static final int F_BAD_CHECK_STRING = 18;

    /** Error. */
    public static final int F_INIT_TWICE = 19;

    /** Error. */
    public static final int F_INVALID_CONVERTER = 20;

    /** Error. */
    public static final int F_NO_CONVERTER = 21;

    /** Error. */
    public static final int F_INVALID_CAT = 22;

    /** Error. */
    public static final int F_BAD_VERSION = 23;

    /** Error. */
    public static final int F_BAD_FORMAT = 24;

    /** Error. */
    public static final int F_READ_SCENE = 25;

    /** Error. */
    public static final int F_RECOVER = 26;

    /** Notification. */
    public static final int F_NOT_RECOVERABLE = 27;

    /** Error. */
    public static final int F_INV_MATERIAL = 28;

    /** Error. */
    public static final int F_INV_2D_GEO = 29;

    /** Error. */
    public static final int F_INV_3D_GEO = 30;

    /** Error. */
    public static final int F_INV_ODB_DATA = 31;

    /** Error. */
    public static final int F_CONVERT_FAILED = 32;

    /**
     * Manipulation mode: unspecified.
     */
    public static final int F_NO_MANIP_MODE = -1;

    /**
     * Manipulation mode: Classic.
     */
    public static final int F_CLASSIC_MANIP_MODE = 0;

    /**
     * Manipulation mode: Dual.
     */
    public static final int F_DUAL_MANIP_MODE = 1;

    /**
     * Manipulation mode: 2D.
     */
    public static final int F_2D_MANIP_MODE = 2;

    // Integer constants used to specify a 3D manipulation mode.

    /**
     * Default Classic mode.
     */
    public static final int MAN_CLASSIC = 0x00000000;

    /**
     * Classic mode with small map (small map == navigation cube).
     */
    public static final int MAN_CLASSICSM = 0x00000002;

    /**
     * DualCamera mode.
     */
    public static final int MAN_DUALCAM = 0x00010000;

    /**
     * Dual Object Ball mode.
     */
    public static final int MAN_DUALOBJ = 0x00010100;

    /**
     * Dual Walkthrough mode.
     */
    public static final int MAN_DUALWALK = 0x00010200;

    /**
     * Dual Inspector mode.
     */
    public static final int MAN_DUALINSP = 0x00010400;

    /**
     * Dual Around mode.
     */
    public static final int MAN_DUALAROUND = 0x00010800;

    /**
     * 2D mode.
     */
    public static final int MAN_2D = 0x00020000;

    /**
     * Classic mode (with small map) plus possibility to use mouse events and keys as shortcuts.
     */
    public static final int MAN_CLASSIC_EVENT = 0x00000008;

    // The following constants are useful to process key events sent from a
    // DualViewManipulator.

    /** Shift key bit. */
    public static final int MOD_SHIFT_BIT = 0x00000001;

    /** Ctrl key bit. */
    public static final int MOD_CTRL_BIT = 0x00000002;

    /** Alt key bit. */
    public static final int MOD_ALT_BIT = 0x00000004;

    /** Double click. */
    public static final int MOD_DOUBLE_BIT = 0x00000008;

    /**
     * Button constants mask (hex 700).
     */
    public static final int MOD_BUTTON_MASK = 0x0700;

    /** Left mouse button bit. */
    public static final int MOD_LEFT_BUTTON_BIT = 0x0100;

    /** Middle mouse button bit. */
    public static final int MOD_MIDDLE_BUTTON_BIT = 0x0200;

    /** Right mouse button bit. */
    public static final int MOD_RIGHT_BUTTON_BIT = 0x0400;

    /**
     * Event type constants mask (hex F0000).
     */
    public static final int MOD_EVENT_TYPE_MASK = 0x000F0000;

    /** Mouse pressed. */
    public static final int MOD_MOUSE_PRESSED = 0x00010000;

    /** Mouse released. */
    public static final int MOD_MOUSE_RELEASED = 0x00020000;

    /** Mouse dragged. */
    public static final int MOD_MOUSE_DRAGGED = 0x00030000;

    /** Mouse moved. */
    public static final int MOD_MOUSE_MOVED = 0x00040000;

    /**
     * OPL message level 0.
     */
    public static final int F_OPL_0 = 0;

    /**
     * General message.
     */
    public static final int F_OPL_MESSAGE = 1;

    /**
     * Unknown use; equivalent to {@link #F_OPL_MESSAGE}.
     */
    public static final int F_OPL_2 = 2;

    /**
     * Warning.
     */
    public static final int F_OPL_WARNING = 3;

    /**
     * Error.
     */
    public static final int F_OPL_ERROR = 4;

    /**
     * Error causing immediate abortion of the task.
     */
    public static final int F_OPL_FATAL = 5;

    /**
     * Unknown use, equivalent to {@link #F_OPL_ERROR}.
     */
    public static final int F_OPL_SPECIAL = 6;

    /**
     * Write to a log file.
     */
    public static final int F_OPL_LOG0 = 7;

    /**
     * Mark that input of coordinates or any other input is finished.
     */
    public static final int FDB2D_NONE = 0x00000000;

    /** 1 coordinate. */
    public static final int FDB2D_SELECT = 0x00200001;

    /** 1 coordinate. */
    public static final int FDB2D_POINT = 0x00100002;

    /** 1 coordinate. */
    public static final int FDB2D_POINT_ORTHO = 0x01100002;

    /** 1 coordinate. */
    public static final int FDB2D_DIRECTION = 0x01110003;

    /** 2 coordinates. */
    public static final int FDB2D_AREA = 0x00110004;

    /** 2 coordinates. */
    public static final int FDB2D_ZOOM_WINDOW_CORNER = 0x00110005;

    /** 2 coordinates. */
    public static final int FDB2D_ZOOM_WINDOW_CENTER = 0x00110006;

    /**
     * Canned value.
     */
    public static final int FDB2D_SIMPLE = 0x00000007;

    /** 2 coordinates. */
    public static final int FDB2D_MOVE = 0x01130008;

    /** 3 coordinates. */
    public static final int FDB2D_ROTATE = 0x01170009;

    /** 2 coordinates. */
    public static final int FDB2D_WALL = 0x0111000A;

    /** 1 coordinate. */
    public static final int FDB2D_INSERT_POSITION = 0x0012000B;

    /** 2 coordinates. */
    public static final int FDB2D_INSERT_REF_ANGLE = 0x0113000C;

    /** 3 coordinates. */
    public static final int FDB2D_INSERT_ROT_ANGLE = 0x0117000D;

    /** 1 coordinate. */
    public static final int FDB2D_DIMENSIONING = 0x0013000E;

    /** 1 coordinate. */
    public static final int FDB2D_CAMERA_REFPOINT = 0x0115000F;

    /** 2 coordinates. */
    public static final int FDB2D_CAMERA_ZOOM = 0x00150010;

    /** 2 coordinates. */
    public static final int FDB2D_WINDOW = 0x00150011;

    /** 8 coordinates. */
    public static final int FDB2D_POLYGON = 0x01190012;

    /** 1 coordinate. */
    public static final int FDB2D_CIRCLE1 = 0x01110013;

    /** 2 coordinates. */
    public static final int FDB2D_CIRCLE2 = 0x01110014;

    /** 1 coordinate. */
    public static final int FDB2D_ELLIPSE1 = 0x01150015;

    /** 2 coordinates. */
    public static final int FDB2D_ELLIPSE2 = 0x01150016;

    /** 8 coordinates. */
    public static final int FDB2D_LINE_STRIP = 0x01180017;

    /** 8 coordinates. */
    public static final int FDB2D_LINE_LOOP = 0x01180018;

    /** 2 coordinates. */
    public static final int FDB2D_DIMENSIONING2 = 0x00130019;

    /** 2 coordinates. */
    public static final int FDB2D_ARC1 = 0x011C001A;

    /** 2 coordinates. */
    public static final int FDB2D_ARC2 = 0x0118001B;

    /** 1 coordinate. */
    public static final int FDB2D_REG_POLYGON = 0x0115001C;

    /** 3 coordinates. */
    public static final int FDB2D_CIRCULAR_WALL = 0x0015001D;

    /** 2 coordinates. */
    public static final int FDB2D_DUMMIE_MOVE = 0x0113001E;

    /** 1 coordinate. */
    public static final int FDB2D_POINT2 = 0x0012001F;

    /** 1 coordinate. */
    public static final int FDB2D_RECT_POSITION = 0x00100020;

    /** 1 coordinate. */
    public static final int FDB2D_RECT_ROT_ANGLE = 0x01100021;

    /** 2 coordinates. */
    public static final int FDB2D_RECT_SIZE = 0x00100022;

    /** Canned value. */
    public static final int FDB2D_SHAPE_SET = 0x001A0023;

    /** Specifies use of parameters associated with a 2D input callback invocation. */
    public static final int FDB2D_PARAM_MASK = 0x000F0000;

    /**
     * Parameters include the previous point.
     */
    public static final int FDB2D_PARAM_PREV_POINT = 0x10000;

    /**
     * Parameters include the selected OIDs before this input activity.
     */
    public static final int FDB2D_PARAM_OBJ_LIST = 0x20000;

    /**
     * Parameters include the flag {@link #XSNAP_TO_OBJ_ANGLE} in case a reference angle was snapped using
     * the XPoint landscape.
     */
    public static final int FDB2D_PARAM_REF_ANGLE = 0x40000;

    /**
     * Parameters include some points from an XPoint landscape interaction activity.
     */
    public static final int FDB2D_PARAM_POINT_LIST = 0x80000;

    /**
     * Mask for the result code of a 2D input callback.
     */
    public static final int FDB2D_RESULT_MASK = 0x00300000;

    /** Unknown result. */
    public static final int FDB2D_RESULT_NONE = 0x00000000;

    /** 1 result point. */
    public static final int FDB2D_RESULT_POINT = 0x00100000;

    /**
     * The result is a selected object.
     */
    public static final int FDB2D_RESULT_SEL_OBJECT = 0x00200000;

    /**
     * In case this value is passed to a result, it indicates that the current interactor is in Ortho mode. In
     * this case, the caller may interpret the subsequently passed coordinates accordingly.
     */
    public static final int FDB2D_ORTHO = 0x01000000;

    /**
     * 2D highlight mode: no highlighting.
     */
    public static final int HLM2D_NO_HIGHLIGHT = 0;

    /** Highlight selected objects. */
    public static final int HLM2D_HIGHLIGHT_SELECTED = 1;

    /** Highlight a single object. */
    public static final int HLM2D_HIGHLIGHT_SINGLE = 2;

    /** Highlight multiple objects. */
    public static final int HLM2D_HIGHLIGHT_MULTI = 3;

    /**
     * Bit is set, if layer is in use, and not set if not.
     */
    public static final int LAYER_IN_USE = 1;

    /**
     * Bit is set, if objects located in this layer are shadeable.
     */
    public static final int LAYER_SHADEABLE = 2;

    /**
     * Bit is set, if objects located in this layer are printed.
     */
    public static final int LAYER_PRINTABLE = 4;

    /**
     * Bit is set, if objects located in this layer are exported (EGM, VRML).
     */
    public static final int LAYER_EXPORTABLE = 8;

    /**
     * No snapping is required.
     */
    public static final int NO_SNAP = 0;

    /**
     * Snap to the area.
     */
    public static final int SNAP_AREA = 1;

    /**
     * Snap to the line.
     */
    public static final int SNAP_LINE = 2;

    /**
     * Snap to the arc (must not be the arc's center!).
     */
    public static final int SNAP_ARC = 4;

    /**
     * Snap orthogonal on the line.
     */
    public static final int SNAP_ORTHOGONAL = 8;

    /**
     * Snap to the tangent point.
     */
    public static final int SNAP_TANGENT = 16;

    /**
     * Snap on the quadrant point (determined by the cursor position).
     */
    public static final int SNAP_QUADRANT = 32;

    /**
     * Snap to the intersection point, either between the lines/lines or arcs/lines.
     */
    public static final int SNAP_INTERSECTION = 64;

    /**
     * Snap to the linear center.
     */
    public static final int SNAP_LINE_CENTER = 128;

    /**
     * Snap to the arc center.
     */
    public static final int SNAP_ARC_CENTER = 256;

    /**
     * Snap to the vertex.
     */
    public static final int SNAP_VERTEX = 512;

    /**
     * Snap to the grid-point.
     */
    public static final int SNAP_POINT = 1024;

    /**
     * Snap to the previously defined point (usually with grid).
     */
    public static final int SNAP_SNAP_POINT = 2048;

    /**
     * Snap to the object angle.
     */
    public static final int XSNAP_TO_OBJ_ANGLE = 1;

    /**
     * Snap to the FOS attach angles.
     */
    public static final int XSNAP_TO_FOS_ATTACH_ANGLE = 2;

    /**
     * Snap to the object origin.
     */
    public static final int XSNAP_TO_OBJ_ORIGIN = 4;


    private FApiConstants()
    {
        // no-op
    }
}
