package egr.eai.impl.ws.basket;

import egr.eai.product.oap.ActionContext;
import egr.generic.Strings;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * @see ActionContext
 */
@XmlType(name = "OAPActionContext", propOrder = { "self", "interactor", "dpr" })
public final class WSOapActionContext {

  /** @see ActionContext#getSelf() */
  @XmlAttribute(required = true)
  public String self;

  /** @see ActionContext#getInteractor() */
  @XmlAttribute
  public String interactor;

  /** @see ActionContext#getDPR() */
  @XmlAttribute
  public Float dpr;

  {
    // self is a required attribute, so an instance made by JAXB starts with a non-null value.
    this.self = "";
  }

  /** Constructs an empty instance of this class. */
  public WSOapActionContext() {
  }

  /**
   * Converts the given {@link WSOapActionContext} object into an
   * {@link ActionContext} object.
   * <p>
   * This method returns <code>null</code> if {@code xml} is <code>null</code>.
   */
  static ActionContext convert(WSOapActionContext xml) {
    ActionContext ctx = null;
    if (xml != null) {
      ctx = new ActionContext(Strings.gEnsureNonNull(xml.self));
      // A missing or empty interactor leaves the context's interactor unset rather than setting it
      // to an empty string.
      if (!Strings.gIsNullOrEmpty(xml.interactor)) {
        ctx.setInteractor(xml.interactor);
      }
      // When the attribute is absent, dpr stays unset on the context.
      if (xml.dpr != null) {
        ctx.setDPR(xml.dpr.floatValue());
      }
    }
    return (ctx);
  }

}
