package me.telledex.timeandweather.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the bStats metrics class that the plug-in ships under its own package. It polls the
 * charts on bStats' schedule and prints them on the console, where bStats would send them away.
 */
public class Metrics {

    private final List<SimplePie> charts = new ArrayList<>();

    public Metrics(JavaPlugin plugin) {
        CommandSender console = plugin.getServer().getConsoleSender();
        // Five minutes after start, then every thirty minutes.
        plugin.getServer().getScheduler().scheduleSyncRepeatingTask(plugin, () -> {
            for (SimplePie chart : charts) {
                try {
                    console.sendMessage("[Metrics] " + chart.chartId + ": " + chart.callable.call());
                } catch (Exception e) {
                    // A chart that fails is left out of this poll.
                }
            }
        }, 6000L, 36000L);
    }

    public void addCustomChart(SimplePie chart) {
        charts.add(chart);
    }

    public static class SimplePie {

        private final String chartId;
        private final Callable<String> callable;

        public SimplePie(String chartId, Callable<String> callable) {
            this.chartId = chartId;
            this.callable = callable;
        }
    }
}
