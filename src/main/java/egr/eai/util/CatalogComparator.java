package egr.eai.util;

import egr.eai.dsr.ICatalogProfile;

import java.time.LocalDate;
import java.util.Comparator;

/**
 * Compares <code>ICatalogProfile</code> objects by validity and release date.
 */

public final class CatalogComparator implements Comparator<ICatalogProfile>
{
	/** The current date or <code>null</code>. */
	private final LocalDate m_currentDate;

	/**
	 * Creates a new comparator.
	 *
	 * @param currentDate The date to consider when determining the validity of catalog profiles, or <code>null</code>
	 *                    if no such comparison is desired.
	 */

	public CatalogComparator(final LocalDate currentDate)
	{
		m_currentDate = currentDate;
	}

	/**
	 * Compares two catalog profiles by validity; profiles with equal validity are ordered by descending release date.
	 *
	 * @param cp1 The first catalog profile to compare.
	 * @param cp2 The second catalog profile to compare.
	 * @return The comparison result as defined by the <code>Comparator</code> interface.
	 */

	@Override
	public int compare(final ICatalogProfile cp1, final ICatalogProfile cp2)
	{
		// Lower validity sorts first: current profiles (0), then not yet valid (1), then expired
		// (2).
		final int validity1 = getValidity(cp1);
		final int validity2 = getValidity(cp2);
		// Both values lie in 0..2, so the subtraction cannot overflow.
		if (validity1 != validity2) return validity1 - validity2;

		// Negated so that newer release dates sort first.
		return -(cp1.getReleaseDate().compareTo(cp2.getReleaseDate()));
	}

	/**
	 * Computes the catalog profile's validity by the current date and the profile's valid date range.
	 *
	 * @param cp The catalog profile whose validity to compute.
	 * @return 2 if the date range ends before the current date; 1 if the date range starts after the current date;
	 *         0 if the current date is within the date range or no current date is set.
	 */

	private int getValidity(final ICatalogProfile cp)
	{
		final LocalDate currentDate = m_currentDate;

		// Without a current date all profiles count as current and only the release date decides.
		if (currentDate == null) return 0;

		// The range is inclusive at both ends: the valid-to day itself still counts as current.
		if (currentDate.compareTo(cp.getValidTo()) > 0) return 2;
		if (currentDate.compareTo(cp.getValidFrom()) < 0) return 1;
		return 0;
	}

}
