/*
 * Resolves an article's rendering setup (camera, lighting and options) from an imported ARS
 * database. lookup opens one transaction and first maps manufacturer, series and article number to
 * a setup ID. It then walks the variant DAG using key/value pairs parsed from the variant code,
 * and that walk may replace the setup ID. lookupSetup reads the setup row and lets a matching view
 * row override its camera, lighting and options IDs. Each part is built by its own lookup method,
 * which reads origins, light sources and chained option defaults from further tables. Data errors
 * are logged and turn into a null result.
 */
package egr.eai.impl.product.ars;

import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.fw.datastore.Column;
import egr.eai.fw.datastore.DataStoreException;
import egr.eai.fw.datastore.FieldSet;
import egr.eai.fw.datastore.IDatabase;
import egr.eai.fw.datastore.IResultSet;
import egr.eai.fw.datastore.ITransaction;
import egr.eai.fw.datastore.SchemaException;
import egr.eai.product.ars.Camera;
import egr.eai.product.ars.CartesianCoordinates;
import egr.eai.product.ars.CoordinateSystem;
import egr.eai.product.ars.Coordinates;
import egr.eai.product.ars.LightSource;
import egr.eai.product.ars.Lighting;
import egr.eai.product.ars.Options;
import egr.eai.product.ars.Origin;
import egr.eai.product.ars.ProjectionMode;
import egr.eai.product.ars.ReferencePoint;
import egr.eai.product.ars.RenderingSetup;
import egr.eai.product.ars.Viewpoint;
import egr.eai.types.Color;
import egr.eai.util.Logger;
import egr.epr.ieee754.Binary16;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.Strings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

final class ARSDatabase
{
  /**
   * Schema text read once during class initialisation by getSchema.
   */
  static final String SCHEMA = getSchema();

  private final IApplication   m_app;
  /**
   * The constructor leaves m_db and m_schema either both null or both set. The private lookups use
   * m_schema without a null check, which holds because lookup returns early when m_db is null.
   */
  private final IDatabase      m_db;
  private final ARSSchema      m_schema;


  /**
   * A null database, or one whose schema ARSSchema rejects, yields an instance whose lookup always
   * returns null.
   */
  ARSDatabase(IApplication app, IDatabase db)
  {
    assert app!=null;
    m_app = app;
    ARSSchema schema;
    if (db==null)
      schema = null;
    else
      try
      {
        schema = new ARSSchema(db.getSchema());
      }
      catch (SchemaException e)
      {
        // The schema failure is only logged at debug level. Clearing db below makes lookup return
        // null instead of querying tables through a null schema.
        log().debug(e);
        schema = null;
        db = null;
      }
    m_db = db;
    m_schema = schema;
  }


  void close()
  {
    IDatabase db = m_db;
    if (db!=null)
      db.close();
  }


  /**
   * Returns null when there is no database, when no article row matches, or when a read fails or
   * the data is inconsistent. The failure cases are logged with all five keys and the database
   * origin. All reads share one transaction, which try-with-resources closes on every path.
   */
  RenderingSetup lookup(
    String manufacturer, String series, String articleNo, String variant, String cameraSetup)
  {
    IDatabase db = m_db;
    if (db==null)
      return null;
    try (ITransaction tx = db.beginTransaction())
    {
      Integer setupId = lookupSetupId(tx, manufacturer, series, articleNo, variant);
      // A null setup ID means the article has no setup; this is not treated as an error.
      return setupId!=null ? lookupSetup(tx, setupId, cameraSetup) : null;
    }
    catch (DataStoreException | InvalidARSDataException e)
    {
      log().err(
        e, "failed to lookup %s/%s/%s/%s/%s in %s",
        manufacturer, series, articleNo, variant, cameraSetup, db.getOrigin());
      return null;
    }
  }


  private ILogger log()
  {
    return Logger.get(m_app, LOG_FACILITY.get());
  }


