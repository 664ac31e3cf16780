/*
 * Manages an application's licenses. Initialization reads *.lic files from the application's
 * license directory and then from the user's license directory, and drops any file whose license
 * key was already seen. It then merges the remaining files by application, vendor and class key
 * into License objects. lockFeature ranks the matching features of those licenses, locks the best
 * one, and records it under a random UUID until releaseFeature returns it. Three special feature
 * names are answered instead by digit-prefixed replies from a GF context. Licenses can also be
 * built from a database or from template files, and dongle host IDs are checked through an FAPI
 * control and rechecked by a timer.
 */
package egr.eai.impl.fw.licensing;

import egr.eai.dsr.IManufacturerInfo;
import egr.eai.dsr.IPackageManager;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.fapi.FApiException;
import egr.eai.fapi.FApiShellException;
import egr.eai.fapi.IFApiControl;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.fw.IMessageBox;
import egr.eai.fw.licensing.EnablerCode;
import egr.eai.fw.licensing.IDefaultLicenseManager;
import egr.eai.fw.licensing.ILicense;
import egr.eai.fw.licensing.ILicenseFeature;
import egr.eai.fw.licensing.ILicenseManager;
import egr.eai.fw.licensing.ILicenseManagerInitialization;
import egr.eai.fw.licensing.LicAttribute;
import egr.eai.fw.licensing.LicenseDatabaseException;
import egr.eai.fw.licensing.LicenseDirectoryException;
import egr.eai.fw.licensing.LicenseKey;
import egr.eai.fw.licensing.LicenseManagerInitializationException;
import egr.eai.fw.licensing.LicenseTemplateDirectoryException;
import egr.eai.gf.IGFContext;
import egr.eai.types.Version;
import egr.eai.util.Funcs;
import egr.eai.util.Logger;
import egr.eai.util.MessageBox;
import egr.eai.util.MsgStr;
import egr.eai.util.Notification;
import egr.eai.util.Translator;
import egr.epr.CRC32;
import egr.epr.DongleType;
import egr.epr.EPR;
import egr.epr.EPRException;
import egr.epr.HostId;
import egr.generic.CType;
import egr.generic.DateTime;
import egr.generic.NullArgumentException;
import egr.generic.Pair;
import egr.generic.PatternMatcher;
import egr.generic.Strings;
import egr.generic.Tuple;
import egr.generic.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Holds mutable state (locked features, dongle set, cached DLM lookups) with no synchronization,
 * and most public methods throw IllegalStateException until initialize has succeeded.
 */
