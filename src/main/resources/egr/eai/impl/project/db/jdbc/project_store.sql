-- The project store schema of the PostgreSQL project database, as JDBCProjectSchema,
-- PGProjectDatabase and IndexStats read and write it. Times that the code handles as epoch
-- milliseconds are BIGINT; multi-valued texts (keywords, communication addresses) are TEXT in
-- the "e1, e2" form of JDBCProjectSchema.formatArray.

CREATE SCHEMA project_store;

-- One row: the times of the last VACUUM ANALYZE run by PGProjectDatabase.
CREATE TABLE project_store.metadata (
    last_analyze      TIMESTAMP WITH TIME ZONE,
    last_vacuum       TIMESTAMP WITH TIME ZONE
);
INSERT INTO project_store.metadata DEFAULT VALUES;

CREATE SEQUENCE project_store.file_id;

CREATE TABLE project_store.data_domain (
    id                SMALLSERIAL PRIMARY KEY,
    data_domain       TEXT NOT NULL UNIQUE
);

CREATE TABLE project_store.project_number_scheme (
    dbid              SERIAL PRIMARY KEY,
    ddom_id           SMALLINT NOT NULL REFERENCES project_store.data_domain (id),
    pns_id            TEXT NOT NULL,
    pattern           TEXT NOT NULL,
    min_value         BIGINT NOT NULL,
    max_value         BIGINT NOT NULL,
    next_value        BIGINT NOT NULL,
    curr_year         SMALLINT,
    zone_id           TEXT,
    UNIQUE (ddom_id, pns_id)
);

CREATE TABLE project_store.project_group (
    dbid              SMALLSERIAL PRIMARY KEY,
    ddom_id           SMALLINT NOT NULL REFERENCES project_store.data_domain (id),
    pgrp_id           TEXT NOT NULL,
    folder            BOOLEAN NOT NULL,
    parent_dbid       SMALLINT REFERENCES project_store.project_group (dbid) ON DELETE CASCADE,
    pns_dbid          INTEGER REFERENCES project_store.project_number_scheme (dbid) ON DELETE SET NULL,
    UNIQUE (ddom_id, pgrp_id)
);

CREATE TABLE project_store.pgrp_simple_name (
    pgrp_dbid         SMALLINT NOT NULL REFERENCES project_store.project_group (dbid) ON DELETE CASCADE,
    lang              TEXT NOT NULL,
    display_name      TEXT NOT NULL,
    PRIMARY KEY (pgrp_dbid, lang)
);

CREATE TABLE project_store.pgrp_full_name (
    pgrp_dbid         SMALLINT NOT NULL REFERENCES project_store.project_group (dbid) ON DELETE CASCADE,
    lang              TEXT NOT NULL,
    display_name      TEXT NOT NULL,
    PRIMARY KEY (pgrp_dbid, lang)
);

CREATE TABLE project_store.pgrp_subgroup_title (
    pgrp_dbid         SMALLINT NOT NULL REFERENCES project_store.project_group (dbid) ON DELETE CASCADE,
    lang              TEXT NOT NULL,
    display_name      TEXT NOT NULL,
    PRIMARY KEY (pgrp_dbid, lang)
);

CREATE TABLE project_store.pgrp_permission (
    pgrp_dbid         SMALLINT NOT NULL REFERENCES project_store.project_group (dbid) ON DELETE CASCADE,
    user_role         TEXT NOT NULL,
    p_create          BOOLEAN NOT NULL,
    p_read            BOOLEAN NOT NULL,
    p_write           BOOLEAN NOT NULL,
    p_delete          BOOLEAN NOT NULL,
    p_list            BOOLEAN NOT NULL,
    PRIMARY KEY (pgrp_dbid, user_role)
);

CREATE TABLE project_store.price_list (
    dbid              SERIAL PRIMARY KEY,
    ddom_id           SMALLINT NOT NULL REFERENCES project_store.data_domain (id),
    plst_id           TEXT NOT NULL,
    startup           TEXT,
    UNIQUE (ddom_id, plst_id)
);

CREATE TABLE project_store.plst_name (
    plst_dbid         INTEGER NOT NULL REFERENCES project_store.price_list (dbid) ON DELETE CASCADE,
    lang              TEXT NOT NULL,
    display_name      TEXT NOT NULL,
    PRIMARY KEY (plst_dbid, lang)
);

