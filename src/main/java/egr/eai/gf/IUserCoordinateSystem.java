/*
 * Maps world points as VectorXZ to user points as Vector2, and world angles to user angles, using
 * a world origin and a user origin and rotation that are set together; the user system can be
 * switched on or off.
 */
package egr.eai.gf;

import egr.eai.fapi.IFApiBase;
import egr.eai.types.Vector2;
import egr.eai.types.VectorXZ;

public interface IUserCoordinateSystem
{
  public void initialize(IFApiBase fApi);

  public void setWorldOrigin(VectorXZ ptWorldOrigin);
  public VectorXZ getWorldOrigin();

  public void setUserOriginAndRotation(VectorXZ ptUserOrigin, double angle);
  public VectorXZ getUserOrigin();
  public double getUserRotation();

  public void setUserCoordinateSystem(boolean enable);
  public boolean isUserCoordinateSystem();

  public Vector2 worldToUserPoint(VectorXZ ptWorld);
  public double worldToUserAngle(double angleWorld);
  public VectorXZ userToWorldPoint(Vector2 ptUser);
  public double userToWorldAngle(double angleUser);
}
