/*
 * Describes one cached page: its file, start offset, size in bytes over one or more blocks,
 * buffer, and prev/next links for the cache's recency list.
 */
package egr.ebase.db;

import java.nio.ByteBuffer;

final class PageTableEntry {
	/**
	 * Used as the empty sentinel of the recency list, linking to itself.
	 */
	PageTableEntry() {
		this.dbFile = null;
		this.offs = 0;
		this.size = 0;
		this.page = null;
		next = prev = this;
	}

	PageTableEntry(DatabaseFile dbFile, long offs, int size, ByteBuffer page) {
		assert dbFile != null;
		assert page != null;
		this.dbFile = dbFile;
		this.offs = offs;
		this.size = size;
		this.page = page;
		next = prev = this;
	}

	final DatabaseFile dbFile;
	final long offs;
	final int size;
	final ByteBuffer page;
	PageTableEntry prev;
	PageTableEntry next;
}
