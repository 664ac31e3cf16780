/*
 * Makes definition ids unique before a GLDF export. A Collector gathers the definitions that
 * references point at, per kind, and each kind's definitions are then grouped by id. An id used by
 * one definition is simply registered with the exporter. Where several definitions share an id,
 * those whose serialized content has the same MD5 digest are merged into one, and their references
 * are redirected to it. Any distinct definitions still left get unique ids from the exporter. run
 * rewrites reference targets in the model.
 */
package egr.eai.impl.product.gldf;

import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.Root;
import egr.eai.impl.product.gldf.model.gendefs.GeneralDefinition;
import egr.eai.xml.ElementFormat;
import egr.eai.xml.IXMLWriter;
import egr.epr.ieee754.Decimal;
import egr.generic.Digest;
import egr.generic.Util;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;

final class Deduplicator
{
    private final GLDFExporter m_exporter;

    private final Root m_root;

    Deduplicator(final GLDFExporter exporter, final Root root)
    {
        assert exporter != null;

        assert root != null;

        m_exporter = exporter;

        m_root = root;
    }

    void run()
    {
        final var collector = new Collector(m_root);

        // Kinds are handled separately, so the same id used under two different kinds is never
        // treated as a clash here.
        for (final var definitionSet : collector.collect().values())
            deduplicate(definitionSet);
    }

    private void deduplicate(final Collector.DefinitionSet definitionSet)
    {
        final var idMap = new HashMap<String, ArrayList<Collector.Definition>>();

        for (final var definition : definitionSet.get())
        {
            idMap.computeIfAbsent(definition.get().getId(), __ -> new ArrayList<>())
                .add(definition);
        }

        for (final var definitions : idMap.values())
            deduplicate(definitions);
    }

    private void deduplicate(final ArrayList<Collector.Definition> definitions)
    {
        // An id held by one definition needs no merging, so it is registered unchanged.
        if (definitions.size() == 1)
        {
            m_exporter.register(definitions.getFirst().get());

            return;
        }

        // Definitions sharing an id and having identical content are merged
        // into the first one; the remaining ones get unique ids.
        final var digestMap = new HashMap<Digest, ArrayList<Collector.Definition>>();

        for (final var definition : definitions)
        {
            // Definitions with the same id and byte-identical serialized content land in the same
            // list.
            digestMap.computeIfAbsent(computeDigest(definition.get()), __ -> new ArrayList<>())
                .add(definition);
        }

        for (final var digestEquivDefs : digestMap.values())
        {
            if (digestEquivDefs.size() > 1)
            {
                final var it1 = digestEquivDefs.iterator();

                // Lists are filled in the order of definitions, so the earliest definition in each
                // digest group becomes the canonical one.
                final var canonicalDef = it1.next().get();

                // do-while is valid because the group has more than one entry. Each later entry's
                // references are pointed at the canonical definition, and that entry is removed
                // from definitions by identity.
                do
                {
                    final var equivDef = it1.next();

                    for (final var ref : equivDef.refs())
                        ref.setTarget(canonicalDef);

                    definitions.removeIf(def -> def == equivDef);
                }
                while (it1.hasNext());
            }
        }

        // Example: with three definitions of id "x", if all three digest alike only one is left
        // and is registered without an id change; if two match, two are left and both go through
        // ensureUniqueId below.
        if (definitions.size() == 1)
        {
            m_exporter.register(definitions.getFirst().get());

            return;
        }

        for (final var equivDef : definitions)
        {
            final var def = equivDef.get();

            // After the id is made unique, every reference to this definition has its target set
            // again to the same definition.
            m_exporter.ensureUniqueId(def);

            for (final var ref : equivDef.refs())
                ref.setTarget(def);
        }
    }

    private Digest computeDigest(final GeneralDefinition<?> def)
    {
        try
        {
            // The definition is serialized through GLDFWriter into a digest instead of into text.
            final var xmlWriter = new DigestWriter();
            final var gldfWriter = new GLDFWriter(xmlWriter);

            def.write(gldfWriter);

            return xmlWriter.getDigest();
        }
        catch (IOException e)
        {
            // DigestWriter's methods declare IOException but do not throw it, so reaching this
            // catch is treated as impossible.
            throw new AssertionError(e);
        }
    }

    /**
     * Feeds a tagged binary serialization of the written XML into an MD5
     * digest instead of producing XML text.
     */
    private static final class DigestWriter implements IXMLWriter
    {
        private final MessageDigest m_digest;

        /**
         * A 128-byte staging buffer that is fed into the digest whenever it fills, and once more
         * in getDigest.
         */
        private final ByteBuffer m_bbuf;

        private final CharsetEncoder m_enc;

        DigestWriter()
        {
            m_digest = Util.gNewMD5MessageDigest();

            m_bbuf = ByteBuffer.allocate(128);

            // Malformed or unmappable characters are replaced rather than thrown, so any string
            // can be digested.
            m_enc = StandardCharsets.UTF_8.newEncoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        }

        Digest getDigest()
        {
            // Bytes still in the buffer are fed in first; without this up to 128 trailing bytes
            // would be missing from the digest.
            flush(m_bbuf);

            return new Digest(m_digest);
        }