class LicenseManager
implements ILicenseManager, ILicenseManagerInitialization, IDefaultLicenseManager
{
   /**
    * Each branch gets a sorted copy of attrs. The three special names return a pair whose feature
    * is always null and whose id is either the shared GF-context id or null. Every other name goes
    * to the six-argument overload with the application's keys and the current class filter.
    */
   public Pair<UUID, ILicenseFeature> lockFeature(String featureName, Version version, List<LicAttribute> attrs)
      throws ArgumentException
   {
      if (featureName == null)
         {throw new NullArgumentException("featureName");}

      if (version == null)
         {throw new NullArgumentException("version");}

      if (!m_initialized)
         {throw new IllegalStateException("not initialized");}

      if (featureName.equals("egr.DLM"))
         {return Tuple.create(delegateToDLM(getSortedAttributes(attrs)), null);}
      else if (featureName.equals("OBK.Server"))
         {return Tuple.create(checkOBKServerLicense(getSortedAttributes(attrs), version), null);}
      else if (featureName.equals("OBK.OLE-Plugin"))
         {return Tuple.create(checkOlePluginLicense(getSortedAttributes(attrs)), null);}
      else
         {return lockFeature(m_app.getApplicationKey(), m_app.getVendorKey(), m_classFilter, featureName, version,
            attrs);}
   }

   /**
    * Returns (null, null) when no license offers the feature, and (null, feature) when the best
    * match is not lockable, is expired or fails to lock. It returns (id, feature) only after a
    * successful lock. Licenses must match appKey and vendorKey exactly and classFilter as a
    * PatternMatcher pattern.
    */
   public Pair<UUID, ILicenseFeature> lockFeature(String appKey, String vendorKey, String classFilter,
      String featureName, Version version, List<LicAttribute> attrs)
   {
      if (appKey == null)
         {throw new NullArgumentException("appKey");}

      if (vendorKey == null)
         {throw new NullArgumentException("vendorKey");}

      if (classFilter == null)
         {throw new NullArgumentException("classFilter");}

      if (featureName == null)
         {throw new NullArgumentException("featureName");}

      if (version == null)
         {throw new NullArgumentException("version");}

      if (!m_initialized)
         {throw new IllegalStateException("not initialized");}

      attrs = getSortedAttributes(attrs);
      Feature feature = null;
      boolean canLock = false;
      DateTime expDate = null;
      PatternMatcher clsMatcher = new PatternMatcher(classFilter);
      // A version mapped from the feature_versions property replaces the caller's version for
      // every license; Version.NULL means no mapping, so the requested version is used.
      Version currentVersion = getFeatureVersion(featureName);

      if (!currentVersion.isNull())
         {version = currentVersion;}

      for (License license : m_licenses)
      {
         if (!appKey.equals(license.getApplicationKey()))
            {continue;}

         if (!vendorKey.equals(license.getVendorKey()))
            {continue;}

         if (!clsMatcher.match(license.getLicenseClass()))
            {continue;}

         Feature f = license.getFeature(featureName, version, attrs);

         if (f == null)
            {continue;}

         // Ranking uses two values: whether a license is still free, and the expiration date,
         // where null means unlimited.
         boolean lockable = f.hasAvailableLicenses();
         DateTime expDateTime = f.getExpirationDate();

         // A free feature without an expiration date cannot be beaten, so the search stops at the
         // first one.
         if (lockable && expDateTime == null)
         {
            feature = f;
            canLock = true;
            expDate = null;
            break;
         }

         // The first match is always taken, and a lockable match displaces a non-lockable one
         // regardless of dates.
         if (feature == null || (!canLock && lockable))
         {
            feature = f;
            canLock = lockable;
            expDate = expDateTime;
         }
         else if (canLock == lockable)
         {
            assert expDate != null;

            // With equal lockability the later expiration wins. For example, a kept feature
            // expiring on day 10 is replaced by one expiring on day 20.
            if (expDate.compareTo(expDateTime) < 0)
            {
               feature = f;
               expDate = expDateTime;
            }
         }
      }

      if (feature == null)
         {return Tuple.create(null, null);}
      else if (!canLock)
         {return Tuple.create(null, feature);}

      // The feature is refused only when its date is strictly before today, so a feature expiring
      // today can still be locked.
      if (expDate != null && expDate.compareTo(DateTime.today()) < 0)
         {return Tuple.create(null, feature);}

      // Only a successful lockLicense gets an id and an entry in m_lockedFeatures; a failed lock
      // still reports the feature so callers can see why.
      if (!feature.lockLicense())
         {return Tuple.create(null, feature);}
      else
         {return Tuple.create(allocLockedFeatureId(feature), feature);}
   }

   /**
    * Sorts a copy so the caller's list is not reordered; null becomes an immutable empty list.
    * Callers scanning for a key therefore meet attributes in their natural order.
    */
   private static List<LicAttribute> getSortedAttributes(List<LicAttribute> attrs)
   {
      if (attrs == null)
         {return Collections.emptyList();}

      attrs = new ArrayList<>(attrs);
      Collections.sort(attrs);
      return attrs;
   }

   /**
    * Accepts only ids that lockFeature stored for a real feature. The shared id handed out for
    * GF-context grants is never put into m_lockedFeatures, so releasing it throws
    * IllegalArgumentException. A second release of the same id also throws, because the entry was
    * removed the first time.
    */
   public void releaseFeature(UUID id)
   {
      if (id == null)
         {throw new NullArgumentException("id");}

      if (!m_lockedFeatures.containsKey(id))
         {throw new IllegalArgumentException("unknown feature id");}

      Feature feature = m_lockedFeatures.remove(id);

      if (feature != null)
         {feature.unlockLicense();}
   }

   /**
    * Uses the same default application key, vendor key and class filter as lockFeature.
    */
   public List<ILicenseFeature> getFeatures(String featureName, Version version)
   {
      if (!m_initialized)
         {throw new IllegalStateException("not initialized");}

      return getFeatures(m_app.getApplicationKey(), m_app.getVendorKey(), m_classFilter, featureName, version);
   }

   /**
    * Collects the features of every license passing the same key and class checks as lockFeature,
    * without ranking, locking or applying the feature-version mapping. It returns an empty list
    * when nothing matches.
    */
   public List<ILicenseFeature> getFeatures(String appKey, String vendorKey, String classFilter, String featureName,
      Version version)
   {
      if (appKey == null)
         {throw new NullArgumentException("appKey");}

      if (vendorKey == null)
         {throw new NullArgumentException("vendorKey");}

      if (classFilter == null)
         {throw new NullArgumentException("classFilter");}

      if (featureName == null)
         {throw new NullArgumentException("featureName");}

      if (version == null)
         {throw new NullArgumentException("version");}

      if (!m_initialized)
         {throw new IllegalStateException("not initialized");}

      PatternMatcher clsMatcher = new PatternMatcher(classFilter);
      ArrayList<ILicenseFeature> features = new ArrayList<>();

      for (License license : m_licenses)
      {
         if (!appKey.equals(license.getApplicationKey()))
            {continue;}

         if (!vendorKey.equals(license.getVendorKey()))
            {continue;}

         if (!clsMatcher.match(license.getLicenseClass()))
            {continue;}

         features.addAll(license.getFeatures(featureName, version));
      }

      return features;
   }

   /**
    * Only affects later lookups that use the default keys; the initial filter "*" is passed to
    * PatternMatcher like any other pattern.
    */
   public void setLicenseClassFilter(String clsFilter)
   {
      if (clsFilter == null)
         {throw new NullArgumentException("classFilter");}

      m_classFilter = clsFilter;
   }

   /**
    * Derives a name-based UUID from a fixed namespace UUID and the given bytes, so equal input
    * always yields the same bytes.
    */
   public byte[] identify(byte[] data)
   {
      return Util.gUUIDtoBytes(Util.gUUIDfromName(new UUID(2475491640410787381L, -8561151432393117938L), data));
   }

   /**
    * m_app is set before loading because loading reads directories and logs through it. If a
    * RuntimeException escapes, m_app is cleared again and m_initialized stays false, so initialize
    * can be called once more.
    */
   public void initialize(IApplication app)
      throws LicenseManagerInitializationException
   {
      if (app == null)
         {throw new NullArgumentException("app");}

      if (m_initialized)
         {throw new IllegalStateException("already initialized");}

      m_app = app;

      try
      {
         loadLicenses();
         initializeFeatureVersions();
         m_initialized = true;
      }
      catch (RuntimeException x)
      {
         m_app = null;
         throw x;
      }
   }

   /**
    * Refused while any feature is locked, because the locked Feature objects belong to the lists
    * about to be cleared. Clearing both lists lets loadLicenses rebuild the merge from scratch;
    * feature-version mappings from initialize are kept.
    */
   public void reloadLicenses()
      throws LicenseManagerInitializationException
   {
      if (!m_initialized)
         {throw new IllegalStateException("not initialized");}

      if (!m_lockedFeatures.isEmpty())
         {throw new IllegalStateException("locked features");}

      m_licenseFiles.clear();
      m_licenses.clear();
      loadLicenses();
   }

   /**
    * Must be set before the DLM, OBK server or OLE plugin checks, which throw
    * IllegalStateException while this is null; the close hook also needs it for the HASP logout.
    */
   public void setGFContext(IGFContext ctxIface)
   {
      if (!m_initialized)
         {throw new IllegalStateException("not initialized");}

      m_gfContext = ctxIface;
   }

   /**
    * Optional: without it getValidConcern returns "" and DLM checks fall back to the manufacturer
    * id.
    */
   public void setPackageManager(IPackageManager mngIface)
   {
      if (!m_initialized)
         {throw new IllegalStateException("not initialized");}

      m_pkgMng = mngIface;
   }

   /**
    * Builds a License from three queries: the license row with its template, application, vendor
    * and class, then the template's default versions, expiration and count, then the template's
    * feature rows. It returns null if the key is not in the database. The result is not added to
    * m_licenses, so lockFeature never sees it.
    */
   public ILicense loadLicenseFromDB(Connection conn, String licenseStr)
      throws ArgumentException, LicenseDatabaseException
   {
      if (conn == null)
         {throw new NullArgumentException("conn");}

      if (licenseStr == null)
         {throw new NullArgumentException("licenseKeyStr");}

      if (!m_initialized)
         {throw new IllegalStateException("not initialized");}

      LicenseKey licenseKey;

      // Parsing only validates the argument; the query binds the original string, and the row's
      // license column must equal it.
      try
         {licenseKey = LicenseKey.parseString(licenseStr, new ParsePosition(0));}
      catch (ParseException x)
      {
         throw new ArgumentException("licenseKeyStr", x, "invalid license key argument");
      }

      try
      {
         // The nested joins lead from the license row through application, vendor, generation set
         // and license template to the class table, whose id becomes class_id. A missing row in
         // any joined table yields an empty result and thus null.
         PreparedStatement stmt = conn.prepareStatement("SELECT lic_tmpl, license, hostname, hostid, app_id, " +
            "vendor_id, r.id AS class_id, enable_date, enable_code " +
            "FROM (SELECT lic_tmpl, license, hostname, hostid, app_id, vendor_id, class, enable_date, " +
            "enable_code FROM (SELECT lic_tmpl, license, hostname, hostid, app_id, vendor_id, enable_date, " +
            "enable_code FROM (SELECT gen_set, license, hostname, hostid, app_id, v.id AS vendor_id, " +
            "enable_date, enable_code FROM (SELECT gen_set, license, hostname, hostid, a.id AS app_id, " +
            "a.vendor AS vendor_key, enable_date, enable_code FROM licenses.licenses AS l JOIN " +
            "licenses.applications AS a ON l.application = a.key WHERE license = ?) AS l JOIN " +
            "licenses.vendors AS v ON l.vendor_key = v.key) AS l JOIN licenses.generation_sets AS g ON " +
            "l.gen_set = g.key) AS l JOIN licenses.license_templates AS r ON l.lic_tmpl = r.key) AS l " +
            "JOIN licenses.classes AS r ON l.class = r.key;");

         stmt.setString(1, licenseStr);

         ResultSet rslt = stmt.executeQuery();

         if (!rslt.next())
            {return null;}
         else if (!licenseStr.equals(rslt.getString("license")))
            {throw new LicenseDatabaseException("license key in result set doesn't match");}

         int templateId = rslt.getInt("lic_tmpl");
         String hostname = rslt.getString("hostname");
         HostId hostId;

         try
         {
            String strHostId = rslt.getString("hostid");

            if (strHostId == null)
               {hostId = null;}
            else
               {hostId = HostId.parseString(strHostId, new ParsePosition(0));}
         }
         catch (ParseException x)
         {
            throw new LicenseDatabaseException(x, "failed to parse host id fetched from database");
         }

         // Trailing whitespace is trimmed so the keys compare equal in the exact-match checks of
         // lockFeature and getFeatures.
         String appKey = Strings.gTrimRight(rslt.getString("app_id"));
         String vendor = Strings.gTrimRight(rslt.getString("vendor_id"));
         String clsKey = rslt.getString("class_id");

         if (clsKey != null)
            {clsKey = Strings.gTrimRight(clsKey);}

         // The enable date is the base from which each feature's expiration date is computed
         // below.
         DateTime enableDate = new DateTime(rslt.getDate("enable_date"));
         EnablerCode enabler;

         try
         {
            String strEnabler = rslt.getString("enable_code");

            if (strEnabler == null)
               {enabler = null;}
            else
               {enabler = EnablerCode.parseString(strEnabler, new ParsePosition(0));}
         }
         catch (SQLException|ParseException x)
         {
            throw new LicenseDatabaseException(x, "failed to parse enabler code fetched from database");
         }

         License license = new License(m_app, false, licenseKey, hostname, hostId, appKey, vendor, clsKey, enabler);
         // from_version uses a LEFT JOIN, so a template without one yields SQL NULL and
         // Version.NULL. The version column uses an inner join and must resolve, or the empty
         // result raises LicenseDatabaseException.
         PreparedStatement fcltStmt = conn.prepareStatement("SELECT from_version, av.version AS version, " +
            "exp_time, num_licenses FROM (SELECT av.version AS from_version, lt.version, exp_time, num_licenses " +
            "      FROM (SELECT from_version, version, exp_time, num_licenses " +
            "            FROM licenses.license_templates " +
            "            WHERE key = ? " +
            "          ) AS lt " +
            "      LEFT JOIN licenses.app_versions AS av ON lt.from_version = av.key " +
            "    ) AS lt JOIN licenses.app_versions AS av ON lt.version = av.key;");

         fcltStmt.setInt(1, templateId);
         rslt = fcltStmt.executeQuery();

         if (!rslt.next())
         {
            throw new LicenseDatabaseException("empty result set returned in lookup of default " +
               "feature parameters");
         }

         Version defaultFromVersion;
         Version defaultToVersion;

         try
         {
            String strVersion = rslt.getString("from_version");

            if (strVersion == null)
               {defaultFromVersion = Version.NULL;}
            else
               {defaultFromVersion = Version.parse(strVersion);}

            defaultToVersion = Version.parse(rslt.getString("version"));
         }
         catch (ParseException x)
         {
            throw new LicenseDatabaseException(x,
               "failed to parse default (from) version fetched from license database");
         }

         // getInt returns 0 for SQL NULL, so these defaults are 0 when the template leaves them
         // empty.
         int defaultExpTime = rslt.getInt("exp_time");
         int defaultNumLicenses = rslt.getInt("num_licenses");
         ArrayList<Feature> features = new ArrayList<>();
         String strType;
         FeatureType type;

         // Both version joins are LEFT joins, so a feature row with a null version takes the
         // template default chosen above.
         PreparedStatement fltStmt = conn.prepareStatement("SELECT type, feature_id, from_version, " +
            "fv.version AS version, exp_time,        num_licenses, attributes FROM (SELECT type, " +
            "feature_id, fv.version AS from_version, ltf.version,              exp_time, " +
            "num_licenses, attributes       FROM (SELECT type, f.id AS feature_id, from_version, " +
            "version,                    exp_time, num_licenses, attributes             FROM (SELECT " +
            "type, feature, from_version, version, exp_time,                          num_licenses, " +
            "attributes                   FROM licenses.license_template_features                   " +
            "WHERE lic_tmpl = ?) AS ltf             JOIN licenses.features AS f ON ltf.feature = f.key) " +
            "AS ltf       LEFT JOIN licenses.feature_versions AS fv ON ltf.from_version = fv.key     ) " +
            "AS ltf LEFT JOIN licenses.feature_versions AS fv ON ltf.version = fv.key " +
            "ORDER BY feature_id;");

         fltStmt.setInt(1, templateId);
         rslt = fltStmt.executeQuery();

         while (rslt.next())
         {
            strType = Strings.gTrimRight(rslt.getString("type"));

            switch (strType)
            {
            case "F":
               type = FeatureType.Feature;
               break;
            case "I":
               type = FeatureType.Increment;
               break;
            case "U":
               type = FeatureType.Update;
               break;
            default:
               throw new LicenseDatabaseException("unknown feature type '%s' fetched from license database",
                  strType);
            }

            String featureId = rslt.getString("feature_id");
            Version fromVersion;
            Version toVersion;

            try
            {
               String strVersion = rslt.getString("from_version");

               if (strVersion == null)
                  {fromVersion = defaultFromVersion;}
               else
                  {fromVersion = Version.parse(strVersion);}

               strVersion = rslt.getString("version");

               if (strVersion == null)
                  {toVersion = defaultToVersion;}
               else
                  {toVersion = Version.parse(strVersion);}
            }
            catch (ParseException x)
            {
               throw new LicenseDatabaseException(x,
                  "failed to parse (from) version fetched from license database");
            }

            int expTime = rslt.getInt("exp_time");

            // wasNull separates SQL NULL from a stored 0: only NULL takes the template default,
            // while an explicit 0 is kept and means no expiration below.
            if (expTime == 0 && rslt.wasNull())
               {expTime = defaultExpTime;}

            DateTime expDate;

            // A value of zero or less gives an unlimited feature. Otherwise the date is enableDate
            // plus expTime plus one day: an enable date of day 10 with expTime 30 gives day 41,
            // usable through day 40 and on day 41 itself.
            if (expTime <= 0)
               {expDate = null;}
            else
               {expDate = enableDate.addDays(expTime + 1);}

            int numLicenses = rslt.getInt("num_licenses");

            // Same NULL-versus-zero rule as exp_time: only SQL NULL falls back to the template's
            // count.
            if (numLicenses == 0 && rslt.wasNull())
               {numLicenses = defaultNumLicenses;}

            String strAttrs = rslt.getString("attributes");
            List<LicAttribute> attrs = new ArrayList<>();

            if (strAttrs != null)
            {
               try
                  {attrs = new ArrayList<>(); Feature.parseAttributes(strAttrs, new ParsePosition(0), attrs);}
               catch (ParseException x)
               {
                  throw new LicenseDatabaseException(x,
                     "failed to parse feature attributes fetched from license database");
               }
            }

            features.add(new Feature(type, featureId, fromVersion, toVersion, expDate, numLicenses, attrs, clsKey));
         }

         // Orders by name, then by attributes pairwise, then by list length. So [a] sorts before
         // [a, b], and [a, c] after [a, b].
         features.sort((Feature o1, Feature o2) ->
         {
            int result = o1.getName().compareTo(o2.getName());

            if (result != 0)
               {return result;}

            List<LicAttribute> l1 = o1.getAttributes();
            List<LicAttribute> l2 = o2.getAttributes();
            int s1 = l1.size();
            int s2 = l2.size();

            for (int i = 0, m = Math.min(s1, s2); i < m; ++i)
            {
               result = l1.get(i).compareTo(l2.get(i));

               if (result != 0)
                  {return result;}
            }

            // Both sizes are non-negative, so the difference cannot overflow.
            return s1 - s2;
         });

         // Features are added in the order just established.
         for (Feature feature : features)
            {license.addFeature(feature);}

         return license;
      }
      catch (SQLException x)
      {
         throw new LicenseDatabaseException(x, "license database access error");
      }
   }

   /**
    * Scans etc/licenses/templates for *.lit files and maps the number following the first
    * TEMPLATE_ID line prefix to that file. Files with no valid id line are stored under -1, and a
    * later file with an id already mapped replaces the earlier file. Must run before
    * isLicenseTemplateAvailable or makeLicenseFromTemplate can find anything.
    */
   public void loadLicenseTemplates()
      throws LicenseTemplateDirectoryException
   {
      if (!m_initialized)
         {throw new IllegalStateException("not initialized");}

      Path etcDir = m_app.getEtcDir();

      // A missing etc directory raises a plain RuntimeException, unlike a missing template
      // directory, which raises the declared checked exception.
      if (etcDir == null)
         {throw new RuntimeException("no etc directory");}

      Path tmplDir = etcDir.resolve("licenses").resolve("templates");

      if (!Files.isDirectory(tmplDir))
      {
         throw new LicenseTemplateDirectoryException("license template directory %s doesn't exist", tmplDir);
      }

      try (DirectoryStream<Path> ds = Files.newDirectoryStream(tmplDir, "*.lit"))
      {
         for (Path file : ds)
         {
            try (BufferedReader rdr = Files.newBufferedReader(file, StandardCharsets.UTF_8))
            {
               String line;
               int id = -1;

               while ((line = rdr.readLine()) != null)
               {
                  final String tag = "TEMPLATE_ID";

                  // Only lines starting with the tag matter; the tag is cut off and the rest of
                  // the line is handed to gParseInt.
                  if (!line.startsWith(tag))
                     {continue;}
                  else
                     {line = line.substring(tag.length());}

                  // Only the first valid id in a file counts; later tag lines are logged and
                  // ignored.
                  if (id >= 0)
                     {log().info("duplicate template id in %s, using first one.", file);}
                  else
                  {
                     try
                        {id = Strings.gParseInt(line);}
                     catch (ParseException x)
                     {
                        log().info("invalid template id line in %s (%s).", file, x.getMessage());
                        // A bad first id keeps -1, so a later TEMPLATE_ID line in the same file
                        // can still supply the id.
                        id = -1;
                     }
                  }
               }

               m_templateMap.put(id, file);
            }
            catch (IOException x)
            {
               // An unreadable file is logged and skipped, and the scan continues with the
               // remaining files.
               log().info(x, "failed to read license template file '%s'", file);
            }
         }
      }
      catch (IOException|DirectoryIteratorException x)
      {
         // DirectoryIteratorException wraps the IOException raised during iteration, so it is
         // unwrapped to report the underlying cause.
         Throwable cause = x instanceof DirectoryIteratorException ? x.getCause() : x;

         throw new LicenseTemplateDirectoryException(cause, "failed to list contents of '%s'", tmplDir);
      }
   }

   public boolean isLicenseTemplateAvailable(LicenseKey licenseKey)
   {
      if (licenseKey == null)
         {throw new NullArgumentException("licenseKey");}

      if (!m_initialized)
         {throw new IllegalStateException("not initialized");}

      // Looks only in m_templateMap, so the result is false until loadLicenseTemplates has run.
      int id = licenseKey.getTemplateId();
      return m_templateMap.containsKey(id);
   }

   /**
    * Fills the key's template with the enabler and enable date, then writes the text as a .lic
    * file named after a CRC of the enabler. It returns false only when the user declines writing
    * to the user directory. The new file is not loaded here; reloadLicenses picks it up.
    */
   public boolean makeLicenseFromTemplate(LicenseKey licenseKey, EnablerCode enabler, DateTime enableDate)
      throws LicenseDirectoryException, IOException
   {
      if (licenseKey == null)
         {throw new NullArgumentException("licenseKey");}

      if (enabler == null)
         {throw new NullArgumentException("enabler");}

      if (enableDate == null)
         {throw new NullArgumentException("enableDate");}

      if (!m_initialized)
         {throw new IllegalStateException("not initialized");}

      int templateId = licenseKey.getTemplateId();
      Path templateFile = m_templateMap.get(templateId);
      LicenseFile license = new LicenseFile(m_app, false, templateFile);
      license.loadTemplate(licenseKey, enabler, enableDate);

      String licenseText = license.formatString();
      // Derives the starting name from the CRC32 of the enabler's UTF-8 text, so the same enabler
      // always starts from the same file name.
      final int initial = CRC32.compute(Strings.gEncodeUTF8(enabler.formatString()));
      Path licenseDir = getAppLicensesDir();

      // If the global license directory is not writable, the user is asked. On Yes the user
      // directory is created if needed and used; any other answer returns false without writing.
      if (!Files.isWritable(licenseDir))
      {
         String appName = getApplicationName();

         if (Strings.gIsNullOrEmpty(appName))
            {appName = i18n("the application").toString();}

         String msg = i18n("You don't have permission to write the license file into the\n" +
            "global installation directory. You should either log in as\n" +
            "administrator and try again, or you may choose to write the\n" +
            "license file into a user specific directory. In the latter\n" +
            "case only the current user will be able to use %1.\n" +
            "Other users, however, can still install the same license on\n" +
            "the current host to use %1.\n\n" +
            "Dou you want to write the license to the user specific directory?").arg(appName).toString();

         IMessageBox.Button btn = MessageBox.question(log(),
            null, msg,
            IMessageBox.Button.Yes, IMessageBox.Button.No, IMessageBox.Button.NoButton, 0, -1);

         if (btn != IMessageBox.Button.Yes)
            {return false;}
         else
            {licenseDir = getUserLicensesDir(true);}
      }

      // the file name is derived from the enabler's CRC; on collision try the next value
      for (int crc = initial;; ++crc)
      {
         // Formats eight lowercase hex digits, with negative values shown as their 32-bit pattern.
         // For example, 0x1a2b gives 00001a2b.lic and -1 gives ffffffff.lic; incrementing past
         // Integer.MAX_VALUE wraps to MIN_VALUE.
         String suffix = String.format("%08x.lic", crc);
         Path licenseFile = licenseDir.resolve(suffix);

         // createFile fails if the file exists, so an existing license file is never overwritten.
         try
            {licenseFile = Files.createFile(licenseFile);}
         catch (FileAlreadyExistsException x)
         {
            // An existing file with identical text means this license is already installed and the
            // method returns true; different text moves on to the next CRC value.
            if (fileContainsText(licenseFile, licenseText))
               {break;}
            else
               {continue;}
         }

         try (OutputStream out = Files.newOutputStream(licenseFile))
            {out.write(Strings.gEncodeUTF8(licenseText));}

         break;
      }

      return true;
   }

   /**
    * Verifies the dongle named by hostId through the FAPI control. The first successful dongle
    * starts a timer callout; m_dongles is never emptied in this class, so the callout is
    * registered only once. An EPRException while reading the host id becomes an ArgumentException.
    */
   public boolean checkDongle(HostId hostId)
      throws ArgumentException, FApiException, FApiShellException
   {
      if (hostId == null)
         {throw new NullArgumentException("hostId");}

      try
      {
         DongleType dongleType = hostId.getDongleType();
         int dongleSerial = hostId.getDongleId();

         if (!checkDongle(dongleType, dongleSerial))
            {return false;}

         if (m_dongles.isEmpty())
         {
            m_app.registerTimerCallout(this::checkDongles, DONGLE_CHECK_INTERVAL,
               "egr.eai.fw.licensing.check-dongles");
         }

         m_dongles.add(new Pair<>(dongleType, dongleSerial));
         return true;
      }
      catch (EPRException x)
         {throw new ArgumentException("hostId", x, "dongle check failed");}
   }

   private ILogger log()
   {
      // Looks up the logger through m_app on every call, so it depends on m_app being set.
      return Logger.get(m_app, LOG_FACILITY.get());
   }

   /**
    * The application directory is mandatory and a missing one throws, while a missing or failing
    * user directory is only logged. Loading the application directory first means its file wins
    * when both directories hold the same license key. mergeLicenses runs once all files are read.
    */
   private void loadLicenses()
      throws LicenseManagerInitializationException
   {
      Path dir = getAppLicensesDir();
      loadLicenses(dir);

      dir = getUserLicensesDir(false);

      if (dir != null)
      {
         try
            {loadLicenses(dir);}
         catch (Exception x)
            {log().info(x, "loading of user licenses failed");}
      }

      mergeLicenses();
   }

   /**
    * Skips files that fail to load or carry no license key, and warns instead of throwing when the
    * directory cannot be listed. DirectoryStream order is unspecified, so which of two same-key
    * files in one directory wins is not fixed.
    */
   private void loadLicenses(Path dir)
   {
      try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "*.lic"))
      {
         for (Path file : ds)
         {
            LicenseFile license = new LicenseFile(m_app, true, file);

            if (!license.load(this))
               {continue;}

            LicenseKey licenseKey = license.getLicenseKey();

            if (licenseKey == null)
            {
               log().info("license key missing in %s", file);
               continue;
            }

            int nPosted = m_licenseFiles.size();
            int iPosted = 0;

            // Linear search for an earlier file with an equal license key; only the first file per
            // key is kept.
            while (iPosted < nPosted && !licenseKey.equals(m_licenseFiles.get(iPosted).getLicenseKey()))
               {++iPosted;}

            if (iPosted == nPosted)
               {m_licenseFiles.add(license);}
            else
            {
               log().info("license file %s ignored as the same license key already has been found " +
                  "in another license file.", file);
            }
         }
      }
      catch (IOException|DirectoryIteratorException x)
      {
         MsgStr msg = i18n("Failed to list content of license directory %1.");
         Notification.warning(log(), x, msg.arg(dir));
      }
   }

   /**
    * Returns etc/licenses and throws LicenseDirectoryException if the application has no etc
    * directory or the directory is missing.
    */
   private Path getAppLicensesDir()
      throws LicenseDirectoryException
   {
      Path etcDir = m_app.getEtcDir();

      if (etcDir == null)
         {throw new LicenseDirectoryException("application has no etc directory");}

      Path licDir = etcDir.resolve("licenses");

      if (!Files.isDirectory(licDir))
         {throw new LicenseDirectoryException("license directory %s doens't exist", licDir);}

      return licDir;
   }

   /**
    * With createIfNeeded false a missing directory yields null rather than an exception. With
    * true, Files.createDirectory creates only the last level, so the user application directory
    * must already exist.
    */
   private Path getUserLicensesDir(boolean createIfNeeded)
      throws LicenseDirectoryException
   {
      Path userAppDir = m_app.getUserAppDir();

      if (userAppDir == null)
      {
         if (!createIfNeeded)
            {return null;}

         throw new LicenseDirectoryException("no user specific application directory");
      }

      Path userLicensesDir = userAppDir.resolve("licenses");

      if (!Files.isDirectory(userLicensesDir))
      {
         if (!createIfNeeded)
            {return null;}

         try
            {userLicensesDir = Files.createDirectory(userLicensesDir);}
         catch (IOException x)
         {
            throw new LicenseDirectoryException(x, "can't create license directory %s",
               userLicensesDir);
         }
      }

      return userLicensesDir;
   }

   /**
    * Groups license files by application key, vendor key and class, with a null class treated as
    * empty. The first file of each group is cloned into m_licenses and later files add clones of
    * their features to it. Cloning leaves the objects in m_licenseFiles untouched. Files without
    * an application or vendor key are logged and left out.
    */
   private void mergeLicenses()
   {
      for (LicenseFile licenseFile : m_licenseFiles)
      {
         String appKey = licenseFile.getApplicationKey();
         String vendor = licenseFile.getVendorKey();
         String clsKey = licenseFile.getLicenseClass();

         if (appKey == null || vendor == null)
         {
            log().info("application or vendor key missing in %s", licenseFile.getPath());
            continue;
         }

         if (clsKey == null)
            {clsKey = "";}

         boolean found = false;

         for (License license : m_licenses)
         {
            if (!appKey.equals(license.getApplicationKey()))
               {continue;}  // next license

            if (!vendor.equals(license.getVendorKey()))
               {continue;}  // next license

            if (!clsKey.equals(license.getLicenseClass()))
               {continue;}  // next license

            for (Feature feature : licenseFile.getFeatures())
               {license.addFeature(feature.clone());}

            found = true;
            break;  // for
         }

         if (!found)
            {m_licenses.add(licenseFile.clone());}
      }

      // Each license then combines its features, including those contributed by several files.
      for (License license : m_licenses)
         {license.mergeFeatures();}
   }

   /**
    * DLM check. The first call builds the module keys, and the result of the private-DLM lookup is
    * cached in m_privateDLM for the manager's lifetime. A private DLM grants every call, even
    * without attributes. Otherwise the manufacturer attribute is required: the concern id is tried
    * first, with its errors only logged, then the manufacturer id.
    */
   private UUID delegateToDLM(List<LicAttribute> attrs)
      throws ArgumentException
   {
      if (attrs == null)
         {throw new NullArgumentException("attrs");}

      if (m_gfContext == null)
         {throw new IllegalStateException("no GF context");}

      if (m_dlmModuleKeys.isEmpty())
         {initDLMModuleKeys();}

      if (m_privateDLM == -1)
         {m_privateDLM = lookupPrivateDLM() ? 1 : 0;}

      if (m_privateDLM != 0)
         {return allocLockedFeatureId(null);}

      String manufId = "";

      // Takes the first manufacturer attribute in sorted order; an empty value counts as missing.
      for (LicAttribute attr : attrs)
      {
         if (attr.getKey().equals("manufacturer"))
         {
            manufId = attr.getValue();
            break;
         }
      }

      if (manufId.isEmpty())
         {throw new ArgumentException("attrs", "no (valid) manufacturer attribute");}

      String concernId = getValidConcern(manufId);

      if (!concernId.isEmpty())
      {
         try
         {
            UUID id = tryDLMModuleKeys(concernId);

            if (id != null)
               {return id;}
         }
         catch (Exception x)
            {log().err(x, "concern DLM lookup failed for '%s'", concernId);}
      }

      return tryDLMModuleKeys(manufId);
   }

   /**
    * Queries "<moduleKey>::<id>" for each module key in order; a reply starting with an ASCII
    * digit counts as a grant. For key App_Vdr_2 and id M7 the query is App_Vdr_2::M7. It returns
    * the shared GF-context id on a grant and null when no key grants.
    */
   private UUID tryDLMModuleKeys(String id)
   {
      int n = m_dlmModuleKeys.size();

      for (int i = 0; i < n; ++i)
      {
         String key = m_dlmModuleKeys.get(i);
         String name = key + "::" + id;
         String val = m_gfContext.queryFeature(name);

         if (!Strings.gIsNullOrEmpty(val) && CType.isAsciiDigit(val.charAt(0)))
         {
            // move the matching key to the front so it is tried first next time
            if (i != 0)
            {
               m_dlmModuleKeys.remove(i);
               m_dlmModuleKeys.add(0, key);
            }

            return allocLockedFeatureId(null);
         }
      }

      return null;
   }

   /**
    * Returns the concern id only if the package manager knows the manufacturer, the concern id is
    * non-empty, and the GF context grants "CONCERN_<concern>::<manufacturer>". For concern C1 and
    * manufacturer M7 that is CONCERN_C1::M7. Every other case yields "".
    */
   private String getValidConcern(String manufId)
   {
      if (m_pkgMng == null)
         {return "";}

      IManufacturerInfo manufInfo = m_pkgMng.getManufacturerInfo(manufId);

      if (manufInfo == null)
         {return "";}

      String concernId = manufInfo.getConcernId();

      if (concernId.isEmpty())
         {return "";}

      String name = "CONCERN_" + concernId + "::" + manufId;
      String val = m_gfContext.queryFeature(name);

      if (!Strings.gIsNullOrEmpty(val) && CType.isAsciiDigit(val.charAt(0)))
         {return concernId;}
      else
         {return "";}
   }

   private boolean lookupPrivateDLM()
   {
      // The host-ID check runs first; the IP-address check runs only if it finds nothing.
      return lookupPrivateHostIdDLM() || lookupPrivateIPAddrDLM();
   }

   /**
    * Tries "PRIVATE" and then every module key against the EPR host id, stopping at the first
    * grant. The warning is shown unless the egr.eai.fw.ShowPrivateDLMWarning property is false.
    */
   private boolean lookupPrivateHostIdDLM()
   {
      String hostId;

      try
         {hostId = EPR.getHostId().toString();}
      catch (EPRException x)
      {
         log().err(x, "failed to get host ID - host ID based private DLMs will not be available");
         return false;
      }

      // The list is sized for "PRIVATE" plus all module keys, so it never grows.
      ArrayList<String> moduleKeys = new ArrayList<>(1 + m_dlmModuleKeys.size());
      moduleKeys.add("PRIVATE");
      moduleKeys.addAll(m_dlmModuleKeys);

      for (String key : moduleKeys)
      {
         if (queryDLMFeature(key, hostId))
         {
            if (!Funcs.isPropertyFalse(m_app, "egr.eai.fw.ShowPrivateDLMWarning"))
               {showPrivateDLMWarning();}

            return true;
         }
      }

      return false;
   }

   /**
    * Every non-loopback IPv4 address of the local host name needs its own "PRIVATE::a.b.c.d"
    * grant, and any non-IPv4 address rules the check out. With two IPv4 addresses and one grant,
    * nummatching 1 is less than numv4 2, so the result is false with a notice. On success the
    * warning is always shown, without the property check used by the host-ID path.
    */
   private boolean lookupPrivateIPAddrDLM()
   {
      InetAddress[] addrs;

      try
         {addrs = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());}
      catch (UnknownHostException x)
      {
         log().err(x, "host lookup failed - IP address based private DLMs will not be available");
         return false;
      }

      int numv4 = 0, nummatching = 0;
      boolean nonIPv4 = false;

      for (InetAddress addr : addrs)
      {
         if (!(addr instanceof Inet4Address))
            {nonIPv4 = true;}
         else if (addr.isLoopbackAddress())
            {continue;}
         else
         {
            ++numv4;
            byte[] octets = addr.getAddress();

            if (octets.length != 4)
            {
               log().debug("invalid length of IPv4 address (%d)", octets.length);
               continue;
            }

            // Masking turns Java's signed bytes into 0 to 255; for example, byte -64 becomes 192.
            int octet0 = octets[0] & 0xFF;
            int octet1 = octets[1] & 0xFF;
            int octet2 = octets[2] & 0xFF;
            int octet3 = octets[3] & 0xFF;

            // Locale.ROOT keeps ASCII digits whatever the default locale is.
            if (queryDLMFeature("PRIVATE",
               String.format(Locale.ROOT, "%d.%d.%d.%d", octet0, octet1, octet2, octet3)))
            {
               ++nummatching;
            }
         }
      }

      if (nummatching == 0)
         {return false;}
      else if (nummatching < numv4)
      {
         MsgStr msg = i18n("Existing private DLMs are ignored as the host has at least\n" +
            "one IPv4 address without a matching private DLM.");
         Notification.notice(log(), msg);
         return false;
      }
      else if (nonIPv4)
      {
         MsgStr msg = i18n("Private DLMs are not supportoed for hosts with non-IPv4 addresses.");
         Notification.notice(log(), msg);
         return false;
      }

      showPrivateDLMWarning();
      return true;
   }

   /**
    * Any exception from the GF context is logged at debug level and treated as no grant.
    */
   private boolean queryDLMFeature(String moduleKey, String privateKey)
   {
      try
      {
         String fullKey = moduleKey + "::" + privateKey;
         String val = m_gfContext.queryFeature(fullKey);
         return !Strings.gIsNullOrEmpty(val) && CType.isAsciiDigit(val.charAt(0));
      }
      catch (Exception x)
      {
         log().debug(x, "GFContext.queryFeature() failed");
         return false;
      }
   }

   private void showPrivateDLMWarning()
   {
      MsgStr msg = i18n("Attention: This is a special private licenses version. DO NOT DISTRIBUTE!");
      Notification.warning(log(), msg);
   }

   /**
    * Builds the module keys in fixed priority order. For application App, vendor Vdr and version
    * 2.3 the order is App_Vdr_2, App_Vdr_2.3, App_2, App_2.3, App_Vdr, App. tryDLMModuleKeys may
    * later move a matching key to the front.
    */
   private void initDLMModuleKeys()
   {
      String appKey = m_app.getApplicationKey();
      String vdrKey = m_app.getVendorKey();
      Version version = m_app.getVersion();

      String M = String.format("%d", version.major());
      String MM = String.format("%d.%d", version.major(), version.minor());

      addDLMModuleKey(appKey, vdrKey, M);
      addDLMModuleKey(appKey, vdrKey, MM);
      addDLMModuleKey(appKey, null, M);
      addDLMModuleKey(appKey, null, MM);
      addDLMModuleKey(appKey, vdrKey, null);
      addDLMModuleKey(appKey, null, null);

      // special case: OFMLBasket 1.x also accepts the 1.0 module keys
      if (version.major() == 1 && version.minor() > 0 && appKey.equals("OFMLBasket") &&
         vdrKey.equals("EasternGraphics"))
      {
         // For a version such as 1.4, the vendor and vendorless ".0" keys (for example
         // App_Vdr_1.0) are appended after the regular keys, so they are tried last.
         String M0 = String.format("%d.0", version.major());
         addDLMModuleKey(appKey, vdrKey, M0);
         addDLMModuleKey(appKey, null, M0);
      }
   }

   /**
    * Joins the non-null parts with underscores; a null vendor or version is simply left out.
    */
   private void addDLMModuleKey(String appKey, String vdrKey, String version)
   {
      StringBuilder sb = new StringBuilder(32);
      sb.append(appKey);

      if (vdrKey != null)
         {sb.append('_').append(vdrKey);}

      if (version != null)
         {sb.append('_').append(version);}

      m_dlmModuleKeys.add(sb.toString());
   }

   /**
    * Needs a non-empty clientId attribute. Tries OBKServer_<version>::<client> and then strips
    * trailing dotted parts. Version 3.1.2 with client X tries OBKServer_3.1.2::X,
    * OBKServer_3.1::X, OBKServer_3::X and finally OBKServer::X, and returns null if none grants.
    */
   private UUID checkOBKServerLicense(List<LicAttribute> attrs, Version version)
      throws ArgumentException
   {
      if (attrs == null)
         {throw new NullArgumentException("attrs");}

      if (version == null)
         {throw new NullArgumentException("version");}

      if (m_gfContext == null)
         {throw new IllegalStateException("no GF context");}

      String client = null;

      for (LicAttribute attr : attrs)
      {
         if (attr.getKey().equals("clientId"))
         {
            client = attr.getValue();
            break;
         }
      }

      if (Strings.gIsNullOrEmpty(client))
         {throw new ArgumentException("attrs", "no (valid) clientId attribute");}

      String suffix = "_" + version.toString();

      // try the full version first, then strip trailing version components
      for (;;)
      {
         String name = "OBKServer" + suffix + "::" + client;
         String val = m_gfContext.queryFeature(name);

         if (!Strings.gIsNullOrEmpty(val) && CType.isAsciiDigit(val.charAt(0)))
            {return allocLockedFeatureId(null);}
         else if (suffix.isEmpty())
            {break;}
         else
         {
            int n = suffix.lastIndexOf('.');

            // Once no dot is left, the underscore part is dropped too, so the bare name is the
            // last attempt before the loop ends.
            if (n < 0)
               {suffix = "";}
            else
               {suffix = suffix.substring(0, n);}
         }
      }

      return null;
   }

   /**
    * Needs a non-empty classId attribute and tries "<moduleKey>/OLE-Plugin::<classId>" for each
    * module key, in the current module-key order.
    */
   private UUID checkOlePluginLicense(List<LicAttribute> attrs)
      throws ArgumentException
   {
      if (attrs == null)
         {throw new NullArgumentException("attrs");}

      if (m_gfContext == null)
         {throw new IllegalStateException("no GF context");}

      String clsId = null;

      for (LicAttribute attr : attrs)
      {
         if (attr.getKey().equals("classId"))
         {
            clsId = attr.getValue();
            break;
         }
      }

      if (Strings.gIsNullOrEmpty(clsId))
         {throw new ArgumentException("attrs", "no (valid) classId attribute");}

      String suffix = "/OLE-Plugin";

      for (String key : m_dlmModuleKeys)
      {
         String name = key + suffix + "::" + clsId;
         String value = m_gfContext.queryFeature(name);

         if (!Strings.gIsNullOrEmpty(value) && CType.isAsciiDigit(value.charAt(0)))
            {return allocLockedFeatureId(null);}
      }

      return null;
   }

   /**
    * A null feature gets one shared id, created on first use and returned for every GF-context
    * grant; it is never stored in m_lockedFeatures. A real feature gets a new id per lock, derived
    * from a random UUID under a fixed namespace, and is stored so releaseFeature can find it.
    */
   private UUID allocLockedFeatureId(Feature feature)
   {
      if (feature == null)
      {
         if (m_nullFeatureId == null)
            {m_nullFeatureId = Util.gUUIDfromName(s_featureNSid, UUID.randomUUID());}

         return m_nullFeatureId;
      }
      else
      {
         UUID id = Util.gUUIDfromName(s_featureNSid, UUID.randomUUID());
         m_lockedFeatures.put(id, feature);
         return id;
      }
   }

   private String getApplicationName()
   {
      if (m_app == null)
         {return null;}
      else
         {return m_app.getApplicationName();}
   }

   /**
    * Compares the file line by line with str split at '\n', and is true only when both run out
    * together. For str "a\nb" and file lines a and b: "a" matches and i becomes 2; "b" matches and
    * i becomes 3; then readLine returns null with i equal to the length, so the result is true.
    * readLine drops line terminators, so CRLF files compare the same way.
    */
   private boolean fileContainsText(Path file, String str)
   {
      // Stays 0 if opening the file throws, so the log message can tell an open failure from a
      // later read failure.
      int ioError = 0;
      boolean eq = false;

      try (BufferedReader rdr = Files.newBufferedReader(file, StandardCharsets.UTF_8))
      {
         ++ioError;
         int i = 0;
         int l = str.length();

         for (;;)
         {
            String fileLine = rdr.readLine();

            if (i == l || fileLine == null)
            {
               eq = i == l && fileLine == null;
               break;
            }

            int j = str.indexOf('\n', i);

            if (j < 0)
               {j = l;}

            if (!str.regionMatches(i, fileLine, 0, j - i))
               {break;}

            i = (j < l ? j + 1 : j);
         }
      }
      catch (IOException x)
      {
         String msg = ioError != 0 ? "i/o error reading %s" : "can't open %s for reading";
         log().err(x, msg, file);
      }

      return eq;
   }

   /**
    * Timer callout that checks every registered dongle. If any fails, it keeps showing an error
    * dialog and rechecking until all pass. The dialog blocks the callout until the dongles pass or
    * the user aborts. It returns the interval until the next run.
    */
   private Duration checkDongles()
   {
      boolean ok = true;

      do
      {
         if (!ok)
         {
            String head = i18n("Dongle Error").toString();
            String msg = i18n("A previously detected dongle can't be found any longer. Press\n" +
               "'Continue' after making sure it is again properly connected,\n" +
               "or press 'Abort' to abort the application.").toString();
            String btnA = i18n("Continue").toString();
            String btnR = i18n("Abort").toString();

            int rslt = MessageBox.error(log(), head, msg, btnA, btnR, null, 0, 1);

            // A result of 1 ends the application: m_app.quit(1) is followed by System.exit(1),
            // which stops the JVM whatever quit does. Any other result leads to another round of
            // checks.
            if (rslt == 1)
            {
               m_app.quit(1);
               System.exit(1);
            }

            ok = true;
         }

         // ok turns false if any dongle fails in this round, including one whose FAPI call throws.
         for (Iterator<Pair<DongleType, Integer>> i = m_dongles.iterator(); i.hasNext();)
         {
            Pair<DongleType, Integer> pair = i.next();
            DongleType dongleType = pair.getFirst();
            int dongleSerial = pair.getSecond();

            try
            {
               if (!checkDongle(dongleType, dongleSerial))
                  {ok = false;}
            }
            catch (FApiException|FApiShellException x)
            {
               log().debug(x);
               ok = false;
            }
         }
      }
      while (!ok);

      return DONGLE_CHECK_INTERVAL;
   }

   /**
    * Builds an FAPI query string by dongle type: 0 is invalid, 1 queries "#<serial>", 2 sends a
    * fixed query, and 3 builds a HASP string from flags and the vendor code. Type 1 passes when
    * the reply starts with a digit; types 2 and 3 must return a number equal to the serial. A
    * successful type 3 check arranges a HASP logout at application close. Without an FAPI control
    * every check fails.
    */
   private boolean checkDongle(DongleType dongleType, int dongleSerial)
      throws FApiException, FApiShellException
   {
      if (m_fapiCtrl == null)
      {
         log().debug("no FAPI control interface");
         return false;
      }

      String queryStr;

      switch (dongleType.getType())
      {
      case 0:
         log().debug("not a valid dongle hostid");
         return false;
      case 1:
         // The long mask prints the serial as unsigned, so -1 is sent as #4294967295.
         queryStr = String.format(Locale.ROOT, "#%d", 0xFFFFFFFFL & dongleSerial);
         break;
      case 2:
         queryStr = "matrix:15039";
         break;
      case 3:
         int flags = dongleType.getFlags();
         // Bits 5 to 11 of flags become bits 0 to 6, bits 15, 14 and 13 stay in place, and bit 12
         // moves to bit 11. Flags 0x1020 thus give 1, then 0x0801.
         int features = ((flags & 0x0FE0) >>> 5);

         if ((flags & 0x8000) != 0)
            {features |= 0x8000;}

         if ((flags & 0x4000) != 0)
            {features |= 0x4000;}

         if ((flags & 0x2000) != 0)
            {features |= 0x2000;}

         if ((flags & 0x1000) != 0)
            {features |= 0x0800;}

         // ORing with 0xFFFF0000 sets the upper 16 bits, so features 0x0801 format as
         // hasp:0xffff0801:.
         String builder = String.format("hasp:0x%08x:", features | 0xFFFF0000);
         byte b = 0x48;
         byte[] vc = s_vcEnc;

         // decode the vendor code and append it to the query
         {
            // Each encoded byte is XORed into a running byte seeded with 0x48, which is then
            // rotated left by one bit within 8 bits. The result is appended as a char from 0 to
            // 255.
            final int L = vc.length;
            StringBuilder sb = new StringBuilder(builder.length() + L);
            sb.append(builder);

            for (int i = 0; i < L; ++i)
            {
               b = (byte) (b ^ vc[i]);
               b = (byte) ((b << 1) | ((b & 0x80) >> 7));
               sb.append((char) (b & 0xFF));
            }

            queryStr = sb.toString();
         }

         break;
      default:
         log().info("dongle type %d not supported", dongleType.getType());
         return false;
      }

      String rslt = m_fapiCtrl.queryFeature(queryStr);

      // Only type 1 is decided by the digit test; types 2 and 3 go on to the serial comparison.
      switch (dongleType.getType())
      {
      case 1:
         return !Strings.gIsNullOrEmpty(rslt) && CType.isAsciiDigit(rslt.charAt(0));
      case 2:
      case 3:
         break;
      default:
         return false;
      }

      // An empty reply or the literal text NULL means no dongle answered.
      if (Strings.gIsNullOrEmpty(rslt) || rslt.equals("NULL"))
         {return false;}

      int serial;

      try
         {serial = Strings.gParseInt(rslt);}
      catch (ParseException x)
      {
         log().debug(x, "invalid return value from fQueryFeature");
         return false;
      }

      // The parsed reply and the stored serial are compared as signed ints.
      if (serial != dongleSerial)
      {
         String name;

         switch (dongleType.getType())
         {
         case 2:
            name = "Matrix dongle";
            break;
         case 3:
            name = "HASP HL";
            break;
         default:
            name = "Dongle";
            break;
         }

         log().info("%s serial number mismatch", name);
         return false;
      }

      // Only a verified HASP dongle requires the logout at close.
      if (dongleType.getType() == 3)
         {triggerHASPLogoutOnExit();}

      return true;
   }

   private void triggerHASPLogoutOnExit()
   {
      registerAppCloseHook();
      m_haspLogoutRequired = true;
   }

   /**
    * Registers the close hook at most once, whatever the number of HASP checks; it does nothing
    * before m_app is set.
    */
   private void registerAppCloseHook()
   {
      if (m_app == null)
         {return;}

      if (m_appCloseHookRegistered)
         {return;}

      m_appCloseHookRegistered = true;
      m_app.addAppCloseHook(99900, this::appCloseHook);
   }

   /**
    * Sends "hasp:logout" through the GF context, not the FAPI control used for the check, and only
    * if a HASP dongle was verified; without a GF context it just logs.
    */
   private void appCloseHook()
   {
      if (m_app == null)
         {return;}

      if (m_haspLogoutRequired)
      {
         if (m_gfContext == null)
         {
            log().debug("GFContext is null");
            return;
         }

         m_gfContext.queryFeature("hasp:logout");
      }
   }

   /**
    * Reads the egr.eai.fw.licensing.feature_versions property, one "pattern:version" entry per
    * line, split at the first colon. For example, Foo:2.0 maps the pattern Foo to version 2.0. Bad
    * entries are reported and skipped. The list replaces m_featureVersions only after all lines
    * are read.
    */
   private void initializeFeatureVersions()
   {
      try
      {
         String versions = m_app.getProperties().getProperty("egr.eai.fw.licensing.feature_versions", "");

         if (versions.isEmpty())
            {return;}

         String[] entries = Strings.gSplit(versions, '\n', true);

         if (entries.length == 0)
            {return;}

         List<Pair<PatternMatcher, Version>> list = new ArrayList<>(entries.length);

         for (String entry : entries)
         {
            try
            {
               int k = entry.indexOf(':');

               // An entry without a colon raises the same ParseException, so it is reported like
               // an unparsable version.
               if (k == -1)
                  {throw new ParseException("", 0);}

               String name = entry.substring(0, k);
               Version version = Version.parse(entry.substring(k + 1));
               PatternMatcher matcher = new PatternMatcher(name, '\ufffe', '.');
               list.add(new Pair<>(matcher, version));
            }
            catch (ParseException x)
            {
               MsgStr msg = i18n("Invalid license feature version mapping: %1");
               Notification.error(log(), msg.arg(entry));
            }
         }

         m_featureVersions = list;
      }
      catch (OperationNotSupportedException x)
         {/* the application provides no properties */}
   }

   /**
    * Returns the version of the first pattern that matches, in property order; Version.NULL tells
    * lockFeature to keep the requested version.
    */
   private Version getFeatureVersion(String name)
   {
      for (Pair<PatternMatcher, Version> mapping : m_featureVersions)
      {
         if (mapping.getFirst().match(name))
            {return mapping.getSecond();}
      }

      return Version.NULL;
   }

   private static MsgStr i18n(String s)
   {
      // Translates with this class as context, so the strings are looked up under LicenseManager.
      return Translator.i18n(LicenseManager.class, s);
   }

   /**
    * Used both when registering the dongle callout and as the callout's return value, so checks
    * repeat every minute.
    */
   private static final Duration DONGLE_CHECK_INTERVAL = Duration.ofMinutes(1);
   /**
    * Namespace under which all locked-feature ids, including the shared one, are derived.
    */
   private static final UUID s_featureNSid = new UUID(59503388951384536L, -5058667317201650982L);
   // encoded HASP vendor code
   private static final byte[] s_vcEnc = new byte[]
   {
      /* VENDOR_CODE_PLACEHOLDER */
   };

   /**
    * Set only after initialize has loaded licenses and read feature versions; most public methods
    * check it.
    */
   private boolean m_initialized;
   private boolean m_appCloseHookRegistered;
   private boolean m_haspLogoutRequired;
   /**
    * Cleared again when initialize fails with a runtime exception.
    */
   private IApplication m_app;
   private IFApiControl m_fapiCtrl;
   private IGFContext m_gfContext;
   private IPackageManager m_pkgMng;
   /**
    * Tri-state cache for the private-DLM lookup: -1 not yet looked up, 0 none found, 1 found.
    */
   private int m_privateDLM = -1;
   /**
    * Order is the lookup priority; it is filled once by initDLMModuleKeys and reordered by
    * tryDLMModuleKeys.
    */
   private final ArrayList<String> m_dlmModuleKeys = new ArrayList<>();
   /**
    * Raw loaded files, one per license key, in load order; mergeLicenses builds m_licenses from
    * them.
    */
   private final ArrayList<LicenseFile> m_licenseFiles = new ArrayList<>();
   /**
    * Merged licenses searched by lockFeature and getFeatures.
    */
   private final ArrayList<License> m_licenses = new ArrayList<>();
   /**
    * Shared id for all GF-context grants, created on first use.
    */
   private UUID m_nullFeatureId;
   /**
    * Features locked through lockFeature; entries are removed by releaseFeature, and any entry
    * blocks reloadLicenses.
    */
   private final HashMap<UUID, Feature> m_lockedFeatures = new HashMap<>();
   /**
    * Template id to file, filled by loadLicenseTemplates, with -1 for files without a valid id.
    */
   private final HashMap<Integer, Path> m_templateMap = new HashMap<>();
   private String m_classFilter = "*";
   /**
    * Dongles verified by checkDongle(HostId), each rechecked by the timer callout.
    */
   private final HashSet<Pair<DongleType, Integer>> m_dongles = new HashSet<>();
   /**
    * Empty until initialize reads the property, so no version override applies before then.
    */
   private List<Pair<PatternMatcher, Version>> m_featureVersions = Collections.emptyList();
}
