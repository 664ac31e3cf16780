/*
 * Binds the catalog's datastore schema to typed handles: the constructor looks up each named table
 * in the given Schema and, through one small holder class per table, fetches each of its columns
 * by name together with the Java type the holder exposes it as. All lookups run eagerly in the
 * constructor, so a SchemaException from any table or column ends construction and no partly bound
 * CatalogSchema is ever returned. The five String-to-Short mapping tables are also gathered into
 * an unmodifiable map keyed by table name, so callers can reach a mapping table either through its
 * field or by name. Every handle field is final.
 */
package egr.eai.impl.product.catalog.oas;

import egr.eai.fw.datastore.Column;
import egr.eai.fw.datastore.Schema;
import egr.eai.fw.datastore.SchemaException;
import egr.eai.fw.datastore.Table;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

final class CatalogSchema {

    /**
     * The five mapping tables share one holder class and differ only in the table name passed in;
     * these same objects are later placed in maps.
     */
    final CatalogSchema.MappingTable language_map;
    final CatalogSchema.MappingTable package_map;
    final CatalogSchema.MappingTable text_purpose_map;
    final CatalogSchema.MappingTable image_purpose_map;
    final CatalogSchema.MappingTable resource_type_map;

    final CatalogSchema.TextTable text;
    final CatalogSchema.ImageTable image;
    final CatalogSchema.ResourceTable resource;

    final CatalogSchema.CatalogItemsTable catalog_items;
    final CatalogSchema.ArticleTable article;
    final CatalogSchema.MethodCallTable method_call;
    final CatalogSchema.MetaPlanningTable meta_planning;

    final CatalogSchema.StructureNodesTable structure_nodes;
    final CatalogSchema.ViewTable view;
    final CatalogSchema.RootNodesTable root_nodes;

    final CatalogSchema.DescriptorTable descriptor;
    final CatalogSchema.SynonymTable synonym;
    final CatalogSchema.TagTable tag;
    final CatalogSchema.CategoryTable category;

    /**
     * Name-keyed view of the five mapping-table fields above, holding the same objects rather than
     * separate lookups.
     */
    final Map<String, CatalogSchema.MappingTable> maps;

    /**
     * Tables are bound in the order written, so the first table or column that cannot be bound
     * decides which SchemaException the caller sees, and the lookups after it do not run.
     */
    CatalogSchema(Schema schema) throws SchemaException {
        language_map = new CatalogSchema.MappingTable(schema, "language_map");
        package_map = new CatalogSchema.MappingTable(schema, "package_map");
        text_purpose_map = new CatalogSchema.MappingTable(schema, "text_purpose_map");
        image_purpose_map = new CatalogSchema.MappingTable(schema, "image_purpose_map");
        resource_type_map = new CatalogSchema.MappingTable(schema, "resource_type_map");
        text = new CatalogSchema.TextTable(schema);
        image = new CatalogSchema.ImageTable(schema);
        resource = new CatalogSchema.ResourceTable(schema);
        catalog_items = new CatalogSchema.CatalogItemsTable(schema);
        article = new CatalogSchema.ArticleTable(schema);
        method_call = new CatalogSchema.MethodCallTable(schema);
        meta_planning = new CatalogSchema.MetaPlanningTable(schema);
        structure_nodes = new CatalogSchema.StructureNodesTable(schema);
        view = new CatalogSchema.ViewTable(schema);
        root_nodes = new CatalogSchema.RootNodesTable(schema);
        descriptor = new CatalogSchema.DescriptorTable(schema);
        synonym = new CatalogSchema.SynonymTable(schema);
        tag = new CatalogSchema.TagTable(schema);
        category = new CatalogSchema.CategoryTable(schema);
        // Must follow the five mapping-table assignments because it reads their TBL fields; Java's
        // definite-assignment rule for final fields keeps this line from being moved above them.
        maps = makeMappingTableMap(language_map, package_map, text_purpose_map, image_purpose_map,
            resource_type_map);
    }

    /**
     * Keys each table by the name its Table object reports, not by the string given to the
     * MappingTable constructor. If two tables reported the same name, the later put would replace
     * the earlier one. The result is an unmodifiable wrapper, so any put through maps throws
     * UnsupportedOperationException. With HashMap's default load factor, an initial capacity of 5
     * rounds up to 8 with a threshold of 6, so the five entries fit without a resize.
     */
    private static Map<String, CatalogSchema.MappingTable> makeMappingTableMap(
            CatalogSchema.MappingTable... tables) {

        HashMap<String, CatalogSchema.MappingTable> map = new HashMap<>(tables.length);

        for (CatalogSchema.MappingTable table : tables) {
            map.put(table.TBL.getName(), table);
        }

        return Collections.unmodifiableMap(map);
    }

