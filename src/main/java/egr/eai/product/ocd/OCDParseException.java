package egr.eai.product.ocd;

import egr.generic.Immutable;
import egr.generic.ImmutableList;

import java.util.List;

/**
 * Indicates that an OCD program could not be parsed.
 */
public class OCDParseException extends OCDException {

   private static final long serialVersionUID = 858833092108218451L;
      
   /**
    * Starts as an empty list, so getErrorLocation returns an empty list until setErrorLocation is
    * called.
    */
   private ImmutableList<String> m_errorLocation = Immutable.emptyList();
   
   public OCDParseException(String msg, Object... args) {
      super(msg, args);
   }

   public OCDParseException(Throwable cause, String msg, Object... args) {
      super(cause, msg, args);
   }   
   
   /**
    * Sets the error location.
    * @param objectIds A list of object IDs that lead to the error.
    */
   public void setErrorLocation(List<String> objectIds) {
      // Replaces any earlier location rather than appending to it.
      m_errorLocation = Immutable.copy(objectIds);
   }
   
   /**
    * Returns the error locations set via setErrorLocation.
    * @return Read-only list.
    */
   public List<String> getErrorLocation() {
      return m_errorLocation;
   }
   
}
