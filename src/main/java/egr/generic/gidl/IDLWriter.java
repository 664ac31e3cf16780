/*
 * Wraps a Writer to emit indented text, tracking the current column so leading spaces are written
 * lazily before the first non-newline character of each line. Character output goes through
 * append(char) or write(char[],int,int), which both call doIndent first and reset the column on
 * '\n'. The indent is a plain space count, changed in steps of four by indent and unindent or set
 * directly with setIndent, which returns the old value for restoring. Helpers escape keyword names
 * and emit "name@id" and dotted names.
 */
package egr.generic.gidl;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;

final class IDLWriter
    extends Writer
{
    IDLWriter(Writer out)
    {
        assert(out != null);
        m_out = out;
    }

    @Override
    public IDLWriter append(char c)
        throws IOException
    {
        // Pending indentation goes out before the character; a '\n' never triggers it, so empty
        // lines carry no spaces.
        doIndent(c);
        if (c == '\n')
        {
            writeEOL();
        }
        else
        {
            m_buf[0] = c;
            m_out.write(m_buf, 0, 1);
            m_column += 1;
        }
        return this;
    }

    @Override
    public IDLWriter append(CharSequence sequence)
        throws IOException
    {
        // Writer.append forwards to write(String) and so to write(char[],int,int), keeping
        // indentation and column tracking.
        super.append(sequence);
        return this;
    }

    @Override
    public IDLWriter append(CharSequence sequence,
                            int start,
                            int end)
        throws IOException
    {
        super.append(sequence, start, end);
        return this;
    }

    @Override
    public void write(int c)
        throws IOException
    {
        append((char)c);
    }

    @Override
    public void write(char[] chars,
                      int offset,
                      int length)
        throws IOException
    {
        // Splits the chunk at each '\n': text before it goes out in one call, the newline through
        // writeEOL, and the next segment is indented. With indent 4 at column 0, "ab\ncd" writes
        // four spaces, "ab", a newline, four spaces and "cd", ending at column 6.
        int pos = offset;
        int limit = offset + length;
        while (pos < limit)
        {
            doIndent(chars[pos]);
            int start = pos;
            boolean foundEOL = false;
            while (pos < limit)
            {
                if (chars[pos++] == '\n')
                {
                    foundEOL = true;
                    break;
                }
            }
            // pos is already past the '\n', so one is subtracted to leave it out of the text
            // write.
            int len = foundEOL ? pos - start - 1 : pos - start;
            m_out.write(chars, start, len);
            m_column += len;
            if (foundEOL)
            {
                writeEOL();
            }
        }
    }

    @Override
    public void flush()
        throws IOException
    {
        m_out.flush();
    }

    @Override
    public void close()
        throws IOException
    {
        m_out.close();
    }

    IDLWriter append(String s)
        throws IOException
    {
        write(s);
        return this;
    }

    IDLWriter appendName(String s)
        throws IOException
    {
        // Keywords are prefixed with '_', e.g. "struct" becomes "_struct".
        if (Util.isKeyword(s))
        {
            append('_');
        }
        return append(s);
    }

    IDLWriter appendNameAndId(String name,
                              int id)
        throws IOException
    {
        appendName(name);
        return append('@').append(Integer.toString(id));
    }

    IDLWriter appendQName(String qname)
        throws IOException
    {
        // Each dotted part is escaped on its own, so "a.enum.b" is written as "a._enum.b".
        int start = 0;
        for (;;)
        {
            int separator = qname.indexOf('.', start);
            if (separator == -1)
            {
                break;
            }
            appendName(qname.substring(start, separator)).append('.');
            start = separator + 1;
        }
        return appendName(qname.substring(start));
    }

    IDLWriter eol()
        throws IOException
    {
        writeEOL();
        return this;
    }

    int getColumn()
    {
        return m_column;
    }

    int setIndent(int indent)
    {
        int oldIndent = m_indent;
        m_indent = indent;
        return oldIndent;
    }

    IDLWriter indent()
    {
        m_indent += C_INDENT_SIZE;
        return this;
    }

    IDLWriter unindent()
    {
        m_indent -= C_INDENT_SIZE;
        // An unindent below zero trips this assertion only when assertions are enabled.
        assert(m_indent >= 0);
        return this;
    }

    private void doIndent(char c)
        throws IOException
    {
        // Runs only at the start of a line; spaces are written in chunks no larger than the
        // buffer, so indents over 64 still work.
        if (m_column == 0 && c != '\n')
        {
            int remaining = m_indent;
            while (remaining != 0)
            {
                int cnt = Math.min(remaining, m_buf.length);
                Arrays.fill(m_buf, 0, cnt, ' ');
                m_out.write(m_buf, 0, cnt);
                remaining -= cnt;
            }
            m_column = m_indent;
        }
    }

    private void writeEOL()
        throws IOException
    {
        // Always a bare '\n', never the platform line separator; the column returns to 0 so the
        // next character re-triggers indentation.
        m_buf[0] = '\n';
        m_out.write(m_buf, 0, 1);
        m_column = 0;
    }

    private static final int C_INDENT_SIZE = 4;

    private final Writer m_out;
    private int m_indent;
    private int m_column;
    /**
     * Scratch buffer shared by single-character writes, newlines and indentation fills.
     */
    private final char[] m_buf = new char[64];
}
