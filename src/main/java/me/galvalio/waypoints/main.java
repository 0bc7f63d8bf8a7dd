/*
 * Writes the default config on enable and wires separate handlers instances as command executor
 * and event listener, which share only the config.
 */
package me.galvalio.waypoints;

import org.bukkit.plugin.java.JavaPlugin;

public class main extends JavaPlugin{

    @Override
    public void onEnable(){
        saveDefaultConfig();
        getCommand("waypoint").setExecutor(new handlers(this));
        this.getServer().getPluginManager().registerEvents(new handlers(this), this);
        System.out.println("Waypoints enabled");
    }

    @Override
    public void onDisable(){

    }
}
