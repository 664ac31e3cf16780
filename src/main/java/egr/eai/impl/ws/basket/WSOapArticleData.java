/*
 * Converts ArticleData into a JAXB object for the web service. It converts the general info and
 * each attach area through their own static convert methods, and stores the property change action
 * and interactor id lists as returned. The instance initializer gives the no-argument constructor
 * used by JAXB non-null defaults, including an empty general info for the required element.
 */
package egr.eai.impl.ws.basket;

import egr.eai.ofml.oap.ArticleData;
import egr.generic.Immutable;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "OAPArticleData")
public final class WSOapArticleData {

  @XmlElement(required = true)
  public WSOapGeneralInfo generalInfo;

  @XmlElement
  public List<String> propertyChangeActions;

  @XmlElement
  public List<WSOapAttachArea> activeAttachAreas;

  @XmlElement
  public List<WSOapAttachArea> passiveAttachAreas;

  @XmlElement
  public List<String> interactorIds;

  {
    // These defaults apply only to the no-argument constructor; the private converting constructor
    // replaces all five fields.
    this.generalInfo = new WSOapGeneralInfo();
    this.propertyChangeActions = new ArrayList<>();
    this.activeAttachAreas = new ArrayList<>();
    this.passiveAttachAreas = new ArrayList<>();
    this.interactorIds = new ArrayList<>();
  }

  public WSOapArticleData() {
  }

  private WSOapArticleData(final ArticleData articleData) {
    this.generalInfo = WSOapGeneralInfo.convert(articleData.getGeneralInfo());
    this.propertyChangeActions = articleData.getPropChangeActions();
    // Each attach area is converted on its own, and a null area turns into a null entry, since
    // WSOapAttachArea.convert returns null for null input.
    this.activeAttachAreas = Immutable.map(articleData.getActiveAttachAreas(), (area) -> (WSOapAttachArea.convert(area)));
    this.passiveAttachAreas = Immutable.map(articleData.getPassiveAttachAreas(), (area) -> (WSOapAttachArea.convert(area)));
    this.interactorIds = articleData.getInteractors();
  }

  /**
   * Converts an {@link ArticleData} to a {@link WSOapArticleData}.
   * <p>
   * This method returns <code>null</code> if {@code articleData} is <code>null</code>.
   */
  static WSOapArticleData convert(final ArticleData articleData) {
    // Null input gives null instead of an object with default fields, so callers can tell that
    // article data was absent.
    return (articleData == null ? null : new WSOapArticleData(articleData));
  }

}
