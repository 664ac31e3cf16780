package egr.generic;

/**
 * The drain thread casts every enqueued reference to this type.
 */
interface CleanableRef {

    /**
     * Clean up the resources held as part of a garbage collection of the disposable reference. The
     * *Disposed object has been garbage collected at this point. No reference is available directly. But
     * there might be some sort of handle that need to be cleared.
     */
    void cleanup();
}
