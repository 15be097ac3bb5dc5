package dev.velnerix.plugin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Sends a completed export to the VelneRix website: each asset, then the manifest.
 */
final class UploadClient {
    // The system property `velnerix.website` points runs and tests at another address.
    private final String website=System.getProperty("velnerix.website","https://terrain-hub.example");
    private final HttpClient http=HttpClient.newHttpClient();
    private final String token;
    UploadClient(String token){this.token=token;}
    /**
     * Uploads as a new private map when `targetMap` is null, else as panoramas for that map.
     */
    void upload(Path directory,String targetMap,Consumer<String>progress,BooleanSupplier cancelled)throws Exception{
        String manifest=Files.readString(directory.resolve("manifest.json"));
        for(JsonElement element:JsonParser.parseString(manifest).getAsJsonObject().getAsJsonArray("assets")){
            JsonObject asset=element.getAsJsonObject();String name=asset.get("path").getAsString();Path file=directory.resolve(name);long size=Files.size(file);
            // The file is streamed; every read reports how much of it has been sent.
            try(InputStream in=new FilterInputStream(Files.newInputStream(file)){long sent;@Override public int read(byte[]b,int off,int len)throws IOException{int n=super.read(b,off,len);if(n>0){sent+=n;progress.accept("Uploading "+name+": "+sent*100/Math.max(1,size)+"%");}return n;}}){
                send(HttpRequest.newBuilder(URI.create(website+"/api/assets/"+asset.get("sha256").getAsString())).PUT(HttpRequest.BodyPublishers.ofInputStream(()->in)),cancelled);
            }
        }
        progress.accept("Uploading manifest.json");
        send(HttpRequest.newBuilder(URI.create(website+"/api/maps"+(targetMap==null?"":"/"+targetMap+"/panoramas"))).header("Content-Type","application/json").POST(HttpRequest.BodyPublishers.ofString(manifest)),cancelled);
    }
    /**
     * Waits for the answer, checking `cancelled` every 100 ms. A connection failure or an answer
     * outside 2xx is an error.
     */
    private void send(HttpRequest.Builder request,BooleanSupplier cancelled)throws Exception{
        CompletableFuture<HttpResponse<String>>future=http.sendAsync(request.header("Authorization","Bearer "+token).build(),HttpResponse.BodyHandlers.ofString());HttpResponse<String>response=null;
        while(response==null){if(cancelled.getAsBoolean()){future.cancel(true);throw new IOException("Cancelled");}try{response=future.get(100,TimeUnit.MILLISECONDS);}catch(TimeoutException ex){continue;}catch(ExecutionException ex){throw new IOException("Cannot reach "+website+" ("+ex.getCause()+")",ex.getCause());}}
        if(response.statusCode()/100!=2)throw new IOException("HTTP "+response.statusCode()+": "+response.body());
    }
}
