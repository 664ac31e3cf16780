/*
 * Models geometry given by one to nine geometry file references. The list is filled from XML child
 * elements, from the decoder through the GeometryFileReference parameter, or from the constructor,
 * and is written back as an element list. Validation enforces the upper bound and
 * findMissingElement the lower bound; the element exposes no scopes and resolves no scope
 * references.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.ArrayListParameter;
import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.impl.product.gldf.model.types.Parameter;
import egr.eai.impl.product.gldf.model.types.ParameterizedElement;
import egr.eai.impl.product.gldf.model.types.TraceableElement;
import egr.eai.ofml.OFMLObjectIteratorException;
import egr.generic.Immutable;
import egr.generic.NullArgumentException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

public final class ModelGeometry extends GeometryDefinition<ModelGeometry>
{
	public static final String TAG_NAME = "ModelGeometry";


	/**
	 * Not final because the parameter setter replaces the whole list; each entry is also reported
	 * as a reference to the traceable collector.
	 */
	private ArrayList<GeometryFileReference> m_geometryFileReferences = new ArrayList<>();
	
	
	/*
	 * 
	 * Public
	 * 
	 */

	@Override
	public ModelGeometry clone()
	{
		return super.clone();
	}

	@Override
	public void collectTraceableElements(TraceableElement.Collector collector)
	{
		// Only the file references are reported; nothing is collected through the superclass here.
		collector.addRefs(m_geometryFileReferences.iterator());
	}
	
	@Override
	public boolean hasParameter(String name)
	{
		return PARAMS.containsKey(name);
	}

	@Override
	public boolean setParameter(String name, Decoder decoder) throws OFMLObjectIteratorException
	{
		final Parameter<ModelGeometry> param = PARAMS.get(name);

		// An unknown name returns false without touching the element; a known one returns whatever
		// the parameter's apply reports.
		return param != null && param.apply(this, decoder);
	}

	@Override
	public List<String> getScopes()
	{
		return Immutable.emptyList();
	}

	@Override
	public ParameterizedElement resolveScopeReference(String scope, boolean findTarget)
	{
		return null;
	}

	public ModelGeometry()
	{
	}


	/*
	 * 
	 * Protected
	 * 
	 */

	@Override
	protected void readElement(GLDFReader input, String tagName) throws XMLStreamException, XMLSchemaException
	{
		switch (tagName)
		{
			case "GeometryFileReference":
				// Each GeometryFileReference child appends, so repeated tags accumulate in
				// document order.
				m_geometryFileReferences.add(input.readElement(GeometryFileReference::new));
				break;

			default:
				// Any other child tag is skipped rather than passed to the superclass reader.
				input.skipElement();
				break;
		}
	}

	@Override
	protected void writeElements(GLDFWriter output) throws IOException
	{
		output.writeElementList(m_geometryFileReferences);
	}

	@Override
	protected void validate(GLDFReader input) throws XMLSchemaException
	{
		super.validate(input);

		// A tenth reference fails: size 10 > 9 throws, size 9 passes; the ArrayListParameter in
		// PARAMS is given the same limit 9.
		if (m_geometryFileReferences.size() > 9)
			throw input.newSchemaException("too may %s elements", "GeometryFileReference");
	}

	@Override
	protected String findMissingElement()
	{
		final String elementTag = super.findMissingElement();
		if (elementTag != null)
			return elementTag;

		// Superclass gaps are reported first; an empty list is then reported as a missing
		// GeometryFileReference.
		if (m_geometryFileReferences.isEmpty())
			return "GeometryFileReference";

		return null;
	}
	

	/*
	 * 
	 * Private
	 * 
	 */

	private static final Map<String, Parameter<ModelGeometry>> PARAMS = ParameterizedElement.makeParameterMap(
			new ArrayListParameter<>("GeometryFileReference", GeometryFileReference::new, 9, (t, v) -> t.m_geometryFileReferences = v)
	);


	/*
	 * 
	 * Public
	 * 
	 */

	public ModelGeometry(String id, List<GeometryFileReference> geometryFileReferences)
	{
		super(id);

		if (geometryFileReferences == null)
			throw new NullArgumentException("geometryFileReferences");

		// Rejects the list itself and any null entry; the nine-entry limit is not checked here and
		// applies only in validate.
		if (geometryFileReferences.contains(null))
			throw new NullArgumentException("geometryFileReferences[?]");

		// Entries are copied into the element's own list, so later changes to the argument list do
		// not affect it, while the reference objects themselves are shared.
		m_geometryFileReferences.addAll(geometryFileReferences);
	}
}
