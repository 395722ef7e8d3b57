// Stand-in for Bukkit's BukkitRunnable: a task that schedules and cancels itself.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
  /** Set by BukkitTask before its thread starts. */
  volatile BukkitTask task;

  public BukkitTask runTaskAsynchronously(Plugin plugin) {
    return runTaskLaterAsynchronously(plugin, 0);
  }

  public BukkitTask runTaskLaterAsynchronously(Plugin plugin, long delay) {
    if (task != null) throw new IllegalStateException("Already scheduled as " + task.getTaskId());
    return Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, this, delay);
  }

  public void cancel() {
    if (task == null) throw new IllegalStateException("Not scheduled yet");
    Bukkit.getScheduler().cancelTask(task.getTaskId());
  }
}
