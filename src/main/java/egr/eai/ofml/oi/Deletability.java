/*
 * Four deletion levels, each tied to an integer code from -1 to 2 that value() returns.
 */
package egr.eai.ofml.oi;

public enum Deletability
{
   NotDeletable(-1),
   DeleteWithParent(0),
   Cutable(1),
   Deletable(2);
   
   private final int m_value;
   
   Deletability(int value)
   {
      m_value = value;
   }
   
   public int value()
   {
      return m_value;
   }
}
