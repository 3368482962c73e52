package org.zenvovel.util;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs registered tasks periodically on the main thread while the timer is started. Tasks added
 * while it is stopped wait for the next start.
 */
public final class TimerHelper {
	private static final TimerHelper ourInstance = new TimerHelper();

	public static TimerHelper instance() {
		return ourInstance;
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<Runnable,Long> periods = new HashMap<>();
	private final Map<Runnable,Runnable> repeaters = new HashMap<>();
	private boolean started;

	private TimerHelper() {
	}

	public synchronized void startTimer() {
		if (!started) {
			started = true;
			for (Map.Entry<Runnable,Long> entry : periods.entrySet()) {
				schedule(entry.getKey(), entry.getValue());
			}
		}
	}

	public synchronized void stopTimer() {
		if (started) {
			started = false;
			for (Runnable repeater : repeaters.values()) {
				handler.removeCallbacks(repeater);
			}
			repeaters.clear();
		}
	}

	public synchronized void addTimerTask(Runnable task, long periodMilliseconds) {
		removeTimerTask(task);
		periods.put(task, periodMilliseconds);
		if (started) {
			schedule(task, periodMilliseconds);
		}
	}

	public synchronized void removeTimerTask(Runnable task) {
		periods.remove(task);
		final Runnable repeater = repeaters.remove(task);
		if (repeater != null) {
			handler.removeCallbacks(repeater);
		}
	}

	private void schedule(final Runnable task, final long period) {
		final Runnable repeater = new Runnable() {
			public void run() {
				task.run();
				synchronized (TimerHelper.this) {
					// The task may have removed itself, or the timer stopped, while it ran.
					if (repeaters.get(task) == this) {
						handler.postDelayed(this, period);
					}
				}
			}
		};
		repeaters.put(task, repeater);
		handler.postDelayed(repeater, period);
	}
}
