// Stand-in for Bukkit's Player: a player at the stand-in server, who sees what they are sent on standard output.
package org.bukkit.entity;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public class Player implements CommandSender {
  private final String name;
  private final UUID uniqueId;
  public boolean op;

  /** A UUID made from the name, as an offline-mode server makes it. */
  public Player(String name) {
    this.name = name;
    this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
  }

  public UUID getUniqueId() {
    return uniqueId;
  }

  public boolean hasPermission(String permission) {
    return op;
  }

  @Override
  public void sendMessage(String message) {
    System.out.println("[to " + name + "] " + message);
  }

  /** Prints the message with its payload read as UTF strings. */
  public void sendPluginMessage(Plugin source, String channel, byte[] message) {
    if (!Bukkit.getMessenger().isOutgoingChannelRegistered(source, channel)) {
      throw new IllegalArgumentException("Plugin " + source.getName() + " has not registered channel " + channel);
    }
    StringBuilder payload = new StringBuilder();
    try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(message))) {
      while (in.available() > 0) payload.append(' ').append(in.readUTF());
    } catch (IOException e) {
      payload.append(" <").append(message.length).append(" bytes>");
    }
    System.out.println("[" + name + " -> " + channel + "]" + payload);
  }
}
