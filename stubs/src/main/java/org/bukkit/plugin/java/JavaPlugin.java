// Stand-in for Bukkit's JavaPlugin: a plugin's data folder, config.yml and declared commands.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin{

    private Server server;
    private File configFile;
    private Map<String, PluginCommand> commands;
    private FileConfiguration config;

    // Called by the server that loads the plugin, before onEnable.
    public final void init(Server server, File dataFolder, Map<String, PluginCommand> commands){
        this.server = server;
        this.configFile = new File(dataFolder, "config.yml");
        this.commands = commands;
    }

    public Server getServer(){
        return server;
    }

    public PluginCommand getCommand(String name){
        return commands.get(name);
    }

    public void saveDefaultConfig(){
        if (!configFile.exists()){
            try (InputStream bundled = getClass().getResourceAsStream("/config.yml")){
                configFile.getParentFile().mkdirs();
                Files.copy(bundled, configFile.toPath());
            } catch (IOException e){
                throw new UncheckedIOException(e);
            }
        }
    }

    public FileConfiguration getConfig(){
        if (config == null){
            reloadConfig();
        }
        return config;
    }

    /**
     * Reads only the file on disk, while Bukkit's also sets the bundled config.yml as defaults and
     * logs a bad file instead of throwing.
     */
    public void reloadConfig(){
        try {
            config = new FileConfiguration();
            config.load(configFile);
        } catch (IOException e){
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Bukkit's logs a failed save, where this throws.
     */
    public void saveConfig(){
        try {
            getConfig().save(configFile);
        } catch (IOException e){
            throw new UncheckedIOException(e);
        }
    }
}
