// Stand-in for Bukkit's Player interface: only what the plugin calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender{
    UUID getUniqueId();
    World getWorld();
    Location getLocation();
}
