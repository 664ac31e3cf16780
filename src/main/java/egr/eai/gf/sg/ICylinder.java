/*
 * Exposes a cylinder primitive's length and radius as doubles, each with a getter and setter.
 */
package egr.eai.gf.sg;

/**
 * Round cylinder.
 * 
 */
public interface ICylinder extends IPrimitive {

    public double getLength();
    public void setLength(double val);
    
    public double getRadius();
    public void setRadius(double val);
    
} /* interface ICylinder */
