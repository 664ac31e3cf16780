package egr.eai.fw.licensing;

import egr.generic.NullArgumentException;

//======================================================================================================================
// LicAttribute class.
/**
 * A {@link LicAttribute} is a key value pair used in the context of feature matching.
 */
public final class LicAttribute implements Comparable<LicAttribute> // checkstyle: resume
{
	// Private fields
	private final String key;
	private final String value;

	// Public constructors
	public LicAttribute()
	{
		// Empty key and value keep both fields non-null, so hashCode, equals and compareTo never
		// dereference null.
		this.key = this.value = "";
	}

	/**
	 * Nulls are rejected here so that later methods can dereference both fields.
	 */
	public LicAttribute(String key_, String value_)
	{
		// check arguments
		if (key_ == null)
		{
			throw new NullArgumentException("key");
		}
		if (value_ == null)
		{
			throw new NullArgumentException("value");
		}

		// initialize fields
		this.key = key_;
		this.value = value_;
	}

	// Public methods
	@Override
	public int hashCode()
	{
		// Key and value are weighted differently, so swapping them changes the hash; equal
		// attributes always hash equally.
		return 89 * (89 * 7 + this.key.hashCode()) + this.value.hashCode();
	}

	@Override
	public boolean equals(Object obj_)
	{
		if (!(obj_ instanceof LicAttribute))
		{
			return false;
		}

		if (this == obj_)
		{
			return true;
		}

		final LicAttribute att = (LicAttribute)obj_;
		return this.key.equals(att.key) && this.value.equals(att.value);
	}

	@Override
	public int compareTo(LicAttribute other_)
	{
		if (this == other_)
		{
			return 0;
		}

		// Orders by key, then by value, so the ordering agrees with equals.
		int delta = this.key.compareTo(other_.key);
		if (delta == 0)
		{
			delta = this.value.compareTo(other_.value);
		}

		return delta;
	}

	public String getKey()
	{
		return this.key;
	}

	public String getValue()
	{
		return this.value;
	}
}
