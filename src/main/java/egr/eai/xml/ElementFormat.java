package egr.eai.xml;

/**
 * IXMLWriter.write(Node) always writes DOM elements as Inline.
 */
public enum ElementFormat
{
	/**
	 * The element will be written as a single line, this means it one can not
	 * write any leading spaces around this element to ensure the element
	 * remains on a single line.
	 */
	Inline,

	/**
	 * The element should be written as a single line, but it does not have to
	 * be.
	 */
	SingleLine,

	/** The element should be written as multiple lines. */
	MultiLine
}
