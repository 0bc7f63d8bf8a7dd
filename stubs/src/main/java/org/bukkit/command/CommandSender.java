// Stand-in for Bukkit's CommandSender interface: only what the plugin calls.
package org.bukkit.command;

public interface CommandSender{
    void sendMessage(String message);
    boolean hasPermission(String permission);
}
