// Stand-in for Bukkit's FileConfiguration: a YAML file held as nested maps, paths split at '.', read and written with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration{

    private final FileConfigurationOptions options = new FileConfigurationOptions();
    private Map<String, Object> root = new LinkedHashMap<>();

    public FileConfigurationOptions options(){
        return options;
    }

    public void load(File file) throws IOException{
        // A missing file gives an empty configuration here, where Bukkit's load throws
        // FileNotFoundException.
        Map<String, Object> loaded = file.exists() ? new Yaml().load(Files.readString(file.toPath())) : null;
        root = loaded == null ? new LinkedHashMap<>() : loaded;
    }

    public void save(File file) throws IOException{
        Files.writeString(file.toPath(), new Yaml().dump(root));
    }

    public List<String> getStringList(String path){
        // Every element is turned into text here, while Bukkit keeps only strings and primitive
        // wrappers and skips the rest.
        return get(path) instanceof List<?> values ? new ArrayList<>(values.stream().map(String::valueOf).toList()) : new ArrayList<>();
    }

    public ConfigurationSection getConfigurationSection(String path){
        return get(path) instanceof Map<?, ?> map ? deep -> keys(map, deep) : null;
    }

    public ConfigurationSection createSection(String path){
        set(path, new LinkedHashMap<String, Object>());
        return getConfigurationSection(path);
    }

    public void set(String path, Object value){
        String[] keys = path.split("\\.");
        Map<String, Object> parent = parent(keys, value != null);
        if (value != null){
            parent.put(keys[keys.length - 1], value);
        } else if (parent != null){
            parent.remove(keys[keys.length - 1]);
        }
    }

    private Object get(String path){
        String[] keys = path.split("\\.");
        Map<String, Object> parent = parent(keys, false);
        return parent == null ? null : parent.get(keys[keys.length - 1]);
    }

    // The map holding the last key of the path, made where missing when create is true.
    @SuppressWarnings("unchecked")
    private Map<String, Object> parent(String[] keys, boolean create){
        Map<String, Object> map = root;
        for (int i = 0; i < keys.length - 1; i++){
            if (!(map.get(keys[i]) instanceof Map)){
                if (!create){
                    return null;
                }
                map.put(keys[i], new LinkedHashMap<String, Object>());
            }
            map = (Map<String, Object>) map.get(keys[i]);
        }
        return map;
    }

    private Set<String> keys(Map<?, ?> map, boolean deep){
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((key, value) -> {
            keys.add(String.valueOf(key));
            if (deep && value instanceof Map<?, ?> section){
                keys(section, true).forEach(inner -> keys.add(key + "." + inner));
            }
        });
        return keys;
    }
}
