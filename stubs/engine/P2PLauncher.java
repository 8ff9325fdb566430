/*
 * Starts P2PService on the host and waits at most 300 polls of 100 ms, about 30 seconds, for
 * CHANNELS_LOADED. The printing runs either way, so a timeout shows up as another state along with
 * whatever rows Database already holds.
 */
package engine;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;

import com.android.p2p.P2PServer;
import com.android.p2p.P2PService;
import com.android.p2p.State;
import com.media.android.p2p.Category;
import com.media.android.p2p.ChannelSchedule;
import com.media.android.p2p.Database;
import com.media.android.p2p.LiveChannel;
import com.media.android.p2p.ScheduleRecord;
import com.media.android.p2p.VodFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Host launcher: does the device's part only (an ANDROID_ID and the wall clock, which Robolectric
 * lacks), creates P2PService through Robolectric, waits for the channel list and prints what was
 * loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class P2PLauncher {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID,
                "a1b2c3d4e5f60718");
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Robolectric.buildService(P2PService.class).create();
        for (int i = 0; i < 300 && P2PServer.INIT.getState() != State.CHANNELS_LOADED; i++) {
            Thread.sleep(100);
        }
        System.out.println("state: " + P2PServer.INIT.getState());
        System.out.println("playlist: " + P2PServer.INIT.getPlaylistUrl());
        Database db = Database.getInstance(context);
        for (Object o : db.getAllLiveChannels()) {
            LiveChannel c = (LiveChannel) o;
            System.out.println("live channel: " + c.getLiveId() + " " + c.getName() + " ["
                    + c.getQuality() + "] schedule " + c.getScheduleName());
        }
        for (Object o : db.getAllSchedules(true)) {
            ChannelSchedule s = (ChannelSchedule) o;
            System.out.println("schedule: " + s.getScheduleName() + " (" + s.getTimezoneId() + ")");
            for (Object r : s.getRecords()) {
                System.out.println("  " + ((ScheduleRecord) r).getTimea() + " "
                        + ((ScheduleRecord) r).getTitle());
            }
        }
        for (Object o : db.getAllCategoriesMap().values()) {
            Category c = (Category) o;
            System.out.println("tree: " + c.getList() + " (id " + c.getId() + ", parent "
                    + c.getParentCategoryId() + ")");
        }
        for (Object o : db.getAllVodFiles()) {
            VodFile v = (VodFile) o;
            System.out.println("recording: " + v.getVodId() + " \"" + v.getTitle() + "\" in "
                    + v.getCategoryId() + ", begins " + v.getTimeCreated());
        }
    }
}
