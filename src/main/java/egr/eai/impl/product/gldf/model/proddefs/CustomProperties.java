package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.impl.product.gldf.model.types.Parameter;
import egr.eai.impl.product.gldf.model.types.ParameterizedElement;
import egr.eai.impl.product.gldf.model.types.TraceableElement;
import egr.eai.impl.product.gldf.model.types.XMLList;
import egr.eai.ofml.OFMLObjectIteratorException;
import egr.generic.Immutable;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.OptionalInt;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * A list of Property entries that can also be edited through the single "CustomProperty"
 * parameter. It exposes no scopes.
 */
public final class CustomProperties
extends
XMLList<CustomProperties, Property>
implements
TraceableElement,
ParameterizedElement {
	
	/* The name of the XML tag that corresponds to this element. */
	public static final String TAG_NAME = "CustomProperties";
	
	/**
	 * This map is shared by all instances and holds only "CustomProperty", so hasParameter is true
	 * for that name alone.
	 */
	private static final Map<String, Parameter<CustomProperties>> PARAMS =
			ParameterizedElement.makeParameterMap(new CustomPropertyParameter());

	/**
	 * Clones this list.
	 *
	 * @return A clone of this list.
	 */
	public CustomProperties clone() {
		try {
			return (CustomProperties)super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
	
	/**
	 * Adds the traceable elements in this ParameterizedElement to a collection.
	 *
	 * @param collector The collection where the traceable elements in this ParameterizedElement are added.
	 */
	public void collectTraceableElements(TraceableElement.Collector collector) {
		// Each property is registered as a traceable child, in list order.
		collector.addChildren(iterator());
	}

	/**
	 * Check if a parameter is available in the custom properties of this product definition.
	 *
	 * @param param The parameter to check.
	 * @return Whether or not the parameter is available.
	 */
	public boolean hasParameter(String param) {
		return PARAMS.containsKey(param);
	}

	/**
	 * Sets a parameter in this ParameterizedElement.
	 *
	 * @param param, decoder The parameter to update and a decoder for its value.
	 * @return Whether or not the parameter has been found and successfully applied.
	 * @throws OFMLObjectIteratorException 
	 */
	public boolean setParameter(String param, Decoder decoder) throws OFMLObjectIteratorException {
		Parameter<CustomProperties> p = PARAMS.get(param);
		// An unknown parameter name returns false instead of throwing.
		return p != null ? p.apply(this, decoder) : false;
	}

	/**
	 * Returns a list of resolvable scopes.
	 *
	 * @return A list of resolvable scopes.
	 */
	public List<String> getScopes() {
		// There are no scopes, which is why resolveScopeReference always returns null.
		return Immutable.emptyList();
	}

	/**
	 * Resolves a scope reference.
	 *
	 * @param scope The scope to resolve.
	 * @param childScope Indicates whether or not the parameter to update is scoped by the provided scope itself or whether it is scoped by a subscope of the provided scope.
	 * @return Always null, since no scope is resolvable.
	 */
	public ParameterizedElement resolveScopeReference(String scope, boolean childScope) {
		return null;
	}

	/**
	 * Returns the name of the XML tag that corresponds with the elements in this list.
	 *
	 * @return The name of the XML tag that corresponds with the elements in this list.
	 */
	@Override
	protected String getElementTagName() { return "Property"; }

	/**
	 * Returns a constructor that instantiate an empty element of this list.
	 *
	 * @return A constructor that instantiate an empty element of this list.
	 */
	@Override
	protected Supplier<Property> getElementConstructor() {
		return Property::new;
	}
	
	/**
	 * It contains the logic that is necessary to add, remove and modify any of the properties in the custom properties of this product definition.
	 */
	private static final class CustomPropertyParameter extends Parameter<CustomProperties> {
		 
		/**
		 * The constructor.
		 * It names this parameter "CustomProperty".
		 */
		CustomPropertyParameter() { super("CustomProperty"); }
		
		/**
		 * Adds, replaces or removes custom properties according to the given arguments.
		 *
		 * @param properties The custom properties to update.
		 * @param decoder The decoder required to read any parameter data from a script instruction.
		 * @return Always true.
		 * @throws OFMLObjectIteratorException 
		 */
		public boolean apply(CustomProperties properties, Decoder decoder) throws OFMLObjectIteratorException {
			/* Without arguments all custom properties are removed. */
			if(decoder.atEndOfList()) { removePropertyIf(properties, p -> true); return true; }
			
			/* The name of the property to set must be the first argument. */
			final String propName = decoder.nextString();
			// Properties are matched by exact, case-sensitive id. Several properties may share the
			// same id.
			final Predicate<Property> predicate = p -> p.getId().equals(propName);
			
			/* With only a name every property with that name is removed. */
			if(decoder.atEndOfList()) { removePropertyIf(properties, predicate); return true; }
			
			/* An optional index selects a single occurrence of the property. */
			final OptionalInt index = decoder.nextOptionalInt();
			// The argument forms are: none removes every property; a name alone removes every
			// property with that id; a name plus an index removes only that occurrence; any
			// further arguments build a new value. For example, with ids A, B, A, A, the arguments
			// ("A", 1) remove the second A, which is the third entry.
			if(decoder.atEndOfList()) {
				if(index.isEmpty()) removePropertyIf(properties, predicate);
				else removeNthPropertyIf(properties, index.getAsInt(), predicate);
				return true;
			}
			
			/* Construct the element that is going to be stored into the custom properties of this product definition. */
			Property prop = new Property(propName, decoder);
			
			/* Check if the property must be just added or replaced. */
			if(index.isEmpty()) {	/* The property should just be added: remove any old instances of the property in the custom properties of this element. */
				// Without an index, all existing properties with this id are replaced by one new
				// property, appended at the end.
				removePropertyIf(properties, predicate);
				properties.addElement(prop);
			} else if(!replaceNthPropertyIf(properties, prop, index.getAsInt(), predicate)) /* If no property has been replaced, just add it. */
				properties.addElement(prop);
			
			/* The property has been successfully changed. */
			return true;
		}
		
		/**
		 * It removes any custom property of a product definition that matches a given predicate.
		 *
		 * @param properties The properties to remove the property from.
		 * @param predicate The predicate used to test the properties to remove.
		 */
		private static void removePropertyIf(CustomProperties properties, Predicate<Property> predicate) {
			// Removal goes through the iterator so that the list can shrink while it is being
			// traversed.
			for (Iterator<Property> iter = properties.iterator(); iter.hasNext();)
				if(predicate.test(iter.next())) iter.remove();
		}

		/**
		 * It removes the N-th occurrence of a given kind of property in a product definition.
		 *
		 * @param properties The properties to remove the property from.
		 * @param position The position of the property to remove.
		 * @param predicate The predicate used to test the properties to remove.
		 */
		private static void removeNthPropertyIf(CustomProperties properties, int position, Predicate<Property> predicate) {
			// Only matching properties count toward the zero-based position. A negative or
			// too-large position removes nothing.
			for (Iterator<Property> iter = properties.iterator(); iter.hasNext();)
				if(predicate.test(iter.next()) && position-- == 0) { iter.remove(); break; }
		}

		/**
		 * It replaces the N-th occurrence of a given kind of property in a product definition with a new instance of the same type that is provided as input.
		 *
		 * @param properties The properties which to replace the property of.
		 * @param property The new property to use instead of the old one.
		 * @param position The position of the property to replace.
		 * @param predicate The predicate used to test the properties to replace.
		 * @return Whether or not a property has been replaced.
		 */
		private static boolean replaceNthPropertyIf(CustomProperties properties, Property property, int position, Predicate<Property> predicate) {
			// If fewer than position + 1 properties match, nothing is replaced and the caller
			// appends the new property instead.
			for (ListIterator<Property> iter = properties.iterator(); iter.hasNext();)
				if(predicate.test(iter.next()) && position-- == 0) { iter.set(property); return true; }
			return false;
		}
	}
}
