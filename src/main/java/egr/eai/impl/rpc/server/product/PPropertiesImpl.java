/*
 * Answers property queries for basket items over RPC. Each public procedure locks the caller's
 * session, finds the item's OFML property interface, and converts its property specs or default
 * property groups into transfer objects. On request, choice lists are resolved per property. Icon
 * URLs for values and choices are filled in from image files in the owning package's "mat"
 * directory. An item that is not an OFML article, or that lacks the property interface, gives an
 * empty list rather than an error.
 */
package egr.eai.impl.rpc.server.product;

import egr.eai.basket.BItemId;
import egr.eai.basket.BasketException;
import egr.eai.basket.IBasket;
import egr.eai.basket.IOFMLArticleItem;
import egr.eai.dsr.DataRegistrationException;
import egr.eai.dsr.IPackageManager;
import egr.eai.dsr.PackageNotFoundException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.exceptions.EAIException;
import egr.eai.impl.rpc.server.common.ProgramBase;
import egr.eai.impl.rpc.server.common.RPCServerImpl;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.oi.ChoiceListType;
import egr.eai.ofml.oi.NamedPropSpec;
import egr.eai.ofml.oi.PropDef;
import egr.eai.ofml.oi.PropSpec;
import egr.eai.ofml.oi.PropertySupport;
import egr.eai.rpc.product.PProperties;
import egr.eai.rpc.product.XChoiceValue;
import egr.eai.rpc.product.XPropGroupSpec;
import egr.eai.rpc.product.XPropSpec;
import egr.eai.rpc.product.XPropValueBase;
import egr.eai.server.IServerSession;
import egr.eai.server.ServerBase;
import egr.eai.util.ORI;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.Strings;
import egr.generic.io.Paths;
import egr.generic.rpc.ProcedureFailureException;
import egr.generic.rpc.RPCException;

import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

