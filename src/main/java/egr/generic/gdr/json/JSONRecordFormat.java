/*
 * How JSONEncoder frames a session: one value, several, or a bracketed array.
 */
package egr.generic.gdr.json;

public enum JSONRecordFormat
{
	SingleValue, 

	MultiValue, 

	Array; 

	private JSONRecordFormat()
	{
	}
}
