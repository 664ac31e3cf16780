/*
 * Holds statistics events in memory as CBOR bytes in a singly linked chain of fixed-size blocks,
 * serving both as an event sink and as a pollable IStatsEventQueue. postEvents encodes each list
 * as one record through QueueWriter under m_writeLock; blocks it needs are staged and linked to
 * the chain only at endEncoding, so readers never reach a partial record. pollEvent and takeEvent
 * decode one event at a time through QueueReader under m_readLock, dropping fully read head
 * blocks. Code holding both locks takes the write lock first, and a post wakes a waiting reader. A
 * list that would exceed the block limit is discarded and counted.
 */
package egr.eai.impl.fw.statistics;

import egr.eai.exceptions.PropertyValueException;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.fw.statistics.IStatsEventQueue;
import egr.eai.fw.statistics.StatsEvent;
import egr.eai.fw.statistics.StatsEventDecodingException;
import egr.eai.util.Funcs;
import egr.eai.util.Logger;
import egr.generic.NullArgumentException;
import egr.generic.Util;
import egr.generic.gdr.BinarySink;
import egr.generic.gdr.BinarySource;
import egr.generic.gdr.GDRBufferOverflowException;
import egr.generic.gdr.GDRDecoder;
import egr.generic.gdr.GDRDecodingException;
import egr.generic.gdr.GDREncoder;
import egr.generic.gdr.GDREncodingException;
import egr.generic.gdr.cbor.CBORDecoder;
import egr.generic.gdr.cbor.CBOREncoder;
import egr.generic.gdr.convert.Datatype;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

class LocalEventQueue extends EventSink implements IStatsEventQueue {


  /**
   * Once set, postEvents returns without encoding; dispose sets it together with m_closed.
   */
  private boolean m_disposed;
  private boolean m_closed;
  private final int m_blockSize;
  private final int m_maxBlockCount;
  /**
   * Guards the write side: writer state, m_lastBlock and m_discarded.
   */
  private final Object m_writeLock;
  /**
   * Guards the read side and every m_blockCount update; it is also the monitor that readers wait
   * on and that postEvents notifies.
   */
  private final Object m_readLock;
  /**
   * Head of the chain: the reader always decodes from this block, and consumed blocks are dropped
   * from here.
   */
  private Block m_firstBlock;
  private Block m_lastBlock;
  /**
   * Count of linked blocks from m_firstBlock to m_lastBlock, checked against m_maxBlockCount
   * whenever the writer needs a new block.
   */
  private int m_blockCount;
  private long m_discarded;
  private final QueueWriter m_writer;
  private final QueueReader m_reader;


  LocalEventQueue(StatsEventManager eventMng, Options opts) {
    super(eventMng);
    m_blockSize = opts.blockSize;
    // With the default sizes, 65536 / 4096 + 1 gives 17 blocks.
    m_maxBlockCount = (opts.queueSize / m_blockSize) + 1;
    m_writeLock = new Object();
    m_readLock = new Object();
    // The chain is never empty: a single block starts as both head and tail.
    m_lastBlock = m_firstBlock = new Block(m_blockSize);
    m_blockCount = 1;
    m_writer = new QueueWriter();
    m_reader = new QueueReader();
  }


  @Override
  public void close() {
    // Write lock before read lock, the same order postEvents uses, so the two cannot deadlock.
    synchronized (m_writeLock) {
      synchronized (m_readLock) {
        // The manager is told only on the first close; later calls do nothing.
        if (!m_closed) {
          m_closed = true;
          m_eventMng.queueClosed(this);
        }
      }
    }
  }


  @Override
  public StatsEvent pollEvent() throws StatsEventDecodingException {
    StatsEvent event;
    synchronized (m_readLock) {
      try {
        // A new decoder per call over the shared reader; when beginDecoding reports nothing, null
        // is returned without waiting.
        GDRDecoder decoder = new CBORDecoder(m_reader);
        event = decoder.beginDecoding() ? decodeEvent(decoder) : null;
      }
      catch (GDRDecodingException e) {
        throw new StatsEventDecodingException(e, "failed to decode event");
      }
    }
    return event;
  }


