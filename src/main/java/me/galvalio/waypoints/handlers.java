/*
 * Turns the /waypoint command and three player events into reads and writes on the plugin's
 * config, where each waypoint lives under the path waypoints.<player UUID>.<world name>.<name> as
 * a one-element list holding its formatted block coordinates. The join and world-change handlers
 * create the player's section for the current world, and the command paths that list, count or
 * delete waypoints read that section. Granted permissions named waypoints.amount.1 to
 * waypoints.amount.99 set how many waypoints a player may store. Deaths outside ignored worlds
 * save the spot as a waypoint named "death". Each write is followed by saving the config file.
 */
package me.galvalio.waypoints;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;

public class handlers implements CommandExecutor, Listener{

    /**
     * Source of the shared config object that every method here reads and writes, and of the calls
     * that save and reload it.
     */
    private main plugin;

    public handlers (main plugin){
        this.plugin = plugin;
    }

    // Covers all commands

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args){
        // Only the waypoint command is handled; any other label falls through to the final return.
        if (command.getLabel().equalsIgnoreCase("waypoint")){

            // Checks whether the player is in one of the ignored worlds

            List<String> ignoredWorlds = plugin.getConfig().getStringList("ignored-worlds");
            // Only a player is in a world; any other sender, such as the console, goes on.
            if(!(sender instanceof Player player) || !ignoredWorlds.contains(player.getWorld().getName())){

                // Shows the help message when no arguments are given

                if (args.length == 0){
                    // There is no return here, so the call ends at the final return after the
                    // length checks below fail.
                    sender.sendMessage(helpMessage());
                }

                // Runs code for when one argument is given

                if (args.length == 1){

                    // Code specific for in-game

                    if (sender instanceof Player player){

                        // Switch for inputted arguments

                        switch (args[0]) {
                            case "list":
                                sender.sendMessage(getPoints(player, plugin));
                                return true;
                            case "set":
                                sender.sendMessage("§4ERROR: §cMissing a second argument! §7(Name of waypoint)");
                                return true;
                            case "help":
                                sender.sendMessage(helpMessage());
                                return true;

                            // Special case for reload
                            case "reload":
                                if (sender.hasPermission("waypoints.reload")) {
                                    plugin.reloadConfig();
                                    sender.sendMessage("§7§oWaypoints reloaded");
                                    return true;
                                }
                                // Without the reload permission, "reload" falls out of the switch
                                // and is looked up below as an ordinary waypoint name.
                                break;
                        }
                            // Any other single argument is taken as a waypoint name in the
                            // player's current world.
                            sender.sendMessage(getPoint(player, args[0], plugin));
                            return true;
                    }

                    // Code specific for non in-game

                    else {
                        // The console may only reload, with no permission check; any other single
                        // argument sends nothing.
                        switch (args[0]) {
                            case "reload" -> {
                                plugin.reloadConfig();
                                sender.sendMessage("§7§oWaypoints reloaded");
                                return true;
                            }
                        }
                    }
                }

                // Code for when 2 arguments are given:

                if (args.length == 2){
                    switch (args[0]) {

                        // The set case needs at least one waypoints.amount.N permission before the
                        // name and the limit are checked.
                        case "set" -> {
                            if (checkPerms((Player) sender)) {

                                // Waypoint names are single config keys, so they cannot hold the path separator

                                char separator = plugin.getConfig().options().pathSeparator();
                                // With the usual '.' separator, a name such as "my.home" is
                                // rejected here.
                                if (args[1].indexOf(separator) >= 0) {
                                    sender.sendMessage("§4ERROR: §cWaypoint names cannot contain '" + separator + "'!");
                                    return true;
                                }

                                // Will run if enoughPoints is true

                                if (enoughPoints((Player) sender, plugin)) {
                                    saveWaypoint((Player) sender, args[1], plugin);
                                    // The reply reads, for example, "Waypoint home added at X: 10,
                                    // Y: 64, Z: -3!".
                                    sender.sendMessage("Waypoint " + args[1] + " added at " + getLocation((Player) sender));
                                    return true;
                                } else {
                                    sender.sendMessage("§cYou do not have any more waypoints available!");
                                    return true;
                                }
                            } else {
                                sender.sendMessage("§4ERROR: §cInsufficient permissions!");
                                return true;
                            }
                        }
                        case "delete" -> {
                            deleteWaypoint((Player) sender, args[1], plugin);
                            return true;
                        }
                        default -> {
                            sender.sendMessage("§4ERROR: §cWrong type of argument! §7(Must be either set or delete)");
                            return true;
                        }
                    }
                }
            }
            else {
                // This branch is reached only when the sender is a player standing in an ignored
                // world, so the pattern variable is bound here.
                player.sendMessage("§4ERROR: §cYou cannot place waypoints in this world!");
            }
        }
        // Returning true in every case keeps Bukkit from printing the command's usage text.
        return true;
    }

    // Checks the permissions for the amount of waypoints

    public static boolean checkPerms(Player sender){
        String permission = "waypoints.amount.";
        // Only waypoints.amount.1 through waypoints.amount.99 are tried; the first one granted is
        // enough.
        for (int i = 1; i < 100; i++) {
            if (sender.hasPermission(permission + i)) {
                return true;
            }
        }
        return false;
    }

    // Checks whether the player has reached the max amount of waypoints

    public static boolean enoughPoints(Player sender, main plugin){
        String permission = "waypoints.amount.";
        // Counts every key in the player's section for the current world, including "death" if
        // present.
        int size = plugin.getConfig().getConfigurationSection("waypoints." + sender.getUniqueId().toString() + "." + sender.getWorld().getName()).getKeys(true).size();
        // Each granted amount permission is tried as a limit, so the player gets the largest limit
        // among those granted.
        for (int i = 1; i < 100; i++) {
            if (sender.hasPermission(permission + i)) {
                int permSize = i;
                // A stored death point raises the limit by one, so it does not use up a set slot.
                if (plugin.getConfig().getConfigurationSection("waypoints." + sender.getUniqueId().toString() + "." + sender.getWorld().getName()).getKeys(true).contains("death")){
                    permSize = permSize + 1;
                }
                // For example, with amount.3 and keys {home, death}: size 2, limit 3 + 1 = 4, and
                // 4 > 2 allows one more; with {a, b, c} and no death point, 3 > 3 fails.
                if (permSize > size){
                    return true;
                }
            }
        }
        return false;
    }

    // Gets the current location and makes it nice

    public static String getLocation(Player sender){
        String message = "";
        message += "X: " + sender.getLocation().getBlockX() + ", ";
        message += "Y: " + sender.getLocation().getBlockY() + ", ";
        message += "Z: " + sender.getLocation().getBlockZ() + "!";
        return message;
    }

    // The help message

    public static String helpMessage(){
        String help = "§6";
        String n = "\n";
        help += "--==( §aWaypoints§6 )==--" + n;
        help += "Waypoints help menu!" + n;
        help += " " + n;
        help += "/waypoint list - lists all your waypoints" + n;
        help += "/waypoint set <name> - sets a waypoint with the given name" + n;
        help += "/waypoint delete <name> - deletes a waypoint" + n;
        help += "/waypoint <name> - gives you the position of the waypoint" + n;
        help += "/waypoint help - shows this menu" + n;
        return help;

    }

    // Saves the waypoint

    public static void saveWaypoint(Player sender, String nameOfPoint, main plugin){
        // Any value already stored under this name is discarded below, so setting an existing name
        // moves it to the current position.
        List<String> saved = plugin.getConfig().getStringList("waypoints."+sender.getUniqueId().toString() + "." + sender.getWorld().getName() + "." + nameOfPoint);
        saved.clear();
        saved.add(getLocation(sender));
        // The value is written as a list holding only the formatted coordinates of the player's
        // current block.
        plugin.getConfig().set("waypoints."+sender.getUniqueId().toString() + "." + sender.getWorld().getName() + "." + nameOfPoint, saved);
        plugin.saveConfig();
    }


    // Gets information of a specific waypoint

    public static String getPoint(Player sender, String pointName, main plugin){
        String wp = "The waypoint '" + pointName + "' is located at ";
        List<String> point = plugin.getConfig().getStringList("waypoints."+sender.getUniqueId().toString() + "." + sender.getWorld().getName() + "." + pointName);
        // An absent key yields an empty list, which is the signal that no such waypoint exists.
        if (point.size() == 0){
            return "§6You have no waypoint with that name!";
        }
        for (String waypoint : point) {
            wp += waypoint;
        }
        return "§6" + wp;
    }

    // Gets information of all your waypoints

    public static String getPoints(Player sender, main plugin){
        String pointList = "";
        // Lists the names stored for the current world only, in the order the config returns them.
        for (String point : plugin.getConfig().getConfigurationSection("waypoints."+sender.getUniqueId().toString() + "." + sender.getWorld().getName()).getKeys(true)){
            pointList += point + ", ";
        }
        // For example, "home, death, " is trimmed to "home, death," and then loses the final
        // comma; no waypoints gives an empty list after the header.
        pointList = pointList.trim();
        if (pointList.endsWith(",")) {
            pointList = pointList.substring(0, pointList.length() - 1);
        }
        return "§6You have the following waypoints: " + "\n" + "§r" + pointList;
    }

    // Deletes a waypoint :(

    public static void deleteWaypoint(Player sender, String nameOfPoint, main plugin){
        if(plugin.getConfig().getConfigurationSection("waypoints."+sender.getUniqueId().toString() + "." + sender.getWorld().getName()).getKeys(true).contains(nameOfPoint)) {
            // Setting the path to null removes the key from the config.
            plugin.getConfig().set("waypoints." + sender.getUniqueId().toString() + "." + sender.getWorld().getName() + "." + nameOfPoint, null);
            plugin.saveConfig();
            sender.sendMessage("§6Successfully deleted the waypoint §7" + nameOfPoint);
        } else {
            sender.sendMessage("§cYou do not have a waypoint with that name!");
        }
    }


    // Handles players death

    @EventHandler
    public void onDeath(PlayerDeathEvent e){
        Player dead = e.getEntity();
        List<String> ignoredWorlds = plugin.getConfig().getStringList("ignored-worlds");
        if (!ignoredWorlds.contains(dead.getWorld().getName())) {
            // Reuses the fixed name "death", so each death replaces the previous death point.
            saveWaypoint(dead, "death", plugin);
        }
    }

    // Handles when a player joins

    @EventHandler
    public void onJoin(PlayerJoinEvent e){
        String player = e.getPlayer().getUniqueId().toString();
        String world = e.getPlayer().getWorld().getName();
        // Deep keys of the waypoints section include "<uuid>.<world>" entries, so this checks
        // whether this player already has a section for this world; none is made for ignored
        // worlds.
        if (!plugin.getConfig().getConfigurationSection("waypoints").getKeys(true).contains(player + "." + world) && !plugin.getConfig().getStringList("ignored-worlds").contains(world)){
            plugin.getConfig().createSection("waypoints."+player + "." + world);
            plugin.saveConfig();
        }
    }

    // Handles when a player changes worlds

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent e){
        String player = e.getPlayer().getUniqueId().toString();
        String world = e.getPlayer().getWorld().getName();
        // Same check as on join, so a player who enters a new world gets a section there before
        // using commands in it.
        if (!plugin.getConfig().getConfigurationSection("waypoints").getKeys(true).contains(player + "." + world) && !plugin.getConfig().getStringList("ignored-worlds").contains(world)){
            plugin.getConfig().createSection("waypoints."+player + "." + world);
            plugin.saveConfig();
        }
    }
}
