package egr.generic;

/**
 * Represents a runnable task that can throw a checked exception.
 * <p>
 * @param <X> type of the exception the runnable task can throw
 */
@FunctionalInterface
public interface GRunnable<X extends Exception> {
	/**
	 * Runs the task.
	 * <p>
	 * @exception X if the task throws a checked exception of type <em>X</em>
	 */
	void run() throws X;
}
