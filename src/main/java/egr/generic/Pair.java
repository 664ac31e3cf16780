package egr.generic;

import java.util.Comparator;
import java.util.Map;
import java.util.Objects;

/**
 * 두 객체를 쌍으로 묶은 객체.
 * 
 *	@param <T1> 첫번째 구성객체의 타입
 *	@param <T2> 두번째 구성객체의 타입
 */
public final
class Pair<T1, T2> extends Tuple {
	private final T1 m_first;
	private final T2 m_second;
	
	@SuppressWarnings("unchecked")
	private static final Pair<?, ?> s_empty = new Pair<>(null, null);
	
	@SuppressWarnings("unchecked")
	public static <T1, T2> Pair<T1, T2> empty() {
		return (Pair<T1, T2>)s_empty;
	}
	
	/**
	 * <Pair> 객체 생성자.
	 */
	public Pair(T1 first, T2 second) {
		m_first = first;
		m_second = second;
	}
	
	@Override
	public Object get(int idx) {
		switch ( idx ) {
		case 0: return m_first;
		case 1: return m_second;
		}
		
		throw new IndexOutOfBoundsException();
	}
	
	@Override
	public int size() {
		return 2;
	}

	/**
	 * 첫번째 객체를 반환한다.
	 */
	public T1 getFirst() {
		return m_first;
	}

	/**
	 * 두번째 객체를 반환한다.
	 */
	public T2 getSecond() {
		return m_second;
	}

	/**
	 * 객체를 비교해 같으면 true 를 반환한다.
	 * Pair 객체가 아니라면 false 를 반환한다.
	 * 쌍을 이루는 객체가 다를경우 false 를 반환한다.
	 * 쌍을 이루는 객체가 Primitive type 일 경우 Boxing 이 되어 비교된다.
	 */
	@Override
	public boolean equals(Object obj) {
		if ( this == obj ) {
			return true;
		}
		
		if ( obj instanceof Pair<?,?> == false ) {
			return false;
		}
		
		Pair pair = (Pair)obj;
		return Objects.equals(m_first, pair.m_first)
						&& Objects.equals(m_second, pair.m_second);
	}
	
	@Override
	public int hashCode() {
		int code = 7;
		
		final int prime = 43;
		code = prime * code + Objects.hashCode(m_first);
		// Member order matters: the result is (7*43 + h1)*43 + h2, so swapping members changes the
		// hash.
		code = prime * code + Objects.hashCode(m_second);
		
		return code;
	}
	
	public static <S extends Comparable<? super S>, T extends Comparable<? super T>>
		Comparator<Pair<S,T>> comparator() {
		return (x,y) -> {
			// Orders by first, then by second. Null members throw NullPointerException.
			int diff = x.getFirst().compareTo(y.getFirst());
			return (diff != 0) ? diff : x.getSecond().compareTo(y.getSecond());
		};
	}
	
	/**
	 * Entry object를 {@link Pair}로 변환한다.
	 * @param entry	변환시킬 엔트리 객체.
	 * @return			변환된 {@link Pair} 객체.
	 */
	public static <T1,T2> Pair<T1,T2> fromMapEntry(Map.Entry<T1,T2> entry) {
		// Copies key and value at call time, so a later setValue on the entry is not reflected.
		return new Pair<>(entry.getKey(), entry.getValue());
	}
}
