package egr.eai.basket;

/**
 * Token for notification inhibition support. The token object acts as a ticket for enabling
 * notifications again when closing it.
 */
public interface INotificationContext extends AutoCloseable {
    /**
     * Narrows AutoCloseable.close so it throws no checked exception; try-with-resources needs no
     * catch.
     */
    @Override
    public void close();
}
