package egr.eai.impl.product.odb;

import egr.eai.gf.sg.IPrimitive;
import egr.eai.gf.sg.Odb3DCmdRecord;
import egr.eai.gf.sg.Odb3DCommand;
import egr.generic.Algorithm;
import egr.generic.Pair;
import egr.generic.Strings;
import egr.generic.Tuple;

import java.text.ParseException;

/**
 * Command to create a sphere
 */
class Odb3DSphereCmd extends Odb3DCmd
{
  private final double m_radius;


  /**
   * Constructs command
   * @param objectName Object name.
   * @param radius Sphere radius.
   */
  Odb3DSphereCmd(String objectName, double radius)
  {
    super(objectName);
    m_radius = radius;
  }// Odb3DSphereCmd



  /**
   * Returns the command code.
   * @return The command code.
   */
  @Override
  Odb3DCommand getCommand()
  {
    return Odb3DCommand.Sphere;
  }// getCommand


  /**
   * Executes the command.
   * @param processor Database processor.
   */
  @Override
  void execute(Odb3DProcessor processor)
  {
    // Deletes any existing object with this name, so the sphere replaces it instead of adding a
    // duplicate.
    deleteObj(processor);
    IPrimitive father = getFather(processor);
    String basename = getBasename();

    processor.objectCreated(processor.getScene().getSphere(father, basename, m_radius), getObjectName());
  }// execute


  // CMD record  ////////////////////////////////////////////////////////////////////////////////////

  /**
   * Wraps the command as a command record.
   * @return The command record.
   */
  @Override
  Odb3DCmdRecord newCmdRecord()
  {
    // Stored through Double.toString, for example a radius of 2.5 becomes "2.5", which
    // compareWithCmdRec parses back.
    Pair<String, String> param = Tuple.create("radius", Double.toString(m_radius));
    return new Odb3DCmdRecord(Odb3DCommand.Sphere, getObjectName(), param);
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
    // When not identical, the record still matches if its radius is equal.
    return identical ? true : compareWithCmdRec(cmdRec);
  }// compareWithCmdRec


  private boolean compareWithCmdRec(Odb3DCmdRecord cmdRec)
  {
    try
    {
      final String s;
      // A missing radius parameter counts as a mismatch; the parsed value is compared using gEQ.
      if(((s = cmdRec.getParameter("radius")) == null)
         || !Algorithm.gEQ(m_radius, Strings.gParseDouble(s)))
      {// ERROR: incompatible radius parameters
        return false;
      }

      // NOTE: Additional parameters are ignored!
      return true;
    }
    catch(ParseException ignored) {}

    return false;
  }// compareWithCmdRec

}// class Odb3DSphereCmd
