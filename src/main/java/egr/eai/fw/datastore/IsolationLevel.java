package egr.eai.fw.datastore;

/** Specifies the degree of concurrency isolation between concurrent transactions. */
public enum IsolationLevel {

    /**
     * No special transaction isolation requests are made.
     */
    ReadUncommitted,

    /**
     * Requests that statements within the transaction are executed using read-committed semantics.
     */
    ReadCommited,

    /**
     * Requests that statements within the transaction are executed using repeatable-read semantics.
     */
    RepeatableRead,

    /** The isolation level is serializable. */
    Serializable,
}
