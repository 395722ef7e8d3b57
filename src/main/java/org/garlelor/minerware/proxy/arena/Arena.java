/*
 * Holds one arena on a backend server as it was last reported: its stage, its player count and its
 * capacity. It also keeps the UUIDs tracked through JOIN and LEAVE events, and canJoin decides
 * from these whether a player may be sent there.
 */
package org.garlelor.minerware.proxy.arena;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.garlelor.minerware.proxy.server.Server;

public class Arena {

  public enum Stage {
    WAITING, NEW_GAME_STARTING, FINISHED, PLAYING, STARTING
  }

  private int players = 0;

  private long lastUpdate;

  private final int maxPlayers;

  private Stage stage;

  private final String name;
  private final Server server;
  /**
   * A concurrent set, since MessageHandler adds and removes UUIDs from socket reader threads.
   */
  private final Set<UUID> uuidSet;

  public Stage getStage() {
    return stage;
  }

  public String getName() {
    return name;
  }

  public Set<UUID> getUUIDSet() {
    return uuidSet;
  }

  public void update(Stage stage, int players) {
    this.stage = stage;

    this.players = players;

    this.lastUpdate = System.currentTimeMillis();
  }

  public Arena(String name, Server server, int maxPlayers, Stage stage) {
    this.maxPlayers = maxPlayers;
    this.server = server;
    this.name = name;
    this.stage = stage;
    uuidSet = ConcurrentHashMap.newKeySet();

    this.lastUpdate = System.currentTimeMillis();
  }

  /**
   * Example: a UUID already in the set is refused. STARTING accepts regardless of count. WAITING
   * with 8 of 8 players is refused, with 7 of 8 accepted. Every other stage is refused.
   */
  public boolean canJoin(UUID uniqueId) {
    return this.getUUIDSet().stream().noneMatch(uniqueId::equals) &&
        (stage.equals(Stage.STARTING) ||
            (stage.equals(Stage.WAITING) && players < maxPlayers));
  }

  public Server getServer() {
    return server;
  }

  public long getLastUpdate() {
    return lastUpdate;
  }

  /**
   * Open slots, for example 10 max with 7 players gives 3. The result is negative if the reported
   * count exceeds the capacity.
   */
  public int getRequiredPlayers() {
    return maxPlayers - players;
  }

}
