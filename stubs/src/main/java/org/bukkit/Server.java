/*
 * Unlike Bukkit, where Server is an interface filled in by the running server, this class builds
 * exactly three worlds in its constructor, loads a single plug-in from a class loader and hands
 * command lines to that plug-in alone; tick advances the scheduler and then the worlds.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for a Bukkit server: three worlds, the online players, the console and the scheduler,
 * with one plug-in loaded. Its main method is the console: it loads a plug-in jar and reads commands.
 */
public class Server {

    private final File folder;
    private final List<World> worlds = new ArrayList<>();
    private final List<Player> players = new ArrayList<>();
    private final CommandSender console = new CommandSender("CONSOLE", true);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private JavaPlugin plugin;
    private Map<String, Map<String, String>> commands;

    public Server(File folder) {
        this.folder = folder;
        for (String name : new String[] {"world", "world_nether", "world_the_end"}) worlds.add(new World(name));
    }

    public List<World> getWorlds() {
        return worlds;
    }

    public List<Player> getOnlinePlayers() {
        return players;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public World getWorld(String name) {
        for (World world : worlds) if (world.getName().equals(name)) return world;
        return null;
    }

    public Player getPlayer(String name) {
        // Exact, case-sensitive match, where Bukkit's getPlayer also accepts a name prefix in any
        // case.
        for (Player player : players) if (player.getName().equals(name)) return player;
        return null;
    }

    public Player join(String name, World world) {
        Player player = new Player(name, world);
        players.add(player);
        return player;
    }

    // Reads plugin.yml from the loader, creates its main class and enables it.
    @SuppressWarnings("unchecked")
    public JavaPlugin load(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        commands = (Map<String, Map<String, String>>) description.get("commands");
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(folder, "plugins/" + description.get("name")), loader);
        plugin.onEnable();
        return plugin;
    }

    // Runs a command that plugin.yml declares; on false the sender gets its usage line.
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").trim().split(" +");
        String label = words[0];
        // Only the command keys of plugin.yml are looked up, and its aliases and permission
        // entries are ignored, whereas Bukkit also registers the aliases and checks the permission
        // before calling onCommand.
        Map<String, String> command = commands.get(label.toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (!plugin.onCommand(sender, new Command(label.toLowerCase()), label, args) && command.get("usage") != null) {
            sender.sendMessage(command.get("usage").replace("<command>", label));
        }
        return true;
    }

    public void tick() {
        scheduler.tick();
        for (World world : worlds) world.tick();
    }

    // The console: 20 ticks a second, and between ticks one line of standard input.
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        server.load(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Server.class.getClassLoader()));
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.put(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            Thread.sleep(50);
            server.tick();
            String line = lines.poll();
            if (line == null || line.trim().isEmpty()) continue;
            if (line.trim().equals("stop")) break;
            try {
                server.console(line.trim().split(" +", 3));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        server.plugin.onDisable();
        System.exit(0);
    }

    private void console(String[] words) {
        Player player = words.length > 1 ? getPlayer(words[1]) : null;
        switch (words[0]) {
            case "join":
                World world = words.length > 2 ? getWorld(words[2]) : worlds.get(0);
                if (words.length < 2 || world == null) System.out.println("Usage: join NAME [WORLD], for a loaded world.");
                else join(words[1], world);
                break;
            case "op":
                if (player == null) System.out.println("No player online with that name.");
                else player.setOp(true);
                break;
            case "sudo":
                if (player == null || words.length < 3) System.out.println("Usage: sudo NAME COMMAND, for an online player.");
                else dispatchCommand(player, words[2]);
                break;
            case "worlds":
                for (World each : worlds) System.out.println(each);
                break;
            default:
                dispatchCommand(console, String.join(" ", words));
        }
    }
}
