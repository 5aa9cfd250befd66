/*
 * Each test starts a server over an empty temporary folder and loads the plug-in from the
 * plugin.yml on the test class path, which writes plugins/TimeAndWeather/config.yml there. Tests
 * dispatch command lines as the console or as joined players and advance the scheduler and worlds
 * with tick. They then check the messages kept in each sender's received list, the saved config
 * text, and every world's time, storm flag and two game rules. A second start over the same folder
 * checks what a restart keeps.
 */
package me.telledex.timeandweather;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test a job of the plug-in, loaded on the stand-in server as the console loads it. */
class TimeAndWeatherTest {

    static final String P = "§8[§eT§7A§3W§8] §r§7";
    /**
     * Compared against the whole saved file, so a change in key order, spacing or a default value
     * fails both the first-start test and the refusal test, which uses it to prove that refused
     * commands saved nothing.
     */
    static final String DEFAULTS = "time_enabled: false\nweather_enabled: false\nweather: SUN\ntime: 6000\n";

    /**
     * JUnit makes a new empty directory for every test, so each test sees a first start with no
     * config.yml.
     */
    @TempDir
    File folder;
    Server server;
    CommandSender console;

    @BeforeEach
    void start() throws Exception {
        server = start(folder);
        console = server.getConsoleSender();
    }

    /**
     * Used by the per-test setup and again by the restart test; the test class loader must supply
     * plugin.yml and the plug-in's config.yml defaults, since load and getConfig read both from
     * it.
     */
    static Server start(File folder) throws Exception {
        Server server = new Server(folder);
        server.load(TimeAndWeatherTest.class.getClassLoader());
        return server;
    }

    /**
     * Each server tick runs the due scheduler tasks before moving any world's clock; the tick
     * counts in the tests below rely on that order.
     */
    void ticks(int count) {
        for (int i = 0; i < count; i++) server.tick();
    }

    void run(CommandSender sender, String... lines) {
        for (String line : lines) server.dispatchCommand(sender, line);
    }

    String config() throws Exception {
        return new String(Files.readAllBytes(new File(folder, "plugins/TimeAndWeather/config.yml").toPath()), StandardCharsets.UTF_8);
    }

    /**
     * rules is the expected text of both game rules, "true" or "false", and it is checked on all
     * three worlds.
     */
    void assertWorlds(long time, boolean storm, String rules) {
        for (World world : server.getWorlds()) {
            assertEquals(time, world.getTime(), world.getName());
            assertEquals(storm, world.hasStorm(), world.getName());
            assertEquals(rules, world.getGameRuleValue("doDaylightCycle"));
            assertEquals(rules, world.getGameRuleValue("doWeatherCycle"));
        }
    }

    Player op(String name, World world) {
        Player player = server.join(name, world);
        player.setOp(true);
        return player;
    }

    @Test
    void firstStartWritesDefaultsAndBanner() throws Exception {
        assertEquals(DEFAULTS, config());
        assertTrue(console.received.contains("§av1.0.1"));
    }

    @Test
    void tickTaskHoldsFromTheTwentiethTickAndReleases() {
        server.getWorlds().get(0).setStorm(true);
        run(console, "taw toggleweather", "taw toggletime", "taw settime 1000");
        // The plug-in's task first applies the held values on the twentieth tick, so after 19
        // ticks the nether is still clear.
        ticks(19);
        assertFalse(server.getWorlds().get(1).hasStorm());
        ticks(1);
        assertWorlds(1000, true, "false");
        run(console, "taw toggleweather", "taw toggletime");
        // With both toggles off, both rules must read "true" again, so the world tick moves 1000
        // to 1001, while the storm is left as it was.
        ticks(1);
        assertWorlds(1001, true, "true");
    }

    @Test
    void helpNeedsPermission() {
        Player bob = server.join("bob", server.getWorlds().get(0));
        run(console, "taw");
        run(bob, "taw help");
        assertTrue(console.received.contains("§a/taw settime <time>§7Sets the time."));
        assertTrue(bob.received.contains(P + "You do not have permission to perform this command!"));
        assertFalse(bob.received.contains("§a/taw settime <time>§7Sets the time."));
        assertFalse(console.received.contains("/taw [help]") || bob.received.contains("/taw [help]"));
    }

    @Test
    void everyCommandRefusesAPlayerWithoutOp() throws Exception {
        Player bob = server.join("bob", server.getWorlds().get(0));
        run(bob, "taw time", "taw weather", "taw tt", "taw tw", "taw settime 5", "taw setweather storm");
        // Six lines give six refusals; endsWith skips the message prefix, and the unchanged config
        // shows that none of them saved anything.
        assertEquals(6, bob.received.stream().filter(m -> m.endsWith("You do not have permission to perform this command!")).count());
        assertEquals(DEFAULTS, config());
    }