  private RenderingSetup lookupSetup(ITransaction tx, Integer setupId, String cameraSetup)
    throws DataStoreException, InvalidARSDataException
  {
    //
    // read 'setup table entry
    //

    ARSSchema.SetupTable setup = m_schema.setup;
    // These IDs from the setup row act as defaults. Any of them may be null, and the matching part
    // of the result is then null.
    Integer cameraId, lightingId, optionsId;
    try (IResultSet rs = tx.lookup(setup.TBL, setup.id_COL, setupId))
    {
      if (!rs.next())
        throw new InvalidARSDataException(
          "setup %d not found in 'setup' table of %s", setupId, m_db.getOrigin());
      cameraId = rs.getValue(setup.camera_COL);
      lightingId = rs.getValue(setup.lighting_COL);
      optionsId = rs.getValue(setup.options_COL);
    }

    //
    // view.csv
    //

    if (!cameraSetup.isEmpty())
    {
      // An empty camera setup name skips the view table. A view row matching both the setup ID and
      // the view name overrides only the IDs whose columns are non-null. For example, a view row
      // that sets only lighting keeps the setup's camera and options.
      ARSSchema.ViewTable view = m_schema.view;
      FieldSet row = new FieldSet(2);
      row.put(view.setup_COL, setupId);
      row.put(view.view_COL, cameraSetup);
      try (IResultSet rs = tx.lookup(view.TBL, row))
      {
        if (rs.next())
        {
          cameraId = getValue(rs, view.camera_COL, cameraId);
          lightingId = getValue(rs, view.lighting_COL, lightingId);
          optionsId = getValue(rs, view.options_COL, optionsId);
        }
      }
    }

    //
    // assemble rendering setup
    //

    Camera camera = lookupCamera(tx, cameraId);
    Lighting lighting = lookupLighting(tx, lightingId);
    Options options = lookupOptions(tx, optionsId);
    return new RenderingSetup(camera, lighting, options);
  }


  private Integer lookupSetupId(
    ITransaction tx, String manufacturer, String series, String articleNo, String variant)
    throws DataStoreException, InvalidARSDataException
  {
    //
    // article.csv
    //

    ARSSchema.ArticleTable article = m_schema.article;
    // The exact article row is tried first. If there is none, a row with an empty article number
    // for the same manufacturer and series is used as the fallback. Only the first row of each
    // lookup is read.
    FieldSet row = new FieldSet(3);
    row.put(article.manufacturer_COL, manufacturer);
    row.put(article.series_COL, series);
    row.put(article.article_COL, articleNo);
    boolean found = false;
    Integer variantId = null, setupId = null;
    try (IResultSet rs = tx.lookup(article.TBL, row))
    {
      if (rs.next())
      {
        found = true;
        variantId = rs.getValue(article.variant_COL);
        setupId = rs.getValue(article.setup_COL);
      }
    }
    if (!found)
    {
      // The same FieldSet is reused, with only the article column replaced.
      row.put(article.article_COL, "");
      try (IResultSet rs = tx.lookup(article.TBL, row))
      {
        if (rs.next())
        {
          found = true;
          variantId = rs.getValue(article.variant_COL);
          setupId = rs.getValue(article.setup_COL);
        }
      }
      // A found row with a null variant ID returns its own setup ID directly, and that ID may
      // itself be null.
      if (!found)
        return null;
    }

    //
    // variant.csv + variant_dag.csv
    //

    if (variantId!=null)
    {
      // Variant codes that are not in key/value form give an empty map. No DAG edge can then
      // match, so only the start variant's setup ID can apply.
      Map<String, String> cfg = parseVariantCode(variant);
      setupId = lookupVariant(tx, cfg, variantId, setupId);
    }

    return setupId;
  }


