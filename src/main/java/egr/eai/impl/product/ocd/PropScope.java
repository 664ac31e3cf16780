/*
 * Property scopes with short codes from toString, e.g. RelKnowlVis gives "RV"; the final empty
 * return is unreachable for declared constants.
 */
package egr.eai.impl.product.ocd;

enum PropScope
{
  Undefined,
  Config,
  RelKnowl,
  RelKnowlVis,
  RelKnowlGraph;

  public String toString()
  {
    switch( this ) {
    case Undefined:
      return "?";
    case Config:
      return "C";
    case RelKnowl:
      return "R";
    case RelKnowlVis:
      return "RV";
    case RelKnowlGraph:
      return "RG";
    }

    return "";
  }
}
