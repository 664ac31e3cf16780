/*
 * Keeps one process-wide cache of file pages as direct buffers, shared by every database file
 * through the single instance. offsetToAddress finds the page for a file offset in a two-level
 * page table held by the file, loads it on a miss, and returns an Address into it. A page may span
 * several blocks, and each block slot points to the same entry. Entries sit in a circular recency
 * list, and eviction starts at its least recently used end. All shared state changes under the
 * instance lock.
 */
package egr.ebase.db;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;

final class PageCache {

	private static final PageCache s_instance = new PageCache();

	static PageCache getInstance() {
		return s_instance;
	}

	private PageCache() {
	}

	/**
	 * Evicts every cached page of one file. A multi-block entry is cleared from all its slots the
	 * first time it is seen, so its later slots read null and are skipped.
	 */
	synchronized void freePageTable(DatabaseFile dbFile) {
		for (PageTableEntry[] entries : dbFile._getPageTable()) {
			if (entries != null) {
				for (PageTableEntry entry : entries) {
					if (entry != null) {
						_freePage(entry);
					}
				}
			}
		}
	}

	Address offsetToAddress(DatabaseFile dbFile, long offs) throws IOException {

		assert offs < dbFile.getSize();

		// Splits the offset into a directory index and a slot index within a table of 16 slots.
		final int pdi = (int) (offs / (MAX_PT_TABLES * Constants.L2_PAGE_TABLE_UNIT));
		final int pti = (int) (offs % (MAX_PT_TABLES * Constants.L2_PAGE_TABLE_UNIT))
				/ Constants.L2_PAGE_TABLE_UNIT;

		final PageTableEntry[][] pageTable = dbFile._getPageTable();

		PageTableEntry[] pte;
		PageTableEntry entry;
		int pdindex;
		int ptindex;

		{
			synchronized (this) {

				if ((pte = pageTable[pdi]) != null && (entry = pte[pti]) != null) {
					assert entry.dbFile == dbFile;
					assert entry.offs <= offs && entry.size > offs - entry.offs;
					return getAddress(entry, offs);
				}

				// A set bit k means block k+1 continues the page that block k belongs to, and bits
				// run from the high bit of each byte. E.g. with bits 4 and 5 set, an offset in
				// block 6 walks back to block 4, and the forward scan below makes the page three
				// blocks long (blocks 4 to 6).
				final byte[] lpag = dbFile._getLargePageMap();
				long pageOffs;
				// walk back to the first 512-byte block of a large page
				int largePageNumber = (int) (offs / Constants.EB_PAGE_SIZE);
				while (largePageNumber != 0
						&& (lpag[(largePageNumber - 1) / 8] & (0x80 >> ((largePageNumber - 1) % 8))) != 0) {
					largePageNumber--;
				}
				pageOffs = largePageNumber * 512L;
				// E.g. block 37 lands in table 2, slot 5.
				pdindex = largePageNumber / MAX_PT_TABLES;
				ptindex = largePageNumber % MAX_PT_TABLES;

				int pageSize = Constants.EB_PAGE_SIZE;
				while ((lpag[largePageNumber / 8] & (0x80 >> (largePageNumber % 8))) != 0) {
					pageSize += Constants.EB_PAGE_SIZE;
					largePageNumber++;
				}
				final int slotCount = pageSize / Constants.EB_PAGE_SIZE;
				// Evicts least recently used pages until the new page fits or the list is empty.
				while (m_pcSize + slotCount > MAX_PC_SIZE && m_usedList.next != m_usedList) {
					_freePage(m_usedList.next);
				}
				// Only single-block buffers are reused from the free list, and larger pages always
				// get a new direct buffer.
				ByteBuffer page = pageSize == Constants.EB_PAGE_SIZE && !m_freeList.isEmpty() ? m_freeList.pop()
						: ByteBuffer.allocateDirect(pageSize);

				entry = new PageTableEntry(dbFile, pageOffs, pageSize, page);
			}

			// The read runs outside the lock so other threads can use the cache during the I/O,
			// which is why the slot is checked again below.
			dbFile.read(entry.page, entry.offs);

			synchronized (this) {

				// Registers the entry in every slot it covers and moves to the next table after
				// slot 15. The block count is added once, on the first slot.
				for (int s = 0; s < entry.size / Constants.EB_PAGE_SIZE; s++) {

					if ((pte = pageTable[pdindex]) == null) {
						pageTable[pdindex] = pte = new PageTableEntry[MAX_PT_TABLES];
					}

					if (s != 0) {
						assert pte[ptindex] == null;
						pte[ptindex] = entry;
					}
					else if (pte[ptindex] != null) {
						// another thread has loaded the same page meanwhile
						final PageTableEntry entry2 = pte[ptindex];
						assert entry.dbFile == entry2.dbFile;
						assert entry.offs == entry2.offs;
						assert entry.size == entry2.size;
						entry = entry2;
						break;
					}
					else {
						pte[ptindex] = entry;
						m_pcSize += (entry.size / Constants.EB_PAGE_SIZE);
					}

					if (++ptindex == MAX_PT_TABLES) {
						ptindex = 0;
						pdindex++;
					}
				}

				return getAddress(entry, offs);
			}
		}
	}

