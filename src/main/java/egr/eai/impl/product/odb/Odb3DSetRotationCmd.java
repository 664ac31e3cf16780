package egr.eai.impl.product.odb;

import egr.eai.gf.sg.IPrimitive;
import egr.eai.gf.sg.Odb3DCmdRecord;
import egr.eai.gf.sg.Odb3DCommand;
import egr.eai.types.Matrix4;
import egr.eai.types.Vector3;
import egr.generic.Algorithm;
import egr.generic.Pair;
import egr.generic.Tuple;

/**
 * Command to set node rotation
 */
class Odb3DSetRotationCmd extends Odb3DCmd
{
  private final Vector3 m_rot;


  /**
   * Constructs command
   * @param objectName Object name.
   * @param rot Rotation.
   */
  Odb3DSetRotationCmd(String objectName, Vector3 rot)
  {
    super(objectName);
    assert(rot != null);
    m_rot = rot;
  }// Odb3DSetRotationCmd



  /**
   * Returns the command code.
   * @return The command code.
   */
  @Override
  Odb3DCommand getCommand()
  {
    return Odb3DCommand.SetRotation;
  }// getCommand


  /**
   * Executes the command.
   * @param processor Database processor.
   */
  @Override
  void execute(Odb3DProcessor processor)
  {
    IPrimitive primitive = getPrimitive(processor);

    if(primitive != null)
    {
      // NOTE: Omit zero rotations on nodes without local modeling.
      if(Algorithm.gIsZero(m_rot.length()) && primitive.hasLocalModeling() == false)
      {
        return;
      }

      // Works on a copy; the primitive only sees the result through setMatrix.
      Matrix4 matrix = primitive.getMatrix().clone();

      // NOTE: Set the rotation part of the matrix to the identity.
      matrix.set(0, 0, 1).set(0, 1, 0).set(0, 2, 0);
      matrix.set(1, 0, 0).set(1, 1, 1).set(1, 2, 0);
      matrix.set(2, 0, 0).set(2, 1, 0).set(2, 2, 1);

      // Update the node's matrix.
      primitive.setMatrix(matrix.rotateXYZ(m_rot));
    }
  }// execute


  // CMD record  ////////////////////////////////////////////////////////////////////////////////////

  /**
   * Wraps the command as a command record.
   * @return The command record.
   */
  @Override
  Odb3DCmdRecord newCmdRecord()
  {
    Pair<String, String> param = Tuple.create("rot", m_rot.toString());
    return new Odb3DCmdRecord(Odb3DCommand.SetRotation, getObjectName(), param);
  }// newCmdRecord


  /**
   * Tells whether this command constructs the same object as the specified
   * command record.
   * @param cmdRec Command record.
   * @param identical Are the commands completely identical?
   * @return <tt>TRUE</tt> if the specified command could construct the same object.
   */
  @Override
  protected boolean compareWithCmdRec(Odb3DCmdRecord cmdRec, boolean identical)
  {
    // Only a completely identical record counts as a match; no parameter is compared.
    return identical;
  }// compareWithCmdRec

}// class Odb3DSetRotationCmd
