/*
 * Queue that is its own sink. It keeps the StatsEventManager passed at construction, returns
 * itself from sink, and reaches the application through that manager for subclasses implementing
 * postEvents.
 */
package egr.eai.impl.fw.statistics;

import egr.eai.fw.IApplication;
import egr.eai.fw.statistics.StatsEvent;

import java.util.List;

abstract class EventSink extends EventQueue {


  protected final StatsEventManager m_eventMng;


  protected EventSink(StatsEventManager eventMng) {
    assert eventMng != null;
    m_eventMng = eventMng;
  }


  final EventSink sink() {
    return this;
  }

  abstract void postEvents(List<StatsEvent> eventList);
  protected final IApplication getApp() {
    return m_eventMng.getApp();
  }
}