CREATE TABLE project_store.plst_permission (
    plst_dbid         INTEGER NOT NULL REFERENCES project_store.price_list (dbid) ON DELETE CASCADE,
    user_role         TEXT NOT NULL,
    PRIMARY KEY (plst_dbid, user_role)
);

CREATE TABLE project_store.pgrp_pricelist (
    pgrp_dbid         SMALLINT NOT NULL REFERENCES project_store.project_group (dbid) ON DELETE CASCADE,
    plst_dbid         INTEGER NOT NULL REFERENCES project_store.price_list (dbid) ON DELETE CASCADE,
    PRIMARY KEY (pgrp_dbid, plst_dbid)
);

CREATE TABLE project_store.user_info (
    dbid              SERIAL PRIMARY KEY,
    ddom_id           SMALLINT NOT NULL REFERENCES project_store.data_domain (id),
    user_name         TEXT NOT NULL,
    salt              BYTEA,
    stored_key        BYTEA,
    server_key        BYTEA,
    iter_count        INTEGER NOT NULL,
    UNIQUE (ddom_id, user_name)
);

CREATE TABLE project_store.user_role (
    user_dbid         INTEGER NOT NULL REFERENCES project_store.user_info (dbid) ON DELETE CASCADE,
    user_role         TEXT NOT NULL,
    PRIMARY KEY (user_dbid, user_role)
);

CREATE TABLE project_store.admin_role (
    ddom_id           SMALLINT NOT NULL REFERENCES project_store.data_domain (id),
    admin_role        TEXT NOT NULL,
    PRIMARY KEY (ddom_id, admin_role)
);

CREATE TABLE project_store.project (
    dbid              SERIAL PRIMARY KEY,
    ddom_id           SMALLINT NOT NULL REFERENCES project_store.data_domain (id),
    proj_group        TEXT NOT NULL,
    proj_id           UUID NOT NULL,
    ctime             BIGINT NOT NULL,
    curr_version      INTEGER NOT NULL,
    created_by        TEXT,
    lock_id           UUID,
    lock_user         TEXT,
    lock_time         TIMESTAMP WITH TIME ZONE,
    lock_exp_time     TIMESTAMP WITH TIME ZONE,
    UNIQUE (ddom_id, proj_id)
);

CREATE TABLE project_store.settings (
    id                SERIAL PRIMARY KEY,
    proj_dbid         INTEGER NOT NULL REFERENCES project_store.project (dbid) ON DELETE CASCADE,
    proj_name         TEXT,
    proj_number       TEXT,
    description       TEXT,
    ext_ref_number    TEXT,
    ext_ref_text      TEXT,
    cust_number       TEXT,
    ext_cust_id       TEXT,
    cust_remarks      TEXT,
    company           TEXT,
    gen_agrmt_no      TEXT,
    keywords          TEXT,
    proj_date         DATE,
    valid_to          DATE
);

CREATE TABLE project_store.contact (
    id                SERIAL PRIMARY KEY,
    proj_dbid         INTEGER NOT NULL REFERENCES project_store.project (dbid) ON DELETE CASCADE,
    contact_type      SMALLINT NOT NULL,
    contact_number    TEXT,
    title             TEXT,
    first_name        TEXT,
    last_name         TEXT,
    comm_addrs        TEXT
);

CREATE TABLE project_store.contact_set_id (
    id                SERIAL PRIMARY KEY,
    proj_dbid         INTEGER NOT NULL REFERENCES project_store.project (dbid) ON DELETE CASCADE,
    contact_id_hash   INTEGER NOT NULL
);

CREATE TABLE project_store.contact_set (
    id                INTEGER NOT NULL REFERENCES project_store.contact_set_id (id) ON DELETE CASCADE,
    contact_id        INTEGER NOT NULL REFERENCES project_store.contact (id) ON DELETE CASCADE,
    contact_type      SMALLINT NOT NULL,
    PRIMARY KEY (id, contact_id)
);

