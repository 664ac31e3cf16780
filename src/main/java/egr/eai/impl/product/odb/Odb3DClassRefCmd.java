/*
 * Creates an empty top node under the parent named by its path and keeps a class name and an
 * argument list. For class names starting with "::ofml::go::Go", it then applies a rotation, a
 * translation or both to the new node, taken from numeric arguments. handleGoType picks the
 * transform by the name's suffix, and the go* helpers read angles in degrees and lengths through
 * getNumberArg. newCmdRecord and compareWithCmdRec write the class name and arguments into a
 * command record and read them back for matching.
 */
package egr.eai.impl.product.odb;

import egr.eai.gf.sg.IPrimitive;
import egr.eai.gf.sg.ITop;
import egr.eai.gf.sg.Odb3DCmdRecord;
import egr.eai.gf.sg.Odb3DCommand;
import egr.eai.product.odb.ODBException;
import egr.eai.types.Axis;
import egr.eai.types.Matrix4;
import egr.eai.types.Vector3;
import egr.generic.Pair;
import egr.generic.Tuple;
import egr.generic.rpn.RpnValue;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

class Odb3DClassRefCmd extends Odb3DCmd
{

private final String      m_className;
/**
 * The argument list is wrapped in one RpnValue, so it is written with toString and compared with
 * equals as a whole.
 */
private final RpnValue    m_args;


Odb3DClassRefCmd(String        pPathname,
                 String        pClassName,
                 List<RpnValue> pArgs)
{
    super(pPathname);

    assert     pClassName != null && !pArgs.contains(null);

    m_className = pClassName;
    m_args      = new RpnValue(pArgs);
}

@Override
Odb3DCommand getCommand() { return Odb3DCommand.ClassRef; }

@Override
void execute(Odb3DProcessor pOdbProc) throws ODBException
{
    deleteObj(pOdbProc);

    IPrimitive      pFather   = getFather(pOdbProc);
    String          pBasename = getBasename();

    ITop            pTop;
    // The node is registered with the processor before any go transform is applied to it.
    pTop/*          */= pOdbProc.getScene().newTop(pFather, pBasename);
    pOdbProc.objectCreated(pTop, getObjectName());
    // Any other class name leaves the node as newTop created it.
    if (m_className.startsWith("::ofml::go::Go")) { handleGoType(pOdbProc,
                                                                 pTop); }
}

@Override
Odb3DCmdRecord newCmdRecord()
{
    ArrayList<Pair<String, String>> params = new ArrayList<>(2);
    // Both parameters are stored as text; compareWithCmdRec parses args back with RpnValue.parse.
    params/*   */.add(Tuple.create("className", m_className));
    params/*   */.add(Tuple.create("args", m_args.toString()));
    return new Odb3DCmdRecord(Odb3DCommand.ClassRef, getObjectName(), params);
}

@Override  // Cmd
protected boolean compareWithCmdRec(Odb3DCmdRecord pCmdRec,
                                    boolean        pIsDel)
{
    // pIsDel is not consulted here, so deletion records are also matched by class name and
    // arguments. A missing className fails the equals check because m_className is non-null.
    try
    {
        String      className
            = pCmdRec.getParameter("className"); if (!m_className.equals(
                                                      className)) { return false; }
        String      args  = pCmdRec.getParameter("args");
        // A missing or unparsable args value means no match.
        return args != null && m_args.equals(RpnValue.parse(args));
    }
    catch (ParseException s) { return false; }
}

private void handleGoType(Odb3DProcessor pOdbProc,
                          ITop           pTop) throws ODBException
{
    // strip the "::ofml::go::Go" prefix
    String      goTypeName  = m_className.substring(14);
    // 14 is the length of the prefix, so "::ofml::go::GoDoor" yields "Door".
    int         goTypeNameN = goTypeName.length();
    // A class name that is exactly the prefix applies no transform.
    if (goTypeNameN == 0) { return; }

    char        goTypeName0 = goTypeName.charAt(0);

    // key: name length in the upper 16 bits, first character in the lower ones
    switch (goTypeNameN << 16 | goTypeName0)
    {
    // A key only narrows the choice, and each case still compares the whole suffix. For example,
    // "Dxyz" shares the key of "Door" (4 << 16 | 'D') but matches nothing.
    case (4 << 16) | 'D': if (goTypeName.equals("Door")) { goRot(pOdbProc,
                                                                 pTop,
                                                                 Axis.Y); } break;
    case (5 << 16) | 'X': if (goTypeName.equals("XLRot")) { goRot(pOdbProc,
                                                                  pTop,
                                                                  Axis.X); } break;
    case (5 << 16) | 'Y': if (goTypeName.equals("YLRot")) { goRot(pOdbProc,
                                                                  pTop,
                                                                  Axis.Y); } break;
    case (5 << 16) | 'Z': if (goTypeName.equals("ZLRot")) { goRot(pOdbProc,
                                                                  pTop,
                                                                  Axis.Z); } break;
    // Drawer translates along Z, while Door, DoorFix and YLRot all rotate about Y.
    case (6 << 16) | 'D': if (goTypeName.equals("Drawer")) { goTrans(pOdbProc,
                                                                     pTop,
                                                                     Axis.Z); } break;
    case (7 << 16) | 'D': if (goTypeName.equals("DoorFix")) { goRot(pOdbProc,
                                                                    pTop,
                                                                    Axis.Y); } break;
    case (7 << 16) | 'X': if (goTypeName.equals("XLTrans")) { goTrans(pOdbProc,
                                                                       pTop,
                                                                       Axis.
                                                                           X); } break;
    case (7 << 16) | 'Y': if (goTypeName.equals("YLTrans")) { goTrans(pOdbProc,
                                                                       pTop,
                                                                       Axis.
                                                                           Y); } break;
    case (7 << 16) | 'Z': if (goTypeName.equals("ZLTrans")) { goTrans(pOdbProc,
                                                                       pTop,
                                                                       Axis.
                                                                           Z); } break;
    case (9 << 16) | 'F': if (goTypeName.equals("FlapXLRot")) { goRot(pOdbProc,
                                                                       pTop,
                                                                       Axis.X); } break;
    // YRotYLTrans and YLTransZDepTrans apply only a Y translation, with no rotation.
    case (11 << 16) | 'Y': if (goTypeName.equals("YRotYLTrans")) { goTrans(
                                                                         pOdbProc,
                                                                         pTop,
                                                                         Axis.Y); } break;
    case (12 << 16) | 'X': if (goTypeName.equals("XLRotYLTrans")) { goRotTrans(
                                                                        pOdbProc,
                                                                        pTop,
                                                                        Axis.X,
                                                                        Axis.Y); } break;
    case (12 << 16) | 'Y': if (goTypeName.equals("YLRotZLTrans")) { goRotTrans(
                                                                        pOdbProc,
                                                                        pTop,
                                                                        Axis.Y,
                                                                        Axis.Z); } break;
    // This is the only case with two translation axes, and it needs at least nine arguments.
    case (14 << 16) | 'X': if (goTypeName.equals("XLRotYLZLTrans")) { goRotTrans2(
                                                                           pOdbProc,
                                                                           pTop,
                                                                           Axis.
                                                                               X,
                                                                           Axis.
                                                                               Y,
                                                                           Axis.
                                                                               Z); } break;
    case (16 << 16) | 'Y': if (goTypeName.equals("YLTransZDepTrans")) { goTrans(
                                                                            pOdbProc,
                                                                            pTop,
                                                                            Axis.
                                                                                Y); } break;
    // Unknown suffixes fall through without changing the node.
    default: break;
    }
}

/**
 * Rotates the node's current matrix about pAxis by the third argument (index 2), read in degrees
 * and applied negated; e.g. 90 gives a rotation of -π/2. At least three arguments are required.
 */
private void goRot(Odb3DProcessor pOdbProc,
                   ITop           pTop,
                   Axis           pAxis) throws ODBException
{
    double      angleRad = Math.toRadians(getNumberArg(pOdbProc, 3, 2));

    Matrix4 t = pTop.getMatrix();
    switch (pAxis)
    {
    case X: t = /* */t.rotateX(-angleRad); break;
    case Y: t = /* */t.rotateY(-angleRad); break;
    case Z: t = /* */t.rotateZ(-angleRad); break;
    }
    pTop.setMatrix(t);
}

/**
 * Sets the node's position to the third argument along pAxis, with zero on the other two axes;
 * e.g. Drawer with 40 at index 2 gives (0, 0, 40).
 */
private void goTrans(Odb3DProcessor pOdbProc,
                     ITop           pTop,
                     Axis           pAxis) throws ODBException
{
    double      tX      = 0;
    double      tY      = 0;
    double      tZ      = 0;
    double      length  = getNumberArg(pOdbProc, 3, 2);

    switch (pAxis)
    {
    case X: tX = /* */length; break;
    case Y: tY = /* */length; break;
    case Z: tZ = /* */length; break;
    }
    pTop.setPosition(new Vector3(tX, tY, tZ));
}

/**
 * Reads the angle from index 2 and the length from index 5 of at least six arguments. It rotates
 * the node through ITop.rotate by the negated angle, then sets the position along pTransAxis with
 * zeros elsewhere. For example, XLRotYLTrans with 30 and 100 rotates by -30° about X and positions
 * the node at (0, 100, 0).
 */
private void goRotTrans(Odb3DProcessor pOdbProc,
                        ITop           pTop,
                        Axis           pRotAxis,
                        Axis           pTransAxis) throws ODBException
{
    double      rotAngleRad = Math.toRadians(getNumberArg(pOdbProc, 6, 2));

    double      tLength     = getNumberArg(pOdbProc, 6, 5);

    switch (pRotAxis)
    {
    case X: pTop.rotate(Axis.X, -rotAngleRad); break;
    case Y: pTop.rotate(Axis.Y, -rotAngleRad); break;
    case Z: pTop.rotate(Axis.Z, -rotAngleRad); break;
    }

    double      tX          = 0;
    double      tY          = 0;
    double      tZ          = 0;
    switch (pTransAxis)
    {
    case X: tX = /* */tLength; break;
    case Y: tY = /* */tLength; break;
    case Z: tZ = /* */tLength; break;
    }
    pTop.setPosition(new Vector3(tX, tY, tZ));
}

/**
 * Works like goRotTrans but adds a second length at index 8 of at least nine arguments. Each
 * length fills its own axis component, e.g. (0, len1, len2) for XLRotYLZLTrans; if both
 * translation axes were equal, the second length would overwrite the first.
 */
private void goRotTrans2(Odb3DProcessor pOdbProc,
                         ITop           pTop,
                         Axis           pRotAxis,
                         Axis           pTransAxis1,
                         Axis           pTransAxis2) throws ODBException
{
    double      rotAngleRad = Math.toRadians(getNumberArg(pOdbProc, 9, 2));

    double      tLength1    = getNumberArg(pOdbProc, 9, 5);
    double      tLength2    = getNumberArg(pOdbProc, 9, 8);

    switch (pRotAxis)
    {
    case X: pTop.rotate(Axis.X, -rotAngleRad); break;
    case Y: pTop.rotate(Axis.Y, -rotAngleRad); break;
    case Z: pTop.rotate(Axis.Z, -rotAngleRad); break;
    }

    double      tX          = 0;
    double      tY          = 0;
    double      tZ          = 0;
    switch (pTransAxis1)
    {
    case X: tX = /* */tLength1; break;
    case Y: tY = /* */tLength1; break;
    case Z: tZ = /* */tLength1; break;
    }
    switch (pTransAxis2)
    {
    case X: tX = /* */tLength2; break;
    case Y: tY = /* */tLength2; break;
    case Z: tZ = /* */tLength2; break;
    }
    pTop.setPosition(new Vector3(tX, tY, tZ));
}

/**
 * Returns argument pNumberArgI as a number after checking that at least pMinTotalArgC arguments
 * exist. Every caller passes a minimum above the index, so the get below stays in range.
 */
private double getNumberArg(Odb3DProcessor pOdbProc,
                            int            pMinTotalArgC,
                            int            pNumberArgI) throws ODBException
{
    List<RpnValue>     args  = m_args.getVector();
    int                argN  = args.size();
    // Example: goRot with only two arguments throws here with "requires (at least) 3 arguments".
    if (argN < pMinTotalArgC) { throw new ODBException("%s: %s requires "
                                                       + "(at least) %d arguments",
                                                       new Object[] { getFullName(
                                                                          pOdbProc),
                                                                      m_className,
                                                                      pMinTotalArgC }); }

    RpnValue    arg   = args.get(pNumberArgI);
    // The message counts arguments from 1, so index 2 is reported as argument 3.
    if (arg.getType() != RpnValue.Type.Number)
        { throw new ODBException("%s: argument %d of %s must be a number",
                                 new Object[] { getFullName(pOdbProc),
                                                pNumberArgI + 1,
                                                m_className }); }
    return arg.getNumber();
}

} // end class Odb3DClassRefCmd
// end of file
