/*
 * Declares a processor that builds data for a light from its top scene node, logging to a settable
 * writer.
 */
package egr.eai.product.odb;

import egr.eai.dsr.PackageNotFoundException;
import egr.eai.gf.sg.ITop;
import egr.eai.util.CatalogId;
import egr.generic.gdr.GDRValue;

import java.io.PrintWriter;
import java.util.Map;

/**
 * Erzeugt die Leuchtendaten im ppp_eulip format.
 */
public interface IODB3DProcessor {
   
   public void process(ITop light, boolean lowPoly, CatalogId spcScenePkg, Map<String, GDRValue> externalPropVals) 
   throws ODBException, PackageNotFoundException;
   
   /**
    * Supplies the PrintWriter used for log output.
    */
   public void setLogWriter(PrintWriter pw);
   
}
