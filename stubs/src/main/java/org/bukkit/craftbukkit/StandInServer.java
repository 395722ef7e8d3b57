// Stand-in for the Bukkit/CraftBukkit server: loads plugins/*.jar, runs their async tasks and takes console lines
// (see the README). It does the host's part and no more: no world, no network for players, no real permissions.
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer {
  private static final CommandSender CONSOLE = message -> System.out.println("[to CONSOLE] " + message);

  private final List<JavaPlugin> plugins = new ArrayList<>();

  /**
   * PlaceholderAPI counts as enabled though no such plug-in loads, whereas Bukkit enables only
   * loaded plug-ins.
   */
  public StandInServer() {
    Bukkit.getPluginManager().enabled.add("PlaceholderAPI");
  }

  public static void main(String[] args) throws Exception {
    StandInServer server = new StandInServer();
    File folder = new File("plugins");
    File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
    for (File jar : jars == null ? new File[0] : jars) {
      server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader()), folder);
    }
    BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = console.readLine()) != null && !line.trim().equals("stop");) {
      try {
        server.dispatch(line);
      } catch (RuntimeException e) {
        e.printStackTrace();
      }
    }
    server.stop();
  }

  /** Loads, names and enables the plug-in whose plugin.yml the class loader holds; its data folder goes in pluginsFolder. */
  public void load(ClassLoader loader, File pluginsFolder) throws Exception {
    Map<String, Object> description;
    try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
      description = new Yaml().load(in);
    }
    String name = (String) description.get("name");
    @SuppressWarnings("unchecked")
    Map<String, ?> commands = (Map<String, ?>) description.getOrDefault("commands", Collections.emptyMap());
    JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
    plugin.init(name, new File(pluginsFolder, name), commands.keySet());
    System.out.println("[" + name + "] Enabling " + name + " v" + description.get("version"));
    Bukkit.getPluginManager().enabled.add(name);
    // Bukkit calls onLoad before onEnable; here onEnable comes straight after init.
    plugin.onEnable();
    if (Bukkit.getPluginManager().isPluginEnabled(name)) plugins.add(plugin);
  }

  /** Runs one console line. */
  public void dispatch(String line) {
    String[] words = line.split(" ", 3);
    if (line.startsWith("/")) {
      run(CONSOLE, line.trim(), false);
    } else if (words[0].equals("op") && words.length == 2) {
      player(words[1]).op = true;
    } else if (words[0].equals("tab") && words.length == 3) {
      run(player(words[1]), words[2], true);
    } else if (words[0].equals("papi") && words.length == 3) {
      System.out.println(PlaceholderAPI.setPlaceholders(player(words[1]), words[2]));
    } else if (words.length > 1 && words[1].startsWith("/")) {
      run(player(words[0]), line.substring(words[0].length() + 1).trim(), false);
    } else {
      System.out.println("Unknown console line: " + line);
    }
  }

  private static Player player(String name) {
    return Bukkit.PLAYERS.computeIfAbsent(name, Player::new);
  }

  private void run(CommandSender sender, String text, boolean complete) {
    String[] words = text.substring(text.startsWith("/") ? 1 : 0).split(" ", -1);
    String[] args = Arrays.copyOfRange(words, 1, words.length);
    for (JavaPlugin plugin : plugins) {
      // Commands are looked up by their plugin.yml name only; Bukkit also matches aliases.
      PluginCommand command = plugin.getCommand(words[0]);
      if (command == null) continue;
      // Only the set tab completer is asked, whereas Bukkit falls back to an executor that
      // completes, then to player names.
      if (complete) System.out.println(command.getTabCompleter().onTabComplete(sender, command, words[0], args));
      else command.getExecutor().onCommand(sender, command, words[0], args);
      return;
    }
    sender.sendMessage("Unknown command. Type \"/help\" for help.");
  }

  /** Disables each plug-in. */
  public void stop() {
    for (JavaPlugin plugin : plugins) {
      System.out.println("[" + plugin.getName() + "] Disabling " + plugin.getName());
      Bukkit.getPluginManager().disablePlugin(plugin);
    }
    plugins.clear();
  }
}
