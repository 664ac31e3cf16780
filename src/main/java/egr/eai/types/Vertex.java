package egr.eai.types;

import egr.generic.CType;
import egr.generic.NullArgumentException;

import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents a vertex for polygonal figures.
 * A vertex consists of a point and a normal vector.
 * The normal vector is optional.
 */

public final class Vertex
{
	/**
	 * The position of the vertex; every constructor sets it to a non-null value, so it is never
	 * null.
	 */
	public final Vector3 point;

	/**
	 * Null when the vertex has no normal; equals, eq, hashCode and format all treat null as a
	 * missing normal.
	 */
	public final Vector3 normal;

	/**
	 * Creates a vertex at Vector3.ZERO without a normal.
	 */
	public Vertex()
	{
		point = Vector3.ZERO;
		normal = null;
	}

	public Vertex(final Vector3 p)
	{
		if (p == null)
		{
			throw new NullArgumentException("point");
		}
		point = p;
		normal = null;
	}

	/**
	 * The normal may be null, which gives the same vertex as the one-argument constructor.
	 */
	public Vertex(final Vector3 p, final Vector3 n)
	{
		if (p == null)
		{
			throw new NullArgumentException("point");
		}
		point = p;
		normal = n;
	}

	/**
	 * Returns a String representation of this Vertex as produced by <code>format()</code>, containing the point and,
	 * if present, the normal.
	 */

	@Override
	public String toString()
	{
		final StringBuilder builder = new StringBuilder();
		format(builder);
		return builder.toString();
	}

	/**
	 * Two Vertex objects are equal iff their points as well as their normal vectors are equal. A vertex without a
	 * normal vector is only equal to another vertex without a normal vector.
	 */

	@Override
	public boolean equals(final Object obj)
	{
		if (!(obj instanceof Vertex)) return false;
		final Vertex vtx = (Vertex)obj;
		if (!point.equals(vtx.point)) return false;
		if (normal != null)
		{
			return normal.equals(vtx.normal);
		}
		else
		{
			return (vtx.normal == null);
		}
	}

	/**
	 * Vertex version of the <code>Tolerance.eq()</code> method.
	 */

	public boolean eq(final Vertex vtx)
	{
		if (!point.eq(vtx.point)) return false;
		if (normal != null)
		{
			return normal.eq(vtx.normal);
		}
		else
		{
			return (vtx.normal == null);
		}
	}

	/**
	 * Consistent with equals: a missing normal contributes 0, so equal vertices hash alike.
	 */
	@Override
	public int hashCode()
	{
		int result = 5;
		result = 43*result + point.hashCode();
		return 43*result + ((normal != null) ? normal.hashCode() : 0);
	}

	/**
	 * Formats this object at the end of a <code>StringBuilder</code> to later be parsed by one of the static parsing
	 * methods of this class. The format of the string is: <code>"[ POINT , NORMAL ]"</code> where <code>POINT</code> is
	 * the string representation of the point and <code>NORMAL</code> is the string representation of the normal vector.
	 *
	 * @param s The <code>StringBuilder</code>.
	 */

	public void format(final StringBuilder s)
	{
		s.append('[');
		point.format(s);
		// The separator is written even without a normal, giving "[POINT, ]", which parse accepts
		// as a vertex without a normal.
		s.append(", ");
		if (normal != null)
		{
			normal.format(s);
		}
		s.append(']');
	}

	/**
	 * Parses a vertex as formatted by the <code>format()</code> method, ignoring all leading and trailing whitespace.
	 *
	 * @param s The string to parse.
	 * @return The parsed vertex.
	 * @throws ParseException If parsing failed.
	 */

	public static Vertex parse(final String s) throws ParseException
	{
		final StringCharacterIterator iter = new StringCharacterIterator(s);
		final Vertex v = parse(iter);

		// Starts at the character after the closing ']'; only trailing ASCII spaces may follow.
		for (char c = iter.current(); c != CharacterIterator.DONE; c = iter.next())
		{
			if (!CType.isAsciiSpace(c))
			{
				throw new ParseException("vertex followed by non-space character", iter.getIndex());
			}
		}

		return v;
	}

	/**
	 * Parses a vertex as formatted by the <code>format()</code> method, beginning at an offset specified by the passed-in
	 * <code>ParsePosition</code> object. Upon return, the parse position will be set to one past the last character
	 * parsed.
	 *
	 * @param s The source string.
	 * @param pos The position to start parsing at. Upon return, this is set to one past the last character parsed.
	 * @return The parsed vertex.
	 * @throws ParseException If parsing failed.
	 */