  @Override
  public StatsEvent pollEvent(Duration timeout) throws StatsEventDecodingException, InterruptedException {
    if (timeout == null) {
      throw new NullArgumentException("timeout");
    }
    StatsEvent event;
    synchronized (m_readLock) {
      try {
        GDRDecoder decoder = new CBORDecoder(m_reader);
        boolean proceed = decoder.beginDecoding();
        if (!proceed) {
          Instant start = Instant.now();
          // Keeps waiting while Util.gWait reports true and retries after each wake; the remaining
          // timeout shrinks by the time spent, so 100 ms with a fruitless wake after 30 ms leaves
          // 70 ms.
          while (Util.gWait(m_readLock, timeout)) {
            if (proceed = decoder.beginDecoding()) {
              break;
            }
            Instant end = Instant.now();
            timeout = timeout.minus(Duration.between(start, end));
            start = end;
          }
        }
        // proceed is still false only if the waiting ended with nothing to decode, giving null.
        event = proceed ? decodeEvent(decoder) : null;
      }
      catch (GDRDecodingException e) {
        throw new StatsEventDecodingException(e, "failed to decode event");
      }
    }
    return event;
  }


  @Override
  public StatsEvent takeEvent() throws StatsEventDecodingException, InterruptedException {
    StatsEvent event;
    synchronized (m_readLock) {
      try {
        GDRDecoder decoder = new CBORDecoder(m_reader);
        // wait releases m_readLock so postEvents can take it to notify; the loop checks again
        // after every wake.
        while (!decoder.beginDecoding()) {
          m_readLock.wait();
        }
        event = decodeEvent(decoder);
      }
      catch (GDRDecodingException e) {
        throw new StatsEventDecodingException(e, "failed to decode event");
      }
    }
    return event;
  }

  
  @Override
  public long getDiscardedEventCount() {
    long count;
    // Read under the write lock because postEvents updates m_discarded there, and plain long reads
    // are not guaranteed atomic.
    synchronized (m_writeLock) {
      count = m_discarded;
    }
    return count;
  }


  @Override
  void dispose() {
    synchronized (m_writeLock) {
      synchronized (m_readLock) {
        // Repeated calls do nothing; it also marks the queue closed but, unlike close, does not
        // notify the manager.
        if (!m_disposed) {
          m_disposed = true;
          m_closed = true;
        }
      }
    }
  }


  @Override
  void postEvents(List<StatsEvent> eventList) {
    // An empty list returns before any locking, so no reader is woken.
    if (eventList.isEmpty()) {
      return;
    }
    synchronized (m_writeLock) {
      if (m_disposed) {
        return;
      }
      // The whole list forms one record; none of it reaches readers until endEncoding commits it.
      GDREncoder encoder = new CBOREncoder(m_writer);
      StatsEvent eventToEncode = null;
      try {
        encoder.beginEncoding();
        try {
          Datatype eventType = m_eventMng.getStatsEventType();
          for (StatsEvent event : eventList) {
            eventToEncode = event; // cache for error handler
            eventType.encode(encoder, event);
          }
          encoder.endEncoding();
        }
        catch (Throwable e) {
          // Any failure aborts the open record through the encoder, via Util.gCatchAll, and
          // rethrows it to the handlers below.
          Util.gCatchAll(e, encoder::abortEncoding);
          throw e;
        }
      }
      catch (GDRBufferOverflowException e) {
        // The whole list counts as discarded: staged blocks were never linked and the tail's write
        // position was not advanced, so none of these events is visible.
        m_discarded += eventList.size();
      }
      catch (GDREncodingException e) {
        // Still null means no event was reached, so encoding failed before the first event.
        if (eventToEncode == null) {
          log().debug(e, "failed to begin event encoding");
        }
        else {
          String eventTypeName = eventToEncode.getClass().getName();
          log().debug(e, "failed to encode event of type %s", eventTypeName);
        }
      }
      // Wakes one waiting reader after each post that passed the disposed check, even one whose
      // events were discarded.
      synchronized (m_readLock) {
        m_readLock.notify();
      }
    }
  }