	/**
	 * Clears every slot of the entry, subtracts one cached block per slot, unlinks the entry from
	 * the recency list, and pools its buffer if it is a single block and fewer than 16 are pooled.
	 * Callers hold the lock. The loop needs size to be a multiple of EB_PAGE_SIZE, as
	 * offsetToAddress builds it.
	 */
	private void _freePage(PageTableEntry entry) {

		final PageTableEntry[][] pageTable = entry.dbFile._getPageTable();

		int pdi = (int) (entry.offs / (MAX_PT_TABLES * Constants.L2_PAGE_TABLE_UNIT));
		int pti = (int) (entry.offs % (MAX_PT_TABLES * Constants.L2_PAGE_TABLE_UNIT))
				/ Constants.L2_PAGE_TABLE_UNIT;

		for (int rem = entry.size; rem != 0; rem -= Constants.EB_PAGE_SIZE) {
			assert pageTable[pdi][pti] == entry;
			pageTable[pdi][pti] = null;

			if (++pti == MAX_PT_TABLES) {
				pti = 0;
				pdi++;
			}

			m_pcSize--;
		}

		entry.prev.next = entry.next;
		entry.next.prev = entry.prev;

		if (m_freeList.size() < MAX_FREE_LIST_SIZE && entry.size == Constants.EB_PAGE_SIZE) {
			m_freeList.push(entry.page);
		}
	}

	/**
	 * Moves the entry just before the sentinel, then returns its buffer with the position of offs
	 * relative to the page start.
	 */
	private Address getAddress(PageTableEntry pte, long offs) {

		assert pte.dbFile != null;

		// move the entry to the most recently used end of the list
		if (pte.next != m_usedList) {
			// A new entry links to itself and is not yet in the list, so there is nothing to
			// unlink.
			if (pte.prev != pte.next) {
				pte.prev.next = pte.next;
				pte.next.prev = pte.prev;
			}
			pte.prev = m_usedList.prev;
			pte.prev.next = pte;
			pte.next = m_usedList;
			pte.next.prev = pte;
		}

		return new Address(pte.page, (int) (offs - pte.offs));
	}

	private static final int MAX_FREE_LIST_SIZE = 16;

	private final Deque<ByteBuffer> m_freeList = new ArrayDeque<ByteBuffer>(MAX_FREE_LIST_SIZE);
	/**
	 * Sentinel of the circular recency list: next is the least recently used entry, prev the most
	 * recent.
	 */
	private final PageTableEntry m_usedList = new PageTableEntry();

	private static final int MAX_PT_TABLES = 16;

	/**
	 * Limit on cached blocks, counted per block slot rather than per page.
	 */
	private static final int MAX_PC_SIZE = 32768;

	/**
	 * Block slots currently registered in page tables, guarded by the instance lock.
	 */
	private int m_pcSize;
}
