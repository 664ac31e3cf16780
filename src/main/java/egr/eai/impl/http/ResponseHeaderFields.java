/*
 * Turns configuration text into per-header rules, each keyed by a URL path prefix and a glob
 * pattern for the rest of the path, and applies them to responses. configure parses each non-blank
 * line, sorts the lines by header name and prefix, and has makeField build one Field per name.
 * Each entry links to its nearest ancestor prefix group. updateResponseHeaders scans those entries
 * backwards from a binary-search position, so it tries deeper prefixes first and then climbs
 * through the links. If configure throws, the previous rule list stays in effect.
 */
package egr.eai.impl.http;

import com.sun.net.httpserver.Headers;

import egr.eai.exceptions.ArgumentException;
import egr.eai.fw.IApplication;
import egr.generic.CType;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.Pair;
import egr.generic.StringCharIterator;
import egr.generic.Strings;
import egr.generic.http.HeaderFields;
import egr.generic.io.Paths;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ResponseHeaderFields
{
	private final IApplication m_app;
	private List<Field> m_fields;
	
	ResponseHeaderFields(final IApplication app)
	{
		assert app != null;
		
		m_fields = Immutable.emptyList();
		m_app = app;
	}
	
	/**
	 * List.sort is stable, so lines with the same name and prefix keep their input order. Because
	 * lookup scans backwards, the later of two such lines is tried first.
	 */
	void configure(final String config) throws ArgumentException
	{
		final ArrayList<ConfigLine> configLines = new ArrayList<>();
		final ConfigParser configParser = new ConfigParser();
		final String[] lines = Strings.gSplit(config, '\n');
		
		for (final String line : lines)
		{
			final String trimmedLine = Strings.gTrim(line);
			
			if (!trimmedLine.isEmpty())
				configLines.add(configParser.parseLine(trimmedLine));
		}
		
		configLines.sort((final ConfigLine cl1, final ConfigLine cl2) ->
		{
			int cmp = cl1.name.compareTo(cl2.name);
			
			if (cmp == 0)
				cmp = cl1.prefix.compareTo(cl2.prefix);
			
			return cmp;
		});
		
		final ArrayList<Field> fields = new ArrayList<>();
		final int cnt = configLines.size();
		
		// Cuts the sorted list into runs of equal names: names A, A, B give sublists [0,2) and
		// [2,3). The comparison is case-sensitive.
		for (int i=0; i<cnt; )
		{
			final String fieldName = configLines.get(i).name;
			int j = i + 1;
			
			while (j < cnt && (configLines.get(j).name.equals(fieldName)))
				++j;
			
			fields.add(makeField(configLines.subList(i, j)));
			
			i = j;
		}
		
		m_fields = Immutable.copy(fields);
	}
	
	void updateResponseHeaders(final String urlPath, final Headers resphdrs)
	{
		for (final Field field : m_fields)
			updateResponseHeaders(urlPath, resphdrs, field);
	}

	/**
	 * Sets at most one value for field.name, and Headers.put replaces any earlier value. Example:
	 * take entries [0] "/" "**" (link 0), [1] "/a/" "*.html" (link 1) and [2] "/b/" "**" (link 1),
	 * with urlPath "/a/x.css". upperBound gives 2. Entry 1 matches the prefix but not the pattern,
	 * so its link sends idx to entry 0, whose null pattern matches anything.
	 */
	private void updateResponseHeaders(final String urlPath, final Headers resphdrs, final Field field)
	{
		final List<Entry> entries = field.entries;
		int idx = upperBound(entries, urlPath);
		
		while (--idx >= 0)
		{
			Entry entry = entries.get(idx);
			final String prefix = entry.prefix;
		
			if (urlPath.startsWith(prefix))
			{
				Suffix urlPathSuffix = null;
				
				for (;;)
				{
					Pattern pattern = entry.pattern;
					
					if (pattern == null)
					{
						resphdrs.put(field.name, entry.value);
						return;
					}
					
					if (urlPathSuffix == null)
						urlPathSuffix = new Suffix(urlPath, prefix.length());
					
					final Matcher m = pattern.matcher(urlPathSuffix);
				
					if (m.matches())
					{
						resphdrs.put(field.name, entry.value);
						return;
					}
				
					// A -2 entry has the same pattern as the previous entry, so that entry would
					// fail too and is skipped.
					while (entry.link == -2)
						entry = entries.get(--idx);
				
					// Only the first entry of a prefix group has a link of 0 or more, so reaching
					// it means the whole group failed.
					if (entry.link != -1)
						break;
					
					entry = entries.get(--idx);
				}
			}
			else
			{
				// The prefix does not apply, so rewind to the group's first entry and take its
				// link.
				while (entry.link < 0)
					entry = entries.get(--idx);
			}
			
			// continue with the entries of the parent prefix
			idx = entry.link;
		}
	}

	/**
	 * Expects one name's lines sorted by prefix. A repeated prefix gets -1, or -2 if its pattern
	 * text also repeats. A new prefix gets the upper bound of its nearest ancestor present: for
	 * "/a/b/" it tries "/a/", then "/", then an empty string whose bound is 0.
	 */
	private Field makeField(final List<ConfigLine> entries)
	{
		assert !entries.isEmpty();
		
		Entry[] result;
		int link;
		final int cnt = entries.size();
		ConfigLine ce = entries.get(0);
		
		result = new Entry[cnt];
		result[0] = new Entry(ce, 0);
		
		if (cnt > 1)
		{
			String parentPrefix;
			String prefix = ce.prefix;
			Pattern parentPattern;
			Pattern pattern = ce.pattern;
			
			for (int i=1; i<cnt; ++i)
			{
				parentPrefix = prefix;
				parentPattern = pattern;
				ce = entries.get(i);
				prefix = ce.prefix;
				pattern = ce.pattern;
				
				if (prefix.equals(parentPrefix))
					link = (equalPatterns(pattern, parentPattern) ? -2 : -1);
				else
				{
					String parentPrefix2 = prefixParent(prefix);
					
					for (;;)
					{
						link = upperBound(entries, parentPrefix2);
						
						if (link <= 0 || prefix.startsWith(entries.get(link - 1).prefix))
							break;
						
						parentPrefix2 = prefixParent(parentPrefix2);
					}
				}
				
				result[i] = new Entry(ce, link);
			}
		}
		
		return new Field(ce.name, Immutable.wrap(result));
	}
	
	/**
	 * Returns the index just past the entries whose prefix compares at or below pathPrefix. A
	 * prefix sorts before every string it starts, so every entry whose prefix starts the path lies
	 * below this index.
	 */
	private static int upperBound(final List<? extends Entry> entries, final String pathPrefix)
	{
		int i = 0;
		int j = entries.size();
		
		while (i != j)
		{
			final int k = (i + j) >> 1;
			
			if (entries.get(k).prefix.compareTo(pathPrefix) <= 0)
				i = k + 1;
			else
				j = k;
		}
		
		return j;
	}
	
	/**
	 * "/a/b/" gives "/a/" and "/" gives an empty string, because the search starts before the
	 * trailing slash.
	 */
	private static String prefixParent(final String prefix)
	{
		final int i = prefix.lastIndexOf('/', prefix.length() - 2);
		return prefix.substring(0, i + 1);
	}
	
	/**
	 * Two null patterns, both meaning match-all, count as equal; a null and a compiled pattern do
	 * not.
	 */
	private static boolean equalPatterns(final Pattern p1, final Pattern p2)
	{
		return (p1 != null && p2 != null ? p1.pattern().equals(p2.pattern()) : p1 == p2);
	}
	
	private static final class Field
	{
		final String name;
		final ImmutableList<Entry> entries;

		Field(final String name, final List<Entry> entries)
		{
			this.name = name;
			this.entries = Immutable.copy(entries);
		}
	}
	
	private static class Entry
	{
		final String prefix;
		final Pattern pattern;
		final ImmutableList<String> value;
		// upper bound of the parent prefix entries; -1: same prefix as the previous entry, -2: same prefix and pattern
		final int link;
		
		Entry(final String prefix, final Pattern pattern, final String value)
		{
			this.prefix = prefix;
			this.pattern = pattern;
			this.value = Immutable.singletonList(value);
			this.link = 0;
		}
		
		Entry(final ConfigLine clp, final int link)
		{
			this.prefix = clp.prefix;
			this.pattern = clp.pattern;
			this.value = clp.value;
			this.link = link;
		}
	}
	
	private static final class ConfigLine extends Entry
	{
		final String name;
		
		ConfigLine(final String prefix, final Pattern pattern, final String name, final String value)
		{
			super(prefix, pattern, value);
			
			this.name = name;
		}
	}
	
	private final class ConfigParser
	{
		private final HashMap<String, Pattern> m_patternCache;
		
		ConfigParser()
		{
			m_patternCache = new HashMap<>();
		}
			
		ConfigLine parseLine(final String line) throws ArgumentException
		{
			final int sep = Strings.gFindFirstOf(line, Paths.PATHNAME_SEPARATORS);
			
			if (sep == -1)
				throw new ArgumentException("entry-line", "pathname separator missing");
			
			final String path = line.substring(0, sep);
			final String field = line.substring(sep + 1);
			final Pair<String, Pattern> p = validatePath(path);
			final String prefix = p.getFirst();
			final Pattern pattern = p.getSecond();
			final Pair<String, String> p2 = parseField(field);
			final String name = p2.getFirst();
			final String value = p2.getSecond();
			
			return new ConfigLine(prefix, pattern, name, value);
		}
		
		/**
		 * Accepts only Cache-Control, in any ASCII case, whose value must pass the response
		 * cache-control check. A ParseException becomes an ArgumentException, naming the field
		 * once its name has been read.
		 */
		private Pair<String, String> parseField(final String line) throws ArgumentException
		{
			String name = null;
			
			try
			{
				final Pair<String, String> p = HeaderFields.parseFieldLine(new StringCharIterator(line));
				name = p.getFirst();
				final String value = p.getSecond();
				String lowerCaseFieldName = CType.asciiToLower(name);
				
				switch (lowerCaseFieldName)
				{
				case "cache-control":
					HeaderFields.skipResponseCacheControl(new StringCharIterator(value));
					break;
				default:
					throw new ArgumentException("field-line", "unsupported field name '%s'", name);
				}
				
				return new Pair<>(name, value);
			}
			catch (final ParseException e)
			{
				String errmsg = e.getMessage();
				
				if (name == null)
					throw new ArgumentException("field-line", "%s", errmsg);
				else
					throw new ArgumentException("field-line", "%s: %s", name, errmsg);
			}
		}

		private Pair<String, Pattern> validatePath(final String path) throws ArgumentException
		{
			int i = 1;
			int j = 1;
			char c;
			final int pathlen = path.length();
			
			if (path.isEmpty())
				throw new ArgumentException("path", "empty path");
			
			if (!path.startsWith("/"))
				throw new ArgumentException("path", "path does not start with '/'");
			
			while (i < pathlen)
			{
				c = path.charAt(i);
				
				if (c == '*')
					break;
				
				if (c == '/')
					j = i + 1;
				
				++i;
			}
			
			final String prefix = path.substring(0, j);
			final String suffix = path.substring(j);
			
			return new Pair<>(prefix, toCompiledPattern(suffix));
		}
		
		/**
		 * A suffix of only stars that begins with "**" yields null, which matches any remainder. A
		 * suffix without '*' matches literally, so an empty one matches only an empty remainder.
		 * Otherwise one star becomes "[^/]*", two or more become ".*", and other text is quoted.
		 * For example, "*.png" gives "[^/]*\Q.png\E".
		 */
		private Pattern toCompiledPattern(final String path)
		{
			if (path.startsWith("**"))
			{
				if (Strings.gFindFirstNotOf(path, 2, '*') == -1)
					return null;
			}
			
			return m_patternCache.computeIfAbsent(path, suffix ->
			{
				int i = suffix.indexOf('*');
				
				if (i == -1)
					return Pattern.compile(suffix, Pattern.LITERAL);
				
				char c;
				final StringBuilder sb = new StringBuilder();
				final int suffixlen = suffix.length();
				int j = 0;
				
				while (j < suffixlen)
				{
					c = suffix.charAt(j);
					
					if (c == '*')
					{
						++j;
						c = (j < suffixlen ? suffix.charAt(j) : 0);
						final boolean stars = (c == '*');
						
						if (stars)
						{
							do
								c = (++j < suffixlen ? suffix.charAt(j) : 0);
							
							while (c == '*');
						}
						
						sb.append(stars ?  ".*" : "[^/]*");
					}
					else
					{
						final int k = j;
						
						do
							c = (++j < suffixlen ? suffix.charAt(j) : 0);
						
						while (j < suffixlen && c != '*');
						
						sb.append(Pattern.quote(suffix.substring(k, j)));
					}
				}
				
				return Pattern.compile(sb.toString());
			});
		}
	}
	
	/**
	 * Read-only view of str from start on, so a match needs no substring copy.
	 */
	private static final class Suffix implements CharSequence
	{
		private final String m_str;
		private final int m_start;
		
		Suffix(final String str, final int start)
		{
			m_str = str;
			m_start = start;
		}
		
		@Override
		public String toString()
		{
			return m_str.substring(m_start);
		}
		
		@Override
		public int length()
		{
			return (m_str.length() - m_start);
		}
		
		@Override
		public char charAt(final int idx)
		{
			return m_str.charAt(adjustIndex(idx));
		}
		
		@Override
		public CharSequence subSequence(final int start, final int end)
		{
			return m_str.substring(adjustIndex(start), adjustIndex(end));
		}
		
		// negative indices stay negative so that the string access fails
		private int adjustIndex(final int idx)
		{
			// With m_start 5, idx -1 gives 4 | -1 = -1, while idx 3 gives 8 because idx >> 31 is
			// 0.
			return ((m_start + idx) | (idx >> 31));
		}
	}
}
