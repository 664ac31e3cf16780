package egr.eai.product.odb;

import egr.eai.dsr.PackageNotFoundException;
import egr.eai.gf.sg.ITop;
import egr.eai.util.CatalogId;
import egr.generic.gdr.GDRValue;

import java.util.Map;

/**
 * Erzeugt die im ppp_eulip format existierenden Dateien für die Einstellungen an der Leuchte.
 */
public interface IODBManager {
   
   /**
    * The returned processor's process method takes the same arguments as processOdb3D and declares
    * the same exceptions.
    */
   public IODB3DProcessor newOdb3DProcessor();
   
   public void processOdb3D(ITop light, boolean lowPoly, CatalogId spcScenePkg, Map<String, GDRValue> externalPropVals) 
      throws ODBException, PackageNotFoundException;
   
}
