/*
 * Holds an insertion point in a basket view: under father, and before the given child when before
 * is non-null. The constructor checks that both items are registered in the father's basket view
 * and, unless told to skip it, that before is a current child of father.
 */
package egr.eai.impl.basket;

import egr.generic.NullArgumentException;

final class ViewInsertPosition
{
  final BasketViewItem father;
  final BasketViewItem before;

  ViewInsertPosition (BasketViewItem father, BasketViewItem before) {
    this (father, before, false/*fNoConsistencyCheck*/);
  }

  ViewInsertPosition (BasketViewItem father, BasketViewItem before, boolean fNoConsistencyCheck) {
    if (father == null)
      throw new NullArgumentException ("father");

    // fNoConsistencyCheck skips only these parent and child-list checks; the registration checks
    // below always run.
    if (before != null && !fNoConsistencyCheck) {
      if (before.getFather () != father) {
        throw new IllegalArgumentException ("'father' is not the parent of 'before'");
      }
      if (!father._getChildren ().contains (before)) {
        throw new IllegalArgumentException ("'before' not found in child list of 'father'");
      }
    }

    BasketView basketView = father.getBasketView ();

    if (basketView._getItem (father.getItemId ()) != father) {
      throw new IllegalStateException ("father: not found in basket item map");
    }

    if (before != null && basketView._getItem (before.getItemId ()) != before) {
      throw new IllegalStateException ("before: not found in basket item map");
    }

    this.father = father;
    this.before = before;
  }

  /**
   * Re-checks the constructor's facts through asserts, which run only when assertions are enabled.
   */
  void validate (BasketView basketView) {
    assert (basketView._getItem (father.getItemId ()) == father);
    if (before != null) {
      assert (basketView._getItem (before.getItemId ()) == before);
      assert (before.getFather () == father);
      assert (father._getChildren ().contains (before));
    }
  }
}
