/*
 * RPC context that carries a server base URI and a session UUID; PProperties declares it as the
 * context for its calls. It is a non-extensible GDC type whose two elements may be null. Code can
 * build it directly through the public constructor. A GDCFactory whose public fields mirror the
 * elements can also build it through createInstance.
 */
package egr.eai.rpc;

import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCNullable;
import egr.generic.gdr.convert.annotation.GDCType;
import egr.generic.rpc.RPCContext;

import java.net.URI;
import java.util.UUID;

/**
 * factoryClass names the nested GDCFactory as the means of building instances from GDC data.
 */
@GDCType( name = "RPCSessionContext", extensible = false, factoryClass = RPCSessionContext.GDCFactory.class )
public final class RPCSessionContext extends RPCContext {
    private final URI m_serverBase;
    private final UUID m_sessionId;

    public RPCSessionContext( URI serverBase, UUID sessionId ) {
    	m_serverBase = serverBase;
    	m_sessionId = sessionId;
    }
    
    /**
     * Copies the factory's fields into the final fields; only GDCFactory.createInstance calls this
     * constructor.
     */
    private RPCSessionContext( GDCFactory factory ) {
    	m_serverBase = factory.serverBase;
    	m_sessionId = factory.sessionId;
    }

    @GDCElement( id = 1, name = "serverBase" )
    public @GDCNullable URI getServerBase() { return m_serverBase; }
    
    @GDCElement( id = 2, name = "sessionId" )
    public @GDCNullable UUID getSessionId() { return m_sessionId; }
    
    /**
     * Its field names match the element names "serverBase" and "sessionId"; once both are set,
     * createInstance turns them into an immutable RPCSessionContext.
     */
    static final class GDCFactory {
    	public @GDCNullable URI serverBase;
		public @GDCNullable UUID sessionId;
		
		private GDCFactory() {}
		
		RPCSessionContext createInstance() { return new RPCSessionContext( this ); }
    }
}
