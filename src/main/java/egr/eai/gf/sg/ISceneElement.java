/*
 * accept lets an ISceneVisitor dispatch on the concrete element type.
 */
package egr.eai.gf.sg;

public interface ISceneElement {
    public void accept(ISceneVisitor visitor) throws Exception;
} /* ISceneElement */
