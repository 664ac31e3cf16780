/*
 * Minimal iterator yielding primitive ints; callers are to check hasNext before each call to next.
 */
package egr.hunspell;

abstract class IntIterator
{
    abstract boolean hasNext();

    abstract int next();
}
