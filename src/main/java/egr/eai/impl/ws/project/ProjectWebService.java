/*
 * Exposes project operations as a SOAP web service: reading and changing the current project's
 * data, addresses, contacts and texts, listing countries and subdivisions, and saving, loading,
 * creating and closing projects, plus administering price lists, number schemes, project groups
 * and user authentication in the project store. Every public operation first acquires either a
 * CallContext (session plus current project) or a LockedSession in try-with-resources, so the
 * session is released on every exit path, and turns checked failures into ProjectServiceFault with
 * a short message. Store operations go through getProjectStore, which checks a per-session feature
 * flag before asking the application for the store. Changes to project data go through an update
 * transaction that is committed as the last step.
 */
package egr.eai.impl.ws.project;

import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.ReadOnlyPropertyException;
import egr.eai.fw.IApplication;
import egr.eai.fw.IThroughputThrottle;
import egr.eai.fw.LogFacility;
import egr.eai.fw.LogFormatter;
import egr.eai.fw.ServiceNotSupportedException;
import egr.eai.fw.fscache.FileCacheException;
import egr.eai.project.IProject;
import egr.eai.project.IProjectManager;
import egr.eai.project.IProjectSettings;
import egr.eai.project.IUpdateProjectDataTransaction;
import egr.eai.project.ProjectException;
import egr.eai.project.ProjectTextType;
import egr.eai.project.addr.AddressType;
import egr.eai.project.addr.IAddress;
import egr.eai.project.addr.IContact;
import egr.eai.project.store.AutoSaveOptions;
import egr.eai.project.store.DeleteProjectsOptions;
import egr.eai.project.store.IProjectStore;
import egr.eai.project.store.IStoredProjectData;
import egr.eai.project.store.ListCompletionsOptions;
import egr.eai.project.store.ListProjectsOptions;
import egr.eai.project.store.LockingMode;
import egr.eai.project.store.ProjectDatabaseException;
import egr.eai.project.store.ProjectStoreException;
import egr.eai.project.store.SaveProjectOptions;
import egr.eai.server.IServerSession;
import egr.eai.server.ISessionManager;
import egr.eai.server.LockedSession;
import egr.eai.types.FormattedText;
import egr.eai.types.TextFormat;
import egr.eai.util.Funcs;
import egr.eai.ws.BasicWebService;
import egr.eai.ws.ProjectWebServiceFactory;
import egr.epr.LanguageTag;
import egr.epr.iso3166.ISO3166;
import egr.generic.Immutable;
import egr.generic.LanguageMap;
import egr.generic.LanguageTags;
import egr.generic.ObjectKey;
import egr.generic.Pair;
import egr.generic.SortedArraySet;
import egr.generic.Strings;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.SortedSet;

import javax.annotation.Resource;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.ws.WebServiceContext;

@WebService(
	name = "Project",
	targetNamespace = "http://project.ws.eai.egr/",
	serviceName = "ProjectService")
public class ProjectWebService extends BasicWebService<ProjectServiceFault>
{
	/**
	 * Runs once when the class is loaded, before any instance exists, registering the class with
	 * LogFormatter.
	 */
	static
	{
		LogFormatter.addStackBase(ProjectWebService.class);
	}

	/**
	 * Gives the class a public no-argument constructor, but calling it always fails; working
	 * instances are built only through Factory and the private constructor.
	 */
	public ProjectWebService()
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Hands the application, throttle and session manager to BasicWebService, which keeps them for
	 * the operations below (m_app is read in getProjectStore).
	 */
	private ProjectWebService(IApplication app,
							  IThroughputThrottle throttle,
							  ISessionManager sessionManager)
	{
		super(app, throttle, sessionManager);
	}

	/**
	 * Factory subclass that the web service framework uses to create endpoints; its _newInstance
	 * is the only code path to the private constructor.
	 */
	static public final class Factory extends ProjectWebServiceFactory
	{
		@Override
		protected ProjectWebService _newInstance(IApplication app,
												 IThroughputThrottle throttle,
												 ISessionManager sessionManager)
		{
			return new ProjectWebService(app, throttle, sessionManager);
		}
	}

	@Resource
	private WebServiceContext m_wsContext;

	@WebMethod(operationName = "getProjectData")
	public WSProjectData getProjectData(
			@WebParam(name = "sessionId")
			@XmlElement(required = true) String sessionId,
			@WebParam(name = "textFormat") TextFormat reqFormat) throws ProjectServiceFault
	{
		// The call context supplies both the session and its current project; closing it at the
		// end of the block releases the session lock again.
		try (CallContext ctx = acquireCallContext(sessionId))
		{
			IProject project = ctx.getProject();
			// A missing text format is treated as TextFormat.None rather than rejected.
			if (reqFormat == null)
				reqFormat = TextFormat.None;
			return WSProjectData.convert(project, reqFormat);
		}
		catch (ArgumentException ex)
		{
			// ArgumentException from acquiring the context or from the conversion is reported to
			// the client as an invalid-argument fault.
			throw new ProjectServiceFault(ex, "invalid argument");
		}
	}

	@WebMethod(operationName = "setProjectData")
	public void setProjectData(
							   @WebParam(name = "sessionId")
							   @XmlElement(required = true) String sessionId,
							   @WebParam(name = "data")
							   @XmlElement(required = true) WSProjectData data)
			throws ProjectServiceFault
	{
		try (CallContext ctx = acquireCallContext(sessionId))
		{
			IProject project = ctx.getProject();

			// All changes go into a single transaction; if any setter throws, commit is never
			// reached and try-with-resources closes the transaction without it.
			try (IUpdateProjectDataTransaction udt = project.newUpdateTransaction())
			{
				// Only fields the client sent are applied: a null field leaves the stored value
				// unchanged, so a request with just projectName renames the project and touches
				// nothing else.
				if (data.projectState != null)
					udt.setProjectState(data.projectState);

				if (data.projectName != null)
					udt.setProjectName(data.projectName);

				if (data.projectNumber != null)
					udt.setProjectNumber(data.projectNumber);

				if (data.description != null)
					udt.setDescription(data.description);

				if (data.externalReferenceNumber != null)
					udt.setExternalReferenceNumber(data.externalReferenceNumber);

				if (data.externalReferenceText != null)
					udt.setExternalReferenceText(data.externalReferenceText);

				if (data.customerNumber != null)
					udt.setCustomerNumber(data.customerNumber);

				if (data.externalCustomerId != null)
					udt.setExternalCustomerId(data.externalCustomerId);

				if (data.customerRelatedRemarks != null)
					udt.setCustomerRelatedRemarks(data.customerRelatedRemarks);

				if (data.company != null)
					udt.setCompany(data.company);

				if (data.generalAgreementNumber != null)
					udt.setGeneralAgreementNumber(data.generalAgreementNumber);

				if (data.keywords != null)
					udt.setKeywords(data.keywords);

				if (data.projectDate != null)
					udt.setProjectDate(data.projectDate);

				// A far-future valid-to date is stored as null: 9999-12-31 or any date in year
				// 10000 or later becomes null, while 9999-12-30 is kept as given.
				if (data.validToDate != null)
					udt.setValidToDate(endOfEpochToNull(data.validToDate));

				if (data.languages != null)
				{
					// Language strings are turned into LanguageTag objects before being set; an
					// IllegalArgumentException from this conversion or any setter ends up in the
					// invalid-argument catch below.
					List<LanguageTag> languages = LanguageTags.fromStrings(data.languages.iterator());
					udt.setLanguages(languages);
				}

				// setProjectTexts replaces the texts of every type, so text types absent from this
				// list end up removed.
				if (data.projectTexts != null)
					setProjectTexts(udt, data.projectTexts);

				// Commit comes last so the fields above are applied together or, if an exception
				// escapes first, not committed at all.
				udt.commit();
			}
			catch (ReadOnlyPropertyException ex)
			{
				// Read-only properties get their own fault message, so clients can tell a
				// prohibited change from bad input.
				throw new ProjectServiceFault(ex, "modification of project data prohibited");
			}
			catch (ArgumentException | IllegalArgumentException ex)
			{
				throw new ProjectServiceFault(ex, "invalid argument");
			}
		}
	}

