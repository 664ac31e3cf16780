package egr.eai.impl.product.catalog.oas;

/**
 * Kinds of node key that NodeKey derives from an xid's syntax.
 */
enum NodeKeyType
{
    ViewItem,
    OASStructureItem,
    OASCatalogItem,
    XCFItem
}
