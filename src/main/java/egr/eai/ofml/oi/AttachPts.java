package egr.eai.ofml.oi;

import egr.eai.ofml.OFMLException;
import egr.eai.ofml.Symbol;

/**
 * The {@code AttachPts} object provides access to attachment points and is used to 
 * determine the active attachment point.
 */
public interface AttachPts extends MObject {
  /**
   * Get the current active attachment point.
   * 
   * @return The name of the active attachment point.
   * 
   * @throws OFMLException if an error occurs
   */
  Symbol getActiveAttPt() throws OFMLException;
  
  /**
   * Sets the active attachment point.
   * 
   * @param name The name of the attachment point that will be activated
   * 
   * @throws OFMLException if an error occurs
   */
  void setActiveAttPt(Symbol name) throws OFMLException;
}
