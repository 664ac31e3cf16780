package egr.eai.fw.plugin;

import egr.eai.dsr.IPackage;
import egr.eai.dsr.IPackageManager;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.Action;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.fw.IPluginManager;
import egr.eai.fw.IPluginProxy;
import egr.eai.fw.ISession;
import egr.eai.fw.ISystemInfo;
import egr.eai.fw.SysInfoModule;
import egr.eai.types.Version;
import egr.eai.util.Logger;
import egr.eai.util.MsgStr;
import egr.eai.util.Notification;
import egr.eai.util.PackageId;
import egr.eai.util.Translator;
import egr.eai.util.xml.AttributeParser;
import egr.eai.util.xml.XML;
import egr.epr.EPR;
import egr.generic.CType;
import egr.generic.Flag;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.NullArgumentException;
import egr.generic.Pair;
import egr.generic.Strings;
import egr.generic.Util;

import java.nio.file.Path;
import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**Abstract base-class for plug-ins.
*/
public abstract class Plugin implements IPluginProxy
{
   private final PluginManager m_pluginMng;//plugin manager
   private final Path m_pluginDir;//plug-in's working directory
   private final Path m_cfgFile;//path to the configuration file
   private final String m_id;//plug-in's unique ID
   private LoadMode m_loadMode = LoadMode.Undefined;//mode in which the plug-in is loaded
   private ImmutableList<PluginAction> m_actions = Immutable.emptyList();
   private Version m_version = Version.NULL;
   private final Object m_loadLock = new Object();
   private volatile State m_state = State.Undefined;
   private Document m_doc;
   private Element m_menus;//description of the plug-in's menu structure
   private Element m_toolBars;//description of the plug-in's toolbars
   private ImmutableList<Dependency> m_dependencies = Immutable.emptyList();
   private String m_disableReason = "";

   /**Constructor.
    *  <p>This method is intended to be called from Plugin-derived class's constructor only;
    *  instantiating plugins is task of the plugin manager.</p>
    * @param pluginMng  reference to the plugin manager (see {!PluginManager}), must not be {@null};
    *    {@code pluginMng} must be an instance of {@link PluginManager} class
    * @param cfgFilePath full path to the configuration file
    * @param id plug-in's ID (usually the PluginId attribute value from the configuration file)
    * @throw NullArgumentException if {@code pluginMng}, {@!cfgFilePath}, or {@code id}
    *    is {@code null}
    * @throws IllegalArgumentException if if {@code pluginMng} is not an instance of {@link PluginManager}
    *    or if {@code cfgFilePath} is not absolute
    */
   protected Plugin(IPluginManager pluginMng, Path cfgFilePath, String id)
   {
      super();

      if (pluginMng == null)
         throw new NullArgumentException("pluginMng");
      if (cfgFilePath == null)
         throw new NullArgumentException("cfgFilePath");
      if (id == null)
         throw new NullArgumentException("id");
      if (!(pluginMng instanceof PluginManager))
         throw new IllegalArgumentException("pluginMng: not an instance of " + PluginManager.class.getName());
      // The path must be absolute so that getParent() yields the plug-in directory. A relative
      // bare file name would have no parent.
      if(!cfgFilePath.isAbsolute())
         throw new IllegalArgumentException("cfgFilePath: not absolute");
      // The instanceof check above guarantees this cast succeeds.
      m_pluginMng = (PluginManager) pluginMng;
      m_pluginDir = cfgFilePath.getParent();
      m_cfgFile = cfgFilePath;
      m_id = id;
   }

   //+IPlugin methods
   /**Gets the application associated with the plugin manager.
    * @return the application's instance (see {@link IApplication}).
    */
   @Override public final IApplication getApplication()
   {
      return getApp();
   }
   /**Gets the ID of the plug-in (the value of the {@code ID} attribute
    *    of the {@code Plugin} tag in the configuration file).
    * @return the plug-in's ID.
    */
   @Override public final String getPluginId()
   {
      return m_id;
   }
   /**Gets the plug-in's version,
    * @return the plug-in's version {@link egr.eai.types.Version Version}.
    */
   @Override public final Version getPluginVersion()
   {
      return m_version;
   }
   /**Gets the plugin's working directory.
    * @return the plugin's working directory
    */
   @Override public final Path getPluginDirectory()
   {
      return m_pluginDir;
   }
    /**Indicates whether the plug-in is loaded.
    * @return {@code true} if the plug-in is loaded, {@code false} otherwise
    */
   @Override public final boolean isLoaded()
   {
      return m_state == State.Loaded;
   }

   /**Indicates whether the plugin is enabled.
    * <p>The plugin is enabled if its configuration has been loaded and it has
    * not been disabled.</p>
    * <p>If the plugin is disabled, {@link #getDisableReason()} provides a description
    * to the reason of disabling the plugin.</p>
    * @return {@code true} if the plugin is enabled, {@code false} otherwise.
    * @see #getDisableReason()
    */
   public final boolean isEnabled()
   {
      return m_state == State.Enabled || m_state == State.Loaded;
   }

   /**Gets a description to why the plugin is disabled.
    * @return a description to why the plugin is disabled or an empty string
    *    if it is not disabled.
    */
   public final String getDisableReason()
   {
      return m_disableReason;
   }

