package egr.eai.dsr;

/**
 * Determines which class loader in the DSR package manager (base class loader or catalog class loader)
 * is expected to contain the JRT classes for a certain package.
 */
public enum JRTLibType {

    /** JRT libs not specified for this package */
    Undefined,

    /** The set of packages using the same JRT classes shall share the same base class loader */
    Base,

    /** Each package using JRT classes shall create its own catalog class loader */
    Catalog;
}