        @Override
        public void startElement(final String elemName, final ElementFormat elemFormat)
            throws IOException
        {
            final var bbuf = m_bbuf;

            // Each record starts with a type tag, and every string is closed by T_Terminator, so
            // that "ab"+"c" and "a"+"bc" produce different bytes.
            append(bbuf, T_StartElement);
            append(bbuf, elemName);
            append(bbuf, T_Terminator);
        }

        @Override
        public void endElement()
            throws IOException
        {
            final var bbuf = m_bbuf;

            // The end tag carries no name; nesting is recovered from how start and end tags pair
            // up.
            append(bbuf, T_EndElement);
        }

        @Override
        public void attribute(final String name, final String value)
            throws IOException
        {
            final var bbuf = m_bbuf;

            append(bbuf, T_StringAttribute);
            append(bbuf, name);
            append(bbuf, T_Terminator);
            append(bbuf, value);
            append(bbuf, T_Terminator);
        }

        @Override
        public void attribute(final String name, final boolean value)
            throws IOException
        {
            final var bbuf = m_bbuf;

            // The boolean value is folded into the tag, so no value byte follows.
            append(bbuf, value ? T_TrueAttribute : T_FalseAttribute);
            append(bbuf, name);
            append(bbuf, T_Terminator);
        }

        @Override
        public void attribute(final String name, final int value)
            throws IOException
        {
            final var bbuf = m_bbuf;

            append(bbuf, T_IntAttribute);
            append(bbuf, name);
            append(bbuf, T_Terminator);
            // Written as four big-endian bytes, the ByteBuffer default; the fixed width needs no
            // terminator.
            appendInt(bbuf, value);
        }

        public void attribute(final String name, final double value)
            throws IOException
        {
            final var bbuf = m_bbuf;

            append(bbuf, T_DoubleAttribute);
            append(bbuf, name);
            append(bbuf, T_Terminator);
            // Eight bytes of the double's bit pattern, so 0.0 and -0.0 digest differently.
            appendDouble(bbuf, value);
        }

        /**
         * Decimal values have no encoding in this digest; a definition that writes one cannot be
         * digested.
         */
        public void attribute(final String name, final Decimal<?> value)
        {
            throw new UnsupportedOperationException();
        }

        public void attribute(final String name, final BigDecimal value)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void characters(final String chars)
            throws IOException
        {
            // Text has no tag or terminator, so text split into chunks digests the same as the
            // joined text.
            append(m_bbuf, chars);
        }

        public void characters(final char[] cbuf, final int offset, final int len)
            throws IOException
        {
            append(m_bbuf, cbuf, offset, len);
        }

        public void startCDATA()
            throws IOException
        {
            append(m_bbuf, T_StartCDATA);
        }

        public void endCDATA()
            throws IOException
        {
            append(m_bbuf, T_EndCDATA);
        }

        public void flush()
            throws IOException
        {
            flush(m_bbuf);
        }

        private void append(final ByteBuffer bbuf, final String s)
        {
            final var cbuf = CharBuffer.wrap(s);

            do
            {
                // endOfInput is true because each string is complete. On overflow the full buffer
                // is fed to the digest and encoding resumes where the char buffer stopped; with
                // replacement on, the only other result is underflow, which ends the loop.
                final var cr = m_enc.encode(cbuf, bbuf, true);

                if (cr.isOverflow())
                    flush(bbuf);
                else
                    break;
            }
            while (true);
        }

        private void append(final ByteBuffer bbuf, final char[] cbuf, final int off, final int len)
        {
            final var cb = CharBuffer.wrap(cbuf, off, len);

            do
            {
                final var cr = m_enc.encode(cb, bbuf, true);

                if (cr.isOverflow())
                    flush(bbuf);
                else
                    break;
            }
            while (true);
        }

        private void appendInt(final ByteBuffer bbuf, final int i)
        {
            // putInt would throw BufferOverflowException with fewer than four free bytes, so the
            // buffer is flushed first; the digest sees the same byte sequence either way.
            if (bbuf.remaining() < Integer.BYTES)
                flush(bbuf);

            bbuf.putInt(i);
        }

        private void appendDouble(final ByteBuffer bbuf, final double d)
        {
            if (bbuf.remaining() < Double.BYTES)
                flush(bbuf);

            bbuf.putDouble(d);
        }

        private void append(final ByteBuffer bbuf, final byte b)
        {
            if (!bbuf.hasRemaining())
                flush(bbuf);

            bbuf.put(b);
        }

        private void flush(final ByteBuffer bbuf)
        {
            // flip exposes the bytes written so far, update consumes them, and clear makes the
            // whole buffer writable again.
            bbuf.flip();

            m_digest.update(bbuf);

            bbuf.clear();
        }

        /**
         * Tag bytes are all distinct and none is 0, which is reserved for T_Terminator.
         */
        private static final byte T_StartElement = 1;

        private static final byte T_EndElement = 2;

        private static final byte T_StringAttribute = 3;

        private static final byte T_TrueAttribute = 4;

        private static final byte T_FalseAttribute = 5;

        private static final byte T_IntAttribute = 6;

        private static final byte T_DoubleAttribute = 7;

        private static final byte T_StartCDATA = 10;

        private static final byte T_EndCDATA = 11;

        private static final byte T_Terminator = 0;
    }
}
