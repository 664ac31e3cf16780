/*
 * Public immutable outcome of a check, copying only compound, forbidden and warn from a SpellInfo,
 * together with a non-null stem.
 */
package egr.hunspell;

public final class SpellResult
{
    SpellResult(SpellInfo spi, String stem) {
        assert stem != null;
        this.compound  = spi.compound;
        this.forbidden = spi.forbidden;
        this.warn      = spi.warn;
        this.stem      = stem;
    }

    public final boolean compound;

    public final boolean forbidden;

    public final boolean warn;

    public final String  stem;
}
