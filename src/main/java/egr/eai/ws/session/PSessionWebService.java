/*
 * Declares the remote SessionService program: 27 methods numbered 1 to 27, each tagged with an
 * RPCMethod id and each parameter with an RPCParam name. openSession returns a UUID and most
 * methods take a UUID named sessionId; newSessionContext returns a further UUID, and the context
 * methods take a UUID named contextId. Parameters and results marked GDCNullable may be null.
 * Every method throws RPCException, and all but hasOpenSession and getSystemInformation also throw
 * SessionServiceFault.
 */
package egr.eai.ws.session;

import egr.eai.server.ArchiveFileType;
import egr.eai.server.ClientMessage;
import egr.eai.server.SendMessageResult;
import egr.generic.gdr.convert.annotation.GDCNullable;
import egr.generic.rpc.RPCException;
import egr.generic.rpc.annotation.RPCMethod;
import egr.generic.rpc.annotation.RPCParam;
import egr.generic.rpc.annotation.RPCProgram;

import java.net.URI;
import java.util.List;
import java.util.UUID;

@RPCProgram(name="SessionService")
public interface PSessionWebService
{	
	/**
	 * Needs no session id and cannot throw SessionServiceFault.
	 */
	@RPCMethod(id=1)
	public boolean hasOpenSession() throws RPCException;	
	
	/**
	 * Takes no session id; options may be null.
	 */
	@RPCMethod(id=2)
	public SystemInformation getSystemInformation(@RPCParam(name="options") @GDCNullable GetSystemInformationOptions options) throws RPCException;
	
	@RPCMethod(id=3)
	public UUID openSession(@RPCParam(name="args") List<StringPair> args) throws SessionServiceFault, RPCException;
	
	@RPCMethod(id=4)
	public void closeSession(@RPCParam(name="sessionId") UUID sessionId) throws SessionServiceFault, RPCException;
	
	@RPCMethod(id=5)
	public boolean keepAlive(@RPCParam(name="sessionId") UUID sessionId) throws SessionServiceFault, RPCException;
	
	/**
	 * contextData may be null here, unlike in updateSessionContext, where it is not marked
	 * nullable.
	 */
	@RPCMethod(id=6)
	public UUID newSessionContext(@RPCParam(name="sessionId") UUID sessionId, @RPCParam(name="contextData") @GDCNullable SessionContextData contextData) throws SessionServiceFault, RPCException;
	
	@RPCMethod(id=7)
	public void disposeSessionContext(@RPCParam(name="contextId") UUID contextId) throws SessionServiceFault, RPCException;
	
	/**
	 * The result may be null.
	 */
	@RPCMethod(id=8)
	public @GDCNullable SessionContextData getSessionContext(@RPCParam(name="contextId") UUID contextId) throws SessionServiceFault, RPCException;
	
	@RPCMethod(id=9)
	public List<SessionContext> getAllSessionContexts(@RPCParam(name="sessionId") UUID sessionId) throws SessionServiceFault, RPCException;
	
	@RPCMethod(id=10)
	public void updateSessionContext(@RPCParam(name="contextId") UUID contextId, @RPCParam(name="contextData") SessionContextData contextData) throws SessionServiceFault, RPCException;
	
	@RPCMethod(id=11)
	public SendMessageResult sendMessage(@RPCParam(name="sessionId") UUID sessionId, @RPCParam(name="messages") List<ClientMessage> messages) throws SessionServiceFault, RPCException;
	
	@RPCMethod(id=12)
	public void configureSessionLog(@RPCParam(name="sessionId") UUID sessionId, @RPCParam(name="enable") boolean enable, @RPCParam(name="config") @GDCNullable LogConfig config) throws SessionServiceFault, RPCException;
	
	/**
	 * reset is a plain boolean and must be sent; the result may be null.
	 */
	@RPCMethod(id=13)
	public @GDCNullable LogData getSessionLog(@RPCParam(name="sessionId") UUID sessionId, @RPCParam(name="reset") boolean reset) throws SessionServiceFault, RPCException;
	
	/**
	 * timeZone and tzOffset may both be null, tzOffset being a boxed Integer so null can be sent,
	 * while name is required.
	 */
	@RPCMethod(id=14)
	public void setLocale(
			@RPCParam(name="sessionId") UUID sessionId, 
			@RPCParam(name="name") String name,
			@RPCParam(name="timeZone") @GDCNullable String timeZone,
			@RPCParam(name="tzOffset") @GDCNullable Integer tzOffset) throws SessionServiceFault, RPCException;
	
