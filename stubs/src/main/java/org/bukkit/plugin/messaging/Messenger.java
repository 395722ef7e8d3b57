// Stand-in for Bukkit's Messenger: which plug-in may send on which outgoing channel.
package org.bukkit.plugin.messaging;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.Plugin;

public class Messenger {
  private final Set<String> outgoing = ConcurrentHashMap.newKeySet();

  /**
   * Any channel name is accepted here; Bukkit validates it first.
   */
  public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
    outgoing.add(plugin.getName() + ' ' + channel);
  }

  public void unregisterOutgoingPluginChannel(Plugin plugin, String channel) {
    outgoing.remove(plugin.getName() + ' ' + channel);
  }

  public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
    return outgoing.contains(plugin.getName() + ' ' + channel);
  }
}
