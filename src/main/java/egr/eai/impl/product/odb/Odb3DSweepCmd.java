package egr.eai.impl.product.odb;

import egr.eai.gf.sg.CoverMode;
import egr.eai.gf.sg.IPrimitive;
import egr.eai.gf.sg.Odb3DCmdRecord;
import egr.eai.gf.sg.Odb3DCommand;
import egr.eai.gf.sg.PolygonMode;
import egr.eai.gf.sg.SplineMode;
import egr.eai.types.Vector3;
import egr.eai.types.Vertex;
import egr.generic.Algorithm;
import egr.generic.Pair;
import egr.generic.Strings;
import egr.generic.Tuple;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Command to create a swept polygon (aka linear extrusion).
 */
class Odb3DSweepCmd extends Odb3DCmd
{
  private final Vector3 m_axis;
  private final double m_length;
  private final ArrayList<Vertex> m_points;
  private final PolygonMode m_mode;
  private final SplineMode m_uMode;
  private final CoverMode m_coverMode0, m_coverMode1;


  /**
   * Constructs command.
   * @param objectName Object name.
   * @param axis Direction of translation.
   * @param length Length of translation.
   * @param points Control points defining the cross-section of the swept polygon.
   * @param mode Polygon mode.
   * @param uMode U mode.
   * @param coverMode0 Cover mode 0.
   * @param coverMode1 Cover mode 1.
   */
  Odb3DSweepCmd(String objectName, Vector3 axis, double length, List<Vertex> points,
                PolygonMode mode, SplineMode uMode, CoverMode coverMode0, CoverMode coverMode1)
  {
    super(objectName);
    assert(axis != null && !points.contains(null));
    assert(mode != null);
    assert(uMode != null);
    assert(coverMode0 != null && coverMode1 != null);

    m_axis = axis;
    m_length = length;
    // The cross-section points are copied, so later changes made by the caller do not affect this
    // command.
    m_points = new ArrayList<>(points);
    m_mode = mode;
    m_uMode = uMode;
    m_coverMode0 = coverMode0;
    m_coverMode1 = coverMode1;
  }// Odb3DSweepCmd



  /**
   * Returns the command code.
   * @return The command code.
   */
  @Override
  Odb3DCommand getCommand()
  {
    return Odb3DCommand.Sweep;
  }// getCommand


  /**
   * Executes the command.
   * @param processor Database processor.
   */
  @Override
  void execute(Odb3DProcessor processor)
  {
    // Any existing object with this name is deleted first, so the new sweep replaces it.
    deleteObj(processor);
    IPrimitive father = getFather(processor);
    String basename = getBasename();

    processor.objectCreated(processor.getScene().newSweepPolygon(
      father, basename, m_mode, m_axis, m_length, m_points, m_uMode, m_coverMode0, m_coverMode1
    ), getObjectName());
  }// execute



  // CMD record  ////////////////////////////////////////////////////////////////////////////////////

  /**
   * Wraps the command as a command record.
   * @return The command record.
   */
  @Override
  Odb3DCmdRecord newCmdRecord()
  {
    // Seven parameters, one per constructor value except the object name. Enums are stored by
    // name, and numbers and vectors in string form, so compareWithCmdRec can parse them back.
    ArrayList<Pair<String, String>> params = new ArrayList<>(7);
    params.add(Tuple.create("axis", m_axis.toString()));
    params.add(Tuple.create("length", Double.toString(m_length)));
    params.add(Tuple.create("points", m_points.toString()));
    params.add(Tuple.create("mode", m_mode.name()));
    params.add(Tuple.create("uMode", m_uMode.name()));
    params.add(Tuple.create("coverMode0", m_coverMode0.name()));
    params.add(Tuple.create("coverMode1", m_coverMode1.name()));
    return new Odb3DCmdRecord(Odb3DCommand.Sweep, getObjectName(), params);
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
    return identical ? true : compareWithCmdRec(cmdRec);
  }// compareWithCmdRec


  /**
   * Each parameter is checked in turn; the first missing or different one yields false, and any
   * extra parameter is ignored.
   */
  private boolean compareWithCmdRec(Odb3DCmdRecord cmdRec)
  {
    try
    {
      final String axis = cmdRec.getParameter("axis");
      // The axis is compared using Vector3.eq against the parsed vector, not by string.
      if(!(axis != null && m_axis.eq(Vector3.parse(axis))))
      {// ERROR: incompatible axes
        return false;
      }

      final String length = cmdRec.getParameter("length");
      // The length is compared using gEQ after parsing, so "2.0" and "2" would both be accepted.
      if(!(length != null && Algorithm.gEQ(m_length, Strings.gParseDouble(length))))
      {// ERROR: incompatible length
        return false;
      }

      final String points = cmdRec.getParameter("points");
      if(!(points != null && m_points.equals(Vertex.parseVertexList(points))))
      {// ERROR: incompatible control points
        return false;
      }

      final String mode = cmdRec.getParameter("mode");
      // Enum modes compare by name. A missing parameter gives null, which never equals a name.
      if(!(m_mode.name().equals(mode)))
      {// ERROR: incompatible polygon modes
        return false;
      }

      final String uMode = cmdRec.getParameter("uMode");
      if(!(m_uMode.name().equals(uMode)))
      {// ERROR: incompatible u modes
        return false;
      }

      // The two cover modes are checked separately, so swapping them makes the records differ.
      final String coverMode0 = cmdRec.getParameter("coverMode0");
      if(!(m_coverMode0.name().equals(coverMode0)))
      {// ERROR: incompatible cover modes
        return false;
      }

      final String coverMode1 = cmdRec.getParameter("coverMode1");
      if(!(m_coverMode1.name().equals(coverMode1)))
      {// ERROR: incompatible cover modes
        return false;
      }

      // NOTE: Additional parameters are ignored!
      return true;
    }
    catch(ParseException ignored) {}

    return false;
  }// compareWithCmdRec

}// class Odb3DSweepCmd
