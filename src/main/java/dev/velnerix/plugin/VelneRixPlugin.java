/*
 * Exports the surface terrain of a rectangular Overworld area to a gzip JSON file with a manifest,
 * and uploads the latest completed export. The command handler checks the sender and dispatches
 * subcommands. An export runs a repeating main-thread task that snapshots chunks into a bounded
 * queue, and an async encoder drains the queue, writes block entries, picks viewpoints and writes
 * manifest.json last. Both threads share the busy flag checked by requireIdle, the cancelled flag
 * they poll, the volatile status shown by /velnerix status, and latest, which latest-export.txt
 * persists and onEnable restores.
 */
package dev.velnerix.plugin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedWriter;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.zip.GZIPOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.RemoteConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public final class VelneRixPlugin extends JavaPlugin {
    /**
     * Stays null until the area command succeeds; while it is null, export ignores the bounds
     * below and uses a square around the player or spawn.
     */
    private World selectedWorld;
    /**
     * Max bounds are exclusive: encode skips columns with wx >= maxX or wz >= maxZ, and the area
     * command requires maxX > minX and maxZ > minZ.
     */
    private int minX=-256,minZ=-256,maxX=256,maxZ=256;
    /**
     * Set by the cancel command and onDisable and reset to false when an export or upload starts,
     * so a cancel issued while idle does not stop the next operation.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private volatile String status = "Idle — /velnerix export <map name> to begin";
    /**
     * Set on the main thread before the async task is scheduled and cleared in that task's finally
     * block, so requireIdle refuses new work until the task ends.
     */
    private volatile boolean busy;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Points at the directory of the last export whose manifest.json was written; upload reads it,
     * and a finished export's async task replaces it.
     */
    private volatile Path latest;
    @Override public void onEnable() {
        saveDefaultConfig();
        // Any stored "website" entry is removed and the file rewritten; nothing below reads that
        // key.
        if (getConfig().isSet("website")) { getConfig().set("website", null); saveConfig(); }
        Objects.requireNonNull(getCommand("velnerix")).setExecutor(this);
        try {
            Files.createDirectories(getDataFolder().toPath().resolve("exports"));
            Path root = getDataFolder().toPath().toAbsolutePath().normalize();
            Path pointer = root.resolve("latest-export.txt");
            if (Files.exists(pointer)) {
                // The pointer holds a path relative to the data folder; after normalize, the
                // startsWith check rejects values such as "../x" that resolve outside it, and a
                // directory without manifest.json is ignored.
                Path candidate = root.resolve(Files.readString(pointer).trim()).normalize();
                if (candidate.startsWith(root) && Files.isRegularFile(candidate.resolve("manifest.json"))) latest = candidate;
            }
            Path legacy = root.resolve("export");
            // With no valid pointer, an older "export" directory that has a manifest is used
            // instead.
            if (latest == null && Files.isRegularFile(legacy.resolve("manifest.json"))) latest = legacy;
        } catch (IOException ex) { getLogger().log(Level.WARNING, "Cannot prepare export folder", ex); }
        getLogger().info("VelneRix ready. /velnerix help — exports: "+getDataFolder().toPath().resolve("exports").toAbsolutePath());
    }
    /**
     * The encoder and the chunk task both poll this flag, so disabling stops them at their next
     * check.
     */
    @Override public void onDisable(){ cancelled.set(true); }

    /**
     * Always returns true, so Bukkit never prints the command's usage text; errors reach the
     * sender through the catch below.
     */
    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and remote console are always allowed. Players need velnerix.admin, and every
        // other sender is refused.
        if (!(sender instanceof ConsoleCommandSender) && !(sender instanceof RemoteConsoleCommandSender)
                && (!(sender instanceof Player) || !sender.hasPermission("velnerix.admin"))) {
            sender.sendMessage("VelneRix: administrator permission required.");
            return true;
        }
        // Any exception thrown by a subcommand, including NumberFormatException from parseInt, is
        // caught here and only its message is sent to the sender.
        try {
            if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
                sender.sendMessage(new String[]{
                    "VelneRix commands:",
                    "/velnerix website — show the built-in VelneRix service",
                    "/velnerix server <hostname[:port]> — capture server address",
                    "/velnerix link <dashboard token>",
                    "/velnerix area <world> <minX> <minZ> <maxX> <maxZ>",
                    "/velnerix export <map name> — saves a local export",
                    "/velnerix upload — uploads the latest completed export",
                    "/velnerix contribute <map ID> — add panoramas (24 owner, 12 guests)",
                    "/velnerix status | cancel | reload"});
                return true;
            }
            // Locale.ROOT keeps the lowercasing of subcommand names independent of the server
            // locale.
            switch (args[0].toLowerCase(Locale.ROOT)) {
                case "area" -> {
                    requireIdle();
                    if (args.length != 6) throw new IllegalArgumentException("Usage: /velnerix area <world> <minX> <minZ> <maxX> <maxZ>");
                    World world = Bukkit.getWorld(args[1]);
                    if (world == null || world.getEnvironment() != World.Environment.NORMAL) throw new IllegalArgumentException("Select a loaded Overworld.");
                    int ax=Integer.parseInt(args[2]),az=Integer.parseInt(args[3]),bx=Integer.parseInt(args[4]),bz=Integer.parseInt(args[5]);
                    // The side cap is max-area-size clamped to 16..2048; with the default 2048 an
                    // area of 0,0 to 2049,10 is rejected.
                    int cap=Math.max(16,Math.min(2048,getConfig().getInt("max-area-size",2048)));
                    // The long casts keep the side-length subtraction from overflowing int, e.g.
                    // bx=2000000000 and ax=-2000000000; each corner must also lie within
                    // 30,000,000 of the origin.
                    if (bx<=ax || bz<=az || (long)bx-ax>cap || (long)bz-az>cap || Math.abs((long)ax)>30000000L || Math.abs((long)az)>30000000L || Math.abs((long)bx)>30000000L || Math.abs((long)bz)>30000000L) throw new IllegalArgumentException("Invalid bounds; maximum "+cap+" blocks per side, within the world border.");
                    selectedWorld=world; minX=ax; minZ=az; maxX=bx; maxZ=bz;
                    sender.sendMessage("VelneRix area selected: "+world.getName()+" "+ax+","+az+" to "+bx+","+bz);
                }
                case "status" -> { sender.sendMessage("VelneRix: "+status); if(latest!=null) sender.sendMessage("Latest complete export: "+latest.toAbsolutePath()); }
                // The flag is set even when idle; the message only reflects whether an operation
                // is running.
                case "cancel" -> { cancelled.set(true); sender.sendMessage(busy ? "VelneRix cancellation requested. Completed exports are kept." : "VelneRix: no operation is running."); }
                case "reload" -> { requireIdle(); reloadConfig(); sender.sendMessage("VelneRix configuration reloaded."); }
                case "website" -> {
                    // Any extra argument is rejected, because the address is fixed in code.
                    if (args.length != 1) throw new IllegalArgumentException("The VelneRix website is fixed to https://terrain-hub.example. No URL configuration is needed.");
                    sender.sendMessage("VelneRix website: https://terrain-hub.example");
                }
                case "server" -> {
                    requireIdle();
                    if (args.length != 2) throw new IllegalArgumentException("Usage: /velnerix server <hostname[:port]>");
                    String address = ServerAddress.normalize(args[1]);
                    getConfig().set("server-address", address); saveConfig();
                    sender.sendMessage("Capture server address saved: " + address + ". Export again to record it.");
                }
                // The token is stored in config.yml and read again by upload on every call.
                case "link" -> { requireIdle(); if(args.length!=2 || args[1].isBlank()) throw new IllegalArgumentException("Usage: /velnerix link <dashboard token>"); getConfig().set("token", args[1]); saveConfig(); sender.sendMessage("VelneRix contributor token saved."); }
                // Arguments after "export" are joined with single spaces into the map name;
                // "Overworld Explorer" is used when none are given.
                case "export" -> export(sender, args.length>1 ? String.join(" ", Arrays.copyOfRange(args,1,args.length)) : "Overworld Explorer");
                case "upload" -> upload(sender, null);
                // UUID.fromString rejects a malformed ID with IllegalArgumentException, and
                // toString passes on the canonical lowercase form.
                case "contribute" -> { if(args.length!=2) throw new IllegalArgumentException("Usage: /velnerix contribute <map ID>"); upload(sender, UUID.fromString(args[1]).toString()); }
                default -> throw new IllegalArgumentException("Unknown command. Use /velnerix help.");
            }
        } catch (Exception ex) { sender.sendMessage("VelneRix: "+ex.getMessage()); }
        return true;
    }
    /**
     * Guards every command that changes configuration or starts work; status, cancel and help skip
     * it.
     */
    private void requireIdle(){ if(busy) throw new IllegalArgumentException("An operation is running. Use /velnerix status or /velnerix cancel.");}
    /**
     * Updates status and logs the message from any thread; non-console senders also get a chat
     * message, scheduled back onto the main thread and only while the plugin is enabled.
     */
    private void report(CommandSender sender,String message){status=message;getLogger().info(message);if(!(sender instanceof ConsoleCommandSender)&&isEnabled())Bukkit.getScheduler().runTask(this,()->sender.sendMessage("VelneRix: "+message));}
    /**
     * When cancellation was requested, the error is reported as a cancellation and the stack trace
     * is not logged.
     */
    private void fail(CommandSender sender,String phase,Exception ex){report(sender,cancelled.get()?"Cancelled. Completed exports are kept.":phase+" failed: "+ex.getMessage());if(!cancelled.get())getLogger().log(Level.WARNING,phase+" failure",ex);}
    /**
     * A null targetMap uploads the latest export as the sender's own map; otherwise the map ID
     * string is passed to the client.
     */
    private void upload(CommandSender sender,String targetMap) throws Exception {
        requireIdle();
        // A directory counts as complete only if manifest.json exists, since encode writes that
        // file last.
        if(latest==null||!Files.isRegularFile(latest.resolve("manifest.json"))) throw new IOException("No completed export. Run /velnerix export My World, wait for 'Export complete', then /velnerix upload. Files: "+getDataFolder().toPath().resolve("exports").toAbsolutePath());
        String website = "https://terrain-hub.example";
        String token=getConfig().getString("token"); if(token==null||token.isBlank()) throw new IOException("Create a token in the website dashboard, then /velnerix link <token>."); UploadClient client=new UploadClient(token);
        // The directory is captured before the async task starts, so an export finishing meanwhile
        // cannot change which one is uploaded.
        Path directory=latest; busy=true; cancelled.set(false); status="Uploading "+directory.getFileName();
        // The client gets a progress callback that overwrites status and a cancellation check
        // backed by the shared flag; busy is cleared in finally even on failure.
        Bukkit.getScheduler().runTaskAsynchronously(this,()->{try{client.upload(directory,targetMap,message->status=message,cancelled::get);report(sender,"Upload complete. Open "+website+"/dashboard to preview and submit "+(targetMap==null?"the private map for moderator review.":"the panoramas to the map owner."));}catch(Exception ex){fail(sender,"Upload",ex);}finally{busy=false;}});
        sender.sendMessage("VelneRix upload started. /velnerix status shows progress; retry /velnerix upload after a connection failure.");
    }
    /**
     * Carries chunk coordinates and a snapshot of the chunk from the main-thread task to the async
     * encoder.
     */
    private record Captured(int cx,int cz,ChunkSnapshot snapshot){}
    private record Area(int minX,int minZ,int maxX,int maxZ){}
    private void export(CommandSender sender,String name)throws IOException{
        // The map name must be 3–80 characters and server-name 2–80; the server address is
        // normalized before any work starts.
        requireIdle(); if(name.length()<3||name.length()>80)throw new IllegalArgumentException("Map name must contain 3–80 characters."); String serverAddress=ServerAddress.normalize(getConfig().getString("server-address","")); String serverName=getConfig().getString("server-name","My Minecraft server"); if(serverName.length()<2||serverName.length()>80)throw new IllegalArgumentException("server-name in config.yml must contain 2–80 characters.");
        // The world is the selected area's world, else the player's world, else the first
        // Overworld; orElseThrow fails if no Overworld is loaded.
        World world=selectedWorld!=null?selectedWorld:(sender instanceof Player player?player.getWorld():Bukkit.getWorlds().stream().filter(w->w.getEnvironment()==World.Environment.NORMAL).findFirst().orElseThrow());
        if(world.getEnvironment()!=World.Environment.NORMAL)throw new IllegalArgumentException("Overworld only. Select it with /velnerix area.");
        // Without `/velnerix area`, the area is a square around the player or the spawn. Half a
        // side is max-area-size/2 clamped to 8..256; with the default 2048 it is 256, a 512-block
        // square.
        Location center=sender instanceof Player player?player.getLocation():world.getSpawnLocation();int half=Math.max(8,Math.min(256,getConfig().getInt("max-area-size",2048)/2));Area area=selectedWorld==null?new Area(center.getBlockX()-half,center.getBlockZ()-half,center.getBlockX()+half,center.getBlockZ()+half):new Area(minX,minZ,maxX,maxZ);
        // Each export gets a new directory named by the current time in milliseconds, so earlier
        // exports are not overwritten.
        Path out=getDataFolder().toPath().resolve("exports").resolve("export-"+System.currentTimeMillis());Files.createDirectories(out);
        // viewpoints is clamped to 5..24 and chunks-per-tick to 1..4.
        int lower=world.getMinHeight();int upper=world.getMaxHeight();int desired=Math.min(24,Math.max(5,getConfig().getInt("viewpoints",24)));int batch=Math.max(1,Math.min(4,getConfig().getInt("chunks-per-tick",1)));
        // The queue holds at most four snapshots, which bounds memory while the encoder lags; done
        // tells the encoder no more chunks will come, and failure carries an error from either
        // side.
        ArrayBlockingQueue<Captured> queue=new ArrayBlockingQueue<>(4);AtomicBoolean done=new AtomicBoolean();AtomicReference<Exception> failure=new AtomicReference<>();busy=true;cancelled.set(false);status="Export started: "+out.toAbsolutePath();sender.sendMessage("VelneRix: "+status);
        // After encode, the pointer is written to a temp file and moved into place, leaving the
        // old pointer intact if writing fails; it stores a path relative to the data folder, as
        // onEnable expects. The finally block sets done so the chunk task stops on its next tick.
        Bukkit.getScheduler().runTaskAsynchronously(this,()->{try{encode(queue,done,failure,out,name,serverName,serverAddress,area,lower,upper,desired);Path pointer=getDataFolder().toPath().resolve("latest-export.txt.tmp");Files.writeString(pointer,getDataFolder().toPath().relativize(out).toString());Files.move(pointer,getDataFolder().toPath().resolve("latest-export.txt"),StandardCopyOption.REPLACE_EXISTING);latest=out;report(sender,"Export complete: "+out.toAbsolutePath()+". Run /velnerix upload.");}catch(Exception ex){failure.set(ex);fail(sender,"Export",ex);}finally{done.set(true);busy=false;}});
        // Snapshots chunks on the main thread and hands them to the async encoder through the queue.
        new BukkitRunnable(){int cx=Math.floorDiv(area.minX,16),cz=Math.floorDiv(area.minZ,16),scanned,total=(Math.floorDiv(area.maxX-1,16)-Math.floorDiv(area.minX,16)+1)*(Math.floorDiv(area.maxZ-1,16)-Math.floorDiv(area.minZ,16)+1),firstX=cx,lastX=Math.floorDiv(area.maxX-1,16),lastZ=Math.floorDiv(area.maxZ-1,16);
            // Each tick captures up to batch chunks while the queue has room, so a slow encoder
            // throttles scanning. Ungenerated chunks are skipped but still counted, loadChunk
            // never generates, and only chunks this task loaded are requested for unload. The scan
            // goes along x, then z; for the default area -256..256, chunks -16..15 on each axis
            // give total 32×32 = 1024.
            @Override public void run(){try{if(cancelled.get()||failure.get()!=null||done.get()){done.set(true);cancel();return;}for(int n=0;n<batch&&cz<=lastZ&&queue.remainingCapacity()>0;n++){if(world.isChunkGenerated(cx,cz)){boolean wasLoaded=world.isChunkLoaded(cx,cz);if(world.loadChunk(cx,cz,false)){try{queue.add(new Captured(cx,cz,world.getChunkAt(cx,cz).getChunkSnapshot(true,true,false)));}finally{if(!wasLoaded)world.unloadChunkRequest(cx,cz);}}}scanned++;if(++cx>lastX){cx=firstX;cz++;}}status="Exporting chunks "+scanned+"/"+total+" — "+out.getFileName();if(cz>lastZ){done.set(true);cancel();}}catch(Exception ex){failure.set(ex);done.set(true);cancel();}}}.runTaskTimer(this,1L,1L);
    }
    /**
     * Consumes snapshots until the producer is done and the queue is empty; the 250 ms poll
     * timeout lets cancellation and failures be noticed while the queue is empty.
     */
    private void encode(BlockingQueue<Captured>queue,AtomicBoolean done,AtomicReference<Exception>failure,Path out,String name,String serverName,String serverAddress,Area area,int lower,int upper,int desired)throws Exception{
        JsonObject bounds=new JsonObject();bounds.addProperty("minX",area.minX);bounds.addProperty("minZ",area.minZ);bounds.addProperty("maxX",area.maxX);bounds.addProperty("maxZ",area.maxZ);JsonArray coverage=new JsonArray();JsonArray points=new JsonArray();List<int[]>candidates=new ArrayList<>();long blocks=0;Path terrain=out.resolve("terrain.json.gz");
        // The writer chain is JsonWriter, buffer, UTF-8 writer, LimitedStream, gzip, file;
        // LimitedStream sits before gzip, so it counts uncompressed bytes. The file holds bounds,
        // a blocks array of [x, y, z, block data, biome key] entries, and a coverage array of [cx,
        // cz] pairs.
        try(JsonWriter writer=new JsonWriter(new BufferedWriter(new OutputStreamWriter(new LimitedStream(new GZIPOutputStream(Files.newOutputStream(terrain))),StandardCharsets.UTF_8)))){writer.beginObject().name("bounds");gson.toJson(bounds,writer);writer.name("blocks").beginArray();
            while(!done.get()||!queue.isEmpty()){if(cancelled.get())throw new IOException("Cancelled");if(failure.get()!=null)throw failure.get();Captured c=queue.poll(250,TimeUnit.MILLISECONDS);if(c==null)continue;JsonArray cv=new JsonArray();cv.add(c.cx);cv.add(c.cz);coverage.add(cv);
                // Only columns inside the area are written, and only from 24 blocks below the
                // highest block up to it, with top clamped to lower..upper-1. Occluding blocks on
                // chunk edges are always written because their neighbours lie in other snapshots;
                // past 5,000,000 written blocks the export fails.
                for(int z=0;z<16;z++)for(int x=0;x<16;x++){int wx=c.cx*16+x,wz=c.cz*16+z;if(wx<area.minX||wx>=area.maxX||wz<area.minZ||wz>=area.maxZ)continue;int top=Math.min(upper-1,Math.max(lower,c.snapshot.getHighestBlockYAt(x,z)));
                    // Skip opaque blocks that are enclosed by opaque neighbours on all six sides.
                    for(int y=Math.max(lower,top-24);y<=top;y++){Material type=c.snapshot.getBlockType(x,y,z);if(type.isAir())continue;if(type.isOccluding()&&x>0&&x<15&&z>0&&z<15&&y>lower&&y+1<upper&&c.snapshot.getBlockType(x-1,y,z).isOccluding()&&c.snapshot.getBlockType(x+1,y,z).isOccluding()&&c.snapshot.getBlockType(x,y,z-1).isOccluding()&&c.snapshot.getBlockType(x,y,z+1).isOccluding()&&c.snapshot.getBlockType(x,y-1,z).isOccluding()&&c.snapshot.getBlockType(x,y+1,z).isOccluding())continue;if(++blocks>5_000_000)throw new IOException("Export exceeds the 5-million-block renderer limit. Select a smaller area.");writer.beginArray().value(wx).value(y).value(wz).value(c.snapshot.getBlockData(x,y,z).getAsString()).value(c.snapshot.getBiome(x,y,z).getKey().toString()).endArray();}
                    // Viewpoint candidates are tested only where x and z are each 2, 6, 10 or 14,
                    // at most 16 per chunk. The scan descends from top to the first non-air block,
                    // which must be occluding and not leaves with two air blocks above, and the
                    // stored y is the first air block.
                    if(x%4==2&&z%4==2){int y=top;while(y>lower&&c.snapshot.getBlockType(x,y,z).isAir())y--;Material ground=c.snapshot.getBlockType(x,y,z);if(y+2<upper&&ground.isOccluding()&&!ground.name().contains("LEAVES")&&c.snapshot.getBlockType(x,y+1,z).isAir()&&c.snapshot.getBlockType(x,y+2,z).isAir())candidates.add(new int[]{wx,y+1,wz});}
                }
            }
            // Failure and cancellation are checked again after the loop, so an incomplete block
            // list is never closed as a complete document.
            if(failure.get()!=null)throw failure.get();if(cancelled.get())throw new IOException("Cancelled");writer.endArray().name("coverage");gson.toJson(coverage,writer);writer.endObject();
        }
        // Coverage stays empty when every chunk in the area was ungenerated.
        if(coverage.isEmpty())throw new IOException("No generated chunks here. Select an explored area with /velnerix area.");
        // At least five candidates are required, matching the lower clamp of viewpoints.
        if(candidates.size()<5)throw new IOException("Need five safe, open surface positions. Select a larger land area (not ocean or treetops).");
        // The shuffle randomizes the pick; e.g. 1024 full chunks give up to 16384 candidates, from
        // which the first desired (at most 24) are kept.
        Collections.shuffle(candidates);List<int[]>chosen=candidates.subList(0,Math.min(desired,candidates.size()));
        // Ids run p0, p1, …; x and z are shifted by 0.5 to the block centre and y by 1.62 above
        // the stored position.
        for(int i=0;i<chosen.size();i++){int[]p=chosen.get(i);JsonObject point=new JsonObject();point.addProperty("id","p"+i);point.addProperty("x",p[0]+.5);point.addProperty("y",p[1]+1.62);point.addProperty("z",p[2]+.5);points.add(point);}
        // The compressed file must be at most 50 MiB. The version string is trimmed, e.g.
        // "1.20.4-R0.1-SNAPSHOT" becomes "1.20.4", serverAddress is written only when non-null,
        // and the SHA-256 is computed over the compressed file. manifest.json is written through a
        // temp file and a move, so it appears only once it is fully written.
        if(Files.size(terrain)>50*1024*1024)throw new IOException("Compressed export exceeds 50 MiB. Select a smaller area.");JsonObject manifest=new JsonObject();manifest.addProperty("format","velnerix-dataset/v1");manifest.addProperty("minecraftVersion",Bukkit.getBukkitVersion().split("[-+]",2)[0].replaceFirst("[.]build[.].*$",""));manifest.addProperty("dimension","minecraft:overworld");manifest.addProperty("source","plugin");manifest.addProperty("name",name);manifest.addProperty("description","Vanilla surface terrain exported from "+serverName);manifest.addProperty("serverName",serverName);if(serverAddress!=null)manifest.addProperty("serverAddress",serverAddress);manifest.addProperty("north","-z");manifest.add("bounds",bounds);manifest.add("viewpoints",points);JsonArray assets=new JsonArray();JsonObject asset=new JsonObject();asset.addProperty("path","terrain.json.gz");asset.addProperty("bytes",Files.size(terrain));MessageDigest digest=MessageDigest.getInstance("SHA-256");try(InputStream input=Files.newInputStream(terrain)){byte[]buffer=new byte[65536];int read;while((read=input.read(buffer))!=-1)digest.update(buffer,0,read);}asset.addProperty("sha256",HexFormat.of().formatHex(digest.digest()));assets.add(asset);manifest.add("assets",assets);if(cancelled.get())throw new IOException("Cancelled");Files.writeString(out.resolve("manifest.json.tmp"),gson.toJson(manifest));Files.move(out.resolve("manifest.json.tmp"),out.resolve("manifest.json"),StandardCopyOption.REPLACE_EXISTING);
    }
    // Caps the uncompressed terrain size written through the gzip stream.
    private static final class LimitedStream extends FilterOutputStream{private long bytes;LimitedStream(OutputStream out){super(out);}@Override public void write(int b)throws IOException{limit(1);out.write(b);}@Override public void write(byte[]b,int off,int len)throws IOException{limit(len);out.write(b,off,len);}private void limit(int n)throws IOException{bytes+=n;if(bytes>240L*1024*1024)throw new IOException("Terrain exceeds the renderer's uncompressed size limit. Select a smaller area.");}}
}
