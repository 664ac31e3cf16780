/*
 * Results of comparing two values, with Unordered as a fourth outcome.
 */
package egr.epr.ieee754;

public
enum Relation {
    LessThan,
    Equal,
    GreaterThan,
    Unordered,
}
