/*
 * Mutable holder of one view setup: a name, viewpoint and reference point vectors, zoom, near and
 * far plane values and a projection mode. The setters for the name, both points and the mode
 * reject null, while the numeric setters accept any double. clone gives a field-by-field copy.
 */
package egr.eai.gf;

import egr.eai.fapi.ProjectionMode;
import egr.eai.types.Vector3;
import egr.generic.Flags;
import egr.generic.NullArgumentException;

/** 
 * struct that defines an item on the setup translation list that
 * made the viewpoint. This struct is used only internally.
 */
public final class GFSetup implements Cloneable
{
	/**
	 * Defaults are an empty name, both points at Vector3.ZERO, zoom and both planes at 0.0, and
	 * Perspective3D projection.
	 */
	private String m_name = "";
	private Vector3 m_viewpoint = Vector3.ZERO;
	private Vector3 m_refpoint = Vector3.ZERO;
	private double m_zoom;
	private double m_nearPlane;
	private double m_farPlane;
	private Flags<ProjectionMode> m_projMode = ProjectionMode.Perspective3D;
	
	@Override
	public GFSetup clone()
	{
	    try
	    {
	        // Object.clone copies each field, so the clone shares the same Vector3 and Flags
	        // instances as the original; replacing one through a setter on either copy leaves the
	        // other unchanged.
	        return (GFSetup) super.clone();
	    }
	    catch (CloneNotSupportedException e)
	    {
	        throw new AssertionError(e); // cannot happen, class is Cloneable
	    }
	}
	
	public void setName(String name)
	{
        if (name == null) { throw new NullArgumentException("name"); }
	    
	    m_name = name;
	}
	
	public String getName()
	{
	    return m_name;
	}
	
	public void setViewpoint(Vector3 viewpoint)
	{
        if (viewpoint == null) { throw new NullArgumentException("viewpoint"); }
	    
	    m_viewpoint = viewpoint;
	}
	
	public Vector3 getViewpoint()
	{
	    return m_viewpoint;
	}
	
	public void setRefpoint(Vector3 refpoint)
	{
        if (refpoint == null) { throw new NullArgumentException("refpoint"); }
	    
	    m_refpoint = refpoint;
	}
	
	public Vector3 getRefpoint()
	{
	    return m_refpoint;
	}
	
	/**
	 * No range check: zero, negative, NaN or infinite zoom is stored as given.
	 */
	public void setZoom(double zoom)
	{
	    m_zoom = zoom;
	}
	
	public double getZoom()
	{
	    return m_zoom;
	}
	
	/**
	 * Near and far planes are stored independently, with no check of one against the other.
	 */
	public void setNearPlane(double nearPlane)
	{
	    m_nearPlane = nearPlane;
	}

    public double getNearPlane()
    {
        return m_nearPlane;
    }
    
    public void setFarPlane(double farPlane)
    {
        m_farPlane = farPlane;
    }
    
    public double getFarPlane()
    {
        return m_farPlane;
    }
    
    public void setProjectionMode(Flags<ProjectionMode> projMode)
    {
        if (projMode == null) { throw new NullArgumentException("projMode"); }
        
        m_projMode = projMode;
    }
    
    public Flags<ProjectionMode> getProjectionMode()
    {
        return m_projMode;
    }
}
