/*
 * Insert task for a user article: required properties plus an optional composable geometry,
 * serialized in that order.
 */
package egr.eai.impl.ws.basket;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "InsertUserArticleTask", propOrder = {"properties", "composableGeometry"})
public final class WSInsertUserArticleTask extends WSInsertTask
{
    @XmlElement(required = true) public ArticleProperties properties;
    @XmlElement(required = false) public ComposableGeometryProperties composableGeometry;
}
