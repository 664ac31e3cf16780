package egr.eai.basket.statistics;

import egr.generic.gdr.convert.annotation.GDCType;

import java.util.UUID;

/**
 * An event that signals that an article has been removed from the basket.
 *
 */
@GDCType(uuid = "024ace31-0c50-4acf-908e-3968db66b47f", factoryClass = DeleteArticleEvent.GDCFactory.class)
public class DeleteArticleEvent extends BasketArticleEvent {

  /**
   * Returns a new builder object for an event.
   * @param sessionId the session ID associated with the event.
   * @param manuId the current manufacturer ID.
   * @param seriesId the current series ID.
   * @param baseArtNo the current base article number.
   * @return a new builder object for an event.
   */
  public static Builder builder(UUID sessionId, String manuId, String seriesId, String baseArtNo) {
    // AbstractBuilder rejects a null session or ID. The optional strings default to empty.
    return new Builder(sessionId, manuId, seriesId, baseArtNo);
  }

  /**
   * Adds no fields of its own. Everything comes from BasketArticleEvent.
   */
  private DeleteArticleEvent(GDCFactory factory) {
    super(factory);
  }

  /**
   * Private, so instances come only from Builder.build() or GDCFactory.createInstance().
   */
  private DeleteArticleEvent(Builder bld) {
    super(bld);
  }

  // Builder and factory

  /**
   * A builder for <code>DeleteArticleEvent</code> objects.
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
    public DeleteArticleEvent build() {
      // Each call returns a new event from the builder's current values.
      return new DeleteArticleEvent(this);
    }

  } // DeleteArticleEvent.Builder

  /**
   * GDC factory class for the {@link DeleteArticleEvent} class.
   *
   */
  static final class GDCFactory extends BasketArticleEvent.AbstractGDCFactory {

    /**
     * Creates an instance of <code>DeleteArticleEvent</code> with the values of this factory and returns it.
     * @return an instance of <code>DeleteArticleEvent</code> with the values of this factory.
     */
    public DeleteArticleEvent createInstance() {
      return new DeleteArticleEvent(this);
    }

  } // DeleteArticleEvent.GDCFactory

} // egr.eai.basket.statistics.DeleteArticleEvent
