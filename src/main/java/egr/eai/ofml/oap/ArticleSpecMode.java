/*
 * Selects whether CreateObjectAction takes package, article id and variant code explicitly
 * (Explicit) or leaves them null (Self).
 */
package egr.eai.ofml.oap;

import javax.xml.bind.annotation.XmlType;

@XmlType(name="OAPArticleSpecMode")
public enum ArticleSpecMode
{
    Self,
    Explicit
}
