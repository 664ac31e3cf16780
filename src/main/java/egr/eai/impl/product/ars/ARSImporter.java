/*
 * Builds a database of origin, camera, light, lighting, options, setup, view, variant and article
 * data from CSV files in an "ars/db" directory under each package's product data path.
 * openOrImportDatabase first scans every package. For each usable file it records the URI,
 * modification time and size, and it keeps the set of present file names per package. It then
 * gives the data store an IDatabaseImporter built from these. When importDatabase is called back,
 * tables are read in CSVTable declaration order. Each import method turns textual IDs into
 * generated row IDs kept in a shared Context, so later tables can refer to rows of earlier ones;
 * the Context is reset for each package, and the first invalid record ends the import with false.
 */
package egr.eai.impl.product.ars;

import egr.eai.dsr.ICatalogProfile;
import egr.eai.dsr.IPackage;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.fw.datastore.DataStoreException;
import egr.eai.fw.datastore.FieldSet;
import egr.eai.fw.datastore.IDataStore;
import egr.eai.fw.datastore.IDatabase;
import egr.eai.fw.datastore.IDatabaseImporter;
import egr.eai.fw.datastore.ITransaction;
import egr.eai.fw.datastore.ImportSourceAttributes;
import egr.eai.fw.datastore.Schema;
import egr.eai.fw.datastore.SchemaException;
import egr.eai.product.ars.CoordinateSystem;
import egr.eai.product.ars.LightSource;
import egr.eai.product.ars.Origin;
import egr.eai.product.ars.ProjectionMode;
import egr.eai.util.CSVReader;
import egr.eai.util.Logger;
import egr.eai.util.MsgStr;
import egr.eai.util.Notification;
import egr.eai.util.PackageId;
import egr.eai.util.Translator;
import egr.epr.ieee754.Binary16;
import egr.generic.CType;
import egr.generic.Immutable;
import egr.generic.Pair;
import egr.generic.SortedArraySet;
import egr.generic.Strings;
import egr.generic.io.Paths;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Imports ARS data into the data store.
 */
final class ARSImporter {

   // m e t h o d s

   /**
    * Creates a new instance of {@code ARSImporter} with dependencies.
    *
    * @param app The Application.
    * @param dataStore The data store for which the ARS database should be created.
    * @param catProf The catalog profile from which to retrieve product pathname properties.
    */
   ARSImporter(IApplication app, IDataStore dataStore, ICatalogProfile catProf)
   {
      // These checks run only when the JVM has assertions enabled.
      assert app != null;
      assert dataStore != null;
      assert catProf != null;

      m_app = app;
      m_store = dataStore;
      m_catProf = catProf;
   }

   /**
    * Opens the ARS database if it already exists or imports it from the product data management area.
    *
    * @return The database or {@code null} if it could not be imported from whatever reason.
    */
   IDatabase openOrImportDatabase()
   {
      // Keyed by file URI, with each file's modification time and size as value. The anonymous
      // importer below returns this same map, so it must be complete before openDatabase runs.
      // Entries a package added are removed again when that package fails its checks.
      final HashMap<URI, ImportSourceAttributes> sources = new HashMap<>();
      // Only packages whose database directory passed every check get an entry; importDatabase
      // skips any package without one, so this map decides which packages are imported.
      final HashMap<PackageId, Set<String>> filesPerPkg = new HashMap<>();

      // Per-package scratch lists, cleared at the start of each package: table files that are
      // present, mandatory files that are missing, and URIs this package newly put into sources.
      final ArrayList<String> fileNames = new ArrayList<>();
      final ArrayList<String> missingNames = new ArrayList<>();
      final ArrayList<URI> addedUris = new ArrayList<>();

      // Cached relative path ars/db, reused across packages; getRelativeDbPath rebuilds it only
      // when a package lives on a different file system.
      Path relDbPath = null;

      for (final IPackage ip: m_catProf.getPackages()) {
         final Path productDataPath = ip.getProductDataPath();
         // A package without a product data path cannot hold a database and is skipped without
         // logging.
         if (productDataPath == null) continue;

         relDbPath = getRelativeDbPath(productDataPath, relDbPath);
         final Path dbPath = productDataPath.resolve(relDbPath);
         // A missing directory just means the package has no such database; only a path that
         // exists as something other than a directory is logged.
         if (!Files.exists(dbPath)) continue;

         if (!Files.isDirectory(dbPath)) {
            log().info("ARS import: %s exists but is not a directory", dbPath);
            continue;
         }

         // A missing mandatory file, unreadable attributes or a non-regular file turns this false,
         // but the loop still checks the remaining tables so that every missing name can be
         // reported.
         boolean good = true;

         fileNames.clear();
         missingNames.clear();
         addedUris.clear();

         // Example: if only options.csv is missing the package is still accepted, because that
         // table is optional; if origin.csv is missing, good becomes false and the package is
         // dropped.
         for (final CSVTable table: CSVTable.values()) {
            final String fileName = table.getFileName();
            final Path filePath = dbPath.resolve(fileName);
            if (!Files.exists(filePath)) {
               if (!table.isOptional()) {
                  missingNames.add(fileName);
                  good = false;
               }
               continue;
            }

            fileNames.add(fileName);

            BasicFileAttributes attrs;
            try {
               attrs = Files.readAttributes(filePath, BasicFileAttributes.class);

            } catch (final IOException ex) {
               final MsgStr msg = i18n("ARS import: failed to fetch attributes of %1.");
               Notification.warning(log(), ex, msg.arg(filePath));
               good = false;
               continue;
            }

            if (!attrs.isRegularFile()) {
               log().info("ARS import: %s is not a regular file", filePath);
               good = false;
               continue;
            }

            // Modification time and size become this file's ImportSourceAttributes in sources.
            final Instant modTime = attrs.lastModifiedTime().toInstant();
            final long size = attrs.size();
            final URI uri = Paths.gPathToURI(filePath);

            // putIfAbsent keeps the first entry when two packages resolve to the same file. Only
            // URIs this package actually added are remembered, so the rollback below never removes
            // an entry that belongs to an earlier package.
            if (sources.putIfAbsent(uri, new ImportSourceAttributes(modTime, size)) == null)
               addedUris.add(uri);
            else
               log().debug("%s already seen", uri);
         }

         if (!good) {
            // Missing mandatory files are logged only if at least one table file was present; a
            // directory holding none of them is dropped without these messages.
            if (!fileNames.isEmpty())
               for (final String name: missingNames)
                  log().info("ARS import: %s missing in %s", name, dbPath);
            // Rolls back this package's entries in sources, so the store is only given the files
            // of accepted packages.
            for (final URI uri: addedUris)
               sources.remove(uri);
            continue;
         }

         // Only accepted packages reach this point; the set holds the names of the table files
         // present in their directory and is later passed to Context.clear.
         filesPerPkg.put(ip.getPackageId(), new SortedArraySet<>(fileNames));
      }

      // Computed once, before the importer is created, so getOrigin returns the same URI on every
      // call.
      final URI dbOrigin = getDatabaseOrigin();

      // The anonymous importer captures sources, filesPerPkg and dbOrigin; the table import itself
      // happens only when importDatabase is called with a Schema and a transaction.
      final IDatabaseImporter importer = new IDatabaseImporter()
      {
         @Override
         public URI getOrigin()
         {
            return dbOrigin;
         }

         @Override
         public String getSchema()
         {
            return ARSDatabase.SCHEMA;
         }

         @Override
         public Map<URI, ImportSourceAttributes> getSources()
         {
            return sources;
         }

         @Override
         public boolean importDatabase(Schema schema, ITransaction tx) throws DataStoreException
         {
            // Passes filesPerPkg along, so only packages accepted by the scan above are imported.
            return ARSImporter.this.importDatabase(schema, tx, filesPerPkg);
         }
      };

      try {
         // A DataStoreException from openDatabase is only logged at debug level; the caller gets
         // null and no exception.
         return m_store.openDatabase(importer);

      } catch (final DataStoreException ex) {
         log().debug(ex);
         return null;
      }
   }

