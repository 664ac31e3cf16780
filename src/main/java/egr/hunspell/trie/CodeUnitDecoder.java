/*
 * Reads one code unit from a bit stream as an int.
 */
package egr.hunspell.trie;

@FunctionalInterface
interface CodeUnitDecoder {

    public int decode(BitStream strm);

}
