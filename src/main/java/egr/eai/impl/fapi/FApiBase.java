package egr.eai.impl.fapi;

import egr.eai.fapi.IFApiBase;
import egr.eai.fapi.IFApiControl;
import egr.eai.fapi.IFApiConvert;
import egr.eai.fapi.IFApiCoordinates;
import egr.eai.fapi.IFApiCreate;
import egr.eai.fapi.IFApiCutBuffer;
import egr.eai.fapi.IFApiDatabase;
import egr.eai.fapi.IFApiDestroy;
import egr.eai.fapi.IFApiEval;
import egr.eai.fapi.IFApiFeedback2D;
import egr.eai.fapi.IFApiHistory;
import egr.eai.fapi.IFApiLayers;
import egr.eai.fapi.IFApiManip;
import egr.eai.fapi.IFApiManipParams2D;
import egr.eai.fapi.IFApiPick;
import egr.eai.fapi.IFApiPick2D;
import egr.eai.fapi.IFApiScene;
import egr.eai.fapi.IFApiSelect;
import egr.eai.fapi.IFApiSettings;
import egr.eai.fapi.IFApiTests;
import egr.eai.fapi.IFApiView;
import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.eai.util.Logger;
import egr.generic.NullArgumentException;

import java.nio.charset.Charset;

/**
 * Common base for all FApi objects. For use by the implementation's classes only.
 */