	public static Vertex parse(final String s, final ParsePosition pos) throws ParseException
	{
		final StringCharacterIterator iter = new StringCharacterIterator(s, pos.getIndex());
		try
		{
			return parse(iter);
		}
		catch (final ParseException ex)
		{
			pos.setErrorIndex(ex.getErrorOffset());
			throw ex;
		}
		finally
		{
			// Runs on success and failure alike, so after a failure the index is left where the
			// iterator stopped, next to the error index.
			pos.setIndex(iter.getIndex());
		}
	}

	/**
	 * Parses a vertex as formatted by the <code>format()</code> method, beginning at the character given by the current
	 * position of the specified <code>CharacterIterator</code>. If no exception is thrown, the iterator is advanced to
	 * the character after the last parsed character.
	 *
	 * @param iter The character iterator to obtain characters from.
	 * @return The parsed vertex.
	 * @throws ParseException If parsing failed.
	 */

	public static Vertex parse(final CharacterIterator iter) throws ParseException
	{
		// Leading ASCII spaces are skipped before the '['.
		char c = iter.current();
		while (CType.isAsciiSpace(c))
		{
			c = iter.next();
		}
		if (c != '[') throw new ParseException("'[' expected", iter.getIndex());
		c = iter.next();
		final Vector3 p = Vector3.parse(iter);

		c = iter.current();
		while (CType.isAsciiSpace(c))
		{
			c = iter.next();
		}
		if (c != ',') throw new ParseException("',' expected", iter.getIndex());
		c = iter.next();
		while (CType.isAsciiSpace(c))
		{
			c = iter.next();
		}

		final Vector3 n;
		// A ']' directly after the comma means the vertex has no normal.
		if (c == ']')
		{
			n = null;
		}
		else
		{
			n = Vector3.parse(iter);

			c = iter.current();
			while (CType.isAsciiSpace(c))
			{
				c = iter.next();
			}
		}

		if (c != ']') throw new ParseException("']' expected", iter.getIndex());
		// Consumes the ']' so the iterator ends one past the vertex.
		iter.next();

		return new Vertex(p, n);
	}

	/**
	 * Parses a bracketed, comma-separated list of vertices, ignoring all leading and trailing whitespace.
	 *
	 * @param s The string to parse.
	 * @return The parsed list.
	 * @throws ParseException If parsing failed.
	 */

	public static List<Vertex> parseVertexList(final String s) throws ParseException
	{
		final StringCharacterIterator iter = new StringCharacterIterator(s);
		final List<Vertex> list = parseVertexList(iter);

		for (char c = iter.current(); c != CharacterIterator.DONE; c = iter.next())
		{
			if (!CType.isAsciiSpace(c))
			{
				throw new ParseException("vertex list followed by non-space character", iter.getIndex());
			}
		}

		return list;
	}

	/**
	 * Parses a bracketed, comma-separated list of vertices.
	 *
	 * @param iter The character iterator to obtain characters from.
	 * @return The parsed list.
	 * @throws ParseException If parsing failed.
	 */

	public static List<Vertex> parseVertexList(final CharacterIterator iter) throws ParseException
	{
		char c = iter.current();
		while (CType.isAsciiSpace(c))
		{
			c = iter.next();
		}
		if (c != '[') throw new ParseException("'[' expected", iter.getIndex());
		c = iter.next();
		while (CType.isAsciiSpace(c))
		{
			c = iter.next();
		}

		final List<Vertex> list;
		if (c == ']')
		{
			// "[]" yields an immutable empty list, while a non-empty result is an ArrayList.
			list = Collections.emptyList();
		}
		else
		{
			list = new ArrayList<>();
			do
			{
				list.add(parse(iter));
				c = iter.current();
				while (CType.isAsciiSpace(c))
				{
					c = iter.next();
				}
				// After a comma the loop continues unless a ']' follows, so a trailing comma as in
				// "[v, ]" is accepted.
				if (c == ',')
				{
					c = iter.next();
					while (CType.isAsciiSpace(c))
					{
						c = iter.next();
					}
				}
				else if (c != ']')
				{
					throw new ParseException("',' or ']' expected", iter.getIndex());
				}
			}
			while (c != ']');
		}

		iter.next();
		return list;
	}

}
