/*
 * PlaceholderAPI expansion under the identifier "minerwareproxy" that resolves "current_<arena>"
 * placeholders to the configured text for that arena's current stage, and it registers itself on
 * construction.
 */
package org.garlelor.minerware.proxy.utils;

import java.util.Objects;

import javax.annotation.Nonnull;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;
import org.garlelor.minerware.proxy.MinerConnection;
import org.garlelor.minerware.proxy.arena.Arena;

public class PlaceHolderManager extends PlaceholderExpansion {

    @Nonnull
    @Override
    public String getIdentifier() {
        return "minerwareproxy";
    }

    @Nonnull
    @Override
    public String getAuthor() {
        return "ProxyAuthor";
    }

    @Nonnull
    @Override
    public String getVersion() {
        return "1.0C";
    }

    @Nonnull
    @Override
    public String onPlaceholderRequest(Player player, @Nonnull String identifier) {
        if (identifier.startsWith("current_")) {
            // The split limit of 2 keeps underscores in the arena name: "current_my_arena" gives
            // "my_arena".
            Arena arena = Utils.getArena(identifier.split("_", 2)[1]);
            if (arena == null) return "";
            // The key comes from the lowercased stage name, so a stage named ABC reads
            // "stage.abc". requireNonNull throws if the translated text is null.
            return Objects.requireNonNull(Utils.translate(MinerConnection.fileConfiguration.getString("stage." + arena.getStage().name().toLowerCase())));
        }
        return "";
    }

    public PlaceHolderManager() {
        this.register();
    }
}
