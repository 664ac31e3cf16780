/*
 * Action that moves a list of object definitions by a fixed offset vector; the constructor rejects
 * a null offset through Utilities.checkArgument before storing it.
 */
package egr.eai.ofml.oap;

import egr.eai.types.Vector3;
import egr.generic.NullArgumentException;

import java.util.List;

public final class TranslateObjectAction extends Action {
  public TranslateObjectAction(String id, List<ObjectDefinition> objects, Vector3 offset)
    throws NullArgumentException
  {
    super(id, objects);
    m_offset = Utilities.checkArgument(offset, "offset");
  }

  @Override
  public ActionType getType() { return ActionType.Translation; }
  
  public Vector3 getOffset() { return m_offset; }

  private final Vector3 m_offset;
}
