/*
 * Static front end to one shared scheduled executor, created in the static initializer, for
 * delayed and repeating tasks. All tasks run on a single thread, so a long task delays the others.
 */
package egr.generic;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Упрощение доступа к общему таймеру, например для реализации тайм-аутов.
 */
public final class GGlobalTimer {

 // NOT AVAILABLE

 private GGlobalTimer() {
 }

 // PUBLIC API

 /**
  * Регистрирует объект ожидания {@code Runnable} для выполнения через заданный таймаут.
  */
 public static ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
  return s_exec.schedule(command, delay, unit);
 }

 public static ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
  return s_exec.scheduleAtFixedRate(command, initialDelay, period, unit);
 }

 public static ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
  return s_exec.scheduleWithFixedDelay(command, initialDelay, delay, unit);
 }

 /**
  * A daemon thread, so pending timers do not keep the JVM from exiting.
  */
 private static Thread newThread(Runnable run) {
  Thread thread = new Thread(run, "global-timer");
  thread.setDaemon(true);
  return thread;
 }

 // DATA

 private static final ScheduledThreadPoolExecutor s_exec;

 // STATIC CONSTRUCTORS

 static {
  ThreadFactory factory = GGlobalTimer::newThread;
  ScheduledThreadPoolExecutor exec = new ScheduledThreadPoolExecutor(1, factory);

  // Cancelled tasks leave the queue at once instead of waiting there until their delay expires.
  exec.setRemoveOnCancelPolicy(true);
  s_exec = exec;
 }
}
