/*
 * Sets the plugin up when the server enables it and starts the socket listener that backend
 * servers report to. It registers the outgoing BungeeCord channel, hooks PlaceholderAPI only when
 * that plugin is enabled, and binds the minerware command. It then loads options.yml into the
 * static fileConfiguration, which Server and SocketTask read later. The static plugin field and
 * the server registry are shared with the other classes.
 */
package org.garlelor.minerware.proxy;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.garlelor.minerware.proxy.server.Server;
import org.garlelor.minerware.proxy.socket.SocketTask;
import org.garlelor.minerware.proxy.utils.Command;
import org.garlelor.minerware.proxy.utils.PlaceHolderManager;

public class MinerConnection extends JavaPlugin implements Listener {
  /**
   * A concurrent set, because MessageHandler adds servers from socket reader threads and
   * Server.close removes them.
   */
  private static final Set<Server> SERVER_REGISTRY = ConcurrentHashMap.newKeySet();

  public static MinerConnection plugin;
  public static FileConfiguration fileConfiguration;

  @Override
  public void onEnable() {
    plugin = this;

    Bukkit.getMessenger().registerOutgoingPluginChannel(this, "BungeeCord");
    if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) new PlaceHolderManager();

    Command command = new Command();

    PluginCommand pluginCommand = getCommand("minerware");
    assert pluginCommand != null;
    pluginCommand.setExecutor(command);
    pluginCommand.setTabCompleter(command);

    File file = new File(getDataFolder(), "options.yml");
    if (!file.exists()) {
      // saveResource with false copies the bundled options.yml only when it is missing, so a file
      // the admin has edited is kept.
      file.getParentFile().mkdirs();
      saveResource("options.yml", false);
    }

    fileConfiguration = new YamlConfiguration();
    try {
      fileConfiguration.load(file);
    } catch (IOException | InvalidConfigurationException e) {
      e.printStackTrace();
      // Returning here skips SocketTask.load, so no socket is opened when the configuration cannot
      // be parsed.
      Bukkit.getPluginManager().disablePlugin(this);
      return;
    }

    // Must run after the configuration loads, because SocketTask reads the "port" key from it.
    SocketTask.load();
  }

  @Override
  public void onDisable() {
    SocketTask.onDisable();
    Bukkit.getMessenger().unregisterOutgoingPluginChannel(this, "BungeeCord");
  }

  public static Set<Server> getServerRegistry() {
    return SERVER_REGISTRY;
  }

}
