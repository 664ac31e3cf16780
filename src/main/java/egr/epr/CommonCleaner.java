package egr.epr;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.ref.Cleaner;

/**
 * Custom cleaner.
 */
public final class CommonCleaner {
    /**
     * One cleaner thread serves every registration in the library. Its context class loader is
     * this class's loader, so cleaning actions resolve classes through it.
     */
    private static final Cleaner s_cleaner = Cleaner.create((r) -> {
        var thread = new Thread(r, "Common Cleaner (EPR)");
        thread.setContextClassLoader(CommonCleaner.class.getClassLoader());
        thread.setPriority(Thread.MAX_PRIORITY - 2);
        return thread;
    });

    private CommonCleaner() { } 

    /**
     * Registers custom {@link Cleaner.Cleanable} with the specified `clean` action.
     * 
     * @param obj object being registered
     * @param act action to run to clean the observable object
     * @return a new custom {@code Cleanable} instance
     */
    public static Cleaner.Cleanable register(Object obj, Runnable act) {
        // act must not reference obj. Otherwise obj never becomes phantom reachable, and the
        // action runs only through an explicit clean().
        return s_cleaner.register(obj, act);
    }

    /**
     * Registers custom {@link Cleaner.Cleanable} with non-empty `clean` action. The action performs
     * closing specified {@link Closeable} object. If that action throws an {@link IOException}, then
     * it is translated to {@link UncheckedIOException}.
     * 
     * @param obj       object being registered
     * @param closeable {@code Closeable} object to close
     * @return a new custom {@code Cleanable} instance
     */
    public static Cleaner.Cleanable registerCloseable(Object obj, Closeable closeable) {
        // The same rule applies: closeable must neither be obj nor reach it. An
        // UncheckedIOException reaches a caller of clean(); on the cleaner thread the Cleaner
        // ignores it.
        return s_cleaner.register(obj, () -> {
            try {
                closeable.close();
            } catch (IOException ioex) {
                throw new UncheckedIOException(ioex);
            }
        });
    }
}
