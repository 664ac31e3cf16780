/*
 * Base type for statistics event queues: subclasses must supply dispose and sink, while start does
 * nothing unless overridden.
 */
package egr.eai.impl.fw.statistics;

abstract class EventQueue {


  protected static final String CONFIG_SCOPE = "egr.eai.fw.statistics";


  abstract void dispose();
  void start() {
    // does nothing by default
  }


  abstract EventSink sink();
}
