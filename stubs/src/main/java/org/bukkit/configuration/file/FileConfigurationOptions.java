// Stand-in for Bukkit's FileConfigurationOptions: only the path separator.
package org.bukkit.configuration.file;

public class FileConfigurationOptions{

    public char pathSeparator(){
        return '.';
    }
}
