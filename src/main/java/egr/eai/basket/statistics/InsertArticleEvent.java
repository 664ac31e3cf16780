package egr.eai.basket.statistics;

import egr.generic.gdr.convert.annotation.GDCType;

import java.util.UUID;

/**
 * An event that signals that an article has been inserted into the basket.
 *
 */
@GDCType(uuid = "e94a83b6-5cfd-4f00-80cd-0da52752b35a", factoryClass = InsertArticleEvent.GDCFactory.class)
public class InsertArticleEvent extends BasketArticleEvent {

  /**
   * Returns a new builder object for an event.
   * @param sessionId the session ID associated with the event.
   * @param manuId the current manufacturer ID.
   * @param seriesId the current series ID.
   * @param baseArtNo the current base article number.
   * @return a new builder object for an event.
   */
  public static Builder builder(UUID sessionId, String manuId, String seriesId, String baseArtNo) {
    // AbstractBuilder rejects null for all four arguments. The distribution region, final article
    // number and variant code start as empty strings.
    return new Builder(sessionId, manuId, seriesId, baseArtNo);
  }

  /**
   * Declares no extra fields or GDC elements beyond those inherited.
   */
  private InsertArticleEvent(GDCFactory factory) {
    super(factory);
  }

  /**
   * Private, so the builder and the GDC factory are the only ways to create an instance.
   */
  private InsertArticleEvent(Builder bld) {
    super(bld);
  }

  // Builder and factory

  /**
   * A builder for <code>InsertArticleEvent</code> objects.
   *
   */
  public static final class Builder extends BasketArticleEvent.AbstractBuilder {

    private Builder(UUID sessionId, String manuId, String seriesId, String baseArtNo) {
      super(sessionId, manuId, seriesId, baseArtNo);
    }

    /**
     * Builds and returns an event object with the specified values.
     * @return an event object with the specified values.
     */
    @Override
    public InsertArticleEvent build() {
      // Every call yields a new event, so the same builder can be reused.
      return new InsertArticleEvent(this);
    }

  } // InsertArticleEvent.Builder

  /**
   * GDC factory class for the {@link InsertArticleEvent} class.
   *
   */
  static final class GDCFactory extends BasketArticleEvent.AbstractGDCFactory {

    /**
     * Creates an instance of <code>InsertArticleEvent</code> with the values of this factory and returns it.
     * @return an instance of <code>InsertArticleEvent</code> with the values of this factory.
     */
    public InsertArticleEvent createInstance() {
      return new InsertArticleEvent(this);
    }

  } // InsertArticleEvent.GDCFactory

} // egr.eai.basket.statistics.InsertArticleEvent
