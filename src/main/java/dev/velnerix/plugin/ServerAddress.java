package dev.velnerix.plugin;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The capture server address that `/velnerix server` saves and the export manifest records.
 */
final class ServerAddress {
    // Dot-separated labels of letters, digits and inner hyphens; an all-numeric host must be IPv4.
    private static final Pattern HOST=Pattern.compile("[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?)*");
    private static final Pattern IPV4=Pattern.compile("((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)");
    private ServerAddress(){}
    /**
     * Returns null for a blank address, else the trimmed, lower-cased `hostname[:port]`.
     */
    static String normalize(String address){
        if(address==null||address.isBlank())return null;
        String value=address.trim().toLowerCase(Locale.ROOT);int colon=value.indexOf(':');String host=colon<0?value:value.substring(0,colon),port=colon<0?"":value.substring(colon+1);
        if(!(host.matches("[0-9.]+")?IPV4:HOST).matcher(host).matches()||colon>=0&&(!port.matches("\\d{1,5}")||Integer.parseInt(port)<1||Integer.parseInt(port)>65535))throw new IllegalArgumentException("Server address must be hostname[:port], for example play.example.com:25565 (port 1–65535).");
        return value;
    }
}
