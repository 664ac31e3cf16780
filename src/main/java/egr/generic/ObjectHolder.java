/*
 * Holds one value in a public mutable field, null unless given.
 */
package egr.generic;

public class ObjectHolder<T> {
	public T value;
	
	public ObjectHolder() { }
	
	public ObjectHolder(T value) {
		this.value = value;
	}
}
