/*
 * Owns one accepted socket from a backend server. The constructor sets a one-second read timeout
 * and starts an async Bukkit task. That task reads lines and passes each non-empty one to
 * MessageHandler together with this task, so the handler can bind a Server through setServer.
 * lastUpdate is shared between the read loop and update(), and each received message refreshes it.
 * close shuts the socket and reader and cancels the task.
 */
package org.garlelor.minerware.proxy.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.garlelor.minerware.proxy.MinerConnection;
import org.garlelor.minerware.proxy.socket.MessageHandler;
import org.garlelor.minerware.proxy.socket.SocketTask;

public class ServerPingTask {

  private long lastUpdate;

  private final Socket socket;

  public BukkitTask bukkitTask;

  private BufferedReader bufferedReader;

  /**
   * Stays null until the first JSON status message creates a Server; it decides which close path
   * update() takes.
   */
  private Server server;

  public ServerPingTask(Socket socket) {
    this.socket = socket;

    try {
      this.bufferedReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      // A read waits at most a second, so that update() also closes a connection that stays open but silent
      socket.setSoTimeout(1000);
    } catch (IOException e) {
      e.printStackTrace();
    }

    initialize();
  }

  private void initialize() {
    lastUpdate = System.currentTimeMillis();

    bukkitTask = new BukkitRunnable() {
      @Override
      public void run() {
        lastUpdate = System.currentTimeMillis();

        // The loop also ends once SocketTask clears its work flag during plugin disable.
        while (socket.isConnected() && SocketTask.isWork()) {
          // update() runs before every read, so with the one-second timeout the six-second limit
          // is checked about once a second.
          update();

          try {
            String message = bufferedReader.readLine();

            // A null (end of stream) or blank line leaves lastUpdate unchanged, so a peer that
            // disconnected is dropped by update() after six seconds.
            if (message != null && !message.isEmpty()) {
              MessageHandler.onMessageReceive(message, ServerPingTask.this);

              lastUpdate = System.currentTimeMillis();
            }
          } catch (SocketTimeoutException ignored) {
          } catch (IOException e) {
            // Any other IOException ends the loop, including the one a read throws after close has
            // shut the socket.
            Thread.currentThread().interrupt();
            break;
          }
        }
      }
    }.runTaskAsynchronously(MinerConnection.plugin);
  }

  // Closes the connection once no message has arrived for six seconds
  private void update() {
    if (System.currentTimeMillis() - lastUpdate > 6000) {
      // Server.close closes this task too and removes the server from the registry; an unbound
      // task only closes itself.
      if (server != null) server.close();
      else close();
    }
  }

  public void close() {
    System.out.println("[MinerWareProxy] Task " + bukkitTask.getTaskId() + " cancelled.");

    try {
      socket.close();
      bufferedReader.close();
    } catch (IOException e) {
      e.printStackTrace();
    }

    bukkitTask.cancel();
  }

  public void setServer(Server server) {
    this.server = server;
  }

  public Server getServer() {
    return server;
  }

}
