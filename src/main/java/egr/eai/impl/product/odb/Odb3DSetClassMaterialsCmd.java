package egr.eai.impl.product.odb;

import egr.eai.gf.sg.Odb3DCommand;

import java.util.List;

/**
 * Command to assign class materials
 */
class Odb3DSetClassMaterialsCmd extends Odb3DCmd
{
  /**
   * The list is stored as passed, not copied, so later changes made by the caller are seen here.
   */
  private final List<Object> m_matVec;


  /**
   * Constructs command
   * @param objectName Object name.
   * @param matVec Material vector.
   */
  Odb3DSetClassMaterialsCmd(String objectName, List<Object> matVec)
  {
    super(objectName);
    assert(matVec != null);
    m_matVec = matVec;
  }// Odb3DSetClassMaterialsCmd



  /**
   * Returns the command code.
   * @return The command code.
   */
  @Override
  Odb3DCommand getCommand()
  {
    return Odb3DCommand.SetClassMaterials;
  }// getCommand


  /**
   * Executes the command.
   * @param processor Database processor.
   */
  @Override
  void execute(Odb3DProcessor processor)
  {
  }// execute

}// class Odb3DSetClassMaterialsCmd
