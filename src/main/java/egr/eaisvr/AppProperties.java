package egr.eaisvr;

import egr.eai.exceptions.ReadOnlyPropertyException;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.fw.app.PropertyFile;
import egr.eai.types.AppPropLevel;
import egr.eai.types.Property;
import egr.eai.util.Logger;
import egr.eai.util.MsgStr;
import egr.eai.util.Notification;
import egr.eai.util.Translator;

/**
 * egrINFORM e.A.I. specific application properties implementation.
 *
 */
final class AppProperties extends egr.eai.fw.app.AppProperties
{
    /**
     * Initializes the application properties.
     *
     * @param app          the application the properties belong to
     * @param propertyFile this launch's property configuration file
     */
    AppProperties(IApplication app, PropertyFile propertyFile)
    {
        // Sections are applied in this order, each at its own level; every section must be present
        // in the property file.
        super(app);
        this.setProperties(propertyFile, "fixed-props", AppPropLevel.Hardcoded);
        this.setProperties(propertyFile, "static-props", AppPropLevel.CommandLine);
        this.setProperties(propertyFile, "dynamic-props", AppPropLevel.Dynamic);
    }

    /*****************************************************************************
     * API to Application
     *****************************************************************************/

    /**
     * Adds a command line property to the application's property list.
     *
     * @return    the result of setting the property, or false if the property is read-only
     */
    boolean setCmdLineProperty(String key, String value)
    {
        try
        {
            // Command line properties share the CommandLine level with the static-props section.
            return this.setProperty(key, value, AppPropLevel.CommandLine);
        }
        catch (ReadOnlyPropertyException e)
        {
            // A read-only property is not an error here; the caller gets false and the value is
            // ignored.
            this.log().config("property '%s' is read-only", key);
            return false;
        }
    }

    /*****************************************************************************
     * Helper Methods
     *****************************************************************************/

    /**
     * Returns a logger for the application-properties facility.
     */
    private ILogger log()
    {
        return Logger.get(this.getApp(), AppProperties.LOG_FACILITY.get());
    }

    /**
     * Adds the property file properties to the application.
     */
    private void setProperties(PropertyFile propertyFile, String sectionName,
        AppPropLevel level)
    {
        final PropertyFile.Section section = propertyFile.getSection(sectionName);
        // A missing section is reported as fatal, and nothing from it is applied.
        if (section == null)
        {
            Notification.fatal(this.log(), i18n("Missing sectin in property file: %1").arg(sectionName));
            return;
        }

        for (Property p: section.getPropertyList())
        {
            try
            {
                this.setProperty(p.key, p.value, level);
            }
            catch (ReadOnlyPropertyException e)
            {
                // A read-only property is only logged; the remaining properties of the section are
                // still applied.
                this.log().config("property '%s' is read-only", p.key);
            }
        }
    }

    /** Builds a message string from the specified format-text for the application's default locale. */
    private static MsgStr i18n(String msgFmt)
    {
        return Translator.i18n(AppProperties.class, msgFmt);
    }
}