  /**
   * Reads both sizes within their allowed ranges; any PropertyValueException, including those
   * raised below, replaces both values with the defaults.
   */
  static Options fetchOptions(IApplication app) {
    int bsize;
    int qsize;
    try {
      bsize = Funcs.getIntegerProperty(app, "egr.eai.fw.statistics.local_queue.block_size", MIN_BLOCK_SIZE, MAX_BLOCK_SIZE, DEF_BLOCK_SIZE);
      qsize = Funcs.getIntegerProperty(app, "egr.eai.fw.statistics.local_queue.size", MIN_QUEUE_SIZE, MAX_QUEUE_SIZE, DEF_QUEUE_SIZE);
      // A queue smaller than one block gives 0 blocks and is rejected.
      int queueBlocks = qsize / bsize;
      if (queueBlocks == 0) {
        throw new PropertyValueException("statistics event queue size must be greater than block size");
      }
      // Rounds the queue size up to whole blocks: block 4096 and size 10000 give 2 blocks, 8192,
      // then 12288.
      int roundedQsize = queueBlocks * bsize;
      if (qsize > roundedQsize) {
        qsize = roundedQsize + bsize;
        // Rounding up can pass Integer.MAX_VALUE: size 2147483647 with block 4096 gives 2147479552
        // + 4096, which wraps negative.
        if (qsize < 0) {
          throw new PropertyValueException("rounded up statistics event queue size out of range");
        }
      }
    }
    catch (PropertyValueException e) {
      log(app).config("invalid statistics event queue size or block size, using default values (%s)", e.getMessage());
      bsize = DEF_BLOCK_SIZE;
      qsize = DEF_QUEUE_SIZE;
    }
    return new Options(bsize, qsize);
  }


  /**
   * Decodes exactly one event and commits the read position through the reader; on any failure,
   * abortDecoding drops all queued data and returns the reader to IDLE before the error
   * propagates.
   */
  private StatsEvent decodeEvent(GDRDecoder decoder) throws GDRDecodingException {
    try {
      StatsEvent event = m_eventMng.getStatsEventType().decode(decoder);
      m_reader.endDecoding();
      return event;
    }
    catch (Throwable e) {
      Util.gCatchAll(e, m_reader::abortDecoding);
      throw e;
    }
  }


  private Block skipToFirstUnreadBlock() {
    return skipToFirstUnreadBlock(m_firstBlock);
  }


  /**
   * Drops fully read head blocks that already have a linked successor, moving m_firstBlock and
   * lowering m_blockCount; returns the first block with unread bytes, or null when the tail is
   * read. The tail itself is never dropped.
   */
  private Block skipToFirstUnreadBlock(Block block) {
    assert block == m_firstBlock;
    while (!block.readPositionAvailable()) {
      if ((block = block.next()) == null) {
        // block == m_lastBlock
        return null;
      }
      m_firstBlock = block;
      m_blockCount--;
    }
    return block;
  }


  private ILogger log() {
    return log(getApp());
  }


  /**
   * Static so fetchOptions can log before any queue exists.
   */
  private static ILogger log(IApplication app) {
    return Logger.get(app, LOG_FACILITY.get());
  }


  /**
   * Sizes checked by fetchOptions; the private constructor limits creation to code in
   * LocalEventQueue.
   */
  static final class Options {
    final int blockSize;
    final int queueSize;


    private Options(int blockSize, int queueSize) {
      this.blockSize = blockSize;
      this.queueSize = queueSize;
    }
  }


