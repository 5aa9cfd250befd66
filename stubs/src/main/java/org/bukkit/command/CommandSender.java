/*
 * hasPermission ignores the permission name and answers with op alone, while in Bukkit a
 * permission's default can also grant it to senders without op.
 */
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

/** Stand-in for Bukkit's CommandSender: an op holds every permission; messages are kept and printed. */
public class CommandSender {

    private final String name;
    private boolean op;
    public final List<String> received = new ArrayList<>();

    public CommandSender(String name, boolean op) {
        this.name = name;
        this.op = op;
    }

    public String getName() {
        return name;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public boolean hasPermission(String permission) {
        return op;
    }

    public void sendMessage(String message) {
        received.add(message);
        System.out.println((this instanceof Player ? "[" + name + "] " : "") + message);
    }
}
