/*
 * Dispatches incoming calls on the server side. Subclasses register procedure entries with
 * addCall, and dispatch looks each request up by numeric ID or by name and checks that its one-way
 * flag matches. It then decodes the request context and runs the entry inside a RequestContext.
 * Unknown and mismatched procedures are reported through the Transport, which also decides whether
 * a codec or internal error is rethrown. The CallTable keeps entries in insertion order, with two
 * open hash indexes over them, so a name and an ID each map to at most one entry.
 */
package egr.generic.rpc;

import egr.generic.NullArgumentException;
import egr.generic.gdr.GDRDecoder;
import egr.generic.gdr.GDRDecodingException;
import egr.generic.gdr.GDREncodingException;
import egr.generic.gdr.GDRRecordAbortedException;
import egr.generic.gidl.Util;

import java.util.Arrays;
import java.util.UUID;

/**
 * Remote-callable program.
 *
 * A program is a named set of procedures, each identified within the program
 * both by a case-sensitive name and by a numeric ID. Incoming calls are
 * dispatched to the matching procedure.
 */
public abstract class Program
{
    //======================================================================
    //  Fields
    //======================================================================

    private final String m_name;

    private final UUID m_id;

    private final CallTable m_table = new CallTable();


    //======================================================================
    //  Public methods
    //======================================================================

    /**
     * Returns the name of this program.
     */
    public final String getName ()
    {
        return m_name;
    }


    /**
     * Returns the program ID.
     */
    public final UUID getId ()
    {
        return m_id;
    }


    //======================================================================
    //  Internal interface
    //======================================================================

    final void dispatch (Transport transp, GDRDecoder dec,
                         boolean oneWay, RPCSelector sel)
                            throws GDRDecodingException, GDREncodingException
    {
        // A binary selector carries the method ID; any other selector is matched by case-sensitive
        // name.
        final CallEntry call;
        if (sel.isBinarySelector())
            call = m_table.get(sel.getMethodId());
        else
            call = m_table.get(sel.getMethodName());

        if (call == null)
        {
            // The one-way flag is passed on so the transport can choose how to report; dispatch
            // itself decodes nothing past the selector in this case.
            transp.procedureNotAvailable(dec, oneWay);
            return;
        }
        if (call.m_oneWay != oneWay)
        {
            transp.procedureMismatch(dec, oneWay);
            return;
        }

        // The context data is decoded before the call runs, ahead of the arguments the entry
        // reads. The RequestContext is closed whether the call returns or throws.
        try (RequestContext rqCtx = new RequestContext(transp))
        {
            rqCtx.setData(decodeContextData(transp, dec));
            call.invoke(transp);
        }
        catch (GDRRecordAbortedException e)
        {
            // An aborted record ends the request without any report. The assertions only check
            // that the decoder has left the record and that its source supports record marking.
            assert !dec.isDecoding();
            assert dec.sourceSupportsRecordMarking();
        }
        catch (GDRDecodingException e)
        {
            // Each error kind goes to its own transport callback, and the exception is rethrown
            // only when that callback returns true.
            if (transp.argumentDecodeError(e, oneWay))
                throw e;
        }
        catch (GDREncodingException e)
        {
            if (transp.resultEncodeError(e, oneWay))
                throw e;
        }
        catch (Throwable e)
        {
            if (transp.internalError(e, oneWay))
                throw e;
        }
    }


    //======================================================================
    //  Constructors and subclass implementation interface
    //======================================================================

    /**
     * Constructs a new program.
     *
     * @param name  qualified program name
     * @param id    predetermined program ID
     */
    protected Program (String name, UUID id)
    {
        // Both arguments are checked for null before the name's form, so a null name yields
        // NullArgumentException rather than a format error.
        if (name == null)
            throw new NullArgumentException("name");
        if (id == null)
            throw new NullArgumentException("id");

        if (!Util.isQualifiedName(name))
            throw egr.generic.Util.gNewIllegalArgumentException("'%s' is not a valid program name", name);

        m_name = name;
        m_id = id;
    }


    /**
     * Deserializes the RPC invocation context.
     */
    protected abstract RPCContext decodeContextData (Transport transp, GDRDecoder dec)
                                                            throws GDRDecodingException;


    /**
     * Adds the method to this program object.
     *
     * @param mtdData  procedure that can be invoked via the RPC dispatcher
     * @return  false if a procedure with the same name or ID already exists
     */
    protected final boolean addCall (CallEntry mtdData)
    {
        return m_table.add(mtdData);
    }


    /**
     * Returns the array of methods defined so far.
     *
     * @return  array of methods available through this program
     */
    protected final CallEntry[] getCalls ()
    {
        return m_table.toArray();
    }


