/*
 * Public base for sinks written outside this package. The package-private dispose, start and
 * postEvents are final and forward directly to protected hooks, because code in other packages
 * cannot override package-private methods.
 */
package egr.eai.impl.fw.statistics;

import egr.eai.fw.statistics.StatsEvent;

import java.util.List;

public abstract class HTTPClientEventSink extends EventSink {


  protected HTTPClientEventSink(StatsEventManager eventMng) {
    super(eventMng);
  }


  final void dispose() {
    disposeImpl();
  }


  final void start() {
    startImpl();
  }


  final void postEvents(List<StatsEvent> eventList) {
    postEventsImpl(eventList);
  }


  protected abstract void disposeImpl();
  protected abstract void startImpl();
  protected abstract void postEventsImpl(List<StatsEvent> eventList);
}
