// Stand-in for Bukkit's BukkitTask: an async task on a thread of its own; cancelled before it starts, it never runs.
package org.bukkit.scheduler;

public class BukkitTask {
  private final int taskId;
  private volatile boolean cancelled;

  BukkitTask(int taskId) {
    this.taskId = taskId;
  }

  void start(Runnable task, long delayTicks) {
    Thread thread = new Thread(() -> {
      try {
        Thread.sleep(delayTicks * 50);
      } catch (InterruptedException e) {
        return;
      }
      if (!cancelled) task.run();
    }, "Task #" + taskId);
    thread.setDaemon(true);
    if (task instanceof BukkitRunnable) ((BukkitRunnable) task).task = this;
    thread.start();
  }

  public int getTaskId() {
    return taskId;
  }

  public void cancel() {
    cancelled = true;
  }
}