    /**
     * Holder for a two-column lookup table pairing a String key with a Short value; one class
     * serves all five mapping tables, the table name coming from the caller.
     */
    static final class MappingTable {
        final Table TBL;
        final Column<String> key_COL;
        final Column<Short> value_COL;
        /**
         * RECORD_SIZE equals the number of columns this holder binds, here key and value; every
         * holder in this class keeps that rule, so a column added to a holder needs its
         * RECORD_SIZE raised to match.
         */
        final int RECORD_SIZE = 2;

        MappingTable(Schema schema, String tableName) throws SchemaException {
            // TBL is assigned first because each column below is fetched from it.
            TBL = schema.getTable(tableName);
            key_COL = TBL.getColumn("key", String.class);
            value_COL = TBL.getColumn("value", Short.class);
        }
    }

    /**
     * Holder for the "text" table: an Integer id, Short purpose and language columns, and the
     * String text itself, four columns in all.
     */
    static final class TextTable {
        final Table TBL;
        final Column<Integer> id_COL;
        final Column<Short> purpose_COL;
        final Column<Short> language_COL;
        final Column<String> text_COL;
        final int RECORD_SIZE = 4;

        TextTable(Schema schema) throws SchemaException {
            TBL = schema.getTable("text");
            id_COL = TBL.getColumn("id", Integer.class);
            purpose_COL = TBL.getColumn("purpose", Short.class);
            language_COL = TBL.getColumn("language", Short.class);
            text_COL = TBL.getColumn("text", String.class);
        }
    }

    /**
     * Holder for the "image" table: eight columns combining Integer id, width and height, Short
     * purpose, language and cat_pkg_id, a Boolean high_res flag and a String file.
     */
    static final class ImageTable {
        final Table TBL;
        final Column<Integer> id_COL;
        final Column<Short> purpose_COL;
        final Column<Short> language_COL;
        final Column<Boolean> high_res_COL;
        final Column<Short> cat_pkg_id_COL;
        final Column<Integer> width_COL;
        final Column<Integer> height_COL;
        final Column<String> file_COL;
        final int RECORD_SIZE = 8;

        ImageTable(Schema schema) throws SchemaException {
            TBL = schema.getTable("image");
            id_COL = TBL.getColumn("id", Integer.class);
            purpose_COL = TBL.getColumn("purpose", Short.class);
            language_COL = TBL.getColumn("language", Short.class);
            high_res_COL = TBL.getColumn("high_res", Boolean.class);
            cat_pkg_id_COL = TBL.getColumn("cat_pkg_id", Short.class);
            width_COL = TBL.getColumn("width", Integer.class);
            height_COL = TBL.getColumn("height", Integer.class);
            file_COL = TBL.getColumn("file", String.class);
        }
    }

    /**
     * Holder for the "resource" table: an Integer id, Short language and type columns, and a
     * String value, four columns in all.
     */
    static final class ResourceTable {
        final Table TBL;
        final Column<Integer> id_COL;
        final Column<Short> language_COL;
        final Column<Short> type_COL;
        final Column<String> value_COL;
        final int RECORD_SIZE = 4;

        ResourceTable(Schema schema) throws SchemaException {
            TBL = schema.getTable("resource");
            id_COL = TBL.getColumn("id", Integer.class);
            language_COL = TBL.getColumn("language", Short.class);
            type_COL = TBL.getColumn("type", Short.class);
            value_COL = TBL.getColumn("value", String.class);
        }
    }

    /**
     * Holder for the "catalog_items" table. Its text_id, image_id and resource_id columns are
     * Integer, the same type as the id columns of the text, image and resource holders; xid is a
     * String next to the Integer id.
     */
    static final class CatalogItemsTable {
        final Table TBL;
        final Column<Integer> id_COL;
        final Column<String> xid_COL;
        final Column<Short> type_COL;
        final Column<Short> xcf_visibility_COL;
        final Column<Short> cat_pkg_id_COL;
        final Column<Integer> text_id_COL;
        final Column<Integer> image_id_COL;
        final Column<Integer> resource_id_COL;
        final int RECORD_SIZE = 8;

