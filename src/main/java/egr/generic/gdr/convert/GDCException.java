/*
 * Error raised while building or using a context, with public format-string constructors and an
 * optional prefix that setMessagePrefix puts before the message.
 */
package egr.generic.gdr.convert;

import egr.generic.Strings;
import egr.generic.gdr.GDRException;

public class GDCException extends GDRException
{
  private static final long serialVersionUID = -2815391156266201824L;

  public GDCException(String msgFormatStr, Object... args) {
    super(msgFormatStr, args);
  }

  public GDCException(Throwable cause, String msgFormatStr, Object... args) {
    super(cause, msgFormatStr, args);
  }
  
  private String m_msgPrefix;
  
  @Override
  public String getMessage() {
    String msg  = super.getMessage();
    String prfx = m_msgPrefix;
    // A null or empty prefix leaves the message unchanged.
    return Strings.gIsNullOrEmpty(prfx) ? msg : prfx + msg;
  }
  
  public final void setMessagePrefix(String prefix) {
    m_msgPrefix = prefix;
  }

}
