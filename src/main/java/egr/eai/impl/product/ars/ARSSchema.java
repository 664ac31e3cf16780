/*
 * Binds a datastore Schema to typed column handles for twelve ARS tables, from "origin" through
 * "article". Each nested class looks up its table by name, then each column by name and Java
 * class. It keeps the results in final package-private fields, so code in this package can reach
 * rows through typed Column references instead of repeating string names. The ARSSchema
 * constructor builds one handle object per table, all from the same Schema. Any SchemaException
 * thrown during a lookup propagates out of the constructor, so callers get either a fully resolved
 * ARSSchema or none at all.
 */
package egr.eai.impl.product.ars;

import egr.eai.fw.datastore.Column;
import egr.eai.fw.datastore.Schema;
import egr.eai.fw.datastore.SchemaException;
import egr.eai.fw.datastore.Table;
import egr.epr.ieee754.Binary16;

final class ARSSchema
{
    /**
     * Handles for the "origin" table: an Integer id and three Float columns x, y and z. The Class
     * passed to each getColumn call matches the type parameter of the field it fills, so both must
     * be changed together.
     */
    static final class OriginTable
    {
        final Table                     TBL;
        final Column<Integer>           id_COL;
        final Column<Float>             x_COL;
        final Column<Float>             y_COL;
        final Column<Float>             z_COL;

        /**
         * The constructor is private but ARSSchema can still call it, because an enclosing class
         * may use private members of its nested classes; nothing else in the package can build
         * one.
         */
        private OriginTable(final Schema schema) throws SchemaException
        {
            // The table is resolved first because every column lookup below goes through TBL.
            this.TBL  = schema.getTable("origin");
            this.id_COL = this.TBL.getColumn("id", Integer.class);
            this.x_COL = this.TBL.getColumn("x", Float.class);
            this.y_COL = this.TBL.getColumn("y", Float.class);
            this.z_COL = this.TBL.getColumn("z", Float.class);
        }
    }

    /**
     * Handles for the "camera" table. There are two prefixed groups: rp_ with an origin type and
     * reference plus x, y and z floats, and vp_ with an origin type and reference, a
     * coordinate_system string and three floats named for both an axis and an angle or radius. A
     * mode string and a zoom float follow.
     */
    static final class CameraTable
    {
        final Table                     TBL;
        final Column<Integer>           id_COL;
        /**
         * The origin type is a String and its reference an Integer; the rp_ and vp_ groups each
         * carry this same pair.
         */
        final Column<String>            rp_origin_type_COL;
        final Column<Integer>           rp_origin_ref_COL;
        final Column<Float>             rp_x_COL;
        final Column<Float>             rp_y_COL;
        final Column<Float>             rp_z_COL;
        final Column<String>            vp_origin_type_COL;
        final Column<Integer>           vp_origin_ref_COL;
        final Column<String>            vp_coordinate_system_COL;
        final Column<Float>             vp_x_azimuth_COL;
        final Column<Float>             vp_y_elevation_COL;
        final Column<Float>             vp_z_radius_COL;
        final Column<String>            mode_COL;
        final Column<Float>             zoom_COL;

        private CameraTable(final Schema schema) throws SchemaException
        {
            this.TBL  = schema.getTable("camera");
            this.id_COL = this.TBL.getColumn("id", Integer.class);
            this.rp_origin_type_COL = this.TBL.getColumn("rp_origin_type", String.class);
            this.rp_origin_ref_COL = this.TBL.getColumn("rp_origin_ref", Integer.class);
            this.rp_x_COL = this.TBL.getColumn("rp_x", Float.class);
            this.rp_y_COL = this.TBL.getColumn("rp_y", Float.class);
            this.rp_z_COL = this.TBL.getColumn("rp_z", Float.class);
            this.vp_origin_type_COL = this.TBL.getColumn("vp_origin_type", String.class);
            this.vp_origin_ref_COL = this.TBL.getColumn("vp_origin_ref", Integer.class);
            this.vp_coordinate_system_COL = this.TBL.getColumn("vp_coordinate_system", String.class);
            this.vp_x_azimuth_COL  = this.TBL.getColumn("vp_x_azimuth", Float.class);
            this.vp_y_elevation_COL  = this.TBL.getColumn("vp_y_elevation", Float.class);
            this.vp_z_radius_COL  = this.TBL.getColumn("vp_z_radius", Float.class);
            this.mode_COL  = this.TBL.getColumn("mode", String.class);
            this.zoom_COL  = this.TBL.getColumn("zoom", Float.class);
        }
    }