        CatalogItemsTable(Schema schema) throws SchemaException {
            TBL = schema.getTable("catalog_items");
            id_COL = TBL.getColumn("id", Integer.class);
            xid_COL = TBL.getColumn("xid", String.class);
            type_COL = TBL.getColumn("type", Short.class);
            xcf_visibility_COL = TBL.getColumn("xcf_visibility", Short.class);
            cat_pkg_id_COL = TBL.getColumn("cat_pkg_id", Short.class);
            text_id_COL = TBL.getColumn("text_id", Integer.class);
            image_id_COL = TBL.getColumn("image_id", Integer.class);
            resource_id_COL = TBL.getColumn("resource_id", Integer.class);
        }
    }

    /**
     * Holder for the "article" table, which has no id column of its own; its Integer cat_item_id
     * has the same type as catalog_items.id, and the other six columns are Strings apart from the
     * two Short columns art_pkg_id and var_code_type.
     */
    static final class ArticleTable {
        final Table TBL;
        final Column<Integer> cat_item_id_COL;
        final Column<String> manu_id_COL;
        final Column<String> series_id_COL;
        final Column<Short> art_pkg_id_COL;
        final Column<Short> var_code_type_COL;
        final Column<String> article_nr_COL;
        final Column<String> var_code_COL;
        final int RECORD_SIZE = 7;

        ArticleTable(Schema schema) throws SchemaException {
            TBL = schema.getTable("article");
            cat_item_id_COL = TBL.getColumn("cat_item_id", Integer.class);
            manu_id_COL = TBL.getColumn("manu_id", String.class);
            series_id_COL = TBL.getColumn("series_id", String.class);
            art_pkg_id_COL = TBL.getColumn("art_pkg_id", Short.class);
            var_code_type_COL = TBL.getColumn("var_code_type", Short.class);
            article_nr_COL = TBL.getColumn("article_nr", String.class);
            var_code_COL = TBL.getColumn("var_code", String.class);
        }
    }

    /**
     * Holder for the "method_call" table: an Integer cat_item_id, a Short mc_type and two String
     * columns, context and call.
     */
    static final class MethodCallTable {
        final Table TBL;
        final Column<Integer> cat_item_id_COL;
        final Column<Short> mc_type_COL;
        final Column<String> context_COL;
        final Column<String> call_COL;
        final int RECORD_SIZE = 4;

        MethodCallTable(Schema schema) throws SchemaException {
            TBL = schema.getTable("method_call");
            cat_item_id_COL = TBL.getColumn("cat_item_id", Integer.class);
            mc_type_COL = TBL.getColumn("mc_type", Short.class);
            context_COL = TBL.getColumn("context", String.class);
            call_COL = TBL.getColumn("call", String.class);
        }
    }

    /**
     * Holder for the "meta_planning" table: an Integer cat_item_id followed by three String
     * columns, workflow, mp_class and argument.
     */
    static final class MetaPlanningTable {
        final Table TBL;
        final Column<Integer> cat_item_id_COL;
        final Column<String> workflow_COL;
        final Column<String> mp_class_COL;
        final Column<String> argument_COL;
        final int RECORD_SIZE = 4;

        MetaPlanningTable(Schema schema) throws SchemaException {
            TBL = schema.getTable("meta_planning");
            cat_item_id_COL = TBL.getColumn("cat_item_id", Integer.class);
            workflow_COL = TBL.getColumn("workflow", String.class);
            mp_class_COL = TBL.getColumn("mp_class", String.class);
            argument_COL = TBL.getColumn("argument", String.class);
        }
    }

    /**
     * Holder for the "structure_nodes" table, the widest here at eleven columns. It shares id,
     * xid, type, xcf_visibility, cat_pkg_id, text_id and image_id with catalog_items by name and
     * type, has no resource_id, and adds parent_id, cat_item_id, name and item_types.
     */
    static final class StructureNodesTable {
        final Table TBL;
        final Column<Integer> id_COL;
        final Column<String> xid_COL;
        final Column<Short> type_COL;
        final Column<Short> xcf_visibility_COL;
        final Column<Short> cat_pkg_id_COL;
        final Column<Integer> parent_id_COL;
        final Column<Integer> cat_item_id_COL;
        final Column<Integer> text_id_COL;
        final Column<Integer> image_id_COL;
        final Column<String> name_COL;
        final Column<Integer> item_types_COL;
        final int RECORD_SIZE = 11;

