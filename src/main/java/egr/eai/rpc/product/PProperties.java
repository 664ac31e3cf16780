/*
 * RPC program "Properties" that serves property specifications and default property group
 * specifications for a product identified by UUID, with RPCSessionContext as its call context.
 * Each method carries a numeric RPC id and may throw RPCException.
 */
package egr.eai.rpc.product;

import egr.eai.rpc.RPCSessionContext;
import egr.generic.rpc.RPCException;
import egr.generic.rpc.annotation.RPCMethod;
import egr.generic.rpc.annotation.RPCProgram;

import java.util.List;
import java.util.UUID;

@RPCProgram( name = "Properties", context = RPCSessionContext.class )
public interface PProperties {
	
	/**
	 * includeDetails is passed through to whatever implements the program.
	 */
	@RPCMethod( id = 1 )
	public List<XPropSpec> getPropSpecs( UUID productId, boolean includeDetails ) throws RPCException;
	
	@RPCMethod( id = 2 )
	public List<XPropSpec> getAllPropSpecs( UUID productId, boolean includeDetails ) throws RPCException;
	
	/**
	 * Returns group specs, each listing the property keys it contains.
	 */
	@RPCMethod( id = 3 )
	public List<XPropGroupSpec> getDefaultPropGroupSpecs( UUID productId ) throws RPCException;
}
