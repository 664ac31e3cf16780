package egr.eai.fapi;

import egr.eai.types.VectorXZ;

import java.util.List;

/**
 * Interface for interactive 2D feedback.
 * This interface is not intended to be used directly,
 * but rather to be used via derived interfaces.
 */
public interface IFApiFeedback2D
{
	/**
	 * Set feedback mode.
	 *
	 * @param mode Feedback mode (one of "Dimensioning", "Dimensioning2", "UnrolledWall",
	 *        "RegPolygon", "Move", "ObjectMove", "Ruler", "LinearCopy", "RotationalCopy",
	 *        "OutlineCopy", "MirrorCopy" or "None".
	 * @param point Start point.
	 * @param angle Current rotation angle (if not applicable pass zero).
	 * @param names List of names of primitives referenced in some modes
	 *        (currently relevant only for "MirrrorCopy" mode; can be empty list).
	 */
	void setFeedbackMode(int mode, VectorXZ point, double angle, List<String> names);

	/**
	 * Set list of feedback points.
	 * This is relevant only for actions which paint multiple lines
	 * (for example polylines, outlines, etc...).
	 *
	 * @param points List of feedback points.
	 */
	void setFeedbackPointList(List<VectorXZ> points);

	/**
	 * Set reference point for calculated feedback lines.
	 *
	 * @param point Reference point.
	 */
	void setFeedbackReferencePoint(VectorXZ point);

	/**
	 * Highlight object. This is used to determine contour which player would destroy.
	 * Passing empty (""), you can hide all this lines.
	 * This feature is implemented only for use with Emet, therefore not part of
	 * some general API. However, handling of this function in other hosts is easy.
	 *
	 * @param name Name of object
	 * @param flags Type of highlight
	 */
	void highlightObject(String name, int flags);
    
}
