package egr.eai.gf;

/**
 * No explicit codes; ordinal() follows declaration order, so reordering changes it.
 */
public enum CursorShape
{
	BlankCursor,    // no cursor is shown
	ArrowCursor,    // default cursor
	MoveCursor,     // moving around
	RotateCursor;   // rotating around reference point
};
