/*
 * Declares the settings of a 2D drawing view as setter and getter pairs: grid display and spacing;
 * grid snapping with spacing, origin and angle; object snapping with modes and radius; crosshair
 * size and pick radius; ortho mode with angles. Initialization takes the application and the GF
 * manager. Persistency can be switched on with a file name, optionally loading it at once, or
 * switched off.
 */
package egr.eai.twodim;

import egr.eai.fw.IApplication;
import egr.eai.gf.IGFManager;
import egr.eai.types.Size;
import egr.eai.types.Vector2;

public interface ITwoDimConfig
{
    // General.

    public void initialize (IApplication application, IGFManager gfManager);

    // Grid.

    public void setGridOn (boolean isOn);
    public boolean isGridOn ();

    public void setGridSpacing (Size spacing);
    public Size getGridSpacing ();

    // GridSnap.

    public void setGirdSnapOn (boolean isOn);
    public boolean isGridSnapOn ();

    public void setGridSnapSpacing (Size spacing);
    public Size getGridSnapSpacing ();

    public void setGridSnapOrigin (Vector2 origin);
    public Vector2 getGridSnapOrigin ();

    public void setGridSnapAngle (double angle);
    public double getGridSnapAngle ();

    // ObjSnap.

    public void setObjSnapOn (boolean value);
    public boolean isObjSnapOn ();

    /**
     * Several snap modes are carried together in this one int value.
     */
    public void setObjSnapModes (int modes);
    public int getObjSnapModes ();

    public void setObjSnapRadius (int radius);
    public int getObjSnapRadius ();

    // Hudware.

    public void setCrosshairSize (int value);
    public int getCrosshairSize ();

    public void setPickRadius (int radius);
    public int getPickRadius ();

    // Ortho.

    public int setOrthoOn (boolean value);
    public boolean isOrthoOn ();

    /**
     * Ortho angles are passed as a Vector2 rather than as a single angle.
     */
    public void setOrthoAngles (Vector2 angles);
    public Vector2 getOrthoAngles ();

    // Persistency.

    public void enablePersistency (String fileName, boolean loadNow);
    public void disablePersistency ();
}
