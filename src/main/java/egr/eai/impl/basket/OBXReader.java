package egr.eai.impl.basket;

import egr.eai.basket.BItemId;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.PasteFlag;
import egr.eai.basket.pricing.DocumentCalculationChangesFactory;
import egr.eai.basket.pricing.IDocumentCalculation;
import egr.eai.basket.pricing.IDocumentCalculationChanges;
import egr.eai.exceptions.FeatureNotEnabledException;
import egr.eai.exceptions.InvalidUnicodeIdentifierException;
import egr.eai.exceptions.NameNotFoundException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.ILogHandler;
import egr.eai.fw.ISession;
import egr.eai.fw.LogFacility;
import egr.eai.fw.LogLevel;
import egr.eai.fw.LogRecord;
import egr.eai.util.FilterLogHandler;
import egr.eai.util.Funcs;
import egr.eai.util.xml.XML;
import egr.generic.Flags;
import egr.generic.Util;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Utility class for reading, and post-processing, the XML pasted items.
 */
final class OBXReader extends BasketXMLReader
{
    /**
     * The paste position of the first pasted item.
     */
    private final InsertPosition m_insPos;

    /**
     * The flags specifying the behaviour of reading.
     */
    private final Flags<PasteFlag> m_flags;

    /**
     * The list of the pasted items.
     */
    private final ArrayList<BasketItem> m_pastedItems = new ArrayList<>();

    /**
     * The list of the pasted price calculation states.
     */
    private final ArrayList<IDocumentCalculationChanges> m_calcChanges = new ArrayList<>(4);

    /**
     * The identifier map from the persistent item identifiers to the new (run-time) ones.
     */
    private final HashMap<BItemId, BItemId> m_itemIdMap = new HashMap<>();

    /**
     * The inverted {@link #m_itemIdMap}. Created lazily by {@link #getOriginalItemId}.
     */
    private HashMap<BItemId, BItemId> m_invItemIdMap;

