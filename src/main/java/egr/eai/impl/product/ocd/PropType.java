/*
 * Property value types printed as one letter by toString, e.g. Numeric gives "N" and Undefined
 * "?".
 */
package egr.eai.impl.product.ocd;

enum PropType
{
  Undefined,
  Char,
  Numeric,
  Length;

  public String toString()
  {
    switch( this ) {
    case Undefined:
      return "?";
    case Char:
      return "C";
    case Numeric:
      return "N";
    case Length:
      return "L";
    }

    return "";
  }
}
