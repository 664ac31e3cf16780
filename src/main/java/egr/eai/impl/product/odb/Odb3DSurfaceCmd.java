package egr.eai.impl.product.odb;

import egr.eai.gf.sg.IPrimitive;
import egr.eai.gf.sg.Odb3DCmdRecord;
import egr.eai.gf.sg.Odb3DCommand;
import egr.eai.gf.sg.SplineMode;
import egr.eai.types.Vertex;
import egr.generic.Pair;
import egr.generic.Strings;
import egr.generic.Tuple;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Command to create a bspline surface.
 */
class Odb3DSurfaceCmd extends Odb3DCmd
{
  private final ArrayList<Vertex> m_points;
  private final int m_uDim, m_wDim;
  private final SplineMode m_uMode, m_wMode;


  /**
   * Constructs command.
   * @param objectName Object name.
   * @param points Control points.
   * @param uDim U dimension.
   * @param wDim W dimension.
   * @param uMode U mode.
   * @param wMode W mode.
   */
  Odb3DSurfaceCmd(String objectName, List<Vertex> points, int uDim, int wDim,
                  SplineMode uMode, SplineMode wMode)
  {
    super(objectName);
    assert(!points.contains(null));
    assert(uMode != null && wMode != null);

    // The control points are copied, so later changes made by the caller do not affect this
    // command.
    m_points = new ArrayList<>(points);
    m_uDim = uDim;
    m_wDim = wDim;
    m_uMode = uMode;
    m_wMode = wMode;
  }// Odb3DSurfaceCmd



  /**
   * Returns the command code.
   * @return The command code.
   */
  @Override
  Odb3DCommand getCommand()
  {
    return Odb3DCommand.Surface;
  }// getCommand


  /**
   * Executes the command.
   * @param processor Database processor.
   */
  @Override
  void execute(Odb3DProcessor processor)
  {
    // Any existing object with this name is deleted first, so the new surface replaces it.
    deleteObj(processor);
    IPrimitive father = getFather(processor);
    String basename = getBasename();

    processor.objectCreated(processor.getScene().newSurface(
      father, basename, m_uDim, m_wDim, m_points, m_uMode, m_wMode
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
    // Five parameters, one per constructor value. The points are stored in list string form, which
    // compareWithCmdRec reads back using Vertex.parseVertexList.
    ArrayList<Pair<String, String>> params = new ArrayList<>(5);
    params.add(Tuple.create("points", m_points.toString()));
    params.add(Tuple.create("uDim", Integer.toString(m_uDim)));
    params.add(Tuple.create("wDim", Integer.toString(m_wDim)));
    params.add(Tuple.create("uMode", m_uMode.name()));
    params.add(Tuple.create("wMode", m_wMode.name()));
    return new Odb3DCmdRecord(Odb3DCommand.Surface, getObjectName(), params);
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
   * Each parameter is checked in turn; the first missing or different one yields false.
   */
  private boolean compareWithCmdRec(Odb3DCmdRecord cmdRec)
  {
    try
    {
      final String points = cmdRec.getParameter("points");
      // Vertex lists are compared element by element with equals after parsing the recorded
      // string.
      if(!(points != null && m_points.equals(Vertex.parseVertexList(points))))
      {// ERROR: incompatible control points
        return false;
      }

      final String uDim = cmdRec.getParameter("uDim");
      if(!(uDim != null && m_uDim == Strings.gParseInt(uDim)))
      {// ERROR: incompatible u dimensions
        return false;
      }

      final String wDim = cmdRec.getParameter("wDim");
      if(!(wDim != null && m_wDim == Strings.gParseInt(wDim)))
      {// ERROR: incompatible w dimensions
        return false;
      }

      final String uMode = cmdRec.getParameter("uMode");
      // No null check is needed: equals returns false for a missing mode.
      if(!(m_uMode.name().equals(uMode)))
      {// ERROR: incompatible u modes
        return false;
      }

      final String wMode = cmdRec.getParameter("wMode");
      if(!(m_wMode.name().equals(wMode)))
      {// ERROR: incompatible w modes
        return false;
      }

      // NOTE: Additional parameters are ignored!
      return true;
    }
    catch(ParseException ignored) {}

    return false;
  }// compareWithCmdRec

}// class Odb3DSurfaceCmd
