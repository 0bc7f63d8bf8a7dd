// Stand-in for Bukkit's ConfigurationSection interface: only what the plugin calls.
package org.bukkit.configuration;

import java.util.Set;

public interface ConfigurationSection{
    Set<String> getKeys(boolean deep);
}
