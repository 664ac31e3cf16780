package egr.eai.impl.project.db;

import egr.eai.project.store.Permission;
import egr.eai.project.store.ProjectGroup;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.LanguageMap;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Mutable record of a project-group row. toProjectGroup copies the public fields but not the two
 * internal ID fields.
 */
public final class ProjectGroupData {

    /**
     * The ID of the database record.
     */
    public Short dbid;

    /**
     * The data domain of the database record.
     */
    public short ddom_id;

    /**
     * The group ID.
     */
    public String pgrp_id;

    /**
     * The type of this group: <b>true</b> for folder, or <b>false</b> for
     * group.
     */
    public boolean folder;

    /**
     * The number scheme of this group object.
     */
    public NumberSchemeData number_scheme;

    /**
     * The list of price-lists of this group.
     */
    public List<PriceListData> price_lists;

    /**
     * The group's user-roles with permissions.
     */
    public Map<String, Flags<Permission>> permissions;

    /**
     * The group's simple display names.
     */
    public LanguageMap<String> simple_names;

    /**
     * The group's full display names.
     */
    public LanguageMap<String> full_names;

    /**
     * The group's titles to be used within projects for subgroup folders.
     */
    public LanguageMap<String> subgroup_titles;


    // -- Internal fields,
    //    not passed to the result object <t>ProjectGroup</t>

    /**
     * The ID of the group's number-scheme.
     */
    public String number_scheme_id;

    /**
     * The IDs of the group's price-lists.
     */
    public Set<String> price_list_ids;


    /**
     * Creates a new <q>transient</q> project-group object.
     */
    public ProjectGroup toProjectGroup()
    {
        NumberSchemeData ns = number_scheme;

        // pns_id comes from the number_scheme object, not from number_scheme_id. A group whose
        // number_scheme is null gets an empty ID.
        Optional<String> pns_id = ns != null ?
            Optional.of(ns.pns_id) : Optional.empty();

        // The price-list IDs come from price_lists, not from price_list_ids. dbid and ddom_id are
        // not passed on either.
        ImmutableList<String> plst_ids = Immutable.map(
            price_lists, (PriceListData p) -> p.plst_id
        );

        return new ProjectGroup(
            pgrp_id, folder, pns_id, plst_ids, permissions,
            simple_names, full_names, subgroup_titles
        );
    }
}
