/*
 * Loads a property file through ConfigFile. It keeps the key/value entries as Property lists and
 * feeds every entry into a CRC-64 checksum as it is read. Top-level entries go to the file's own
 * list, and entries inside a section go to that Section's list, each in file order. A top-level
 * "checksum" entry is not stored as a property: it is parsed as a 64-bit hex value that
 * isChecksumValid compares with the computed checksum. The computed value is fixed in
 * finishedLoading, after which the CRC object is dropped.
 */
package egr.eai.fw.app;

import egr.eai.types.Property;
import egr.epr.CRC64;
import egr.generic.ConfigFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PropertyFile extends ConfigFile
{
    public PropertyFile()
    {
        // The CRC receives this 16-byte seed before any entry, so a stored checksum only matches
        // if it was computed from the same seed.
        final byte[] RANDOM = new byte[16]; // checksum seed placeholder
        m_crc = new CRC64();
        m_crc.update(RANDOM);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public Methods (ConfigFile Implementation)
    ///////////////////////////////////////////////////////////////////////////

    public void load(URI uri, InputStream in) throws IOException, FormatException
    {
        // Decodes the stream as UTF-8 with line counting and passes it to the reader-based load.
        LineNumberReader reader = new LineNumberReader
            (new InputStreamReader(in, StandardCharsets.UTF_8));
        this.load(uri, reader);
    }

    @Override
    public Section getSection(String sectionName)
    {
        // The cast holds because newSection creates every section as a PropertyFile.Section.
        return (Section)super.getSection(sectionName);
    }

    public List<Property> getPropertyList()
    {
        return Collections.unmodifiableList(m_props);
    }

    public long getChecksum()
    {
        return m_checksum;
    }

    public long getChecksumProperty()
    {
        return m_cksumProp;
    }

    public boolean isChecksumValid()
    {
        // True only when a checksum entry was read and equals the computed value, so a file
        // without one never validates.
        return (m_cksumProp != null) && (m_checksum == m_cksumProp);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Private Methods (ConfigFile Implementation)
    ///////////////////////////////////////////////////////////////////////////

    protected String readLine(LineNumberReader reader) throws IOException
    {
        // Joins lines that end in a backslash: each such line loses the backslash and gains a line
        // feed, and the first line without one ends the value. Example: "a=1\", "2\", "3" gives
        // "a=1\n2\n3".
        String line = reader.readLine(); // strips the newline
        if ((line == null) || (line.length() == 0) || (line.charAt(line.length() - 1) != '\\'))
            return line;

        // The new value line is continued on the next few lines.
        final StringBuilder multiLineValue = new StringBuilder();
        for (;;)
        {
            final int eolIndex = line.length() - 1;
            multiLineValue.append(line, 0, eolIndex).append('\n'); // append a line with LF
            line = reader.readLine();
            if (line == null)
                break;
            final int len = line.length();
            // An empty line or end of input also ends the value; for example, "a=1\" followed by
            // end of input gives "a=1\n".
            if ((len == 0) || (line.charAt(len - 1) != '\\'))
                break;
        }

        // The last line doesn't have the continuation character, so we don't append LF.
        // Note that line can also be null.
        if (line != null)
            multiLineValue.append(line);

        return multiLineValue.toString();
    }

    @Override
    protected void finishedLoading(boolean success) throws FormatException
    {
        // Only a successful load sets the computed checksum. In either case m_crc is released
        // here.
        if (success)
            m_checksum = m_crc.getValue();
        m_crc = null;

        super.finishedLoading(success);
    }

    protected ConfigFile.Section newSection(String sectionName)
    {
        return this.new Section(sectionName);
    }

    /**
     * Handles top-level entries. Section.newEntry handles entries inside sections, where
     * "checksum" is an ordinary, hashed property.
     */
    protected void newEntry(String key, String value) throws FormatException
    {
        if (key.equals("checksum"))
        {
            if (m_cksumProp != null)
                throw new FormatException(fmtErrMsg("duplicate checksum property"));

            // Requires exactly 16 hex digits in either case, which make 64 bits; for example,
            // "000000000000001A" becomes 26.
            if (value.length() != 16)
                throw new FormatException(fmtErrMsg("checksum must consist of 16 hex digits"));
            long val = 0;
            for (int ix = 0; ix < 16; ++ix)
            {
                int hexval = value.charAt(ix);
                if (hexval >= '0' && hexval <= '9')
                    hexval -= '0';
                else if (hexval >= 'a' && hexval <= 'f')
                    hexval -= 'a' - 10;
                else if (hexval >= 'A' && hexval <= 'F')
                    hexval -= 'A' - 10;
                else
                    throw new FormatException(fmtErrMsg("checksum must consist of 16 hex digits"));
                // Each digit shifts the earlier ones up four bits, so the first digit ends in the
                // top nibble.
                val <<= 4;
                val |= hexval;
            }
            m_cksumProp = val;
        } else
        {
            // The checksum entry itself never reaches the CRC, which lets a file carry its own
            // checksum.
            updateChecksum(null, key, value);
            m_props.add(new Property(key, value));
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Private Methods (Implementation)
    ///////////////////////////////////////////////////////////////////////////

    private void updateChecksum(Section section, String key, String value)
    {
        // Marks top-level (0) versus section (1) entries and hashes the section name for the
        // latter. The same key and value therefore hash differently inside and outside a section.
        if (section == null)
        {
            m_crc.update(0); // not in a section
        } else
        {
            m_crc.update(1); // in a section
            final String sectionName = section.getSectionName();
            this.updateChecksum(sectionName);
        }

        this.updateChecksum(key);
        this.updateChecksum(value);
    }

    /**
     * Feeds each UTF-16 char as its high byte and then its low byte, followed by two zeroes; "ab"
     * gives 0, 0x61, 0, 0x62, 0, 0. The terminator keeps field boundaries apart, so key "ab" with
     * value "c" differs from key "a" with value "bc".
     */
    private void updateChecksum(String s)
    {
        final int len = s.length();
        for (int ix = 0; ix < len; ++ix)
        {
            final char ch = s.charAt(ix);
            m_crc.update(ch >>> 8);
            m_crc.update(ch & 0xFF);
        }
        // terminate with a pair of zeroes
        m_crc.update(0);
        m_crc.update(0);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Member Data
    ///////////////////////////////////////////////////////////////////////////

    private final String m_propFileName = "";
    /**
     * Live only while loading; finishedLoading sets it to null.
     */
    private CRC64 m_crc;
    private long m_checksum;
    /**
     * Null until a checksum entry is read, which lets isChecksumValid tell a missing entry from a
     * stored value.
     */
    private Long m_cksumProp;
    private final List<Property> m_props = new ArrayList<>();

    ///////////////////////////////////////////////////////////////////////////
    // Nested Types
    ///////////////////////////////////////////////////////////////////////////

    public class Section extends ConfigFile.Section
    {
        /**
         * Private so that only newSection creates sections. The qualified super call binds each
         * section to its enclosing file, whose m_crc its entries update.
         */
        private Section(String sectionName)
        {
            PropertyFile.this.super(sectionName);
        }

        protected void newEntry(String key, String value) throws FormatException
        {
            // Entries are hashed in read order together with this section's name, and they go to
            // the section's own list, not the file's.
            updateChecksum(this, key, value);
            m_props.add(new Property(key, value));
        }

        public List<Property> getPropertyList()
        {
            return Collections.unmodifiableList(m_props);
        }

        /**
         * Inside Section this shadows the file's m_props.
         */
        private final List<Property> m_props = new ArrayList<>();
    }
}
