/*
 * Timer callback that returns a Duration each time it runs.
 */
package egr.eai.fw;

import java.time.Duration;

public interface ITimerCallout
{
    /**
     *  タイマCallout 実行処理
     */
    Duration timerCallout();
}
