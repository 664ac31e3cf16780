/*
 * Describes how an interactor symbol is displayed: a required offset, an optional view direction
 * with view angle, an optional x orientation and a hidden mode flag. The one-argument constructor
 * sets only the offset and turns hidden mode on. The full constructor drops an incomplete view
 * direction and derives hidden mode when none is given.
 */
package egr.eai.ofml.oap;

import egr.eai.types.Vector3;

public final class SymbolDisplay
{
    public SymbolDisplay(Vector3 symbolOffset)
    {
        m_symbolOffset = Utilities.checkArgument(symbolOffset, "symbolOffset");
        m_direction = null;
        m_viewAngle = null;
        m_orientationX = null;
        m_hiddenMode = true;
    }
    
    public SymbolDisplay(Vector3 offset, Vector3 dir, Double viewAngle, Vector3 orientationX, Boolean hiddenMode)
    {
        // a view direction is only kept if both direction and angle are given
        boolean hasViewDir = (dir != null) && (viewAngle != null);
        // Example: a direction given with a null viewAngle drops both, so getDirection and
        // getViewAngle return null.
        if(!hasViewDir)
        {
            dir = null;
            viewAngle = null;
        }
        // A null hiddenMode becomes true without a view direction and false with one, while an
        // explicit value is kept as given. orientationX is kept whether or not a view direction
        // exists.
        if(hiddenMode == null)
            hiddenMode = !hasViewDir;
        
        m_symbolOffset = Utilities.checkArgument(offset, "symbolOffset");
        m_direction = dir;
        m_viewAngle = viewAngle;
        m_orientationX = orientationX;
        m_hiddenMode = hiddenMode;
    }
    
    public Vector3 getSymbolOffset()
    {
        return m_symbolOffset;
    }
    
    public Vector3 getDirection()
    {
        return m_direction;
    }
    
    public Double getViewAngle()
    {
        return m_viewAngle;
    }
    
    public Vector3 getOrientationX()
    {
        return m_orientationX;
    }
    
    public boolean getHiddenMode()
    {
        return m_hiddenMode;
    }
    
    private final Vector3 m_symbolOffset;
    private final Vector3 m_direction;
    private final Double m_viewAngle;
    private final Vector3 m_orientationX;
    private final boolean m_hiddenMode;
}
