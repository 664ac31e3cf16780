package egr.eai.basket.statistics;

import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.Util;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCType;

import java.util.ArrayList;
import java.util.Optional;
import java.util.UUID;

/**
 * An event that signals that a basket article item has been configured.
 *
 */
@GDCType(uuid = "949ae94c-7358-40ee-835f-d964e1d09e6d", factoryClass = ConfigArticleEvent.GDCFactory.class)
public class ConfigArticleEvent extends BasketArticleEvent {

  /**
   * An empty Optional means the previous value was never set on the builder.
   */
  private final Optional<String> m_oldManuId;

  private final Optional<String> m_oldSeriesId;

  private final Optional<String> m_oldBaseArtNo;

  private final Optional<String> m_oldDistRegion;

  private final ImmutableList<PropertyChange> m_propChanges;

  /**
   * Returns the previous manufacturer ID.
   * @return the previous manufacturer ID.
   */
  @GDCElement(id = 200, name = "oldManufacturerId")
  public Optional<String> getOldManufacturerId() {
    return m_oldManuId;
  }

  /**
   * Returns the previous series ID.
   * @return the previous series ID.
   */
  @GDCElement(id = 201, name = "oldSeriesId")
  public Optional<String> getOldSeriesId() {
    return m_oldSeriesId;
  }

  /**
   * Returns the previous base article number.
   * @return the previous base article number.
   */
  @GDCElement(id = 202, name = "oldBaseArticleNumber")
  public Optional<String> getOldBaseArticleNumber() {
    return m_oldBaseArtNo;
  }

  /**
   * Returns the previous distribution region.
   * @return the previous distribution region.
   */
  @GDCElement(id = 203, name = "oldDistributionRegion")
  public Optional<String> getOldDistributionRegion() {
    return m_oldDistRegion;
  }

  /**
   * Returns the property changes of the basket item.
   * @return the property changes of the basket item.
   */
  @GDCElement(id = 204, name = "propertyChanges")
  public ImmutableList<PropertyChange> getPropertyChanges() {
    return m_propChanges;
  }

  /**
   * Returns a new builder object for an event.
   * @param sessionId the session ID associated with the event.
   * @param manuId the current manufacturer ID.
   * @param seriesId the current series ID.
   * @param baseArtNo the current base article number.
   * @return a new builder object for an event.
   */
  public static Builder builder(UUID sessionId, String manuId, String seriesId, String baseArtNo) {
    return new Builder(sessionId, manuId, seriesId, baseArtNo);
  }

  /**
   * Takes the old values and the property list from the factory as they are, without checks.
   */
  private ConfigArticleEvent(GDCFactory factory) {
    super(factory);
    m_oldManuId = factory.oldManufacturerId;
    m_oldSeriesId = factory.oldSeriesId;
    m_oldBaseArtNo = factory.oldBaseArticleNumber;
    m_oldDistRegion = factory.oldDistributionRegion;
    m_propChanges = factory.propertyChanges;
  }

  private ConfigArticleEvent(Builder bld) {
    super(bld);
    m_oldManuId = bld.m_oldManuId;
    m_oldSeriesId = bld.m_oldSeriesId;
    m_oldBaseArtNo = bld.m_oldBaseArtNo;
    m_oldDistRegion = bld.m_oldDistRegion;
    // Turns the builder's ArrayList into the ImmutableList type that the getter returns.
    m_propChanges = Immutable.copy(bld.m_propChanges);
  }

  // Builder and factory

  /**
   * A builder for <code>ConfigArticleEvent</code> objects.
   *
   */
  public static final class Builder extends BasketArticleEvent.AbstractBuilder {

    /**
     * Starts empty, and only the matching setter changes it. Once set, there is no way to reset it
     * to empty.
     */
    private Optional<String> m_oldManuId = Optional.empty();

    private Optional<String> m_oldSeriesId = Optional.empty();

    private Optional<String> m_oldBaseArtNo = Optional.empty();

    private Optional<String> m_oldDistRegion = Optional.empty();

    /**
     * Final and reused for every build() on this builder. clearPropertyChanges() is the only way
     * to drop entries.
     */
    private final ArrayList<PropertyChange> m_propChanges = new ArrayList<>();

    /**
     * AbstractBuilder checks the required arguments for null.
     */
    private Builder(UUID sessionId, String manuId, String seriesId, String baseArtNo) {
      super(sessionId, manuId, seriesId, baseArtNo);
    }

    /**
     * Sets the previous manufacturer ID.
     * @param oldManuId the previous manufacturer ID.
     */
    public void setOldManufacturerId(String oldManuId) {
      // Optional.of throws NullPointerException for null, so a null previous ID cannot be stored.
      m_oldManuId = Optional.of(oldManuId);
    }

    /**
     * Sets the previous series ID.
     * @param oldSeriesId the previous series ID.
     */
    public void setOldSeriesId(String oldSeriesId) {
      m_oldSeriesId = Optional.of(oldSeriesId);
    }

    /**
     * Sets the previous base article number.
     * @param oldBaseArtNo the previous base article number.
     */
    public void setOldBaseArticleNumber(String oldBaseArtNo) {
      m_oldBaseArtNo = Optional.of(oldBaseArtNo);
    }

    /**
     * Sets the previous distribution region.
     * @param oldDistRegion the previous distribution region.
     */
    public void setOldDistributionRegion(String oldDistRegion) {
      m_oldDistRegion = Optional.of(oldDistRegion);
    }

    /**
     * Adds a property change of the basket item. Will be returned with
     * {@link ConfigArticleEvent#getPropertyChanges()}.
     * @param propChange an additional property change of the basket item.
     */
    public void addPropertyChange(PropertyChange propChange) {
      // Null is rejected. Duplicate changes are kept, and each new entry is appended after the
      // earlier ones.
      m_propChanges.add(Util.gCheckNonNullArg(propChange, "propChange"));
    }

    /**
     * Removes all previously added property changes for the basket item.
     */
    public void clearPropertyChanges() {
      m_propChanges.clear();
    }

    /**
     * Builds and returns an event object with the specified values.
     * @return an event object with the specified values.
     */
    @Override
    public ConfigArticleEvent build() {
      // Each call builds a new event from the builder's current state, so one builder can produce
      // several events.
      return new ConfigArticleEvent(this);
    }

  } // ConfigArticleEvent.Builder

  /**
   * GDC factory class for the {@link ConfigArticleEvent} class.
   *
   */
  static final class GDCFactory extends BasketArticleEvent.AbstractGDCFactory {

    /**
     * Public and mutable. The private constructor reads these fields without checks.
     */
    public Optional<String> oldManufacturerId;

    public Optional<String> oldSeriesId;

    public Optional<String> oldBaseArticleNumber;

    public Optional<String> oldDistributionRegion;

    public ImmutableList<PropertyChange> propertyChanges;

    /**
     * Creates an instance of <code>ConfigArticleEvent</code> with the values of this factory and returns it.
     * @return an instance of <code>ConfigArticleEvent</code> with the values of this factory.
     */
    public ConfigArticleEvent createInstance() {
      // This method is the only caller of the private constructor that takes a GDCFactory.
      return new ConfigArticleEvent(this);
    }

  } // ConfigArticleEvent.GDCFactory

} // egr.eai.basket.statistics.ConfigArticleEvent