   //+Auxiliary methods
   /**Gets the application associated with the plugin manager.
    * @return the instance of the application.
    */
   protected final IApplication getApp()
   {
      return m_pluginMng.getApp();
   }
   /**Gets the plug-in manager.
    *  <p>Note that this returns the instance of {@link PluginManager}, not
    *  {@link IPluginManager}.</p>
    * @return the plug-in's plug-in manager.
    */
   protected PluginManager getPluginManager()
   {
      return m_pluginMng;
   }
   /**Gets the associated plug-in's ID.
    * @return the associated plug-in's ID.
    */
   protected final String getId()
   {
      return m_id;
   }
   /**Gets the plug-in's load mode.
    * @return the plug-in's load mode.
    */
   protected final LoadMode getLoadMode()
   {
      return m_loadMode;
   }
   /**Loads the plug-in's configuration from the provided stream.<br>
    * This method is intended to be called by {!PluginManager}-derived class
    * only.
    * @param strm the stream to read the configuration from.
    * @throws XMLStreamException on XML stream errors.
    * @throws XMLSchemaException on configuration file format/content errors.
    */
   void loadConfig(XMLStreamReader strm) throws XMLStreamException, XMLSchemaException
   {
      // A missing load attribute means AtStartup. Values outside those LoadMode.parser() accepts
      // throw.
      m_loadMode = XML.getAttribute(strm,"load", LoadMode.parser(), LoadMode.AtStartup);
      m_version = XML.getAttribute(strm,"version", Version.parser());
      String elmName;
      while((elmName = XML.readNextStartElementTag(strm)) != null)
      {
         switch(elmName)
         {
            case "dependencies":
               m_dependencies = loadDependencies(strm);
               break;
            case "actions":
               m_actions = loadActions(strm);
               break;
            case "menus":
               // Menus and toolbars are stored as elements and are handed out only while the
               // plugin is enabled.
               m_menus = XML.readElement(strm, m_pluginMng.getDocumentElement());
               break;
            case "toolBarSet":
               m_toolBars = XML.readElement(strm, m_pluginMng.getDocumentElement());
               break;
            default:
               unknownElement(strm);
               break;
         }
      }
      // The state becomes Enabled only after the whole element has been read. If parsing throws,
      // the plugin stays Undefined: it is not enabled and load() refuses it.
      m_state = State.Enabled;
   }
   /**Gets the list of contained actions.
    * @return the unmodifiable list of contained actions.
    */
   final List<? extends Action> getActions()
   {
      return m_actions;
   }
   /**Gets an action providing the action's key.
    * @param key the requested action's key.
    * @return a reference to the action with the specified {@code key}, or
    *    {@code null} if there is no such action.
    */
   final Action getAction(String key)
   {
      if (key == null)
         throw new NullArgumentException("key");

      // This is a linear search. With duplicate keys the first action wins.
      for(PluginAction action : m_actions)
      {
         if (action.getKey().equals(key))
            return action;
      }
      return null;
   }
   /**Update action state.
    * @param moduleKey the module's key
    */
   void updateActionState(String moduleKey)
   {
      for(PluginAction action : m_actions)
      {
         // Visibility follows the enabled state, so actions not enabled in the module are also
         // hidden.
         boolean enable = action.isEnabledInModule(moduleKey);
         action.setEnabled(enable);
         action.setVisible(enable);
      }
   }
   /**Loads the plugin.
     * This method is called by DocumentManager-derived classes on application
     * startup (SDI application) or after opening the first document
     * (MDI application). At this time, all plugins are already allocated
     * and their configuration loaded, and user actions are also allocated
     * and configured. Actions are usually not bound to their targets;
     * this is done when (first) loading the plugin.
     *   Plugins which are loaded at application startup should usually
     * implement disabling of any dependent action or menu entries;
     * otherwise the plugin will probably crash.
     *   Plugins which are bound to a document or view (which is not
     * available immediately) should bind their action targets dynamically.
     */
   final void loadAtStartup()
   {
      // Loads are serialised on m_loadLock. m_state is volatile, so the state queries read it
      // without the lock.
      synchronized(m_loadLock)
      {
         load();
      }
   }
   /**Loads the plugin.
    * This method is called by derived classes if a certain event
    * occurred which requires the plugin.
    */
   protected final void loadOnDemand()
   {
      synchronized(m_loadLock)
      {
         // Only an enabled on-demand plugin is loaded. After a load the state is Loaded, so later
         // calls do nothing.
         if (m_state == State.Enabled && m_loadMode == LoadMode.OnDemand)
            load();
      }
   }
   /**Loads the plug-in.
    * This method is called to initialize the plugin. The method may be called
    * only once.
    * <p>Each plugin is loaded at most once (when loading the first module),
    * i.e, actions etc. must be loaded only once.</p>
    * @return {@code true} if loading was successful, {@code false} on error.
    */
   protected abstract boolean loadImpl();
   /**Releases the plugin.
   */
   protected abstract void release();
   /**Sets disabled state.
    *  <p>
    *  If the plug-in is not already disabled, sets the disabled state
    *  and requests the associated target to disable, i.e. if it is a menu entry,
    *  invisibles the entry, if it is a UI action, disables the action or makes
    *  it invisible.</p>
    * @param reason the description of why the plug-in is disabled
    * @TODO what if all plugin's actions are disbaled/invisible anyway?
    * @TODO shall we leave that to the plugin each time it installs a UI entry?
    */
   protected final void setDisabled(String reason)
   {
      // Repeated calls keep the first non-empty reason. Actions are hidden only on the first
      // transition to Disabled.
      if (m_state == State.Disabled)
      {
         if (m_disableReason.isEmpty())
            //above check not required, but desired
            m_disableReason = reason;
         return;
      }

      m_state = State.Disabled;
      m_disableReason = reason;
      for(PluginAction action : m_actions)
      {
         action.setEnabled(false);
         action.setVisible(false);
      }
      //TODO Invisibilize all dependent entries
      //TODO Disable and hide all sub-menus of own menus
   }
   /**Indicates whether the plug-in is disabled.
    * @return {@code true} if the plug-in is disabled, {@code false} otherwise
    */
   protected final boolean isDisabled()
   {
      return m_state == State.Disabled;
   }
   /**Handles an unknown element of the plug-in's configuration.
    * This method is called by {!loadConfig} for top-level elements it does not
    * know. The default implementation logs a warning and skips the element by
    * calling {!XML#skipElement}, so derived classes have to override this method
    * to handle the elements they expect.
    * @param strm the stream positioned at the element's start tag
    * @throws XMLStreamException on XML stream errors
    * @throws XMLSchemaException on configuration file format/content errors
    */
   protected void unknownElement(XMLStreamReader strm) throws XMLStreamException, XMLSchemaException
   {
      Location location = strm.getLocation();
      log().warn("%s[%d]: unknown element <%s>", new Object[] {location.getSystemId(),
         location.getLineNumber(), strm.getLocalName()});
      // Overrides must also leave the stream past the element, because the callers' loops continue
      // reading siblings.
      XML.skipElement(strm);
   }
   /**Gets the full path of the plug-in's configuration file.
    * @return the full path of the plug-in's configuration file.
    */
   Path getConfigFile()
   {
      return m_cfgFile;
   }
   /**Gets the plug-in's menu description.
    *  <p>
    *  The description is in the format defined for the module's UI configuration,
    *  see {@link ModuleUIConfig}. If there is no description, the method
    *  return {@code null}.</p>
    * @return the plug-in's menu description or {@code null} if there is none.
    */
   Element getMenuSpec()
   {
      // Null is returned both when the plugin has no menus and when it is not enabled.
      if (isEnabled())
         return m_menus;
      else
         return null;
   }
   /**Gets the plugin's toolbar description.
    * <p>
    *  The description is in the format defined for the module's UI configuration,
    *  see {@link ModuleUIConfig}. If there is no description, the method
    *  return {@code null}.</p>
   * @return the plugin's toolbar description or {@code null} if there is none.
   */
   Element getToolBarSpec()
   {
      if (isEnabled())
         return m_toolBars;
      else
         return null;
   }
   /**Gets the logger to be used.
    * @return the logger to use.
    */
   private ILogger log()
   {
      return Logger.get(getApp(), LOG_FACILITY.get());
   }
   /**Loads the plug-in's resources.
    * If loading of resources fails, the plugin is disabled.
    */
   private void load()
   {
      // A second load, or a load of a disabled or unconfigured plugin, throws instead of calling
      // loadImpl() again.
      if (m_state != State.Enabled)
         throw new IllegalStateException(m_state.toString());

      if (loadImpl())
      {
         m_state = State.Loaded;
         log().info("loaded plugin '%s'", new Object[] {getPluginId()});
      }
      else
      {
         // On failure the plugin is disabled with the translated message and the user is notified.
         // The state does not reach Loaded.
         MsgStr err = i18n("Loading of plugin '%1' failed.").arg(getPluginId());
         setDisabled(err.toString());
         Notification.error(log(), err);
      }
   }
   private ImmutableList<Dependency> loadDependencies(XMLStreamReader strm) throws XMLStreamException, XMLSchemaException
   {
      String elmName;
      ArrayList<Dependency> deps = new ArrayList<>();
      String attrName;
      DepType depType;
      while((elmName = XML.readNextStartElementTag(strm)) != null)
      {
         switch(elmName)
         {
            case "requires":
               depType = DepType.Requires;
               attrName = "what";
               break;
            case "conflicts":
               depType = DepType.Conflicts;
               attrName = "with";
               break;
            default:
               unknownElement(strm);
               continue;
         }
         // The attribute name depends on the element: "what" for requires and "with" for
         // conflicts. The full spec, prefix included, is kept as the object named in messages.
         String objSpec = XML.getAttribute(strm, attrName);
         DepObjClass objClass = DepObjClass.parseTargetSpec(objSpec);
         if (objClass == null)
             throw XML.newInvalidAttributeValueException(strm, attrName, objSpec);
         // The prefix is stripped off. For "pkg:foo" the detail is "foo", and for "EAI" or "OBK"
         // it is empty.
         String objDetail = objSpec.substring(objClass.getPrefix().length());
         if (objClass == DepObjClass.Package)
         {
            try
            {
               // Package IDs are checked and normalised at load time, so later lookups can parse
               // them without a failure path.
               objDetail = PackageId.parse(objDetail, PackageId.VersionDetail.Any).toString();
            }
            catch(ParseException ex)
            {
               throw XML.newSchemaException(strm, "invalid package ID '%s'", new Object[] {objDetail});
            }
         }
         String ver = XML.getAttribute(strm,"version");
         VersionRange verRange;
         if ((verRange = Plugin.parseVersionRange(ver)) == null)
            throw XML.newInvalidAttributeValueException(strm, "version", ver);

         deps.add(new Dependency(depType, objSpec, objClass, objDetail, verRange));
         // The rest of the requires/conflicts element is skipped so that the loop continues with
         // the next sibling.
         XML.skipElement(strm);
      }
      return Immutable.copy(deps);
   }
   /**
    * Accepted forms: "1.2" is exactly 1.2; "1.2]" is up to 1.2 inclusive and "1.2)" is below 1.2;
    * "[1.2" is 1.2 or above and "(1.2" is above 1.2; "[1.0,2.0)" is 1.0 up to but excluding 2.0.
    * An unbounded side is stored as Version.NULL with a closed flag. Any other form, including
    * whitespace, returns null.
    */
   private static VersionRange parseVersionRange(String range)
   {
      Version lowerBound;
      Version upperBound;
      boolean openLowerBound;
      boolean openUpperBound;

      try
      {
         CharacterIterator it = new StringCharacterIterator(range);
         char ch = it.current();
         if (CType.isAsciiDigit(ch))
         {//single version or upper bound only
            Version v = Version.parse(it);
            // The checks below rely on Version.parse leaving the iterator on the first character
            // after the version. DONE there means a bare version, so both bounds are equal and
            // closed.
            if ((ch = it.current()) == CharacterIterator.DONE)
            {//range left out
               lowerBound = v;
               upperBound = v;
               openLowerBound = false;
               openUpperBound = false;
            }
            else if ((ch == ')' || ch == ']') && it.next() == CharacterIterator.DONE)
            {//open range
               // A trailing bracket makes "1.2)" an upper bound only. The bracket must be the last
               // character, so "1.2)x" is rejected.
               lowerBound = Version.NULL;
               openLowerBound = false;
               upperBound = v;
               openUpperBound = ch == ')';
            }
            else
               return null;//invalid
         }
         else if (ch == '(' || ch == '[')
         {//lower bound given
            // The version must start right after the bracket, so "[ 1.0" and "[,2.0" are rejected
            // before Version.parse is reached.
            if (!CType.isAsciiDigit(it.next()))
               return null;//invalid
            lowerBound = Version.parse(it);
            openLowerBound = ch == '(';
            // With no comma, "[1.0" leaves the upper side unbounded. An upper bound needs both the
            // comma and a closing bracket.
            if ((ch = it.current()) == CharacterIterator.DONE)
            {//open range
               upperBound = Version.NULL;
               openUpperBound = false;
            }
            else if (ch != ',')
               return null;
            else
            {//need version
               if (!CType.isAsciiDigit(it.next()))
                  return null;//invalid
               upperBound = Version.parse(it);
               ch = it.current();
               if ((ch == ')' || ch == ']') && it.next() == CharacterIterator.DONE)
                  openUpperBound = ch == ')';
               else
                  return null;
            }
         }
         else
            return null;
      }
      catch(ParseException ex)
      {
         return null;
      }
      // The order check applies only when both sides are bounded. For example, "[2.0,1.0]" is
      // rejected, and so are "(1.0,1.0]" and "[1.0,1.0)", because with equal bounds either open
      // side leaves the range empty.
      if (!lowerBound.isNull() && !upperBound.isNull())
      {
         int cmp = lowerBound.compareTo(upperBound);
         if (cmp > 0 || (cmp == 0 && (openLowerBound || openUpperBound)))
            return null;
      }
      return new VersionRange(lowerBound, openLowerBound, upperBound, openUpperBound);
   }
   private ImmutableList<PluginAction> loadActions(XMLStreamReader strm) throws XMLStreamException, XMLSchemaException
   {
      String elmName;
      ArrayList<PluginAction> actions = new ArrayList<>();
      while((elmName = XML.readNextStartElementTag(strm)) != null)
      {
         switch(elmName)
         {
            case "action":
               actions.add(loadAction(strm));
               break;
            default:
               unknownElement(strm);
               break;
         }
      }
      return Immutable.copy(actions);
   }
   private PluginAction loadAction(XMLStreamReader strm) throws XMLStreamException, XMLSchemaException
   {
      String key = XML.getAttribute(strm, "key");
      PluginAction action = new PluginAction(key, this);
      action.loadConfig(strm);
      return action;
   }
   /**Checks for required dependencies.
    * <p>
    * If a required member does not match the respective value, the
    * plug-in is disabled.</p>
    * @param objClasses bit mask of object classes that are checked
    * @return {@code true} if the plugin is disabled, {@code false} otherwise
    */
   boolean checkPrerequisites(Flags<DepObjClass> objClasses)
   {//TODO SDK versions mgmt
      // The caller must pass an enabled plugin. Calling again after the plugin has been disabled
      // throws.
      if (!isEnabled())
          throw new IllegalStateException("not enabled");//valid test

      for(Dependency dep : m_dependencies)
      {
         if (dep.type == DepType.Requires)
         {
             // Checking stops at the first unmet requirement, so only that requirement's reason is
             // recorded.
             if (checkPrerequisite(dep, objClasses))
                 return true;
         }
      }
      return false;
   }
   /**
    * Returns true only when this dependency disabled the plugin. Classes not set in objClasses are
    * skipped and pass.
    */
   private boolean checkPrerequisite(Dependency dep, Flags<DepObjClass> objClasses)
   {
      if (!objClasses.isSet(dep.objClass))
          return false;

      Version verLow;
      Version verHigh;
      
      switch(dep.objClass)
      {
         case Application:
            Version v = getAppVersion(dep.objDetail, true);
            if (v == null)
                return true;
            verLow = v;
            verHigh = v;
            break;
         case COM:
            v = getComLibraryVersion(dep.objDetail, true);
            if (v == null)
                return true;
            verLow = v;
            verHigh = v;
            break;
         case DSO:
            v = getDSOVersion(dep.objDetail, true);
            if (v == null)
                return true;
            verLow = v;
            verHigh = v;
            break;
         case EAI:
         {
            Pair<Version,Version> ver = getProductVersion("EAI", true);
            if (ver == null)
                return true;
            verLow = ver.getFirst();
            verHigh = ver.getSecond();
            break;
         }
         case OBK:
         {
            Pair<Version,Version> ver = getProductVersion("OBK", true);
            if (ver == null)
                return true;
            verLow = ver.getFirst();
            verHigh = ver.getSecond();
            break;
         }
         case Package:
         {
            Pair<Version,Version> ver = getPackageVersion(dep.objDetail, true);
            if (ver == null)
                return true;
            verLow = ver.getFirst();
            verHigh = ver.getSecond();
            break;
         }
         case Plugin:
            v = getPluginVersion(dep.objDetail, true);
            if (v == null)
                return true;
            verLow = v;
            verHigh = v;
            break;
         default:
            return false;
      }
      // A null from a lookup means the lookup already disabled the plugin, so the caller returns
      // true at once. Version.NULL means the version could not be determined, and the check then
      // passes.
      assert verLow != null && verHigh != null;
      //^multiple located packages may have multiple different versions
      if (verLow.isNull() || verHigh.isNull())
         return false;//version not determined
      //check acceptable versions
      int cmpLow = dep.version.lowerBound.isNull() ? -2 : dep.version.lowerBound.compareTo(verLow);
      // -2 is the marker for an unbounded side. It fails both "cmpLow >= -1" and "cmpLow > 1"
      // below, so a missing bound never disables the plugin.
      int cmpHigh = dep.version.upperBound.isNull() ? -2 : verHigh.compareTo(dep.version.upperBound);
      // The lower bound is compared with the lowest version found, and the upper bound with the
      // highest. So every located version, for example every matching package, must lie inside the
      // range.
      if ((dep.version.openLowerBound ? cmpLow >= -1 : cmpLow > 1))
      {//older than required/not matching lower bound
         String msg;
         // Equal bounds mean the range came from a bare version such as "1.2", so the message
         // names that single version.
         if (dep.version.lowerBound.compareTo(dep.version.upperBound) == 0)
         {//single acceptable version only
            msg = i18n_noop("requires '%1' version %2");
         }
         else if (dep.version.openLowerBound)
         {//lower bound
            msg = i18n_noop("requires '%1' version above %2");
         }
         else
         {//lower bound
            msg = i18n_noop("requuires '%1' version %2 or above");
         }
         disable(msg, dep.object, dep.version.lowerBound.toString());
         return true;
      }
      // This is reached only when the lower bound passed. The first bound that fails decides which
      // message is used.
      if ((dep.version.openUpperBound ? cmpHigh >= -1 : cmpHigh > 1))
      {//newer than required/not matching upper bound
         String msg;
         if (dep.version.lowerBound.compareTo(dep.version.upperBound) == 0)
         {//single acceptable version only
            msg = i18n_noop("requires '%1' version %2");
         }
         else if (dep.version.openUpperBound)
         {//upper bound
            msg = i18n_noop("requires '%1' version below %2");
         }
         else
         {//upper bound
            msg = i18n_noop("requires '%1' version %2 or below");
         }
         disable(msg, dep.object, dep.version.upperBound.toString());
         return true;
      }
      return false;
   }
   /**Checks for conflicts with other plugins.
    * <p>
    * If a conflict is detected, the plugin is disabled. If an enabled plugin
    * registered before this one has the same ID, this plugin is disabled.</p>
    * @param objClasses bit mask of object classes that are checked
    * @return {@code true} if the plugin is disabled, {@code false} otherwise
    */
   boolean checkConflicts(Flags<DepObjClass> objClasses)
   {//TODO SDK versions mgmt
      if (!isEnabled())
          throw new IllegalStateException("not enabled");//valid test

      if (objClasses.isSet(DepObjClass.Plugin))
      {//check whether an earlier plugin has the same ID
         // getPlugins() is walked only up to this plugin. Only an enabled plugin before it with
         // the same ID disables this one, so the first one registered keeps the ID.
         for(Plugin plugin : m_pluginMng.getPlugins())
         {
            if (plugin == this)
                break;
            if (plugin.isEnabled() && plugin.getPluginId().equals(m_id))
            {
                disable(i18n_noop("there is already another plugin with ID '%1'"), m_id);
                return true; //disabled
            }
         }
      }

      for(Dependency dep : m_dependencies)
      {
         if (dep.type == DepType.Conflicts)
         {//conflicting configuration
            if (checkConflict(dep, objClasses))
                    return true;
         }
      }
      return false;
   }
   /**
    * Lookups pass required=false. A missing or undeterminable target then yields Version.NULL,
    * which counts as no conflict.
    */
   private boolean checkConflict(Dependency cdep, Flags<DepObjClass> objClasses)
   {
      if (!objClasses.isSet(cdep.objClass))
          return false;

      Version verLow;
      Version verHigh;
      
      switch(cdep.objClass)
      {
         case Application:
            Version v = getAppVersion(cdep.objDetail, false);
            if (v == null)
                return true;
            verLow = v;
            verHigh = v;
            break;
         case COM:
            v = getComLibraryVersion(cdep.objDetail, false);
            if (v == null)
                return true;
            verLow = v;
            verHigh = v;
            break;
         case DSO:
            v = getDSOVersion(cdep.objDetail, false);
            if (v == null)
                return true;
            verLow = v;
            verHigh = v;
            break;
         case EAI:
         {
            Pair<Version,Version> ver = getProductVersion("EAI", false);
            if (ver == null)
                return true;
            verLow = ver.getFirst();
            verHigh = ver.getSecond();
            break;
         }
         case OBK:
         {
            Pair<Version,Version> ver = getProductVersion("OBK", false);
            if (ver == null)
                return true;
            verLow = ver.getFirst();
            verHigh = ver.getSecond();
            break;
         }
         case Package:
         {
            Pair<Version,Version> ver = getPackageVersion(cdep.objDetail, false);
            if (ver == null)
                return true;
            verLow = ver.getFirst();
            verHigh = ver.getSecond();
            break;
         }
         case Plugin:
            v = getPluginVersion(cdep.objDetail, false);
            if (v == null)
                return true;
            verLow = v;
            verHigh = v;
            break;
         default:
            return false;
      }
      assert verLow != null && verHigh != null;
      //^a located multiple packages may have multiple different versions
      if (verLow.isNull() || verHigh.isNull())
         return false;//version not determined
      //check for overlap
      int cmpLow = cdep.version.lowerBound.isNull() ? -2 : cdep.version.lowerBound.compareTo(verHigh);
      // This is an interval overlap test. The dependency's lower bound is compared with the
      // highest version in use, and the lowest version in use with its upper bound. Example: a
      // conflict with "[1.0,2.0]" while packages 1.5 to 3.0 are present gives 1.0 against 3.0 and
      // 1.5 against 2.0, so the ranges overlap. An unbounded side (-2) satisfies both "< -1" and
      // "<= 1".
      int cmpHigh = cdep.version.upperBound.isNull() ? -2 : verLow.compareTo(cdep.version.upperBound);
      //^lower/upper bound of version range in use are metaphorically exchanged,
      //considering the lower bound of the version range in use and the upper bound of
      //the version range from the dependency
      if ((cdep.version.openLowerBound ? cmpLow < -1 : cmpLow <= 1)
         && (cdep.version.openUpperBound ? cmpHigh < -1 : cmpHigh <= 1))
      {//version ranges overlap
         String msg;
         // The message is chosen from which bounds exist. The plugin is disabled with the first
         // overlapping conflict, and the remaining conflicts are not checked.
         if (cdep.version.lowerBound.isNull())
         {//upper bound only
            msg = cdep.version.openUpperBound ? i18n_noop("conflicts iwth '%1' versions below %2")
               : i18n_noop("conflicts with '%1' version %2 and below");
            disable(msg, cdep.object, cdep.version.upperBound.toString());
            return true;
         }
         if (cdep.version.upperBound.isNull())
         {//lower bound only
            msg = cdep.version.openLowerBound ? i18n_noop("conflicts with '%1' versions above %2")
               : i18n_noop("conflicts with '%1' version %2 and above");
            disable(msg, cdep.object, cdep.version.lowerBound.toString());
            return true;
         }
         if (cdep.version.lowerBound.compareTo(cdep.version.upperBound) == 0)
         {//single version
            msg = i18n_noop("conflicts with '%1' version %2");
            disable(msg, cdep.object, cdep.version.lowerBound.toString());
            return true;
         }
         msg = i18n_noop("conflicts with '%1' versions between %2 and %3");
         disable(msg, cdep.object, cdep.version.lowerBound.toString(), cdep.version.upperBound.toString());
         return true;
      }
      return false;
   }
   /**Disables the plugin - shorthand version.
    * @param msgKey the untranslated message
    * @param args the message arguments
    * @return always {@code null}
    */
   private <T> T disable(String msgKey, String... args)
   {
      // The untranslated text goes to the log and the translated text becomes the disable reason.
      // Null is returned so that lookups can write "return disable(...)" for any reference type,
      // and callers treat null as "disabled".
      MsgStr un18msg = new MsgStr(msgKey);
      MsgStr i18msg = i18n(msgKey);
      MsgStr logMsg = un18msg.arg(args);
      MsgStr disableReason = i18msg.arg(args);

      log().warn("plugin '%s' can't be used (%s)", new Object[] {m_id,logMsg.toString()});
      setDisabled(disableReason.toString());
      return null;
   }
      