    /**
     * Class constructor. Creates an XML stream reader.
     *
     * @param basket   the recipient basket, must not be {@code null}
     * @param insPos   the paste position of the first pasted item, must not be {@code null}
     * @param flags    the flags specifying the behaviour of reading; must not be {@code null}
     * @param fileName the name of the input, must not be {@code null}
     * @param in       the data to be read, must not be {@code null}
     *
     * @throws XMLStreamException if an XML stream reader cannot be created
     */
    OBXReader(Basket basket, InsertPosition insPos, Flags<PasteFlag> flags, String fileName, InputStream in)
        throws XMLStreamException
    {
        // The base reader is constructed first, so close() below has an initialized object to
        // release if creating the stream reader fails.
        super(basket);

        assert insPos != null;
        assert flags != null;
        assert fileName != null;
        assert in != null;

        m_insPos = insPos;
        m_flags = flags;

        // If no stream reader has been set when this block exits (creation threw), close() runs
        // here, because the caller never receives an instance it could close.
        try {
            XMLStreamReader streamReader = XML.newXMLStreamReader(fileName, in);
            setStreamReader(streamReader);
        } finally {
            if(getStreamReader() == null) {
                close();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close()
    {
        super.close();
    }

    /**
     * Reads the pasted contents and applies the pasted price calculation changes.
     */
    @Override
    void read() throws FeatureNotEnabledException, XMLStreamException, XMLSchemaException, InconsistentStateException
    {
        // The base read must finish first: the item counts below and the identifier map used by
        // applyCalculationChanges() are only complete after all input has been read.
        super.read();

        // Check for multi-item reading
        if(getNumberOfItems() - getNumberOfBasketSubArticleItems() > 1) {
            Funcs.checkFeatureEnabled(getSession(),"egr.eai.basket.MultiItemCopyPaste");
        }

        // Apply potential pricing procedure changes
        applyCalculationChanges();
    }

    /**
     * {@inheritDoc}
     *
     * @return {@code true}
     */
    @Override
    boolean isOBXReader()
    {
        return true;
    }

    /**
     * Strategy:<BR/>
     * - if an identifier mapping has already been seen, return the same identifier;<BR/>
     * - when requested by {@link PasteFlag#ReuseItemIds}, reuse the identifier if it is not in use;<BR/>
     * - otherwise return a newly created one.
     *
     * @param id the item's identifier as it appears in the XML
     *
     * @return the provided identifier, if null, otherwise the item's (new) run-time identifier
     */
    @Override
    BItemId mapItemId(BItemId id)
    {
        // Null ID -> no mapping
        if(id.isNull()) {
            // A null identifier passes through unchanged and is never entered in the map, so
            // getOriginalItemId() cannot map anything back to it.
            return id;
        }

        // Find the ID in the map
        BItemId newId = m_itemIdMap.get(id);
        // Each persistent identifier is mapped exactly once. Every later occurrence, whether on an
        // item or in a reference to it, gets the same run-time identifier, so links between pasted
        // items stay consistent.
        if(newId == null) {
            // We haven't seen the ID yet -> create another one for this
            if(m_flags.isSet(PasteFlag.ReuseItemIds) && getBasket()._getItem(id) == null) {
                // The caller wants to reuse item IDs, if possible -> reuse the ID, if
                // not in use
                newId = id;
            } else {
                // Create a new ID
                newId = BItemId.createNew();
            }
            m_itemIdMap.put(id,newId);
        }

        return newId;
    }

    /**
     * Dummy overridden method. Item progress is irrelevant to OBX reading.
     */
    @Override
    void itemProgress()
    {
        // irrelevant
    }

    /**
     * Dummy overridden method. Calculation update progress is irrelevant to OBX reading.
     */
    @Override
    void calcUpdateProgress()
    {
        // irrelevant
    }

    /**
     * Dummy overridden method. View update progress is irrelevant to OBX reading.
     */
    @Override
    void viewUpdateProgress()
    {
        // irrelevant
    }

    /**
     * Deletes all items added by this instance from the basket.
     */
    void deletePastedItems()
    {
        // Items are disposed in the reverse of the order in which they were read. The list is then
        // emptied, so a second call does nothing.
        for(BasketItem bitem : Util.gNewReverseIterable(m_pastedItems)) {
            bitem.dispose();
        }

        m_pastedItems.clear();
    }

    /**
     * Returns the list of items added by this instance.
     *
     * @return the list of items added by this instance, as an unmodifiable list; never {@code null}
     */
    List<BasketItem> getPastedItems()
    {
        return Collections.unmodifiableList(m_pastedItems);
    }

    /**
     * Vice-versa to {@link #mapItemId}, maps the new run-time identifier of a pasted item back to its
     * persistent identifier.
     *
     * @param newId a run-time item identifier previously returned by {@link #mapItemId}, must not be {@code null}
     *
     * @return the corresponding persistent identifier or {@link BItemId#NULL} if not found
     */
    BItemId getOriginalItemId(BItemId newId)
    {
        HashMap<BItemId, BItemId> invMap = m_invItemIdMap;
        // The inverse map is built on the first call and then reused. Mappings that mapItemId()
        // adds afterwards are not in it.
        if(invMap == null) {
            // Create the inverted map
            invMap = new HashMap<>(m_itemIdMap.size());
            for(Map.Entry<BItemId, BItemId> me : m_itemIdMap.entrySet()) {
                invMap.put(me.getValue(),me.getKey());
            }
            m_invItemIdMap = invMap;
        }

        // Return the mapped ID or NULL
        BItemId origId = invMap.get(newId);
        // An unknown identifier yields BItemId.NULL rather than null.
        return origId != null ? origId : BItemId.NULL;
    }

    /**
     * Composable geometries are read unless {@link PasteFlag#IgnoreComposableGeometries} is set.
     *
     * @return {@code true} if composable geometries should be read
     */
    @Override
    boolean isReadingOfComposableGeometriesEnabled()
    {
        return !m_flags.isSet(PasteFlag.IgnoreComposableGeometries);
    }

    /**
     * Reads the top-level input element and the basket contents beneath it.
     *
     * @throws FeatureNotEnabledException if a required feature is not enabled for the session
     * @throws XMLStreamException         if a wrapped {@link XMLStreamException} is caught
     * @throws XMLSchemaException         if data not compliant to the OBX text format (typically {@code *.obx}) is
     *                                    detected
     * @throws InconsistentStateException if the origin states of the articles' values are invalid
     */
    @Override
    protected void readRootElement()
        throws FeatureNotEnabledException, XMLStreamException, XMLSchemaException, InconsistentStateException
    {
        boolean cutBufferRead = false;

        XMLStreamReader in = getStreamReader();
        // Only START_ELEMENT and END_DOCUMENT matter here; whitespace, comments and other events
        // are skipped. A document with no cutBuffer returns without reading anything.
        for(;;) {
            int eventType = in.next();
            switch(eventType) {
                case XMLStreamConstants.END_DOCUMENT:
                    return;
                case XMLStreamConstants.START_ELEMENT:
                    // At most one cutBuffer is allowed. Any element that reaches this loop after
                    // it, including a second cutBuffer, is rejected.
                    if(cutBufferRead) {
                        throw XML.newSchemaException(in,"extra input after end of cut-buffer");
                    }
                    final String name = in.getLocalName();
                    switch(name) {
                        case "cutBuffer":
                            readCutBuffer();
                            cutBufferRead = true;
                            break;
                        default:
                            throw XML.newSchemaException(in,"invalid top level element tag: %s",name);
                    }
                    break;
            }
        }
    }

    /**
     * Overriding method to keep the pasted items.
     *
     * @param item the basket item which has been read, must not be {@code null}
     *
     * @throws FeatureNotEnabledException if a required feature is not enabled for the session
     * @throws XMLStreamException         if a wrapped {@link XMLStreamException} is caught
     * @throws XMLSchemaException         if data not compliant to the OBX text format (typically {@code *.obx}) is
     *                                    detected
     * @throws InconsistentStateException if the origin states of the articles' values are invalid
     */
    @Override
    protected void readBasketItem(BasketItem item)
        throws FeatureNotEnabledException, XMLStreamException, XMLSchemaException, InconsistentStateException
    {
        // The item is recorded before its content is read, so deletePastedItems() still disposes
        // it if super.readBasketItem() throws part way.
        m_pastedItems.add(item);
        super.readBasketItem(item);
    }

    /**
     * Reads the cut-buffer input element and body, which contains the packaged contents of the pasted basket.
     *
     * @throws FeatureNotEnabledException if a required feature is not enabled for the session
     * @throws XMLStreamException         if a wrapped {@link XMLStreamException} is caught
     * @throws XMLSchemaException         if data not compliant to the OBX text format (typically {@code *.obx}) is
     *                                    detected
     * @throws InconsistentStateException if the origin states of the articles' values are invalid
     */
    private void readCutBuffer()
        throws FeatureNotEnabledException, XMLStreamException, XMLSchemaException, InconsistentStateException
    {
        XMLStreamReader in = getStreamReader();

        String name;
        // Child elements may come in any order. Calculation changes are only stored here and
        // applied after all items have been read, so they may come before or after "items".
        // Several docCalculationChanges elements accumulate, and unknown elements are skipped
        // without error.
        while((name = XML.readNextStartElementTag(in)) != null) {
            switch(name) {
                case "state":
                    readState();
                    break;
                case "versionInfo":
                    readVersionInfo();
                    break;
                case "items":
                    readPastedItems(m_insPos);
                    break;
                case "docCalculationChanges":
                    // Read up the pricing procedure changes from this file
                    if(isReadingOfPriceCalculationEnabled()) {
                        // Read the changes
                        m_calcChanges.add(DocumentCalculationChangesFactory.read(in));
                    } else {
                        XML.skipElement(in);
                    }
                    break;
                default:
                    // Ignore unknown
                    XML.skipElement(in);
                    break;
            }
        }
    }

    /**
     * Updates the pricing procedures of the newly read items with the changes, read by {@link #readCutBuffer}.
     *
     * <P>For each {@link IDocumentCalculationChanges} instance this method gets the corresponding
     * {@link IDocumentCalculation} instance and applies the calculation changes to it.
     */
    private void applyCalculationChanges()
    {
        Basket basket = getBasket();
        ISession session = basket.getSession();
        // One handler is shared by all changes and closed after the loop. Identical INFO messages
        // from different pricing procedures are therefore counted together and logged once, each
        // with a repetition count.
        try(InfoSummarizingLogHandler logHandler = new InfoSummarizingLogHandler(session.getLogHandler())) {
            for(IDocumentCalculationChanges changes : m_calcChanges) {
                // Get the pricing procedure
                IDocumentCalculation calc;
                final String pricingProcedureName = changes.getPricingProcedureName();
                try {
                    // Changes for a pricing procedure that the recipient basket does not have are
                    // dropped silently.
                    calc = basket.getPriceCalculation(pricingProcedureName);
                } catch(NameNotFoundException ex) {
                    // Ignore non-existent pricing procedures
                    continue;
                } catch(InvalidUnicodeIdentifierException ex) {
                    // The name comes from stored changes, and an invalid identifier here is
                    // treated as a programming error, not as an input error.
                    throw new AssertionError(ex);
                }

                // Apply to the document calculation changes to the pricing procedure
                changes.apply(session,logHandler,calc,itemId -> mapItemId(new BItemId(itemId)).getId());
            }
        }
    }

    /**
     * Simple class to be used as a key in a hash-based collection for the components used in an INFO log record.
     */
    private static final class InfoMsgKey
    {
        /**
         * @see #getFacility
         */
        private final LogFacility m_facility;

        /**
         * @see #getThrowable
         */
        private final Throwable m_ex;

        /**
         * @see #getMessage
         */
        private final String m_msg;

        /**
         * Class constructor.
         *
         * @param facility the message facility, must not be {@code null}
         * @param ex       the exception that caused this message, may be {@code null}
         * @param msg      the text message, must not be {@code null}
         */
        InfoMsgKey(LogFacility facility, Throwable ex, String msg)
        {
            m_facility = facility;
            m_ex = ex;
            m_msg = msg;
        }

        @Override
        public boolean equals(Object obj)
        {
            // Throwables are compared by toString(), which by default is the class name plus the
            // message, not by identity. Two separately created exceptions with the same text give
            // equal keys.
            return obj instanceof InfoMsgKey other
                && m_facility == other.m_facility && m_msg.equals(other.m_msg)
                && equalThrowables(m_ex,other.m_ex);
        }

        @Override
        public int hashCode()
        {
            // Caution, this must be consistent with equals()
            int hash = 5;
            // A null throwable contributes nothing, which matches equalThrowables() treating two
            // nulls as equal.
            hash = 67 * hash + m_facility.hashCode();
            hash = 67 * hash + m_msg.hashCode();
            if(m_ex != null) {
                // Use the throwable's STRING value, not the throwable itself, as equals() does
                hash = 67 * hash + m_ex.toString().hashCode();
            }

            return hash;
        }

        /**
         * Returns the message facility.
         *
         * @return the message facility; never {@code null}
         */
        LogFacility getFacility()
        {
            return m_facility;
        }

        /**
         * Returns the exception that caused this message.
         *
         * @return the exception that caused this message or {@code null}
         */
        Throwable getThrowable()
        {
            return m_ex;
        }

        /**
         * Returns the text message.
         *
         * @return the text message; never {@code null}
         */
        String getMessage()
        {
            return m_msg;
        }

        /**
         * Compares two throwables.
         *
         * @param ex1 the first throwable, may be {@code null}
         * @param ex2 the second throwable, may be {@code null}
         *
         * @return {@code true} if equal; {@code false} otherwise
         */
        private boolean equalThrowables(Throwable ex1, Throwable ex2)
        {
            boolean equal;

            // Caution, this comparison strategy must be consistent with the strategy used by hashCode()
            if(ex1 != null && ex2 != null) {
                // Compare throwables using their string representations
                equal = ex1.toString().equals(ex2.toString());
            } else {
                // Equal only if both are absent
                equal = ex1 == null && ex2 == null;
            }

            return equal;
        }
    }

    /**
     * A lightweight log handler that stores the INFO messages it receives internally. It logs these messages
     * to the wrapped log handler when the prefilter hook is invoked or the handler is closed.
     */
    private static final class InfoSummarizingLogHandler extends FilterLogHandler implements AutoCloseable
    {
        /**
         * The messages we want to summarize before passing them to the wrapped handler, with their counts.
         */
        private final LinkedHashMap<LogRecord, Integer> m_infoMsgs = new LinkedHashMap<>();

        /**
         * Class constructor.
         *
         * @param handler the wrapped handler, must not be {@code null}
         */
        InfoSummarizingLogHandler(ILogHandler handler)
        {
            super(handler);
        }

        /**
         * Logs just INFO, non-notify, non-exception messages internally. Other messages are passed directly to the
         * handler. Closing the log handler or calling the prefilter hook will cause these messages to be logged,
         * followed by a summary message telling how many times it has been repeated, if more than once.
         *
         * @param record a log record; this instance must not be modified after this call, must not be {@code null}
         */
        @Override
        public void log(LogRecord record)
        {
            // Only plain INFO text records are held back. They reach the wrapped handler only at
            // flush time, after any records passed straight through, so relative order across
            // levels is not preserved. Records count as repeats only when LogRecord's own equals()
            // and hashCode() treat them as equal. The LinkedHashMap keeps the order in which each
            // record first arrived.
            if(record.getLevel() == LogLevel.Info && !record.getNotify() && record.getCause() == null) {
                // We specifically want to summarize only text messages at INFO level; other messages or levels
                // will be passed directly to the wrapped log handler
                m_infoMsgs.compute(record,(key,value) -> value == null ? 1 : value + 1);
            } else {
                super.log(record);
            }
        }

        /**
         * Logs all messages, as if the prefilter hook has been invoked, but without clearing the internal
         * message storage.
         */
        @Override
        public void close()
        {
            // The storage is not cleared here.
            flush(false);
        }

        /**
         * Logs all messages and clears the internal message storage.
         *
         * @param level the log level for which the prefilter hook is called, ignored
         */
        protected void preFilterHook(LogLevel level)
        {
            // Clearing keeps records flushed here from being logged again by a later close().
            flush(true);
        }

        /**
         * Flushes outstanding records to the log handler.
         *
         * @param clear whether to also clear the internal message list after this operation
         */
        private void flush(boolean clear)
        {
            for(Map.Entry<LogRecord, Integer> msgEntry : m_infoMsgs.entrySet()) {
                LogRecord record = msgEntry.getKey();
                int count = msgEntry.getValue();

                // Pass the message to the wrapped log handler
                handler.log(record);

                // Notify the number of repetitions
                if(count > 1) {
                    // The summary follows the record, which is logged only once. A record received
                    // 3 times is logged once, followed by "(last message repeated 3 times)". A
                    // record seen once gets no summary.
                    record = new LogRecord(
                        LogLevel.Info,false,record.getFacility(),null,null,
                        "(last message repeated %d times)",new Object[] { count });
                    handler.log(record);
                }
            }

            if(clear) {
                m_infoMsgs.clear();
            }
        }
    }
}
