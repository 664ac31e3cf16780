/*
 * Column definition for text management: the id and the display name are captured once at
 * construction, with the name localized for the given languages, and convert maps a column list
 * element by element.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.TMColumn;
import egr.eai.basket.TMColumnId;
import egr.generic.Immutable;
import egr.generic.LanguageList;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "TMColumnDef")
public final class WSTxtMngColumnDef {
	
	/**
	 * The public fields are final and set only in the constructor, so these objects only carry
	 * output.
	 */
	@XmlAttribute(required = true) public final TMColumnId columnId;
	@XmlElement(required = true) public final String displayName;
	
	WSTxtMngColumnDef(TMColumn column, LanguageList lang) {
		this.columnId = column.getColumnId();
		this.displayName = column.getDisplayName(lang);
	}
	
	static List<WSTxtMngColumnDef> convert(List<TMColumn> columns, LanguageList lang) {
		return Immutable.map(
			columns,
			it -> new WSTxtMngColumnDef(it, lang));
	}
}
