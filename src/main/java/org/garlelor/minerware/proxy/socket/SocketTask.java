/*
 * Runs the TCP listener that backend servers connect to. load starts one async task that opens the
 * ServerSocket and sets work. After 15 ticks it starts a second async task that accepts
 * connections while work is true and wraps each socket in a ServerPingTask. The static work flag
 * is also read by every ping task loop. onDisable clears the flag, closes the listener, and then
 * closes every ping task and its server.
 */
package org.garlelor.minerware.proxy.socket;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitRunnable;
import org.garlelor.minerware.proxy.MinerConnection;
import org.garlelor.minerware.proxy.server.ServerPingTask;

public class SocketTask {

  private static ServerSocket serverSocket;

  private static int acceptTaskId;

  private static boolean work;

  /**
   * Entries are removed only by the clear in onDisable, so tasks closed on timeout stay here until
   * then.
   */
  private static final Set<ServerPingTask> pingTasks = new HashSet<>();

  public static Set<ServerPingTask> getPingTasks() {
    return pingTasks;
  }

  public static boolean isWork() {
    return work;
  }

  public static void load() {
    new BukkitRunnable() {
      @Override
      public void run() {
        try {
          // Bukkit's getInt returns 0 for a missing "port" key, and a ServerSocket on port 0 binds
          // to a free ephemeral port.
          serverSocket = new ServerSocket(MinerConnection.fileConfiguration.getInt("port"));

          System.out.println("[MinerWareProxy] Socket enabled.");

          work = true;
        } catch (IOException e) {
          e.printStackTrace();
          System.out.println("[MinerWareProxy] Socket attempted to start, but received bad-data.");
          work = false;
        } finally {
          cancel();
        }
      }
    }.runTaskAsynchronously(MinerConnection.plugin);

    // The 15-tick delay gives the first task time to open the socket and set work. If work is
    // still false when this runs, the loop never starts and no client is accepted.
    acceptTaskId = new BukkitRunnable() {
      @Override
      public void run() {

        while (work) {

          Socket socket;

          try {
            // accept blocks; closing serverSocket in onDisable makes it throw, which ends the loop
            // through the break.
            socket = serverSocket.accept();
          } catch (IOException ignored) {
            System.out.println("[MinerWareProxy] Socket attempted to accept client, but crashed.");
            break;
          }

          if (socket != null) {

            ServerPingTask serverPingTask = new ServerPingTask(socket);

            System.out.println("[MinerWareProxy] Pinged new handler. Task has been registered...");

            pingTasks.add(serverPingTask);
          }
        }

      }
    }.runTaskLaterAsynchronously(MinerConnection.plugin, 15L).getTaskId();
  }

  public static void onDisable() {
    work = false;

    // The blocked accept is released by closing serverSocket just below.
    Bukkit.getScheduler().cancelTask(acceptTaskId);
    try {

      if (serverSocket != null)
        serverSocket.close();

      System.out.println("[MinerWareProxy] Main task has been closed!");

    } catch (IOException ignored) {
    }

    for (ServerPingTask serverPingTask : pingTasks) {
      if (serverPingTask.getServer() != null) {
        // Server.close also closes this ping task and removes the server from the registry; the
        // close call that follows covers tasks with no bound server.
        serverPingTask.getServer().close();
      }

      serverPingTask.close();
    }

    pingTasks.clear();

    System.out.println("[MinerWareProxy] All handlers have been closed successfully!");

    System.gc();
  }

}
