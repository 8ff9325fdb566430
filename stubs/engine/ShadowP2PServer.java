/*
 * Fakes the engine calls on the host. StartP2pService opens an HttpServer whose single context
 * answers every path through resource, and GetResource uses the same resource method, so both give
 * the same bytes, with 404 or false for unknown routes. The channel set by StartP2pChannel drives
 * the readiness, status and playlist bodies; StopP2pService clears it along with the login flag.
 */
package engine;

import com.android.p2p.ByteArrayWrapper;
import com.android.p2p.P2PServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native P2P streaming engine (libraries common, jsoncpp, passor, policy_lib,
 * zippoStation), which can't be had here. Registered as a Robolectric shadow of P2PServer, it
 * serves the engine's local HTTP routes on a free 127.0.0.1 port: channel_list (the JSON file named
 * by the system property p2p.channelList), readiness, channel_status.json, playlist.m3u8 and
 * revert_sequence, and keeps offline downloads whose progress rises by 25 a call.
 */
@Implements(P2PServer.class)
public class ShadowP2PServer {
    private static HttpServer http = null;
    private static volatile String channel = "";
    private static volatile boolean loggedIn = false;
    private static final Map downloads = new ConcurrentHashMap();

    /**
     * Logs the engine out, as a real engine does when its session ends.
     */
    public static void logOut() {
        loggedIn = false;
    }

    private static File channelList() {
        return new File(System.getProperty("p2p.channelList", "stubs/channel_list.json"));
    }

    private static byte[] resource(String path) throws IOException {
        String body;
        switch (path.replaceFirst("^/", "")) {
        case "channel_list":
            return Files.readAllBytes(channelList().toPath());
        case "readiness":
            body = channel.isEmpty() ? "0" : "1";
            break;
        case "channel_status.json":
            body = new JSONObject(Map.of("channel", channel)).toString();
            break;
        case "playlist.m3u8":
            body = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\n"
                    + channel + "/0.ts\n";
            break;
        case "revert_sequence":
            body = "";
            break;
        default:
            return null;
        }
        return body.getBytes(StandardCharsets.UTF_8);
    }

    @Implementation
    protected String StartP2pService(String baseDir, int defaultDownloadBitrate,
            int offlineVideoQuality, String socketFilePath, boolean useUpnp) {
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            http.createContext("/", exchange -> {
                byte[] body = null;
                try {
                    body = resource(exchange.getRequestURI().getPath());
                } catch (IOException e) {
                    body = null;
                }
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (body != null) {
                        out.write(body);
                    }
                }
            });
            http.start();
            loggedIn = true;
            return "";
        } catch (IOException e) {
            return e.toString();
        }
    }

    @Implementation
    protected String StopP2pService() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
        loggedIn = false;
        channel = "";
        return "";
    }

    @Implementation
    protected boolean IsP2pLoggedIn() {
        return loggedIn;
    }

    @Implementation
    protected boolean IsChannelListComplete() {
        return channelList().exists();
    }

    @Implementation
    protected String StartP2pChannel(String channelId, boolean preCache) {
        channel = channelId;
        return "";
    }

    @Implementation
    protected String StopP2pChannel() {
        channel = "";
        return "";
    }

    @Implementation
    protected String TestUPNP() {
        return "no UPnP gateway found";
    }

    @Implementation
    protected int GetHlsServerPort() {
        return http.getAddress().getPort();
    }

    @Implementation
    protected boolean GetResource(String requestPath, ByteArrayWrapper responseData) {
        try {
            byte[] body = resource(requestPath);
            responseData.setData(body);
            return body != null;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Accepts an id of the channel list that is not a live channel.
     */
    @Implementation
    protected boolean DownloadVodOffline(String channelId) {
        try {
            JSONArray list = new JSONArray(new String(resource("channel_list"), StandardCharsets.UTF_8));
            for (int i = 0; i < list.length(); i++) {
                String id = list.getJSONObject(i).optString("id");
                if (id.equals(channelId) && !id.toUpperCase(Locale.ROOT).startsWith("NTD:")) {
                    downloads.put(channelId, 0.0);
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Implementation
    protected double GetDownloadProgress(String downloadChannelId) {
        Double progress = (Double) downloads.get(downloadChannelId);
        if (progress == null) {
            return -1;
        }
        // Example: after DownloadVodOffline, the first four calls return 25, 50, 75 and 100, and
        // later calls stay at 100. Only from then on does ExportVodVideo write the file.
        progress = Math.min(100.0, progress + 25);
        downloads.put(downloadChannelId, progress);
        return progress;
    }

    @Implementation
    protected boolean CancelDownload(String channelId) {
        downloads.remove(channelId);
        return true;
    }

    @Implementation
    protected boolean ExportVodVideo(String channelId, String filePath) {
        Double progress = (Double) downloads.get(channelId);
        if (progress == null || progress < 100) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(filePath)) {
            out.write(("video of " + channelId + "\n").getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
