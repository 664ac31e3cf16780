/*
 * Parses slash-separated paths into element steps and an optional trailing attribute, then walks a
 * DOM tree from a given root along them to read or write one string value. A Path is built only by
 * parsePath and cannot change afterwards. get and set both step through the first child element of
 * each name via getChild: get returns null at the first missing step, while set creates the
 * missing step and appends it. The instance keeps no state, so one object can serve any number of
 * trees.
 */
package egr.eai.util.xml;

import egr.generic.Immutable;
import egr.generic.ImmutableList;

import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads and writes single values of the application specific data of a project, basket or item
 * through paths relative to the application's data element.
 * <p>
 * A path is a list of element names separated by '/', optionally ending with an attribute as
 * '@' and a name, such as {@code "view/camera/@mode"}, or an attribute alone such as
 * {@code "@mode"}. Each element step stands for the first child element of that name. The value of
 * an attribute path is the attribute's value, the value of an element path is the element's text.
 */
public final class AppDataAccess
{
	/**
	 * A parsed path.
	 */
	public static final class Path
	{
		/**
		 * The element names in path order; empty for a path that is only an attribute.
		 */
		private final ImmutableList<String> m_elements;
		/**
		 * The attribute name, or null when the path ends at an element.
		 */
		private final String m_attribute;

		private Path(List<String> elements, String attribute)
		{
			m_elements = Immutable.copy(elements);
			m_attribute = attribute;
		}

		@Override
		public String toString()
		{
			final String elements = String.join("/", m_elements);
			if (m_attribute == null)
				return elements;
			// An attribute-only path prints as "@mode" and otherwise as "view/camera/@mode", the
			// same form that parsePath reads.
			return elements.isEmpty() ? "@" + m_attribute : elements + "/@" + m_attribute;
		}
	}

	/**
	 * Parses a path that fills the whole string.
	 */
	public Path parsePath(String str) throws ParseException
	{
		final CharacterIterator it = new StringCharacterIterator(str);
		final Path path = parsePath(it);
		// Without this check, text left after the path would be ignored; the index reported is
		// where the path parse stopped.
		if (it.current() != CharacterIterator.DONE)
			throw new ParseException("end of path expected", it.getIndex());
		return path;
	}

	/**
	 * Parses a path and leaves the iterator on the first character that is not part of it.
	 */
	public Path parsePath(CharacterIterator it) throws ParseException
	{
		final List<String> elements = new ArrayList<>();
		// Each round reads one name; after an element name a '/' continues the loop and anything
		// else ends the path there. Tracing "view/camera/@mode": "view" and "camera" are added,
		// then '@' reads "mode" as the attribute and returns at once, so an attribute always ends
		// the path.
		for (;;) {
			if (it.current() == '@') {
				it.next();
				return new Path(elements, XMLNames.parseNCName(it));
			}
			elements.add(XMLNames.parseNCName(it));
			if (it.current() != '/')
				return new Path(elements, null);
			it.next();
		}
	}

	/**
	 * Returns the value at the path below root, or null if there is none.
	 */
	public String get(Element root, Path path)
	{
		Element element = root;
		for (String name : path.m_elements) {
			element = getChild(element, name);
			if (element == null)
				return null;
		}
		// An element path yields getTextContent, which concatenates all descendant text, not only
		// the element's direct text children.
		if (path.m_attribute == null)
			return element.getTextContent();
		// hasAttribute is checked because DOM getAttribute returns an empty string for a missing
		// attribute, which would hide the difference between absent and empty.
		return element.hasAttribute(path.m_attribute) ? element.getAttribute(path.m_attribute) : null;
	}

	/**
	 * Sets the value at the path below root, creating the elements of the path that are missing.
	 */
	public void set(Element root, Path path, String value)
	{
		Element element = root;
		for (String name : path.m_elements) {
			Element child = getChild(element, name);
			// A missing step is created in the root's document and appended after the existing
			// children, so later reads through getChild find it.
			if (child == null) {
				child = element.getOwnerDocument().createElement(name);
				element.appendChild(child);
			}
			element = child;
		}
		// setTextContent replaces all children of the element, child elements included, with a
		// single text node.
		if (path.m_attribute == null)
			element.setTextContent(value);
		else
			element.setAttribute(path.m_attribute, value);
	}

	private static Element getChild(Element parent, String name)
	{
		// Only direct children are searched, and text, comment and other non-element nodes are
		// skipped; names are compared with the full tag name, so a prefixed name must be given
		// with its prefix.
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element element && element.getTagName().equals(name))
				return element;
		}
		return null;
	}
}