	/**
	 * The Java parameter wantTimeZone travels under the name withTimeZone, and as a boxed Boolean
	 * it may be null.
	 */
	@RPCMethod(id=15)
	public String getLocale(@RPCParam(name="sessionId") UUID sessionId,  @RPCParam(name="withTimeZone") @GDCNullable Boolean wantTimeZone) throws SessionServiceFault, RPCException;	
	
	@RPCMethod(id=16)
	public void setSessionProperty(@RPCParam(name="sessionId") UUID sessionId, @RPCParam(name="name") String name, @RPCParam(name="value") String value) throws SessionServiceFault, RPCException;
	
	/**
	 * The result may be null.
	 */
	@RPCMethod(id=17)
	public @GDCNullable String getSessionProperty(@RPCParam(name="sessionId") UUID sessionId, @RPCParam(name="name") String name) throws SessionServiceFault, RPCException;	
	
	/**
	 * suffix and archiveType may be null, and so may the returned URI.
	 */
	@RPCMethod(id=18)
	public @GDCNullable URI getUploadURL(@RPCParam(name="sessionId") UUID sessionId, @RPCParam(name="fileType") SessionCacheFileType fileType, @RPCParam(name="suffix") @GDCNullable String suffix, @RPCParam(name="archiveType") @GDCNullable ArchiveFileType archiveType) throws SessionServiceFault, RPCException;
	
	/**
	 * Unlike getUploadURL, the returned URI is not marked nullable; only options may be null.
	 */
	@RPCMethod(id=19)
	public URI importFile(@RPCParam(name="sessionId") UUID sessionId, @RPCParam(name="url") URI url, @RPCParam(name="attributes") List<String> attributes, @RPCParam(name="options") @GDCNullable ImportFileOptions options) throws SessionServiceFault, RPCException;
	
	/**
	 * Returns a list whose entries may each be null, while the uris list and its entries are not
	 * marked nullable.
	 */
	@RPCMethod(id=20)
	public List<@GDCNullable URI> resolveURIs(@RPCParam(name="sessionId") UUID sessionId, @RPCParam(name="uris") List<URI> uris, @RPCParam(name="options") @GDCNullable ResolveURIsOptions options) throws SessionServiceFault, RPCException;
	
	/**
	 * uri, options and the returned URI may all be null.
	 */
	@RPCMethod(id=21)
	public @GDCNullable URI saveSession(@RPCParam(name="sessionId") UUID sessionId, @RPCParam(name="uri") @GDCNullable URI uri, @RPCParam(name="options") @GDCNullable SaveSessionOptions options) throws SessionServiceFault, RPCException;
	
	/**
	 * Mirrors saveSession: uri, options and the returned URI may all be null.
	 */
	@RPCMethod(id=22)
	public @GDCNullable URI loadSession(@RPCParam(name="sessionId") UUID sessionId, @RPCParam(name="uri") @GDCNullable URI uri, @RPCParam(name="options") @GDCNullable LoadSessionOptions options) throws SessionServiceFault, RPCException;
	
	@RPCMethod(id=23)
	public void loadEmptySession(@RPCParam(name="sessionId") UUID sessionId) throws SessionServiceFault, RPCException;
	
	@RPCMethod(id=24)
	public void setProjectSettings(@RPCParam(name="sessionId") UUID sessionId, @RPCParam(name="settings") ProjectSettings settings) throws SessionServiceFault, RPCException;
	
	@RPCMethod(id=25)
	public ProjectSettings getProjectSettings(@RPCParam(name="sessionId") UUID sessionId) throws SessionServiceFault, RPCException;
	
	/**
	 * Takes an app key and a list of strings, neither marked nullable.
	 */
	@RPCMethod(id=26)
	public void setProjectAppData(@RPCParam(name="sessionId") UUID sessionId, @RPCParam(name="appKey") String appKey, @RPCParam(name="data") List<String> data) throws SessionServiceFault, RPCException;
	
	/**
	 * Takes a list of paths and returns a list whose entries may each be null.
	 */
	@RPCMethod(id=27)
	public List<@GDCNullable String> getProjectAppData(@RPCParam(name="sessionId") UUID sessionId, @RPCParam(name="appKey") String appKey, @RPCParam(name="paths") List<String> paths) throws SessionServiceFault, RPCException;
}
