package egr.eai.fapi;

import egr.eai.types.VectorXZ;

import java.util.List;

/**
 * Interface for 2D picking.
 * This interface is not intended to be used directly,
 * but rather to be used via derived interfaces.
 * This interface serves only for extension purposes.
 * Using classes should use {@link IFApiScene} instead.
 */
public interface IFApiPick2D
{
	/**
	 * Find topmost object under position specified by vector.
	 *
	 * @param center Center of picking circle.
	 * @return String Pair (string primitive id, vector 2D position).
	 */
	String pickObject(VectorXZ center);

	/**
	 * Find objects under specified view coordinates.
	 *
	 * @param bottomLeft Bottom left picking corner.
	 * @param topRight Top right picking corner.
	 * @param elements Element types bitset (see {@link NCB_SC}).
	 * @return List<?String> Objects in box...
	 */
	List<String> pickObjects(VectorXZ bottomLeft, VectorXZ topRight, int elements);
    
}
