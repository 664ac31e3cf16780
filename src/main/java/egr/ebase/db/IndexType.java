/*
 * Index kinds stored on disk. A constant's on-disk value is its ordinal, so reordering the
 * constants changes stored values. fromOnDiskValue maps 0 to 3 back and returns null otherwise.
 */
package egr.ebase.db;

public enum IndexType {
    None,
    Hashed,
    Sorted,
    BTree;

    public int toOnDiskValue() {
        return ordinal();
    }

    public static IndexType fromOnDiskValue(int val) {
        switch (val) {
            case 0: {
                return None;
            }

            case 1: {
                return Hashed;
            }

            case 2: {
                return Sorted;
            }

            case 3: {
                return BTree;
            }

            default:
                return null;
        }
    }
}
