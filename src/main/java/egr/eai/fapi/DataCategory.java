package egr.eai.fapi;

/**
 * Category of data
 */
public enum DataCategory
{
    /**
     * Undefined
     */
    Undefined,
    /**
     * Class
     */
    Class,
    /**
     * Library
     */
    Library,
    /**
     * Geometry
     */
    Geometry,
    /**
     * Material
     */
    Material,
    /**
     * Image
     */
    Image,
    /**
     * Symbol
     */
    Symbol,
    /**
     * FIGSymbol
     */
    FIGSymbol,
    /**
     * StringResource
     */
    StringResource,
    /**
     * Package
     */
    Package,
    /**
     * LibraryAll
     */
    LibraryAll,
    /**
     * ODB
     */
    ODB,
    /**
     * DWGSymbol
     */
    DWGSymbol
}
