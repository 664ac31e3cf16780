/*
 * Holds one texture's state: an image and an optional bump image, each paired with its format, the
 * interpolation, once, multiply, alpha-generation and semi-transparency flags, an optional
 * mapping, and four transform vectors. setupRefMat folds the mapping matrix and the scale, rotate,
 * offset and origin vectors into m_refMat, and every transform or mapping setter calls it, so
 * m_refMat follows each change. clone seals the matrices the copy will share and gives the copy
 * its own mapping.
 */
package egr.eai.impl.gf.sg;

import egr.eai.gf.ImageFormat;
import egr.eai.gf.sg.IMapping;
import egr.eai.gf.sg.ITexture;
import egr.eai.types.Matrix4;
import egr.eai.types.Vector3;
import egr.eai.util.ORI;
import egr.generic.Pair;

final class Texture implements Cloneable, ITexture
{

    private Matrix4 m_refMat;

    private Vector3 m_scale;

    private Vector3 m_rotate;

    private Vector3 m_offset;

    private Vector3 m_origin;

    private Mapping m_mapping;

    /**
     * Matrix read from m_mapping; it is null whenever m_mapping is null, and setupRefMat then
     * starts from identity.
     */
    private Matrix4 m_mapMat; // shortcut for internal use

    private boolean m_interp;

    private boolean m_once;

    private boolean m_multiply; // or modulate

    private boolean m_genAlpha;

    private boolean m_semiTransp;

    private Pair<ImageFormat, ORI> m_image;

    private Pair<ImageFormat, ORI> m_bumps;

    /**
     * Default texture: no mapping or images, an identity reference matrix, and interpolation and
     * alpha generation on, with the other flags off.
     */
    Texture()
    {
        m_refMat = Matrix4.IDENTITY;
        m_scale = Vector3.ONE;
        m_rotate = Vector3.ZERO;
        m_offset = Vector3.ZERO;
        m_origin = Vector3.ZERO;
        m_interp = true;
        m_genAlpha = true;
    }

    Texture(Mapping mapping, boolean interp, boolean once, boolean multiply,
            Pair<ImageFormat, ORI> image)
    {
        // Delegates with alpha generation on and no bump image.
        this(mapping, interp, once, multiply, image, true, null);
    }

    Texture(Mapping mapping, boolean interp, boolean once, boolean multiply,
            Pair<ImageFormat, ORI> image, boolean genAlpha)
    {
        this(mapping, interp, once, multiply, image, genAlpha, null);
    }

    Texture(Mapping mapping, boolean interp, boolean once, boolean multiply,
            Pair<ImageFormat, ORI> image, boolean genAlpha, Pair<ImageFormat, ORI> bumps)
    {
        // m_refMat starts as identity; when a mapping is given, setupRefMat folds its matrix in.
        m_refMat = Matrix4.IDENTITY;
        m_scale = Vector3.ONE;
        m_rotate = Vector3.ZERO;
        m_offset = Vector3.ZERO;
        m_origin = Vector3.ZERO;
        // Without a mapping, m_mapMat stays null and m_refMat is left as identity, not computed.
        if (mapping != null)
        {
            m_mapping = mapping;
            m_mapMat = mapping.getMatrix();
            setupRefMat();
        }
        m_interp = interp;
        m_once = once;
        m_multiply = multiply;
        m_genAlpha = genAlpha;
        m_semiTransp = false;
        m_image = image;
        m_bumps = bumps;
    }

    @Override
    public Texture clone()
    {
        try
        {
            // super.clone copies only references, so both textures then share these matrix
            // objects; sealing them first marks them sealed for both.
            m_refMat.setSealed(true);
            if (m_mapMat != null)
                m_mapMat.setSealed(true);
            Texture t = (Texture) super.clone();
            if (t.m_mapping != null)
            {
                // The mapping is cloned so the copy does not share it, and m_mapMat is re-read
                // from that clone to stay paired with it.
                t.m_mapping = t.m_mapping.clone();
                t.m_mapMat = t.m_mapping.getMatrix();
            }
            return t;
        }
        catch (CloneNotSupportedException e)
        {
            throw new RuntimeException(e); // wrap unexpected
        }
    }

    // *************************** transforms *******************************

    public Vector3 getScale()
    {
        return m_scale;
    }

    void setScale(Vector3 scale)
    {
        // With assertions disabled, a null passes this check.
        assert scale != null;
        m_scale = scale;
        setupRefMat();
    }

    public Vector3 getRotate()
    {
        return m_rotate;
    }

    void setRotate(Vector3 rotate)
    {
        assert rotate != null;
        m_rotate = rotate;
        setupRefMat();
    }

    public Vector3 getOffset()
    {
        return m_offset;
    }

    void setOffset(Vector3 offset)
    {
        assert offset != null;
        m_offset = offset;
        setupRefMat();
    }

    public Vector3 getOrigin()
    {
        return m_origin;
    }

    void setOrigin(Vector3 origin)
    {
        assert origin != null;
        m_origin = origin;
        setupRefMat();
    }

    void setTransforms(Vector3 scale, Vector3 rotate, Vector3 offset, Vector3 origin)
    {
        // Sets all four vectors and then recomputes m_refMat once, where the single setters
        // recompute once per vector.
        assert scale != null && rotate != null && offset != null && origin != null;
        m_scale = scale;
        m_rotate = rotate;
        m_offset = offset;
        m_origin = origin;
        setupRefMat();
    }

    public Matrix4 getRefMat()
    {
        return m_refMat;
    }

    @Override
    public Mapping getMapping()
    {
        return m_mapping;
    }

    void setMapping(Mapping mapping)
    {
        // Clearing both fields makes setupRefMat start from identity.
        if (mapping == null)
        {
            m_mapping = null;
            m_mapMat = null;
        }
        else
        {
            m_mapping = mapping;
            m_mapMat = mapping.getMatrix();
        }
        setupRefMat();
    }

    public IMapping.Type getMappingType()
    {
        // Otherwise returns the type stored in the mapping's parameters, which each shown mapping
        // subclass sets in its constructor.
        return m_mapping == null ? IMapping.Type.None : m_mapping.getParams().getType();
    }

    public Pair<ImageFormat, ORI> getImage()
    {
        return m_image;
    }

    public Pair<ImageFormat, ORI> getBumps()
    {
        return m_bumps;
    }

    boolean isOnce()
    {
        return m_once;
    }

    boolean isMultiply()
    {
        return m_multiply;
    }

    boolean isLinear()
    {
        // Reports the interpolation flag given as interp.
        return m_interp;
    }

    boolean hasAlpha()
    {
        throw new UnsupportedOperationException();
    }

    boolean genAlpha()
    {
        return m_genAlpha;
    }

    boolean isSemiTransp()
    {
        return m_semiTransp;
    }

    void _setSemiTransp(boolean semiTransparent)
    {
        m_semiTransp = semiTransparent;
    }

    // ************* internal functions *****************************

    private void setupRefMat()
    {
        // Starts from the mapping matrix, or identity without one, then translates by origin,
        // scales, rotates by the Euler vector and translates by offset minus origin, so origin is
        // the pivot for scale and rotation. With scale ONE and zero rotation, origin (1,0,0) and
        // offset (3,0,0) give translations of (1,0,0) and (2,0,0), a net (3,0,0) equal to the
        // offset.
        m_refMat = (m_mapMat != null ? m_mapMat : Matrix4.IDENTITY).translate(m_origin)
                .scale(m_scale).rotateXYZ(m_rotate).translate(m_offset.sub(m_origin));
    }

}
