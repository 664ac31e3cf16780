package egr.eai.fapi;

/**
 * Selection mode types.
 */
public enum ModeType
{
	/** Current mode. */
	Current,
	/** 2D mode. */
	X2D,
	/** 3D mode. */
	X3D
}
