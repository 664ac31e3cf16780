package egr.eai.product.odb;

import egr.eai.gf.sg.IPrimitive;
import egr.eai.gf.sg.SceneStructureException;

import java.io.IOException;
import java.io.Writer;

/**
 * Schreibt eine CSV Datei mit für den ODB3D Export relevanten Primitive Daten.
 */
public interface IOdbCSVWriter {
   
   /**
    * Schreibt eine Datei, die alle, für den ppp_eulip Export relevanten Informationen
    * zu den Primitives der Leuchte enthält.
    * @param light Text zur Leuchte.
    * @param egrLight Top-level Primitive der Leuchte.
    * @param writer Zum Schreiben des CSV Inhalts.
    * @throws IOException Fehler beim Schreiben der Datei.
    * @throws SceneStructureException Fehler in der Szenenstruktur.
    */
   public void write(String light, IPrimitive egrLight, Writer writer) throws IOException, SceneStructureException;
   
}
