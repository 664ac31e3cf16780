package egr.eai.gf.sg;

import egr.eai.gf.ImageFormat;
import egr.eai.types.Matrix4;
import egr.eai.types.Vector3;
import egr.eai.util.ORI;
import egr.generic.Pair;

public interface ITexture {

    /**
     * Scale, rotation, offset and origin are each one vector per texture.
     */
    public Vector3 getScale();
    
    public Vector3 getRotate();
    
    public Vector3 getOffset();
    
    public Vector3 getOrigin();
    
    public Matrix4 getRefMat();

    /**
     * getMapping supplies the coordinate computation, and getMappingType names its kind.
     */
    public IMapping getMapping();

    public IMapping.Type getMappingType();

    /**
     * Gets a texture's main image.
     * 
     * @return The texture's main image as an image format and an ORI.
     */
    public Pair<ImageFormat,ORI> getImage();

    /**
     * Gets a texture's bump map.
     * 
     * @return The texture's bump map as an image format and an ORI.
     */
    public Pair<ImageFormat,ORI> getBumps();

}