abstract class FApiBase implements IFApiBase, IFApiView, IFApiScene, IFApiDatabase, IFApiTests, IFApiCreate, IFApiDestroy, IFApiEval, IFApiSelect,
	IFApiManip, IFApiHistory, IFApiCutBuffer, IFApiConvert, IFApiSettings, IFApiManipParams2D, IFApiFeedback2D, IFApiPick2D, IFApiCoordinates, IFApiLayers, IFApiControl, IFApiPick
{
	//========================================================================================================================
	// CONSTANTS
	//========================================================================================================================
	
	static final int F_PM2D_PLANNING_AREA = 0; /**< Planning area rect. Data: float -  half-edge used to calculate the rectangle: left = -HalfPlanningEdge; bottom = -
HalfPlanningEdge; right = HalfPlanningEdge; top = HalfPlanningEdge; */
	static final int F_PM2D_GRID_ON = 1; /**< Is Grid visible. Data: bool ("bBool" is used) */
	static final int F_PM2D_GRID_SPACING = 2; /**< Grid spacing. Data: float - length of the grid cell’s edge. */
	static final int F_PM2D_GRID_SNAP_ON = 3; /**< Is Grid snap on. Data: bool ("bBool" is used). */
	static final int F_PM2D_GRID_SNAP_SPACING = 4; /**< Grid snap spacing. Data: float - distance between neighbour virtual grid snap points. */
	static final int F_PM2D_GRID_SNAP_ORIGIN = 5; /**< Location of the virtual grid snap origin. Data: plane3 - point. */
	static final int F_PM2D_GRID_SNAP_ANGLE = 6; /**< Rotation angle of virtual grid snap. Data: float - angle in degrees. */
	static final int F_PM2D_USER_COORDS = 7; /**< User coordinates. Data: float[9]. Encoded in a row-major format: v0x, v0y, v1x, v1y, etc. */
	static final int F_PM2D_OBJ_SNAP_ON = 8; /**< Is object snap on. Data: bool ("bBool" is used). */
	static final int F_PM2D_OBJ_SNAP_MODES = 9; /**< Current object snap modes bitfield. Data: ulong - bitfield. */
	static final int F_PM2D_CROSSHAIR_SIZE = 10; /**< Size of manipulator crosshair. Data: float. */
	static final int F_PM2D_SNAP_RADIUS = 11; /**< Snap radius/range in viewport pixels. Data: float. */
	static final int F_PM2D_PICK_RADIUS = 12; /**< Pick radius/range in viewport pixels. Data: float. */
	static final int F_PM2D_ORTHO = 13; /**< Ortho mode on. Data: bool ("bBool" is used) */
	static final int F_PM2D_WALL_PARAMS = 14; /**< Wall params. Data: text: "height thickness perimeter_grid" for new walls during manipulation. */
	static final int F_PM2D_DIMENSIONING_PARAMS = 15; /**< Dimensioning params. Data: text: "width height depthInWall" for new windows and doors during manipulation. */
	static final int F_PM2D_CAMERA_ZOOM_PARAMS = 16; /**< Camera zoom parameters. Data: float[2]. First value specifies the zoom factor. Second
		   * value specifies the zoom out border percentage. A typical value might be (0.9900000095, 0.6000000238). */
	static final int F_PM2D_XSNAP_PARAMS = 17; /**< Snap and Extended params. Data: text: "gsnap gspace osnap mask buf" for new walls during
		   * manipulation. */
	static final int F_PM2D_DIMENSIONING2_PARAMS = 18; /**< Dimensioning state. Data: int F_PM2DManipDimensioningState. */
	static final int F_PM2D_REG_POLYGON_PARAMS = 19; /**< Regular polygon params. Data: text. */
	static final int F_PM2D_CIRCULAR_WALL_PARAMS = 20; /**< Circular wall params. Data: text. */
	static final int F_PM2D_MOVE_PARAM = 21; /**< Move manipulation state export and import. Data: int F_PM2DManipMoveState. */
	static final int F_PM2D_USER_COORDS_ON = 22; /**< Whether user's 2D coordinate system is in use. Data: bool. */
	/**
	 * Ids from 1000 upward are results read back after a manipulation, kept apart from the
	 * settings ids 0 to 22. New settings ids must stay below 1000 so the two ranges never collide.
	 */
	static final int F_PM2D_RET_DIMENSIONING_ANGLE = 1000; /**< Result of the Angle Dimension manipulation. Data: float. */
	static final int F_PM2D_RET_SNAP_ANGLE = 1001; /**< Only used for Orthography algorithm. Data: float. Result from last snapping or modified snapping
		   * result. */
	static final int F_PM2D_RET_SNAP_PRIMITIVE = 1002; /**< Whether the last snapping was terminated because one IntPrimitive was found. Data: id: if this
		   * is valid and it represents wall, then the parameters may differ from default wall parameters. */
	static final int F_PM2D_RET_SNAP_INFO = 1003; /**< Extended info encoded as a character string. Data: text. */
	static final int F_PM2D_RET_ITEMPLATE_STATE = 1004; /**< The state of iTemplate manipulation. Data: float[7]. Layout: lock object, pos x, pos y, pos z,
		   * size x, size y, size z. */

	//========================================================================================================================
	// PRIVATE MEMBERS
	//========================================================================================================================	
	
	private final ISession m_session;
	/**
	 * This single charset is used in both directions of the byte/string conversions below.
	 * Encoding and decoding with different charsets would garble any non-ASCII text.
	 */
	private final Charset m_fapiEnc;
	
	//========================================================================================================================
	// CONSTRUCTOR
	//========================================================================================================================
	
	protected FApiBase(ISession session, Charset fapiEnc) {
		// Both arguments are checked before either field is assigned. Because the fields are
		// final, getSession() and getFApiEncoding() can never return null afterwards.
		if (session == null) throw new NullArgumentException("session");
		if (fapiEnc == null) throw new NullArgumentException("fapiEnc");
		
		m_session = session;
		m_fapiEnc = fapiEnc;
	}
	
	//========================================================================================================================
	// PROTECTED METHODS
	//========================================================================================================================
	
	/** Gets the session.
	 * @return the session/connection
	 */
	protected final ISession getSession() {
		return m_session;
	}
	
	/** Gets the default logger.
	 * @return the default logger instance
	 */
	protected final ILogger log() {
		// The logger is looked up on every call from the session and the current facility value
		// rather than cached. It therefore follows any change in what LOG_FACILITY.get() returns.
		return Logger.get(getSession(), LOG_FACILITY.get());
	}
	
	/**
	 * This is the same charset the conversion helpers use. Subclasses encoding text themselves
	 * should use it to stay consistent.
	 */
	protected final Charset getFApiEncoding() {
		return m_fapiEnc;
	}
	
	/**
	 * Null passes through as null, so callers may forward optional text unchanged.
	 * String.getBytes(Charset) replaces characters the FApi encoding cannot map with that
	 * charset's replacement bytes and does not throw. Such text may therefore not read back
	 * unchanged through fromLocal8Bit.
	 */
	protected final byte[] toLocal8Bit(String str) {
		return str == null ? null : str.getBytes(m_fapiEnc);
	}
	
	/**
	 * Null maps to "", not null, unlike toLocal8Bit. So a null array and an empty one both come
	 * back as "", and a null string sent through toLocal8Bit and back returns as "". Callers that
	 * must tell them apart have to check the array before calling.
	 */
	protected final String fromLocal8Bit(byte[] arr) {
		return arr == null ? "" : new String(arr, m_fapiEnc);
	}
}