   /**
    * Only an exact module version is returned, as a single version. Without system information the
    * version is undetermined and the check passes.
    */
   private Version getDSOVersion(String dso, boolean required)
   {
      //TODO does not consider version ranges
      ISystemInfo sysInfo = getApp().getSystemInfo();
      if (sysInfo == null)
      {
         log().warn("unable to obtain version information for required DSO '%s' (no system information)", new Object[] {dso});
         return Version.NULL;
      }
      Version version = sysInfo.getModuleVersion(dso);
      // A NULL version disables the plugin only when the DSO is required. For a conflict check the
      // NULL is passed on and counts as no conflict.
      if (version.isNull() && required)
          return disable(i18n_noop("unable to obtain version information for required DSO '%1'"), dso);
      return version;
   }
   private Pair<Version,Version> getPackageVersion(String package_, boolean required)
   {
      // Without a session or package manager, a NULL pair is returned, so both required and
      // conflicting packages pass unchecked.
      if (!(getApp() instanceof ISession))
      {
         log().warn("unable to obtain version information for required package '%s' (application does not implement session interface)", new Object[] {package_});
         return new Pair<>(Version.NULL, Version.NULL);
      }
      
      IPackageManager pkgMng = ((ISession)getApp()).getSessionStartupConfig().getPackageManager();
      if (pkgMng == null)
      {
          log().warn("unable to obtain version information for required package '%s' (no package manager", new Object[] {package_});
          return new Pair<>(Version.NULL, Version.NULL);
      }

      //Retrieve packages with version info
      PackageId packageId;
      try
      {
         packageId = PackageId.parse(package_, PackageId.VersionDetail.Any);
      }
      catch (ParseException ex)
      {//shall be checked earlier
         // loadDependencies already parsed and normalised this ID, so a parse failure here cannot
         // come from the configuration.
         throw new AssertionError(ex);
      }
      List<? extends IPackage> packages = pkgMng.getPackages(packageId);
      if (packages.isEmpty())
      {
         if (required)
            return disable(i18n_noop("package '%1' not available"), package_);
         return new Pair<>(Version.NULL, Version.NULL);
      }
      // The list is non-empty here. Several matching packages give a range, for example versions
      // 1.2, 1.0 and 1.5 give (1.0, 1.5).
      Iterator<? extends IPackage> itPkg = packages.iterator();
      Version v = itPkg.next().getVersion();
      Version rangeLow = v;
      Version rangeHigh = v;
      while (itPkg.hasNext())
      {//check version range
         v = itPkg.next().getVersion();
         rangeLow = Util.gMin(rangeLow, v);
         rangeHigh = Util.gMax(rangeHigh, v);
      }
      return new Pair<>(rangeLow, rangeHigh);
   }
   private Version getPluginVersion(String id, boolean required)
   {
      Plugin plugin = m_pluginMng.getPlugin(id);
      if (plugin == null)
      {//plugin not available
         if (!required)
            return Version.NULL;
         return disable(i18n_noop("required plugin '%1' not registered"), id);
      }
      // A disabled plugin with that ID counts as absent: a requirement on it disables this plugin,
      // and a conflict with it does not.
      if (!plugin.isEnabled())
      {//another plugin by that name has been disabled - thus also this one
         if (!required)
            return Version.NULL;
         return disable(i18n_noop("required plugin '%1' has been disabled"), id);
      }
      return plugin.getPluginVersion();
   }
   private Version getAppVersion(String key, boolean required)
   {
      IApplication app = getApp();
      // A different application key is treated as a missing target. It disables the plugin when
      // required and yields no conflict otherwise.
      if (!app.getApplicationKey().equals(key))
      {
         if (!required)
            return Version.NULL;
         return disable(i18n_noop("requires application key '%1'"), key);
      }
      return app.getVersion();
   }
   private Pair<Version,Version> getProductVersion(String id, boolean required)
   {
      IApplication app = getApp();
      ISystemInfo sysInfo = app.getSystemInfo();
      if (sysInfo == null)
      {
         log().warn("unable to obtain version information for required product '%s' (no system information)", new Object[] {id});
         return new Pair<>(Version.NULL, Version.NULL);
      }
      Pair<Version,Version> result = sysInfo.getProductVersion(id);
      // A null result means the product is unknown. Only for a conflict check is this logged and
      // treated as no conflict.
      if (result == null)
      {
         if (!required)
         {
            log().warn("failed to get version information for product '%s' which is possibly conflicting with plugin '%s'", new Object[] {id,m_id});
            return new Pair<>(Version.NULL, Version.NULL);
         }
         return disable(i18n_noop("unable to obtain version information for required product '%1'"), id);
      }
      return result;
   }
   private Version getComLibraryVersion(String library, boolean required)
   {
      IApplication app = getApp();
      ISystemInfo sysInfo = app.getSystemInfo();
      if (sysInfo == null)
      {
         log().warn("unable to obtain version information for COM library '%s' (no system information)", new Object[] {library});
         return Version.NULL;
      }

      String libVerStr = "";
      String module;
      String lib;
      // The spec has the form "lib", "lib#module" or "lib#". "lib#" uses the program name as the
      // module. With no '#', the loaded modules are searched directly.
      int idx = library.indexOf('#');
      if (idx == -1)
      {
         lib = library;
         module = "";//try loaded modules
      }
      else
      {
         lib = library.substring(0, idx);
         if (idx < library.length() - 1)
            module = library.substring(idx+1);
         else
            module = EPR.getProgramName();
         //module name shall be an main executable program (loaded by
         //application); DLLs are not covered here TODO
         
         SysInfoModule mod = sysInfo.getModuleInfo(module);
         // If the named module is unknown or has a different COM.Library, libVerStr stays empty
         // and the search falls through to the loaded modules.
         if (mod != null)
         {//module info available
            String attr = mod.getAttributeValue("COM.Library");
            if (attr != null && lib.equals(attr))
            {
               attr = mod.getAttributeValue("COM.LibraryVersion");
               if (Strings.gIsNullOrEmpty(attr))
               {//assume module matches (the list shall not contain more than
                //one module with a specified COM library name anyway
                if (!required)
                {
                   log().warn("module '%s' with COM library '%s' which is possibly conflicting with plugin '%s' has no or empty COM.LibraryVersion attribuyte", new Object[] {module, lib, m_id});
                   return Version.NULL;
                }
                return disable(i18n_noop("module '%1' with COM library '%2' has no or empty COM.LibraryVersion attribute"), module, lib);
               }
               libVerStr = attr;
            }
         }
      }
      if (libVerStr.isEmpty())
      {
         // The first loaded module whose COM.Library matches decides the version. Its file name
         // replaces module for the messages below.
         for(SysInfoModule pgm : sysInfo.getLoadedModuleInfo())
         {//loaded module found
            String attr = pgm.getAttributeValue("COM.Library");
            if (attr == null || !lib.equals(attr))
               continue;
            module = pgm.getPathName().getFileName().toString();
            attr = pgm.getAttributeValue("COM.LibraryVersion");
            if (Strings.gIsNullOrEmpty(attr))
            {//assume module matches (the list shall not contain more than
             //one module with a specified COM library name anyway
                if (!required)
                {
                   log().warn("module '%s' with COM library '%s' which is possibly conflicting with plugin '%s' has no or empty COM.LibraryVersion attribuyte", new Object[] {module, lib, m_id});
                   return Version.NULL;
                }
                return disable(i18n_noop("module '%1' with COM library '%2' has no or empty COM.LibraryVersion attribute"), module, lib);
            }
            libVerStr = attr;
            break;
         }
         if (libVerStr.isEmpty())
         {
            if (!required)
                return Version.NULL;
            return disable(i18n_noop("no module with COM library '%1' found"), lib);
         }
      }
      try
      {//OK there is an installed library version
         // The attribute text is parsed only here. An unparsable value disables the plugin when
         // required, and otherwise counts as undetermined.
         return Version.parse(libVerStr);
      }
      catch (ParseException ex)
      {//shall be checked at install time
         if (!required)
         {
            log().warn("module '%s' with COM library '%s' which is possibly conflicting with plugin '%s' has invalid COM.LibraryVersion attribute value '%s'",
               new Object[] {module, lib, m_id, libVerStr});
            return Version.NULL;
         }
         return disable(i18n_noop("module '%1' has invalid COM.LibraryVersion attribute value '%2'"), module, libVerStr);
      }
   }
   
