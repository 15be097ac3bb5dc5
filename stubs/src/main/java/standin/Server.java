// Stand-in for the Minecraft server, the host's part only: it creates the worlds, loads the
// plug-in jar named by its argument as the server would (plugin.yml, main class, data folder under
// plugins/), enables it, and hands console lines to its command on the main thread. `stop`
// disables the plug-in and exits.
package standin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class Server {
    private Server() {}

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%6$s%n");
        JavaPlugin plugin = load(Path.of(args[0]), Path.of(""));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        Console console = new Console();
        for (String line; (line = input.readLine()) != null && !line.trim().equals("stop"); ) {
            if (!line.isBlank()) dispatch(plugin, console, line);
        }
        onMainThread(() -> plugin.setEnabled(false));
        System.exit(0);
    }

    /** Loads and enables the plug-in of a jar or class folder, its data under folder/plugins. */
    @SuppressWarnings("unchecked")
    public static JavaPlugin load(Path jar, Path folder) throws Exception {
        Bukkit.setServer(List.of(new World("world", World.Environment.NORMAL), new World("world_nether", World.Environment.NETHER)),
                Bukkit.getScheduler() != null ? Bukkit.getScheduler() : new BukkitScheduler());
        ClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, Server.class.getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
        String command = ((Map<String, Object>) description.get("commands")).keySet().iterator().next();
        plugin.init(name, folder.resolve("plugins").resolve(name).toFile(), new PluginCommand(command));
        onMainThread(() -> plugin.setEnabled(true));
        return plugin;
    }

    /** Runs a command line (a leading `/` allowed) on the main thread and waits for it. */
    public static void dispatch(JavaPlugin plugin, CommandSender sender, String line) throws Exception {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        PluginCommand command = plugin.getCommand(words[0].toLowerCase());
        if (command == null) sender.sendMessage("Unknown command. Type \"velnerix help\" or \"stop\".");
        else onMainThread(() -> command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length)));
    }

    private static void onMainThread(Runnable task) throws Exception {
        FutureTask<Void> future = new FutureTask<>(task, null);
        Bukkit.getScheduler().runTask(null, future);
        future.get();
    }

    /** A sender that prints what it is sent, and keeps it for tests. */
    public static class Sender implements CommandSender {
        public final List<String> messages = new CopyOnWriteArrayList<>();

        @Override public void sendMessage(String message) {
            messages.add(message);
            System.out.println(message);
        }

        @Override public boolean hasPermission(String permission) { return true; }
    }

    /** The server console. */
    public static final class Console extends Sender implements ConsoleCommandSender {}

    /** A player with a name, a location and permissions. */
    public static final class StandInPlayer extends Sender implements Player {
        private final String name;
        private final Location location;
        private final Set<String> permissions;

        public StandInPlayer(String name, Location location, String... permissions) {
            this.name = name;
            this.location = location;
            this.permissions = Set.of(permissions);
        }

        @Override public void sendMessage(String message) { super.sendMessage("[to " + name + "] " + message); }
        @Override public boolean hasPermission(String permission) { return permissions.contains(permission); }
        @Override public Location getLocation() { return location; }
    }
}
