package egr.eai.impl.product.odb;

import egr.eai.fw.ILogger;
import egr.eai.gf.sg.IMaterial;
import egr.eai.gf.sg.IMaterialManager;
import egr.eai.gf.sg.IPrimitive;
import egr.eai.gf.sg.MaterialDefinitionException;
import egr.eai.gf.sg.Odb3DCommand;

/**
 * Command to assign a built-in material
 */
class Odb3DSetBuiltinMaterialCmd extends Odb3DCmd
{
  private final String m_matName;


  /**
   * Constructs command
   * @param objectName Object name.
   * @param matName Material name.
   */
  Odb3DSetBuiltinMaterialCmd(String objectName, String matName)
  {
    super(objectName);
    assert(matName != null);
    m_matName = matName;
  }// Odb3DSetBuiltinMaterialCmd



  /**
   * Returns the command code.
   * @return The command code.
   */
  @Override
  Odb3DCommand getCommand()
  {
    return Odb3DCommand.SetBuiltinMaterial;
  }// getCommand


  /**
   * Executes the command.
   * @param processor Database processor.
   */
  @Override
  void execute(Odb3DProcessor processor)
  {
    // The material is looked up before the primitive, so an unknown material is logged even if the
    // primitive does not exist.
    IMaterialManager matFactory = processor.getScene().getMaterialFactory();
    IMaterial matObj;

    try
    {
      matObj = matFactory.getMaterial(m_matName, processor.getCatalogId());
    }
    catch(MaterialDefinitionException e)
    {// material not found in library
      ILogger logger = log(processor);
      logger.warn("ODB block %s: unknown material: %s", processor.getOdbBlockORI(), m_matName);

      // Logs the whole chain, starting with the caught exception itself, then each cause in turn.
      for(Throwable x = e; x != null; x = x.getCause())
      {// print exception chain
        logger.warn("    caused by: %s", x.toString());
      }

      // NOTE: In case the material is not known, replace it with the "invalid" material.
      matObj = matFactory.getInvalidMaterial();
    }

    IPrimitive primitive = getPrimitive(processor);

    // A missing primitive is skipped without an error.
    if(primitive != null)
    {
      primitive.setMaterial(matObj);
    }
  }// execute

}// class Odb3DSetBuiltinMaterialCmd
