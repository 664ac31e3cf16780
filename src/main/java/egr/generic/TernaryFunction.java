package egr.generic;

/**
 * A function that accepts three parameters.
 * 
 * @see java.util.function
 */
@FunctionalInterface
public interface TernaryFunction<T1, T2, T3, R> {
	/**
	 * Invokes the function.
	 * 
	 * @return The function's return value
	 */
	public R apply(T1 first, T2 second, T3 third);
}