	@WebMethod(operationName = "getAddressData")
	public List<WSAddress> getAddressData(
										  @WebParam(name = "sessionId")
										  @XmlElement(required = true) String sessionId,
										  @WebParam(name = "addressTypes")
										  List<AddressType> addressTypes) throws ProjectServiceFault
	{
		try (CallContext ctx = acquireCallContext(sessionId))
		{
			IProjectSettings projectSettings = ctx.getProject().getProjectSettings();
			// An empty list means "all address types"; the result holds one entry per requested
			// type that has an address, so it can be shorter than the request, and a type listed
			// twice yields its address twice.
			if (addressTypes.isEmpty())
				addressTypes = Immutable.wrap(AddressType.values());
			ArrayList<WSAddress> addresses = new ArrayList<>(addressTypes.size());
			for (AddressType addressType : addressTypes)
			{
				IAddress address = projectSettings.getAddress(addressType);
				if (address != null)
					addresses.add(WSAddress.convert(address));
			}
			return addresses;
		}
	}

	/**
	 * Creates or updates the address of the given type, including its contacts when they are
	 * supplied.
	 */
	@WebMethod(operationName = "setAddressData")
	public void setAddressData(
							   @WebParam(name = "sessionId")
							   @XmlElement(required = true) String sessionId,
							   @WebParam(name = "address")
							   @XmlElement(required = true) WSAddress wsAddress)
			throws ProjectServiceFault
	{
		try (CallContext ctx = acquireCallContext(sessionId))
		{
			IProjectSettings projectSettings = ctx.getProject().getProjectSettings();
			AddressType addressType = wsAddress.addressType;
			// The address type is the key of the address, so it must be present; a null type is
			// rejected before anything is read or changed.
			if (addressType == null)
				throw new ArgumentException("addressType", "specification of address type is mandatory");
			// An existing address is changed in place; otherwise a fresh one is created but not
			// yet registered with the project settings.
			IAddress address = projectSettings.getAddress(addressType);
			boolean newAddress = address == null;
			if (newAddress)
				address = projectSettings.newAddress(addressType);
			wsAddress.copyTo(address);
			// A null contact list leaves the address's contacts as they are, while a non-null
			// list, even an empty one, replaces them, because copyContacts removes every attached
			// contact that is not listed.
			if (wsAddress.contacts != null)
				copyContacts(projectSettings, wsAddress.contacts, address);
			// A new address is registered only after it has been filled, so if copyTo or
			// copyContacts throws, no half-built address is added.
			if (newAddress)
				projectSettings.addAddress(address);
		}
		catch (ReadOnlyPropertyException ex)
		{
			throw new ProjectServiceFault(ex, "modification of address data prohibited");
		}
		catch (ArgumentException ex)
		{
			throw new ProjectServiceFault(ex, "invalid argument");
		}
	}

	/**
	 * Removes the addresses of the listed types and returns only the types that were actually
	 * removed; unlike getAddressData, an empty list removes nothing.
	 */
	@WebMethod(operationName = "removeAddressData")
	public List<AddressType> removeAddressData(
											   @WebParam(name = "sessionId")
											   @XmlElement(required = true) String sessionId,
											   @WebParam(name = "addressTypes")
											   List<AddressType> addressTypes) throws ProjectServiceFault
	{
		try (CallContext ctx = acquireCallContext(sessionId))
		{
			IProjectSettings projectSettings = ctx.getProject().getProjectSettings();
			ArrayList<AddressType> removed = new ArrayList<>(addressTypes.size());
			for (AddressType addressType : addressTypes)
			{
				if (projectSettings.removeAddress(addressType))
					removed.add(addressType);
			}
			return removed;
		}
		catch (ReadOnlyPropertyException ex)
		{
			throw new ProjectServiceFault(ex, "modification of address data prohibited");
		}
	}

	@WebMethod(operationName = "getContactData")
	public List<WSContact> getContactData(
										  @WebParam(name = "sessionId")
										  @XmlElement(required = true) String sessionId) throws ProjectServiceFault
	{
		try (CallContext ctx = acquireCallContext(sessionId))
		{
			IProjectSettings projectSettings = ctx.getProject().getProjectSettings();
			// Every contact in the project settings is converted, whichever address it belongs to.
			return Immutable.map(projectSettings.getContacts(), WSContact::convert);
		}
	}

	/**
	 * Creates a contact (id 0) or updates an existing one (positive id) via copyContact; the
	 * returned pair is ignored, so the contact is not attached to any address by this call.
	 */
	public void setContactData(
							   @WebParam(name = "sessionId")
							   @XmlElement(required = true) String sessionId,
							   @WebParam(name = "contact")
							   @XmlElement(required = true) WSContact wsContact)
			throws ProjectServiceFault
	{
		try (CallContext ctx = acquireCallContext(sessionId))
		{
			IProjectSettings projectSettings = ctx.getProject().getProjectSettings();
			copyContact(projectSettings, wsContact);
		}
		catch (ReadOnlyPropertyException ex)
		{
			throw new ProjectServiceFault(ex, "modification of address data prohibited");
		}
		catch (ArgumentException ex)
		{
			throw new ProjectServiceFault(ex, "invalid argument");
		}
	}

