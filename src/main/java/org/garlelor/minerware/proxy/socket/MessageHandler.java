/*
 * Parses each line sent by a backend server. Lines that split into exactly four colon-separated
 * parts are player events. Anything else is parsed as a JSON string map with the keys Server, ID,
 * Stage, Players and MaximumPlayers. A status from an unknown server name registers a Server bound
 * to the sending ping task, an unknown arena ID creates an Arena, and a known arena is updated.
 * onMessageReceive is synchronized, so concurrent ping tasks handle messages one at a time.
 */
package org.garlelor.minerware.proxy.socket;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.UUID;

import org.garlelor.minerware.proxy.MinerConnection;
import org.garlelor.minerware.proxy.arena.Arena;
import org.garlelor.minerware.proxy.server.Server;
import org.garlelor.minerware.proxy.server.ServerPingTask;
import org.garlelor.minerware.proxy.utils.Utils;

public class MessageHandler {

  public static synchronized void onMessageReceive(String message, ServerPingTask serverPingTask) {
    String[] decodeArr = message.split(":");

    // Player events come as "TYPE:server:arena:uuid", everything else is a JSON status update
    if (decodeArr.length == 4) decodeEvent(message);
    else decodeServer(message, serverPingTask);
  }

  public static void decodeEvent(String msg) {
    String[] strings = msg.split(":");

    Server server = Utils.get(strings[1]);
    if (server == null) {
      System.out.println("[MinerWareProxy] Unknown server: " + strings[1]);
      return;
    }

    Arena arena = server.get(strings[2]);
    if(arena == null) {
      System.out.println("[MinerWareProxy] Unknown arena: " + strings[2]);
      return;
    }

    // A malformed UUID makes fromString throw IllegalArgumentException, which nothing here
    // catches.
    UUID uuid = UUID.fromString(strings[3]);

    // Types other than JOIN and LEAVE fall through with no effect, and a repeated JOIN leaves the
    // set unchanged.
    switch (strings[0]) {
      case "JOIN" :
        arena.getUUIDSet().add(uuid);
        break;
      case "LEAVE" :
        UUID player = arena.getUUIDSet().stream().filter(uuid::equals).findFirst().orElse(null);
        // A LEAVE for a UUID that is not tracked changes nothing.
        if(player == null) return;
        arena.getUUIDSet().remove(player);
        break;
    }
  }

  public static void decodeServer(String msg, ServerPingTask serverPingTask) {
    Type type = new TypeToken<Map<String, String>>(){}.getType();
    Map<String, String> strings = new Gson().fromJson(msg, type);

    String name = strings.get("Server");
    Server server = Utils.get(name);

    String id = strings.get("ID");

    if(server == null) {

      // The new server is bound to the task that sent the message, so that task's timeout later
      // closes this server.
      server = new Server(serverPingTask, name);

      MinerConnection.getServerRegistry().add(server);

      serverPingTask.setServer(server);

      System.out.println("[MinerWareProxy] Registered server: " + server.getName());

      createArena(strings, server);

      return;
    }

    Arena arena = server.get(id);
    if(arena == null) {
      createArena(strings, server);
      return;
    }

    // valueOf needs the exact constant name, such as "WAITING"; any other text or a missing key
    // throws.
    Arena.Stage stage = Arena.Stage.valueOf(strings.get("Stage"));

    int players = Integer.parseInt(strings.get("Players"));

    // MaximumPlayers is read only when an arena is created, so later capacity changes are not
    // applied.
    arena.update(stage, players);
  }

  /**
   * Builds an arena from a status map. For example, ID "a1", Stage "WAITING" and MaximumPlayers
   * "8" add a waiting arena a1 with capacity 8 to the server.
   */
  private static void createArena(Map<String, String> strings, Server server) {
    String id = strings.get("ID");

    Arena.Stage stage = Arena.Stage.valueOf(strings.get("Stage"));

    int maximumPlayers = Integer.parseInt(strings.get("MaximumPlayers"));

    Arena arena = new Arena(id, server, maximumPlayers, stage);

    server.addArena(arena);

    System.out.println("[MinerWareProxy] Registered arena: " + arena.getName());
  }
}
