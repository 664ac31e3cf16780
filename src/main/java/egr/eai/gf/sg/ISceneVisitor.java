/*
 * Declares one visit overload for each of the twelve primitive interfaces. An ISceneElement.accept
 * implementation can therefore pick the overload matching its own type. Every overload may throw
 * Exception, as accept also declares.
 */
package egr.eai.gf.sg;

/* Visitor interface for scene elements. 
 */
public interface ISceneVisitor {
    public void visit(IBlock block) throws Exception;
    public void visit(ICylinder cylinder) throws Exception;
    public void visit(IEllipsoid ellipsoid) throws Exception;
    public void visit(IFrame frame) throws Exception;
    public void visit(IHole hole) throws Exception;
    public void visit(IImpPolygon imp) throws Exception;
    public void visit(IPolygon polygon) throws Exception;
    public void visit(IRotationPolygon polygon) throws Exception;
    public void visit(ISphere sphere) throws Exception;
    public void visit(ISurface surface) throws Exception;
    public void visit(ISweepPolygon polygon) throws Exception;
    public void visit(ITop top) throws Exception;
} /* ISceneVisitor */