	/**
	 * Removes contacts from the project settings when addressType is null, or only from the
	 * address of that type otherwise, and returns the ids that were actually removed.
	 */
	@WebMethod(operationName = "removeContactData")
	public List<Integer> removeContactData(
										   @WebParam(name = "sessionId")
										   @XmlElement(required = true) String sessionId,
										   @WebParam(name = "addressType")
										   AddressType addressType,
										   @WebParam(name = "contactIds")
										   List<Integer> contactIds) throws ProjectServiceFault
	{
		try (CallContext ctx = acquireCallContext(sessionId))
		{
			IProjectSettings projectSettings = ctx.getProject().getProjectSettings();
			List<Integer> removed;
			if (addressType == null)
			{
				// An empty id list means every contact of the settings; the ids are collected into
				// a separate list first, so removing contacts does not change the list being
				// iterated.
				if (contactIds.isEmpty())
					contactIds = Immutable.map(projectSettings.getContacts(), IContact::getId);
				removed = new ArrayList<>(contactIds.size());
				for (Integer contactId : contactIds)
				{
					if (projectSettings.removeContact(contactId))
						removed.add(contactId);
				}
			}
			else
			{
				IAddress address = projectSettings.getAddress(addressType);
				// Naming an address type the project does not have is an argument error, not an
				// empty result.
				if (address == null)
					throw new ArgumentException("addressType", "no address with given type");
				// Same "empty means all" rule as above, but limited to the contacts attached to
				// this address.
				if (contactIds.isEmpty())
					contactIds = Immutable.map(address.getContacts(), IContact::getId);
				removed = new ArrayList<>(contactIds.size());
				for (Integer contactId : contactIds)
				{
					if (address.removeContact(contactId))
						removed.add(contactId);
				}
			}
			return removed;
		}
		catch (ReadOnlyPropertyException ex)
		{
			throw new ProjectServiceFault(ex, "modification of address data prohibited");
		}
		catch (ArgumentException ex)
		{
			throw new ProjectServiceFault(ex, "invalid argument");
		}
	}

	@WebMethod(operationName = "getProjectTexts")
	public List<WSProjectText> getProjectTexts(
											   @WebParam(name = "sessionId")
											   @XmlElement(required = true) String sessionId,
											   @WebParam(name = "textTypes")
											   List<ProjectTextType> textTypes,
											   @WebParam(name = "textFormat")
											   @XmlElement(required = true) TextFormat textFormat) throws ProjectServiceFault
	{
		try (CallContext ctx = acquireCallContext(sessionId))
		{
			IProjectSettings projectSettings = ctx.getProject().getProjectSettings();
			// An empty list means all text types; copying into an EnumSet drops duplicates and
			// makes the output follow the enum's declaration order, not the request order.
			EnumSet<ProjectTextType> enumSet = textTypes.isEmpty()
												   ? EnumSet.allOf(ProjectTextType.class)
												   : EnumSet.copyOf(textTypes);
			// The array is sized for the case where every requested type has text; resultCount
			// tracks how many slots are filled. For example, three requested types of which one
			// has text give an array of length 3, resultCount 1 and a one-element list.
			WSProjectText[] resultArray = new WSProjectText[enumSet.size()];
			int resultCount = 0;
			for (ProjectTextType textType : enumSet)
			{
				LanguageMap languageMap = projectSettings.getProjectText(textType, textFormat);
				// Types with no text in any language are left out of the result rather than
				// returned empty.
				if (!languageMap.isEmpty())
				{
					WSProjectText pt = WSProjectText.convert(textType, languageMap);
					resultArray[resultCount++] = pt;
				}
			}
			return Immutable.wrap(resultArray, resultCount);
		}
		catch (ArgumentException ex)
		{
			throw new ProjectServiceFault(ex, "invalid argument");
		}
	}

	/**
	 * Writes the texts of one type in the given languages; updateOnly decides whether the type's
	 * existing texts are removed first.
	 */
	@WebMethod(operationName = "setProjectText")
	public void setProjectText(
							   @WebParam(name = "sessionId")
							   @XmlElement(required = true) String sessionId,
							   @WebParam(name = "text")
							   @XmlElement(required = true) WSProjectText wsText,
							   @WebParam(name = "update")
							   boolean updateOnly) throws ProjectServiceFault
	{
		try (CallContext ctx = acquireCallContext(sessionId))
		{
			IProject project = ctx.getProject();
			ProjectTextType textType = wsText.type;
			// The text type selects what is written, so it must be given.
			if (textType == null)
				throw new ArgumentException("text.type", "specification of address type is mandatory");
			// The language map is converted before the transaction opens, so malformed input fails
			// before any change begins.
			LanguageMap<FormattedText> languageMap = WSFormattedText.convert("text.texts", wsText.texts);
			try (IUpdateProjectDataTransaction udt = project.newUpdateTransaction())
			{
				// When updateOnly is false, removeProjectText is called for this type with the
				// undetermined language tag before the new entries are written; with updateOnly
				// true only the languages in the request are set and other languages are not
				// touched.
				if (!updateOnly)
					udt.removeProjectText(textType, LanguageTag.UNDETERMINED, true);
				for (Map.Entry<LanguageTag, FormattedText> e : languageMap.entrySet())
					udt.setProjectText(textType, e.getKey(), e.getValue());
				udt.commit();
			}
		}
		catch (ReadOnlyPropertyException ex)
		{
			throw new ProjectServiceFault(ex, "modification of project texts prohibited");
		}
		catch (ArgumentException ex)
		{
			throw new ProjectServiceFault(ex, "invalid argument");
		}
	}

	@WebMethod(operationName = "getCountries")
	public List<WSCountry> getCountries(
										@WebParam(name = "sessionId")
										@XmlElement(required = true) String sessionId) throws ProjectServiceFault
	{
		// Uses only the session (for its UI languages), not a current project, so it goes through
		// acquireSession instead of a call context.
		try (LockedSession lockedSession = acquireSession(sessionId))
		{
			IServerSession session = lockedSession.getSession();
			// UI languages are taken in the session locale's order; the first one with a non-empty
			// name wins for each country.
			List<LanguageTag> languageTags = Immutable.map(
				session.getLocale().getUILanguages(),
				LanguageTag::getInstance);
			// Name tables are fetched at most once per language per call and reused for every
			// country code in the loop.
			LanguageMap<Map<String, String>> countryNameCache = new LanguageMap<>();
			SortedSet<String> countryCodes = ISO3166.getCountryCodes();
			ArrayList<WSCountry> ret = new ArrayList<>(countryCodes.size());
			for (String iso3166code : countryCodes)
			{
				WSCountry country = new WSCountry();
				country.iso3166code = iso3166code;
				// The code itself is the fallback name: if neither the first nor any later UI
				// language has a non-empty name for a code, the client sees the code.
				country.displayName = iso3166code;
				ret.add(country);
				for (LanguageTag languageTag : languageTags)
				{
					Map<String, String> names = countryNameCache.computeIfAbsent(languageTag, ISO3166::getCountryNames);
					String name = names.get(iso3166code);
					if (!Strings.gIsNullOrEmpty(name))
					{
						country.displayName = name;
						break;
					}
				}
			}
			return ret;
		}
		catch (IllegalArgumentException ex)
		{
			// An IllegalArgumentException raised while building the list, for example from the
			// language lookups, becomes an invalid-argument fault.
			throw new ProjectServiceFault(ex, "invalid argument");
		}
	}

