/*
 * Wraps a sealed surface description under a name and exposes its properties through read-only
 * getters that delegate to the surface. Equality and hashing look only at the surface, so two
 * materials with different names but equal surfaces are equal and hash alike. Writing delegates to
 * the surface after the arguments are checked.
 */
package egr.eai.impl.gf.sg;

import egr.eai.dsr.PackageNotFoundException;
import egr.eai.exceptions.NameNotFoundException;
import egr.eai.gf.IORIResolver;
import egr.eai.gf.sg.IMaterial;
import egr.eai.gf.sg.ITexture;
import egr.eai.types.Color;
import egr.generic.NullArgumentException;

import java.io.IOException;
import java.io.Writer;

public final class Material implements IMaterial
{
    /**
     * Built from SurfaceData.DEFAULT through the private constructor and shared by all callers.
     */
    public static final Material DEFAULT = new Material();
    private final SurfaceData m_surface;
    private final String m_name;		// non-null

    private Material()			// for default material
    {
	this(SurfaceData.DEFAULT);
    }

    Material(SurfaceData surface)
    {
	// Stores whatever setSealed returns, so the material always holds the sealed result.
	m_surface = surface.setSealed(true);
	// The name is taken from the surface, unlike the two-argument constructor, which lets the
	// caller choose it.
	m_name = surface.getName();
    }

    Material(SurfaceData surface, String name)
    {
	assert name != null;
	m_surface = surface.setSealed(true);
	m_name = name;
    }

    @Override
    public boolean equals(Object other)
    {
	// The name is ignored here, which keeps equals consistent with hashCode.
	return (other instanceof Material) ? m_surface.equals(((Material)other).m_surface) : false;
    }

    @Override
    public int hashCode()
    {
	return m_surface.hashCode();
    }

    public String getName()
    {
	return m_name;
    }

    @Override
    public String getDefinition()
    {
	return m_surface.getDefinition();
    }

    public Color getAmbient()
    {
	return m_surface.getAmbient();
    }

    public Color getDiffuse()
    {
	return m_surface.getDiffuse();
    }

    public Color getSpecular()
    {
	return m_surface.getSpecular();
    }

    public boolean isMirror()
    {
	return m_surface.isMirror();
    }

    public Color getEmission()
    {
	return m_surface.getEmission();
    }

    public float getShininess()
    {
	return m_surface.getShininess();
    }

    public float getRefraction()
    {
	return m_surface.getRefraction();
    }

    public float getTransparency()
    {
	return m_surface.getTransparency();
    }

    public float getPhongExponent()
    {
	return m_surface.getPhongExp();
    }

    public float getPhongLevel()
    {
	return m_surface.getPhongLevel();
    }

    public Color getPhongColor()
    {
	return m_surface.getPhongColor();
    }

    public ITexture getTexture()
    {
	return m_surface.getTexture();
    }

    public boolean isTextured()
    {
	return m_surface.isTextured();
    }

    public boolean isSemiTransparentTextured()
    {
	return m_surface.isSemiTranspTextured();
    }

    public ITexture getReflectionMap()
    {
	return m_surface.getReflectionMap();
    }

    @Override
    public void write(Writer writer, String delim, IORIResolver oriResolver) throws PackageNotFoundException, NameNotFoundException, IOException
    {
	if (writer == null)
	    throw new NullArgumentException("writer");
	if (delim == null)
	    throw new NullArgumentException("delim");
	// Only ";", "\n" and "\r\n" are accepted, and the check runs before anything is written.
	if (!delim.equals(";") && !delim.equals("\n") && !delim.equals("\r\n"))
	    throw new IllegalArgumentException("illegal delimiter (should be ';', NL or CRNL)");
	m_surface.write(writer, delim, oriResolver);
    }
}
