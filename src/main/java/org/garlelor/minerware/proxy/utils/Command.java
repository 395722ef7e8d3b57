/*
 * Handles the "minerware" command and its tab completion. For a player sender, the first argument
 * picks a subcommand, which looks up a Server through the Utils helpers over MinerConnection's
 * server registry and calls connect on it. Replies are read from keys in
 * MinerConnection.fileConfiguration and passed through Utils.translate for '&' color codes. A
 * non-player sender, an empty argument list or an unmatched subcommand falls through to the
 * unknown-command reply. onCommand returns true on every path, so Bukkit never prints the
 * command's own usage text.
 */
package org.garlelor.minerware.proxy.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.garlelor.minerware.proxy.MinerConnection;
import org.garlelor.minerware.proxy.server.Server;

public class Command implements CommandExecutor, TabCompleter {

    @Override
    public boolean onCommand(@Nonnull CommandSender sender, org.bukkit.command.Command command, @Nonnull String label, @Nonnull String[] args) {
        // Read once per call; every configured reply below comes from this object.
        FileConfiguration fileConfiguration = MinerConnection.fileConfiguration;
        if (command.getName().equalsIgnoreCase("minerware")) {
            // Non-player senders such as the console skip every branch and reach the
            // unknown-command reply at the end.
            if (sender instanceof Player) {
                Player player = (Player) sender;
                if (args.length < 1) {
                    sender.sendMessage(Utils.translate(fileConfiguration.getString("unknown-command")));
                    return true;
                }
                // Subcommand names match case-insensitively, so "RANDOMJOIN" also works, and any
                // further arguments after it are ignored.
                if (args[0].equalsIgnoreCase("randomJoin")) {
                    // Chooses only among servers whose canJoin accepts this player's UUID; null
                    // means none qualified.
                    Server server = Utils.getRandomServer(player.getUniqueId());
                    if (server == null) {
                        player.sendMessage(Utils.translate(fileConfiguration.getString("server-not-found")));
                        return true;
                    }
                    server.connect(player);
                    return true;
                }
                if (args[0].equalsIgnoreCase("join")) {
                    // Exactly two arguments are required: "join" alone, or with more than one
                    // name, gets the usage line instead.
                    if (args.length == 2) {
                        Server server = Utils.get(args[1]);
                        if (server == null) {
                            player.sendMessage(Utils.translate(fileConfiguration.getString("server-not-exist")));
                            return true;
                        }
                        server.connect(player);
                        return true;
                    }
                    player.sendMessage(Utils.translate("&cUsage: /minerware join <name>"));
                    return true;
                }
                if (args[0].equalsIgnoreCase("send")) {
                    // Permission is checked before the argument count, so a sender without it
                    // never sees the usage line.
                    if (!player.hasPermission("minerproxy.admin")) {
                        player.sendMessage(Utils.translate(fileConfiguration.getString("no-permissions")));
                        return true;
                    }
                    if (args.length == 3) {
                        // Resolves the name to an online player; null covers unknown or offline
                        // names.
                        Player sending = Bukkit.getPlayer(args[1]);
                        if (sending == null) {
                            player.sendMessage(Utils.translate(fileConfiguration.getString("player-null")));
                            return true;
                        }
                        Server server = Utils.get(args[2]);
                        if (server == null) {
                            player.sendMessage(Utils.translate(fileConfiguration.getString("server-not-exist")));
                            return true;
                        }
                        // The named target is connected, not the admin who issued the command.
                        server.connect(sending);
                        return true;
                    }
                    player.sendMessage(Utils.translate("&cUsage: /minerware send <player> <arena>"));
                    return true;
                }
            }
        }
        // Reached for a non-player sender, a command name other than "minerware", or an
        // unrecognised first argument.
        sender.sendMessage(Utils.translate(fileConfiguration.getString("unknown-command")));
        return true;
    }

    @Override
    public List<String> onTabComplete(@Nonnull CommandSender sender, org.bukkit.command.Command command, @Nonnull String label, @Nonnull String[] args) {
        if (command.getName().equalsIgnoreCase("minerware")) {
            // While the first word is being typed, args has one element, possibly empty, so an
            // empty prefix lists all three subcommands.
            if (args.length == 1) {
                return filter(Arrays.asList("join", "randomJoin", "send"), args[0]);
            }
            // Only join completes later words, and it always filters on args[1]; with ["join",
            // "a", "b"] it still suggests servers matching "a". "send" gets no suggestions.
            if (args.length >= 2) {
                if (args[0].equalsIgnoreCase("join")) {
                    return filter(getServers(), args[1]);
                }
            }
        }
        return new ArrayList<>();
    }

    protected List<String> filter(List<String> list, String prefix) {
        // Prefix matching is case-sensitive, unlike dispatch: "rand" matches "randomJoin" but
        // "Rand" does not.
        return list.stream().filter(name -> name.startsWith(prefix)).collect(Collectors.toList());
    }

    protected List<String> getServers() {
        // Builds a new list of names in the registry's iteration order.
        List<String> ret = new ArrayList<>();
        MinerConnection.getServerRegistry().forEach(it -> ret.add(it.getName()));
        return ret;
    }
}