    /**
     * Handles for the "light" table. It repeats the camera's vp_ layout without a prefix: origin
     * type and reference, coordinate system, and three floats. It adds a type string, three
     * Binary16 array columns (ambient, diffuse, specular) and three Float coefficients named
     * constant, linear and quadratic.
     */
    static final class LightTable
    {
        final Table                     TBL;
        final Column<Integer>           id_COL;
        final Column<String>            type_COL;
        final Column<String>            origin_type_COL;
        final Column<Integer>           origin_ref_COL;
        final Column<String>            coordinate_system_COL;
        final Column<Float>             x_azimuth_COL;
        final Column<Float>             y_elevation_COL;
        final Column<Float>             z_radius_COL;
        /**
         * The column class is Binary16[].class, so each cell holds a whole array of Binary16
         * values rather than one value.
         */
        final Column<Binary16[]>        ambient_COL;
        final Column<Binary16[]>        diffuse_COL;
        final Column<Binary16[]>        specular_COL;
        final Column<Float>             k_constant_COL;
        final Column<Float>             k_linear_COL;
        final Column<Float>             k_quadratic_COL;

        private LightTable(final Schema schema) throws SchemaException
        {
            this.TBL  = schema.getTable("light");
            this.id_COL  = this.TBL.getColumn("id", Integer.class);
            this.type_COL  = this.TBL.getColumn("type", String.class);
            this.origin_type_COL  = this.TBL.getColumn("origin_type", String.class);
            this.origin_ref_COL  = this.TBL.getColumn("origin_ref", Integer.class);
            this.coordinate_system_COL  = this.TBL.getColumn("coordinate_system", String.class);
            this.x_azimuth_COL  = this.TBL.getColumn("x_azimuth", Float.class);
            this.y_elevation_COL  = this.TBL.getColumn("y_elevation", Float.class);
            this.z_radius_COL  = this.TBL.getColumn("z_radius", Float.class);
            this.ambient_COL  = this.TBL.getColumn("ambient", Binary16[].class);
            this.diffuse_COL  = this.TBL.getColumn("diffuse", Binary16[].class);
            this.specular_COL  = this.TBL.getColumn("specular", Binary16[].class);
            this.k_constant_COL  = this.TBL.getColumn("k_constant", Float.class);
            this.k_linear_COL  = this.TBL.getColumn("k_linear", Float.class);
            this.k_quadratic_COL  = this.TBL.getColumn("k_quadratic", Float.class);
        }
    }

    /**
     * Handles for the "lighting" table: only an id and one ambient Binary16 array column, with no
     * columns naming individual lights.
     */
    static final class LightingTable
    {
        final Table                     TBL;
        final Column<Integer>           id_COL;
        final Column<Binary16[]>        ambient_COL;

        LightingTable(final Schema schema) throws SchemaException
        {
            this.TBL  = schema.getTable("lighting");
            this.id_COL  = this.TBL.getColumn("id", Integer.class);
            this.ambient_COL  = this.TBL.getColumn("ambient", Binary16[].class);
        }
    }

    /**
     * Handles for the "light_set" table. Unlike most tables here it has no id column; its rows
     * carry only two Integer columns named after the lighting and light tables.
     */
    static final class LightSetTable
    {
        final Table                     TBL;
        final Column<Integer>           lighting_COL;
        final Column<Integer>           light_COL;

        LightSetTable(final Schema schema) throws SchemaException
        {
            this.TBL  = schema.getTable("light_set");
            this.lighting_COL  = this.TBL.getColumn("lighting", Integer.class);
            this.light_COL  = this.TBL.getColumn("light", Integer.class);
        }
    }

    /**
     * Handles for the "directory" table: an Integer id and a String path.
     */
    static final class DirectoryTable
    {
        final Table                     TBL;
        final Column<Integer>           id_COL;
        final Column<String>            path_COL;

        DirectoryTable(final Schema schema) throws SchemaException
        {
            this.TBL  = schema.getTable("directory");
            this.id_COL  = this.TBL.getColumn("id", Integer.class);
            this.path_COL  = this.TBL.getColumn("path", String.class);
        }
    }

    /**
     * Handles for the "options" table. defaults and map_dir are Integers, the latter named like
     * the directory table, while shadow_map and reflection_map are Strings.
     */
    static final class OptionsTable
    {
        final Table                     TBL;
        final Column<Integer>           id_COL;
        final Column<Integer>           defaults_COL;
        final Column<Integer>           map_dir_COL;
        final Column<String>            shadow_map_COL;
        final Column<String>            reflection_map_COL;

        OptionsTable(final Schema schema) throws SchemaException
        {
            this.TBL  = schema.getTable("options");
            this.id_COL  = this.TBL.getColumn("id", Integer.class);
            this.defaults_COL  = this.TBL.getColumn("defaults", Integer.class);
            this.map_dir_COL  = this.TBL.getColumn("map_dir", Integer.class);
            this.shadow_map_COL  = this.TBL.getColumn("shadow_map", String.class);
            this.reflection_map_COL  = this.TBL.getColumn("reflection_map", String.class);
        }
    }

    /**
     * Handles for the "setup" table: an id plus three Integer columns whose names match the
     * camera, lighting and options tables.
     */
    static final class SetupTable
    {
        final Table                     TBL;
        final Column<Integer>           id_COL;
        final Column<Integer>           camera_COL;
        final Column<Integer>           lighting_COL;
        final Column<Integer>           options_COL;

