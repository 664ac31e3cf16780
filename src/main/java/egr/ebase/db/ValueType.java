/*
 * Kinds of values that keys and fields can hold.
 */
package egr.ebase.db;

public enum ValueType {
	Int, UInt, Float, String, Date
}
