package egr.eai.fw.datastore;

/** If and how commit operations write the transaction to the transaction log. */
public enum SyncPolicy {

    /**
     * Reordering constants changes ordinal() and compareTo results.
     */
    ReadOnly,

    NoWrite,

    /** Transaction data is saved to disk but not synced. */
    WriteNoFlush,

    /** Transaction data is saved to disk and synced. */
    Flush,
}
