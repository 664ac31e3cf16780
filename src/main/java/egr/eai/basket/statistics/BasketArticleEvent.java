package egr.eai.basket.statistics;

import egr.generic.Util;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCSeeAlso;
import egr.generic.gdr.convert.annotation.GDCType;

import java.util.UUID;

/**
 * A basic class for events that are related to an article in the basket.
 *
 */
@GDCType
@GDCSeeAlso({
    // Names the three concrete subclasses of this abstract type.
    InsertArticleEvent.class,
    DeleteArticleEvent.class,
    ConfigArticleEvent.class
})
public abstract class BasketArticleEvent extends BasketStatsEvent {

  // All fields are final and set once, either from a builder or from a GDC factory.
  private final String m_manuId;

  private final String m_seriesId;

  private final String m_baseArtNo;

  private final String m_distRegion;

  private final String m_finalArtNo;

  private final String m_ofmlVarCode;

  private final boolean m_isSubArt;

  /**
   * Returns the current manufacturer ID.
   * @return the current manufacturer ID.
   */
  @GDCElement(id = 100, name = "manufacturerId")
  public String getManufacturerId() {
    // Element ids 100 to 106 belong to this class. ConfigArticleEvent adds 200 to 204, so the
    // ranges do not overlap.
    return m_manuId;
  }

  /**
   * Returns the current series ID.
   * @return the current series ID.
   */
  @GDCElement(id = 101, name = "seriesId")
  public String getSeriesId() {
    return m_seriesId;
  }

  /**
   * Returns the current base article number.
   * @return the current base article number.
   */
  @GDCElement(id = 102, name = "baseArticleNumber")
  public String getBaseArticleNumber() {
    return m_baseArtNo;
  }

  /**
   * Returns the current distribution region. Returns an empty string if the distribution region is not yet applicable.
   * @return the current distribution region or an empty string if the distribution region is not yet applicable.
   */
  @GDCElement(id = 103, name = "distributionRegion")
  public String getDistributionRegion() {
    // On the builder path this is never null: the empty string is the default, and the setter
    // rejects null.
    return m_distRegion;
  }

  /**
   * Returns the current final article number. Returns an empty string if the final article number is not yet applicable.
   * @return the current final article number or an empty string if the final article number is not yet applicable.
   */
  @GDCElement(id = 104, name = "finalArticleNumber")
  public String getFinalArticleNumber() {
    return m_finalArtNo;
  }

  /**
   * Returns the current OFML variant code.
   * <p>
   * Returns an empty string if no OFML variant code has been set.
   * @return the current OFML variant code or an empty string.
   */
  @GDCElement(id = 105, name = "ofmlVariantCode")
  public String getOFMLVariantCode() {
    return m_ofmlVarCode;
  }

  /**
   * Returns the current flag whether the basket item represents a sub-article.
   * @return the current flag whether the basket item represents a sub-article.
   */
  @GDCElement(id = 106, name = "isSubArticle")
  public boolean isSubArticle() {
    return m_isSubArt;
  }

  // Copies the factory's public fields as they were filled in. This path makes no null checks of
  // its own.
  protected BasketArticleEvent(BasketArticleEvent.AbstractGDCFactory factory) {
    super(factory);
    m_manuId = factory.manufacturerId;
    m_seriesId = factory.seriesId;
    m_baseArtNo = factory.baseArticleNumber;
    m_distRegion = factory.distributionRegion;
    m_finalArtNo = factory.finalArticleNumber;
    m_ofmlVarCode = factory.ofmlVariantCode;
    m_isSubArt = factory.isSubArticle;
  }

  // Only the session ID goes up to the superclass. The builder has already rejected null for every
  // field it holds.
  protected BasketArticleEvent(AbstractBuilder bld) {
    super(bld.m_sessionId);
    m_manuId = bld.m_manuId;
    m_seriesId = bld.m_seriesId;
    m_baseArtNo = bld.m_baseArtNo;
    m_distRegion = bld.m_distRegion;
    m_finalArtNo = bld.m_finalArtNo;
    m_ofmlVarCode = bld.m_ofmlVarCode;
    m_isSubArt = bld.m_isSubArt;
  }

  // Builder and factories

  /**
   * Base class for builders of basket article events.
   *
   */
  public static abstract class AbstractBuilder {

    protected UUID m_sessionId;

    protected String m_manuId;

    protected String m_seriesId;

    protected String m_baseArtNo;

    /**
     * The three optional strings default to "", so a build without calling their setters still
     * yields non-null values.
     */
    protected String m_distRegion = "";

    protected String m_finalArtNo = "";

    protected String m_ofmlVarCode = "";

    /**
     * Stays false unless setIsSubArticle is called.
     */
    protected boolean m_isSubArt;

    /**
     * These four values are required.
     */
    protected AbstractBuilder(UUID sessionId, String manuId, String seriesId, String baseArtNo) {
      m_sessionId = Util.gCheckNonNullArg(sessionId, "sessionId");
      m_manuId = Util.gCheckNonNullArg(manuId, "manuId");
      m_seriesId = Util.gCheckNonNullArg(seriesId, "seriesId");
      m_baseArtNo = Util.gCheckNonNullArg(baseArtNo, "baseArtNo");
    }

    /**
     * Sets the distribution region of the item.
     * @param distRegion the distribution region value. Use an empty string if the distribution region is not yet applicable.
     */
    public void setDistributionRegion(String distRegion) {
      // Null is rejected. Use the empty string for "not yet applicable".
      m_distRegion = Util.gCheckNonNullArg(distRegion, "distRegion");
    }

    /**
     * Sets the final article number of the item.
     * @param finalArtNo the final article number value. Use an empty string if the final article number is not yet
     *          applicable.
     */
    public void setFinalArticleNumber(String finalArtNo) {
      m_finalArtNo = Util.gCheckNonNullArg(finalArtNo, "finalArtNo");
    }

    /**
     * Sets the OFML variant code of the item.
     * @param ofmlVarCode the OFML variant code value. Use an empty string if the OFML variant code is not yet applicable.
     */
    public void setOFMLVariantCode(String ofmlVarCode) {
      m_ofmlVarCode = Util.gCheckNonNullArg(ofmlVarCode, "ofmlVarCode");
    }

    /**
     * Sets the sub-article flag of the item.
     * @param isSubArt the sub-article flag value.
     */
    public void setIsSubArticle(boolean isSubArt) {
      m_isSubArt = isSubArt;
    }

    /**
     * Builds and returns a basket article event object with the specified values.
     * @return a basket article event object with the specified values.
     */
    public abstract BasketArticleEvent build();

  } // BasketArticleEvent.AbstractBuilder

  /**
   * Base factory class for GDC.
   *
   */
  protected static abstract class AbstractGDCFactory extends BasketStatsEvent.AbstractGDCFactory {

    /**
     * Public, mutable fields read by the factory constructor above. Nothing in this class checks
     * them for null.
     */
    public String manufacturerId;

    public String seriesId;

    public String baseArticleNumber;

    public String distributionRegion;

    public String finalArticleNumber;

    public String ofmlVariantCode;

    public boolean isSubArticle;

  } // BasketArticleEvent.AbstractGDCFactory

} // egr.eai.basket.statistics.BasketArticleEvent