   /**
    * This returns the key unchanged, because disable() needs both the raw key for the log and its
    * translation for the reason.
    */
   private static String i18n_noop(String msg)
   {
      return msg;
   }
   private static MsgStr i18n(String msg)
   {
      return Translator.i18n(Plugin.class, msg);
   }
   
   //+nested class-s
   /**Loading modes.
    * <p>
    * The plug-in's load mode is defined via the plug-in's {@code load} attribute;
    * defaults to {@link #AtStartup} if undefined.</p>
    */
   protected enum LoadMode
   {
      /**Undefined mode.
       * Used internally for resources that are not loaded by the plugin manager;
       * the mode is invalid for plugins.*/
      Undefined,
      /**Resources are loaded directly when the document has been loaded, 
       * or, if this is the first document, they are loaded before.*/
      AtStartup,
      /**Resources are loaded on demand, i.e. when some action occurs loading 
       * resources. Plugins should implement disabling the particular action
       * if loading resources fails.*/
      OnDemand,
      /**Resources are loaded when a module is activated.*/
      OnModuleActivation;
      /**Gets a parser for load modes.
       * @return a parser for load modes.
       */
      static AttributeParser<LoadMode> parser()
      {
         return new AttributeParser<LoadMode>()
         {
            @Override public LoadMode parse(String value) throws IllegalArgumentException
            {
               // Matching is case-sensitive. Undefined cannot be produced from the attribute.
               switch(value)
               {
                  case "atStartup":
                     return LoadMode.AtStartup;
                  case "onDemand":
                     return LoadMode.OnDemand;
                  case "onModuleActivation":
                     return LoadMode.OnModuleActivation;
                  default:
                     throw new IllegalArgumentException("invalid load mode");
               }
            }
         };
      }
   }
   /**States of the plug-in.
    */
   enum State
   {
      /**Not yet loaded.*/
      Undefined,
      /**Validly configured, but not loaded.*/
      Enabled,
      /**Disabled state.*/
      Disabled,
      /**Stated and registered.*/
      Loaded
   }
   private enum DepType
   {
       Undefined,
       Requires,
       Conflicts;
   }
   /**Classes of dependency targets.
    * The enum is used with {@link Flags Flags class}
    */
   enum DepObjClass implements Flag<DepObjClass>
   {
      /**Dynamic Shared Object (DSO/DLL).*/
      DSO("dso:"),
      /**Package.*/
      Package("pkg:"),
      /**Another Plugin.*/
      Plugin("plugin:"),
      /**Application.*/
      Application("app:"),
      /**COM library.*/
      COM("com:"),
      /**EAI product.*/
      EAI("EAI"),
      /**OBK product.*/
      OBK("OBK");

