/*
 * Marker interface that declares no members.
 */
package egr.eai.fw;

public interface IPrefDbUserData
{
}