	@WebMethod(operationName = "getCountrySubdivisions")
	public List<WSSubdivision> getCountrySubdivisions(
													  @WebParam(name = "sessionId")
													  @XmlElement(required = true) String sessionId,
													  @WebParam(name = "countryCode")
													  @XmlElement(required = true) String iso3166_1) throws ProjectServiceFault
	{
		// Builds one entry per subdivision of the given country and picks a display name for it by
		// the same UI-language rule as getCountries, with a fallback to the subdivision's own ISO
		// names.
		try (LockedSession lockedSession = acquireSession(sessionId))
		{
			IServerSession session = lockedSession.getSession();
			List<WSSubdivision> ret = Immutable.map(
				ISO3166.getSubdivisionsOfCountry(iso3166_1).values(),
				WSSubdivision::new);
			List<LanguageTag> languageTags = Immutable.map(
				session.getLocale().getUILanguages(),
				LanguageTag::getInstance);
			LanguageMap<Map<String, String>> subdivisionNameCache = new LanguageMap<>();
			for (WSSubdivision subdivision : ret)
			{
				for (LanguageTag languageTag : languageTags)
				{
					// The cache is filled per language for this one country only, so each
					// language's table is fetched at most once per call.
					Map<String, String> names =
						subdivisionNameCache.computeIfAbsent(
							languageTag,
							tag -> ISO3166.getSubdivisionNames(iso3166_1, tag));
					String name = names.get(subdivision.iso3166code);
					if (!Strings.gIsNullOrEmpty(name))
					{
						subdivision.displayName = name;
						break;
					}
				}
				// The fallback applies only when no UI language gave a non-empty localized name.
				if (Strings.gIsNullOrEmpty(subdivision.displayName))
				{
					// With exactly one ISO name it is used as is; with none the name becomes the
					// empty string; with several, the UI language order decides which one is
					// taken.
					switch (subdivision.iso3166names.size())
					{
						case 1:
							subdivision.displayName = subdivision.iso3166names.get(0);
							break;
						case 0:
							subdivision.displayName = "";
							break;
						default:
							int i;
							boolean found = false;
							for (LanguageTag languageTag : languageTags)
							{
								// languageCodes and iso3166names are read with the same index, so
								// entry i of one must belong to entry i of the other; the match is
								// an exact string comparison with the tag's text form.
								i = subdivision.languageCodes.indexOf(languageTag.toString());
								if (i != -1)
								{
									subdivision.displayName = subdivision.iso3166names.get(i);
									found = true;
									break;
								}
							}
							// If no UI language matches any of the listed codes, the first ISO
							// name is used.
							if (!found)
								subdivision.displayName = subdivision.iso3166names.get(0);
							break;
					}
				}
			}
			return ret;
		}
		catch (IllegalArgumentException ex)
		{
			throw new ProjectServiceFault(ex, "invalid argument");
		}
	}

	@WebMethod(operationName = "saveProject")
	@XmlElement(required = true)
	public String saveProject(
							  @WebParam(name = "sessionId")
							  @XmlElement(required = true) String sessionId,
							  @WebParam(name = "options") WSSaveProjectOptions wsOptions) throws ProjectServiceFault
	{
		// Saves the current project to the store and returns where it was saved.
		try (CallContext ctx = acquireCallContext(sessionId))
		{
			IProject project = ctx.getProject();
			SaveProjectOptions options = WSSaveProjectOptions.convert(wsOptions);
			IProjectStore projectStore = getProjectStore(ctx.session);
			URI uri = projectStore.saveProject(project, options);
			// The return element is required, so a null URI from the store is sent as an empty
			// string.
			return (uri != null) ? uri.toString() : "";
		}
		catch (FileCacheException | ProjectException | ProjectStoreException ex)
		{
			throw new ProjectServiceFault(ex, "failed to save project");
		}
		catch (ArgumentException ex)
		{
			throw new ProjectServiceFault(ex, "invalid argument");
		}
	}

	@WebMethod(operationName = "loadProject")
	public void loadProject(
							@WebParam(name = "sessionId")
							@XmlElement(required = true) String sessionId,
							@WebParam(name = "uri")
							@XmlElement(required = true) String uriString,
							@WebParam(name = "lockMode")
							@XmlElement(required = false) LockingMode mode) throws ProjectServiceFault
	{
		// Loads a project from the store by URI and makes it the session's current project.
		try (LockedSession lockedSession = acquireSession(sessionId))
		{
			IServerSession session = lockedSession.getSession();
			// A malformed URI raises URISyntaxException, which is reported as an invalid argument.
			URI uri = new URI(uriString);
			// A missing lock mode means LockingMode.Default.
			if (mode == null)
				mode = LockingMode.Default;
			IProjectManager projectManager = session.getProjectManager();
			// The project that is current before loading, possibly null, is passed to the store
			// along with the URI.
			IProject currentProject = projectManager.tryGetCurrentProject();
			IProjectStore projectStore = getProjectStore(session);
			IProject loadedProject = projectStore.loadProject(
				session,
				uri,
				mode,
				currentProject);
			// Switching the current project goes through the locked session, while the session is
			// still held.
			lockedSession.setCurrentProject(loadedProject);
		}
		catch (ProjectStoreException | ProjectException ex)
		{
			throw new ProjectServiceFault(ex, "failed to load project");
		}
		catch (ArgumentException | URISyntaxException ex)
		{
			throw new ProjectServiceFault(ex, "invalid argument");
		}
	}

	@WebMethod(operationName = "newProject")
	public void newProject(
						   @WebParam(name = "sessionId")
						   @XmlElement(required = true) String sessionId,
						   @WebParam(name = "projectGroup")
						   @XmlElement(required = true) String projectGroup,
						   @WebParam(name = "priceList")
						   String priceList) throws ProjectServiceFault
	{
		try (LockedSession lockedSession = acquireSession(sessionId))
		{
			IServerSession session = lockedSession.getSession();
			// The price list is optional for the client but is passed on non-null via
			// Strings.gEnsureNonNull.
			priceList = Strings.gEnsureNonNull(priceList);
			IProjectStore projectStore = getProjectStore(session);
			IProject project = projectStore.newProject(session, projectGroup, priceList);
			// The new project becomes the session's current project at once.
			lockedSession.setCurrentProject(project);
		}
		catch (ProjectStoreException | ProjectException ex)
		{
			throw new ProjectServiceFault(ex, "failed to create new project");
		}
		catch (ArgumentException ex)
		{
			throw new ProjectServiceFault(ex, "invalid argument");
		}
	}

	@WebMethod(operationName = "closeProjects")
	public void closeProjects(
							  @WebParam(name = "sessionId")
							  @XmlElement(required = true) String sessionId,
							  @WebParam(name = "projectKeys")
							  List<String> projectKeys) throws ProjectServiceFault
	{
		try (LockedSession lockedSession = acquireSession(sessionId))
		{
			IServerSession session = lockedSession.getSession();
			IProjectManager projectManager = session.getProjectManager();
			// A LinkedHashSet keeps the request order and detects repeats: listing the same key
			// twice fails with "duplicate project key" before any project is touched.
			LinkedHashSet<ObjectKey> projectKeySet = new LinkedHashSet<>(projectKeys.size());
			for (String s : projectKeys)
				if (!projectKeySet.add(ObjectKey.fromUUIDString(s)))
					throw new IllegalArgumentException("duplicate project key");
			IProject currentProject = projectManager.tryGetCurrentProject();
			// The current project cannot be closed here; listing it rejects the whole request and
			// nothing is closed.
			if (currentProject != null && projectKeySet.contains(currentProject.getProjectKey()))
				throw new ProjectServiceFault("can't close current project");
			// All keys are looked up before the first close, so a failure during lookup leaves
			// every project open.
			ArrayList<IProject> projectsToClose = new ArrayList<>(projectKeySet.size());
			for (ObjectKey projectKey : projectKeySet)
				projectsToClose.add(projectManager.getProject(projectKey));
			for (IProject projectToClose : projectsToClose)
			{
				// A failure while closing one project is logged at debug level and does not stop
				// the remaining projects from being closed.
				try
				{
					projectToClose.close();
				}
				catch (Throwable t)
				{
					log(session).debug(t);
				}
			}
		}
		catch (IllegalArgumentException | ArgumentException ex)
		{
			throw new ProjectServiceFault(ex, "invalid argument");
		}
	}

