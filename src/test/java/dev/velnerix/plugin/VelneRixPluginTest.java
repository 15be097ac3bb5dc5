/*
 * Drives the plug-in end to end: start loads it from target/classes into a temporary server
 * folder, and each test types command lines as the console or as player senders, then checks the
 * replies, config.yml and the export folder. Exports and uploads finish in the background, so
 * await polls reload, which is refused while an operation runs, and then reads the status. Results
 * are found through latest-export.txt, then checked in manifest.json and the gzipped terrain file.
 * Upload tests point the velnerix.website property at a local Website or at a socket that never
 * answers.
 */
package dev.velnerix.plugin;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.RemoteConsoleCommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Server;
import standin.Website;

/** Each job run as the stand-in server runs it, with the plug-in loaded from target/classes. */
class VelneRixPluginTest {
    /**
     * Fresh for each test; it is the server root, and data() resolves paths under its
     * plugins/VelneRix folder.
     */
    @TempDir Path folder;
    /**
     * One console for the whole test, so its message list keeps growing and run has to slice out
     * the new part.
     */
    private final Server.Console console = new Server.Console();
    /**
     * Replaced on each start(), so a second start reloads the plug-in over the same folder and
     * makes it read config.yml and latest-export.txt again.
     */
    private JavaPlugin plugin;

    private Path data(String path) { return folder.resolve("plugins/VelneRix").resolve(path); }

    /**
     * Server.load keeps an existing scheduler, so every load in the JVM shares one main thread,
     * while the worlds are created anew.
     */
    private void start() throws Exception { plugin = Server.load(Path.of("target/classes"), folder); }

    private String run(String line) throws Exception {
        // Messages already on the console are skipped: with 5 before and 7 after, only the last 2
        // are returned.
        int before = console.messages.size();
        // dispatch waits until the command has run on the main thread, so replies sent during the
        // command are present; later replies from background work are not.
        Server.dispatch(plugin, console, line);
        return String.join("\n", console.messages.subList(before, console.messages.size()));
    }

    /** Waits until no operation runs (reload is then accepted), and returns the status. */
    private String await() throws Exception {
        // At most 600 tries 100 ms apart, about 60 seconds; if reload is never accepted the loop
        // just ends and the status is still returned for the caller to assert on.
        for (int i = 0; i < 600 && !run("velnerix reload").contains("reloaded"); i++) Thread.sleep(100);
        return run("velnerix status");
    }

    /**
     * latest-export.txt holds a path relative to the plug-in's data folder.
     */
    private Path latest() throws Exception { return data(Files.readString(data("latest-export.txt"))); }

    private JsonObject manifest() throws Exception {
        return JsonParser.parseString(Files.readString(latest().resolve("manifest.json"))).getAsJsonObject();
    }

    private void export() throws Exception {
        // An area of 81 by 81 blocks around the origin, inside the generated chunks and on land.
        run("velnerix area world -40 -40 40 40");
        run("velnerix export Test Map");
        assertTrue(await().startsWith("VelneRix: Export complete"));
    }

    private Server.StandInPlayer admin(String world, double x, double z) {
        // The player stands at y 70 and holds only velnerix.admin; Bukkit.getWorld gives null for
        // an unknown world name.
        return new Server.StandInPlayer("Admin", new Location(Bukkit.getWorld(world), x, 70, z), "velnerix.admin");
    }

