/*
 * Snapshots the colours, type and attenuation factors of a LightSource at a given position, and
 * renders them as a semicolon-separated key=value spec string, which toString also returns.
 */
package egr.eai.basket.export;

import egr.eai.product.ars.LightSource;
import egr.eai.types.Color;
import egr.eai.types.Vector3;
import egr.generic.NullArgumentException;
import egr.generic.Strings;

/**
 * Light parameterization.
 */
public final class LightSetup {

  public final Color            ambient;
  public final Color            diffuse;
  public final Color            specular;
  public final LightSource.Type type;
  public final Vector3          position;
  public final float            kConstant;
  public final float            kLinear;
  public final float            kQuadratic;


  /**
   * Only pos is null-checked; the light source's values are read once here.
   */
  public LightSetup(LightSource ls, Vector3 pos) {
    if (pos == null) throw new NullArgumentException("pos");
    this.ambient = ls.getAmbientLight();
    this.diffuse = ls.getDiffuseLight();
    this.specular = ls.getSpecularLight();
    this.type = ls.getType();
    this.position = pos;
    this.kConstant = ls.getConstantAttenuation();
    this.kLinear = ls.getLinearAttenuation();
    this.kQuadratic = ls.getQuadraticAttenuation();
  }

  @Override
  public String toString() {
    return toFApiSpec();
  }

  public String toFApiSpec() {
    // Directional lights get the type code 'd' and positional ones 'p'; any other type fails with
    // an AssertionError.
    int vt;
    switch (type) {
    case Directional: vt = 'd'; break;
    case Positional: vt = 'p'; break;
    default: throw new AssertionError(type);
    }
    StringBuilder b = new StringBuilder(64);
    b.append("a=").append(ambient.toString(','));
    b.append(';').append("d=").append(diffuse.toString(','));
    b.append(';').append("s=").append(specular.toString(','));
    b.append(';').append("t=").append((char) vt);
    b.append(';').append("p=").append(position.toString(','));
    // Attenuation is written only for non-directional lights, so a directional spec ends after the
    // position, as in a=…;d=…;s=…;t=d;p=….
    if (type != LightSource.Type.Directional) {
      b.append(';').append("kc=").append(Strings.gFastDoubleToString(kConstant));
      b.append(';').append("kl=").append(Strings.gFastDoubleToString(kLinear));
      b.append(';').append("kq=").append(Strings.gFastDoubleToString(kQuadratic));
    }
    return b.toString();
  }

}
