// Stand-in for Bukkit's PluginManager: the names of the enabled plug-ins.
package org.bukkit.plugin;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PluginManager {
  /** Filled by the stand-in server. */
  public final Set<String> enabled = ConcurrentHashMap.newKeySet();

  public boolean isPluginEnabled(String name) {
    return enabled.contains(name);
  }

  /** Runs the plug-in's onDisable, once, if it is enabled. */
  public void disablePlugin(Plugin plugin) {
    if (enabled.remove(plugin.getName())) plugin.onDisable();
  }
}
