/*
 * Holds the paging and scope fields shared by all search parameter sets, bound from XML requests.
 * Paging values use Integer, so an absent attribute arrives as null and can be told apart from
 * zero.
 */
package egr.eai.impl.ws.catalog;

import egr.eai.product.catalog.SearchFlag;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * The basic search parameters.
 */
@XmlType(name = "BasicSearchParameterSet", propOrder = {"catalogIds", "flags", "views"})
@XmlSeeAlso({WSSearchParameterSet.class,
            WSSearchArticleParameterSet.class,
            WSSearchResourceParameterSet.class })
public abstract class WSBasicSearchParameterSet
{
    @XmlAttribute
    public Integer firstHitPosition;

    @XmlAttribute
    public Integer numberOfHits;

    // Element lists arrive as null when absent from the request.
    @XmlElement
    public List<String> catalogIds;

    @XmlElement
    public List<SearchFlag> flags;

    @XmlElement
    public List<String> views;
}
