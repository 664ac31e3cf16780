package egr.eai.impl.product.odb;

import egr.eai.gf.sg.IPrimitive;
import egr.eai.gf.sg.Odb3DCommand;

/**
 * Command to assign a 3D layer
 */
class Odb3DSetLayerCmd extends Odb3DCmd
{
  private final String m_layer;


  /**
   * Constructs command
   * @param objectName Object name.
   * @param layer 3D layer name.
   */
  Odb3DSetLayerCmd(String objectName, String layer)
  {
    super(objectName);
    assert(layer != null);
    m_layer = layer;
  }// Odb3DSetLayerCmd



  /**
   * Returns the command code.
   * @return The command code.
   */
  @Override
  Odb3DCommand getCommand()
  {
    return Odb3DCommand.SetLayer;
  }// getCommand


  /**
   * Executes the command.
   * @param processor Database processor.
   */
  @Override
  void execute(Odb3DProcessor processor)
  {
    // No error is reported when the primitive does not exist; the layer name is then dropped.
    IPrimitive primitive = getPrimitive(processor);

    if(primitive != null)
    {
      primitive.set3DLayer(m_layer);
    }
  }// execute

}// class Odb3DSetLayerCmd
