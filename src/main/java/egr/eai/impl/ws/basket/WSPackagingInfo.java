/*
 * Copies article packaging data into XML form: four dimensions or volumes and two weights as
 * quantities, plus two pack-unit counts. propOrder fixes the order of the eight elements.
 */
package egr.eai.impl.ws.basket;

import egr.eai.product.IArticlePackagingInfo;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "PackagingInfo", propOrder =
{
	"width",
	"height",
	"depth",
	"volume",
	"tareWeight",
	"netWeight",
	"itemsPerPackUnit",
	"packUnitsPerArticle"
})

public final class WSPackagingInfo {
	// Ctor
	public WSPackagingInfo() {
		// Nothing to do
	}

	WSPackagingInfo(IArticlePackagingInfo i) {
		// Each measure goes through WSQuantity.convert independently of the others.
		this.width = WSQuantity.convert(i.getWidth());
		this.height = WSQuantity.convert(i.getHeight());
		this.depth = WSQuantity.convert(i.getDepth());
		this.volume = WSQuantity.convert(i.getVolume());
		this.tareWeight = WSQuantity.convert(i.getTareWeight());
		this.netWeight = WSQuantity.convert(i.getNetWeight());

		// Negative counts are not copied, so the Integer stays null and the element is left out; 0
		// and above are kept, for example -1 gives null and 12 gives 12.
		int ipp = i.getItemsPerPackUnit();
		if (ipp >= 0) this.itemsPerPackUnit = ipp;

		int pupa = i.getPackUnitsPerArticle();
		if (pupa >= 0) this.packUnitsPerArticle = pupa;
	}

	// Fields
	public WSQuantity width;
	public WSQuantity height;
	public WSQuantity depth;
	public WSQuantity volume;	
	public WSQuantity tareWeight;
	public WSQuantity netWeight;
	// Integer rather than int lets a skipped count be null.
	public Integer itemsPerPackUnit;
	public Integer packUnitsPerArticle;
}