  /**
   * FAILED is set when endEncoding fails; every writer method requires IDLE or ENCODING, so later
   * records are then rejected.
   */
  private enum EncodingState {
    IDLE,
    ENCODING,
    FAILED
  }


  /**
   * Fixed-size segment of the chain: bytes below the write position are committed, and the reader
   * consumes them from m_rdpos onward.
   */
  private static final class Block {
    Block m_next;
    // bit 30 (0x40000000) in m_wrpos is the "write finished" flag:
    // when set, the block contains valid next link
    private final byte[] m_data;
    /**
     * Volatile because the writer updates it under m_writeLock while readers read it under
     * m_readLock only; the low 30 bits hold the position.
     */
    private volatile int m_wrpos;
    /**
     * Used only by the reader, under m_readLock.
     */
    private int m_rdpos;


    Block(int blockSize) {
      this.m_data = new byte[blockSize];
    }


    int writePosition() {
      // Masks with 0x3FFFFFFF to drop the flag bit.
      return m_wrpos & (Integer.MAX_VALUE >> 1);
    }


    void setWritePosition(int pos) {
      assert (pos >= m_wrpos && pos <= m_data.length);
      m_wrpos = pos;
    }


    boolean writePositionAvailable() {
      // Compares the raw value, so a finished block, with 0x40000000 set, never reports space, as
      // block sizes stay far below that value.
      return m_wrpos < m_data.length;
    }


    void setReadPosition(int pos) {
      assert (pos >= 0 && pos <= writePosition());
      m_rdpos = pos;
    }


    boolean readPositionAvailable() {
      return m_rdpos < writePosition();
    }


    ByteBuffer asWriteBuffer() {
      int wr = writePosition();
      // Covers the free tail from the write position to the end of the block.
      return ByteBuffer.wrap(m_data, wr, m_data.length - wr);
    }


    ByteBuffer asReadBuffer() {
      return ByteBuffer.wrap(m_data, m_rdpos, writePosition() - m_rdpos);
    }


    Block next() {
      // 0x7FFFFFFF - 0x3FFFFFFF is the flag 0x40000000; without it the block is still the tail and
      // the link is not yet valid.
      return ((m_wrpos & (Integer.MAX_VALUE - (Integer.MAX_VALUE >> 1))) == 0) ? null : m_next;
    }


    /**
     * skips to next block even when the current one is not fully read
     *
     * @return next block in queue or null when reached tail
     */
    Block skipToNext() {
      // One volatile read, so the flag and position tested below come from the same value.
      int wrpos = m_wrpos;
      Block next;
      if ((wrpos & (Integer.MAX_VALUE - (Integer.MAX_VALUE >> 1))) == 0) {
        next = null;
      }
      else {
        wrpos &= (Integer.MAX_VALUE >> 1);
        next = m_next;
      }
      // Marks everything committed so far as read, whether or not a successor exists.
      m_rdpos = wrpos;
      return next;
    }


    void append(Block block) {
      assert (block != null);
      // m_next is stored before the volatile m_wrpos write, so a reader that sees the flag also
      // sees the link.
      m_next = block;
      // Marks the block fully written: the writer appends only to a block it has filled or found
      // full.
      m_wrpos = (Integer.MAX_VALUE - (Integer.MAX_VALUE >> 1)) | m_data.length;
    }
  }


  /**
   * BinarySink driven by postEvents under m_writeLock. It writes into the tail's free space and,
   * once that fills, into staged overflow blocks that endEncoding links to the chain in one step.
   */
  private final class QueueWriter implements BinarySink {


    private EncodingState m_state = EncodingState.IDLE;
    private Block m_firstOverflowBlock;
    private Block m_lastOverflowBlock;
    private int m_overflowBlockCount;
    private ByteBuffer m_currWriteBuffer;


