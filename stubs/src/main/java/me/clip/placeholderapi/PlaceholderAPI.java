// Stand-in for PlaceholderAPI: resolves each %identifier_params% through the registered expansions.
package me.clip.placeholderapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;

/**
 * Replaces each %identifier_params% match with its expansion's answer, leaving it as written when
 * unresolved.
 */
public final class PlaceholderAPI {
  public static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();
  private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]*)%");

  public static String setPlaceholders(Player player, String text) {
    Matcher matcher = PLACEHOLDER.matcher(text);
    StringBuffer out = new StringBuffer();
    while (matcher.find()) {
      PlaceholderExpansion expansion = EXPANSIONS.get(matcher.group(1));
      String value = expansion == null ? null : expansion.onPlaceholderRequest(player, matcher.group(2));
      matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
    }
    return matcher.appendTail(out).toString();
  }
}
