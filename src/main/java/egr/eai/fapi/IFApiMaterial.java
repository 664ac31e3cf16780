package egr.eai.fapi;

/**
 * Interface for object material.
 * This is subinterface of interface {@link IFApiShell}.
 */
public interface IFApiMaterial
{
	/**
	 * Set object's material.
	 * (Notice space is necessary delimiter in material name...)
	 *
	 * @param name Full name of material (including subclass)
	 *        or just name of material (for complete list of possible names
	 *        see Fusion III's or Emet's file "typemats.txt").
	 */
	void setMaterial(String name);
}
