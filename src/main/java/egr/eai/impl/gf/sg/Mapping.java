/*
 * Base of all mappings. It pairs a rescale flag, which starts true and which several subclasses
 * switch off, with a Params record of the mapping type and either a numeric vector or a
 * user-defined name. Subclasses describe themselves by replacing that record through its set
 * methods. They read or patch the vector through getParamVect. Cloning copies the Params deeply,
 * so a clone's vector can be changed without touching the original.
 */
package egr.eai.impl.gf.sg;

import egr.eai.gf.sg.IMapping;
import egr.eai.types.Matrix4;
import egr.eai.types.Vector3;
import egr.generic.Strings;

import java.util.Arrays;

abstract class Mapping implements Cloneable, IMapping
{
    protected Params m_params;
    private boolean m_rescale;		    // should target area be scaled to match material size?

    Mapping()
    {
	m_params = new Params();
	m_rescale = true;
    }

    @Override
    public Mapping clone()
    {
	try
	{
	    Mapping mapping = (Mapping)super.clone();
	    // Object.clone copies only the reference; without this step both mappings would share one
	    // Params, and a set call on either would change both.
	    mapping.m_params = mapping.m_params.clone();
	    return mapping;
	}
	catch (CloneNotSupportedException e)
	{
	    throw new RuntimeException(e);		    // should not occur
	}
    }

    final boolean needRescale()
    {
	return m_rescale;
    }

    final void setRescale(boolean enable)
    {
	m_rescale = enable;
    }

    /**
     * Callers get null unless a subclass overrides this.
     */
    Matrix4 getMatrix()    // default implementation
    {
	return null;
    }

    final Params getParams()
    {
	return m_params;
    }

    /**
     * Returns the live array, so writes land directly in the params; with no vector it returns the
     * shared zero-length array.
     */
    protected double[] getParamVect()
    {
	return m_params.params();
    }

    boolean perFaceVerts()
    {
	throw new UnsupportedOperationException();
    }

    public abstract Vector3 map(Vector3 p, Vector3 n);

    /**
     * Holds either a plain type, a type with a numeric vector, or a type with a user-defined name;
     * each set overload clears the fields it does not take.
     */
    static class Params implements Cloneable
    {
	private Type m_type;
	private String m_name;
	private double[] m_params;
	private static final double[] s_emptyParamVect = new double[0];

	Params(Type type)		// for standard procedural
	{
	    assert type != null;
	    m_type = type;
	}

	Params(Type type, double[] paramVect)
	{
	    assert type != null && paramVect != null;
	    m_type = type;
	    m_params = paramVect;
	}

	Params(Type type, String name)		// for user defined
	{
	    assert type != null && name != null;
	    m_type = type;
	    m_name = name;
	}

	Params()
	{
	    this(Type.None);
	}

	@Override
	public Params clone()
	{
	    try
	    {
		Params params = (Params)super.clone();
		// Copies the vector too, since super.clone would leave both records sharing one array.
		params.m_params = params.m_params != null ? params.m_params.clone() : null;
		return params;
	    }
	    catch (CloneNotSupportedException e)
	    {
		throw new RuntimeException(e);		    // should not occur
	    }
	}

	@Override
	public boolean equals(Object other)
	{
	    // A null or non-Params argument fails the pattern match and yields false.
	    if (!(other instanceof Params p))
		return false;
	    if (m_type != p.m_type)
		return false;
	    final int numParams = numParams();
	    if (numParams != p.numParams())
		return false;
	    // With no entries on either side, equality falls back to names passed through
	    // Strings.gEnsureNonNull.
	    if (numParams == 0)			    // user defined ?
		return name().equals(p.name());
	    for (int i = 0; i < numParams; i++)
		if (m_params[i] != p.m_params[i])
		    return false;
	    return true;
	}

	@Override
	public int hashCode()
	{
	    int hash = 7;
	    // Multiplies by 61 between type, name and vector; a null name contributes 0.
	    hash = 61 * hash + this.m_type.hashCode();
	    hash = 61 * hash + (this.m_name != null ? this.m_name.hashCode() : 0);
	    hash = 61 * hash + Arrays.hashCode(this.m_params);
	    return hash;
	}

	void set(Type type)
	{
	    m_type = type;
	    m_name = null;
	    m_params = null;
	}

	/**
	 * Keeps the caller's array itself, so later writes by the caller show up in this params.
	 */
	void set(Type type, double[] params)
	{
	    m_type = type;
	    m_name = null;
	    m_params = params;
	}

	void set(Type type, String name)
	{
	    m_type = type;
	    m_name = name;
	    m_params = null;
	}

	Type getType() { return m_type; }

	private String name() { return Strings.gEnsureNonNull(m_name); }

	private int numParams()
	{
	    return m_params != null ? m_params.length : 0;
	}

	private double[] params()
	{
	    return m_params != null ? m_params : s_emptyParamVect;
	}
    }
}