	@WebMethod(operationName = "getProjectKeys")
	@XmlElement(required = true)
	public List<String> getProjectKeys(
									   @WebParam(name = "sessionId")
									   @XmlElement(required = true) String sessionId) throws ProjectServiceFault
	{
		try (LockedSession lockedSession = acquireSession(sessionId))
		{
			IServerSession session = lockedSession.getSession();
			IProjectManager projectManager = session.getProjectManager();
			Collection<IProject> projects = projectManager.getProjects();
			// Capacity has one extra slot because the first element is reserved for the current
			// project.
			ArrayList<ObjectKey> projectKeys = new ArrayList<>(projects.size() + 1);
			IProject project = projectManager.tryGetCurrentProject();
			// Position 0 always describes the current project, or is null when there is none; the
			// other projects follow in the manager's order, and the current one is skipped by
			// identity so it is not listed twice.
			projectKeys.add(project != null ? project.getProjectKey() : null);
			for (IProject otherProject : projects)
				if (otherProject != project)
					projectKeys.add(otherProject.getProjectKey());
			// Keys become UUID strings and the null at position 0 becomes "": with current project
			// A and others B and C the result is [A, B, C]; with no current project it is ["", B,
			// C].
			return Immutable.mapNullable(projectKeys, ObjectKey::toUUIDString, "");
		}
	}

	@WebMethod(operationName = "setCurrentProject")
	public void setCurrentProject(
								  @WebParam(name = "sessionId")
								  @XmlElement(required = true) String sessionId,
								  @WebParam(name = "projectKey")
								  @XmlElement(required = true) String projectKeyString,
								  @WebParam(name = "replaceOnly")
								  Boolean replaceOnly) throws ProjectServiceFault
	{
		try (LockedSession lockedSession = acquireSession(sessionId))
		{
			IServerSession session = lockedSession.getSession();
			IProjectManager projectManager = session.getProjectManager();
			// A malformed UUID string or an unknown key surfaces as IllegalArgumentException or
			// ArgumentException and is reported as an invalid argument.
			ObjectKey projectKey = ObjectKey.fromUUIDString(projectKeyString);
			IProject project = projectManager.getProject(projectKey);
			// Only an explicit true selects replaceCurrentProject; a null or false replaceOnly
			// selects setCurrentProject.
			if (Boolean.TRUE.equals(replaceOnly))
				projectManager.replaceCurrentProject(project);
			else
				projectManager.setCurrentProject(project);
		}
		catch (IllegalArgumentException | ArgumentException ex)
		{
			throw new ProjectServiceFault(ex, "invalid argument");
		}
	}

	@WebMethod(operationName = "setAutoSaveOptions")
	public WSAutoSaveOptions setAutoSaveOptions(
												@WebParam(name = "sessionId")
												@XmlElement(required = true) String sessionId,
												@WebParam(name = "options")
												@XmlElement(required = false) WSAutoSaveOptions wsOptions) throws ProjectServiceFault
	{
		// Sets the session's auto-save options, if given, and always returns the options the store
		// holds afterwards, so the call also works as a query.
		try (LockedSession lockedSession = acquireSession(sessionId))
		{
			IServerSession session = lockedSession.getSession();
			AutoSaveOptions options = WSAutoSaveOptions.convert(wsOptions);
			IProjectStore projectStore = getProjectStore(session);
			// If the converted options are null, nothing is changed and the call only reports the
			// current settings.
			if (options != null)
				projectStore.setAutoSaveOptions(session, options);
			return WSAutoSaveOptions.convert(projectStore.getAutoSaveOptions(session));
		}
	}

	@WebMethod(operationName = "updateProjectLock")
	public boolean updateProjectLock(
									 @WebParam(name = "sessionId")
									 @XmlElement(required = true) String sessionId,
									 @WebParam(name = "lockMode")
									 @XmlElement(required = true) LockingMode mode) throws ProjectServiceFault
	{
		try (CallContext ctx = acquireCallContext(sessionId))
		{
			IProject project = ctx.getProject();
			IProjectStore projectStore = getProjectStore(ctx.session);
			// Returns the store's answer for the current project and the given lock mode.
			return projectStore.updateProjectLock(project, mode);
		}
		catch (ProjectStoreException ex)
		{
			// The fault message says "query" for LockingMode.Default and "update" for any other
			// mode.
			String operation = mode == LockingMode.Default ? "query" : "update";
			throw new ProjectServiceFault(ex, "failed to %s project lock", operation);
		}
		catch (ArgumentException ex)
		{
			throw new ProjectServiceFault(ex, "invalid argument");
		}
	}

	/**
	 * Deletes the projects stored at the given URIs and returns the URIs the store reports as
	 * deleted.
	 */
	public List<String> deleteProjects(
									   @WebParam(name = "sessionId")
									   @XmlElement(required = true) String sessionId,
									   @WebParam(name = "uris")
									   List<String> uriStrings,
									   @WebParam(name = "options")
									   WSDeleteProjectsOptions options) throws ProjectServiceFault
	{
		try (LockedSession lockedSession = acquireSession(sessionId))
		{
			IServerSession session = lockedSession.getSession();
			HashSet<URI> uris = new HashSet<>();
			// A null list is treated like an empty one; the HashSet collapses repeated URIs, and
			// one malformed URI fails the whole call before the store is reached.
			if (uriStrings != null)
				for (String uriString : uriStrings)
					uris.add(new URI(uriString));
			DeleteProjectsOptions xtnOptions = WSDeleteProjectsOptions.convert(options);
			IProjectStore projectStore = getProjectStore(session);
			Set<URI> deleted = projectStore.deleteProjects(session, uris, xtnOptions);
			ArrayList<String> ret = new ArrayList<>(deleted.size());
			// The result follows the iteration order of the set the store returns, not the request
			// order.
			for (URI uri : deleted)
				ret.add(uri.toString());
			return ret;
		}
		catch (ProjectStoreException ex)
		{
			throw new ProjectServiceFault(ex, "failed to delete project(s)");
		}
		catch (URISyntaxException | ArgumentException ex)
		{
			throw new ProjectServiceFault(ex, "invalid argument");
		}
	}

