/*
 * Enumerates package kinds, bound to the XML type PackageType, with predicates for product and
 * catalog data.
 */
package egr.eai.dsr;

import javax.xml.bind.annotation.XmlType;

@XmlType(name="PackageType")
public enum PackageType {
	
	Unknown,
	Foundation,
	ProductWithCatalog,
	ProductWithoutCatalog,
	CatalogOnly,
	Extension,
	ACMaterial,
	User,
	AttributeSelection;
	
    public boolean hasProductData() {
    	return (this == ProductWithCatalog || this == ProductWithoutCatalog);
    }

    /**
     * Only ProductWithCatalog satisfies both predicates.
     */
    public boolean hasCatalogData() {
    	return (this == ProductWithCatalog || this == CatalogOnly || this == AttributeSelection);
    }
}