    @Override
    public ByteBuffer beginEncoding() throws GDRBufferOverflowException {
      assert Thread.holdsLock(m_writeLock);
      if (m_state != EncodingState.IDLE) {
        throw new IllegalStateException(m_state.toString());
      }
      try {
        m_state = EncodingState.ENCODING;
        Block block = m_lastBlock;
        // A full tail makes the record start in a new staged block.
        if (!block.writePositionAvailable()) {
          block = newOverflowBlock();
        }
        return m_currWriteBuffer = block.asWriteBuffer();
      }
      catch (Throwable e) {
        reset(EncodingState.IDLE);
        throw e;
      }
    }


    @Override
    public ByteBuffer overflow() throws GDRBufferOverflowException {
      assert Thread.holdsLock(m_writeLock);
      if (m_state != EncodingState.ENCODING) {
        throw new IllegalStateException(m_state.toString());
      }
      try {
        // More space may be requested only after the current buffer is filled, which lets append
        // treat the filled block as fully written.
        if (m_currWriteBuffer.hasRemaining()) {
          throw new IllegalStateException();
        }
        return m_currWriteBuffer = newOverflowBlock().asWriteBuffer();
      }
      catch (Throwable e) {
        // The encoder gives up the record after a failed overflow and never aborts it, so the
        // writer must be ready for the next record.
        reset(EncodingState.IDLE);
        throw e;
      }
    }


    @Override
    public boolean supportsRecordMarking() {
      return true;
    }


    @Override
    public void endEncoding() {
      assert Thread.holdsLock(m_writeLock);
      if (m_state != EncodingState.ENCODING) {
        throw new IllegalStateException(m_state.toString());
      }
      try {
        Block block = m_lastBlock;
        Block firstOverflow = m_firstOverflowBlock;
        // The encoder's position in the current buffer becomes the write position of the block
        // that buffer wraps.
        int wrpos = m_currWriteBuffer.position();
        if (firstOverflow == null) {
          block.setWritePosition(wrpos);
        }
        else {
          Block lastOverflow = m_lastOverflowBlock;
          lastOverflow.setWritePosition(wrpos);
          // Linking comes last, after the last staged block's position is set, so readers cannot
          // reach staged blocks before they are complete.
          block.append(firstOverflow);
          m_lastBlock = lastOverflow;
          // Readers also lower m_blockCount, so the increase is made under m_readLock.
          synchronized (m_readLock) {
            m_blockCount += m_overflowBlockCount;
          }
        }
        reset(EncodingState.IDLE);
      }
      catch (Throwable e) {
        reset(EncodingState.FAILED);
        throw e;
      }
    }


    @Override
    public void abortEncoding() {
      assert Thread.holdsLock(m_writeLock);
      if (m_state != EncodingState.ENCODING) {
        throw new IllegalStateException(m_state.toString());
      }
      reset(EncodingState.IDLE);
    }


    @Override
    public boolean supportsAbortEncoding() {
      return true;
    }


    private Block newOverflowBlock() throws GDRBufferOverflowException {
      // Counts linked blocks plus those staged for this record: with 17 allowed and 16 linked, one
      // staged block fits and the next request overflows.
      if (m_blockCount + m_overflowBlockCount == m_maxBlockCount) {
        throw new GDRBufferOverflowException("statistics event queue overflow");
      }
      Block newBlock = new Block(m_blockSize);
      if (m_firstOverflowBlock == null) {
        m_firstOverflowBlock = newBlock;
      }
      else {
        m_lastOverflowBlock.append(newBlock);
      }
      m_lastOverflowBlock = newBlock;
      m_overflowBlockCount++;
      return newBlock;
    }


    /**
     * Staged blocks were never linked, so forgetting them here drops them entirely.
     */
    private void reset(EncodingState newState) {
      m_state = newState;
      m_firstOverflowBlock = null;
      m_lastOverflowBlock = null;
      m_overflowBlockCount = 0;
      m_currWriteBuffer = null;
    }
  }


