// Stand-in for Bukkit's YamlConfiguration: SnakeYAML parses the file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Keeps SnakeYAML's parsed maps; a non-mapping top level surfaces as
 * InvalidConfigurationException.
 */
public class YamlConfiguration extends FileConfiguration {
  @Override
  public void load(File file) throws IOException, InvalidConfigurationException {
    try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
      values = new Yaml().load(reader);
    } catch (YAMLException | ClassCastException e) {
      throw new InvalidConfigurationException(e);
    }
  }
}
