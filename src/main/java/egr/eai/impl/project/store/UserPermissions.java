package egr.eai.impl.project.store;

import egr.eai.fw.ISession;
import egr.eai.fw.auth.UserInformation;
import egr.eai.impl.project.db.PriceListData;
import egr.eai.impl.project.db.ProjectGroupData;
import egr.eai.impl.project.db.ProjectSchema;
import egr.eai.project.store.Permission;
import egr.eai.project.store.PermissionDeniedException;
import egr.eai.project.store.ProjectDatabaseException;
import egr.generic.Flags;
import egr.generic.Strings;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Used by project store methods to check user permissions.
 */
public abstract class UserPermissions
{
  /**
   * One instance is shared by all sessions without user information. It keeps every default: not
   * authenticated, not admin, empty name, no roles.
   */
  private static final UserPermissions UNKNOWN_USER = new UserPermissions() {
    @Override String getUserDescription() { return "unauthenticated user"; }
  };
  /**
   * The private constructor limits subclasses to the ones nested in this class.
   */
  private UserPermissions() {}
  /** Returns the permissions of the user of the given session. */
  static UserPermissions get(final ISession session, final ProjectSchema schema, final short ddomId) throws ProjectDatabaseException
  {
    final UserInformation usrInfo = session.getUserInformation();
    if (usrInfo == null) return UNKNOWN_USER;
    // Admin roles are read from the schema per DDOM ID on every call.
    final Set <String> adminRoles = schema.lookupAdminRoles(ddomId);
    return new AuthenticatedUserPermissions(usrInfo, usrInfo.hasRole(adminRoles));
  }
  //- Own methods --------------------------------------------------------------------------------------------------------
  /** Tells whether this user is logged in. */
  public boolean isAuthenticatedUser() { return false; }
  /** Tells whether this user has admin privileges. */
  public boolean isAdminUser() { return false; }
  /** Returns the name of this user. */
  public String getUserName() { return ""; }
  /** Returns the set of roles of this user. */
  public Set <String> getUserRoles() { return Collections.emptySet(); }
  /** Returns a brief, English description of the user in two or three words. */
  abstract String getUserDescription();
  /**
   * Checks whether a user has the adequate permission to do something with the given project group (e.g. creating,
   * retrieving, modifying or deleting that group). Throws an appropriate exception of the user is not priviledged by his
   * roles accordingly.
   */
  final void check(final ProjectGroupData group, final Flags <Permission> required) throws PermissionDeniedException
  {
    // An empty requirement always passes, even for an unauthenticated user.
    if (required.isEmpty()) return;
    // missing holds the required permissions not granted for this group.
    final Flags <Permission> missing = required.andNot(getProjectGroupPermissions(group));
    if (missing.isEmpty()) return;
    final StringBuilder sb = new StringBuilder();
    sb.append(getUserDescription()).append(" has no permission to ");
    boolean first = true;
    // Permission.values() order keeps the message stable. Missing permissions are listed
    // lowercased and joined by '/', followed by " project in group 'id'".
    for (final Permission p: Permission.values())
    {
      if (missing.test(p))
      {
        if (first) first = false; else sb.append('/');
        sb.append(Strings.gToLower(p.toString()));
      }
    }
    sb.append(" project in group ").append('\'').append(group.pgrp_id).append('\'');
    throw new PermissionDeniedException(sb.toString());
  }
  /** Checks whether this user is granted access to a specific price list. */
  final void check(final PriceListData priceList) throws PermissionDeniedException
  {
    // A null price list always passes.
    if (priceList != null && !isPriceListAvailable(priceList))
      throw new PermissionDeniedException(
        "%s has no permission to use price list '%s'", getUserDescription(), priceList.plst_id
      );
  }
  /**
   * Checks whether this user admin permitted. Throws an appropriate exception of the user is not priviledged by his roles
   * accordingly.
   */
  final void checkAdmin(final String msg) throws PermissionDeniedException
  {
    if (!isAdminUser())
      throw new PermissionDeniedException("%s has no permission to %s", getUserDescription(), msg);
  }
  /** Returns the permissions of this user granted for the given project group. */
  Flags <Permission> getProjectGroupPermissions(final ProjectGroupData group)
  { return isAdminUser() || group.permissions.isEmpty() ? Permission.ALL : Flags.empty(); }
  /** Checks whether the price list with given data is available to this user. */
  boolean isPriceListAvailable(final PriceListData data) { return isAdminUser() || data.user_roles.isEmpty(); }
  //- Inner classes ------------------------------------------------------------------------------------------------------
  private static final class AuthenticatedUserPermissions extends UserPermissions
  {
    private final UserInformation m_userInfo;
    private final boolean m_isAdmin;
    /** Creates an instance of this class extracting property of interest from the given instance of user information. */
    AuthenticatedUserPermissions(final UserInformation userInfo, final boolean isAdmin)
    {
      this.m_userInfo = userInfo;
      this.m_isAdmin = isAdmin;
    }
    @Override
    public boolean isAuthenticatedUser() { return true; }
    @Override
    public boolean isAdminUser() { return m_isAdmin; }
    @Override
    public String getUserName() { return m_userInfo.getName(); }
    @Override
    public Set <String> getUserRoles() { return m_userInfo.getRoles(); }
    @Override
    String getUserDescription()
    {
      final String name = m_userInfo.getName();
      // The capacity adds 7 for "user '" (6 chars) plus the closing quote.
      final StringBuilder sb = new StringBuilder(name.length() + 7);
      sb.append("user \'").append(name).append('\'');
      return sb.toString();
    }
    @Override
    Flags <Permission> getProjectGroupPermissions(final ProjectGroupData group)
    {
      // Starting from the base rule means admins and groups without role entries return at once.
      Flags <Permission> prmssns = super.getProjectGroupPermissions(group);
      if (prmssns.equals(Permission.ALL)) return prmssns;
      final Map <String, Flags <Permission>> prjctGroupPrmssns = group.permissions;
      // Permissions of all the user's roles are ORed. Roles absent from the group add nothing, and
      // the loop stops once everything is granted.
      for (final String role: m_userInfo.getRoles())
      {
        final Flags <Permission> f = prjctGroupPrmssns.get(role);
        if (f == null) continue;
        prmssns = prmssns.or(f);
        if (prmssns.equals(Permission.ALL)) break;
      }
      return prmssns;
    }
    @Override boolean isPriceListAvailable(final PriceListData data)
    { return m_userInfo.hasRole(data.user_roles) || super.isPriceListAvailable(data); }
  } // class AuthenticatedUserPermissions
}
