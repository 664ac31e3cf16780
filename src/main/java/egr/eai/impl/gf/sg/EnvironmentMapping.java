/*
 * Environment mapping whose params carry only Type.Environment, with no vector or name, so every
 * instance has params of the same type.
 */
package egr.eai.impl.gf.sg;

import egr.eai.types.Vector3;

class EnvironmentMapping extends Mapping
{
    EnvironmentMapping()
    {
	m_params.set(Type.Environment);
    }

    @Override
    public EnvironmentMapping clone()
    {
	return (EnvironmentMapping)super.clone();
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
