/*
 * Describes a series by its id and localized names; getSortedList orders a collection of them by
 * id.
 */
package egr.eai.impl.ws.basket;

import egr.eai.util.TranslationMap;
import egr.generic.Immutable;
import egr.generic.LanguageList;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * Describes a series
 */
@XmlType(
	name = "SeriesInfo",
	propOrder = "seriesName")
public final class WSSeriesInfo {
	public WSSeriesInfo() {
		this.seriesId = "";
	}
	
	WSSeriesInfo(String seriesId) {
		assert seriesId != null;
		this.seriesId = seriesId;
	}
	
	@XmlAttribute(required = true) public String seriesId;
	@XmlElementWrapper @XmlElement(name = "text") public List<WSDisplayText> seriesName;
	
	void setSeriesName(TranslationMap tmap, LanguageList languages) {
		// setDisplayText receives a callback that assigns the resulting text list to seriesName.
		WSDisplayText.setDisplayText(tmap, languages, names -> this.seriesName = names);
	}
	
	/**
	 * Copies the collection into an array and sorts it by seriesId with String.compareTo, which is
	 * case-sensitive UTF-16 order, so every id must be non-null. Example: ids "B", "a", "A" sort
	 * as "A", "B", "a".
	 */
	static List<WSSeriesInfo> getSortedList(Collection<WSSeriesInfo> list) {
		WSSeriesInfo a[] = list.toArray(new WSSeriesInfo[list.size()]);
		Arrays.sort(a, (x,y) -> x.seriesId.compareTo(y.seriesId));
		return Immutable.wrap(a);
	}
}