        StructureNodesTable(Schema schema) throws SchemaException {
            TBL = schema.getTable("structure_nodes");
            id_COL = TBL.getColumn("id", Integer.class);
            xid_COL = TBL.getColumn("xid", String.class);
            type_COL = TBL.getColumn("type", Short.class);
            xcf_visibility_COL = TBL.getColumn("xcf_visibility", Short.class);
            cat_pkg_id_COL = TBL.getColumn("cat_pkg_id", Short.class);
            parent_id_COL = TBL.getColumn("parent_id", Integer.class);
            cat_item_id_COL = TBL.getColumn("cat_item_id", Integer.class);
            text_id_COL = TBL.getColumn("text_id", Integer.class);
            image_id_COL = TBL.getColumn("image_id", Integer.class);
            name_COL = TBL.getColumn("name", String.class);
            item_types_COL = TBL.getColumn("item_types", Integer.class);
        }
    }

    /**
     * Holder for the "view" table, which has a String name in place of an Integer id, plus Integer
     * text_id and image_id columns.
     */
    static final class ViewTable {
        final Table TBL;
        final Column<String> name_COL;
        final Column<Integer> text_id_COL;
        final Column<Integer> image_id_COL;
        final int RECORD_SIZE = 3;

        ViewTable(Schema schema) throws SchemaException {
            TBL = schema.getTable("view");
            name_COL = TBL.getColumn("name", String.class);
            text_id_COL = TBL.getColumn("text_id", Integer.class);
            image_id_COL = TBL.getColumn("image_id", Integer.class);
        }
    }

    /**
     * Holder for the "root_nodes" table: a String view_name, the same type as view.name, paired
     * with an Integer root_node_id, the same type as structure_nodes.id.
     */
    static final class RootNodesTable {
        final Table TBL;
        final Column<String> view_name_COL;
        final Column<Integer> root_node_id_COL;
        final int RECORD_SIZE = 2;

        RootNodesTable(Schema schema) throws SchemaException {
            TBL = schema.getTable("root_nodes");
            view_name_COL = TBL.getColumn("view_name", String.class);
            root_node_id_COL = TBL.getColumn("root_node_id", Integer.class);
        }
    }

    /**
     * Holder for the "descriptor" table; unlike the catalog item tables its id is a String, stored
     * next to a Short type.
     */
    static final class DescriptorTable {
        final Table TBL;
        final Column<String> id_COL;
        final Column<Short> type_COL;
        final int RECORD_SIZE = 2;

        DescriptorTable(Schema schema) throws SchemaException {
            TBL = schema.getTable("descriptor");
            id_COL = TBL.getColumn("id", String.class);
            type_COL = TBL.getColumn("type", Short.class);
        }
    }

    /**
     * Holder for the "synonym" table: a String descriptor_id matching descriptor.id in type, a
     * Short language, the String synonym and a Boolean is_standard flag.
     */
    static final class SynonymTable {
        final Table TBL;
        final Column<String> descriptor_id_COL;
        final Column<Short> language_COL;
        final Column<String> synonym_COL;
        final Column<Boolean> is_standard_COL;
        final int RECORD_SIZE = 4;

        SynonymTable(Schema schema) throws SchemaException {
            TBL = schema.getTable("synonym");
            descriptor_id_COL = TBL.getColumn("descriptor_id", String.class);
            language_COL = TBL.getColumn("language", Short.class);
            synonym_COL = TBL.getColumn("synonym", String.class);
            is_standard_COL = TBL.getColumn("is_standard", Boolean.class);
        }
    }

    /**
     * Holder for the "tag" table, two columns pairing an Integer cat_item_id with a String
     * descriptor_id.
     */
    static final class TagTable {
        final Table TBL;
        final Column<Integer> cat_item_id_COL;
        final Column<String> descriptor_id_COL;
        final int RECORD_SIZE = 2;

        TagTable(Schema schema) throws SchemaException {
            TBL = schema.getTable("tag");
            cat_item_id_COL = TBL.getColumn("cat_item_id", Integer.class);
            descriptor_id_COL = TBL.getColumn("descriptor_id", String.class);
        }
    }

    /**
     * Holder for the "category" table, two String columns, descriptor_id and base_cat_id.
     */
    static final class CategoryTable {
        final Table TBL;
        final Column<String> descriptor_id_COL;
        final Column<String> base_cat_id_COL;
        final int RECORD_SIZE = 2;

        CategoryTable(Schema schema) throws SchemaException {
            TBL = schema.getTable("category");
            descriptor_id_COL = TBL.getColumn("descriptor_id", String.class);
            base_cat_id_COL = TBL.getColumn("base_cat_id", String.class);
        }
    }
}