	@WebMethod(operationName = "listProjects")
	public List<WSProjectData> listProjects(
											@WebParam(name = "sessionId")
											@XmlElement(required = true) String sessionId,
											@WebParam(name = "options")
											WSListProjectsOptions options) throws ProjectServiceFault
	{
		try (LockedSession lockedSession = acquireSession(sessionId))
		{
			IServerSession session = lockedSession.getSession();
			ListProjectsOptions xtnOptions = WSListProjectsOptions.convert(options);
			IProjectStore projectStore = getProjectStore(session);
			List<IStoredProjectData> list = projectStore.listProjects(session, xtnOptions);
			// Each stored project record is converted to the same WSProjectData type that
			// getProjectData returns.
			return Immutable.map(list, WSProjectData::convert);
		}
		catch (ProjectDatabaseException ex)
		{
			throw new ProjectServiceFault(ex, "failed to list projects");
		}
		catch (ArgumentException ex)
		{
			throw new ProjectServiceFault(ex, "invalid argument");
		}
	}

	@WebMethod(operationName = "listCompletions")
	public List<String> listCompletions(
										@WebParam(name = "sessionId")
										@XmlElement(required = true) String sessionId,
										@WebParam(name = "options")
										@XmlElement(required = true) WSListCompletionsOptions wsOptions) throws ProjectServiceFault
	{
		try (LockedSession lockedSession = acquireSession(sessionId))
		{
			IServerSession session = lockedSession.getSession();
			ListCompletionsOptions options = WSListCompletionsOptions.convert(wsOptions);
			final IProjectStore projectStore = getProjectStore(session);
			// The store's completion list is returned as it is.
			return projectStore.listCompletions(session, options);
		}
		catch (ProjectDatabaseException ex)
		{
			throw new ProjectServiceFault(ex, "failed to list projects");
		}
		catch (ArgumentException ex)
		{
			throw new ProjectServiceFault(ex, "invalid argument");
		}
	}

	@WebMethod(operationName = "addPriceList")
	public void addPriceList(
							 @WebParam(name = "sessionId")
							 @XmlElement(required = true) String sessionId,
							 @WebParam(name = "id")
							 @XmlElement(required = true) String id,
							 @WebParam(name = "startup")
							 @XmlElement(required = true) String startup,
							 @WebParam(name = "displayName")
							 @XmlElement(required = true) String displayName) throws ProjectServiceFault
	{
		try (LockedSession lockedSession = acquireSession(sessionId))
		{
			IServerSession session = lockedSession.getSession();
			IProjectStore projectStore = getProjectStore(session);
			// Creates a price list in the store under the given id with its startup value and
			// display name.
			projectStore.addPriceList(session, id, startup, displayName);
		}
		catch (ArgumentException ex)
		{
			throw new ProjectServiceFault(ex, "invalid argument");
		}
		catch (ProjectStoreException ex)
		{
			throw new ProjectServiceFault(ex, "failed to add price list");
		}
	}

	@WebMethod(operationName = "updatePriceList")
	public void updatePriceList(
								@WebParam(name = "sessionId")
								@XmlElement(required = true) String sessionId,
								@WebParam(name = "priceList")
								@XmlElement(required = true) WSPriceList priceList) throws ProjectServiceFault
	{
		try (LockedSession lockedSession = acquireSession(sessionId))
		{
			IServerSession session = lockedSession.getSession();
			// Each nullable field is wrapped in an Optional, so a field the client left out
			// reaches the store as empty rather than as null.
			Optional<String> startup = Optional.ofNullable(priceList.startup);
			Optional<Collection<String>> userRoles = Optional.ofNullable(priceList.userRoles);
			IProjectStore projectStore = getProjectStore(session);
			// The parameter name given to WSDisplayName.convert names the request field in
			// conversion errors.
			projectStore.updatePriceList(session, priceList.id, startup, userRoles,
				Optional.ofNullable(WSDisplayName.convert(
					"priceList.displayNames",
					priceList.displayNames)));
		}
		catch (ArgumentException ex)
		{
			throw new ProjectServiceFault(ex, "invalid argument");
		}
		catch (ProjectStoreException ex)
		{
			throw new ProjectServiceFault(ex, "failed to update price list");
		}
	}

	@WebMethod(operationName = "removePriceList")
	public void removePriceList(
								@WebParam(name = "sessionId")
								@XmlElement(required = true) String sessionId,
								@WebParam(name = "id")
								@XmlElement(required = true) String id) throws ProjectServiceFault
	{
		try (LockedSession lockedSession = acquireSession(sessionId))
		{
			IServerSession session = lockedSession.getSession();
			IProjectStore projectStore = getProjectStore(session);
			projectStore.removePriceList(session, id);
		}
		catch (ProjectStoreException ex)
		{
			throw new ProjectServiceFault(ex, "failed to remove price list");
		}
	}

	@WebMethod(operationName = "getPriceLists")
	public List<WSPriceList> getPriceLists(
										   @WebParam(name = "sessionId")
										   @XmlElement(required = true) String sessionId,
										   @WebParam(name = "idPattern")
										   @XmlElement(required = true) String idPattern) throws ProjectServiceFault
	{
		try (LockedSession lockedSession = acquireSession(sessionId))
		{
			IServerSession session = lockedSession.getSession();
			IProjectStore projectStore = getProjectStore(session);
			return Immutable.map(projectStore.getPriceLists(session, idPattern), WSPriceList::new);
		}
		catch (ProjectStoreException ex)
		{
			throw new ProjectServiceFault(ex, "failed to get price lists");
		}
	}

	@WebMethod(operationName = "addProjectNumberScheme")
	public void addProjectNumberScheme(
									   @WebParam(name = "sessionId")
									   @XmlElement(required = true) String sessionId,
									   @WebParam(name = "id")
									   @XmlElement(required = true) String id,
									   @WebParam(name = "pattern")
									   @XmlElement(required = true) String pattern,
									   @WebParam(name = "minValue")
									   @XmlElement(required = false) Long minValue,
									   @WebParam(name = "maxValue")
									   @XmlElement(required = false) Long maxValue) throws ProjectServiceFault
	{
		try (LockedSession lockedSession = acquireSession(sessionId))
		{
			IServerSession session = lockedSession.getSession();
			// The bounds are optional; a null Long becomes an empty OptionalLong.
			OptionalLong minimumValue = optionalLongOfNullable(minValue);
			OptionalLong maximumValue = optionalLongOfNullable(maxValue);
			IProjectStore projectStore = getProjectStore(session);
			projectStore.addNumberScheme(session, id, pattern, minimumValue, maximumValue);
		}
		catch (ArgumentException ex)
		{
			throw new ProjectServiceFault(ex, "invalid argument");
		}
		catch (ProjectStoreException ex)
		{
			throw new ProjectServiceFault(ex, "failed to add project number scheme");
		}
	}

