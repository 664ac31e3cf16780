package egr.eai.ofml.xoi;

import javax.xml.bind.annotation.XmlType;

/**
 *  Denotes the various forms of the article description.
 */
@XmlType(name = "ArticleDescriptionMode")
public enum ArticleDescriptionMode {

    /**
     *  Only the short form of the description is used.
     */
    Short,

    /**
     *  Only the long form of the description is used.
     */
    Long,

    /**
     *  Both descriptions are used.
     */
    Both;

    /**
     *  The default description mode.
     */
    public static final ArticleDescriptionMode DEFAULT = Long;

}
