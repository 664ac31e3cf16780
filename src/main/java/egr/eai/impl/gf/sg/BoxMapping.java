/*
 * Box mapping that turns rescaling off and records a Type.Box params with no vector and no name,
 * so its params compare by type and name alone.
 */
package egr.eai.impl.gf.sg;

import egr.eai.types.Vector3;

class BoxMapping extends Mapping
{
    BoxMapping()
    {
	setRescale(false);
	m_params.set(Type.Box);
    }

    @Override
    public BoxMapping clone()
    {
	return (BoxMapping)super.clone();
    }

    @Override
    public Vector3 map(Vector3 p, Vector3 n)
    {
	throw new UnsupportedOperationException();	    // TODO implement function
    }

    @Override
    boolean perFaceVerts()
    {
	throw new UnsupportedOperationException();	    // TODO implement function
    }
}
