/*
 * End-to-end tests for the Waypoints plugin through StubServer. Each test types server lines
 * (join, tp, die, perm, as, or a bare console command) and then checks the printed replies, either
 * whole or as a substring. Some tests also read config.yml in the temporary folder to see what the
 * plugin stored. The helper run builds the server on first use, and later calls reuse it. Setting
 * server to null makes the next run build a fresh server over the same folder, so the plugin
 * starts again and reads config.yml from disk. JUnit makes a new instance per test method by
 * default, so every test starts with no server and an empty folder.
 */
package me.galvalio.waypoints;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubserver.StubServer;

// Each test loads the plugin in the stand-in server, acts as players and the console, and reads their replies.
class WaypointsTest{

    /**
     * JUnit injects a new empty directory for each test, so config.yml is absent at start unless
     * the test writes it before the first run.
     */
    @TempDir
    File folder;
    /**
     * Collects everything the server prints: console lines as they are, player lines with a [name]
     * prefix.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private StubServer server;

    // Starts the server on first use, then runs the lines and gives what they printed.
    private String run(String... lines) throws Exception{
        if (server == null){
            // The plugin is loaded from target/classes, so the main classes must be compiled
            // before the tests run. The stream autoflushes in UTF-8 so the § colour codes read
            // back intact.
            server = new StubServer(new File("target/classes"), folder, new PrintStream(output, true, UTF_8));
        }
        // Clearing first makes the returned text hold only this call's replies, not those of
        // earlier calls in the same test.
        output.reset();
        for (String line : lines){
            server.run(line);
        }
        return output.toString(UTF_8);
    }

    private void assertReply(String reply, String... lines) throws Exception{
        // A substring check, so the [name] prefix and colour codes around the reply need not
        // match.
        assertTrue(run(lines).contains(reply));
    }

    private Path config(){
        // StubServer puts the data folder at plugins/<name from plugin.yml>, so this path holds
        // only while that name is Waypoints.
        return folder.toPath().resolve("plugins/Waypoints/config.yml");
    }

    @Test
    void startWritesTheBundledConfigOnlyWhenNoneIsThere() throws Exception{
        // With no lines, run only starts the server; the test expects enabling to copy the bundled
        // config because none exists yet.
        run();
        assertTrue(Files.readString(config()).contains("ignored-worlds: []"));
        Files.writeString(config(), "ignored-worlds: [nether]\n");
        // The next run builds a new server over the same folder; the hand-edited file must come
        // through that start unchanged.
        server = null;
        run();
        assertEquals("ignored-worlds: [nether]\n", Files.readString(config()));
    }

    @Test
    void helpGivesTheHelpMenu() throws Exception{
        assertReply("Waypoints help menu!", "join Steve world 0 64 0", "as Steve waypoint");
        assertReply("Waypoints help menu!", "as Steve waypoint help");
    }

    @Test
    void setStoresTheBlockPosition() throws Exception{
        // Positions are floored to blocks: 10.5 gives 10 and -4.5 gives -5, not -4, since the stub
        // Location floors rather than truncates.
        assertEquals("[Steve] Waypoint home added at X: 10, Y: 64, Z: -5!\n", run("join Steve world 10.5 64 -4.5", "perm Steve waypoints.amount.2", "as Steve waypoint set home"));
        assertTrue(Files.readString(config()).contains("world:\n      home: ['X: 10, Y: 64, Z: -5!']"));
    }

    @Test
    void listNamesTheWaypointsOfTheCurrentWorldOnly() throws Exception{
        // tp to another world fires the world-change event, so cave is stored for nether and the
        // list in nether leaves out home.
        run("join Steve world 0 64 0", "perm Steve waypoints.amount.2", "as Steve waypoint set home", "tp Steve nether 0 64 0", "as Steve waypoint set cave");
        assertEquals("[Steve] §6You have the following waypoints: \n§rcave\n", run("as Steve waypoint list"));
    }

    @Test
    void showGivesThePositionAfterARestart() throws Exception{
        run("join Steve world 10 64 -5", "perm Steve waypoints.amount.1", "as Steve waypoint set home");
        server = null;
        // The rejoin puts the player at 0 0 0, so the reported 10 64 -5 can only come from what
        // was saved before the restart.
        assertEquals("[Steve] §6The waypoint 'home' is located at X: 10, Y: 64, Z: -5!\n", run("join Steve world 0 0 0", "as Steve waypoint home"));
    }

    @Test
    void deleteRemovesTheWaypoint() throws Exception{
        run("join Steve world 0 64 0", "perm Steve waypoints.amount.1", "as Steve waypoint set home");
        assertEquals("[Steve] §6Successfully deleted the waypoint §7home\n", run("as Steve waypoint delete home"));
        assertFalse(Files.readString(config()).contains("home"));
    }

    @Test
    void reloadReadsTheEditedConfig() throws Exception{
        run("join Steve world 0 64 0", "perm Steve waypoints.reload");
        // The file is changed behind the running plugin; the refusal that follows shows reload
        // read it again.
        Files.writeString(config(), "ignored-worlds: [world]\n");
        assertEquals("[Steve] §7§oWaypoints reloaded\n", run("as Steve waypoint reload"));
        assertReply("You cannot place waypoints in this world!", "as Steve waypoint");
    }

    @Test
    void consoleGetsTheHelpMenuAndReloads() throws Exception{
        assertReply("Waypoints help menu!", "waypoint");
        run("join Steve world 0 64 0");
        Files.writeString(config(), "ignored-worlds: [world]\n");
        // The stub console passes every permission check, so no perm line is needed here.
        assertEquals("§7§oWaypoints reloaded\n", run("waypoint reload"));
        assertReply("You cannot place waypoints in this world!", "as Steve waypoint");
    }

    @Test
    void joinAndWorldChangeGiveTheWorldASection() throws Exception{
        // A world with no waypoints lists as an empty line after §r rather than an error, both for
        // the join world and after moving to nether.
        String empty = "[Steve] §6You have the following waypoints: \n§r\n";
        assertEquals(empty, run("join Steve world 0 64 0", "as Steve waypoint list"));
        assertEquals(empty, run("tp Steve nether 0 64 0", "as Steve waypoint list"));
    }

    @Test
    void deathStoresTheDeathPoint() throws Exception{
        // A tp within the same world fires no world-change event; the death point takes the last
        // position, 7 12 -3.
        run("join Steve world 0 64 0", "tp Steve world 7 12 -3", "die Steve");
        assertReply("is located at X: 7, Y: 12, Z: -3!", "as Steve waypoint death");
    }

    @Test
    void ignoredWorldsTakeNoWaypoints() throws Exception{
        Files.createDirectories(config().getParent());
        // Written before the first run, so saving the bundled default finds a file and leaves it
        // alone.
        Files.writeString(config(), "ignored-worlds: [world]\nwaypoints: {}\n");
        assertEquals("[Steve] §4ERROR: §cYou cannot place waypoints in this world!\n", run("join Steve world 0 64 0", "die Steve", "as Steve waypoint list"));
        // Neither the join nor the death wrote anything for the ignored world.
        assertEquals("ignored-worlds: [world]\nwaypoints: {}\n", Files.readString(config()));
    }

    @Test
    void setRefusals() throws Exception{
        run("join Steve world 0 64 0");
        // No waypoints.amount permission has been granted yet, so set is refused.
        assertReply("Insufficient permissions!", "as Steve waypoint set home");
        run("perm Steve waypoints.amount.1");
        assertReply("Waypoint names cannot contain '.'!", "as Steve waypoint set a.b");
        assertReply("Missing a second argument!", "as Steve waypoint set");
        run("as Steve waypoint set home");
        // With amount 1 and home already stored, any further name is refused.
        assertReply("You do not have any more waypoints available!", "as Steve waypoint set cave");
    }

    @Test
    void theHighestAmountDecidesAndTheDeathPointTakesNoSlot() throws Exception{
        // Both amount.1 and amount.2 are granted. The test expects two slots, home and cave, so
        // the higher number counts, and the death point stored by die uses none of them.
        run("join Steve world 0 64 0", "perm Steve waypoints.amount.1", "perm Steve waypoints.amount.2", "die Steve", "as Steve waypoint set home");
        assertReply("Waypoint cave added", "as Steve waypoint set cave");
        assertReply("You do not have any more waypoints available!", "as Steve waypoint set mine");
    }

    @Test
    void unknownNamesAndForms() throws Exception{
        run("join Steve world 0 64 0");
        assertReply("You have no waypoint with that name!", "as Steve waypoint nope");
        assertReply("You do not have a waypoint with that name!", "as Steve waypoint delete nope");
        // show is not taken as a subcommand, so this two-word form gets the argument error instead
        // of a lookup.
        assertReply("Wrong type of argument!", "as Steve waypoint show nope");
    }

    @Test
    void reloadWithoutPermissionIsLookedUpAsAName() throws Exception{
        run("join Steve world 1 2 3", "perm Steve waypoints.amount.1", "as Steve waypoint set reload");
        // Without waypoints.reload the word is looked up as a waypoint name, so the waypoint named
        // reload set above is shown.
        assertEquals("[Steve] §6The waypoint 'reload' is located at X: 1, Y: 2, Z: 3!\n", run("as Steve waypoint reload"));
    }
}
