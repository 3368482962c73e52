/*
 * Runs database work on one shared two-thread pool; extra tasks wait in its queue.
 */
package cn.calsavia.android.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 数据库异步任务的共享执行器（固定两个线程）。
 */
public final class DbTasks {
    private static final ExecutorService IO_EXECUTOR = Executors.newFixedThreadPool(2);

    private DbTasks() {
    }

    public static void run(Runnable task) {
        // Null tasks are ignored, since execute would throw on them.
        if (task == null) {
            return;
        }
        IO_EXECUTOR.execute(task);
    }
}
