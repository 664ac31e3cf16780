/*
 * Maps the permission flags of each user role between a SOAP list of boolean attributes and a map
 * of Flags keyed by role.
 */
package egr.eai.impl.ws.project;

import egr.eai.project.store.Permission;
import egr.generic.Flags;
import egr.generic.SortedArrayMap;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Simple data structure representing permissions granted to a user role.
 */
@XmlType(name = "Permission")
public final class WSPermission {
	@XmlAttribute
	public String userRole;
	@XmlAttribute
	public Boolean create;
	@XmlAttribute
	public Boolean read;
	@XmlAttribute
	public Boolean write;
	@XmlAttribute
	public Boolean delete;
	@XmlAttribute
	public Boolean list;

	/**
	 * Constructs a new permission object initialised to no permissions for {@code null} user role.
	 * Needed by JAXB binding.
	 * @see #userRole
	 */
	public WSPermission() {}

	/**
	 * Takes the role from the entry's key and the flags from its value.
	 */
	WSPermission(Map.Entry<String, Flags<Permission>> src) {
		this(src.getValue());
		this.userRole = src.getKey();
	}

	/**
	 * Each of the five attributes is set to true or false, never null. The role stays null when
	 * only this constructor runs.
	 */
	WSPermission(Flags<Permission> src) {
		this.create = src.test(Permission.Create);
		this.read = src.test(Permission.Read);
		this.write = src.test(Permission.Write);
		this.delete = src.test(Permission.Delete);
		this.list = src.test(Permission.List);
	}

	/**
	 * A null list gives Optional.empty, while an empty list gives an empty map. A null or false
	 * attribute grants nothing. For example, create=true and read=true with the rest absent gives
	 * Flags holding Create and Read. The role must be non-null, otherwise requireNonNull throws.
	 */
	static Optional<Map<String, Flags<Permission>>> convert(List<WSPermission> src) {
		if (src == null) return Optional.empty();
		SortedArrayMap<String, Flags<Permission>> dest = new SortedArrayMap<>();
		for (WSPermission elem : src) {
			// create the permission bit set
			Flags<Permission> permission = Flags.empty();
			// The result of set is reassigned, so each step adds to the flags built so far.
			if (Boolean.TRUE.equals(elem.create)) permission = permission.set(Permission.Create);
			if (Boolean.TRUE.equals(elem.read)) permission = permission.set(Permission.Read);
			if (Boolean.TRUE.equals(elem.write)) permission = permission.set(Permission.Write);
			if (Boolean.TRUE.equals(elem.delete)) permission = permission.set(Permission.Delete);
			if (Boolean.TRUE.equals(elem.list)) permission = permission.set(Permission.List);
			dest.put(Objects.requireNonNull(elem.userRole), permission);
		}
		return Optional.of(dest);
	}
}