    @Test void startWritesTheConfigAndFindsTheLatestExport() throws Exception {
        start();
        assertTrue(Files.isDirectory(data("exports")));
        assertTrue(Files.readString(data("config.yml")).contains("chunks-per-tick: 1"));
        // A config holding only website, which the restarts below must drop again.
        Files.writeString(data("config.yml"), "website: https://elsewhere.example\n");
        Files.createDirectories(data("exports/e1"));
        Files.createDirectories(data("export"));
        Files.writeString(data("export/manifest.json"), "{}");
        // With a manifest at the server root, "../.." leads to an export that looks complete but
        // lies outside the data folder.
        Files.writeString(folder.resolve("manifest.json"), "{}");
        // Neither pointer is taken, one for leaving the data folder and one for lacking a
        // manifest, so status names data/export instead.
        for (String pointer : List.of("../..", "exports/e1")) {
            Files.writeString(data("latest-export.txt"), pointer);
            start();
            assertTrue(run("velnerix status").endsWith("Latest complete export: " + data("export")), pointer);
        }
        assertFalse(Files.readString(data("config.yml")).contains("website"));
        // latest-export.txt still holds exports/e1 from the loop; once that folder has a manifest,
        // the pointer is accepted.
        Files.writeString(data("exports/e1/manifest.json"), "{}");
        start();
        assertTrue(run("velnerix status").endsWith(data("exports/e1").toString()));
    }

    @Test void onlyConsolesAndAdministratorsMayRunIt() throws Exception {
        start();
        class Remote extends Server.Sender implements RemoteConsoleCommandSender {}
        // A remote console, an admin player, a guest player without permissions, and a bare Sender
        // that is neither console nor player.
        List<Server.Sender> senders = List.of(new Remote(), admin("world", 0, 0), new Server.StandInPlayer("Guest", null), new Server.Sender());
        for (Server.Sender sender : senders) Server.dispatch(plugin, sender, "velnerix website");
        // The bare Sender answers true to every hasPermission call yet is still refused, so only
        // the console kinds and players holding the permission get through.
        assertEquals(List.of(true, true, false, false), senders.stream().map(s -> s.messages.get(0).contains("website: https://terrain-hub.example")).toList());
        assertTrue(senders.get(2).messages.get(0).endsWith("VelneRix: administrator permission required."));
    }

    @Test void helpListsTheCommands() throws Exception {
        start();
        assertTrue(run("velnerix").startsWith("VelneRix commands:\n/velnerix website"));
        // A leading slash and an explicit help argument give the same text as the bare command.
        assertEquals(run("velnerix"), run("/velnerix help"));
    }

    @Test void websiteIsFixed() throws Exception {
        start();
        assertEquals("VelneRix website: https://terrain-hub.example", run("velnerix website"));
        assertTrue(run("velnerix website https://other.example").contains("is fixed"));
    }

    @Test void serverSavesTheAddressAndExportCarriesIt() throws Exception {
        start();
        // The address comes back lower-cased, and the following export writes it into the
        // manifest.
        assertEquals("Capture server address saved: play.example.com:25566. Export again to record it.", run("velnerix server Play.Example.COM:25566"));
        export();
        assertEquals("play.example.com:25566", manifest().get("serverAddress").getAsString());
    }

    @Test void serverRefusesMalformedAddresses() throws Exception {
        for (String bad : List.of("play example.com", "host:0", "host:65536", "host:port", "a..b", "-a.com", "300.1.1.1"))
            assertThrows(IllegalArgumentException.class, () -> ServerAddress.normalize(bad), bad);
        start();
        String config = Files.readString(data("config.yml"));
        assertTrue(run("velnerix server host:0").contains("hostname[:port]"));
        assertTrue(run("velnerix server").startsWith("VelneRix: Usage"));
        // Neither the refused address nor the usage error may touch config.yml.
        assertEquals(config, Files.readString(data("config.yml")));
    }

    @Test void linkSavesTheToken() throws Exception {
        start();
        assertEquals("VelneRix contributor token saved.", run("velnerix link abc123"));
        assertTrue(Files.readString(data("config.yml")).contains("token: abc123"));
        assertTrue(run("velnerix link").startsWith("VelneRix: Usage"));
    }

    @Test void areaRefusesBadBoundsAndReloadChangesTheCap() throws Exception {
        start();
        // An unknown world, the nether, zero width, maximum below minimum, a side wider than the
        // default cap, far-out coordinates with a small width, a non-number and a missing
        // argument; only the error prefix is checked.
        for (String bad : List.of("nowhere 0 0 16 16", "world_nether 0 0 16 16", "world 0 0 0 16", "world 0 16 16 15", "world 0 0 2049 16",
                "world 29999990 0 30000001 16", "world a 0 16 16", "world 0 0 16"))
            assertTrue(run("velnerix area " + bad).startsWith("VelneRix: "), bad);
        // The reply reports a cap of 16 blocks per side even though 4 is configured, and a
        // 17-block side is refused.
        Files.writeString(data("config.yml"), "max-area-size: 4\n");
        assertEquals("VelneRix configuration reloaded.", run("velnerix reload"));
        assertTrue(run("velnerix area world 0 0 17 16").contains("maximum 16 blocks per side"));
    }