  private enum DecodingState {
    IDLE,
    DECODING,
    FAILED
  }


  /**
   * BinarySource used under m_readLock; its buffer always wraps m_firstBlock, since skipping
   * forward also moves m_firstBlock.
   */
  private final class QueueReader implements BinarySource {


    DecodingState m_state = DecodingState.IDLE;
    ByteBuffer m_currReadBuffer;


    @Override
    public boolean supportsRecordMarking() {
      return true;
    }


    @Override
    public ByteBuffer beginDecoding() {
      assert Thread.holdsLock(m_readLock);
      if (m_state != DecodingState.IDLE) {
        throw new IllegalStateException(m_state.toString());
      }
      try {
        Block block = skipToFirstUnreadBlock();
        // Nothing unread: returns null and stays IDLE, so the next call can begin again.
        if (block == null) {
          return null;
        }
        m_state = DecodingState.DECODING;
        return m_currReadBuffer = block.asReadBuffer();
      }
      catch (Throwable e) {
        reset(DecodingState.FAILED);
        throw e;
      }
    }


    @Override
    public ByteBuffer underflow() {
      assert Thread.holdsLock(m_readLock);
      if (m_state != DecodingState.DECODING) {
        throw new IllegalStateException(m_state.toString());
      }
      try {
        ByteBuffer buffer = m_currReadBuffer;
        if (buffer.hasRemaining()) {
          throw new IllegalStateException();
        }
        Block block = m_firstBlock;
        // Saves progress in the drained head block before the skip can drop it.
        block.setReadPosition(buffer.position()); // update read position in current block
        Block nextBlock = skipToFirstUnreadBlock(block);
        // With no later unread block, the drained buffer is returned unchanged.
        if (nextBlock != null) {
          m_currReadBuffer = buffer = nextBlock.asReadBuffer();
        }
        return buffer;
      }
      catch (Throwable e) {
        reset(DecodingState.FAILED);
        throw e;
      }
    }


    @Override
    public void endDecoding() {
      assert Thread.holdsLock(m_readLock);
      if (m_state != DecodingState.DECODING) {
        throw new IllegalStateException(m_state.toString());
      }
      // Commits the position so the next event starts right after this one.
      m_firstBlock.setReadPosition(m_currReadBuffer.position()); // update read position in current block
      reset(DecodingState.IDLE);
    }


    @Override
    public void abortDecoding() {
      assert Thread.holdsLock(m_readLock);
      // Checks no state, so it also recovers from FAILED; it marks all committed data up to the
      // tail as read, dropping every queued event, not just the failed one.
      Block current = m_firstBlock;
      int blocksSkipped = 0;
      for (;;) {
        Block next = current.skipToNext();
        if (next == null) {
          break;
        }
        current = next;
        blocksSkipped++;
      }
      m_firstBlock = current;
      m_blockCount -= blocksSkipped;
      reset(DecodingState.IDLE);
    }


    private void reset(DecodingState newState) {
      m_state = newState;
      m_currReadBuffer = null;
    }
  }


  private static final int KB = 1024;
  private static final int MB = 1024 * KB;
  private static final int GB = 1024 * MB;
  private static final int MIN_BLOCK_SIZE = 64; // bytes
  /**
   * Positions must fit in the low 30 bits of Block.m_wrpos, so any block size must stay below
   * 0x40000000.
   */
  private static final int MAX_BLOCK_SIZE = (512 * KB) - 32; // just slightly less than 512KB
  private static final int DEF_BLOCK_SIZE = 4 * KB; // bytes
  private static final int MIN_QUEUE_SIZE = 1 * KB; // bytes
  /**
   * Allows queue sizes whose round-up wraps past Integer.MAX_VALUE; fetchOptions rejects those.
   */
  private static final int MAX_QUEUE_SIZE = Integer.MAX_VALUE; // bytes
  private static final int DEF_QUEUE_SIZE = 64 * KB; // bytes
}
