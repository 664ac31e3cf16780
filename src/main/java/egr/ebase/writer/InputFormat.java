package egr.ebase.writer;

/** 
 * Input file format.
 * @see InputDescription
 */
public enum InputFormat {
	/** 
	 * Fixed width format.
	 * The width of the data fields are specified in the schema.
	 */
	FixedWidth,
	/** 
	 * CSV format.
	 */
	CSV,
	/** 
	 * MS CSV format.
	 */
	MS_CSV
}
