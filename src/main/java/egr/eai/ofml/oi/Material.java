package egr.eai.ofml.oi;

/**
 * <code>Material</code> interface<br>
 * <br>
 * Abstract material type. Material object serves essentially for
 * context-sensitive info of templates per interactive material selection.
 */
public interface Material extends MObject
{
   
}
