/*
 * Copies trie nodes from a source allocator into a destination allocator, storing each distinct
 * word sequence once. dedup hashes a node's words with MurmurHash2A_64 and looks in a chained hash
 * table for an earlier copy with the same hash and identical words. On a hit it returns that
 * copy's destination address, and only on a miss does it copy the node and record it. Entries are
 * never removed, so the table grows with the number of distinct nodes.
 */
package egr.hunspell.trie;

import egr.epr.MurmurHash2A_64;
import egr.generic.Algorithm;

import java.util.HashMap;

final class NodeDeduplicator {

	private final Allocator m_alloc, m_dstAlloc;
	/**
	 * One hasher is shared, and dedup resets it before every node.
	 */
	private final MurmurHash2A_64 m_hasher;
	private final HashMap<Long, int[]> m_dstByHash;
	/**
	 * The table length stays a power of two, and m_htabSize counts the entries across all chains.
	 */
	private HashNode[] m_htab;
	private int m_htabSize;

	private final class HashNode {
		final long hash;
		final int addr;
		final int size;
		HashNode next;
		HashNode(long hash, int addr, int size, HashNode next) {
			this.hash = hash; this.addr = addr; this.size = size;
			this.next = next;
		}
	}

	NodeDeduplicator(Allocator alloc, Allocator dstAlloc) {
		m_alloc = alloc;
		m_dstAlloc = dstAlloc;
		m_hasher = new MurmurHash2A_64();
		m_dstByHash = new HashMap<Long, int[]>();
		m_htab = new HashNode[1 << 4];
	}

	int dedup(int src, int size) {
		assert src > 0 && size > 0;
		final MurmurHash2A_64 hs = m_hasher;
		hs.reset();
		m_alloc.updateChecksum(hs, src, size);
		final long hash = hs.getValue();
		// 0 marks that no match has been found yet.
		int result = 0;
		HashNode tab[] = m_htab;
		HashNode node = tab[slot(tab, hash)];
		while (node != null) {
			// The hash check screens candidates cheaply, and compare then rules out collisions
			// word by word.
			if (node.hash == hash && compare(src, size, node.addr, node.size)) {
				result = node.addr;
				break;
			}
			node = node.next;
		}
		if (result == 0) {
			result = m_dstAlloc.allocateCopy(m_alloc, src, size);
			// The table grows once entries equal buckets, keeping the average chain length at most
			// one.
			if (m_htabSize == tab.length) {
				tab = rehash(tab);
			}
			final int index = slot(tab, hash);
			// A new node is pushed at the head of its chain.
			tab[index] = new HashNode(hash, result, size, tab[index]);
			m_htabSize++;
		}
		return result;
	}

	private boolean compare(int lh, int size, int rh, int size2) {
		if (size != size2) {
			return false;
		}
		// The left side is read from the source allocator and the right from the destination,
		// matching where dedup's arguments live.
		final Allocator lhAlloc = m_alloc, rhAlloc = m_dstAlloc;
		do {
			if (lhAlloc.get(lh) != rhAlloc.get(rh)) {
				return false;
			}
			++lh;
			++rh;
		} while (--size != 0);
		return true;
	}

	private HashNode[] rehash(HashNode[] tab) {
		assert m_htab == tab;
		final HashNode[] res = new HashNode[tab.length << 1];
		for (HashNode n : tab) {
			while (n != null) {
				final HashNode next = n.next;
				final int index = slot(res, n.hash);
				n.next = res[index];
				res[index] = n;
				n = next;
			}
		}
		m_htab = res;
		return res;
	}

	private static int slot(HashNode[] htab, long hash) {
		assert Algorithm.gIsPowerOf2(htab.length);
		// The low bits of the hash pick the bucket: with 16 buckets, a hash whose low byte is 0x2B
		// lands in slot 11.
		return (int)hash & (htab.length - 1);
	}
}
