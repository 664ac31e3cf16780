/*
 * Four restore modes, exported as a GDC type in the egr.eai.rpc.project.store module.
 */
package egr.eai.project.store;

import egr.generic.gdr.convert.annotation.GDCType;

@GDCType( module = "egr.eai.rpc.project.store" )
public enum RestoreMode {
	Ignore,
	Augment,
	Override,
	Replace;

}
