/*
 * Static helpers that search MinerConnection's server registry by exact server name, by arena name
 * across servers, or at random among servers a player may join, plus '&' color-code translation
 * for chat text. Each lookup returns null when nothing matches.
 */
package org.garlelor.minerware.proxy.utils;

import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.craftbukkit.libs.jline.internal.Nullable;
import org.garlelor.minerware.proxy.MinerConnection;
import org.garlelor.minerware.proxy.arena.Arena;
import org.garlelor.minerware.proxy.server.Server;

public class Utils {

    public static String translate(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    public static Server get(String name) {
        // Comparison is exact and case-sensitive; with duplicate names the first in registry order
        // wins.
        return MinerConnection.getServerRegistry().stream().filter(server -> server.getName().equals(name)).findFirst().orElse(null);
    }

    /**
     * The arena of that name in any registered server, or null.
     */
    public static Arena getArena(String name) {
        // Servers are asked in registry order and the first non-null arena is returned.
        return MinerConnection.getServerRegistry().stream().map(server -> server.get(name)).filter(Objects::nonNull).findFirst().orElse(null);
    }

    @Nullable
    public static Server getRandomServer(UUID player) {
        List<Server> servers = MinerConnection.getServerRegistry().stream().filter(server -> server.canJoin(player)).collect(Collectors.toList());
        if (servers.isEmpty()) {
            return null;
        }
        // With three joinable servers, nextInt(3) gives index 0, 1 or 2, each equally likely.
        return servers.get(new Random().nextInt(servers.size()));
    }
}
