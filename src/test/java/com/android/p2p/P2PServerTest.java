/*
 * Robolectric tests that create P2PService, wait for the shared server to load the sample list,
 * and then drive each feature through the server's own methods. Because the server and database
 * are singletons, setUp resets the tables and reparses the sample, and tearDown drops the listener
 * and stops any channel. Much of the work runs on server threads, so most checks go through await
 * instead of asserting at once.
 */
package com.android.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;

import com.media.android.p2p.Category;
import com.media.android.p2p.ChannelSchedule;
import com.media.android.p2p.Database;
import com.media.android.p2p.Download;
import com.media.android.p2p.LiveChannel;
import com.media.android.p2p.ScheduleRecord;
import com.media.android.p2p.VodFile;

import engine.ShadowP2PServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * P2PServer as P2PService starts it, on the engine stand-in. P2PServer.INIT and Database's
 * instance outlive each test, so each test starts from CHANNELS_LOADED and the sample list.
 */
@RunWith(RobolectricTestRunner.class)
public class P2PServerTest {
    /**
     * The one shared instance that P2PService starts; every test works on this object.
     */
    private static final P2PServer server = P2PServer.INIT;
    private Application app;
    private Database db;
    /**
     * Counts onChannelReady calls, so tests can check how many times the listener fired.
     */
    private final AtomicInteger ready = new AtomicInteger();
    private final Listener listener = ready::incrementAndGet;

    /**
     * Checks the condition up to 300 times, 50 ms apart, which is about 15 seconds, then asserts
     * it once more so a timeout fails the test.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    /**
     * Writes a private field of the shared server through reflection.
     */
    private static void setField(String name, Object value) throws Exception {
        Field field = P2PServer.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(server, value);
    }

    /**
     * Parses a list as the engine serves it, with the five-minute schedule sync due.
     */
    private static void parse(String list) throws Exception {
        // A null lastSyncTime is what makes the sync due, whenever the previous parse ran.
        setField("lastSyncTime", null);
        server.parseChannelList(list);
    }

