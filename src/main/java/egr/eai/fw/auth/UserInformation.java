/*
 * Immutable record of a user's name, role set and optional credential data (salt, stored key,
 * server key, iteration count), with validating factory methods, GDC conversion and XML writing
 * and reading. The four credential fields are either all null or all set: the name-and-roles
 * constructors and the XML reader leave them null, while get requires every one. The public
 * constructor, getValidated and read add the user's own name to the role set, and write relies on
 * that by leaving the name out of the role list, which read then adds back.
 */
package egr.eai.fw.auth;

import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.util.IDCheck;
import egr.eai.util.xml.XML;
import egr.eai.xml.ElementFormat;
import egr.eai.xml.IXMLWriter;
import egr.generic.Immutable;
import egr.generic.ImmutableSet;
import egr.generic.NullArgumentException;
import egr.generic.SortedArraySet;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCNullable;
import egr.generic.gdr.convert.annotation.GDCType;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

@GDCType(extensible = false, module = "egr.eai.rpc.fw.auth", factoryClass = UserInformation.GDCFactory.class)
public final class UserInformation
{
    private final String                        m_name;
    private final ImmutableSet<String>          m_roles;
    private final byte[]                        m_salt;
    private final byte[]                        m_storedKey;
    private final byte[]                        m_serverKey;
    /**
     * Boxed so that null can mark a record without credentials.
     */
    private final Integer                       m_iterCount;
    
    public UserInformation(String name, Set<String> roles)
    {
        this(name, roles, true);
    }
    
    /**
     * With copyRoles set, the roles are copied into a fresh SortedArraySet and the name is added,
     * so the caller's set is not changed; without it the roles are used as given, as when
     * getValidated has already built its own set or the GDC factory supplies them.
     */
    private UserInformation(String name, Set<String> roles, boolean copyRoles)
    {
        if (name == null)
            throw new NullArgumentException("name");
        if (roles == null)
            throw new NullArgumentException("roles");
        // A null role is rejected here, before the roles are copied or stored.
        if (roles.stream().anyMatch(role -> (role == null)))
            throw new NullArgumentException("role");
        
        if (copyRoles)
        {   roles = new SortedArraySet<>(roles);
            roles.add(name);
        }
        
        m_name = name;
        m_roles = Immutable.copySet(roles);
        m_salt = null;
        m_storedKey = null;
        m_serverKey = null;
        m_iterCount = null;
    }
    
    /**
     * Every credential argument must be non-null. The arrays are kept by reference, so getSalt and
     * the other array getters return the same arrays the caller passed in.
     */
    private UserInformation(String name, Set<String> roles, byte[] salt, byte[] storedKey, byte[] serverKey, Integer iterCount)
    {
        if (name == null)
            throw new NullArgumentException("name");
        if (roles == null)
            throw new NullArgumentException("roles");
        if (roles.stream().anyMatch(role -> (role == null)))
            throw new NullArgumentException("role");
        if (salt == null)
            throw new NullArgumentException("salt");
        if (storedKey == null)
            throw new NullArgumentException("storedKey");
        if (serverKey == null)
            throw new NullArgumentException("serverKey");
        if (iterCount == null)
            throw new NullArgumentException("iterCount");
        
        m_name = name;
        m_roles = Immutable.copySet(roles);
        m_salt = salt;
        m_storedKey = storedKey;
        m_serverKey = serverKey;
        m_iterCount = iterCount;
    }
    
    /**
     * Unlike the constructor, this passes the name and every role through
     * IDCheck.validateUserNameOrPassword and keeps the returned strings, rejecting any that come
     * back empty; the name is then added as a role and the new set is handed over without a second
     * copy.
     */
    public static UserInformation getValidated(String name, Collection<String> roles)
    throws ArgumentException
    {
        if (name == null)
            throw new NullArgumentException("name");
        if (roles == null)
            throw new NullArgumentException("roles");
        
        String name2 = IDCheck.validateUserNameOrPassword("name", name, true);
        if (name2.isEmpty())
            throw new ArgumentException("name", "empty user name");
        
        SortedArraySet<String> roles2 = validateRoles("role", roles);
        roles2.add(name2);
        return new UserInformation(name2, roles2, false);
    }
    
    /**
     * Neither validates the strings nor adds the name to the roles; a null name, roles or array
     * fails in the constructor with NullArgumentException.
     */
    public static UserInformation get(String name, Set<String> roles, byte[] salt, byte[] storedKey, byte[] serverKey, int iterCount)
    {
        return new UserInformation(name, roles, salt, storedKey, serverKey, Integer.valueOf(iterCount));
    }
    