      /**
       * This mask holds every class and checks all dependencies.
       */
      final static Flags<DepObjClass> All = new Flags<>(Immutable.asList(values()));
      private final int m_value;
      private final String m_prefix;

      private DepObjClass(String prefix)
      {
         // Each constant gets one bit from its ordinal, so reordering the constants changes the
         // values. At most 31 constants fit before the shift reaches the sign bit.
         m_value = 1 << ordinal();
         m_prefix = prefix;
      }
      @Override
      public int value()
      {
         return m_value;
      }
      @Override
      public Flags<DepObjClass> flags()
      {
         return new Flags<>(this);
      }
      String getPrefix()
      {
         return m_prefix;
      }
      static DepObjClass parseTargetSpec(String spec)
      {
         // Only the part up to and including the first ':' is matched. So "pkg:foo" gives Package,
         // "EAI" matches only as the whole string, and "EAI:x" yields "EAI:", which matches
         // nothing.
         int idx = spec.indexOf(':');
         if (idx != -1)
            spec = spec.substring(0, idx + 1);
         for(DepObjClass cls : values())
         {
            if (cls.getPrefix().equals(spec))
               return cls;
         }
         return null;
      }
   }
   /**
    * A Version.NULL bound means that side is unbounded. An open flag excludes the bound itself.
    */
   private static final class VersionRange
   {
      final Version lowerBound;
      final Version upperBound;
      final boolean openLowerBound;
      final boolean openUpperBound;

      VersionRange(Version lb, boolean openLB, Version ub, boolean openUB)
      {
         lowerBound = lb;
         openLowerBound = openLB;
         upperBound = ub;
         openUpperBound = openUB;
      }
   }
   /**
    * object is the raw spec with its prefix, used in messages. objDetail is the part without the
    * prefix, used for lookups.
    */
   private static final class Dependency
   {
       final DepType type;
       final String object;
       final DepObjClass objClass;
       final String objDetail;
       final VersionRange version;
       
       Dependency(DepType type, String object, DepObjClass objClass, String objDetail
          , VersionRange version)
       {
          this.type = type;
          this.object = object;
          this.objClass = objClass;
          this.objDetail = objDetail;
          this.version = version;
       }
   }
}