public final class PPropertiesImpl
	extends ProgramBase implements PProperties {

	public PPropertiesImpl(RPCServerImpl rpcServer) {
		super(rpcServer);
	}

	@Override
	public List<XPropSpec> getPropSpecs(UUID itemId,boolean resolveChoices)
		throws RPCException {
		// The context is closed on every exit, which releases the session lock. An EAIException
		// becomes a ProcedureFailureException and is logged at debug level only when it is a logic
		// error; any other throwable is logged and rethrown unchanged.
		try (CallContext callContext = acquireCallContext()) {
			try { return getPropSpecs(callContext,new BItemId(itemId),
				resolveChoices); }
			catch (EAIException e) {
				if (e.isLogicError())
					log(callContext).debug(e);
				throw new ProcedureFailureException(e);
			} catch (Throwable e) {
				log(callContext).debug(e);
				throw e;
			}
		}
	}

	@Override
	public List<XPropSpec> getAllPropSpecs(UUID itemId,
		boolean resolveChoices) throws RPCException {
		// Same session and error handling as getPropSpecs.
		try (CallContext callContext = acquireCallContext()) {
			try { return getAllPropSpecs(callContext,new BItemId(itemId),
				resolveChoices); }
			catch (EAIException e) {
				if (e.isLogicError())
					log(callContext).debug(e);
				throw new ProcedureFailureException(e);
			} catch (Throwable e) {
				log(callContext).debug(e);
				throw e;
			}
		}
	}

	@Override
	public List<XPropGroupSpec> getDefaultPropGroupSpecs(UUID itemId)
		throws RPCException {
		// Same session and error handling as getPropSpecs.
		try (CallContext callContext = acquireCallContext()) {
			try { return getDefaultPropGroupSpecs(callContext,
				new BItemId(itemId)); }
			catch (EAIException e) {
				if (e.isLogicError())
					log(callContext).debug(e);
				throw new ProcedureFailureException(e);
			} catch (Throwable e) {
				log(callContext).debug(e);
				throw e;
			}
		}
	}

	private List<XPropSpec> getPropSpecs(CallContext callContext,
		BItemId itemId,boolean resolveChoices)
		throws DataRegistrationException, DatabaseException,
			OFMLException, BasketException {

		PropertySupport propSupport =
			getPropertySupport(callContext,itemId);
		if (propSupport == null)
			return Immutable.emptyList();

		List<NamedPropSpec> nPropSpecs = propSupport.getPropSpecs();
		List<XPropSpec> xPropSpecs;
		// Without resolution each spec is converted as it is; with resolution, a choice list is
		// fetched only for properties whose choice list type is not None, one lookup per such
		// property.
		if (!resolveChoices) {
			xPropSpecs = Immutable.map(nPropSpecs,XPropSpec::new);
		} else {
			// There is one slot per input spec, and each pass of the loop fills exactly one, which
			// the assert below checks.
			XPropSpec[] tmp = new XPropSpec[nPropSpecs.size()];
			int n = 0;
			for (NamedPropSpec nPropSpec: nPropSpecs) {
				PropSpec propSpec = nPropSpec.getPropSpec();
				PropDef propDef = propSpec.getPropDef();
				ChoiceListType clType = propDef.getChoiceListType();
				if (clType == ChoiceListType.None) {
					tmp[n++] = new XPropSpec(nPropSpec);
					continue;
				}

				String propKey = nPropSpec.getPropKey();
				ImmutableList<XChoiceValue> choiceList =
					Immutable.map(propSupport.
						getPropChoiceList2(propKey,propDef),
						XChoiceValue::new);
				tmp[n++] = new XPropSpec(propKey,propSpec,choiceList);
			}

			assert n == tmp.length;
			xPropSpecs = Immutable.wrap(tmp);
		}

		// Icons are set on the list just built, so the returned objects already carry them.
		setIconURIs(callContext,xPropSpecs);

		return xPropSpecs;
	}

	private List<XPropSpec> getAllPropSpecs
		(CallContext callContext,BItemId itemId,
		 boolean resolveChoices)
		throws DataRegistrationException, DatabaseException,
			OFMLException, BasketException {

		PropertySupport propSupport =
			getPropertySupport(callContext,itemId);
		if (propSupport == null)
			return Immutable.emptyList();

		// Unlike getPropSpecs, choices here come from getAllPropValueInfos, which is also given
		// the property class.
		List<NamedPropSpec> nPropSpecs = propSupport.getAllPropSpecs(0);
		List<XPropSpec> xPropSpecs;
		if (!resolveChoices) {
			xPropSpecs = Immutable.map(nPropSpecs,XPropSpec::new);
		} else {
			XPropSpec[] tmp = new XPropSpec[nPropSpecs.size()];
			int n = 0;
			for (NamedPropSpec nPropSpec: nPropSpecs) {
				PropSpec propSpec = nPropSpec.getPropSpec();
				PropDef propDef = propSpec.getPropDef();
				ChoiceListType clType = propDef.getChoiceListType();
				if (clType == ChoiceListType.None) {
					tmp[n++] = new XPropSpec(nPropSpec);
					continue;
				}

				String propKey = nPropSpec.getPropKey();
				ImmutableList<XChoiceValue> choiceList =
					Immutable.map(propSupport.getAllPropValueInfos
						(propKey,nPropSpec.getPropSpec().getPropClass(),
							propDef),XChoiceValue::new);
				tmp[n++] = new XPropSpec(propKey,propSpec,choiceList);
			}

			assert n == tmp.length;
			xPropSpecs = Immutable.wrap(tmp);
		}

		setIconURIs(callContext,xPropSpecs);

		return xPropSpecs;
	}

	private List<XPropGroupSpec> getDefaultPropGroupSpecs
		(CallContext callContext,BItemId itemId)
		throws DataRegistrationException, DatabaseException,
			OFMLException, BasketException {

		PropertySupport propSupport =
			getPropertySupport(callContext,itemId);
		if (propSupport == null)
			return Immutable.emptyList();

		return Immutable.map(propSupport.getDefaultPropGroupSpecs(),
			XPropGroupSpec::new);
	}

	/**
	 * Icons are only set while a request with a server base is active. The formats come from the
	 * session property "egr.eai.ws.basket.material_icon_format", default to [".jpg"], and are
	 * tried in list order.
	 */
	private void setIconURIs(CallContext callContext,
		List<XPropSpec> xPropSpecs) {
		ServerBase serverBase = tryGetServerBase();
		if (serverBase != null) {
			IServerSession session = callContext.session;
			IPackageManager pkgMng = getPackageManager(callContext);
			@SuppressWarnings("unchecked")
			List<String> formats =
				(List<String>)session.getSessionProperty
					("egr.eai.ws.basket.material_icon_format");
			if (formats == null)
				formats = Immutable.singletonList(".jpg");

			for (XPropSpec xPropSpec: xPropSpecs) {
				setIconURIs(session,serverBase,pkgMng,
					formats,xPropSpec.value);
				for (XChoiceValue xChoiceValue: xPropSpec.choiceList)
					setIconURIs(session,serverBase,pkgMng,
						formats,xChoiceValue);
			}
		}
	}

	/**
	 * Only OFML-scheme icon ORIs are handled. For each format in turn, the small icon uses the
	 * lower-cased local name with the format, and the large icon uses "_" + format, so ".jpg"
	 * becomes "_.jpg". Each icon keeps the first non-null URL, and the loop ends once both are
	 * found. If no format gives a URL, that icon is set to null. A missing package is logged at
	 * debug level and leaves the value unchanged.
	 */
	private void setIconURIs(IServerSession session,ServerBase serverBase,
		IPackageManager pkgMng,List<?> formats,XPropValueBase propVal) {

		try {
			ORI iconORI = propVal.iconORI;
			if (iconORI != null) {
				if (iconORI.getScheme() == ORI.Scheme.OFML) {
					Path iconPath =
						pkgMng.getPackage(iconORI.getPackageId()).
							getProductDataPath().resolve("mat");
					String baseName = Strings.gToLower(iconORI.getLocalName());

					URI smallIcon = null;
					URI largeIcon = null;
					for (String format: (List<String>)formats) {
						if (smallIcon == null)
							smallIcon = getImageURL(serverBase,
								Paths.gResolveLocalName
									(iconPath,baseName,format),false);
						if (largeIcon == null)
							largeIcon = getImageURL(serverBase,
								Paths.gResolveLocalName
									(iconPath,baseName,"_" + format),false);
						if ((smallIcon != null) && (largeIcon != null))
							break;
					}

					propVal.smallIcon = smallIcon;
					propVal.largeIcon = largeIcon;
				}
			}
		} catch (PackageNotFoundException e) {
			log(session).debug(e);
		}
	}

	private PropertySupport getPropertySupport(CallContext callContext,
		BItemId itemId) throws DataRegistrationException, DatabaseException,
			OFMLException, BasketException {
		IBasket basket = getBasket(callContext);
		// A null item also fails the instanceof test, so it too gives null.
		if (!(basket.getItem(itemId) instanceof IOFMLArticleItem oarticleItem))
			return null;
		ObjectPath oiPath = oarticleItem.getObjectPath(Flags.empty());

		// The property interface is looked up in the OFML context for the item's object path;
		// callers turn a null result into an empty list.
		return basket.getOFMLManager().getContext(oiPath).
			tryGetInterface(PropertySupport.class,oiPath);
	}
}
