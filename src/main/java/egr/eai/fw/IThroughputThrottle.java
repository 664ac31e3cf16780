/*
 * Brackets an operation; pair each startOperation with a stopOperation.
 */
package egr.eai.fw;

public interface IThroughputThrottle
{
    void startOperation();
    void stopOperation();
}
