/*
 * Outcome codes carried by RestoreProjectResult; rethrow maps each non-success value to one
 * exception.
 */
package egr.eai.rpc.project.store;

import egr.generic.gdr.convert.annotation.GDCType;

@GDCType
public enum RestoreProjectStatus
{
	Success,
	UnknownProjectGroup,
	UnknownPriceList;
}
