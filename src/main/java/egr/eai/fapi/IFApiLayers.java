package egr.eai.fapi;

import egr.eai.exceptions.EAIException;

/**
 * Interface for layer control.
 * This is subinterface of {@link IFApiShell} interface.
 */
public interface IFApiLayers
{
	/**
	 * Get last layer id.
	 */
	public int getLastLayerId() throws EAIException;

	/**
	 * Get name of a layer.
	 *
	 * @param id Layer id.
	 */
	public String getLayerName(int id) throws EAIException;

	/**
	 * Get layer flags.
	 * This function returns current information for specified layer.
	 * For compatibility with Fusion II, property values contain several
	 * combinations of other properties (e.g. invisible implies locked
	 * etc). User may refer to enum {@link LayerFlag} to decode flags.
	 *
	 * @param id Layer id.
	 * @return Int Bits set identify layer flags.
	 */
	public int getLayerFlags(int id) throws EAIException;

	/**
	 * Set layer information.
	 * This function sets supported information for specified layer.
	 * flags can be composed from individual bits. If they are wrongly
	 * combined the behavior is undefined (may vary upon softwara too).
	 * Templates for moving objects are created implicitly.
	 * In Fusion II application processes on its own modes like:
	 *   hide all, show all, hide all and unlock, show all and lock,
	 *   invert show all, and invert show all and lock.
	 * Emet offers those functions with direct access to individual layers.
	 *
	 * @param id Layer id.
	 * @param flags Bits set identify layer flags (see {@link #getLayerFlags(int)}).
	 */
	public void setLayerFlags(int id, int flags) throws EAIException;

}
