// Stand-in for Bukkit's JavaPlugin: the plug-in's name, data folder, commands and resources, set by the stand-in server.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

public class JavaPlugin implements Plugin {
  private String name;
  private File dataFolder;
  private final Map<String, PluginCommand> commands = new HashMap<>();

  /** Called by the stand-in server before onEnable, with the commands that plugin.yml declares. */
  public void init(String name, File dataFolder, Iterable<String> commandNames) {
    this.name = name;
    this.dataFolder = dataFolder;
    commandNames.forEach(command -> commands.put(command, new PluginCommand(command)));
  }

  public void onEnable() {
  }

  public void onDisable() {
  }

  @Override
  public String getName() {
    return name;
  }

  public File getDataFolder() {
    return dataFolder;
  }

  public PluginCommand getCommand(String name) {
    return commands.get(name);
  }

  /** Copies the named resource out of the plug-in's jar into the data folder. */
  public void saveResource(String resourcePath, boolean replace) {
    File out = new File(dataFolder, resourcePath);
    try (InputStream in = getClass().getClassLoader().getResourceAsStream(resourcePath)) {
      if (in == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
      out.getParentFile().mkdirs();
      if (replace || !out.exists()) Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
