package egr.eai.product.ocd;

import egr.eai.exceptions.DataProcessingException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.fw.ISession;
import egr.eai.product.InvalidVariantCodeException;
import egr.eai.product.ofml.IProductDb;
import egr.eai.project.IProject;

/**
 * OCD product database.
 */
public interface IOCDProductDb extends IProductDb {
   
   /**
    * Creates a new configuration set for this database.
    * @param session Session object.
    * @param prjID Project.
    * @param a4CstmNumber Customer ID.
    * @param taskNr Task number.
    * @param taskLine Task line.
    * @param previousA4 Previous architecture.
    * @return A new configuration set.
    * @throws DatabaseException Thrown for database errors.
    * @throws DataProcessingException Thrown for processing errors unrelated to the database layer.
    * @throws InvalidVariantCodeException If the specified variant spec. does not match the scheme for valid variant specs.
    */
   public IOCDConfiguration getNewConfiguration(ISession session, IProject prjID, String a4CstmNumber, String taskNr, String taskLine, String previousA4) throws DatabaseException, DataProcessingException, InvalidVariantCodeException;    
   
}