        SetupTable(final Schema schema) throws SchemaException
        {
            this.TBL  = schema.getTable("setup");
            this.id_COL  = this.TBL.getColumn("id", Integer.class);
            this.camera_COL  = this.TBL.getColumn("camera", Integer.class);
            this.lighting_COL  = this.TBL.getColumn("lighting", Integer.class);
            this.options_COL  = this.TBL.getColumn("options", Integer.class);
        }
    }

    /**
     * Handles for the "view" table. It has no id of its own; it carries a setup Integer, a view
     * String and the same three camera, lighting and options Integers as the setup table.
     */
    static final class ViewTable
    {
        final Table                     TBL;
        final Column<Integer>           setup_COL;
        final Column<String>            view_COL;
        final Column<Integer>           camera_COL;
        final Column<Integer>           lighting_COL;
        final Column<Integer>           options_COL;

        ViewTable(final Schema schema) throws SchemaException
        {
            this.TBL  = schema.getTable("view");
            this.setup_COL  = this.TBL.getColumn("setup", Integer.class);
            this.view_COL  = this.TBL.getColumn("view", String.class);
            this.camera_COL  = this.TBL.getColumn("camera", Integer.class);
            this.lighting_COL  = this.TBL.getColumn("lighting", Integer.class);
            this.options_COL  = this.TBL.getColumn("options", Integer.class);
        }
    }

    /**
     * Handles for the "variant" table: an Integer id and an Integer setup column.
     */
    static final class VariantTable
    {
        final Table                     TBL;
        final Column<Integer>           id_COL;
        final Column<Integer>           setup_COL;

        VariantTable(final Schema schema) throws SchemaException
        {
            this.TBL  = schema.getTable("variant");
            this.id_COL  = this.TBL.getColumn("id", Integer.class);
            this.setup_COL  = this.TBL.getColumn("setup", Integer.class);
        }
    }

    /**
     * Handles for the "variant_dag" table. variant, order and successor are Integers, while key
     * and value are Strings; there is no id column.
     */
    static final class VariantDAGTable
    {
        final Table                     TBL;
        final Column<Integer>           variant_COL;
        final Column<Integer>           order_COL;
        final Column<String>            key_COL;
        final Column<String>            value_COL;
        final Column<Integer>           successor_COL;


        VariantDAGTable(final Schema schema) throws SchemaException
        {
            this.TBL  = schema.getTable("variant_dag");
            this.variant_COL  = this.TBL.getColumn("variant", Integer.class);
            this.order_COL  = this.TBL.getColumn("order", Integer.class);
            this.key_COL  = this.TBL.getColumn("key", String.class);
            this.value_COL  = this.TBL.getColumn("value", String.class);
            this.successor_COL  = this.TBL.getColumn("successor", Integer.class);
        }
    }

    /**
     * Handles for the "article" table: three String columns (manufacturer, series, article) and
     * two Integers (variant, setup), with no id column.
     */
    static final class ArticleTable
    {
        final Table                     TBL;
        final Column<String>            manufacturer_COL;
        final Column<String>            series_COL;
        final Column<String>            article_COL;
        final Column<Integer>           variant_COL;
        final Column<Integer>           setup_COL;

        ArticleTable(final Schema schema) throws SchemaException
        {
            this.TBL  = schema.getTable("article");
            this.manufacturer_COL  = this.TBL.getColumn("manufacturer", String.class);
            this.series_COL  = this.TBL.getColumn("series", String.class);
            this.article_COL  = this.TBL.getColumn("article", String.class);
            this.variant_COL  = this.TBL.getColumn("variant", Integer.class);
            this.setup_COL  = this.TBL.getColumn("setup", Integer.class);
        }
    }

    /**
     * There is one handle object per table, each final and assigned exactly once in the
     * constructor, so an ARSSchema never changes which handles it exposes.
     */
    final OriginTable           origin;
    final CameraTable           camera;
    final LightTable            light;
    final LightingTable         lighting;
    final LightSetTable         lightSet;
    final DirectoryTable        directory;
    final OptionsTable          options;
    final SetupTable            setup;
    final ViewTable             view;
    final VariantTable          variant;
    final VariantDAGTable       variantDAG;
    final ArticleTable          article;

    /**
     * The tables are resolved in field order. The first lookup that throws stops construction, so
     * the tables after it are never looked up.
     */
    ARSSchema(final Schema schema) throws SchemaException
    {
        this.origin = new OriginTable(schema);
        this.camera = new CameraTable(schema);
        this.light = new LightTable(schema);
        this.lighting = new LightingTable(schema);
        this.lightSet = new LightSetTable(schema);
        this.directory = new DirectoryTable(schema);
        this.options   = new OptionsTable(schema);
        this.setup     = new SetupTable(schema);
        this.view      = new ViewTable(schema);
        this.variant   = new VariantTable(schema);
        this.variantDAG = new VariantDAGTable(schema);
        this.article   = new ArticleTable(schema);
    }
}
