package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for Bukkit's scheduler: repeating tasks run on the server's ticks. */
public class BukkitScheduler {

    private final List<long[]> times = new ArrayList<>();
    private final List<Runnable> tasks = new ArrayList<>();
    private long tick;

    public int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period) {
        times.add(new long[] {tick + delay, period});
        tasks.add(task);
        return tasks.size();
    }

    // Runs each task that is due on this tick, then sets its next run.
    public void tick() {
        tick++;
        for (int i = 0; i < tasks.size(); i++) {
            long[] next = times.get(i);
            if (next[0] <= tick) {
                next[0] = tick + next[1];
                tasks.get(i).run();
            }
        }
    }
}
