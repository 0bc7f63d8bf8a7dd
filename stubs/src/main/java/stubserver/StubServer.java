// Stand-in for a Minecraft server: loads one plugin as a server does and runs typed lines as players and the console.
package stubserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StubServer implements Server{

    private final PrintStream out;
    private final JavaPlugin plugin;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final Map<String, StubPlayer> players = new HashMap<>();
    private final CommandSender console = new CommandSender(){
        public void sendMessage(String message){
            out.println(message);
        }

        public boolean hasPermission(String permission){
            return true;
        }
    };

    // Reads plugin.yml from the plugin's jar (or folder), creates its main class and enables it,
    // with the data folder plugins/<name>/ under the given folder.
    public StubServer(File pluginFile, File folder, PrintStream out) throws Exception{
        this.out = out;
        URLClassLoader loader = new URLClassLoader(new URL[]{pluginFile.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()){
            description = new Yaml().load(in);
        }
        for (Object name : ((Map<?, ?>) description.getOrDefault("commands", Map.of())).keySet()){
            commands.put((String) name, new PluginCommand((String) name));
        }
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
        plugin.init(this, new File(folder, "plugins/" + description.get("name")), commands);
        plugin.onEnable();
    }

    @Override
    public PluginManager getPluginManager(){
        // Each call gives a manager that only collects listeners; the owning plugin is ignored and
        // handler priorities play no part, unlike Bukkit.
        return (listener, owner) -> listeners.add(listener);
    }

    // Runs one typed line: join, tp, die, perm, as, or else a console command.
    public void run(String line) throws ReflectiveOperationException{
        String[] words = line.trim().split(" +");
        switch (words[0]){
            case "join" -> {
                StubPlayer player = players.computeIfAbsent(words[1], StubPlayer::new);
                player.location = location(words);
                call(new PlayerJoinEvent(player));
            }
            case "tp" -> {
                StubPlayer player = players.get(words[1]);
                String from = player.getWorld().getName();
                player.location = location(words);
                if (!from.equals(words[2])){
                    call(new PlayerChangedWorldEvent(player));
                }
            }
            case "die" -> call(new PlayerDeathEvent(players.get(words[1])));
            case "perm" -> players.computeIfAbsent(words[1], StubPlayer::new).permissions.add(words[2]);
            case "as" -> command(players.get(words[1]), Arrays.copyOfRange(words, 2, words.length));
            default -> command(console, words);
        }
    }

    private static Location location(String[] words){
        return new Location(() -> words[2], Double.parseDouble(words[3]), Double.parseDouble(words[4]), Double.parseDouble(words[5]));
    }

    private void command(CommandSender sender, String[] words){
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null){
            sender.sendMessage("Unknown command.");
            return;
        }
        try {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e){
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            e.printStackTrace();
        }
    }

    private void call(Object event) throws ReflectiveOperationException{
        for (Listener listener : listeners){
            // Only public handler methods are found here, whereas Bukkit also registers a
            // listener's own non-public handlers.
            for (Method method : listener.getClass().getMethods()){
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1 && method.getParameterTypes()[0].isInstance(event)){
                    method.invoke(listener, event);
                }
            }
        }
    }

    public static void main(String[] args) throws Exception{
        StubServer server = new StubServer(new File(args[0]), new File("."), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()){
            try {
                server.run(line);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        server.plugin.onDisable();
    }

    // An offline-mode player: the UUID comes from the name.
    private class StubPlayer implements Player{

        private final String name;
        private final UUID id;
        private final Set<String> permissions = new HashSet<>();
        private Location location;

        StubPlayer(String name){
            this.name = name;
            this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        public void sendMessage(String message){
            out.println("[" + name + "] " + message);
        }

        /**
         * Only permissions granted by perm count. Unlike Bukkit, no operator status, plugin.yml
         * defaults or child permissions apply.
         */
        public boolean hasPermission(String permission){
            return permissions.contains(permission);
        }

        public UUID getUniqueId(){
            return id;
        }

        public World getWorld(){
            return location.getWorld();
        }

        public Location getLocation(){
            return location;
        }
    }
}