    //======================================================================
    //  Support types
    //======================================================================

    protected static abstract class CallEntry
    {
        /**
         * dispatch compares this flag with the request's one-way flag and rejects a mismatch
         * before the entry is invoked.
         */
        protected final boolean m_oneWay;

        private final String m_name;

        private final int m_id;

        private final int m_hash;


        CallEntry (boolean oneWay, String name, int id)
        {
            m_oneWay = oneWay;
            m_name = name;
            m_id = id;
            // Precomputed hash mixing name and ID. For example, name "a" (hashCode 97) with ID 1
            // gives (623 + 97) * 89 + 1 = 64081.
            m_hash = (623 + name.hashCode()) * 89 + Integer.hashCode(id);
        }


        @Override
        public final boolean equals (Object o)
        {
            // The cached hashes are compared first as a cheap rejection; equal entries must then
            // share both ID and name.
            return (o instanceof CallEntry entry)
                   && ((m_hash == entry.m_hash) && (m_id == entry.m_id)
                    && (m_name.equals(entry.m_name)));
        }


        @Override
        public final int hashCode ()
        {
            return m_hash;
        }


        /**
         * Runs the procedure on the transport the call came in over; dispatch calls it only after
         * the context data has been decoded.
         */
        abstract void invoke (Transport transp) throws GDRDecodingException, GDREncodingException;


        final String name () { return m_name; };
        final int id () { return m_id; };

        final boolean nameEquals (String name) { return m_name.equals(name); }
        final boolean idEquals (int id) { return m_id == id; }
    }


    private static final class CallTable
    {
        /**
         * Entries in insertion order; only the first m_size slots are used, and the array doubles
         * when full.
         */
        private CallEntry[] m_entries = new CallEntry[8];

        private int m_size;

        /**
         * Open hash index by name that holds positions into m_entries, with -1 marking a free
         * slot; m_byId does the same by ID.
         */
        private short[] m_byName;

        private short[] m_byId;


        CallTable ()
        {
            final int mapSize = egr.generic.Util.gHashTableSize(m_entries.length);
            m_byName = new short[mapSize];
            m_byId = new short[mapSize];
            Arrays.fill(m_byName, (short)-1);
            Arrays.fill(m_byId, (short)-1);
        }


        CallEntry get (String name)
        {
            final short[] index = m_byName;
            final CallEntry[] entries = m_entries;
            final int i = egr.generic.Util.gHashLookup(index, name, entries, CallEntry::nameEquals);
            // A non-negative lookup result is the index slot that holds the entry's position in
            // m_entries.
            return (i >= 0) ? entries[index[i]] : null;
        }


        CallEntry get (int id)
        {
            final short[] index = m_byId;
            final CallEntry[] entries = m_entries;
            final int i = egr.generic.Util.gHashLookup(index, id, entries, CallEntry::idEquals);
            return (i >= 0) ? entries[index[i]] : null;
        }


        boolean add (CallEntry e)
        {
            CallEntry[] entries = m_entries;
            short[] m_byName = this.m_byName;
            short[] byId = this.m_byId;

            final String name = e.m_name;
            final int id = e.m_id;
            int i = egr.generic.Util.gHashLookup(m_byName, name, entries, CallEntry::nameEquals);
            int j = egr.generic.Util.gHashLookup(byId, id, entries, CallEntry::idEquals);
            // A new entry is rejected if either its name or its ID is already used, which keeps
            // both indexes one-to-one.
            if ((i >= 0) || (j >= 0))
                return false;

            int k = m_size;
            if (k == entries.length)
            {
                // Both indexes are rebuilt over the doubled array. The lookups are then repeated,
                // because the free slots found earlier belong to the old indexes.
                entries = Arrays.copyOf(entries, k << 1);
                m_byName = egr.generic.Util.gMakeHashIndex(entries, CallEntry::name, CallEntry::nameEquals);
                byId = egr.generic.Util.gMakeHashIndex(entries, CallEntry::id, CallEntry::idEquals);
                i = egr.generic.Util.gHashLookup(m_byName, name, entries, CallEntry::nameEquals);
                j = egr.generic.Util.gHashLookup(byId, id, entries, CallEntry::idEquals);
                assert (i < 0) && (j < 0);

                this.m_entries = entries;
                this.m_byName = m_byName;
                this.m_byId = byId;
            }

            entries[k] = e;
            // A failed lookup returns the complement of the free slot
            m_byName[~i] = (short)k;
            byId[~j] = (short)k;

            m_size = k + 1;
            return true;
        }


        CallEntry[] toArray ()
        {
            // Returns a copy of the used part only, so callers can reorder it without touching the
            // table.
            return Arrays.copyOf(m_entries, m_size);
        }
    }
}
