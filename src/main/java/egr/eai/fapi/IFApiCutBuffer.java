package egr.eai.fapi;

import egr.eai.types.Bounds3;
import egr.eai.types.Vector3;

/**
 * Interface for cutbuffer control.
 * This interface specifies cutbuffer control operations.
 * Using classes should implement it as "final" class.
 * This is subinterface of interface {@link IFApiShell}.
 */
public interface IFApiCutBuffer
{
	/**
	 * Cut selection to cutbuffer.
	 */
	public void cut() throws FApiException, FApiShellException;

	/**
	 * Copy selection to cutbuffer.
	 */
	public void copy() throws FApiException, FApiShellException;

	/**
	 * Paste cutbuffer to current group.
	 *
	 * @param name Name for pasted object
	 *        (pass empty string if name is not significant).
	 * @param pos Position of object's origin.
	 * @param orientation Orientation of object (see {@link
	 *        egr.eai.fapi.IFApiManipParams2D#getDimensioningAngle()}
	 *        for formatting details).
	 * @return String Name of new instance of object.
	 */
	public String paste(String name, Vector3 pos, String orientation) throws FApiException, FApiShellException;

	/**
	 * Check type of data in cutbuffer.
	 * This function checks whether cutbuffer contains 2D or 3D group data.
	 * If cutbuffer is empty or contains some other type of data
	 * then a exception is thrown.
	 *
	 * @return String Type of data (possible values: "2DGROUP" or "3DGROUP").
	 */
	public String getPasteType() throws FApiException, FApiShellException;

	/**
	 * Get bounds of data in cutbuffer.
	 * This value can be used to calculate size of data in cutbuffer.
	 *
	 * @return Bounds3 Maximum bounds of data in cutbuffer.
	 */
	public Bounds3 getPasteBounds() throws FApiException, FApiShellException;

	/**
	 * Calculate twin object.
	 * This function calculates new twin object from scratch
	 * (significant for library objects).
	 *
	 * @param source Name of source object.
	 * @param name Name (id) for twin object
	 *        (pass empty string if name is not significant).
	 * @param pos Position of new object relative to source object
	 *        (pass empty string is parallel position
	 *        is not significant).
	 * @param orientation Orientation of object.
	 * @param material Material for pasted object
	 *        (pass empty string if material is not significant).
	 * @return String Name (id) if new instance of object.
	 */
	public String clone(String source, String name, String pos, Vector3 orientation, String material) throws FApiException, FApiShellException;
    
}
