package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.impl.product.gldf.model.types.XMLDoubleElement;
import egr.eai.ofml.OFMLObjectIteratorException;
import egr.generic.Util;

import java.io.IOException;

/**
 * The tag is "LuminaireMaintenanceFactor", not the class name. CieLuminaireMaintenanceFactors uses
 * the same literal for its entries. The element holds a double value plus the years and
 * roomCondition attributes.
 */
public final class CieLuminaireMaintenanceFactor extends XMLDoubleElement {

	/* The name of the XML tag that corresponds to this element. */
	public static final String TAG_NAME = "LuminaireMaintenanceFactor";
	
	/* The values of the attributes of this element. */
	private int m_years;
	/**
	 * Set by decodeData or readAttributes, and written back unchanged by writeAttributes.
	 */
	private RoomCondition m_roomCondition;
	
	/**
	 * Decodes the data and store it in this element.
	 *
	 * @param decoder The data decoder for the OFML file.
	 * @throws OFMLObjectIteratorException 
	 */
	public void decodeData(Decoder decoder) throws OFMLObjectIteratorException {
		/* Extract the attributes. */
		m_years = decoder.nextInt("years", 0);
		// The decoder is read in a fixed order: years, then roomCondition, then the double value.
		// Reordering these calls would shift every field.
		m_roomCondition = decoder.nextValue("roomCondition", RoomCondition::decode);
		
		/* Extract the value. */
		super.decodeData(decoder);
	}
	
	/**
	 * Overridden because this element has attributes.
	 *
	 * @return Always false.
	 */
	protected boolean hasSimpleType() { return false; }
	
	/**
	 * Reads the attributes of this element in the XML document.
	 *
	 * @param reader The reader for this XML document.
	 * @throws XMLSchemaException 
	 */
	protected void readAttributes(GLDFReader reader) throws XMLSchemaException {
		super.readAttributes(reader);
		
		/* Obtain the attributes. */
		m_years = reader.getIntAttribute("years", 0);
		// RoomCondition.decode throws IllegalArgumentException for anything other than the four
		// XML strings. For example, "VeryClean" is rejected; only "Very Clean" matches.
		m_roomCondition = reader.getAttribute("roomCondition", RoomCondition::decode);
	}

	/**
	 * Writes the attributes of this XML element.
	 *
	 * @param writer The writer for this XML document.
	 * @throws IOException 
	 */
	protected void writeAttributes(GLDFWriter writer) throws IOException {
		super.writeAttributes(writer);
		
		/* Write the attributes. */
		writer.writeAttribute("years", m_years);
		// Attributes are written in the same order that readAttributes reads them.
		writer.writeAttribute("roomCondition", m_roomCondition);
	}
	
	/**
	 * It contains the possible values for the room condition.
	 * The values are indexed by a hash to provide a fast way to obtain the corresponding enumerated type from the XML string.
	 */
	public enum RoomCondition {
		
		/* The possible values for a room condition and their XML representation/string. */
		VeryClean("Very Clean"),
		Clean("Clean"),
		Normal("Normal"),
		Dirty("Dirty");
		
		/* The data that is necessary to effectively obtain an enumerated room condition from the XML string representing it. */
		private final String m_str;											/* The XML string of this value. */
		/**
		 * This must stay declared before s_xmlToEnumHash. Static fields are initialised in textual
		 * order, and the hash index is built from this array.
		 */
		private static final RoomCondition[] s_values = values();			/* The possible values. */
		/**
		 * Built once when the class loads. Its entries are indexes into s_values.
		 */
		private static final short[] s_xmlToEnumHash = Util.gMakeHashIndex(	/* The hash that maps values to their index in the enumerated. */
				s_values,
				RoomCondition::toString, RoomCondition::stringEquals);
		
		/**
		 * The private constructor.
		 *
		 * @param str The string representation of a given enumerated value.
		 */
		private RoomCondition(String str) { m_str = str; }
		
		/**
		 * It returns the string representation of the enumerated value it is called on.
		 *
		 * @return The string representation of the enumerated value it is called on.
		 */
		public String toString() { return m_str; }
		
		/**
		 * It decodes a given string into the corresponding room condition.
		 *
		 * @param str The string to decode.
		 * @return The corresponding decoded room condition.
		 * @throws IllegalArgumentException If the given string cannot be mapped to a room condition.
		 */
		public static RoomCondition decode(String str) throws IllegalArgumentException {
			/* Find the hash value for this room condition. */
			final int hash = Util.gHashLookup(
					RoomCondition.s_xmlToEnumHash,
					str,
					RoomCondition.s_values,
					RoomCondition::stringEquals);
			// A negative result means the string matched no XML name. Lookup goes through m_str,
			// so the Java constant names are not accepted.
			if(hash < 0) throw new IllegalArgumentException();
			
			/* Return the enumerated mapping. */
			return RoomCondition.s_values[RoomCondition.s_xmlToEnumHash[hash]];
		}
		
		/**
		 * It's used to map a room condition into a hash key.
		 *
		 * @param str The string converted into a room condition key.
		 * @return Whether or not the string is the key that corresponds to the room condition to be mapped.
		 */
		private boolean stringEquals(String str) { return m_str.equals(str); }
	}
}
