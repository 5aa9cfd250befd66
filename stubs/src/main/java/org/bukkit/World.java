package org.bukkit;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Bukkit's World: a name, a time of day, a storm flag and two game rules. */
public class World {

    private final String name;
    private long time;
    private boolean storm;
    private final Map<String, String> rules = new HashMap<>();

    public World(String name) {
        this.name = name;
        rules.put("doDaylightCycle", "true");
        rules.put("doWeatherCycle", "true");
    }

    public String getName() {
        return name;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean hasStorm() {
        return storm;
    }

    public void setStorm(boolean storm) {
        this.storm = storm;
    }

    public String getGameRuleValue(String rule) {
        return rules.get(rule);
    }

    public boolean setGameRuleValue(String rule, String value) {
        rules.put(rule, value);
        return true;
    }

    // One server tick: the day moves on while its cycle runs.
    public void tick() {
        if (rules.get("doDaylightCycle").equals("true")) time = (time + 1) % 24000;
    }

    public String toString() {
        return name + " time=" + time + " storm=" + storm + " doDaylightCycle=" + rules.get("doDaylightCycle")
                + " doWeatherCycle=" + rules.get("doWeatherCycle");
    }
}
