/*
 * Reads a material's colours, scalar surface factors, main texture and reflection map. It also
 * writes the material to a Writer. Writing resolves references through an IORIResolver relative to
 * a base directory, and can fail with package, name or I/O errors.
 */
package egr.eai.gf.sg;

import egr.eai.dsr.PackageNotFoundException;
import egr.eai.exceptions.NameNotFoundException;
import egr.eai.gf.IORIResolver;
import egr.eai.types.Color;

import java.io.IOException;
import java.io.Writer;

public interface IMaterial {

    public String getDefinition();

    public Color getAmbient();

    public Color getDiffuse();

    public Color getSpecular();

    public boolean isMirror();

    public Color getEmission();

    public float getShininess(); // non-Phong

    public float getRefraction();

    public float getTransparency();

    public float getPhongExponent();

    public float getPhongLevel();

    public Color getPhongColor();

    public ITexture getTexture();

    public boolean isTextured();

    public boolean isSemiTransparentTextured();

    public ITexture getReflectionMap();

    public void write(Writer out, String baseDir, IORIResolver resolver) throws PackageNotFoundException, NameNotFoundException,
            IOException;

}
