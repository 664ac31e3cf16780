/*
 * User data that reports whether it may be edited.
 */
package egr.eai.fw;

public interface IUserData
{
    boolean isEditable();
}
