package egr.generic;

import java.util.function.Predicate;

/**
 * This class contains utility methods that produce constant {@link Predicate}s.
 */
public final class Predicates
{
	private Predicates()
	{
	}

	/**
	 * and, or and negate return the constants or the argument instead of composing, so combining
	 * with alwaysTrue or alwaysFalse adds no wrapper.
	 */
	private static final Predicate<Object> s_alwaysTrue = new Predicate<Object>()
	{
		@Override
		public boolean test(Object o)
		{
			return true;
		}

		@Override
		public Predicate and(Predicate predicate)
		{
			// The argument is returned as is, so a null argument comes back instead of being
			// rejected.
			return predicate;
		}

		@Override
		public Predicate<Object> negate()
		{
			return s_alwaysFalse;
		}

		@Override
		public Predicate or(Predicate predicate)
		{
			return this;
		}
	};

	private static final Predicate<Object> s_alwaysFalse = new Predicate<Object>()
	{
		@Override
		public boolean test(Object o)
		{
			return false;
		}

		@Override
		public Predicate and(Predicate predicate)
		{
			return this;
		}

		@Override
		public Predicate<Object> negate()
		{
			return s_alwaysTrue;
		}

		@Override
		public Predicate or(Predicate predicate)
		{
			return predicate;
		}
	};

	/**
	 * negate maps isNull and isNotNull onto each other; and and or keep the default composition.
	 */
	private static final Predicate<Object> s_isNull = new Predicate<Object>()
	{
		@Override
		public boolean test(Object o)
		{
			return o == null;
		}

		@Override
		public Predicate<Object> negate()
		{
			return s_isNotNull;
		}
	};

	private static final Predicate<Object> s_isNotNull = new Predicate<Object>()
	{
		@Override
		public boolean test(Object o)
		{
			return o != null;
		}

		@Override
		public Predicate<Object> negate()
		{
			return s_isNull;
		}
	};

	/**
	 * Returns predicate that returns true when called with <code>test(&#42;)</code> method call.
	 */
	public static <T> Predicate<T> alwaysTrue()
	{
		// The cast is unchecked; test never uses the argument's type.
		return (Predicate<T>)s_alwaysTrue;
	}
	
	/**
	 * Returns predicate that returns false when called with <code>test(&#42;)</code> method call.
	 */
	public static <T> Predicate<T> alwaysFalse()
	{
		return (Predicate<T>)s_alwaysFalse;
	}

	/**
	 * Returns predicate that returns true only when the reference passed is a null reference.
	 */
	public static <T> Predicate<T> isNull()
	{
		return (Predicate<T>)s_isNull;
	}

	/**
	 * Returns predicate that returns true only when the reference passed is not a null reference.
	 */
	public static <T> Predicate<T> isNotNull()
	{
		return (Predicate<T>)s_isNotNull;
	}
}
