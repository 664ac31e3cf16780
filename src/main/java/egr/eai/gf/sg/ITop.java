package egr.eai.gf.sg;

/**
 * Operation scene top.
 * 
 * <p>VW version extends regular top.
 */
public interface ITop extends IPrimitive {

    public void setOdbData(Odb3DData odbData);
    public Odb3DData getOdbData();

    /**
     * Collision is switched by enableCD and disableCD rather than a boolean setter.
     */
    public boolean canCollide();
    public void enableCD();
    public void disableCD();
    
    public boolean isSelectable();
    public void setSelectable(boolean selectable);
    
}