    /**
     * Builds a new set, so the input collection is not modified and duplicate roles collapse to
     * one entry; a null collection fails with NullPointerException as soon as the loop starts.
     */
    public static SortedArraySet<String> validateRoles(String paramName, Collection<String> roles)
    throws ArgumentException
    {
        SortedArraySet<String> roles2 = new SortedArraySet<>();
        for (String role: roles)
        {   if (role == null)
                throw new NullArgumentException("role");
            
            String role2 = IDCheck.validateUserNameOrPassword("role", role, true);
            if (role2.isEmpty())
                throw new ArgumentException("role", "empty user role");
            
            roles2.add(role2);
        }
        return roles2;
    }
    
    /**
     * GDC element ids 1 to 6 number the getters for GDC conversion; the credential getters are
     * marked nullable because records without credentials return null from them.
     */
    @GDCElement(id = 1)
    public String getName()
    {   return m_name;
    }
    
    @GDCElement(id = 2)
    public Set<String> getRoles()
    {   return m_roles;
    }
    
    public boolean hasRole(String name)
    {   return m_roles.contains(name);
    }
    
    /**
     * True when the two sets share at least one role, and false for an empty names set. Example:
     * with roles {admin, alice} and names {admin, ops, root}, names is the larger set, so {admin,
     * alice} is iterated and admin is found in names.
     */
    public boolean hasRole(Set<String> names)
    {
        Set<String> s1 = m_roles;
        Set<String> s2 = names;
        // iterate over the smaller set and probe the larger one
        if (s2.size() > s1.size())
        {   s2 = s1;
            s1 = names;
        }
        assert s2.size() <= s1.size();
        for (String r: s2)
        {   if (s1.contains(r))
                return true;
        }
        return false;
    }
    
    @GDCElement(id = 3)
    public byte @GDCNullable [] getSalt()
    {   return m_salt;
    }
    
    @GDCElement(id = 4)
    public byte @GDCNullable [] getStoredKey()
    {   return m_storedKey;
    }
    
    @GDCElement(id = 5)
    public byte @GDCNullable [] getServerKey()
    {   return m_serverKey;
    }
    
    @GDCElement(id = 6)
    public @GDCNullable Integer getIterCount()
    {   return m_iterCount;
    }
    
    /**
     * False for a null userInfo; otherwise true when the user holds any of the given roles.
     */
    public static boolean isAdminUser(UserInformation userInfo, Set<String> roles)
    {   return ((userInfo != null) && userInfo.hasRole(roles));
    }
    
    /**
     * Factory named in the GDCType annotation: createInstance uses the name-and-roles constructor
     * when all four credential fields are null and the full constructor otherwise, which rejects a
     * partly filled set. In both cases the roles are taken as given and the name is not added.
     */
    static final class GDCFactory
    {
        public String name;
        public Set<String> roles;
        public byte @GDCNullable [] salt;
        public byte @GDCNullable [] storedKey;
        public byte @GDCNullable [] serverKey;
        public @GDCNullable Integer iterCount;
        
        UserInformation createInstance()
        {
            if ((salt == null) && (storedKey == null) && (serverKey == null) && (iterCount == null))
                return new UserInformation(name, roles, false);
            else
                return new UserInformation(name, roles, salt, storedKey, serverKey, iterCount);
        }
    }
    
    /**
     * Example: name alice with roles {admin, alice} writes the name attribute and a single
     * userRole child for admin. The credential fields are not written.
     */
    public void write(IXMLWriter writer, String elemTag) throws IOException
    {
        String name = m_name;
        
        writer.startElement(elemTag, ElementFormat.MultiLine);
            writer.attribute("name", name);
            for (String role: m_roles)
            {   if (!role.equals(name))
                {   writer.startElement("userRole", ElementFormat.SingleLine);
                        writer.attribute("name", role);
                    writer.endElement();
                }
            }
        writer.endElement();
    }
    
    public static UserInformation read(XMLStreamReader reader)
    throws XMLStreamException, XMLSchemaException
    {
        return new UserInformation(reader);
    }
    
    /**
     * Expects the reader to be positioned on the start element; it collects userRole names, skips
     * any other child element and then adds the name back as a role. The credential fields stay
     * null, so a write and read round trip drops them.
     */
    private UserInformation(XMLStreamReader reader)
    throws XMLStreamException, XMLSchemaException
    {
        assert reader.isStartElement();
        String name = XML.getAttribute(reader, "name");
        
        SortedArraySet<String> roles = new SortedArraySet<>(4);
        String elemTag;
        while ((elemTag = XML.readNextStartElementTag(reader)) != null)
        {
            switch (elemTag)
            {
                case "userRole":
                    roles.add(XML.getAttribute(reader, "name"));
                    XML.skipElement(reader);
                    break;
                
                default:
                    XML.skipElement(reader);
                    break;
            }
        }
        
        roles.add(name);
        m_name = name;
        m_roles = Immutable.copySet(roles);
        m_salt = null;
        m_storedKey = null;
        m_serverKey = null;
        m_iterCount = null;
    }
}
