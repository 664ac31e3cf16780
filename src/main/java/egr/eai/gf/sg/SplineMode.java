/*
 * Enumerates whether a spline is Open or Closed.
 */
package egr.eai.gf.sg;

public enum SplineMode {
    Open,
    Closed
}