CREATE TABLE project_store.address (
    id                SERIAL PRIMARY KEY,
    proj_dbid         INTEGER NOT NULL REFERENCES project_store.project (dbid) ON DELETE CASCADE,
    addr_type         SMALLINT NOT NULL,
    addr_number       TEXT,
    addr_id           TEXT,
    title             TEXT,
    name1             TEXT,
    name2             TEXT,
    name3             TEXT,
    name4             TEXT,
    street            TEXT,
    street2           TEXT,
    country_code      TEXT,
    postal_code       TEXT,
    location          TEXT,
    district          TEXT,
    region_code       TEXT,
    po_box            TEXT,
    tax_code          TEXT,
    tax_code_eu       TEXT,
    tax_code_usa      TEXT,
    comm_addrs        TEXT,
    contact_set_id    INTEGER REFERENCES project_store.contact_set_id (id) ON DELETE SET NULL
);

CREATE TABLE project_store.addr_set_id (
    id                SERIAL PRIMARY KEY,
    proj_dbid         INTEGER NOT NULL REFERENCES project_store.project (dbid) ON DELETE CASCADE,
    addr_id_hash      INTEGER NOT NULL
);

CREATE TABLE project_store.addr_set (
    id                INTEGER NOT NULL REFERENCES project_store.addr_set_id (id) ON DELETE CASCADE,
    addr_id           INTEGER NOT NULL REFERENCES project_store.address (id) ON DELETE CASCADE,
    addr_type         SMALLINT NOT NULL,
    PRIMARY KEY (id, addr_id)
);

CREATE TABLE project_store.version (
    proj_dbid         INTEGER NOT NULL REFERENCES project_store.project (dbid) ON DELETE CASCADE,
    version           INTEGER NOT NULL,
    proj_state        SMALLINT NOT NULL,
    mtime             BIGINT NOT NULL,
    settings_id       INTEGER NOT NULL REFERENCES project_store.settings (id),
    addr_set_id       INTEGER REFERENCES project_store.addr_set_id (id),
    obk_file_id       BIGINT NOT NULL,
    plst_dbid         INTEGER REFERENCES project_store.price_list (dbid) ON DELETE SET NULL,
    modified_by       TEXT,
    auto_delete       BOOLEAN NOT NULL,
    PRIMARY KEY (proj_dbid, version)
);

CREATE TABLE project_store.filter_index_txt (
    ddom_id           SMALLINT NOT NULL,
    attr_type         SMALLINT NOT NULL,
    addr_type         SMALLINT,
    contact_type      SMALLINT,
    field_value       TEXT NOT NULL,
    field_value_lc    TEXT NOT NULL,
    proj_dbid         INTEGER NOT NULL REFERENCES project_store.project (dbid) ON DELETE CASCADE
);
CREATE INDEX ON project_store.filter_index_txt (ddom_id, attr_type, field_value);
CREATE INDEX ON project_store.filter_index_txt (ddom_id, attr_type, field_value_lc);
CREATE INDEX ON project_store.filter_index_txt (proj_dbid);

CREATE TABLE project_store.filter_index_num (
    ddom_id           SMALLINT NOT NULL,
    attr_type         SMALLINT NOT NULL,
    field_value       BIGINT NOT NULL,
    proj_dbid         INTEGER NOT NULL REFERENCES project_store.project (dbid) ON DELETE CASCADE
);
CREATE INDEX ON project_store.filter_index_num (ddom_id, attr_type, field_value);
CREATE INDEX ON project_store.filter_index_num (proj_dbid);

CREATE TABLE project_store.search_index (
    ddom_id           SMALLINT NOT NULL,
    term              TEXT NOT NULL,
    addr_type         SMALLINT,
    proj_dbid         INTEGER NOT NULL REFERENCES project_store.project (dbid) ON DELETE CASCADE
);
CREATE INDEX ON project_store.search_index (ddom_id, term);
CREATE INDEX ON project_store.search_index (proj_dbid);

CREATE TABLE project_store.index_stat (
    ddom_id           SMALLINT NOT NULL,
    attr_type         SMALLINT NOT NULL,
    addr_type         SMALLINT,
    contact_type      SMALLINT,
    ignore_case       BOOLEAN NOT NULL,
    tstamp            BIGINT NOT NULL,
    total_entries     BIGINT NOT NULL,
    distinct_entries  BIGINT NOT NULL,
    min_value         TEXT,
    max_value         TEXT
);
