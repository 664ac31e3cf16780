/*
 * Mutable box for one public int, zero unless given to the constructor.
 */
package egr.generic;

public class IntHolder
{
    public int value;
    
    public IntHolder() { }
    
    public IntHolder(int i) { value = i; }
}
