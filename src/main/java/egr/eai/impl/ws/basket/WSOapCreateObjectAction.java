/*
 * Converts a CreateObjectAction into its JAXB form. It copies the shared action fields through the
 * superclass, then the parent object, article spec mode, package id, article id, variant code and
 * the initial placement. The instance initializer gives the no-argument constructor used by JAXB
 * non-null values for the two required members.
 */
package egr.eai.impl.ws.basket;

import egr.eai.ofml.oap.ArticleSpecMode;
import egr.eai.ofml.oap.CreateObjectAction;
import egr.eai.util.PackageId;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * @see CreateObjectAction
 */
@XmlType(name = "OAPCreateObjectAction")
public final class WSOapCreateObjectAction extends WSOapAction {

  /** @see CreateObjectAction#getParent() */
  @XmlElement
  public WSOapObjectDefinition parent;

  /** @see CreateObjectAction#getArticleSpecMode() */
  @XmlAttribute(required = true)
  public ArticleSpecMode articleSpecMode;

  /** @see CreateObjectAction#getOFMLPackage() */
  @XmlAttribute
  public String packageId;

  /** @see CreateObjectAction#getArticleId() */
  @XmlAttribute
  public String baseArticleNumber;

  /** @see CreateObjectAction#getOFMLVariantCode() */
  @XmlElement
  public String ofmlVariantCode;

  /** @see CreateObjectAction#getInitialPlacement() */
  @XmlElement(required = true)
  public WSOapPlacement initialPlacement;

  {
    // The instance initializer runs before each constructor body, so the converting constructor
    // overwrites these defaults with values from the source.
    this.articleSpecMode = ArticleSpecMode.Self;
    this.initialPlacement = new WSOapPlacement();
  }

  /** Constructs an empty instance of this class. */
  public WSOapCreateObjectAction() {
  }

  /** @see WSOapAction#WSOapAction(Action) */
  WSOapCreateObjectAction(CreateObjectAction source) {
    super(source);
    this.parent = WSOapObjectDefinition.convert(source.getParent());
    this.articleSpecMode = source.getArticleSpecMode();
    // Calls the private static convert below, which is selected by its PackageId parameter type,
    // so a missing package gives a null attribute and otherwise its string form.
    this.packageId = convert(source.getOFMLPackage());
    this.baseArticleNumber = source.getArticleId();
    this.ofmlVariantCode = source.getOFMLVariantCode();
    // WSOapPlacement.convert chooses the JAXB placement type that matches the source placement.
    this.initialPlacement = WSOapPlacement.convert(source.getInitialPlacement());
  }

  /** @see #packageId */
  private static String convert(final PackageId packageId) {
    return (packageId == null ? null : packageId.toString());
  }

}
