/*
 * Handles one socket connection by reading text lines and passing each non-empty one to
 * MessageHandler together with this task, which lets the handler record the connection's arena
 * through setLastArena. The constructor wraps the socket input and schedules run once,
 * asynchronously, after 10 ticks. Before each read, update checks for more than 6 seconds without
 * a message. If that has happened, it calls close, which removes the recorded arena from the
 * registry and releases the reader, socket and task, and then drops this task from SocketTask's
 * list.
 */
package org.garlelor.minerware.proxy.socket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;
import org.garlelor.minerware.proxy.MinerProxy;
import org.garlelor.minerware.proxy.arena.Arena;
import org.garlelor.minerware.proxy.utils.Utils;

public class ServerPingTask implements Runnable {
    private final Socket socket;
    private String lastArena;
    private final BukkitTask bukkitTask;
    /**
     * Time in milliseconds of the last non-empty line, reset at the start of run so the timeout
     * counts from then.
     */
    private long lastUpdate;
    private BufferedReader bufferedReader;

    public ServerPingTask(Socket socket) {
        this.socket = socket;
        try {
            this.bufferedReader = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The asynchronous task keeps the blocking readLine calls off the main server thread.
        this.bukkitTask = Bukkit.getScheduler().runTaskLaterAsynchronously(MinerProxy.plugin, this, 10L);
    }

    @Override
    public void run() {
        this.lastUpdate = System.currentTimeMillis();
        while (this.socket.isConnected() && SocketTask.isWork()) {
            update();
            try {
                String line = this.bufferedReader.readLine();
                if (line != null && !line.isEmpty()) {
                    MessageHandler.onMessageReceive(line, this);
                    this.lastUpdate = System.currentTimeMillis();
                }
            } catch (IOException e) {
                // This also ends the loop after close, because readLine on a closed BufferedReader
                // throws IOException.
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    public void close() {
        try {
            Arena arena = Utils.get(lastArena);
            // The arena is removed only if this connection recorded a name and that name still
            // resolves to an arena.
            if (this.lastArena != null && arena != null) {
                MinerProxy.ARENA_REGISTRY.remove(arena);
                System.out.println("[MinerWareProxy] Arena " + this.lastArena + " removed for being inactive.");
                this.lastArena = null;
            }
            this.bufferedReader.close();
            this.socket.close();
            this.bukkitTask.cancel();
        } catch (IOException exception) {
            System.out.println("[MinerWareProxy] Handler received error.!");
        }
    }

    private void update() {
        // For example, with lastUpdate 1000 and a current time of 7001, the gap is 6001 ms, which
        // is over 6000, so the task closes.
        if (System.currentTimeMillis() - this.lastUpdate > 6 * 1000) {
            System.out.println("[MinerWareProxy] Task " + this.bukkitTask.getTaskId() + " cancelled for being inactive.");
            this.close();
            SocketTask.getPingTasks().remove(this);
        }
    }

    public void setLastArena(String lastArena) {
        this.lastArena = lastArena;
    }
}
