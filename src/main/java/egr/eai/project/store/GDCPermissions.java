/*
 * Mirrors a Flags<Permission> set as five boolean fields annotated for GDC conversion. The Flags
 * constructor reads each of the five permissions into its field, and asFlags rebuilds the set from
 * those fields.
 */
package egr.eai.project.store;

import egr.generic.Flags;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCType;

/** GDC permissions type. */
@GDCType(name = "Permissions", module = "egr.eai.rpc.project.store", extensible = false)
public final class GDCPermissions
{

    @GDCElement(id = 1, defaultValue = "false")
    public boolean create;

    @GDCElement(id = 2, defaultValue = "false")
    public boolean read;

    @GDCElement(id = 3, defaultValue = "false")
    public boolean write;

    @GDCElement(id = 4, defaultValue = "false")
    public boolean delete;

    @GDCElement(id = 5, defaultValue = "false")
    public boolean list;

    /**
     * Leaves every field false, matching each element's defaultValue.
     */
    public GDCPermissions()
    {}

    public GDCPermissions(Flags<Permission> permFlags)
    {
        this.create = permFlags.test(Permission.Create);
        this.read = permFlags.test(Permission.Read);
        this.write = permFlags.test(Permission.Write);
        this.delete = permFlags.test(Permission.Delete);
        this.list = permFlags.test(Permission.List);
    }

    Flags<Permission> asFlags()
    {
        Flags<Permission> flags = Flags.empty();
        // Each set result is reassigned to flags, so the returned value holds exactly the
        // permissions whose field is true. With all five fields false it stays Flags.empty().
        if (this.create) flags = flags.set(Permission.Create);
        if (this.read) flags = flags.set(Permission.Read);
        if (this.write) flags = flags.set(Permission.Write);
        if (this.delete) flags = flags.set(Permission.Delete);
        if (this.list) flags = flags.set(Permission.List);
        return flags;
    }

}
