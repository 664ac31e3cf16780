package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.impl.product.gldf.model.types.DecodableXMLList;
import egr.eai.impl.product.gldf.model.types.XMLStringElement;

import java.util.function.Supplier;

/**
 * A list of ApprovalMark entries. Each entry holds free text with no validation against a closed
 * set.
 */
public final class ApprovalMarks
extends
DecodableXMLList<ApprovalMarks, ApprovalMarks.ApprovalMark> {
	
	/* The name of the XML tag that corresponds to this element. */
	public static final String TAG_NAME = "ApprovalMarks";

	/**
	 * Returns the name of the XML tag that corresponds with the elements in this list.
	 *
	 * @return The name of the XML tag that corresponds with the elements in this list.
	 */
	protected String getElementTagName() { return "ApprovalMark"; }

	/**
	 * Returns a constructor that instantiate an empty element of this list.
	 *
	 * @return A constructor that instantiate an empty element of this list.
	 */
	protected Supplier<ApprovalMark> getElementConstructor() { return ApprovalMark::new; }
		
	/**
	 * A plain string element. Unlike the enumerated elements in this package, it accepts any
	 * value.
	 */
	public static final class ApprovalMark extends XMLStringElement {

		/* The name of the XML tag that corresponds to this element. */
		public static final String TAG_NAME = "ApprovalMark";
	}
}
