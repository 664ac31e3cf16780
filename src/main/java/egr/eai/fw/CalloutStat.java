package egr.eai.fw;

import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCType;

import java.time.Duration;
import java.util.Optional;

/**
 * Callout statistics.
 */
@GDCType(extensible = false, factoryClass = CalloutStat.GDCFactory.class)
public abstract class CalloutStat
{
    /**
     * Instances come from GDCFactory.createInstance or from subclasses.
     */
    protected CalloutStat()
    {
    }

    /**
     * Count for pending callouts.
     *
     * @return the count
     */
    @GDCElement(id = 1)
    public abstract int getPendingCount();

    /**
     * Count for canceled callouts.
     *
     * @return the count
     */
    @GDCElement(id = 2)
    public abstract long getCanceledCount();

    /**
     * Count for running callouts.
     *
     * @return the count
     */
    @GDCElement(id = 3)
    public abstract int getRunningCount();

    /**
     * Count for completed runs.
     *
     * @return the count
     */
    @GDCElement(id = 4)
    public abstract long getCompletedCount();

    /**
     * Count for callout failures.
     *
     * @return the count
     */
    @GDCElement(id = 5)
    public abstract long getFailureCount();

    /**
     * Summarized delay between expected and actual start time.
     *
     * @return the delay
     */
    @GDCElement(id = 6)
    public abstract Duration getDelaySUM();

    /**
     * Minimum delay between expected and actual start time.
     *
     * @return the delay
     */
    @GDCElement(id = 7)
    public abstract Optional<Duration> getDelayMIN();

    /**
     * Maximum delay between expected and actual start time.
     *
     * @return the delay
     */
    @GDCElement(id = 8)
    public abstract Optional<Duration> getDelayMAX();

    /**
     * Average delay between expected and actual start time.
     *
     * @return the delay
     */
    @GDCElement(id = 9)
    public abstract Optional<Duration> getDelayAVG();

    /**
     * Standard deviation between expected and actual start time.
     *
     * @return the delay
     */
    @GDCElement(id = 10)
    public abstract Optional<Duration> getDelaySTD();

    /**
     * Summarized execution time of completed runs.
     *
     * @return the execution time
     */
    @GDCElement(id = 11)
    public abstract Duration getDurationSUM();

    /**
     * Minimum execution time of completed runs.
     *
     * @return the execution time
     */
    @GDCElement(id = 12)
    public abstract Optional<Duration> getDurationMIN();

    /**
     * Maximum execution time of completed runs.
     *
     * @return the execution time
     */
    @GDCElement(id = 13)
    public abstract Optional<Duration> getDurationMAX();

    /**
     * Average execution time of completed runs.
     *
     * @return the execution time
     */
    @GDCElement(id = 14)
    public abstract Optional<Duration> getDurationAVG();

    /**
     * Standard deviation of execution time of completed runs.
     *
     * @return the execution time
     */
    @GDCElement(id = 15)
    public abstract Optional<Duration> getDurationSTD();

    static final class GDCFactory
    {
        /**
         * Pending and running counts are int, while the cumulative counts (canceled, completed,
         * failures) are long.
         */
        public int pendingCount;
        public long canceledCount;
        public int runningCount;
        public long completedCount;
        public long failureCount;
        /**
         * Sums are plain Duration, while MIN, MAX, AVG and STD are Optional. A field left
         * unassigned stays null, and its getter then returns null, even for the Optional ones.
         */
        public Duration delaySUM;
        public Optional<Duration> delayMIN;
        public Optional<Duration> delayMAX;
        public Optional<Duration> delayAVG;
        public Optional<Duration> delaySTD;
        public Duration durationSUM;
        public Optional<Duration> durationMIN;
        public Optional<Duration> durationMAX;
        public Optional<Duration> durationAVG;
        public Optional<Duration> durationSTD;

        /**
         * The returned object reads the factory fields on every call rather than copying them.
         * Assigning a field afterwards therefore changes what an instance already handed out
         * reports.
         */
        CalloutStat createInstance()
        {
            // This anonymous subclass keeps a reference to the factory that created it.
            return new CalloutStat()
            {
                @Override
                public int getPendingCount()
                {
                    return pendingCount;
                }

                @Override
                public long getCanceledCount()
                {
                    return canceledCount;
                }

                @Override
                public int getRunningCount()
                {
                    return runningCount;
                }

                @Override
                public long getCompletedCount()
                {
                    return completedCount;
                }

                @Override
                public long getFailureCount()
                {
                    return failureCount;
                }

                @Override
                public Duration getDelaySUM()
                {
                    return delaySUM;
                }

                @Override
                public Optional<Duration> getDelayMIN()
                {
                    return delayMIN;
                }

                @Override
                public Optional<Duration> getDelayMAX()
                {
                    return delayMAX;
                }

                @Override
                public Optional<Duration> getDelayAVG()
                {
                    return delayAVG;
                }

                @Override
                public Optional<Duration> getDelaySTD()
                {
                    return delaySTD;
                }

                @Override
                public Duration getDurationSUM()
                {
                    return durationSUM;
                }

                @Override
                public Optional<Duration> getDurationMIN()
                {
                    return durationMIN;
                }

                @Override
                public Optional<Duration> getDurationMAX()
                {
                    return durationMAX;
                }

                @Override
                public Optional<Duration> getDurationAVG()
                {
                    return durationAVG;
                }

                @Override
                public Optional<Duration> getDurationSTD()
                {
                    return durationSTD;
                }
            };
        }
    }
}
