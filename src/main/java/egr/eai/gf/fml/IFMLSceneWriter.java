package egr.eai.gf.fml;

import egr.eai.gf.sg.IPrimitive;
import egr.eai.gf.sg.IScene;
import egr.eai.gf.sg.SceneStructureException;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * Writes scene graphs as FML to text streams.
 * 
 */
public interface IFMLSceneWriter {

    /**
     * Writes a scene as FML.
     * 
     * @param scene The scene. 
     * @param target The target writer.
     * @param encoding The encoding to report back in the FML header.
     * @throws IOException as usual.
     * @throws SceneStructureException if there is something wrong with the scene's structure.
     */
    public void write(IScene scene, Writer target, Charset encoding) throws IOException, SceneStructureException;
    
    /**
     * Writes a scene as FML starting with a specific primitive.
     * 
     * @param prim The primitive, which will be the new root element.
     * @param target The target writer.
     * @param encoding The encoding to report back in the FML header.
     * @throws IOException as usual.
     * @throws SceneStructureException if there is something wrong with the scene's structure.
     */
    public void write(IPrimitive prim, Writer target, Charset encoding) throws IOException, SceneStructureException;
    
} /* interface IFMLSceneWriter */
