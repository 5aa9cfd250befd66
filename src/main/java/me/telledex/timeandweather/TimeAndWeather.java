/*
 * Keeps every loaded world at a fixed time of day and a fixed weather, or hands them back to the
 * normal cycles, based on settings from the plugin config. On enable, the config is loaded into
 * static fields, two metrics charts that read those fields are registered, and a repeating task
 * starts calling setWeather each tick. The /taw command reads and changes the same fields, saves
 * each change to the config, and notifies other staff through staffMessage. Because the task
 * rereads the fields on every run, a command's change takes effect on the next tick without any
 * further call.
 */
package me.telledex.timeandweather;

import java.util.concurrent.Callable;

import me.telledex.timeandweather.bukkit.Metrics;

import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class TimeAndWeather extends JavaPlugin {

    /**
     * These static fields are the shared state. onEnable and the commands write them, and the tick
     * task and the charts read them; each command change is also saved under the config keys
     * time_enabled, weather_enabled, weather and time.
     */
    public static boolean timeEnabled;
    public static boolean weatherEnabled;
    /**
     * Expected to be SUN or STORM. For any other value, setWeather still stops the weather cycle
     * but leaves the world's storm state as it is.
     */
    public static String weather;
    /**
     * World time in ticks, passed to World.setTime on each run while time is stuck.
     */
    public static int time;
    public static String prefix;

    public void loadConfig() {
        // Copies default values into the config so missing keys are filled, then writes the file
        // so the reads in onEnable find every key.
        getConfig().options().copyDefaults(true);
        saveConfig();
    }

    public void onEnable() {
        Metrics metrics = new Metrics(this);
        metrics.addCustomChart(new Metrics.SimplePie("weather", new Callable<String>() {
            @Override
            public String call() throws Exception {
                return weather.toUpperCase();
            }
        }));
        metrics.addCustomChart(new Metrics.SimplePie("time", new Callable<String>() {
            @Override
            public String call() throws Exception {
                // Rounds the time down to a whole thousand for the chart. For example, 6500 gives
                // 6.5, floors to 6, becomes 6000.0 and is reported as "6000.0", because t is a
                // double.
                double t = ((double)time / 1000);
                t = Math.floor(t);
                t = t * 1000;
                return t + "";
            }
        }));

        // Must run before the getConfig reads below so that defaults exist for keys missing from
        // the file.
        loadConfig();

        timeEnabled = getConfig().getBoolean("time_enabled");
        weatherEnabled = getConfig().getBoolean("weather_enabled");
        weather = getConfig().getString("weather");
        time = getConfig().getInt("time");
        // Prefix put before every chat reply and staff notice sent by the command handler.
        prefix = "§8[§eT§7A§3W§8] §r";

        this.getServer().getConsoleSender().sendMessage("§f------- §eTime§7And§3Weather §f-------");
        this.getServer().getConsoleSender().sendMessage("§av1.0.1");
        this.getServer().getConsoleSender().sendMessage("§aAuthor: §bJane Doe & John Roe");
        this.getServer().getConsoleSender().sendMessage("§f------------------------------");
        // Starts after a 20-tick delay and then repeats every tick, so the fixed time and weather
        // are reapplied continuously.
        this.getServer().getScheduler().scheduleSyncRepeatingTask(this, () -> setWeather(), 20L, 1L);
    }

    // Applies the stuck weather and time to every world, or restores the normal cycles.
    public void setWeather() {
        // Every world gets the same settings; there is no per-world configuration.
        for (World world : this.getServer().getWorlds()) {
            if (weatherEnabled) {
                // Turning off the weather cycle stops the server from changing the weather between
                // runs of this task.
                world.setGameRuleValue("doWeatherCycle", "false");
                if (weather.equals("SUN")) world.setStorm(false);
                if (weather.equals("STORM")) world.setStorm(true);
            } else {
                // Setting the gamerule back on every run means turning the feature off restores
                // the normal cycle on the next tick.
                world.setGameRuleValue("doWeatherCycle", "true");
            }

            if (timeEnabled) {
                world.setGameRuleValue("doDaylightCycle", "false");
                // Calls setTime only when the world's time differs, so an unchanged world is not
                // reset every tick.
                if (world.getTime() != time) world.setTime(time);
            } else {
                world.setGameRuleValue("doDaylightCycle", "true");
            }
        }
    }

    public void onDisable() {
    }

    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (cmd.getName().equalsIgnoreCase("taw")) {
            // The length check short-circuits, so args[0] is never read when no arguments are
            // given. Every later branch can therefore assume args[0] exists.
            if (args.length == 0 || args[0].equals("help") ) {
                if (sender.hasPermission("timeandweather.help")) {
                    sender.sendMessage("§f------------ §eTime§7And§3Weather §f------------");
                    sender.sendMessage("§a/taw [help] §7shows the help page.");
                    sender.sendMessage("§a/taw time §7Tells you the static time.");
                    sender.sendMessage("§a/taw weather §7Tells you the static weather.");
                    sender.sendMessage("§a/taw toggletime §7Toggles the time.");
                    sender.sendMessage("§a/taw toggleweather §7Toggles the weather.");
                    sender.sendMessage("§a/taw settime <time>§7Sets the time.");
                    sender.sendMessage("§a/taw setweather <sun/storm>§7Sets the weather.");
                    sender.sendMessage("§f--------------------------------------");
                    return true;
                } else {
                    sender.sendMessage(prefix + "§7You do not have permission to perform this command!");
                    return true;
                }
            }

            // Each subcommand is tested with its own if rather than else-if. A word that matches
            // none of them gets no reply, and the method still returns true.
            if (args[0].equals("time")) {
                if (sender.hasPermission("timeandweather.admin.time.see")) {
                    if (timeEnabled) {
                        sender.sendMessage(prefix + "§7We're stuck in time at §a" + time + "§7!");
                    } else {
                        sender.sendMessage(prefix + "§7Time is not stuck!");
                    }
                } else {
                    sender.sendMessage(prefix + "§7You do not have permission to perform this command!");
                }
            }

            if (args[0].equals("weather")) {
                if (sender.hasPermission("timeandweather.admin.weather.see")) {
                    if (weatherEnabled) {
                        sender.sendMessage(prefix + "§7The weather is stuck at §a" + weather + "§7!");
                    } else {
                        sender.sendMessage(prefix + "§7The weather is not stuck!");
                    }
                } else {
                    sender.sendMessage(prefix + "§7You do not have permission to perform this command!");
                }
            }

            if (args[0].equals("toggletime") || args[0].equals("togglet") || args[0].equals("ttime") || args[0].equals("tt")) {
                if (sender.hasPermission("timeandweather.admin.time.toggle")) {
                    // Flips the flag. Turning time off saves only the flag, so the last fixed time
                    // stays in the config for the next time it is turned on.
                    if (timeEnabled) {
                        sender.sendMessage(prefix + "§7Time is now §aenabled§7!");
                        staffMessage(prefix + "§7Time was §aenabled §7by §b" + sender.getName() + "§7!", sender.getName());
                        timeEnabled = false;
                        getConfig().set("time_enabled", false);
                        saveConfig();
                    } else {
                        sender.sendMessage(prefix + "§7Time is now §cdisabled§7!");
                        staffMessage(prefix + "§7Time was §cdisabled §7by §b" + sender.getName() + "§7!", sender.getName());
                        timeEnabled = true;
                        // When turning time on, the sender's current world time is captured, so
                        // the world freezes at the moment shown to the player.
                        if (sender instanceof Player) {
                            final Player player = (Player)sender;
                            time = (int)player.getWorld().getTime();
                        } else {
                            // The console has no world, so the first world in the server's list
                            // supplies the time.
                            time = (int)this.getServer().getWorlds().get(0).getTime();
                        }
                        getConfig().set("time_enabled", true);
                        getConfig().set("time", time);
                        saveConfig();
                    }
                } else {
                    sender.sendMessage(prefix + "§7You do not have permission to perform this command!");
                }
            }

            if (args[0].equals("toggleweather") || args[0].equals("togglew") || args[0].equals("tweather") || args[0].equals("tw")) {
                if (sender.hasPermission("timeandweather.admin.weather.toggle")) {
                    if (weatherEnabled) {
                        sender.sendMessage(prefix + "§7Weather is now §aenabled§7!");
                        staffMessage(prefix + "§7Weather was §aenabled §7by §b" + sender.getName() + "§7!", sender.getName());
                        weatherEnabled = false;
                        getConfig().set("weather_enabled", false);
                        saveConfig();
                    } else {
                        sender.sendMessage(prefix + "§7Weather is now §cdisabled§7!");
                        staffMessage(prefix + "§7Weather was §cdisabled §7by §b" + sender.getName() + "§7!", sender.getName());
                        weatherEnabled = true;
                        // Same capture as for time: the sender's world, or the first world for the
                        // console, decides whether STORM or SUN is stored.
                        if (sender instanceof Player) {
                            final Player player = (Player)sender;
                            if (player.getWorld().hasStorm()) {
                                weather = "STORM";
                            } else {
                                weather = "SUN";
                            }
                        } else {
                            if (this.getServer().getWorlds().get(0).hasStorm()) {
                                weather = "STORM";
                            } else {
                                weather = "SUN";
                            }
                        }
                        getConfig().set("weather_enabled", true);
                        getConfig().set("weather", weather);
                        saveConfig();
                    }
                } else {
                    sender.sendMessage(prefix + "§7You do not have permission to perform this command!");
                }
            }

            if (args[0].equals("settime") || args[0].equals("sett") || args[0].equals("stime") || args[0].equals("st")) {
                if (sender.hasPermission("timeandweather.admin.time.set")) {
                    // Requires exactly one value after the subcommand; any other count gets the
                    // usage line.
                    if (args.length == 2) {
                        int i = 0;
                        try {
                            i = Integer.parseInt(args[1]);
                        } catch (NumberFormatException e) {
                            sender.sendMessage(prefix + "§7That is not a valid integer!");
                            // Returning false lets Bukkit show the command's usage text in
                            // addition to this message.
                            return false;
                        }
                        // Any parsed int is stored as is, and the tick task applies it to every
                        // world on its next run, but only while timeEnabled is true.
                        time = i;
                        sender.sendMessage(prefix + "§7Time has been set to §b" + time + "§7!");
                        staffMessage(prefix + "§7Time was set to §b" + time + " §7by §b" + sender.getName() + "§7!", sender.getName());
                        getConfig().set("time", time);
                        saveConfig();
                    } else {
                        sender.sendMessage(prefix + "§7Incorrect usage §b/taw settime <time>");
                    }
                } else {
                    sender.sendMessage(prefix + "§7You do not have permission to perform this command!");
                }
            }

            if (args[0].equals("setweather") || args[0].equals("setw") || args[0].equals("sweather") || args[0].equals("sw")) {
                if (sender.hasPermission("timeandweather.admin.weather.set")) {
                    if (args.length == 2) {
                        // SUN and CLEAR are accepted in any letter case. The value is stored in
                        // upper case because setWeather compares it exactly.
                        if (args[1].equalsIgnoreCase("SUN") || args[1].equalsIgnoreCase("CLEAR")) {
                            if (!weather.equals("SUN")) {
                                weather = "SUN";
                                getConfig().set("weather", weather);
                                saveConfig();
                                sender.sendMessage(prefix + "§7Weather has been set to §b" + weather + "§7!");
                                staffMessage(prefix + "§7Weather was set to §b" + weather + " §7by §b" + sender.getName() + "§7!", sender.getName());
                            } else {
                                sender.sendMessage(prefix + "§7The weather is already sunny!");
                            }
                        } else if (args[1].equalsIgnoreCase("STORM") || args[1].equalsIgnoreCase("RAIN")) {
                            // Any current value other than SUN, in any case, counts as already
                            // stormy, so STORM is only written when switching from SUN.
                            if (!weather.equalsIgnoreCase("SUN")) {
                                sender.sendMessage(prefix + "§7The weather is already stormy!");
                            } else {
                                weather = "STORM";
                                getConfig().set("weather", weather);
                                saveConfig();
                                sender.sendMessage(prefix + "§7Weather has been set to §b" + weather + "§7!");
                                staffMessage(prefix + "§7Weather was set to §b" + weather + " §7by §b" + sender.getName() + "§7!", sender.getName());
                            }
                        } else {
                            // Reached when the value after setweather is not sun, clear, storm or
                            // rain.
                            sender.sendMessage(prefix + "§7Invalid weather typ §b" + args[1] + "§7, §7Valid are: §bsun §7and §bstorm§7");
                        }
                    } else {
                        sender.sendMessage(prefix + "§7Incorrect usage §b/taw setweather <sun/storm>");
                    }
                } else {
                    sender.sendMessage(prefix + "§7You do not have permission to perform this command!");
                }
            }
        }

        // A true return tells Bukkit the command was handled, so it shows no usage text.
        return true;
    }

    /**
     * Sends the message to online players holding timeandweather.admin.notify whose name is not
     * the given sender string. Callers pass sender.getName() so the person who ran the command is
     * meant to be left out of the notice.
     */
    public void staffMessage(String message, String sender) {
        for(Player plyr : this.getServer().getOnlinePlayers()) {
            if (plyr.hasPermission("timeandweather.admin.notify") && plyr.getName() != sender) {
                plyr.sendMessage(message);
            }
        }
    }
}
