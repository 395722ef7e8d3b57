// Stand-in for Bukkit's FileConfiguration: values read from a file, found by dotted paths such as stage.waiting.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;

/**
 * Walks nested maps along dotted paths; unlike Bukkit, there are no defaults to fall back on.
 */
public abstract class FileConfiguration {
  protected Map<?, ?> values;

  public abstract void load(File file) throws IOException, InvalidConfigurationException;

  private Object get(String path) {
    Object value = values;
    for (String key : path.split("\\.")) {
      value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
    }
    return value;
  }

  public String getString(String path) {
    Object value = get(path);
    return value == null ? null : value.toString();
  }

  public int getInt(String path) {
    Object value = get(path);
    return value instanceof Number ? ((Number) value).intValue() : 0;
  }
}
