/*
 * Central OAP service contract through which callbacks are registered and unregistered. Objects
 * are queried for article data, interactors, action data, attach areas, keys, OFML instances and
 * variant codes, and actions are processed singly or in batches, optionally with a validator.
 * Pre-configuration has separate start and finish calls, UI capabilities are set and read as
 * flags, and manager state is written to and read back from XML.
 */
package egr.eai.product.oap;

import egr.eai.dsr.DataRegistrationException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.oap.Action;
import egr.eai.ofml.oap.ArticleData;
import egr.eai.ofml.oap.AttachAreasPosRot;
import egr.eai.ofml.oap.Interactor;
import egr.eai.ofml.oap.OAPContext;
import egr.eai.ofml.oap.OAPException;
import egr.eai.ofml.oap.ObjectDefinition;
import egr.eai.xml.IXMLWriter;
import egr.generic.Flags;

import java.io.IOException;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public interface IOAPManager
{
	//------------------------------------------------------------------------------
	// Interface
	//------------------------------------------------------------------------------
	void						registerCallbacks	( IOAPCallbacks cbs );
	void						unregisterCallbacks	( IOAPCallbacks cbs );

	ArticleData					getArticleData		( String objId );
	List<Interactor>			getInteractors		( OAPContext ctxt, List<String> objIds );
	Action						getActionData		( OAPContext ctxt, String actId )
														throws DataRegistrationException, OFMLException;
	Action						getPreConfigActionData
														( OAPContext ctxt, String actId )
														throws DataRegistrationException, OFMLException;
	AttachAreasPosRot			getAttachAreasPosRot( String actSrcObjId, List<String> selectedObjIds, String actAttachId, String actAreaId )
														throws DataRegistrationException, OFMLException;
	default
	ActionResult				processAction		( String actionId, boolean enter, ActionContext ctxt )
	{
		// Method always called with 'null' validator; therefore, no exception can be thrown
		try
		{
			return processAction( actionId, enter, ctxt, null );
		}
		catch( InvalidOAPActionException e )
		{
			// If an implementation throws anyway, the checked exception is wrapped in an
			// AssertionError, so callers of this overload never need to handle
			// InvalidOAPActionException.
			throw new AssertionError( e );
		}
	}
	/**
	 * The default overload above passes null here, so implementations have to accept a null
	 * validator.
	 */
	ActionResult				processAction		( String actionId, boolean enter, ActionContext ctxt, IActionValidator validator )
														throws InvalidOAPActionException;
	/**
	 * Takes no validator and declares no checked exception, unlike the single-action variant.
	 */
	List<ActionResult>			processActions		( List<String> actionIds, boolean enter, ActionContext ctxt );
	ArticleKey					getArticleKey		( String objId );
	ObjectPath					getOfmlInstance		( String objId, boolean create );
	String						getPropVarCode		( String objId );
	List<String>				resolveObjectDefinition
														( OAPContext ctxt, ObjectDefinition objDef );

	void						setUICapabilities	( Flags<UICapability> caps );
	Flags<UICapability>			getUICapabilities	( );

	boolean						startPreConfiguration
														( OAPContext ctxt, String objId )
														throws DataRegistrationException, OFMLException;
	void						finishPreConfiguration
														( OAPContext ctxt, boolean success )
														throws OAPException;
	
	/**
	 * writeState and readState store and restore manager state as XML; the reader receives a raw
	 * XMLStreamReader and may report schema problems as XMLSchemaException.
	 */
	void						writeState			( IXMLWriter writer, String name ) throws IOException;
	void						readState			( XMLStreamReader xsr ) throws XMLStreamException, XMLSchemaException;
}
