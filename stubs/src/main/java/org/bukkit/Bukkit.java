// Stand-in for the Bukkit API's static entry point: the one server of this process, with its online players.
package org.bukkit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
  private static final Messenger MESSENGER = new Messenger();
  private static final PluginManager PLUGIN_MANAGER = new PluginManager();
  private static final BukkitScheduler SCHEDULER = new BukkitScheduler();
  /** Online players by name; the stand-in server adds them. */
  public static final Map<String, Player> PLAYERS = new ConcurrentHashMap<>();

  public static Messenger getMessenger() {
    return MESSENGER;
  }

  public static PluginManager getPluginManager() {
    return PLUGIN_MANAGER;
  }

  public static BukkitScheduler getScheduler() {
    return SCHEDULER;
  }

  public static Player getPlayer(String name) {
    return PLAYERS.get(name);
  }
}
