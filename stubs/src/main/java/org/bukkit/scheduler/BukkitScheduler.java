// Stand-in for Bukkit's BukkitScheduler: async tasks only, a tick being 50 ms.
package org.bukkit.scheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
  private final AtomicInteger lastId = new AtomicInteger();
  private final Map<Integer, BukkitTask> tasks = new ConcurrentHashMap<>();

  /**
   * The plugin argument is ignored here; Bukkit refuses tasks from a disabled plug-in.
   */
  public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
    int id = lastId.incrementAndGet();
    BukkitTask bukkitTask = new BukkitTask(id);
    tasks.put(id, bukkitTask);
    bukkitTask.start(task, delay);
    return bukkitTask;
  }

  public void cancelTask(int taskId) {
    BukkitTask task = tasks.remove(taskId);
    if (task != null) task.cancel();
  }
}
