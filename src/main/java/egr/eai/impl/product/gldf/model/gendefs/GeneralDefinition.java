/*
 * Serves as the base for every general definition, such as a light source, photometry or emitter
 * definition, identified by an XML id and optionally tied to a ParameterizedElement owner. The
 * clone variants build on a shallow Object.clone and can replace the id or the owner on the copy.
 * The id is read from and written to the definition's id attribute, and setParameters hands one
 * parameter set to the exporter. Subclasses name their category through getKind.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.GLDFExporter;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.ParameterizedElement;
import egr.eai.impl.product.gldf.model.types.TraceableElement;
import egr.eai.impl.product.gldf.model.types.XMLElement;
import egr.eai.product.gldf.GLDFException;
import egr.eai.product.gldf.info.GeneralDefParams;
import egr.eai.product.gldf.info.ParameterSet;
import egr.eai.util.xml.XML;
import egr.generic.NullArgumentException;

import java.io.IOException;
import java.util.List;

public abstract class GeneralDefinition<DefT extends GeneralDefinition<DefT>>
extends XMLElement implements Cloneable, TraceableElement {

	/**
	 * These are the categories returned by getKind, one for each kind of general definition.
	 */
	public enum DefinitionKind {
		File, Sensor, Photometry, Spectrum,
		LightSource, ControlGear, Equipment, Emitter,
		Geometry
	}

	// protected constructors

	protected GeneralDefinition() {
		// nothing to construct
	}

	protected GeneralDefinition(String id) {
		// The id must be non-null and a valid XML NCName, which is the form required for XML ids.
		if (id == null)
			throw new NullArgumentException(id);
		if (!XML.isValidNCName(id))
			throw new IllegalArgumentException("id: invalid NCName");
		m_id = id;
	}

	public DefT clone() {
		try {
			// Object.clone makes a shallow copy, so subclasses replace any members they need
			// copied separately. The class implements Cloneable, so the catch branch is not
			// expected to run.
			return (DefT) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	public final DefT clone(String id) {
		// The copy gets the given id, and the original keeps its own.
		GeneralDefinition<DefT> other = clone();
		other.m_id = id;
		return (DefT) other;
	}

	public final DefT clone(ParameterizedElement owner) {
		// The copy gets the new owner, and the original keeps its own.
		GeneralDefinition<DefT> other = clone();
		other.m_owner = owner;
		return (DefT) other;
	}

	// public API methods

	public abstract DefinitionKind getKind();

	public final String getId() {
		return m_id;
	}

	public final void _setId(String id) {
		m_id = id;
	}

	/**
	 * De-associates the receiving definition instance from its current {@code ParameterizedElement} owner.
	 */
	public final void resetOwner() {
		m_owner = null;
	}

	/**
	 * @return the receiving definition's {@code ParameterizedElement} owner.
	 */
	public final ParameterizedElement getOwner() {
		return m_owner;
	}

	public void setParameters(GLDFExporter exporter, List<GeneralDefParams> sets) throws GLDFException {
		// A definition takes exactly one parameter set, and two or more raise a GLDFException
		// naming the kind. The cast requires the subclass to be a ParameterizedElement.
		if (sets.size() > 1)
			throw new GLDFException("too many parameter sets for %s definition", getKind());
		exporter.setParameters((ParameterizedElement) this, (ParameterSet) sets.get(0));
	}

	// serialization methods

	@Override
	protected void readAttributes(GLDFReader r) throws XMLSchemaException {
		super.readAttributes(r);
		// The reader supplies the id and is also given this definition.
		m_id = r.getIdAttribute(this);
	}

	@Override
	protected void writeAttributes(GLDFWriter w) throws IOException {
		super.writeAttributes(w);
		w.writeIdAttribute(m_id);
	}

	// private fields

	private String m_id;
	/**
	 * This is null until set through clone(ParameterizedElement), and resetOwner returns it to
	 * null.
	 */
	private ParameterizedElement m_owner;

}
