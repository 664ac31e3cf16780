/*
 * Refers to geometry by an ORI that must have absolute scope, carries a per-axis scale that starts
 * at Vector3.ONE, and passes the node to a scene visitor. The ORI is fixed at construction, where
 * the absolute-scope rule is only asserted, while checkParams throws for a null or relative ORI.
 * The scale can change later through setScale.
 */
package egr.eai.impl.gf.sg.dummy;

import egr.eai.gf.sg.IImpPolygon;
import egr.eai.gf.sg.ISceneVisitor;
import egr.eai.types.Vector3;
import egr.eai.util.ORI;
import egr.generic.NullArgumentException;

import static egr.generic.Algorithm.*;

/**
 * Implements {@link IImpPolygon}.
 *
 */
final class ImpPolygon extends Primitive implements IImpPolygon {

	// data
	
	private final ORI	m_geoORI;

	private Vector3		m_scale;
	
	
	// construction
	
	ImpPolygon(Scene scene, Primitive parent, String name, ORI geoORI) {
		super(scene, parent, name);
		assert !geoORI.isRelative();
		m_geoORI = geoORI;
		m_scale = Vector3.ONE;
	}


	// IImpPolygon
	
    public boolean isOk() {
		return true;
	}

    @Override
	public ORI getGeometryORI() {
		return m_geoORI;
	}

	@Override
	public Vector3 getScale() {
		return m_scale;
	}
	
	public void setScale(Vector3 scale) {
		if (scale == null) {
			throw new NullArgumentException("scale");
		} else if (gIsZero(scale.x) || gIsZero(scale.y) || gIsZero(scale.z)) {
			throw new IllegalArgumentException("scaling factors must be non-zero");
		} else {
			m_scale = scale;
		}
	}

	@Override
	public void accept(ISceneVisitor visitor) throws Exception {
		visitor.visit(this);
	}

	
	// helpers
	
	static void checkParams(ORI geoName) {
		// The reported argument name is "geoName", matching this parameter, even though the field
		// is called geoORI.
		if (geoName == null) {
			throw new NullArgumentException("geoName");
		} else if (geoName.isRelative()) {
			throw new IllegalArgumentException("geometry name must have an absolute scope");
		}
	}
	
}
