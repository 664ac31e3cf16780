package egr.eai.util;

import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;

public final class DefaultUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final IApplication m_app;

    public DefaultUncaughtExceptionHandler(IApplication app) {
        m_app = app;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Only logs at error level. Nothing is rethrown, and the thread still terminates.
        log().err(ex, "uncaught exception in thread %s", thread.getName());
    }

    private ILogger log() {
        return Logger.get(m_app, LOG_FACILITY.get());
    }
}
