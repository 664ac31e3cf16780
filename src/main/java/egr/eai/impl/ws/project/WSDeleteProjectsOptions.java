/*
 * Turns the optional delete flags of a SOAP request into a DeleteProjectsOptions object.
 */
package egr.eai.impl.ws.project;

import egr.eai.project.store.DeleteProjectsOptions;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * SOAP data type listing options that are relevant to deleting a project.
 * @see DeleteProjectsOptions
 */
@XmlType(name = "DeleteProjectsOptions")
public final class WSDeleteProjectsOptions {
	@XmlAttribute
	public Boolean ignoreVersionNumbers;
	@XmlAttribute
	public Boolean failIfNonExistent;
	@XmlAttribute
	public Boolean failIfPermissionDenied;
	@XmlAttribute
	public Boolean failIfNotLockable;
	@XmlAttribute
	public Boolean ignoreLocks;

	/**
	 * Always returns a fresh DeleteProjectsOptions. A null src, or a null flag, leaves that
	 * object's own default in place, so a client states only the flags it wants to change. For
	 * example, sending only ignoreLocks="true" calls setIgnoreLocks alone.
	 */
	static DeleteProjectsOptions convert(WSDeleteProjectsOptions src) {
		DeleteProjectsOptions dest = new DeleteProjectsOptions();
		if (src != null) {
			Boolean ignoreVersionNumbers;
			// The assignment inside the condition reads the field once and passes it to the setter
			// only when non-null.
			if ((ignoreVersionNumbers = src.ignoreVersionNumbers) != null) dest.setIgnoreVersionNumbers(ignoreVersionNumbers);
			Boolean failIfNonExistent;
			if ((failIfNonExistent = src.failIfNonExistent) != null) dest.setFailIfNonExistent(failIfNonExistent);
			Boolean failIfPermissionDenied;
			if ((failIfPermissionDenied = src.failIfPermissionDenied) != null) dest.setFailIfPermissionDenied(failIfPermissionDenied);
			Boolean failIfNotLockable;
			if ((failIfNotLockable = src.failIfNotLockable) != null) dest.setFailIfNotLockable(failIfNotLockable);
			Boolean ignoreLocks;
			if ((ignoreLocks = src.ignoreLocks) != null) dest.setIgnoreLocks(ignoreLocks);
		}
		return dest;
	}
}
