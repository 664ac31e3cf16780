/*
 * Holds the direct, indirect and index arrays of character class data as one serializable value.
 */
package egr.epr.unicode;

import java.io.Serializable;

final class CharClassData implements Serializable {
	final int[] direct;
	final int[][] indirect;
	final int[] index;

	CharClassData(int[] direct, int[][] indirect, int[] index) {
		this.direct = direct;
		this.indirect = indirect;
		this.index = index;
	}
}