   private ILogger log()
   {
      // The logger is looked up on each call rather than kept in a field.
      return Logger.get(m_app, LOG_FACILITY.get());
   }

   /**
    * Returns the ARS database origin URI for the catalog.
    *
    * @return The URI.
    */
   private URI getDatabaseOrigin()
   {
      // The origin keeps the profile path's scheme, authority and path and adds a query naming the
      // catalog ID and the ars schema. Example: a catalog with ID C gives a URI ending in
      // ?catalog=C;schema=ars, with no fragment.
      final URI uri = Paths.gPathToURI(m_catProf.getPackageProfile().getProfilePath());
      try {
         return new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), "catalog=" + m_catProf.getCatalogId() + ";schema=ars", null);

      } catch (final URISyntaxException ex) {
         // The multi-argument URI constructor quotes illegal characters itself, so a syntax error
         // here is treated as impossible instead of as bad input.
         throw new AssertionError(ex);
      }
   }

   /**
    * Works through tx, the transaction passed in, and returns false on the first problem after
    * logging it. Packages are walked in the same order as during the scan, and relDbPath is
    * derived the same way, so each package resolves to the directory that was checked there.
    */
   private boolean importDatabase(Schema schema, ITransaction tx, HashMap<PackageId, Set<String>> filesPerPkg) throws DataStoreException
   {
      final Context ctx = new Context(schema);
      Path relDbPath = null;

      for (final IPackage ip: m_catProf.getPackages()) {
         final Set<String> fileNames = filesPerPkg.get(ip.getPackageId());
         // Packages that were rejected, or that had no database during the scan, have no entry and
         // are skipped.
         if (fileNames == null) continue;

         final Path productDataPath = ip.getProductDataPath();
         relDbPath = getRelativeDbPath(productDataPath, relDbPath);
         final Path dbPath = productDataPath.resolve(relDbPath);
         // Clearing per package scopes every textual ID to one package: a setup in one package can
         // never refer to a camera of another.
         ctx.clear(dbPath, fileNames);

         // Tables are imported in CSVTable declaration order, which puts each table after the
         // tables it refers to; reordering the constants would make references fail as unknown
         // IDs.
         for (final CSVTable table: CSVTable.values()) {
            final Path filePath = dbPath.resolve(table.getFileName());

            // Checked again because files can disappear between the scan and the import. A
            // vanished mandatory table fails the whole import; a vanished optional one is skipped.
            if (!Files.exists(filePath)) {
               if (!table.isOptional()) {
                  log().err("ARS import: mandatory table %s is missing", filePath);
                  return false;
               }
               continue;
            }
            if (table.isOptional() && !Files.exists(filePath)) continue;

            // newInstance receives the expected column names. A ParseException from it is reported
            // by the outer catch as a column-name problem, and an IOException from closing the
            // reader also lands in the outer IOException handler.
            try (CSVReader csvReader = CSVReader.newInstance(filePath, table.getColumnNames())) {
               try {
                  // Calls through the enum's method reference, passing this as the receiver of the
                  // private instance method.
                  table.getImportMethod().importFile(this, tx, ctx, csvReader);

               } catch (final IOException ex) {
                  final MsgStr msg = i18n("ARS import: Failed to read %1.");
                  Notification.error(log(), ex, msg.arg(filePath));
                  return false;

               } catch (final ParseException | InvalidARSDataException ex) {
                  // Both exceptions describe a single record, so the reader's line number is added
                  // to the message.
                  log().err("ARS import: %s, line %d: %s", filePath, csvReader.getLineNumber(), ex.getMessage());
                  return false;

               } catch (final DataStoreException ex) {
                  final MsgStr msg = i18n("ARS import: Failed to insert into OFML data cache.");
                  Notification.error(log(), ex, msg);
                  return false;
               }

            } catch (final IOException ex) {
               final MsgStr msg = i18n("ARS import: Failed to open %1 for reading.");
               Notification.error(log(), ex, msg.arg(filePath));
               return false;

            } catch (final ParseException ex) {
               log().err("ARS import: failed to process column names of %s (%s).", filePath, ex.getMessage());
               return false;
            }
         }
      }

      return true;
   }

   /**
    * Each origin row gives an ID, a type and an x, y, z offset. Only a row with a non-zero offset
    * is inserted into the origin table. A zero offset is kept only in originIdMap with a null row
    * reference, which later becomes a null origin reference in camera and light rows.
    */
   private void importOriginTable(ITransaction tx, Context ctx, CSVReader reader) throws IOException, ParseException, InvalidARSDataException, DataStoreException
   {
      final HashMap<String, Pair<Origin.Type, Integer>> originIdMap = ctx.originIdMap;
      final ARSSchema.OriginTable originTbl = ctx.schema.origin;
      final FieldSet fieldSet = new FieldSet(4);
      List<String> record;

      // readRecord returning an empty list ends the loop; every import method in this class reads
      // its file the same way.
      while (!(record = reader.readRecord()).isEmpty()) {
         // index is advanced only after a column parses, so when parsing throws,
         // getColumnName(index) in the catch names the bad column. Example: a NaN in y leaves
         // index at 3, which ORIGIN_COLS maps to y.
         int index = 0;
         final String id;
         final Origin.Type type;
         final float x, y, z;
         try {
            id = validateIdentifier(record.get(index)); ++index;
            type = Origin.Type.parseDbName(record.get(index)); ++index;
            x = parseFloat   (record.get(index)); ++index;
            y = parseFloat   (record.get(index)); ++index;
            z = parseFloat   (record.get(index));
         } catch (final IllegalArgumentException ex) {
            throw new InvalidARSDataException("column %s: %s", reader.getColumnName(index), ex.getMessage());
         }

         // Only BoundingBox origins may carry an offset. Example: a row of another type with x =
         // 0.5 is rejected, while one with 0, 0, 0 is accepted.
         if (type != Origin.Type.BoundingBox && (x != 0.f || y != 0.f || z != 0.f))
            throw new InvalidARSDataException("x, y and z must be zero for origin types other than %s", Origin.Type.BoundingBox.getDbName());

         if (originIdMap.containsKey(id)) throw new InvalidARSDataException("duplicate origin ID: %s", id);

         // An all-zero offset needs no row. Otherwise the reused fieldSet receives this row's x, y
         // and z, overwriting the previous values, and the id_COL value returned by insert becomes
         // the origin's reference.
         if (x == 0.f && y == 0.f && z == 0.f)
            originIdMap.put(id, new Pair<>(type, null));
         else {
            fieldSet.put(originTbl.x_COL, Float.valueOf(x));
            fieldSet.put(originTbl.y_COL, Float.valueOf(y));
            fieldSet.put(originTbl.z_COL, Float.valueOf(z));
            final Integer originRef = tx.insert(originTbl.TBL, fieldSet).get(originTbl.id_COL);
            originIdMap.put(id, new Pair<>(type, originRef));
         }
      }
   }

   /**
    * Each camera row names a reference-point origin and a view-point origin, each with a position,
    * plus a coordinate system, projection mode and zoom. Both origins must already be in
    * originIdMap, which origin.csv fills before this table is read, and each origin type must be
    * valid for its role.
    */
   private void importCameraTable(ITransaction tx, Context ctx, CSVReader reader) throws IOException, ParseException, InvalidARSDataException, DataStoreException
   {
      final HashMap<String, Integer> cameraIdMap = ctx.cameraIdMap;
      final HashMap<String, Pair<Origin.Type, Integer>> originIdMap = ctx.originIdMap;
      final ARSSchema.CameraTable cameraTbl = ctx.schema.camera;
      final FieldSet fieldSet = new FieldSet(14);
      List<String> record;

      while (!(record = reader.readRecord()).isEmpty()) {
         int index = 0;
         final String id;
         final String rpOriginId;
         final float rpX, rpY, rpZ;
         final String vpOriginId;
         final CoordinateSystem cs;
         float azim, elev, dist;
         final ProjectionMode mode;
         final float zoom;
         try {
            // Column positions follow CAMERA_COLS; for example, a bad value at index 6 is reported
            // for column vp_cs.
            id          = validateIdentifier(record.get(index)); ++index;
            rpOriginId  = validateIdentifier(record.get(index)); ++index;
            rpX         = parseFloat        (record.get(index)); ++index;
            rpY         = parseFloat        (record.get(index)); ++index;
            rpZ         = parseFloat        (record.get(index)); ++index;
            vpOriginId  = validateIdentifier(record.get(index)); ++index;
            cs          = CoordinateSystem  .parseDbName(record.get(index)); ++index;
            azim        = parseFloat        (record.get(index)); ++index;
            elev        = parseFloat        (record.get(index)); ++index;
            dist        = parseFloat        (record.get(index)); ++index;
            mode        = ProjectionMode    .parseDbName(record.get(index)); ++index;
            zoom        = parseFloat        (record.get(index));
         } catch (final IllegalArgumentException ex) {
            throw new InvalidARSDataException("column %s: %s", reader.getColumnName(index), ex.getMessage());
         }

         final Pair<Origin.Type, Integer> rpOrigin = originIdMap.get(rpOriginId);
         if (rpOrigin == null) throw new InvalidARSDataException("unknown origin ID: %s", rpOriginId);
         if (!rpOrigin.getFirst().isValidForReferencePoint())
            throw new InvalidARSDataException("origin '%s' of type '%s' is invalid for reference point", rpOriginId, rpOrigin.getFirst().getDbName());

         final Pair<Origin.Type, Integer> vpOrigin = originIdMap.get(vpOriginId);
         if (vpOrigin == null) throw new InvalidARSDataException("unknown origin ID: %s", vpOriginId);
         if (!vpOrigin.getFirst().isValidForViewPoint())
            throw new InvalidARSDataException("origin '%s' of type '%s' is invalid for view point", vpOriginId, vpOrigin.getFirst().getDbName());

         // Only spherical coordinates are range-checked; Cartesian values pass unchecked. The call
         // can return a different azimuth (-180 becomes 180), hence the reassignment.
         if (cs == CoordinateSystem.Spherical) azim = checkSphericalCoordinates(azim, elev, dist);

         // Zoom is either exactly 0 or within 1 to 89 inclusive: 0 and 45 pass, 0.5 and 90 fail.
         if ((zoom < 1.f || zoom > 89.f) && zoom != 0.f)
            throw new InvalidARSDataException("zoom out of range");

         // In spherical mode at least one of radius and zoom must be non-zero: radius 0 with zoom
         // 0 is rejected, radius 0 with zoom 30 passes.
         if (cs == CoordinateSystem.Spherical && dist == 0.f && zoom == 0.f)
            throw new InvalidARSDataException("either zoom or radius must be specified");

         if (cameraIdMap.containsKey(id)) throw new InvalidARSDataException("duplicate camera ID: %s", id);

         // The origin reference may be null for a zero-offset origin; the origin type is stored by
         // its DB name next to it, so the type is kept even when there is no origin row.
         fieldSet.put(cameraTbl.rp_origin_type_COL   , rpOrigin.getFirst().getDbName());
         fieldSet.put(cameraTbl.rp_origin_ref_COL    , rpOrigin.getSecond());
         fieldSet.put(cameraTbl.rp_x_COL             , Float.valueOf(rpX));
         fieldSet.put(cameraTbl.rp_y_COL             , Float.valueOf(rpY));
         fieldSet.put(cameraTbl.rp_z_COL             , Float.valueOf(rpZ));
         fieldSet.put(cameraTbl.vp_origin_type_COL   , vpOrigin.getFirst().getDbName());
         fieldSet.put(cameraTbl.vp_origin_ref_COL    , vpOrigin.getSecond());
         fieldSet.put(cameraTbl.vp_coordinate_system_COL, cs.getDbName());
         fieldSet.put(cameraTbl.vp_x_azimuth_COL     , Float.valueOf(azim));
         fieldSet.put(cameraTbl.vp_y_elevation_COL   , Float.valueOf(elev));
         fieldSet.put(cameraTbl.vp_z_radius_COL      , Float.valueOf(dist));
         fieldSet.put(cameraTbl.mode_COL             , mode.getDbName());
         fieldSet.put(cameraTbl.zoom_COL             , Float.valueOf(zoom));

         // The generated camera row ID is what setup and view rows store for this camera's textual
         // ID.
         cameraIdMap.put(id, tx.insert(cameraTbl.TBL, fieldSet).get(cameraTbl.id_COL));
      }
   }

   /**
    * Each light row has a type, one origin, a position in the chosen coordinate system, ambient,
    * diffuse and specular colors, and three attenuation factors. Unlike cameras, only the origin's
    * existence is checked here, not its type.
    */
   private void importLightTable(ITransaction tx, Context ctx, CSVReader reader) throws IOException, ParseException, InvalidARSDataException, DataStoreException
   {
      final HashMap<String, Integer> lightIdMap = ctx.lightIdMap;
      final HashMap<String, Pair<Origin.Type, Integer>> originIdMap = ctx.originIdMap;
      final ARSSchema.LightTable lightTbl = ctx.schema.light;
      final FieldSet fieldSet = new FieldSet(14);
      List<String> record;

      while (!(record = reader.readRecord()).isEmpty()) {
         int index = 0;
         final String id;
         final LightSource.Type lightType;
         final String originId;
         final CoordinateSystem cs;
         float azim, elev, dist;
         final Binary16[] ambiColor, diffColor, specColor;
         final float kConstant, kLinear, kQuadratic;
         try {
            id          = validateIdentifier   (record.get(index)); ++index;
            lightType   = LightSource.Type     .parseDbName(record.get(index)); ++index;
            originId    = validateIdentifier   (record.get(index)); ++index;
            cs          = CoordinateSystem     .parseDbName(record.get(index)); ++index;
            azim        = parseFloat           (record.get(index)); ++index;
            elev        = parseFloat           (record.get(index)); ++index;
            dist        = parseFloat           (record.get(index)); ++index;
            // Each color becomes three Binary16 components, parsed either from '#' plus six hex
            // digits or from one or three decimal numbers.
            ambiColor   = parseColor           (record.get(index)); ++index;
            diffColor   = parseColor           (record.get(index)); ++index;
            specColor   = parseColor           (record.get(index)); ++index;
            kConstant   = parseAttenuation     (record.get(index)); ++index;
            kLinear     = parseAttenuation     (record.get(index)); ++index;
            kQuadratic  = parseAttenuation     (record.get(index));
         } catch (final IllegalArgumentException ex) {
            throw new InvalidARSDataException("column %s: %s", reader.getColumnName(index), ex.getMessage());
         }

         final Pair<Origin.Type, Integer> origin = originIdMap.get(originId);
         if (origin == null) throw new InvalidARSDataException("unknown origin ID: %s", originId);

         if (cs == CoordinateSystem.Spherical) azim = checkSphericalCoordinates(azim, elev, dist);

         if (lightIdMap.containsKey(id)) throw new InvalidARSDataException("duplicate light ID: %s", id);

         fieldSet.put(lightTbl.type_COL            , lightType.getDbName());
         fieldSet.put(lightTbl.origin_type_COL     , origin.getFirst().getDbName());
         fieldSet.put(lightTbl.origin_ref_COL      , origin.getSecond());
         fieldSet.put(lightTbl.coordinate_system_COL, cs.getDbName());
         fieldSet.put(lightTbl.x_azimuth_COL       , Float.valueOf(azim));
         fieldSet.put(lightTbl.y_elevation_COL     , Float.valueOf(elev));
         fieldSet.put(lightTbl.z_radius_COL        , Float.valueOf(dist));
         fieldSet.put(lightTbl.ambient_COL         , ambiColor);
         fieldSet.put(lightTbl.diffuse_COL         , diffColor);
         fieldSet.put(lightTbl.specular_COL        , specColor);
         fieldSet.put(lightTbl.k_constant_COL      , Float.valueOf(kConstant));
         fieldSet.put(lightTbl.k_linear_COL        , Float.valueOf(kLinear));
         fieldSet.put(lightTbl.k_quadratic_COL     , Float.valueOf(kQuadratic));

         // Light row IDs are collected for lighting.csv, whose light lists refer to them.
         lightIdMap.put(id, tx.insert(lightTbl.TBL, fieldSet).get(lightTbl.id_COL));
      }
   }

   /**
    * A lighting row has an ambient color and a space-separated list of light IDs. It becomes one
    * lighting row plus one lightSet row per list entry, each linking the lighting's row ID to a
    * light's row ID.
    */
   private void importLightingTable(ITransaction tx, Context ctx, CSVReader reader) throws IOException, ParseException, InvalidARSDataException, DataStoreException
   {
      final HashMap<String, Integer> lightIdMap = ctx.lightIdMap;
      final HashMap<String, Integer> lightingIdMap = ctx.lightingIdMap;
      final ARSSchema.LightingTable lightingTbl = ctx.schema.lighting;
      final ARSSchema.LightSetTable lightSetTbl = ctx.schema.lightSet;
      final FieldSet fieldSet = new FieldSet(2);
      final FieldSet lightSetFieldSet = new FieldSet(2);
      List<String> record;

      while (!(record = reader.readRecord()).isEmpty()) {
         int index = 0;
         final String id;
         final Binary16[] ambiColor;
         final List<String> lightIds;
         try {
            id          = validateIdentifier   (record.get(index)); ++index;
            ambiColor   = parseColor           (record.get(index)); ++index;
            lightIds    = parseLightIdList     (record.get(index));
         } catch (final IllegalArgumentException ex) {
            throw new InvalidARSDataException("column %s: %s", reader.getColumnName(index), ex.getMessage());
         }

         // All light IDs are resolved before anything is inserted, so an unknown ID rejects the
         // row without a partial lighting. Example: lights 'l1 l2' with l2 unknown throws before
         // the lighting insert.
         final ArrayList<Integer> lightRefs = new ArrayList<>(lightIds.size());
         for (final String lightId: lightIds) {
            final Integer lightRef = lightIdMap.get(lightId);
            if (lightRef == null) throw new InvalidARSDataException("unknown light ID: %s", lightId);
            lightRefs.add(lightRef);
         }

         if (lightingIdMap.containsKey(id)) throw new InvalidARSDataException("duplicate lighting ID: %s", id);

         fieldSet.put(lightingTbl.ambient_COL, ambiColor);
         final Integer lightingRef = tx.insert(lightingTbl.TBL, fieldSet).get(lightingTbl.id_COL);
         lightingIdMap.put(id, lightingRef);

         // Rows are inserted in list order; an empty list gives a lighting with no lightSet rows.
         // lightSetFieldSet is reused, and both of its columns are overwritten for each entry.
         for (final Integer lightRef: lightRefs) {
            lightSetFieldSet.put(lightSetTbl.lighting_COL, lightingRef);
            lightSetFieldSet.put(lightSetTbl.light_COL, lightRef);
            tx.insert(lightSetTbl.TBL, lightSetFieldSet);
         }
      }
   }

   /**
    * An options row may name a defaults row, plus shadow and reflection map file names that must
    * exist in the image directory next to the database directory.
    */
   private void importOptionsTable(ITransaction tx, Context ctx, CSVReader reader) throws IOException, ParseException, InvalidARSDataException, DataStoreException
   {
      final HashMap<String, Integer> optionsIdMap = ctx.optionsIdMap;
      final ARSSchema.OptionsTable optionsTbl = ctx.schema.options;
      final FieldSet fieldSet = new FieldSet(5);
      List<String> record;

      while (!(record = reader.readRecord()).isEmpty()) {
         int index = 0;
         final String id;
         final String defaultsId;
         String shadowMap;
         String reflectionMap;
         try {
            id            = validateIdentifier(record.get(index)); ++index;
            defaultsId    = validateOptionalIdentifier(record.get(index)); ++index;
            shadowMap     = Strings.gTrim(record.get(index)); ++index;
            reflectionMap = Strings.gTrim(record.get(index));
         } catch (final IllegalArgumentException ex) {
            throw new InvalidARSDataException("column %s: %s", reader.getColumnName(index), ex.getMessage());
         }

         Integer defaultsRef = null;
         // The lookup uses optionsIdMap as it stands while reading, so defaults can only refer to
         // an options row on an earlier line; a row naming itself fails because its own ID is
         // added only after its insert.
         if (!defaultsId.isEmpty() && (defaultsRef = optionsIdMap.get(defaultsId)) == null)
            throw new InvalidARSDataException("unknown default options ID: %s", defaultsId);

         // Empty map names are stored as null, not as empty strings.
         if (shadowMap.isEmpty())
            shadowMap = null;
         if (reflectionMap.isEmpty())
            reflectionMap = null;

         Integer mapDirRef = null;
         // The image directory row and the listing of its file names are created by the first
         // options row that needs them, then reused from the Context for the rest of the package.
         if (shadowMap != null || reflectionMap != null) {
            mapDirRef = getImageDirectoryId(tx, ctx);
            if (mapDirRef == null)
               throw new InvalidARSDataException("shadow or reflection map, but no image directory");

            // A map name must equal a directory entry name exactly, since it is looked up in a
            // HashSet.
            final Set<String> imageFileNames = getImageFileNames(ctx);
            if (shadowMap != null && !imageFileNames.contains(shadowMap))
               throw new InvalidARSDataException("shadow map '%s' not found", shadowMap);
            if (reflectionMap != null && !imageFileNames.contains(reflectionMap))
               throw new InvalidARSDataException("reflection map '%s' not found", reflectionMap);
         }

         if (optionsIdMap.containsKey(id)) throw new InvalidARSDataException("duplicate options ID: %s", id);

         fieldSet.put(optionsTbl.defaults_COL       , defaultsRef);
         fieldSet.put(optionsTbl.map_dir_COL        , mapDirRef);
         fieldSet.put(optionsTbl.shadow_map_COL     , shadowMap);
         fieldSet.put(optionsTbl.reflection_map_COL , reflectionMap);

         optionsIdMap.put(id, tx.insert(optionsTbl.TBL, fieldSet).get(optionsTbl.id_COL));
      }
   }

   /**
    * A setup combines an optional camera, lighting and options, each given by textual ID and
    * stored as the matching row ID, or as null when the column is empty.
    */
   private void importSetupTable(ITransaction tx, Context ctx, CSVReader reader) throws IOException, ParseException, InvalidARSDataException, DataStoreException
   {
      final HashMap<String, Integer> setupIdMap = ctx.setupIdMap;
      final HashMap<String, Integer> cameraIdMap = ctx.cameraIdMap;
      final HashMap<String, Integer> lightingIdMap = ctx.lightingIdMap;
      final HashMap<String, Integer> optionsIdMap = ctx.optionsIdMap;
      final ARSSchema.SetupTable setupTbl = ctx.schema.setup;
      final FieldSet fieldSet = new FieldSet(4);
      List<String> record;

      while (!(record = reader.readRecord()).isEmpty()) {
         int index = 0;
         final String id;
         final String cameraId, lightingId, optionsId;
         try {
            id          = validateIdentifier        (record.get(index)); ++index;
            cameraId    = validateOptionalIdentifier(record.get(index)); ++index;
            lightingId  = validateOptionalIdentifier(record.get(index)); ++index;
            optionsId   = validateOptionalIdentifier(record.get(index));
         } catch (final IllegalArgumentException ex) {
            throw new InvalidARSDataException("column %s: %s", reader.getColumnName(index), ex.getMessage());
         }

         Integer cameraRef = null, lightingRef = null, optionsRef = null;

         // The assignment inside the condition both resolves the ID and tests the result; an empty
         // ID skips the lookup and leaves the reference null.
         if (!cameraId.isEmpty() && ((cameraRef = cameraIdMap.get(cameraId)) == null))
            throw new InvalidARSDataException("unknown camera ID: %s", cameraId);

         if (!lightingId.isEmpty() && ((lightingRef = lightingIdMap.get(lightingId)) == null))
            throw new InvalidARSDataException("unknown lighting ID: %s", lightingId);

         if (!optionsId.isEmpty() && ((optionsRef = optionsIdMap.get(optionsId)) == null))
            throw new InvalidARSDataException("unknown options ID: %s", optionsId);

         if (setupIdMap.containsKey(id)) throw new InvalidARSDataException("duplicate setup ID: %s", id);

         fieldSet.put(setupTbl.camera_COL, cameraRef);
         fieldSet.put(setupTbl.lighting_COL, lightingRef);
         fieldSet.put(setupTbl.options_COL, optionsRef);

         // Setup row IDs are later used by view, variant and article rows.
         setupIdMap.put(id, tx.insert(setupTbl.TBL, fieldSet).get(setupTbl.id_COL));
      }
   }

   /**
    * A view row attaches a view name to a setup, together with an optional camera, lighting and
    * options. No later table refers to views, so no ID map is kept and no duplicate check is made.
    */
   private void importViewTable(ITransaction tx, Context ctx, CSVReader reader) throws IOException, ParseException, InvalidARSDataException, DataStoreException
   {
      final HashMap<String, Integer> setupIdMap = ctx.setupIdMap;
      final HashMap<String, Integer> cameraIdMap = ctx.cameraIdMap;
      final HashMap<String, Integer> lightingIdMap = ctx.lightingIdMap;
      final HashMap<String, Integer> optionsIdMap = ctx.optionsIdMap;
      final ARSSchema.ViewTable viewTbl = ctx.schema.view;
      final FieldSet fieldSet = new FieldSet(5);
      List<String> record;

      while (!(record = reader.readRecord()).isEmpty()) {
         int index = 0;
         final String setupId;
         final String view;
         final String cameraId, lightingId, optionsId;
         try {
            setupId     = validateIdentifier        (record.get(index)); ++index;
            // The view name must follow the identifier rules, although it is stored as a plain
            // string and never resolved.
            view        = validateIdentifier        (record.get(index)); ++index;
            cameraId    = validateOptionalIdentifier(record.get(index)); ++index;
            lightingId  = validateOptionalIdentifier(record.get(index)); ++index;
            optionsId   = validateOptionalIdentifier(record.get(index));
         } catch (final IllegalArgumentException ex) {
            throw new InvalidARSDataException("column %s: %s", reader.getColumnName(index), ex.getMessage());
         }

         Integer setupRef, cameraRef = null, lightingRef = null, optionsRef = null;

         // Unlike the other references, the setup is mandatory: validateIdentifier has already
         // rejected an empty setup ID, and an unknown one fails here.
         if ((setupRef = setupIdMap.get(setupId)) == null)
            throw new InvalidARSDataException("unknown setup ID: %s", setupId);

         if (!cameraId.isEmpty() && ((cameraRef = cameraIdMap.get(cameraId)) == null))
            throw new InvalidARSDataException("unknown camera ID: %s", cameraId);

         if (!lightingId.isEmpty() && ((lightingRef = lightingIdMap.get(lightingId)) == null))
            throw new InvalidARSDataException("unknown lighting ID: %s", lightingId);

         if (!optionsId.isEmpty() && ((optionsRef = optionsIdMap.get(optionsId)) == null))
            throw new InvalidARSDataException("unknown options ID: %s", optionsId);

         fieldSet.put(viewTbl.setup_COL, setupRef);
         fieldSet.put(viewTbl.view_COL, view);
         fieldSet.put(viewTbl.camera_COL, cameraRef);
         fieldSet.put(viewTbl.lighting_COL, lightingRef);
         fieldSet.put(viewTbl.options_COL, optionsRef);

         tx.insert(viewTbl.TBL, fieldSet);
      }
   }

   /**
    * Each variant row has an ID and an optional setup; the row IDs are collected so that
    * variant_dag.csv and article.csv can refer to them.
    */
   private void importVariantTable(ITransaction tx, Context ctx, CSVReader reader) throws IOException, ParseException, InvalidARSDataException, DataStoreException
   {
      final HashMap<String, Integer> variantIdMap = ctx.variantIdMap;
      final HashMap<String, Integer> setupIdMap = ctx.setupIdMap;
      final ARSSchema.VariantTable variantTbl = ctx.schema.variant;
      final FieldSet fieldSet = new FieldSet(2);
      List<String> record;

      while (!(record = reader.readRecord()).isEmpty()) {
         int index = 0;
         final String id;
         final String setupId;
         try {
            id          = validateIdentifier        (record.get(index)); ++index;
            setupId     = validateOptionalIdentifier(record.get(index));
         } catch (final IllegalArgumentException ex) {
            throw new InvalidARSDataException("column %s: %s", reader.getColumnName(index), ex.getMessage());
         }

         Integer setupRef = null;

         if (!setupId.isEmpty() && ((setupRef = setupIdMap.get(setupId)) == null))
            throw new InvalidARSDataException("unknown setup ID: %s", setupId);

         if (variantIdMap.containsKey(id)) throw new InvalidARSDataException("duplicate variant ID: %s", id);

         fieldSet.put(variantTbl.setup_COL, setupRef);

         variantIdMap.put(id, tx.insert(variantTbl.TBL, fieldSet).get(variantTbl.id_COL));
      }
   }

   /**
    * Each row links a variant to a successor variant and carries an order number and a key/value
    * pair. variant.csv is fully imported before this table, so the successor may be any variant of
    * the package, wherever its line is. If variant.csv is absent, variantIdMap is empty and every
    * row fails as unknown.
    */
   private void importVariantDAGTable(ITransaction tx, Context ctx, CSVReader reader) throws IOException, ParseException, InvalidARSDataException, DataStoreException
   {
      final HashMap<String, Integer> variantIdMap = ctx.variantIdMap;
      final ARSSchema.VariantDAGTable variantDAGTbl = ctx.schema.variantDAG;
      final FieldSet fieldSet = new FieldSet(5);
      List<String> record;

      while (!(record = reader.readRecord()).isEmpty()) {
         int index = 0;
         final String variantId;
         final int order;
         final String key;
         final String value;
         final String succId;
         try {
            variantId   = validateIdentifier        (record.get(index)); ++index;
            // order must be a plain run of ASCII digits, so signs and decimal points are rejected.
            order       = parseDecimalDigits        (record.get(index)); ++index;
            key         = validateNonEmptyField     (record.get(index), "variant key"); ++index;
            // Unlike the key, the value is only trimmed and may be empty.
            value       = Strings.gTrim             (record.get(index)); ++index;
            succId      = validateIdentifier        (record.get(index));
         } catch (final IllegalArgumentException ex) {
            throw new InvalidARSDataException("column %s: %s", reader.getColumnName(index), ex.getMessage());
         }

         final Integer variantRef;
         if ((variantRef = variantIdMap.get(variantId)) == null)
            throw new InvalidARSDataException("unknown variant ID: %s", variantId);

         final Integer succRef;
         if ((succRef = variantIdMap.get(succId)) == null)
            throw new InvalidARSDataException("unknown variant ID: %s", succId);

         fieldSet.put(variantDAGTbl.variant_COL, variantRef);
         fieldSet.put(variantDAGTbl.order_COL, order);
         fieldSet.put(variantDAGTbl.key_COL, key);
         fieldSet.put(variantDAGTbl.value_COL, value);
         fieldSet.put(variantDAGTbl.successor_COL, succRef);

         tx.insert(variantDAGTbl.TBL, fieldSet);
      }
   }

   /**
    * Each article row maps a manufacturer, series and article to an optional variant and setup.
    * Manufacturer and series must be non-empty, while the article may be empty after trimming. No
    * duplicate check is made here.
    */
   private void importArticleTable(ITransaction tx, Context ctx, CSVReader reader) throws IOException, ParseException, InvalidARSDataException, DataStoreException
   {
      final HashMap<String, Integer> variantIdMap = ctx.variantIdMap;
      final HashMap<String, Integer> setupIdMap = ctx.setupIdMap;
      final ARSSchema.ArticleTable articleTbl = ctx.schema.article;
      final FieldSet fieldSet = new FieldSet(5);
      List<String> record;

      while (!(record = reader.readRecord()).isEmpty()) {
         int index = 0;
         final String mf;
         final String series;
         final String article;
         final String variantId;
         final String setupId;
         try {
            mf          = validateNonEmptyField     (record.get(index), "manufacturer"); ++index;
            series      = validateNonEmptyField     (record.get(index), "series"); ++index;
            article     = Strings.gTrim             (record.get(index)); ++index;
            variantId   = validateOptionalIdentifier(record.get(index)); ++index;
            setupId     = validateOptionalIdentifier(record.get(index));
         } catch (final IllegalArgumentException ex) {
            throw new InvalidARSDataException("column %s: %s", reader.getColumnName(index), ex.getMessage());
         }

         Integer variantRef = null, setupRef = null;

         if (!variantId.isEmpty() && ((variantRef = variantIdMap.get(variantId)) == null))
            throw new InvalidARSDataException("unknown variant ID: %s", variantId);

         if (!setupId.isEmpty() && ((setupRef = setupIdMap.get(setupId)) == null))
            throw new InvalidARSDataException("unknown setup ID: %s", setupId);

         fieldSet.put(articleTbl.manufacturer_COL, mf);
         fieldSet.put(articleTbl.series_COL, series);
         fieldSet.put(articleTbl.article_COL, article);
         fieldSet.put(articleTbl.variant_COL, variantRef);
         fieldSet.put(articleTbl.setup_COL, setupRef);

         tx.insert(articleTbl.TBL, fieldSet);
      }
   }

   /**
    * Returns the row ID of the image directory that sits next to the database directory (for
    * .../ars/db that is .../ars/image) and inserts its directory row on first use per package.
    * When the directory does not exist, null is returned and nothing is cached, so the check runs
    * again on the next call.
    */
   private Integer getImageDirectoryId(ITransaction tx, Context ctx) throws DataStoreException
   {
      Integer imageDirRef = ctx.imageDirId;
      if (imageDirRef == null) {
         final Path imageDir = ctx.dbDir.resolveSibling("image");
         if (!Files.isDirectory(imageDir)) return null;

         final ARSSchema.DirectoryTable imageDirTbl = ctx.schema.directory;
         final FieldSet fieldSet = new FieldSet(2);
         fieldSet.put(imageDirTbl.path_COL, imageDir.toString());
         imageDirRef = tx.insert(imageDirTbl.TBL, fieldSet).get(imageDirTbl.id_COL);

         // getImageFileNames lists imageDir, so this field must be set first; importOptionsTable
         // keeps that order by calling this method before it.
         ctx.imageDir = imageDir;
         ctx.imageDirId = imageDirRef;
      }
      return imageDirRef;
   }

   /**
    * Lists the entry names of ctx.imageDir once per package and caches the set in the Context.
    * Every directory entry counts, not only regular files.
    */
   private Set<String> getImageFileNames(Context ctx) throws IOException
   {
      HashSet<String> imageFileNames = ctx.imageFileNames;
      if (imageFileNames == null) {
         imageFileNames = new HashSet<>();
         try (DirectoryStream<Path> dstrm = Files.newDirectoryStream(ctx.imageDir)) {
            try {
               for (final Path p: dstrm)
                  imageFileNames.add(p.getFileName().toString());

            } catch (final DirectoryIteratorException ex) {
               // The directory iterator wraps I/O errors in the unchecked
               // DirectoryIteratorException; rethrowing its cause turns it back into the
               // IOException this method declares.
               throw ex.getCause();
            }
         }
         ctx.imageFileNames = imageFileNames;
      }
      return imageFileNames;
   }

   /**
    * Reuses the cached path only when it belongs to productDataPath's file system, since a Path
    * from another provider cannot be resolved against it. Passing the names as separate components
    * lets that file system join them.
    */
   private static Path getRelativeDbPath(Path productDataPath, Path relDbPath)
   {
      final FileSystem fs = productDataPath.getFileSystem();
      if (relDbPath == null || relDbPath.getFileSystem() != fs)
         return fs.getPath("ars", "db"); // don't use SEPARATOR here!

      return relDbPath;
   }


   /**
    * An empty result means that no reference is given; callers test isEmpty() and leave the
    * foreign key null. Non-empty input must pass validateIdentifier.
    */
   private static String validateOptionalIdentifier(String str)
   {
      str = Strings.gTrim(str);
      return str.isEmpty() ? str : validateIdentifier(str);
   }

   /**
    * Trims the input, then requires the first character to be an ASCII letter, '_' or ':'. Each
    * later character may also be an ASCII digit, '-' or '.'. Examples: 'cam_1' and 'a-b.c' pass;
    * '1cam', '-a' and 'a b' fail. The trimmed string is returned.
    */
   private static String validateIdentifier(String str) throws IllegalArgumentException
   {
      str = Strings.gTrim(str);
      final int len = str.length();
      if (len == 0)
         throw new IllegalArgumentException("invalid identifier");

      for (int i = 0; i < len; ++i) {
         final char c = str.charAt(i);
         if (CType.isAsciiAlpha(c) || c == '_' || c == ':') continue;
         if (i == 0 || !CType.isAsciiDigit(c) && c != '-' && c != '.')
            throw new IllegalArgumentException("invalid identifier");
      }

      return str;
   }

   /**
    * Splits identifiers separated by single spaces, using the character rules of
    * validateIdentifier. Leading and trailing spaces are ignored, and a blank string gives an
    * empty immutable list. Examples: ' l1 l2 ' gives [l1, l2]; 'l1  l2' with two spaces, and
    * 'l1,l2', are rejected.
    */
   private static List<String> parseLightIdList(String str) throws IllegalArgumentException
   {
      int n = str.length();
      while (n > 0 && CType.isAsciiSpace(str.charAt(n - 1)))
         --n;

      // The end index n excludes trailing spaces, so DONE comes right after the last identifier.
      final CharacterIterator it = new StringCharacterIterator(str, 0, n, 0);
      char c = it.current();
      while (CType.isAsciiSpace(c))
         c = it.next();
      if (c == CharacterIterator.DONE)
         return Immutable.emptyList();

      final ArrayList<String> idList = new ArrayList<>(4);
      for (;;) {
         final int i0 = it.getIndex();
         if (!CType.isAsciiAlpha(c) && c != '_' && c != ':')
            throw new IllegalArgumentException("invalid identifier list");
         while (CType.isAsciiAlNum(c = it.next()) || c == '_' || c == ':' || c == '-' || c == '.');
         idList.add(str.substring(i0, it.getIndex()));

         if (c == CharacterIterator.DONE)
            break;
         else if (c != ' ')
            throw new IllegalArgumentException("invalid identifier list");
         else
            c = it.next();
      }

      return idList;
   }

   /**
    * Returns the trimmed string; desc only names the field in the error message, for example
    * 'empty series'.
    */
   private static String validateNonEmptyField(String str, String desc) throws IllegalArgumentException
   {
      str = Strings.gTrim(str);
      if (str.isEmpty())
         throw new IllegalArgumentException("empty " + desc);
      return str;
   }

   /**
    * Float.parseFloat accepts 'NaN' and 'Infinity' and turns overflowing input such as 1e39 into
    * infinity, so finiteness is checked afterwards and both cases are rejected. Malformed text
    * fails with NumberFormatException, which is also an IllegalArgumentException.
    */
   private static float parseFloat(String str) throws IllegalArgumentException
   {
      final float value = Float.parseFloat(str);
      if (!Float.isFinite(value)) {
         final String msg;
         if (Float.isNaN(value))
            msg = "floating point value must not be NaN";
         else
            msg = "floating point value must not be infinite or have a magnitude greater than " + Float.MAX_VALUE;
         throw new IllegalArgumentException(msg);
      }
      return value;
   }

   /**
    * Trims the input and builds the value from base-10 digits. The first character is tested
    * before the iterator moves, so an empty string fails. Example: '042' gives 42, while '+1',
    * '-1' and '1.0' are rejected.
    */
   private static int parseDecimalDigits(String str) throws IllegalArgumentException
   {
      int n = 0;
      final CharacterIterator it = new StringCharacterIterator(Strings.gTrim(str));
      char c = it.current();
      do {
         if (!CType.isAsciiDigit(c))
            throw new IllegalArgumentException("invalid decimal digit sequence");
         n = n * 10 + (c - '0');
         if (n < 0)
            throw new IllegalArgumentException("decimal digit sequence out of range");
      } while ((c = it.next()) != CharacterIterator.DONE);
      return n;
   }

   /**
    * A trimmed value starting with '#' is read as six hex digits, anything else as one or three
    * decimal numbers; a null from either helper becomes an IllegalArgumentException.
    */
   private static Binary16[] parseColor(String str) throws IllegalArgumentException
   {
      str = Strings.gTrim(str);
      Binary16[] color;
      if (!str.isEmpty() && str.charAt(0) == '#')
         color = parseHexTriplet(str.substring(1));
      else
         color = parseDecTriplet(str);

      if (color == null)
         throw new IllegalArgumentException("invalid color specification: " + str);

      return color;
   }

   private static Binary16[] parseHexTriplet(String str)
   {
      // we're using Integer.parseUnsignedInt() so we need to check for sign early on
      if (str.length() != 6 || str.charAt(0) == '+') return null;

      // parseUnsignedInt rejects a leading '-' itself, and six hex digits always fit into an int.
      int bits;
      try {
         bits = Integer.parseUnsignedInt(str, 16);
      } catch (final NumberFormatException ex) {
         return null;
      }

      final Binary16[] color = new Binary16[3];
      // Fills the array from the end, taking the lowest byte each time and shifting it off, so the
      // first two digits become component 0. Example: 'FF8000' gives 1.0, 128/255 (about 0.502)
      // and 0.0, in that order.
      for (int i = color.length; --i >= 0; bits >>>= 8) {
         final int c = bits & 255;
         color[i] = Binary16.valueOf(c / 255.f);
      }
      return color;
   }

   /**
    * Reads decimal numbers separated by single spaces; exactly one or exactly three values are
    * accepted, and two give null. Example: '0.2 0.4 0.6' gives three components, '0.5' gives 0.5
    * three times.
    */
   private static Binary16[] parseDecTriplet(String str)
   {
      final Binary16[] m = new Binary16[3];
      int size = 0;
      final CharacterIterator it = new StringCharacterIterator(str);
      for (;;) {
         final Binary16 c = parseDecNumber(it);
         // Rejects an entry that is not a number, and a fourth number once the array is full.
         // Example: '1 2 3 4' fails when the fourth value is read.
         if (c == null || size == m.length) return null;
         m[size++] = c;

         // parseDecNumber leaves the iterator on the first character it did not consume, which
         // must be the end or a single space. Example: '0.5,1' stops at ',' and gives null.
         final char ch = it.current();
         if (ch == CharacterIterator.DONE)
            break;
         else if (ch != ' ')
            return null;
         else
            it.next();
      }

      // a single value stands for all three components
      if (size == 1) {
         m[2] = m[1] = m[0];
         size = 3;
      }

      return size == 3 ? m : null;
   }

   /**
    * Consumes ASCII digits and at most one '.' from the current position and stops at the first
    * other character, which stays current for the caller. At least one digit is needed, so '.'
    * alone or a leading sign gives null, while '.5' and '5.' both parse. The collected text goes
    * through Float.parseFloat into a Binary16.
    */
   private static Binary16 parseDecNumber(CharacterIterator it)
   {
      char[] bug = new char[8];
      int nbug = 0;

      boolean hasDigit = false, hasDot = false;
      char c = it.current();
      for (;; c = it.next()) {
         if (CType.isAsciiDigit(c))
            hasDigit = true;
         else if (c == '.' && !hasDot)
            hasDot = true;
         else
            break;
         // The buffer starts at 8 characters and doubles whenever it is full, so long digit runs
         // are kept whole.
         if (nbug == bug.length)
            bug = Arrays.copyOf(bug, nbug + nbug);
         bug[nbug++] = c;
      }

      return hasDigit ? Binary16.valueOf(Float.parseFloat(new String(bug, 0, nbug))) : null;
   }

   private static float parseAttenuation(String str) throws IllegalArgumentException
   {
      // Uses parseFloat's finiteness checks, then rejects negatives; -0.0 passes because it does
      // not compare below 0.
      final float att = parseFloat(str);
      if (att < 0.f)
         throw new IllegalArgumentException("attenuation must not be negative");
      return att;
   }

   /**
    * Checks spherical camera or light source coordinates for validity.
    *
    * @param azim The azimuth. An azimuth of -180 is mapped to 180.
    * @return The adjusted azimuth or the same value that was passed in.
    * @throws InvalidARSDataException if a coordinate is out of range.
    */
   private static float checkSphericalCoordinates(float azim, float elev, float dist) throws InvalidARSDataException
   {
      // All bounds are inclusive: azimuth -180 to 180, elevation -90 to 90, radius at least 0. For
      // example, elevation 90 passes and 90.5 fails.
      if (azim < -180.f || azim > 180.f)
         throw new InvalidARSDataException("azimuth out of range");
      if (elev < -90.f || elev > 90.f)
         throw new InvalidARSDataException("elevation out of range");
      if (dist < 0.f)
         throw new InvalidARSDataException("radius out of range");
      // -180 and 180 point the same way, so -180 is stored as 180 and each azimuth has one stored
      // value.
      if (azim == -180.f)
         azim = 180.f;
      return azim;
   }

   private static MsgStr i18n(String s)
   {
      // MsgStr results from here have their %1 placeholder filled through arg().
      return Translator.i18n(ARSImporter.class, s);
   }


   // t y p e   d e f i n i t i o n s

   private final static class Context
   {
      /**
       * Built from the Schema passed in; the import methods take their table and column handles
       * from it.
       */
      final ARSSchema schema;
      /**
       * Maps each textual origin ID to its type and its origin row ID, which is null for an origin
       * with a zero offset.
       */
      final HashMap<String, Pair<Origin.Type, Integer>> originIdMap;
      /**
       * This map and the ones after it go from a textual ID in the current package to the row ID
       * that insert returned for it.
       */
      final HashMap<String, Integer> cameraIdMap;
      final HashMap<String, Integer> lightIdMap;
      final HashMap<String, Integer> lightingIdMap;
      final HashMap<String, Integer> optionsIdMap;
      final HashMap<String, Integer> setupIdMap;
      final HashMap<String, Integer> variantIdMap;

      /**
       * dbDir is set by clear(); imageDir, imageDirId and imageFileNames are filled lazily by
       * getImageDirectoryId and getImageFileNames and reset by clear().
       */
      Path dbDir;
      Path imageDir;
      Integer imageDirId;
      HashSet<String> imageFileNames;

      /**
       * Names of the table files present for the current package, as given to clear().
       */
      private Set<String> m_fileNames = Collections.emptySet();

      /**
       * Building the ARSSchema can throw SchemaException, which importDatabase does not catch.
       */
      Context(Schema schema) throws SchemaException
      {
         this.schema = new ARSSchema(schema);
         originIdMap = new HashMap<>();
         cameraIdMap = new HashMap<>();
         lightIdMap = new HashMap<>();
         lightingIdMap = new HashMap<>();
         optionsIdMap = new HashMap<>();
         setupIdMap = new HashMap<>();
         variantIdMap = new HashMap<>();
      }

      /**
       * Resets state for another database.
       */
      void clear(Path dbDir, Set<String> fileNames)
      {
         // Called once per package before its tables are read. Clearing the maps stops IDs of the
         // previous package from resolving, and nulling the image fields makes the image directory
         // be looked up again for the new dbDir.
         assert fileNames != null;
         originIdMap.clear();
         cameraIdMap.clear();
         lightIdMap.clear();
         lightingIdMap.clear();
         optionsIdMap.clear();
         setupIdMap.clear();
         variantIdMap.clear();
         this.dbDir = dbDir;
         imageDir = null;
         imageDirId = null;
         imageFileNames = null;
         m_fileNames = fileNames;
      }

      boolean hasFile(String fileName)
      {
         return m_fileNames.contains(fileName);
      }
   }

   /**
    * The importer is an explicit first parameter, so the CSVTable constants, which have no
    * ARSImporter instance, can hold unbound references to the private instance methods and run
    * them on whichever importer is passed in.
    */
   private interface ImportMethod
   {
      void importFile(ARSImporter importer, ITransaction tx, Context ctx, CSVReader reader) throws IOException, ParseException, InvalidARSDataException, DataStoreException;
   }

   /**
    * This enumeration type provides static information on the CSV files which in turn provide the ARS
    * data imported into the database.
    */
   private enum CSVTable
   {
      /**
       * Declaration order is the import order and is relied on: origin before camera and light,
       * light before lighting, camera, lighting and options before setup, setup before view,
       * variant and article, and variant before variant_dag. The boolean marks tables that may be
       * absent.
       */
      Origin      ("origin.csv"      , false, ARSImporter::importOriginTable),
      Camera      ("camera.csv"      , false, ARSImporter::importCameraTable),
      Light       ("light.csv"       , false, ARSImporter::importLightTable),
      Lighting    ("lighting.csv"    , false, ARSImporter::importLightingTable),
      Options     ("options.csv"     , true , ARSImporter::importOptionsTable),
      Setup       ("setup.csv"       , false, ARSImporter::importSetupTable),
      View        ("view.csv"        , true , ARSImporter::importViewTable),
      Variant     ("variant.csv"     , true , ARSImporter::importVariantTable),
      VariantDAG  ("variant_dag.csv" , true , ARSImporter::importVariantDAGTable),
      Article     ("article.csv"     , false, ARSImporter::importArticleTable);

      private final String m_name;
      private final boolean m_optional;
      private final ImportMethod m_impMethod;

      private CSVTable(String name, boolean optional, ImportMethod impMethod)
      {
         m_name = name;
         m_optional = optional;
         m_impMethod = impMethod;
      }

      /**
       * Returns the name of the file without pathname.
       */
      String getFileName() { return m_name; }

      /**
       * Indicates whether the table is optional (i.e. may be missing for a valid ARS database).
       */
      boolean isOptional() { return m_optional; }

      /**
       * Returns the method which can be invoked to import the table.
       */
      ImportMethod getImportMethod() { return m_impMethod; }

      /**
       * Returns a read-only list of column names.
       */
      List<String> getColumnNames()
      {
         // The column lists are static fields declared after the constants, so they are not yet
         // initialized while the constants are constructed; fetching them through this switch at
         // call time avoids that.
         switch (this) {
         case Origin      : return ORIGIN_COLS;
         case Camera      : return CAMERA_COLS;
         case Light       : return LIGHT_COLS;
         case Lighting    : return LIGHTING_COLS;
         case Options     : return OPTIONS_COLS;
         case Setup       : return SETUP_COLS;
         case View        : return VIEW_COLS;
         case Variant     : return VARIANT_COLS;
         case VariantDAG  : return VARIANT_DAG_COLS;
         case Article     : return ARTICLE_COLS;
         default          : throw new AssertionError(this);
         }
      }

      /**
       * Each list's order is the position order in which the matching import method reads fields,
       * and getColumnName(index) uses it in error messages; for example, LIGHT_COLS position 7 is
       * ambient, read as ambiColor.
       */
      private final static List<String> ORIGIN_COLS       = Immutable.asList("id", "type", "x", "y", "z");
      private final static List<String> CAMERA_COLS       = Immutable.asList("id", "rp_origin", "rp_x", "rp_y", "rp_z", "vp_origin", "vp_cs", "vp_x_az", "vp_y_el", "vp_z_ra", "mode", "zoom");
      private final static List<String> LIGHT_COLS        = Immutable.asList("id", "type", "origin", "cs", "x_az", "y_el", "z_ra", "ambient", "diffuse", "specular", "k_constant", "k_linear", "k_quadratic");
      private final static List<String> LIGHTING_COLS     = Immutable.asList("id", "ambient", "lights");
      private final static List<String> OPTIONS_COLS      = Immutable.asList("id", "defaults", "shadow_map", "reflection_map");
      private final static List<String> SETUP_COLS        = Immutable.asList("id", "camera", "lighting", "options");
      private final static List<String> VIEW_COLS         = Immutable.asList("setup", "view", "camera", "lighting", "options");
      private final static List<String> VARIANT_COLS      = Immutable.asList("id", "setup");
      private final static List<String> VARIANT_DAG_COLS  = Immutable.asList("variant", "order", "key", "value", "successor");
      private final static List<String> ARTICLE_COLS      = Immutable.asList("manufacturer", "series", "article", "variant", "setup");
   }

   // d a t a   m e m b e r s

   private final IApplication m_app;
   /**
    * The store that openOrImportDatabase asks to open the database described by its importer.
    */
   private final IDataStore m_store;
   /**
    * Supplies the packages walked by both passes, and the catalog ID and profile path used for the
    * origin URI.
    */
   private final ICatalogProfile m_catProf;
}
