/*
 * Mutable record of a user's stored login data (salt, stored and server keys, iteration count,
 * role names), which toUserInformation passes to UserInformation.get in one call.
 */
package egr.eai.impl.project.db;

import egr.eai.fw.auth.UserInformation;

import java.util.Set;

/**
 * UserInfoData holds the stored credentials and roles of a user.
 */
public final class UserInfoData
{
    public Integer dbid;
    public short ddom_id;
    public String user_name;
    public byte[] salt;
    public byte[] stored_key;
    public byte[] server_key;
    public int iter_count;
    public Set<String> roles;

    public UserInfoData() {}

    public UserInformation toUserInformation()
    {
        return UserInformation.get(user_name, roles, salt, stored_key, server_key, iter_count);
    }
}
