/*
 * Stand-in: a CommonJ TimerManager is the application server's (none is served); this small one
 * runs the timers on a ScheduledExecutorService so the CommonJ schedule manager can run here.
 */
package standin.commonj;

import commonj.timers.Timer;
import commonj.timers.TimerListener;
import commonj.timers.TimerManager;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ExecutorTimerManager implements TimerManager {

	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "commonj-timer");
		t.setDaemon(true);
		return t;
	});

	private volatile boolean suspended;

	public boolean isStopped() { return executor.isTerminated(); }

	public boolean isStopping() { return executor.isShutdown() && !executor.isTerminated(); }

	public boolean isSuspended() { return suspended; }

	/**
	 * Fixed false here, since suspend only sets a flag; the CommonJ manager reports true while a
	 * suspension is still in progress.
	 */
	public boolean isSuspending() { return false; }

	public void resume() { suspended = false; }

	public void suspend() { suspended = true; }

	public void stop() { executor.shutdownNow(); }

	public boolean waitForStop(long timeout) throws InterruptedException {
		return executor.awaitTermination(timeout, TimeUnit.MILLISECONDS);
	}

	/**
	 * Returns the current flag at once and ignores the timeout, whereas the CommonJ method blocks
	 * until suspended or until the timeout passes.
	 */
	public boolean waitForSuspend(long timeout) { return suspended; }

	public Timer schedule(TimerListener listener, long delay) { return start(listener, delay, 0, false); }

	public Timer schedule(TimerListener listener, Date time) { return start(listener, delayTo(time), 0, false); }

	public Timer schedule(TimerListener listener, long delay, long period) { return start(listener, delay, period, false); }

	public Timer schedule(TimerListener listener, Date first, long period) { return start(listener, delayTo(first), period, false); }

	public Timer scheduleAtFixedRate(TimerListener listener, long delay, long period) { return start(listener, delay, period, true); }

	public Timer scheduleAtFixedRate(TimerListener listener, Date first, long period) { return start(listener, delayTo(first), period, true); }

	private static long delayTo(Date time) {
		if (time == null) throw new IllegalArgumentException("time is null");
		return Math.max(0, time.getTime() - System.currentTimeMillis());
	}

	private Timer start(TimerListener listener, long delay, long period, boolean fixedRate) {
		if (listener == null || delay < 0 || period < 0) throw new IllegalArgumentException();
		ExecutorTimer timer = new ExecutorTimer(listener, period, System.currentTimeMillis() + delay);
		if (period == 0) {
			timer.future = executor.schedule(timer, delay, TimeUnit.MILLISECONDS);
		} else if (fixedRate) {
			timer.future = executor.scheduleAtFixedRate(timer, delay, period, TimeUnit.MILLISECONDS);
		} else {
			timer.future = executor.scheduleWithFixedDelay(timer, delay, period, TimeUnit.MILLISECONDS);
		}
		return timer;
	}

	private class ExecutorTimer implements Timer, Runnable {
		final TimerListener listener;
		final long period;
		volatile long next;
		volatile ScheduledFuture future;

		ExecutorTimer(TimerListener listener, long period, long next) {
			this.listener = listener;
			this.period = period;
			this.next = next;
		}

		public void run() {
			next += period;
			if (!suspended) listener.timerExpired(this);
		}

		public boolean cancel() { return future.cancel(false); }

		public long getPeriod() { return period; }

		public long getScheduledExecutionTime() { return next; }

		public TimerListener getTimerListener() { return listener; }
	}
}
