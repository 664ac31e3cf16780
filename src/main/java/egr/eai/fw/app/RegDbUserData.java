/*
 * Keeps the user's contact details (names, address, phone numbers, custom fields and notes) in the
 * current user's "EFW" registry module under a "UserData" node. The constructor loads all 28
 * values at once and registers a close hook so that appCloseHook calls save when the application
 * closes. load and save use the same keys in the same order, pairing each registry key with one
 * field inherited from UserData. Registry failures are logged and never reach the caller.
 */
package egr.eai.fw.app;

import egr.eai.fw.IAppCloseHook;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.fw.IPrefDbUserData;
import egr.eai.fw.IRegNode;
import egr.eai.fw.IRegistry;
import egr.eai.fw.RegistryException;
import egr.eai.util.Logger;
import egr.epr.CommonCleaner;
import egr.generic.NullArgumentException;

/**
 * Stores the user data in the application registry.
 */
public final class RegDbUserData extends UserData implements IPrefDbUserData, IAppCloseHook
{
    /**
     * Returns a new instance of this class.
     */
    public static RegDbUserData newInstance(IApplication app)
    {
        // Each call builds a new instance, which reads the registry again.
        return new RegDbUserData(app);
    }

    /**
     * Constructor.
     */
    private RegDbUserData(IApplication app)
    {
        // Rejects a null application before anything touches the registry.
        if (app == null)
            throw new NullArgumentException("app");
        m_app = app;
        // Nothing in this class changes the flag afterwards, so isRdOnly always reports true.
        m_rdOnly = true;
        // Fills the fields from the registry. Afterwards a WeakAppCloseHook is created for this
        // object, and its reset action is registered with CommonCleaner against this instance.
        load();
        // ensure save() gets invoked when the application closes
        CommonCleaner.register(this, (new WeakAppCloseHook(m_app, 8500, this))::reset);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public Methods (IPrefDbUserData implementation)
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public boolean isRdOnly()
    {
        return m_rdOnly;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public Methods (IAppCloseHook implementation)
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void appCloseHook()
    {
        // Writes the current field values back to the registry.
        save();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Private Methods (Implementation)
    ///////////////////////////////////////////////////////////////////////////

    private ILogger log()
    {
        return Logger.get(m_app, LOG_FACILITY.get());
    }

    private void load()
    {
        final IRegistry registry = m_app.getRegistry();
        // Both nodes are closed in reverse order when the block exits, whether or not a read
        // fails.
        try (IRegNode configNode = registry.openCurrentUserEAIModule
            ("EFW", true);
             IRegNode n = configNode.open("UserData", true)) {
            // Each read passes "" as its default value.
            m_salutation = n.get("Salutation", "");
            m_firstName = n.get("FirstName", "");
            m_secondName = n.get("SecondName", "");
            m_lastName = n.get("LastName", "");
            m_emailAddr = n.get("EmailAddr", "");
            m_company = n.get("Company", "");
            m_jobFunction = n.get("JobFunction", "");
            m_organization = n.get("Organization", "");
            m_street = n.get("Street", "");
            m_city = n.get("City", "");
            m_stateOrProvince = n.get("StateOrProvince", "");
            m_cityCode = n.get("CityCode", "");
            m_poBox = n.get("POBox", "");
            m_postalCode = n.get("PostalCode", "");
            m_poBoxPostalCode = n.get("POBoxPostalCode", "");
            m_country = n.get("Country", "");
            m_language = n.get("Language", "");
            m_privatePhone = n.get("PrivatePhone", "");
            m_businessPhone = n.get("BusinessPhone", "");
            m_pager = n.get("Pager", "");
            m_mobile = n.get("Mobile", "");
            m_fax = n.get("Fax", "");
            m_webPage = n.get("WebPage", "");
            m_custom1 = n.get("Custom1", "");
            m_custom2 = n.get("Custom2", "");
            m_custom3 = n.get("Custom3", "");
            m_custom4 = n.get("Custom4", "");
            m_notes = n.get("Notes", "");
        } catch (RegistryException ex)
        {
            // Reading stops at the first failing key. Fields already read keep their new values,
            // and the rest keep what they held.
            log().errp(ex, "failed to fetch user data preferences");
        }
    }

    private void save()
    {
        final IRegistry registry = m_app.getRegistry();
        try (IRegNode configNode = registry.openCurrentUserEAIModule
            ("EFW", false);
             IRegNode n = configNode.create("UserData")) {
            // Every one of the 28 keys is written on each save, whether or not its field changed.
            n.put("Salutation", m_salutation);
            n.put("FirstName", m_firstName);
            n.put("SecondName", m_secondName);
            n.put("LastName", m_lastName);
            n.put("EmailAddr", m_emailAddr);
            n.put("Company", m_company);
            n.put("JobFunction", m_jobFunction);
            n.put("Organization", m_organization);
            n.put("Street", m_street);
            n.put("City", m_city);
            n.put("StateOrProvince", m_stateOrProvince);
            n.put("CityCode", m_cityCode);
            n.put("POBox", m_poBox);
            n.put("PostalCode", m_postalCode);
            n.put("POBoxPostalCode", m_poBoxPostalCode);
            n.put("Country", m_country);
            n.put("Language", m_language);
            n.put("PrivatePhone", m_privatePhone);
            n.put("BusinessPhone", m_businessPhone);
            n.put("Pager", m_pager);
            n.put("Mobile", m_mobile);
            n.put("Fax", m_fax);
            n.put("WebPage", m_webPage);
            n.put("Custom1", m_custom1);
            n.put("Custom2", m_custom2);
            n.put("Custom3", m_custom3);
            n.put("Custom4", m_custom4);
            n.put("Notes", m_notes);
        } catch (RegistryException ex)
        {
            // Only logged, so no RegistryException leaves appCloseHook.
            log().errp(ex, "failed to save user data preferences");
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Member Data
    ///////////////////////////////////////////////////////////////////////////

    /** the application we are associated with */
    private final IApplication m_app;
    private boolean m_rdOnly;
}
