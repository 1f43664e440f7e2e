/*
 * Stand-in: a CommonJ WorkManager is the application server's (none is served); this small one
 * runs the works on a thread pool so the CommonJ schedule manager can run here.
 */
package standin.commonj;

import commonj.work.Work;
import commonj.work.WorkEvent;
import commonj.work.WorkException;
import commonj.work.WorkItem;
import commonj.work.WorkListener;
import commonj.work.WorkManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorWorkManager implements WorkManager {

	private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "commonj-work");
		t.setDaemon(true);
		return t;
	});

	public WorkItem schedule(Work work) { return schedule(work, null); }

	public WorkItem schedule(Work work, WorkListener listener) {
		if (work == null) throw new IllegalArgumentException("work is null");
		Item item = new Item(work, listener);
		item.fire(WorkEvent.WORK_ACCEPTED, null);
		executor.execute(item);
		return item;
	}

	public boolean waitForAll(Collection items, long timeout) throws InterruptedException {
		long end = System.currentTimeMillis() + timeout;
		for (Object o : items) {
			Item item = (Item) o;
			synchronized (item) {
				while (!item.done()) {
					long left = timeout == INDEFINITE ? 0 : end - System.currentTimeMillis();
					if (timeout != INDEFINITE && left <= 0) return false;
					item.wait(left);
				}
			}
		}
		return true;
	}

	public Collection waitForAny(Collection items, long timeout) throws InterruptedException {
		long end = System.currentTimeMillis() + timeout;
		while (true) {
			List done = new ArrayList();
			for (Object o : items) if (((Item) o).done()) done.add(o);
			if (!done.isEmpty() || (timeout != INDEFINITE && System.currentTimeMillis() >= end)) return done;
			Thread.sleep(10);
		}
	}

	private static class Item implements WorkItem, Runnable {
		final Work work;
		final WorkListener listener;
		volatile int status;

		Item(Work work, WorkListener listener) {
			this.work = work;
			this.listener = listener;
		}

		boolean done() { return status == WorkEvent.WORK_COMPLETED || status == WorkEvent.WORK_REJECTED; }

		public void run() {
			fire(WorkEvent.WORK_STARTED, null);
			WorkException failure = null;
			try {
				// Work.isDaemon is not read and release is never called, so every work shares the
				// cached pool; a CommonJ WorkManager may give a daemon work its own thread and
				// calls release to ask a work to stop.
				work.run();
			} catch (RuntimeException e) {
				failure = new WorkException(e);
			}
			fire(WorkEvent.WORK_COMPLETED, failure);
		}

		void fire(int type, WorkException e) {
			synchronized (this) {
				status = type;
				notifyAll();
			}
			if (listener == null) return;
			WorkEvent event = new WorkEvent() {
				public WorkException getException() { return e; }
				public int getType() { return type; }
				public WorkItem getWorkItem() { return Item.this; }
			};
			switch (type) {
			case WorkEvent.WORK_ACCEPTED: listener.workAccepted(event); break;
			case WorkEvent.WORK_STARTED: listener.workStarted(event); break;
			default: listener.workCompleted(event);
			}
		}

		public Work getResult() { return work; }

		public int getStatus() { return status; }

		public int compareTo(Object o) { return Integer.compare(hashCode(), o.hashCode()); }
	}
}
