/*
 * Describes a text manager row for the web service's XML, copied field by field from a TMRow when
 * it is built. convert maps a list of rows, in order, to these definitions with one language list,
 * so every display name is fixed in that language at conversion time.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.TMRow;
import egr.eai.basket.TMTextType;
import egr.generic.Immutable;
import egr.generic.LanguageList;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Definition of one text manager table row, as WSTxtMngColumnDef is for a column.
 */
@XmlType(name = "TMRowDef")
public final class WSTxtMngRowDef {

	@XmlAttribute(required = true) public final String textId;
	@XmlAttribute(required = true) public final TMTextType textType;
	@XmlAttribute(required = true) public final boolean readOnly;
	@XmlAttribute(required = true) public final boolean defaultVisible;
	@XmlElement(required = true) public final String displayName;

	/**
	 * displayName is resolved once, at construction, for the given languages.
	 */
	WSTxtMngRowDef(TMRow row, LanguageList lang) {
		this.textId = row.getTextId();
		this.textType = row.getTextType();
		this.readOnly = row.isReadOnly();
		this.defaultVisible = row.isDefaultVisible();
		// The name is stored as a string, so later changes to the row do not reach it.
		this.displayName = row.getDisplayName(lang);
	}

	/**
	 * Keeps row order and uses one language list for every row.
	 */
	static List<WSTxtMngRowDef> convert(List<TMRow> rows, LanguageList lang) {
		return Immutable.map(rows, it -> new WSTxtMngRowDef(it, lang));
	}
}
