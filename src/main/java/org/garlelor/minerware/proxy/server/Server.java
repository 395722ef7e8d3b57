/*
 * Represents one backend server that reported over the socket, together with its arenas and the
 * ServerPingTask that owns its connection. close tears down the connection, drops the arenas and
 * removes the server from the shared registry. connect sends a player there through a BungeeCord
 * plugin message.
 */
package org.garlelor.minerware.proxy.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.garlelor.minerware.proxy.MinerConnection;
import org.garlelor.minerware.proxy.arena.Arena;
import org.garlelor.minerware.proxy.utils.Utils;

public class Server {

  private final String name;

  private final ServerPingTask serverPingTask;

  /**
   * Concurrent, because arenas are added from the socket reader thread.
   */
  private final Set<Arena> arenaSet = ConcurrentHashMap.newKeySet();

  public Server(ServerPingTask serverPingTask, String name) {
    this.serverPingTask = serverPingTask;
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void close() {
    // Closing the ping task first shuts the socket before the server leaves the registry.
    serverPingTask.close();

    arenaSet.clear();

    System.out.println("[MinerWareProxy] Server " + getName() + " was closed.");

    MinerConnection.getServerRegistry().remove(this);
  }

  public boolean canJoin(UUID uniqueId) {
    return this.arenaSet.stream().anyMatch(arena -> arena.canJoin(uniqueId));
  }

  public void addArena(Arena arena) {
    arenaSet.add(arena);
  }

  public Arena get(String name) {
    // Returns null when no arena has this name, which MessageHandler takes as the cue to create
    // one.
    return arenaSet.stream().filter(arena -> arena.getName().equals(name)).findFirst().orElse(null);
  }

  public void connect(Player player) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    try {
      // The BungeeCord channel expects the "Connect" subchannel followed by the target server
      // name, both written with writeUTF.
      out.writeUTF("Connect");
      out.writeUTF(getName());
    } catch (IOException e) {
      e.printStackTrace();
    }

    // options.yml must define "sending", or requireNonNull throws before the plugin message is
    // sent.
    player.sendMessage(Utils.translate(Objects.requireNonNull(MinerConnection.fileConfiguration.getString("sending")).replace("<server>", getName())));
    player.sendPluginMessage(MinerConnection.plugin, "BungeeCord", bytes.toByteArray());
  }
}
