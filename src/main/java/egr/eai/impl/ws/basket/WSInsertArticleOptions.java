/*
 * Carries optional settings for inserting an article, bound to the XML type InsertArticleOptions
 * with elements in the propOrder sequence. Every field is a nullable wrapper or reference type, so
 * any option may be left out.
 */
package egr.eai.impl.ws.basket;

import egr.eai.ofml.oi.PlanningDirection;
import egr.eai.ofml.oi.SpatialPlanningDirection;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "InsertArticleOptions", propOrder = {
    "noComplexType",
    "attachmentMode",
    "planarPlanningDirection", "spatialPlanningDirection",
    "strictVarCode",
    "migrate",
    "attachPoint",
    "preConfigurationActionId"
})
public final class WSInsertArticleOptions
{
    // Using Boolean rather than boolean lets an absent element stay null, distinct from false.
    public Boolean noComplexType;
    public AttachmentMode attachmentMode;
    public PlanningDirection planarPlanningDirection;
    public SpatialPlanningDirection spatialPlanningDirection;
    public Boolean strictVarCode;
    public Boolean migrate;
    public String attachPoint;
    public String preConfigurationActionId;
}
