package egr.eai.impl.product.gldf.model.types;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BiPredicate;

import javax.xml.stream.Location;

/**
 * An {@code XMLDocument} instance holds the root node of a GLDF instance
 * document, plus an index of all elements that have an ID.
 * 
 */
public class XMLDocument<RootT extends XMLElement> {
	private RootT m_root;
	/**
	 * One element per ID across the whole document; IDs are case-sensitive map keys.
	 */
	private final HashMap<String, XMLElement> m_elementsById = new HashMap<>();

	/**
	 * Sets the root element.
	 * 
	 * @param element
	 *            The root element.
	 */
	public void setRootElement(RootT element) {
		m_root = element;
	}

	/**
	 * Returns the root element.
	 * 
	 * @return The root element.
	 */
	public RootT getRootElement() {
		return m_root;
	}

	/**
	 * Tells whether the specified ID has already been registered.
	 * 
	 * @param id
	 *            ID to be tested.
	 * @return <code>true</code> if the specified ID has already been
	 *         registered; otherwise <code>false</code>.
	 */
	public boolean isKnownID(String id) {
		return m_elementsById.containsKey(id);
	}

	/**
	 * Puts the element into the element index of this document, keyed by its
	 * ID.
	 * <p>
	 * The specified ID must not have already been registered. This usually does
	 * not indicate an erroneous user input, but is solely dependent on the
	 * logic of the program (double registering would usually indicate an
	 * omission of a call being checked by {@link #isKnownID(String)} before
	 * registering a new element).
	 * </p>
	 * 
	 * @param id
	 *            ID to register.
	 * @param element
	 *            The element for which the ID is to be registered.
	 * @throws AssertionError
	 *             if the ID has already been registered.
	 */
	public void registerID(String id, XMLElement element) {
		// putIfAbsent tests and inserts in one lookup; on a duplicate the existing mapping is kept
		// unchanged.
		if (m_elementsById.putIfAbsent(id, element) != null) {
			throw new AssertionError();
		}
	}

	/**
	 * This variant of {@link #registerID(String, XMLElement)} throws a
	 * {@link XMLSchemaException} when the specified ID has already been
	 * registered, as indicated by {@link #isKnownID(String)}.
	 * <p>
	 * This variant is less efficient than {@link #registerID(String,
	 * XMLElement)} and should therefore not be used when a prior call to
	 * {@link #isKnownID(String)} returned <code>false</code>.
	 * </p>
	 * 
	 * @param reader
	 *            GLDF reader used for parsing.
	 * @param id
	 *            ID to register.
	 * @param element
	 *            The element for which the ID is to be registered.
	 * @throws XMLSchemaException
	 *             if the ID has already been registered.
	 */
	public void registerID(GLDFReader reader, String id, XMLElement element) throws XMLSchemaException {
		// Here a duplicate comes from the input, so it is a schema error; the first element
		// registered under the ID keeps it.
		if (m_elementsById.putIfAbsent(id, element) != null) {
			throw reader.newSchemaException("duplicate ID '%s'", id);
		}
	}

	/**
	 * Removes the <em>mapping</em> from the specified ID to the specified
	 * element from the element index of this document.
	 * 
	 * @param id
	 *            ID for which the registration is to be removed from the index.
	 * @param element
	 *            Element to unregister.
	 * @throws AssertionError
	 *             if the specified ID has not been registered before <em>or</em>
	 *             if the registered element differs from the specified
	 *             element.
	 */
	public void unregisterID(String id, XMLElement element) {
		// The two-argument remove deletes only when the ID currently maps to an equal element; a
		// mismatch leaves the index untouched.
		if (!m_elementsById.remove(id, element)) {
			throw new AssertionError();
		}
	}

	/**
	 * Removes all registrations whose predicate returns <code>true</code>.
	 * 
	 * @param predicate
	 *            A predicate that returns <code>true</code> when tested with
	 *            the ID and the related element of any registration to be
	 *            unregistered, and <code>false</code> for all other
	 *            registrations.
	 */
	public void unregisterIf(BiPredicate<String, XMLElement> predicate) {
		// Entries must be removed through the iterator; removing from the map while iterating
		// would throw ConcurrentModificationException.
		Iterator<Map.Entry<String, XMLElement>> iter = m_elementsById.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, XMLElement> entry = iter.next();
			if (predicate.test(entry.getKey(), entry.getValue())) {
				iter.remove();
			}
		}
	}

	/**
	 * Returns a reference to the specified ID.
	 * 
	 * @param location
	 *            The location at which the ID was specified.
	 * @param id
	 *            The ID to look up.
	 * @param expected
	 *            The expected type of the element being referenced.
	 * @return Reference to the specified ID.
	 * @throws XMLSchemaException
	 *             if the ID is unknown or refers to an element that does not
	 *             have the expected type.
	 */
	public <T extends XMLElement> T resolveIdRef(Location location, String id, Class<T> expected)
			throws XMLSchemaException {
		XMLElement element = m_elementsById.get(id);
		// Unlike resolveIdRef(String), an unknown ID is a schema error here rather than null.
		if (element == null) {
			throw new XMLSchemaException(location, "unknown ID '%s'", new Object[] { id });
		}
		T result;
		try {
			// Class.cast accepts subtypes and implementors of interface types, so only a genuine
			// type mismatch fails.
			result = expected.cast(element);
		} catch (ClassCastException e) {
			throw new XMLSchemaException(location, "element with ID '%s' has wrong type (expected %s, actual %s)",
					new Object[] { id, expected.getSimpleName(), element.getClass().getSimpleName() });
		}
		return result;
	}

	/**
	 * Returns the element corresponding to the specified ID.
	 * 
	 * @param id
	 *            The ID to look up.
	 * @return The element if the specified ID is registered; otherwise
	 *         <code>null</code>.
	 */
	public XMLElement resolveIdRef(String id) {
		return m_elementsById.get(id);
	}

	/**
	 * Returns a reference to the specified ID.
	 * <p>
	 * If the ID is found in the index and refers to an element of the specified
	 * type (or a subtype such an implementor of an interface type), this method
	 * returns the element as an instance of that type; if the ID is not
	 * registered, it returns <code>null</code>.
	 * </p>
	 * 
	 * @param id
	 *            The ID to look up.
	 * @param expected
	 *            The type of the element to be retrieved.
	 * @return Reference to the specified ID if that element is already
	 *         registered; otherwise <code>null</code>.
	 * @throws ClassCastException
	 *             if the ID is registered but not compatible with the expected
	 *             type
	 */
	public <T extends XMLElement> T resolveIdRef(String id, Class<T> expected) throws ClassCastException {
		// Class.cast passes null through, so an unknown ID yields null, while a wrong type throws.
		return expected.cast(resolveIdRef(id));
	}

	/**
	 * Checks that a root element is present and resolves the ID references
	 * through the reader.
	 * 
	 * @param reader
	 *            GLDF reader used for parsing.
	 * @throws XMLSchemaException
	 *             when the validation fails with a schema error.
	 */
	public void validate(GLDFReader reader) throws XMLSchemaException {
		// A missing root is reported before any reference resolution is attempted.
		if (m_root == null) {
			throw reader.newSchemaException("no root element");
		}

		// Resolution is delegated to the reader, using this document's ID index.
		reader.resolveIdRefs(this);
	}
}
