package egr.eai.impl.product.odb;

import egr.eai.gf.sg.IPrimitive;
import egr.eai.gf.sg.Odb3DCmdRecord;
import egr.eai.gf.sg.Odb3DCommand;
import egr.eai.types.Axis;
import egr.eai.types.Vector3;
import egr.generic.Flags;
import egr.generic.Pair;
import egr.generic.Tuple;

/**
 * Command to set node position
 */
class Odb3DSetPositionCmd extends Odb3DCmd
{
  private final Vector3 m_pos;


  /**
   * Constructs command
   * @param objectName Object name.
   * @param pos Position.
   */
  Odb3DSetPositionCmd(String objectName, Vector3 pos)
  {
    super(objectName);
    assert(pos != null);
    m_pos = pos;
  }// Odb3DSetPositionCmd



  /**
   * Returns the command code.
   * @return The command code.
   */
  @Override
  Odb3DCommand getCommand()
  {
    return Odb3DCommand.SetPosition;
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
      // The current translation flags are saved so they can be put back after the position is
      // written.
      Flags<Axis> oldTrAxis = primitive.getTrAxis();

      // NOTE: Temporarily reset the translation "modifiers" to all axes.
      if(!oldTrAxis.equals(Axis.AllAxes))
      {
        // Opens all axes so that setPosition applies every component of the new position.
        primitive.setTrAxis(Axis.AllAxes);
      }

      primitive.setPosition(m_pos);

      // NOTE: Restore "modifiers".
      if(!oldTrAxis.equals(Axis.AllAxes))
      {
        // Restored only when they were changed, mirroring the check above.
        primitive.setTrAxis(oldTrAxis);
      }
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
    // The position is recorded in its string form.
    Pair<String, String> param = Tuple.create("pos", m_pos.toString());
    return new Odb3DCmdRecord(Odb3DCommand.SetPosition, getObjectName(), param);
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

}// class Odb3DSetPositionCmd