    private static String sample() throws Exception {
        // The path is relative to the working directory of the test run.
        return new String(Files.readAllBytes(Paths.get("stubs/channel_list.json")),
                StandardCharsets.UTF_8);
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID makes the derived device id hash predictable.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
                "0123456789abcdef");
        // A fixed clock: a vod entry without a date gets 1700000000 seconds.
        SystemClock.setCurrentTimeMillis(1_700_000_000_000L);
        Robolectric.buildService(P2PService.class).create();
        await(() -> server.getState() == State.CHANNELS_LOADED);
        db = Database.getInstance(app);
        // Run before each reparse, so each test sees only the sample's rows, which the TV test's
        // exact counts depend on.
        db.onUpgrade(db.getWritableDatabase(), 5, 5);
        parse(sample());
        server.addListener(listener);
    }

    @After
    public void tearDown() {
        server.removeListener(listener);
        // Stops any channel a test left playing, so the next setUp finds CHANNELS_LOADED.
        server.stopChannel(false);
    }

    @Test
    public void startLoadsTheListFromTheEngine() throws Exception {
        assertTrue(server.isRunning());
        // The playlist URL must carry the engine's HLS port.
        assertNotEquals(-1, server.getPlaylistUrl().indexOf(":" + server.GetHlsServerPort() + "/"));
        // A playlist body starts with the M3U header line.
        assertTrue(Utils.get(server.getPlaylistUrl()).startsWith("#EXTM3U"));
        // A nonzero value shows that the device id was set up during start.
        assertNotEquals(0, P2PServer.deviceIdHash);
    }

    @Test
    public void channelListIsStoredAndFollowed() throws Exception {
        LiveChannel news = db.getLiveChannelByLiveId("NTD:News");
        assertEquals("News", news.getName());
        assertEquals("HD", news.getQuality());
        // Not every id in the sample becomes a live channel row.
        assertNull(db.getLiveChannelByLiveId("NTD:Culture"));

        ChannelSchedule ny = db.getScheduleByName("ny");
        assertEquals("America/New_York", ny.getTimezoneId());
        assertEquals("Asia/Taipei", db.getScheduleByName("ap").getTimezoneId());
        // Index 0 must be the first record the sample gives for this schedule.
        ScheduleRecord first = (ScheduleRecord) db.getScheduleRecords(ny.getId()).get(0);
        assertEquals("Morning News", first.getTitle());
        assertEquals(2, db.getScheduleRecords(ny.getId()).size());

        // Categories are keyed by their colon-joined path. parentCategoryId links each one to the
        // category a level up and is -1 at the top.
        Map tree = db.getAllCategoriesMap();
        Category root = (Category) tree.get("新唐人");
        Category culture = (Category) tree.get("新唐人:Culture");
        assertEquals(-1, root.getParentCategoryId());
        assertEquals(root.getId(), culture.getParentCategoryId());
        assertEquals(culture.getId(), ((Category) tree.get("新唐人:Culture:Art")).getParentCategoryId());
        assertEquals("sd/root.png", root.getSdPoster());

        VodFile dated = db.getVodFileByVodId("vod-news-1");
        assertEquals(((Category) tree.get("新唐人:新闻")).getId(), dated.getCategoryId());
        // The date text is read in the default time zone with a 1-24 hour clock, then turned into
        // epoch seconds.
        assertEquals(new java.text.SimpleDateFormat("MM/dd/yyyy kk:mm", java.util.Locale.US)
                .parse("12/01/2026 20:30").getTime() / 1000, dated.getTimeCreated());
        // This entry has no date, so the fixed clock time is used.
        assertEquals(1_700_000_000L, db.getVodFileByVodId("vod-news-2").getTimeCreated());

        // Entries are removed at index 6 first, then 1, so the lower index still points at the
        // intended entry. The reparse must then drop the rows they produced, including a whole
        // schedule and a subcategory, and keep the rest.
        JSONArray shorter = new JSONArray(sample());
        shorter.remove(6);
        shorter.remove(1);
        parse(shorter.toString());
        assertNull(db.getLiveChannelByLiveId("NTD:Asia"));
        assertNull(db.getScheduleByName("ap"));
        assertNull(db.getVodFileByVodId("vod-culture-1"));
        assertNull(db.getAllCategoriesMap().get("新唐人:Culture:Art"));
        assertTrue(db.getAllCategoriesMap().containsKey("新唐人:新闻"));
    }

    @Test
    public void traditionalNamesAreStoredSimplified() {
        // The category key and the title are stored in Simplified characters after the list is
        // parsed.
        assertTrue(db.getAllCategoriesMap().containsKey("新唐人:新闻"));
        assertEquals("新闻 Weekly 12/01/2026 08:30 PM", db.getVodFileByVodId("vod-news-1").getTitle());
    }

    @Test
    public void channelPlaysAndStops() throws Exception {
        // The start leads to CHANNEL_READY and exactly one listener call.
        server.startChannel("NTD:News", false);
        await(() -> server.getState() == State.CHANNEL_READY && ready.get() == 1);
        // channelState is 2 while a channel plays, 1 while the engine runs without one, and 0
        // after shutdown.
        assertEquals(2, server.getChannelState());
        // Starting the already ready channel again calls the listener again.
        server.startChannel("NTD:News", false);
        assertEquals(2, ready.get());

        server.stopChannel(false);
        assertEquals(State.CHANNELS_LOADED, server.getState());
        assertEquals(1, server.getChannelState());
        // After the stop, the engine's readiness URL answers 0.
        assertEquals("0", Utils.get(server.getReadinessUrl()));

        // From CONNECTED, before the list is loaded, startChannel leaves both states unchanged.
        server.state.set(State.CONNECTED);
        server.startChannel("NTD:News", false);
        assertEquals(State.CONNECTED, server.getState());
        assertEquals(1, server.getChannelState());
        // Restored so that tearDown and the next test start from CHANNELS_LOADED.
        server.state.set(State.CHANNELS_LOADED);
    }

    @Test
    public void pollsFollowTheEngine() throws Exception {
        server.startChannel("NTD:Asia", false);
        await(() -> server.getState() == State.CHANNEL_READY);
        // Forced back to CHANNEL_STARTED, so the manual poll must redo the swap and fire a second
        // callback.
        server.state.set(State.CHANNEL_STARTED);
        server.pollReadiness();
        await(() -> server.getState() == State.CHANNEL_READY && ready.get() == 2);

        // Stopping the engine's channel without going through the server is what the status poll
        // must notice.
        server.StopP2pChannel();
        server.pollStatus();
        // stopChannel moves the state before it sets the channel state.
        await(() -> server.getState() == State.CHANNELS_LOADED && server.getChannelState() == 1);
        assertEquals(1, server.getChannelState());
    }

    @Test
    public void powerSavingStopsTheChannelAndNormalReloads() throws Exception {
        // Uses the same service whose PowerManager the monitor thread reads, so the flag set here
        // is the one it sees.
        PowerManager pm = (PowerManager) server.monitorThread.service
                .getSystemService(Context.POWER_SERVICE);
        server.startChannel("NTD:News", false);
        await(() -> server.getState() == State.CHANNEL_READY);
        shadowOf(pm).setIsPowerSaveMode(true);
        // Within the monitor's two-second poll, SAVE stops the channel.
        await(() -> server.getState() == State.CHANNELS_LOADED);

        // The row is deleted before power saving is left, so its return shows that NORMAL reloaded
        // the list.
        db.deleteLiveChannel(db.getLiveChannelByLiveId("NTD:News").getId());
        shadowOf(pm).setIsPowerSaveMode(false);
        await(() -> db.getLiveChannelByLiveId("NTD:News") != null);
        // An empty task on the serial executor finishes only after the tasks queued before it.
        server.serialExecutor.submit(() -> { }).get();

        server.startChannel("NTD:News", false);
        await(() -> server.getState() == State.CHANNEL_READY);
        // While DISCONNECTED, onModeChanged(SAVE) must not stop the channel. The state is set back
        // before the queue is drained, so a stop queued anyway would show in the final check.
        server.state.set(State.DISCONNECTED);
        server.onModeChanged(Mode.SAVE);
        server.state.set(State.CHANNEL_READY);
        server.serialExecutor.submit(() -> { }).get();
        assertEquals(State.CHANNEL_READY, server.getState());
    }

    @Test
    public void recordingDownloadsAndIsDeleted() throws Exception {
        // A vod file that is not in the sample; its download must end in state 4.
        VodFile gone = new VodFile();
        gone.init();
        gone.setVodId("vod-gone");
        db.saveVodFile(gone);
        assertTrue(server.startDownload("vod-news-1"));
        assertTrue(server.startDownload("vod-gone"));
        // A new download waits in state 1 until the server task runs.
        assertEquals(1, db.getDownloadByChannelId("vod-news-1").getState());

        server.startServerTask();
        await(() -> db.getDownloadByChannelId("vod-news-1").getState() == 3
                && db.getDownloadByChannelId("vod-gone").getState() == 4);
        Download done = db.getDownloadByChannelId("vod-news-1");
        File file = new File(done.getSavePath());
        // filesize matches the exported file on disk.
        assertEquals(file.length(), done.getFilesize());
        assertTrue(file.length() > 0);
        assertEquals(100.0, done.getProgress(), 0);
        assertEquals(4, db.getDownloadByChannelId("vod-gone").getState());

        // Deleting removes both the file and the row.
        assertTrue(server.deleteDownload(done));
        assertFalse(file.exists());
        assertNull(db.getDownloadByChannelId("vod-news-1"));
    }

    @Test
    public void policyFollowsStoredData() throws Exception {
        assertTrue(server.checkPolicy("NTD:News", Policy.PLAY));
        assertFalse(server.checkPolicy("NTD:News", Policy.DOWNLOAD));
        assertTrue(server.checkPolicy("vod-news-2", Policy.DOWNLOAD));
        assertFalse(server.checkPolicy("unknown", Policy.PLAY));

        // With the checker field set to null, checkPolicy allows even an unknown id for DOWNLOAD.
        Field field = P2PServer.class.getDeclaredField("policyChecker");
        field.setAccessible(true);
        Object checker = field.get(server);
        field.set(server, null);
        try {
            assertTrue(server.checkPolicy("unknown", Policy.DOWNLOAD));
        } finally {
            // Put back so that later tests keep the real checks.
            field.set(server, checker);
        }
    }

    @Test
    public void packageCacheIsCheckedAgainstVersionAndHash() throws Exception {
        SharedPreferences settings = app.getSharedPreferences(StorageThread.getPreferencesName(),
                Context.MODE_PRIVATE);
        File zip = new File(app.getFilesDir(), StorageThread.getArchiveName());
        // With no saved version and no archive, the cache is invalid.
        assertFalse(server.isCacheValid(app));

        try (FileOutputStream out = new FileOutputStream(zip)) {
            out.write("abc".getBytes(StandardCharsets.UTF_8));
        }
        // A stored version of 0.9 fails, and the failed check removes the stored key and the
        // archive.
        settings.edit().putString("versionname", "0.9").commit();
        assertFalse(server.isCacheValid(app));
        assertFalse(settings.contains("versionname"));
        assertFalse(zip.exists());

        try (FileOutputStream out = new FileOutputStream(zip)) {
            out.write("abc".getBytes(StandardCharsets.UTF_8));
        }
        // Version 1.0 together with a hash matching the three written bytes is valid.
        settings.edit().putString("versionname", "1.0")
                .putString("hash", "900150983CD24FB0D6963F7D28E17F72").commit();
        assertTrue(server.isCacheValid(app));

        // A different hash fails and again removes the hash key and the archive.
        settings.edit().putString("hash", "00000000000000000000000000000000").commit();
        assertFalse(server.isCacheValid(app));
        assertFalse(settings.contains("hash"));
        assertFalse(zip.exists());
    }

    @Test
    public void engineShutdownIsFollowedByARestart() throws Exception {
        int port = server.port;
        // Ends the engine's login; the shutdown watch sees this and tears down, and the watchdog
        // starts the engine again.
        ShadowP2PServer.logOut();
        // The watchdog may start the engine again at once, so the new port shows the restart.
        await(() -> server.port != port && server.getState() == State.CHANNELS_LOADED);
        assertTrue(server.IsP2pLoggedIn());
        // After the restart, the engine is running without a channel.
        assertEquals(1, server.getChannelState());
    }

    @Test
    public void deviceIdAndListenersAreKeptOnce() throws Exception {
        String saved = "00000000-0000-0000-0000-000000000042";
        app.getSharedPreferences("device_id.xml", Context.MODE_PRIVATE).edit()
                .putString("device_id", saved).commit();
        // Set to zero so that initDeviceId has to compute it again.
        P2PServer.deviceIdHash = 0;
        server.initDeviceId(app);
        // A saved device_id is reused: the hash equals that UUID's hashCode.
        assertEquals(UUID.fromString(saved).hashCode(), P2PServer.deviceIdHash);

        app.getSharedPreferences("device_id.xml", Context.MODE_PRIVATE).edit().clear().commit();
        P2PServer.deviceIdHash = 0;
        server.initDeviceId(app);
        // Without a saved id, the id is the name-based UUID of ANDROID_ID's UTF-8 bytes.
        assertEquals(UUID.nameUUIDFromBytes("0123456789abcdef".getBytes(StandardCharsets.UTF_8))
                .hashCode(), P2PServer.deviceIdHash);

        // Adding the same listener a second time must still give only one callback per ready
        // channel.
        server.addListener(listener);
        server.startChannel("NTD:News", false);
        await(() -> server.getState() == State.CHANNEL_READY && ready.get() > 0);
        // A short extra wait so that a late duplicate call would still be counted.
        Thread.sleep(100);
        assertEquals(1, ready.get());
    }

    @Test
    @Config(qualifiers = "television")
    public void tvAppStoresOnlyLiveChannelsAndSchedules() throws Exception {
        try {
            // The television qualifier makes the app count as eTvApp, so only live data is stored.
            assertTrue(Utils.isLiveOnly());
            db.onUpgrade(db.getWritableDatabase(), 5, 5);
            parse(sample());
            // Three live channels and two schedules are stored, but no categories or vod files.
            assertEquals(3, db.getAllLiveChannels().size());
            assertEquals(2, db.getAllSchedules(false).size());
            assertTrue(db.getAllCategoriesMap().isEmpty());
            assertTrue(db.getAllVodFiles().isEmpty());
        } finally {
            // Reset so that later tests, which share the server, parse as a phone app.
            server.appType = AppType.ePhoneApp.getValue();
        }
    }
}