	@WebMethod(operationName = "updateProjectNumberScheme")
	public void updateProjectNumberScheme(
										  @WebParam(name = "sessionId")
										  @XmlElement(required = true) String sessionId,
										  @WebParam(name = "numberScheme")
										  @XmlElement(required = true) WSNumberScheme numberScheme) throws ProjectServiceFault
	{
		try (LockedSession lockedSession = acquireSession(sessionId))
		{
			IServerSession session = lockedSession.getSession();
			Optional<String> pattern = Optional.ofNullable(numberScheme.pattern);
			OptionalLong minimumValue = optionalLongOfNullable(numberScheme.minimumValue);
			OptionalLong maximumValue = optionalLongOfNullable(numberScheme.maximumValue);
			OptionalLong nextValue = optionalLongOfNullable(numberScheme.nextValue);
			// The zone is optional; a given zone string must be a valid ZoneId, so "Europe/Berlin"
			// is accepted and an unknown region id is rejected.
			Optional<ZoneId> zoneId;
			if (numberScheme.zoneId == null)
				zoneId = Optional.empty();
			else
			{
				try
				{
					zoneId = Optional.of(ZoneId.of(numberScheme.zoneId));
				}
				catch (DateTimeException ex)
				{
					// The DateTimeException from ZoneId.of is turned into an ArgumentException on
					// the "zoneId" parameter, so it leaves as an invalid-argument fault.
					throw new ArgumentException("zoneId", ex.getMessage());
				}
			}
			IProjectStore projectStore = getProjectStore(session);
			projectStore.updateNumberScheme(session,
				numberScheme.id,
				pattern,
				minimumValue,
				maximumValue,
				nextValue,
				zoneId);
		}
		catch (ArgumentException ex)
		{
			throw new ProjectServiceFault(ex, "invalid argument");
		}
		catch (ProjectStoreException ex)
		{
			throw new ProjectServiceFault(ex, "failed to update project number scheme");
		}
	}

	@WebMethod(operationName = "removeProjectNumberScheme")
	public void removeProjectNumberScheme(
										  @WebParam(name = "sessionId")
										  @XmlElement(required = true) String sessionId,
										  @WebParam(name = "id")
										  @XmlElement(required = true) String id) throws ProjectServiceFault
	{
		try (LockedSession lockedSession = acquireSession(sessionId))
		{
			IServerSession session = lockedSession.getSession();
			IProjectStore projectStore = getProjectStore(session);
			projectStore.removeNumberScheme(session, id);
		}
		catch (ProjectStoreException ex)
		{
			throw new ProjectServiceFault(ex, "failed to remove project number scheme");
		}
	}

	@WebMethod(operationName = "getProjectNumberSchemes")
	public List<WSNumberScheme> getProjectNumberSchemes(
														@WebParam(name = "sessionId")
														@XmlElement(required = true) String sessionId,
														@WebParam(name = "idPattern")
														@XmlElement(required = true) String idPattern) throws ProjectServiceFault
	{
		try (LockedSession lockedSession = acquireSession(sessionId))
		{
			IServerSession session = lockedSession.getSession();
			IProjectStore projectStore = getProjectStore(session);
			// Each number scheme matching idPattern in the store is wrapped in a WSNumberScheme.
			return Immutable.map(projectStore.getNumberSchemes(session, idPattern), WSNumberScheme::new);
		}
		catch (ProjectDatabaseException ex)
		{
			throw new ProjectServiceFault(ex, "failed to remove project number scheme");
		}
	}

	@WebMethod(operationName = "addProjectGroup")
	public void addProjectGroup(
								@WebParam(name = "sessionId")
								@XmlElement(required = true) String sessionId,
								@WebParam(name = "id")
								@XmlElement(required = true) String id,
								@WebParam(name = "folder")
								@XmlElement(required = true) boolean folder,
								@WebParam(name = "simpleName")
								@XmlElement(required = true) String simpleName,
								@WebParam(name = "subgroupTitle")
								@XmlElement(required = false) String subgroupTitle) throws ProjectServiceFault
	{
		try (LockedSession lockedSession = acquireSession(sessionId))
		{
			IServerSession session = lockedSession.getSession();
			IProjectStore projectStore = getProjectStore(session);
			// The subgroup title is optional for the client but passed on non-null via
			// Strings.gEnsureNonNull.
			projectStore.addProjectGroup(session, id, folder, simpleName, Strings.gEnsureNonNull(subgroupTitle));
		}
		catch (ArgumentException ex)
		{
			throw new ProjectServiceFault(ex, "invalid argument");
		}
		catch (ProjectStoreException ex)
		{
			throw new ProjectServiceFault(ex, "failed to add project group");
		}
	}

	@WebMethod(operationName = "updateProjectGroup")
	public void updateProjectGroup(
								   @WebParam(name = "sessionId")
								   @XmlElement(required = true) String sessionId,
								   @WebParam(name = "projectGroup")
								   @XmlElement(required = true) WSProjectGroup projectGroup) throws ProjectServiceFault
	{
		try (LockedSession lockedSession = acquireSession(sessionId))
		{
			IServerSession session = lockedSession.getSession();
			// A missing folder flag is passed as an empty Optional, like the other optional fields
			// of this update.
			Optional<Boolean> folder = Optional.ofNullable(projectGroup.folder);
			IProjectStore projectStore = getProjectStore(session);
			// Each group of names is converted with its own parameter name, so a conversion error
			// names the field that caused it.
			projectStore.updateProjectGroup(session,
				projectGroup.id,
				folder,
				WSNumberScheme.convert(projectGroup.numberScheme),
				WSPriceList.convert(projectGroup.priceLists),
				WSPermission.convert(projectGroup.permissions),
				Optional.ofNullable(WSDisplayName.convert(
					"simpleNames",
					projectGroup.simpleNames)),
				Optional.ofNullable(WSDisplayName.convert(
					"fullNames",
					projectGroup.fullNames)),
				Optional.ofNullable(WSDisplayName.convert(
					"subgroupTitles",
					projectGroup.subgroupTitles)));
		}
		catch (ArgumentException ex)
		{
			throw new ProjectServiceFault(ex, "invalid argument");
		}
		catch (ProjectStoreException ex)
		{
			throw new ProjectServiceFault(ex, "failed to update project group");
		}
	}

	@WebMethod(operationName = "removeProjectGroup")
	public void removeProjectGroup(
								   @WebParam(name = "sessionId")
								   @XmlElement(required = true) String sessionId,
								   @WebParam(name = "id")
								   @XmlElement(required = true) String id) throws ProjectServiceFault
	{
		try (LockedSession lockedSession = acquireSession(sessionId))
		{
			IServerSession session = lockedSession.getSession();
			IProjectStore projectStore = getProjectStore(session);
			projectStore.removeProjectGroup(session, id);
		}
		catch (ProjectStoreException ex)
		{
			throw new ProjectServiceFault(ex, "failed to remove project group");
		}
	}

	@WebMethod(operationName = "getProjectGroups")
	public List<WSProjectGroup> getProjectGroups(
												 @WebParam(name = "sessionId")
												 @XmlElement(required = true) String sessionId,
												 @WebParam(name = "idPattern")
												 @XmlElement(required = true) String idPattern) throws ProjectServiceFault
	{
		try (LockedSession lockedSession = acquireSession(sessionId))
		{
			IServerSession session = lockedSession.getSession();
			IProjectStore projectStore = getProjectStore(session);
			// Each project group matching idPattern in the store is wrapped in a WSProjectGroup.
			return Immutable.map(projectStore.getProjectGroups(session, idPattern), WSProjectGroup::new);
		}
		catch (ProjectDatabaseException ex)
		{
			throw new ProjectServiceFault(ex, "failed to remove project group");
		}
	}

