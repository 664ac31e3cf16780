/*
 * Static helpers for DOM trees: finding or creating a child element keyed by a tag name and one
 * attribute value, reading an attribute with null for absence, and setting or removing an
 * attribute or a child, where a DOMException becomes a false result. The class holds no state and
 * cannot be instantiated.
 */
package egr.eai.util.xml;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Helpers for reading and changing DOM trees, such as the app data of baskets and their items.
 */
public final class DOM
{
	private DOM()
	{
	}

	/**
	 * Returns the first child element of parent with the tag name whose attribute attrName has
	 * the value attrValue, or null if there is none.
	 */
	public static Element getChildElement(Element parent, String name, String attrName, String attrValue)
	{
		return getChildElement(parent, name, attrName, attrValue, false);
	}

	/**
	 * As {@link #getChildElement(Element, String, String, String)}; with create, a missing child
	 * is created with that attribute and appended to parent.
	 */
	public static Element getChildElement(Element parent, String name, String attrName, String attrValue,
		boolean create)
	{
		// Only direct element children are scanned, in document order, and the first match wins;
		// because of the hasAttribute test, a child that lacks the attribute never matches, even
		// when attrValue is the empty string that getAttribute would return for it.
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element element
					&& element.getTagName().equals(name)
					&& element.hasAttribute(attrName)
					&& element.getAttribute(attrName).equals(attrValue)) {
				return element;
			}
		}
		if (!create) {
			return null;
		}
		// The new child is appended after all existing children and already carries the key
		// attribute, so a second call with the same key finds it instead of creating another.
		Element element = parent.getOwnerDocument().createElement(name);
		element.setAttribute(attrName, attrValue);
		parent.appendChild(element);
		return element;
	}

	/**
	 * Returns the value of the attribute, or null if the element has no such attribute.
	 */
	public static String getAttribute(Element element, String name)
	{
		// DOM getAttribute gives an empty string for a missing attribute, so hasAttribute is what
		// tells absent from empty.
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	/**
	 * Sets the attribute, or removes it for a null value.
	 *
	 * @return false if the DOM refused the change
	 */
	public static boolean setAttribute(Element element, String name, String value)
	{
		try {
			if (value == null) {
				element.removeAttribute(name);
			} else {
				element.setAttribute(name, value);
			}
			return true;
		} catch (DOMException e) {
			return false;
		}
	}

	/**
	 * Removes child from parent.
	 *
	 * @return false if child is no child of parent or the DOM refused the change
	 */
	public static boolean removeChild(Element parent, Node child)
	{
		// Checking the parent first turns a null or foreign child into false without reaching the
		// DOM's own exception for a node that is not a child.
		if (child == null || child.getParentNode() != parent) {
			return false;
		}
		try {
			parent.removeChild(child);
			return true;
		} catch (DOMException e) {
			return false;
		}
	}
}
