/*
 * Holds the options of a manufacturer info request; validate fills each missing flag from allData,
 * which itself defaults to false.
 */
package egr.eai.impl.ws.basket;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "GetManufacturerInfoOptions")
public final class GetManufacturerInfoOptions extends ItemSelectionOptions
{
	@XmlAttribute public Boolean allData;
	@XmlAttribute public Boolean allLanguages;
	
	@XmlAttribute public Boolean manufacturerName;
	@XmlAttribute public Boolean seriesInfo;
	@XmlAttribute public Boolean seriesName;
	@XmlAttribute public Boolean manufacturerConfig;
	@XmlAttribute public Boolean distributorName;
	@XmlAttribute public Boolean copyright;
	@XmlAttribute public Boolean address;
	@XmlAttribute public Boolean externalCatalog;
	
	static GetManufacturerInfoOptions validate(GetManufacturerInfoOptions options)
	{
		if ( options == null )
			options = new GetManufacturerInfoOptions();
		
		options.setDefaults();
		
		return options;
	}
	
	private void setDefaults()
	{
		// allData is stored back into the field and also kept in a local that drives the defaults
		// below.
		boolean allData = this.allData == null ? (this.allData = false) : this.allData;
		
		if ( this.address == null )
			this.address = allData;
		
		if ( this.copyright == null )
			this.copyright = allData;
		
		if ( this.distributorName == null )
			this.distributorName = allData;
		
		if ( this.externalCatalog == null )
			this.externalCatalog = allData;
		
		if ( this.manufacturerConfig == null )
			if ( allData )
				this.manufacturerConfig = allData;
			else
				this.manufacturerConfig = this.address | this.copyright | this.distributorName | this.externalCatalog;
		
		if ( this.seriesName == null )
			this.seriesName = allData;
		
		// Likewise an unset seriesInfo follows seriesName when allData is false, so seriesName
		// must be defaulted first.
		if ( this.seriesInfo == null )
			this.seriesInfo = allData ? allData : this.seriesName;
		
		if ( this.manufacturerName == null )
			this.manufacturerName = allData;
		
		if ( this.allLanguages == null )
			this.allLanguages = allData;
	}
}