	@WebMethod(operationName = "authenticateUser")
	public String authenticateUser(
								   @WebParam(name = "sessionId")
								   @XmlElement(required = true) String sessionId,
								   @WebParam(name = "messageType")
								   @XmlElement(required = true) AuthMessageType messageType,
								   @WebParam(name = "message")
								   @XmlElement(required = true) String message) throws ProjectServiceFault
	{
		try (LockedSession lockedSession = acquireSession(sessionId))
		{
			IServerSession session = lockedSession.getSession();
			IProjectStore projectStore = getProjectStore(session);
			// A SCRAM-SHA-256 exchange in two calls: first the "first" message, then the "final"
			// message, each returning the store's reply for the client.
			switch (messageType)
			{
				case SCRAM_SHA_256_first:
					return projectStore.scramSHA256first(session, message);
				case SCRAM_SHA_256_final:
					return projectStore.scramSHA256final(session, message);
			}
			// A message type that matches neither case reaches this line and is reported as an
			// invalid argument.
			throw new ArgumentException("messageType", "invalid or unknown message type");
		}
		catch (ArgumentException ex)
		{
			throw new ProjectServiceFault(ex, "invalid argument");
		}
		catch (ProjectDatabaseException ex)
		{
			throw new ProjectServiceFault(ex, "failed to authenticate user");
		}
	}

	protected String getContextPath()
	{
		return "EAI/Project";
	}

	/**
	 * Supplies the fault type BasicWebService is parameterized with, so faults built from a cause
	 * and message are ProjectServiceFaults.
	 */
	@Override
	@SuppressWarnings("TypeMayBeWeakened")
	protected ProjectServiceFault newWebServiceFault(Throwable ex, String message)
	{
		return new ProjectServiceFault(ex, message);
	}

	protected LogFacility getLogFacility()
	{
		return LOG_FACILITY.get();
	}

	//==========================================================================
	// Internal methods.

	@SuppressWarnings("deprecation")
	private IProjectStore getProjectStore(IServerSession session) throws ProjectServiceFault
	{
		// Looked up on every call: the project store feature must be enabled for the session,
		// otherwise the call fails with "project store not available"; if the application has no
		// IProjectStore service the fault says "not supported".
		try
		{
			if (!Funcs.isFeatureEnabled(session, "egr.eai.ws.project.ProjectStore"))
				throw new ProjectServiceFault("project store not available");
			return m_app.getAppService(IProjectStore.class);
		}
		catch (ServiceNotSupportedException ex)
		{
			throw new ProjectServiceFault(ex, "project store not supported");
		}
	}

	/**
	 * Makes the address's contacts match the given list: listed contacts are created or updated,
	 * attached if they are new or not yet attached, and attached contacts that are not listed are
	 * removed.
	 */
	private void copyContacts(IProjectSettings projectSettings,
							  List<WSContact> wsContacts,
							  IAddress dstAddress)
		throws ReadOnlyPropertyException, ArgumentException
	{
		// Starts with the ids of all contacts now on the address; each listed contact crosses its
		// id off, and whatever is left is removed at the end.
		SortedArraySet<Integer> obsoleteIds = new SortedArraySet<>();
		for (IContact contact : dstAddress.getContacts())
			obsoleteIds.add(contact.getId());
		for (WSContact wsContact : wsContacts)
		{
			Pair<IContact, Boolean> pair = copyContact(projectSettings, wsContact);
			IContact contact = pair.getFirst();
			// A new contact is always attached. For an existing contact, remove returning false
			// means it was not on this address yet, so it is attached; returning true means it was
			// already there and only its data changed. Example: the address has 3 and 5 and the
			// list is [5, new]; 5 is updated and kept, the new contact is added, 3 is removed.
			if (pair.getSecond() || !obsoleteIds.remove(contact.getId()))
				dstAddress.addContact(contact);
		}
		for (Integer obsoleteId : obsoleteIds)
			dstAddress.removeContact(obsoleteId);
	}

	private Pair<IContact, Boolean> copyContact(IProjectSettings projectSettings,
												WSContact wsContact)
		throws ReadOnlyPropertyException, ArgumentException
	{
		// The id selects the action: 0 creates a contact, a positive id updates that contact, a
		// negative id is rejected.
		if (wsContact.id < 0)
			throw new ArgumentException("contact.id", "contact ID must be zero or postive");
		IContact contact;
		boolean isNew;
		if (wsContact.id == 0)
		{
			// A new contact needs its type, because newContact takes it.
			if (wsContact.contactType == null)
				throw new ArgumentException("contact.type", "new contact requires specification of contact type");
			contact = projectSettings.newContact(wsContact.contactType);
			isNew = true;
		}
		else
		{
			contact = projectSettings.getContact(wsContact.id);
			// A positive id must name an existing contact in the project settings; an unknown id
			// is an argument error rather than a create.
			if (contact == null)
				throw new ArgumentException("contact.id", "unknown contact ID");
			isNew = false;
		}
		// The returned flag tells callers such as copyContacts whether the contact was just
		// created.
		wsContact.copyTo(contact);
		return new Pair<>(contact, isNew);
	}

	/**
	 * Maps "end of time" dates to null: any year above 9999, or exactly 9999-12-31.
	 */
	static private LocalDate endOfEpochToNull(LocalDate d)
	{
		int year = d.getYear();
		if (year > 9999)
			return null;
		if (year == 9999 && d.getMonthValue() == 12 && d.getDayOfMonth() == 31)
			return null;
		return d;
	}

	/**
	 * Turns a nullable Long into an OptionalLong; null gives empty, any other value is unboxed,
	 * including 0.
	 */
	static private OptionalLong optionalLongOfNullable(Long l)
	{
		if (l != null)
			return OptionalLong.of(l);
		return OptionalLong.empty();
	}

	static private void setProjectTexts(
										IUpdateProjectDataTransaction udt,
										List<WSProjectText> projectTexts) throws ReadOnlyPropertyException, ArgumentException
	{
		// Every text type is cleared first, so after this method only the types and languages in
		// projectTexts remain; an empty list leaves the project with no texts.
		final ProjectTextType[] projectTextTypes = ProjectTextType.values();
		for (ProjectTextType ptt : projectTextTypes)
			udt.removeProjectText(ptt, LanguageTag.UNDETERMINED, true);
		ProjectTextType projectTextType;
		LanguageTag languageTag;
		for (WSProjectText projectText : projectTexts)
		{
			projectTextType = projectText.type;
			for (WSFormattedText formattedText : projectText.texts)
			{
				try
				{
					// A language string that LanguageTag rejects becomes an ArgumentException on
					// "projectText.text.language", so the client sees which field was wrong.
					languageTag = LanguageTag.getInstance(formattedText.language);
				}
				catch (IllegalArgumentException ex)
				{
					throw new ArgumentException("projectText.text.language", ex.getMessage());
				}
				try
				{
					udt.setProjectText(
						projectTextType,
						languageTag,
						new FormattedText(formattedText.format, formattedText.text));
				}
				catch (ArgumentException ex)
				{
					// The parameter name is rewritten to the request path before rethrowing, so
					// the fault points at the format or text of the entry rather than the
					// transaction's own parameter.
					ex.setParamName("projectText.text.{format,text}");
					throw ex;
				}
			}
		}
	}
}