    @Test
    void timeAndWeatherTellTheHeldValues() {
        // Before the toggles both queries report not stuck. After them, time reports the value set
        // while stuck, and weather reports SUN because world 0, which the console's toggle reads,
        // has no storm.
        run(console, "taw time", "taw weather", "taw tt", "taw tw", "taw settime 6500", "taw time", "taw weather");
        assertTrue(console.received.contains(P + "Time is not stuck!"));
        assertTrue(console.received.contains(P + "The weather is not stuck!"));
        assertTrue(console.received.contains(P + "We're stuck in time at §a6500§7!"));
        assertTrue(console.received.contains(P + "The weather is stuck at §aSUN§7!"));
        assertFalse(console.received.contains("/taw [help]"));
    }

    @Test
    void toggleTimeByAPlayerHoldsItsWorldsTimeAcrossARestart() throws Exception {
        World nether = server.getWorlds().get(1);
        nether.setTime(1234);
        Player alice = op("alice", nether);
        Player carol = op("carol", server.getWorlds().get(0));
        Player bob = server.join("bob", nether);
        run(alice, "taw ttime");
        String notice = P + "Time was §cdisabled §7by §balice§7!";
        assertTrue(alice.received.contains(P + "Time is now §cdisabled§7!"));
        assertTrue(carol.received.contains(notice));
        // The notice goes only to other ops: carol gets it, while the sender alice and bob, who
        // has no op, do not.
        assertFalse(alice.received.contains(notice) || bob.received.contains(notice));
        assertTrue(config().contains("time_enabled: true") && config().contains("time: 1234"));

        server = start(folder);
        ticks(20);
        // After 20 ticks the held 1234 from the config reaches world 0, whose new clock started at
        // 0, and the end's daylight rule is off.
        assertEquals(1234, server.getWorlds().get(0).getTime());
        assertEquals("false", server.getWorlds().get(2).getGameRuleValue("doDaylightCycle"));
        // The console field still belongs to the first server, hence getConsoleSender here.
        run(server.getConsoleSender(), "taw toggletime");
        assertTrue(config().contains("time_enabled: false"));
        ticks(1);
        // Turning time off lets the next world tick advance the held 1234 by one.
        assertEquals(1235, server.getWorlds().get(0).getTime());
    }

    @Test
    void toggleWeatherCapturesTheSendersWorld() throws Exception {
        server.getWorlds().get(0).setStorm(true);
        run(console, "taw togglew");
        assertTrue(config().contains("weather_enabled: true") && config().contains("weather: STORM"));
        ticks(20);
        assertTrue(server.getWorlds().get(2).hasStorm());

        server.getWorlds().get(0).setStorm(false);
        run(console, "taw togglew", "taw togglew");
        assertTrue(config().contains("weather: SUN"));

        server.getWorlds().get(1).setStorm(true);
        // alice's toggle reads the nether, the only stormy world, so STORM here shows that the
        // sender's own world is used.
        run(op("alice", server.getWorlds().get(1)), "taw togglew", "taw togglew");
        assertTrue(config().contains("weather: STORM"));
    }

    @Test
    void setTimeTakesOnlyAnInteger() throws Exception {
        // abc fails integer parsing and a bare st lacks its argument; neither changes the 6500 set
        // first.
        run(console, "taw settime 6500", "taw settime abc", "taw st");
        assertTrue(console.received.contains(P + "Time has been set to §b6500§7!"));
        assertTrue(console.received.contains(P + "That is not a valid integer!"));
        assertTrue(console.received.contains(P + "Incorrect usage §b/taw settime <time>"));
        assertTrue(config().contains("time: 6500"));
        assertEquals(6500, TimeAndWeather.time);
    }

    @Test
    void setWeatherTakesSunOrStorm() throws Exception {
        run(console, "taw setweather rain");
        assertTrue(config().contains("weather: STORM"));
        run(console, "taw sw storm", "taw setweather clear");
        assertTrue(config().contains("weather: SUN"));
        run(console, "taw setweather SUN", "taw setweather hail", "taw setweather");
        // Messages in the order they arose: rain sets STORM, sw storm finds it already stormy,
        // clear sets SUN, SUN in upper case finds it already sunny, then hail and the bare command
        // are refused.
        for (String message : new String[] {"Weather has been set to §bSTORM§7!", "The weather is already stormy!",
                "Weather has been set to §bSUN§7!", "The weather is already sunny!",
                "Invalid weather typ §bhail§7, §7Valid are: §bsun §7and §bstorm§7", "Incorrect usage §b/taw setweather <sun/storm>"}) {
            assertTrue(console.received.contains(P + message), message);
        }
    }

    @Test
    void metricsShowTheChartsAfterFiveMinutes() {
        run(console, "taw settime 6500", "taw setweather storm");
        // The metrics poll comes due 6000 ticks after the scheduler count at which it was
        // scheduled, here 0. Because the scheduler counts the tick before comparing, 5999 ticks
        // print nothing and the 6000th prints both charts.
        ticks(5999);
        assertFalse(console.received.stream().anyMatch(m -> m.startsWith("[Metrics]")));
        ticks(1);
        assertTrue(console.received.contains("[Metrics] weather: STORM"));
        assertTrue(console.received.contains("[Metrics] time: 6000.0"));
    }
}