    @Test void exportWritesTheTerrainAndTheManifest() throws Exception {
        start();
        export();
        assertTrue(run("velnerix status").endsWith("Latest complete export: " + latest()));
        JsonObject manifest = manifest(), asset = manifest.getAsJsonArray("assets").get(0).getAsJsonObject();
        assertEquals("{\"minX\":-40,\"minZ\":-40,\"maxX\":40,\"maxZ\":40}", manifest.get("bounds").toString());
        // The number of viewpoints matches the 24 panoramas the website later receives for a
        // contribution.
        assertEquals(24, manifest.getAsJsonArray("viewpoints").size());
        assertFalse(manifest.has("serverAddress"));
        Path terrain = latest().resolve("terrain.json.gz");
        // The manifest's sha256 is the lower-case hex digest of the gzipped file bytes, the same
        // value UploadClient puts in the asset URL.
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(terrain))), asset.get("sha256").getAsString());
        JsonObject read = JsonParser.parseReader(new InputStreamReader(new GZIPInputStream(Files.newInputStream(terrain)))).getAsJsonObject();
        // Blocks -40 to 40 span chunks -3 to 2 on each axis (-40 >> 4 = -3, 40 >> 4 = 2), so the
        // coverage lists 6 × 6 = 36 chunks.
        assertEquals(36, read.getAsJsonArray("coverage").size());
        // At x = z = -40 the world's surface is 64 + round(3·sin(-40/13) + 3·cos(-40/17)) = 64 +
        // round(-0.19 - 2.12) = 62, a grass block west of the ocean.
        assertTrue(read.get("blocks").toString().startsWith("[[-40,62,-40,\"minecraft:grass_block\",\"minecraft:plains\"]"));
    }

    @Test void exportWithoutAreaCoversASquareAroundThePlayer() throws Exception {
        start();
        // Both commands come from a player at 100.5, -30.2, so reload applies a 16-block cap and
        // the export centres on that player's block.
        Files.writeString(data("config.yml"), "max-area-size: 16\n");
        Server.dispatch(plugin, admin("world", 100.5, -30.2), "velnerix reload");
        Server.dispatch(plugin, admin("world", 100.5, -30.2), "velnerix export Around Me");
        await();
        // The block is 100, -31 (floor of -30.2); half of 16 on each side gives 92..108 and
        // -39..-23.
        assertEquals("{\"minX\":92,\"minZ\":-39,\"maxX\":108,\"maxZ\":-23}", manifest().get("bounds").toString());
    }

    @Test void exportRefusesWhatItCannotExport() throws Exception {
        start();
        Server.StandInPlayer inNether = admin("world_nether", 0, 0);
        Server.dispatch(plugin, inNether, "velnerix export Nether");
        // Player replies carry the "[to Admin]" prefix that StandInPlayer adds.
        assertEquals(List.of("[to Admin] VelneRix: Overworld only. Select it with /velnerix area."), inNether.messages);
        assertEquals("VelneRix: Map name must contain 3–80 characters.", run("velnerix export ab"));
        Files.writeString(data("config.yml"), "server-name: X\n");
        run("velnerix reload");
        assertTrue(run("velnerix export Test Map").contains("server-name in config.yml"));
        // With config.yml gone, reload leaves an empty configuration, which clears server-name.
        Files.delete(data("config.yml"));
        run("velnerix reload");
        // X 2000 is chunk 125, beyond the 64 chunks around the origin that the world reports as
        // generated.
        run("velnerix area world 2000 0 2100 100");
        run("velnerix export Far Away");
        assertTrue(await().contains("Export failed: No generated chunks"));
        // Every column from x = 512 on is ocean, so this area is all water.
        run("velnerix area world 600 0 700 100");
        run("velnerix export Open Sea");
        assertTrue(await().contains("Export failed: Need five safe"));
        // Started again and left running, so each command below meets an operation in progress;
        // reload is among them, which is what await relies on.
        run("velnerix export Open Sea");
        for (String busy : List.of("export Again", "area world 0 0 16 16", "server a.b", "link t", "reload", "upload"))
            assertTrue(run("velnerix " + busy).contains("An operation is running"), busy);
    }

    @Test void uploadAndContributeReachTheWebsite() throws Exception {
        Website website = new Website(0);
        System.setProperty("velnerix.website", "http://localhost:" + website.port());
        start();
        run("velnerix link " + website.token);
        export();
        assertTrue(run("velnerix upload").startsWith("VelneRix upload started"));
        assertTrue(await().startsWith("VelneRix: Upload complete"));
        String id = website.maps.keySet().iterator().next();
        // The upper-cased map id is still accepted.
        run("velnerix contribute " + id.toUpperCase());
        assertTrue(await().startsWith("VelneRix: Upload complete"));
        assertEquals(24, website.maps.get(id).getAsJsonArray("panoramas").size());
        website.stop();
    }

    @Test void uploadReportsRefusalsAndCancels() throws Exception {
        start();
        // The refusals come in order: no export yet, then an export but no token, then a map id
        // that is not a UUID.
        assertTrue(run("velnerix upload").contains("No completed export"));
        export();
        assertTrue(run("velnerix upload").contains("Create a token"));
        assertTrue(run("velnerix contribute not-a-map").contains("Invalid UUID"));
        Website website = new Website(0);
        System.setProperty("velnerix.website", "http://localhost:" + website.port());
        // The local website refuses this token with 401.
        run("velnerix link wrong");
        run("velnerix upload");
        assertTrue(await().contains("Upload failed: HTTP 401: Invalid dashboard token."));
        run("velnerix link " + website.token);
        // A random map id is unknown to the website, which answers 404.
        run("velnerix contribute " + UUID.randomUUID());
        assertTrue(await().contains("Upload failed: HTTP 404"));
        website.stop();
        // With the website stopped the connection fails, which UploadClient.send reports as
        // "Cannot reach".
        run("velnerix upload");
        assertTrue(await().contains("Upload failed: Cannot reach"));
        // The socket accepts the connection but never replies, so send keeps waiting in 100 ms
        // steps until cancel is seen.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("velnerix.website", "http://localhost:" + silent.getLocalPort());
            run("velnerix upload");
            assertTrue(run("velnerix cancel").contains("cancellation requested"));
            assertTrue(await().startsWith("VelneRix: Cancelled"));
        }
    }

    @Test void cancelStopsTheExportAndKeepsTheLastOne() throws Exception {
        start();
        assertEquals("VelneRix: no operation is running.", run("velnerix cancel"));
        export();
        Path last = latest();
        // Blocks -256..256 span chunks -16..16, 33 × 33 = 1089 chunks, still being exported when
        // status is read just after.
        run("velnerix area world -256 -256 256 256");
        run("velnerix export Big Map");
        assertTrue(run("velnerix status").contains("Exporting chunks"));
        assertTrue(run("velnerix cancel").contains("cancellation requested"));
        assertTrue(await().startsWith("VelneRix: Cancelled"));
        // A cancelled export leaves latest-export.txt pointing at the earlier one, and its own
        // folder gets no manifest.
        assertEquals(last, latest());
        try (var exports = Files.list(data("exports"))) {
            assertEquals(1, exports.filter(dir -> Files.exists(dir.resolve("manifest.json"))).count());
        }
    }

    @Test void stopEndsARunningExport() throws Exception {
        start();
        run("velnerix export Big Map");
        // Disables the plug-in directly from the test thread, not through a command.
        plugin.setEnabled(false);
        assertTrue(await().startsWith("VelneRix: Cancelled"));
    }
}