  private Integer lookupVariant(
    ITransaction tx, Map<String, String> cfg, Integer variantId, Integer setupId)
    throws DataStoreException, InvalidARSDataException
  {
    //
    // follow variant_DAG edgess from start node to end node and exit immediately if no more
    // transitions exist
    //

    ARSSchema.VariantTable variant = m_schema.variant;
    ARSSchema.VariantDAGTable vDAG = m_schema.variantDAG;
    // Each visited variant row with a non-null setup replaces the current setup ID, so the last
    // such node on the path wins. For example, with start setup 7, variant 10 with a null setup
    // and successor 11 with setup 9, the result is 9. The set keeps the visit order for the cycle
    // message.
    LinkedHashSet<Integer> variantIds = new LinkedHashSet<>();
    variantIds.add(variantId);
    for (;;)
    {
      // get setup ID which the navigation takes us to, if no 'variant' transition defined
      try (IResultSet rs = tx.lookup(variant.TBL, variant.id_COL, variantId))
      {
        if (!rs.next())
          throw new InvalidARSDataException(
            "variant %d not found in 'variant' table of %s", variantId, m_db.getOrigin());
        setupId = getValue(rs, variant.setup_COL, setupId);
      }

      // find applicable transition
      int applicableOrder = -1;
      Integer applicableVariant = null;
      try (IResultSet rs = tx.lookup(vDAG.TBL, vDAG.variant_COL, variantId))
      {
        while (rs.next())
        {
          // we only need to explore edges that have a lower order than the best so far
          int order = rs.getValue(vDAG.order_COL);
          // applicableOrder starts at -1, which compareUnsigned treats as the largest unsigned
          // value, so the first non-negative order always qualifies. After that, only a matching
          // edge with a strictly lower order replaces the choice. The lowest order therefore wins,
          // and a tie keeps the first row read. Example with orders 5, 2, 2 that all match: 5 is
          // taken, then the first 2, and the second 2 is ignored.
          if (Integer.compareUnsigned(order, applicableOrder)<0)
          {
            // find value of required transition key provided by the caller
            String key = rs.getValue(vDAG.key_COL),
              value = cfg.get(key);

            // check if caller's value matches transition's required value
            if (value!=null && value.equals(rs.getValue(vDAG.value_COL)))
            {
              // the current transition is applicable and has higher priority than the
              // best variant_DAG edge found so far; record its order and follow the end
              // node variant
              applicableOrder = order;
              applicableVariant = rs.getValue(vDAG.successor_COL);
            }
          }
        }
      }
      // When no edge matches, the walk ends with the setup ID collected so far.
      if (applicableVariant==null)
        return setupId;

      // check variant ID against the already visited variants to prevent us from running into
      // an endless lookup loop
      if (!variantIds.add(applicableVariant))
      {
        // Lists the visited IDs in visit order, separated by spaces; the repeated ID is not
        // appended a second time.
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Integer id : variantIds)
        {
          if (first)
            first = false;
          else
            sb.append(' ');
          sb.append(id);
        }
        String visitedVariantIds = sb.toString();
        throw new InvalidARSDataException(
          "cycle detected in 'variant_dag' table of %s; variant IDs are %s",
          m_db.getOrigin(), visitedVariantIds);
      }

      // follow 'variant' edge
      variantId = applicableVariant;
    }
  }


  private Camera lookupCamera(ITransaction tx, Integer cameraId)
    throws DataStoreException, InvalidARSDataException
  {
    if (cameraId==null)
      return null;

    // read 'camera' table entry
    ARSSchema.CameraTable camera = m_schema.camera;
    // This result set stays open while lookupOrigin reads the origin type and reference columns
    // from it and queries the origin table.
    try (IResultSet rs = tx.lookup(camera.TBL, camera.id_COL, cameraId))
    {
      if (!rs.next())
        throw new InvalidARSDataException(
          "camera setup %d not found in 'camera' table of %s", cameraId, m_db.getOrigin());

      // read reference point data
      float rpX = rs.getValue(camera.rp_x_COL);
      float rpY = rs.getValue(camera.rp_y_COL);
      float rpZ = rs.getValue(camera.rp_z_COL);

      // read viewpoint data
      String csDescr = rs.getValue(camera.vp_coordinate_system_COL);
      float vpX = rs.getValue(camera.vp_x_azimuth_COL);
      float vpY = rs.getValue(camera.vp_y_elevation_COL);
      float vpZ = rs.getValue(camera.vp_z_radius_COL);

      // other
      String mode = rs.getValue(camera.mode_COL);
      float zoom = rs.getValue(camera.zoom_COL);

      //
      // create camera setup object
      //

      CoordinateSystem cs;
      ProjectionMode pm;
      Origin rpOrigin, vpOrigin;
      // An IllegalArgumentException from the name parsers or from lookupOrigin is rethrown as
      // InvalidARSDataException with the camera ID, so lookup logs it rather than letting it
      // escape.
      try
      {
        rpOrigin = lookupOrigin(tx, rs, camera.rp_origin_type_COL, camera.rp_origin_ref_COL);
        vpOrigin = lookupOrigin(tx, rs, camera.vp_origin_type_COL, camera.vp_origin_ref_COL);
        cs = CoordinateSystem.parseDbName(csDescr);
        pm = ProjectionMode.parseDbName(mode);
      }
      catch (IllegalArgumentException e)
      {
        throw new InvalidARSDataException(
          "camera setup %d: %s", rs.getValue(camera.id_COL), e.getMessage());
      }

      CartesianCoordinates rpCartesian = new CartesianCoordinates(rpX, rpY, rpZ);
      ReferencePoint rp = new ReferencePoint(rpOrigin, rpCartesian);

      // The three viewpoint values are passed in column order, and cs decides how
      // Coordinates.newInstance reads them.
      Coordinates vpCoordinates = Coordinates.newInstance(cs, vpX, vpY, vpZ);
      Viewpoint vp = new Viewpoint(vpOrigin, vpCoordinates);

      return new Camera(rp, vp, pm, zoom);
    }
  }


  private Lighting lookupLighting(ITransaction tx, Integer lightingId)
    throws DataStoreException, InvalidARSDataException
  {
    // read 'lightiing' table entry
    if (lightingId==null)
      return null;
    // The lighting row supplies only the ambient values. Light sources come from the light set
    // rows with the same lighting ID, so a lighting with no such rows gets an empty list.
    ARSSchema.LightingTable lighting = m_schema.lighting;
    Binary16[] ambient;
    try (IResultSet rs = tx.lookup(lighting.TBL, lighting.id_COL, lightingId))
    {
      if (!rs.next())
        throw new InvalidARSDataException(
          "lighting %d not found in 'lighting' table of %s", lightingId, m_db.getOrigin());
      ambient = rs.getValue(lighting.ambient_COL);
    }

    // read 'light' table entries
    ImmutableList<LightSource> lightSources = lookupLightSources(tx, lightingId);

    // create lighting object
    return new Lighting(ambient, lightSources);
  }


  private ImmutableList<LightSource> lookupLightSources(ITransaction tx, Integer lightingId)
    throws DataStoreException, InvalidARSDataException
  {
    ARSSchema.LightSetTable ls = m_schema.lightSet;
    // The array starts with 4 slots and doubles when full (4, 8, 16, and so on). size counts the
    // used slots, and only that prefix is passed to Immutable.wrap. Sources keep the result set's
    // order.
    LightSource[] lightSources = new LightSource[4];
    int size = 0;
    try (IResultSet rs = tx.lookup(ls.TBL, ls.lighting_COL, lightingId))
    {
      while (rs.next())
      {
        // A light set row that points at a missing light raises InvalidARSDataException and aborts
        // the whole lookup.
        LightSource lightSource = lookupLight(tx, rs.getValue(ls.light_COL));
        if (lightSources.length==size)
          lightSources = Arrays.copyOf(lightSources, size+size);
        lightSources[size++] = lightSource;
      }
    }
    return Immutable.wrap(lightSources, size);
  }


  private LightSource lookupLight(ITransaction tx, Integer lightId)
    throws DataStoreException, InvalidARSDataException
  {
    // read 'light' table entry
    ARSSchema.LightTable light = m_schema.light;
    try (IResultSet rs = tx.lookup(light.TBL, light.id_COL, lightId))
    {
      if (!rs.next())
        throw new InvalidARSDataException(
          "light %d not found in 'light' table of %s", lightId, m_db.getOrigin());
      LightSource.Type type;
      Origin origin;
      CoordinateSystem cs;
      // Uses the same wrapping as lookupCamera: parser or origin failures are reported with the
      // light ID.
      try
      {
        type = LightSource.Type.parseDbName(rs.getValue(light.type_COL));
        origin = lookupOrigin(tx, rs, light.origin_type_COL, light.origin_ref_COL);
        cs = CoordinateSystem.parseDbName(rs.getValue(light.coordinate_system_COL));
      }
      catch (IllegalArgumentException e)
      {
        throw new InvalidARSDataException(
          "light %d: %s", rs.getValue(light.id_COL), e.getMessage());
      }
      Coordinates coordinates = Coordinates.newInstance(
        cs, rs.getValue(light.x_azimuth_COL),
        rs.getValue(light.y_elevation_COL), rs.getValue(light.z_radius_COL));
      Color ambient = Color.fromRGB(rs.getValue(light.ambient_COL));
      Color diffuse = Color.fromRGB(rs.getValue(light.diffuse_COL));
      Color specular = Color.fromRGB(rs.getValue(light.specular_COL));
      float kConstant = rs.getValue(light.k_constant_COL);
      float kLinear = rs.getValue(light.k_linear_COL);
      float kQuadratic = rs.getValue(light.k_quadratic_COL);
      return new LightSource(
        type, origin, coordinates, ambient, diffuse, specular, kConstant, kLinear, kQuadratic);
    }
  }


  private Origin lookupOrigin(
    ITransaction tx, IResultSet rs, Column<String> originTypeCol, Column<Integer> originRefCol)
    throws DataStoreException, IllegalArgumentException, InvalidARSDataException
  {
    float x0, y0, z0;
    // The origin type is parsed even when there is no reference. An unknown name throws
    // IllegalArgumentException, which the callers wrap.
    Origin.Type originType = Origin.Type.parseDbName(rs.getValue(originTypeCol));
    Integer originRefId = rs.getValue(originRefCol);
    // A null reference places the origin at 0,0,0. Otherwise the coordinates come from the origin
    // table, and a dangling reference raises InvalidARSDataException.
    if (originRefId==null)
    {
      x0 = y0 = z0 = 0;
    }
    else
    {
      ARSSchema.OriginTable origin = m_schema.origin;
      // rs1 is a separate result set, so the caller's current row in rs stays readable.
      try (IResultSet rs1 = tx.lookup(origin.TBL, origin.id_COL, originRefId))
      {
        if (!rs1.next())
          throw new InvalidARSDataException(
              "origin %d not found in 'origin' table of %s", originRefId, m_db.getOrigin());
        x0 = rs1.getValue(origin.x_COL);
        y0 = rs1.getValue(origin.y_COL);
        z0 = rs1.getValue(origin.z_COL);
      }
    }
    return new Origin(originType, x0, y0, z0);
  }


  private Options lookupOptions(ITransaction tx, Integer defaultsId)
    throws DataStoreException, InvalidARSDataException
  {
    if (defaultsId==null)
      return null;
    ARSSchema.OptionsTable options = m_schema.options;
    // Options rows form a chain through their defaults column, which is followed from the given ID
    // until it is null or the row is missing. Because of putIfAbsent, the first row in the chain
    // that sets a map wins. Example: row 3 sets a shadow map and defaults to row 1, which sets
    // shadow and reflection maps. The result has row 3's shadow map and row 1's reflection map.
    IdentityHashMap<Options.Key<?>, Object> params = new IdentityHashMap<>();
    LinkedHashSet<Integer> visitedIds = new LinkedHashSet<>();
    while (defaultsId!=null)
    {
      // Seeing an ID again means the defaults chain loops back on itself.
      if (!visitedIds.add(defaultsId))
        throw new InvalidARSDataException(
          "cycle detected in 'options' table of %s; options IDs are %s",
          m_db.getOrigin(), visitedIds);
      try (IResultSet rs = tx.lookup(options.TBL, options.id_COL, defaultsId))
      {
        // A missing options row ends the chain quietly instead of raising an error, keeping
        // whatever was collected so far.
        if (!rs.next())
        {
          defaultsId = null;
          continue;
        }

        Integer dirId = rs.getValue(options.map_dir_COL);
        // Map names are used only when the row names a directory. Without one, this row's map
        // columns are ignored, but its defaults link is still followed.
        if (dirId!=null)
        {
          Path dir = lookupDirectory(tx, dirId);
          String mapName;
          if ((mapName = rs.getValue(options.shadow_map_COL))!=null)
            params.putIfAbsent(Options.SHADOW_MAP, dir.resolve(mapName));
          if ((mapName = rs.getValue(options.reflection_map_COL))!=null)
            params.putIfAbsent(Options.REFLECTION_MAP, dir.resolve(mapName));
        }

        defaultsId = rs.getValue(options.defaults_COL);
      }
    }

    return new Options(params);
  }


  private Path lookupDirectory(ITransaction tx, Integer dirId)
    throws DataStoreException, InvalidARSDataException
  {
    ARSSchema.DirectoryTable dirTbl = m_schema.directory;
    try (IResultSet rs = tx.lookup(dirTbl.TBL, dirTbl.id_COL, dirId))
    {
      if (!rs.next())
        throw new InvalidARSDataException(
          "directory %d not found in 'directory' table of %s", dirId, m_db.getOrigin());
      String path = rs.getValue(dirTbl.path_COL);
      Path dir;
      // Paths.get rejects malformed strings with InvalidPathException, which is turned into
      // InvalidARSDataException. A well-formed relative path is rejected as well, so every map
      // path that lookupOptions builds is absolute.
      try
      {
        dir = Paths.get(path);
        if (!dir.isAbsolute())
          throw new InvalidARSDataException(
            "directory '%s' found in 'directory' table of %s is not absolute",
            dir, m_db.getOrigin());
      }
      catch (InvalidPathException e)
      {
        throw new InvalidARSDataException(
          "invalid directory '%s' found in 'directory' table of %s", path, m_db.getOrigin());
      }
      return dir;
    }
  }


  /**
   * Reads the "ars.schema" resource next to this class as UTF-8, line by line. Each line,
   * including the last, ends with '\n' in the result, whatever line endings the resource uses. An
   * IOException becomes an AssertionError, which makes class initialisation fail because SCHEMA is
   * set from here.
   */
  private static String getSchema()
  {
    try (InputStream is = ARSDatabase.class.getResourceAsStream("ars.schema"))
    {
      InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8);
      BufferedReader br = new BufferedReader(isr);
      StringBuilder sb = new StringBuilder();
      for (String schLine; (schLine = br.readLine())!=null; )
        sb.append(schLine).append('\n');
      return sb.toString();
    }
    catch (IOException e)
    {
      throw new AssertionError(e); // cannot happen
    }
  }


  /**
   * Each element keeps everything before its first '=' as the key and everything after it as the
   * value; elements without '=' are skipped. Example: "P.K=V;Q.L=W" gives P.K to V and Q.L to W. A
   * later duplicate key overwrites an earlier one.
   */
  private static Map<String, String> parseVariantCode(String code)
  {
    if (!looksLikeKeyValueCode(code))
      return Collections.emptyMap();
    HashMap<String, String> cfg = new HashMap<>();
    for (String codeElem : Strings.gSplit(code, ';', true))
    {
      final int eqPos = codeElem.indexOf('=');
      if (eqPos!=-1)
      {
        String key = codeElem.substring(0, eqPos),
          value = codeElem.substring(eqPos+1);
        cfg.put(key, value);
      }
    }
    return cfg;
  }


  /**
   * Scans for the separators '.', '=' and ';' and requires them in the repeating order . = ;
   * starting with '.'. Any separator out of that order returns false. For example, "P.K=V;Q.L=W"
   * (. = ; . =) passes. "P.K=V;" ends expecting '.' and fails, as does a code with no separators.
   */
  private static boolean looksLikeKeyValueCode(String code)
  {
    int expectedSeparator='.';
    // i++ moves past the separator just matched, so the search resumes after it; a negative result
    // ends the loop.
    for (int i=0; (i=Strings.gFindFirstOf(code, i, ".=;"))>=0; i++)
    {
      if (code.charAt(i)!=expectedSeparator)
        return false;
      if (expectedSeparator=='.')
        expectedSeparator = '=';
      else if (expectedSeparator=='=')
        expectedSeparator = ';';
      else if (expectedSeparator==';')
        expectedSeparator = '.';
    }
    return expectedSeparator==';'; // last separator must be ';'
  }


  /**
   * A null column value falls back to the given default, which lets a later row override only some
   * of the IDs.
   */
  private static <T> T getValue(IResultSet rs, Column<T> col, T defaultValue)
    throws DataStoreException
  {
    T value = rs.getValue(col);
    return value!=null ? value : defaultValue;
  }


}
