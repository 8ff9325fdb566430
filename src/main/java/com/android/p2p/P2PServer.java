/*
 * Wraps a local P2P media service that runs in native code and is reached through native methods
 * and HTTP URLs on 127.0.0.1. parseChannelList turns a JSON channel list into live channels,
 * shared schedules, a category tree keyed by colon-separated path, and recordings. updateDatabase
 * reconciles these with the Database and stores their ids, and only then are the four lists
 * published into the fields. A channel's lifecycle is tracked twice: the AtomicReference state,
 * changed by compareAndSet, and channelState, which is guarded by lock around the native start and
 * stop calls. Background tasks run on separate executors, and init needs setService to have been
 * called first because it reads p2pService.
 */
package com.android.p2p;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.media.android.p2p.Category;
import com.media.android.p2p.ChannelSchedule;
import com.media.android.p2p.Database;
import com.media.android.p2p.Download;
import com.media.android.p2p.LiveChannel;
import com.media.android.p2p.ScheduleRecord;
import com.media.android.p2p.VodFile;

/**
 * An enum with a single constant gives one process-wide instance, and native methods are called
 * through INIT.
 */
public enum P2PServer {
    INIT;
    
    public static final String TAG = "P2PServer";
    private static final String CHANNEL_LIST_URL_FORMAT = "http://127.0.0.1:%d/channel_list";
    private static final String BASE_URL_FORMAT = "http://127.0.0.1:%d";
    /**
     * The four raw collections are replaced together at the end of parseChannelList and are not
     * changed in place afterwards by the code here.
     */
    List channels;
    List channelGroups;
    Map categoriesByPath;
    List recordings;
    
    /**
     * Guards channelState and the native StartP2pChannel and StopP2pChannel calls, so a start and
     * a stop cannot overlap.
     */
    public final Object lock = new Object();
    
    /**
     * These are bit flags combined in logFlags and tested with a bitwise AND, so LOG_FIELDS with
     * LOG_DB gives 5. With LOG_NONE no parse or database dump is logged.
     */
    private static final int LOG_NONE = 0;
    private static final int LOG_FIELDS = 1;
    private static final int LOG_OBJECTS = 2;
    private static final int LOG_DB = 4;
    private static int logFlags = LOG_NONE;

    private static final String PLAYLIST_URL_FORMAT = "http://127.0.0.1:%d/playlist.m3u8";
    private static final String READINESS_URL_FORMAT = "http://127.0.0.1:%d/readiness";
    private static final String CHANNEL_STATUS_URL_FORMAT = "http://127.0.0.1:%d/channel_status.json";
    private static final String REVERT_SEQUENCE_URL_FORMAT = "http://127.0.0.1:%d/revert_sequence";
    private static final String WIFI_NETWORK_URL_FORMAT = "http://127.0.0.1:%d/network_type/wifi";
    private static final String OTHER_NETWORK_URL_FORMAT = "http://127.0.0.1:%d/network_type/other";
    private static final int DEFAULT_PORT = 9001;
    /**
     * Zero means the id has not been computed yet; initDeviceId returns early once this is
     * non-zero.
     */
    protected static volatile int deviceIdHash = 0;
    /**
     * Starts as DISCONNECTED, and isRunning treats every other value as running. startChannel and
     * stopChannel switch between CHANNELS_LOADED, CHANNEL_STARTED and CHANNEL_READY with
     * compareAndSet.
     */
    AtomicReference<State> state = new AtomicReference<State>(
            State.DISCONNECTED);

    /**
     * Runs service start, mode changes and channel refreshes one at a time, in the order they were
     * submitted.
     */
    ExecutorService serialExecutor = Executors.newSingleThreadExecutor();
    ExecutorService taskExecutor = Executors.newSingleThreadExecutor();
    /**
     * Holds the start and wait tasks of the current channel. It is shut down and replaced whenever
     * a channel is stopped or restarted, which interrupts those tasks.
     */
    ExecutorService channelExecutor = Executors.newCachedThreadPool();
    private ExecutorService statusExecutor = Executors
            .newSingleThreadExecutor();
    /**
     * Created lazily by startServerTask.
     */
    private ExecutorService downloadExecutor = null;

    /**
     * Set only after the native channel start has run under lock. startChannel compares it with
     * the requested id to decide between a restart and a switch.
     */
    private String currentChannelId;
    
    /**
     * A null value, or one older than five minutes, lets updateDatabase rewrite the schedules.
     */
    private Date lastSyncTime = null;

    /**
     * Substituted into every loopback URL format.
     */
    int port = DEFAULT_PORT;
    /**
     * A concurrent queue lets listeners be added or removed while startChannel iterates over it to
     * notify them.
     */
    Queue<Listener> listeners = new ConcurrentLinkedQueue<Listener>();
    P2PService p2pService = null;
    boolean started = false;
    boolean offlineMode = false;
    /**
     * The code here moves it from 1 to 2 when a native channel starts and from 2 back to 1 when it
     * stops. In any other state both native channel calls are skipped.
     */
    int channelState = 0;

    /**
     * Empty until init sets it to the app's files directory; startDownload refuses to create tasks
     * while it is empty.
     */
    String dirPath = "";
    String tvAppsDirPath;
    int appType = AppType.eUnknownApp.getValue();

    /**
     * Each worker is created and started at most once by init, which checks for null.
     */
    private StorageThread storageThread = null;
    private PolicyChecker policyChecker = null;
    MonitorThread monitorThread = null;
    private WatchdogThread watchdogThread = null;
    ServiceHelper serviceHelper = null;

    /**
     * Because taskExecutor has a single thread, the wait task starts only after the watch task has
     * returned, and it receives that task's Future.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    final void startMonitoring() {
        Future f = taskExecutor.submit(new ShutdownWatchTask(this));
        taskExecutor.submit(new ShutdownWaitTask(this, f));
    }

    /**
     * 读取设备ID.
     */
    public void initDeviceId(Context c) {
        // Each later call is a no-op once a hash has been stored.
        if (deviceIdHash != 0) {
            return;
        }
        // A UUID stored under device_id in device_id.xml takes precedence. Otherwise a name-based
        // UUID is derived from the bytes of ANDROID_ID. The derived value is not written back
        // here, so each process derives it again.
        SharedPreferences settings = c.getSharedPreferences(
                "device_id.xml", Context.MODE_PRIVATE);
        String id = settings.getString("device_id", null);
        UUID uuid;
        if (id != null) {
            // UUID.fromString throws IllegalArgumentException if the stored text is not in UUID
            // form.
            uuid = UUID.fromString(id);
        } else {
            final String androidId = Settings.Secure.getString(c.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            try {
                uuid = UUID
                        .nameUUIDFromBytes(androidId.getBytes("utf8"));
            } catch (final UnsupportedEncodingException e) {
                // Used only when the utf8 charset is reported as unsupported; the fixed string is
                // encoded with the platform default charset.
                uuid = UUID.nameUUIDFromBytes("9774d56d682e549c".getBytes());
            }
        }
        // Only the 32-bit hash of the UUID is kept, not the UUID itself.
        deviceIdHash = uuid.hashCode();
    }
    
    /**
     * 设置服务对象.
     * 
     * @param service P2P服务对象
     */
    public void setService(P2PService service) {
        this.p2pService = service;
    }

    /**
     * 省电模式变化负责方法.
     * 
     * @param mode 省电模式
     */
    public void onModeChanged(Mode mode) {
        // Mode changes are ignored while the service is disconnected. The tasks go to
        // serialExecutor, so they never run at the same time as a service start or a refresh.
        if (isRunning()) {
            Log.d(TAG, "mode changed into " + mode);
            switch (mode) {
            case NORMAL:
                serialExecutor.execute(new NormalModeTask(this));
                break;
            case SAVE:
                serialExecutor.execute(new SaveModeTask(this));
                break;
            default:
                break;
            }
        }
    }

    /**
     * 注册监听器.
     * 
     * @param listener 要添加的监听器
     */
    public void addListener(Listener listener) {
        try {
            // Null is ignored, and the contains check stops the same listener from being notified
            // twice.
            if (null != listener) {
                if (!listeners.contains(listener)) {
                    listeners.add(listener);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除监听器.
     * 
     * @param listener 要删除的监听器
     */
    public void removeListener(Listener listener) {
        if (null != listener) {
            try {
                listeners.remove(listener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 分析频道列表JSON, 解析得到频道,频道分组,频道树和录像列表.
     * 
     * @param chanList 频道列表JSON
     * @throws JSONException json异常
     */
    public void parseChannelList(String chanList) throws JSONException {
        // Parses into temporary collections, so a JSONException from malformed input, or an early
        // return, leaves the published fields unchanged.
        JSONArray arrayObj = new JSONArray(chanList);
        List tmpChannels = new ArrayList();
        List tmpChannelGroups = new ArrayList();
        Map tmpCategoriesByPath = new LinkedHashMap();
        List tmpRecordings = new ArrayList();
        int i, channelCount = arrayObj.length();
        Pattern datetimePattern = null;
        SimpleDateFormat formatter = null;

        StringCodec codec;
        try {
            // If the codec cannot be created, nothing is stored or published.
            codec = StringCodec.getInstance();
        } catch (IOException e1) {
            e1.printStackTrace();
            return;
        }

        Log.i(TAG, "parseJSONStream handle channel list response.");

        // Each element is handled twice. Its schedule may define a shared schedule group, and then
        // it becomes either a live channel (an id starting with NTD:, in any case) or a VOD entry
        // that adds category nodes and possibly a recording.
        for (i = 0; i < channelCount; i++) {
            // Channel
            LiveChannel chan = null;
            ChannelSchedule chanGroup = null;

            // Non-object elements are skipped. optString returns an empty string for missing keys,
            // so the checks below compare against "" rather than null.
            JSONObject channelObj = arrayObj.optJSONObject(i);
            if (channelObj == null) {
                continue;
            }

            // p2p_id
            // name
            // list
            // schedule
            // schedule_name
            // description
            // sdposter
            // hdposter
            String p2pId = channelObj.optString("id");
            String name = channelObj.optString("name");
            String description = channelObj.optString("description");
            String list = channelObj.optString("list");
            String scheduleName = channelObj.optString("schedule_name");
            String sdPoster = channelObj.optString("sdposter");
            String hdPoster = channelObj.optString("hdposter");
            JSONArray scheduleArrayObj = channelObj.optJSONArray("schedule");

            if ((logFlags & LOG_OBJECTS) != 0) {
                Log.i(TAG, "channelObj = " + channelObj);
            }
            if ((logFlags & LOG_FIELDS) != 0) {
                Log.i(TAG, "id = " + p2pId + ", name = " + name + ", list = "
                        + list + ", schedule_name = " + scheduleName
                        + ", sdposter = " + sdPoster + ", hdposter = "
                        + hdPoster);
            }

            // Groups are unique by schedule_name. Only the first element with a given non-empty
            // name and a schedule array defines the group, and the schedules of later elements
            // with that name are ignored.
            boolean contains = false;

            Iterator iter = tmpChannelGroups.iterator();
            while (iter.hasNext()) {
                ChannelSchedule elem = (ChannelSchedule) (iter.next());
                if (elem.getScheduleName().equals(scheduleName)) {
                    contains = true;
                    break;
                }
            }

            if (!scheduleName.equals("") && scheduleArrayObj != null
                    && contains == false) {
                chanGroup = new ChannelSchedule();
                chanGroup.init();
                chanGroup.setScheduleName(scheduleName);
                int l, scheduleCount = scheduleArrayObj.length();

                // Unknown schedule names fall back to UTC.
                if ("sf".equals(scheduleName)) {
                    chanGroup.setTimezoneId("America/Los_Angeles");
                } else if ("ny".equals(scheduleName)) {
                    chanGroup.setTimezoneId("America/New_York");
                } else if ("ap".equals(scheduleName)) {
                    chanGroup.setTimezoneId("Asia/Taipei");
                } else if ("ch".equals(scheduleName)
                        || "cn".equals(scheduleName)) {
                    chanGroup.setTimezoneId("Asia/Shanghai");
                } else {
                    chanGroup.setTimezoneId("UTC");
                }

                for (l = 0; l < scheduleCount; l++) {
                    ScheduleRecord entry;

                    // timea
                    // title
                    String timea;
                    String title;
                    JSONObject scheduleObj = scheduleArrayObj.optJSONObject(l);
                    if (scheduleObj == null) {
                        continue;
                    }
                    timea = scheduleObj.optString("timea");
                    title = scheduleObj.optString("title");
                    // Removes every occurrence of the time text from the title. For timea "08:00"
                    // and title "08:00 News", the stored title becomes "News".
                    title = title.replace(timea, "").trim();

                    if ((logFlags & LOG_OBJECTS) != 0) {
                        Log.i(TAG, "scheduleObj = " + scheduleObj);
                    }
                    if ((logFlags & LOG_FIELDS) != 0) {
                        Log.i(TAG, "timea = " + timea + ", title = " + title);
                    }

                    entry = new ScheduleRecord();
                    entry.setTimea(timea);
                    entry.setTitle(title);
                    chanGroup.addRecord(entry);
                }

                tmpChannelGroups.add(chanGroup);
            }

            // Upper-casing uses the default locale before the prefix is compared.
            if (p2pId.toUpperCase(Locale.getDefault()).startsWith("NTD:")) {
                String originalName;
                String quality;

                // Quality markers are checked in the order HD, HQ, SD, LD, and every occurrence of
                // the marker in either case is removed, including inside words. For example,
                // "Channel HD" gives the name "Channel" with quality HD, and a name with no marker
                // keeps quality SD.
                if (name.contains("HD") || name.contains("hd")) {
                    quality = "HD";
                    originalName = name.replace("HD", "").replace("hd", "")
                            .trim();
                } else if (name.contains("HQ") || name.contains("hq")) {
                    quality = "HQ";
                    originalName = name.replace("HQ", "").replace("hq", "")
                            .trim();
                } else if (name.contains("SD") || name.contains("sd")) {
                    quality = "SD";
                    originalName = name.replace("SD", "").replace("sd", "")
                            .trim();
                } else if (name.contains("LD") || name.contains("ld")) {
                    quality = "LD";
                    originalName = name.replace("LD", "").replace("ld", "")
                            .trim();
                } else {
                    quality = "SD";
                    originalName = name.trim();
                }

                chan = new LiveChannel();
                chan.setLiveId(p2pId);
                chan.setName(originalName);
                chan.setQuality(quality);
                chan.setDescription(description);
                chan.setScheduleName(scheduleName);
                tmpChannels.add(chan);
            } else {
                String path = "";
                String parent = "";
                String parentPath;
                String[] paths;
                // Both the id and the list path go through the codec, and the converted path is
                // what keys the category map.
                String encodedId = codec.convert(p2pId);
                String encodedListPath = codec.convert(list);
                // Each list segment adds one tree node. For list "A:B:C" the loop yields paths
                // "A", "A:B" and "A:B:C" with parent paths "", "A" and "A:B", which parentPath
                // carries for the current node. An empty list yields one node with the empty path.
                paths = encodedListPath.split(":");
                String str;

                parentPath = "";
                for (String iStr : paths) {
                    // path
                    if (path.equals("")) {
                        path = iStr;
                    } else {
                        path = path + ":" + iStr;
                    }

                    // parent
                    if (parent.equals("")) {
                        parent = parentPath;
                    } else {
                        if (!parentPath.equals("")) {
                            parent = parentPath + ":" + parent;
                        }
                    }
                    parentPath = parent;
                    parent = iStr;

                    // Posters are set only on the deepest node, and only by an element whose
                    // converted id equals its converted list. Other elements merely add missing
                    // ancestor nodes.
                    if (tmpCategoriesByPath.containsKey(path)) {
                        if (encodedId.equals(encodedListPath)
                                && encodedListPath.equals(path)) {
                            Category entry = (Category) tmpCategoriesByPath
                                    .get(path);
                            entry.setSdPoster(sdPoster);
                            entry.setHdPoster(hdPoster);
                        }
                    } else {
                        // A new node records its parent path so that updateDatabase can resolve
                        // the parent's database id later.
                        Category entry = new Category();
                        entry.init();
                        entry.setParentPath(parentPath);
                        entry.setName(iStr);
                        entry.setList(path);

                        if (encodedId.equals(encodedListPath)
                                && encodedListPath.equals(path)) {
                            entry.setSdPoster(sdPoster);
                            entry.setHdPoster(hdPoster);
                        }

                        tmpCategoriesByPath.put(path, entry);
                    }
                }

                // An element whose id equals its list path only defines a category. For any other
                // element, a recording under that path is created.
                if (!encodedId.equals(encodedListPath)) {
                    str = codec.convert(name);

                    VodFile rec = new VodFile();
                    rec.init();
                    rec.setVodId(encodedId);
                    rec.setPath(encodedListPath);
                    rec.setTitle(str);
                    rec.setSdPoster(sdPoster);
                    rec.setHdPoster(hdPoster);

                    // The creation time defaults to the current time in seconds. It is replaced
                    // below when the title holds a date and time.
                    long cur = System.currentTimeMillis() / 1000;
                    rec.setTimeCreated(cur);

                    if (datetimePattern == null) {
                        datetimePattern = Pattern
                                .compile(".* ([0-9]{1,2}/[0-9]{1,2}/[0-9]{4} [0-9]{2}:[0-9]{2}) (AM|PM)");
                    }
                    if (formatter == null) {
                        // The date and time (group 1) are parsed with the AM/PM marker (group 2),
                        // and hh reads hours 1-12. Parsing uses the default time zone.
                        // The pattern and formatter are built once per call and reused for every
                        // recording.
                        formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm a",
                                Locale.US);
                    }

                    // The leading greedy .* makes find pick the last date and time in the title,
                    // and it needs a space before it. On a ParseException the current time is
                    // kept.
                    try {
                        Matcher matcher = datetimePattern.matcher(str);
                        if (matcher.find()) {
                            long beginTime = formatter.parse(
                                    matcher.group(1) + " " + matcher.group(2))
                                    .getTime() / 1000;
                            rec.setTimeCreated(beginTime);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    rec.setTimeUpdated(cur);

                    tmpRecordings.add(rec);
                }
            }
        }

        // updateDatabase sets database ids on these objects in place and replaces the contents of
        // tmpChannelGroups with the stored schedules. It returns early without touching the
        // database if the codec fails, but the lists below are assigned either way.
        updateDatabase(tmpChannels, tmpChannelGroups, tmpCategoriesByPath,
                tmpRecordings);

        // The mask passes if either LOG_FIELDS or LOG_DB is set.
        if ((logFlags & (LOG_FIELDS | LOG_DB)) != 0) {
            Log.i(TAG, "after updateDatabase: ");
            Log.i(TAG, tmpChannels.toString());
            for (Object chanGroup : tmpChannelGroups) {
                ChannelSchedule grp = (ChannelSchedule) chanGroup;
                grp.dump();
            }
            Log.i(TAG, tmpCategoriesByPath.toString());
            Log.i(TAG, tmpRecordings.toString());
        }
        
        channels = tmpChannels;
        channelGroups = tmpChannelGroups;
        categoriesByPath = tmpCategoriesByPath;
        recordings = tmpRecordings;
    }

    /**
     * 启动频道.
     * 
     * @param channelId 频道ID
     * @param offline 是否离线模式
     */
    public void startChannel(String channelId, boolean offline) {
        // In offline mode the state checks are skipped and only the native start and the tasks
        // below run.
        if (!offline) {
            // Same channel already started: only the executor is replaced, which cancels the
            // pending tasks. channelState stays 2, so the native start below is skipped and the
            // start and wait tasks are resubmitted.
            if (state.get() == State.CHANNEL_STARTED) {
                if (currentChannelId.equals(channelId)) {
                    channelExecutor.shutdownNow();
                    channelExecutor = Executors.newCachedThreadPool();
                } else {
                    // Another channel is running: stopChannel returns state to CHANNELS_LOADED and
                    // channelState to 1, so the compareAndSet and the native start below can
                    // succeed for the new id.
                    stopChannel(offline);
    
                    if (!state.compareAndSet(State.CHANNELS_LOADED,
                            State.CHANNEL_STARTED)) {
                        Log.w(TAG, "startChannel in the wrong state");
                        return;
                    }
                    currentChannelId = null;
                }
            } else if (state.get() == State.CHANNEL_READY) {
                // The same channel is already ready, so listeners are told immediately and no
                // tasks are submitted.
                if (currentChannelId.equals(channelId)) {
                    for (Listener l : listeners) {
                        l.onChannelReady();
                    }
                    return;
                } else {
                    stopChannel(offline);
                    if (!state.compareAndSet(State.CHANNELS_LOADED,
                            State.CHANNEL_STARTED)) {
                        Log.w(TAG, "startChannel in the wrong state");
                        return;
                    }
                    currentChannelId = null;
                }
            } else {
                // A channel can only be started from CHANNELS_LOADED. DISCONNECTED or any other
                // state is rejected with a warning.
                if (!state.compareAndSet(State.CHANNELS_LOADED,
                        State.CHANNEL_STARTED)) {
                    Log.w(TAG, "startChannel in the wrong state");
                    return;
                }
            }
        }
        
        Log.d(TAG, "start" + (offline ? " offline" : "") + " p2p_id = " + channelId);

        // The native start runs only while channelState is 1. It moves channelState to 2 and
        // records the id under the same lock.
        synchronized (lock) {
            if (channelState == 1) {
                Log.d(TAG, "StartP2pChannel start");
                StartP2pChannel(channelId, offline);
                channelState = 2;
                currentChannelId = channelId;
                Log.d(TAG, "StartP2pChannel end");
            }
        }

        // The cached pool runs both tasks at once, and the wait task is given the start task's
        // Future.
        Future f = channelExecutor.submit(new ChannelStartTask(this));
        channelExecutor.submit(new ChannelWaitTask(this, f, offline));
    }

    /**
     * 将频道,频道分组,频道树和录像列表持久化到数据库.
     * 
     * @param tmpChannels 频道列表
     * @param tmpChannelGroups 频道分组列表
     * @param tmpCategoriesByPath 频道树(map)
     * @param tmpRecordings 录像列表
     */
    public synchronized void updateDatabase(List tmpChannels,
            List tmpChannelGroups, Map tmpCategoriesByPath, List tmpRecordings) {
        // The method is synchronized on INIT, so concurrent calls update the database one after
        // another. Channels are reconciled first, then schedules (throttled), then categories and
        // recordings unless the app is live-only.
        Database db = Database.getInstance(p2pService);
        int i;

        Date now = new Date();
        StringCodec codec;
        try {
            codec = StringCodec.getInstance();
        } catch (IOException e1) {
            e1.printStackTrace();
            return;
        }

        //////////////////////////////////////////////////////////////////////
        // channels
        List channels = db.getAllLiveChannels();
        List channelGroups = db.getAllSchedules(false);
        // Channels are matched by live id. Name and description are stored through codec.convert,
        // so they are compared after conversion. Quality and schedule name are stored as given. A
        // row is written only when one of these differs.
        for (int chanIndex = 0; chanIndex < tmpChannels.size(); chanIndex++) {
            LiveChannel tmp = (LiveChannel) (tmpChannels.get(chanIndex));

            boolean exist = false;
            Iterator iter = channels.iterator();
            while (iter.hasNext()) {
                LiveChannel chan = (LiveChannel) (iter.next());
                if (tmp.getLiveId().compareTo(chan.getLiveId()) == 0) {
                    String name = codec.convert(tmp.getName());
                    String description = codec.convert(tmp.getDescription());
                    if (name.compareTo(chan.getName()) != 0
                            || tmp.getQuality().compareTo(chan.getQuality()) != 0
                            || description.compareTo(chan.getDescription()) != 0
                            || tmp.getScheduleName().compareTo(chan.getScheduleName()) != 0) {
                        chan.setName(name);
                        chan.setQuality(tmp.getQuality());
                        chan.setDescription(description);
                        chan.setScheduleName(tmp.getScheduleName());
                        db.updateLiveChannel(chan);
                    }
                    // The parsed object takes the stored id, so the published list carries
                    // database ids.
                    tmp.setId(chan.getId());
                    exist = true;
                    break;
                }
            }
            if (exist == false) {
                // Name and description are converted in place, so the published objects hold the
                // same converted text that is stored.
                tmp.setName(codec.convert(tmp.getName()));
                tmp.setDescription(codec.convert(tmp.getDescription()));
                long id = db.saveLiveChannel(tmp);
                if (id >= 0) {
                    tmp.setId(id);
                }
            }
        }

        // delete channel
        for (i = 0; i < channels.size(); i++) {
            LiveChannel tmp = (LiveChannel) (channels.get(i));

            boolean exist = false;
            Iterator iter = tmpChannels.iterator();
            while (iter.hasNext()) {
                LiveChannel chan = (LiveChannel) (iter.next());
                if (tmp.getLiveId().compareTo(chan.getLiveId()) == 0) {
                    exist = true;
                    break;
                }
            }
            if (exist == false) {
                db.deleteLiveChannel(tmp.getId());
            }
        }

        //////////////////////////////////////////////////////////////////////
        // schedules
        if (lastSyncTime == null ||
                (now.getTime() - lastSyncTime.getTime() > 5 * 60 * 1000)) {

            // new schedules
            for (int chanGrpIndex = 0; chanGrpIndex < tmpChannelGroups.size(); 
                    chanGrpIndex++) {
            	ChannelSchedule tGroup = (ChannelSchedule) (tmpChannelGroups.get(chanGrpIndex));

                // Stored schedule names are compared after conversion.
                String name = codec.convert(tGroup.getScheduleName());

                // stored schedule of the same name
                boolean group_exist = false;
                Iterator iter = channelGroups.iterator();
                while (iter.hasNext()) {
                	ChannelSchedule group = (ChannelSchedule) (iter.next());
                    if (name.compareTo(group.getScheduleName()) == 0) {
                        // time zone
                        String timeZone = codec.convert(tGroup.getTimezoneId());
                        if (timeZone.compareTo(group.getTimezoneId()) != 0) {
                            group.setTimezoneId(timeZone);
                            db.updateSchedule(group);
                        }

                        // A matching schedule keeps its id, but all its records are deleted and
                        // then inserted again from the parsed group.
                        db.deleteScheduleRecordsBySchedule(group.getId());
                        tGroup.setId(group.getId());
                        group_exist = true;
                        break;
                    }
                }
                if (group_exist == false) {
                    tGroup.setScheduleName(name);
                    tGroup.setTimezoneId(codec.convert(tGroup.getTimezoneId()));
                    long id = db.saveSchedule(tGroup);
                    if (id >= 0) {
                    	tGroup.setId(id);
                    }
                }

                long c_id = tGroup.getId();
                // Records are inserted only when the group has a non-negative id from the match or
                // the save.
                if (c_id >= 0) {
                    // schedule records
                    for (ScheduleRecord subItem : (List<ScheduleRecord>) tGroup.getRecords()) {
                        subItem.setScheduleId(c_id);

                        String title = codec.convert(subItem.getTitle());
                        subItem.setTitle(title);

                        long id = db.insertScheduleRecord(subItem);
                        if (id >= 0) {
                            subItem.setRecordId(id);
                        }
                    }
                }
            }

            // delete schedules
            for (int k = 0; k < channelGroups.size(); k++) {
            	ChannelSchedule group = (ChannelSchedule) (channelGroups.get(k));

                boolean group_exist = false;
                Iterator iter = tmpChannelGroups.iterator();
                while (iter.hasNext()) {
                	ChannelSchedule tGroup = (ChannelSchedule) (iter.next());
                    if (tGroup.getScheduleName().compareTo(group.getScheduleName()) == 0) {
                        group_exist = true;
                        break;
                    }
                }
                if (group_exist == false) {
                    db.deleteScheduleRecordsBySchedule(group.getId());
                    db.deleteSchedule(group.getId());
                }
            }

            // Set only after all inserts and deletes, which starts the next five-minute window.
            lastSyncTime = new Date();
        }

        // The caller's list is cleared and refilled in place, so parseChannelList publishes the
        // stored schedules rather than the parsed ones, whether or not the rewrite ran.
        List updatedGroups = db.getAllSchedules(true);

        tmpChannelGroups.clear();
        tmpChannelGroups.addAll(updatedGroups);

        // In live-only mode categories and recordings are left untouched, and the database is
        // closed on both branches.
        if (Utils.isLiveOnly()) {
            db.close();
        } else {
            //////////////////////////////////////////////////////////////////////
            // categories by path
            int sequence = 0;
            Map localCategoriesByPath = db.getAllCategoriesMap();
            List localRecordings = db.getAllVodFiles();

            // tmpCategoriesByPath
            Set set = tmpCategoriesByPath.entrySet();
            Iterator it = set.iterator();
            while (it.hasNext()) {
                boolean pathExist = false;
                Map.Entry entry = (Map.Entry) it.next();
                String path = (String) (entry.getKey());
                Category item = (Category) (entry.getValue());

                // An existing category is updated with the parsed fields and new order. Its parent
                // id comes from the parsed parent, which was just saved or updated; -1 is used for
                // a root node or a missing parent.
                if (localCategoriesByPath.containsKey(path)) {
                    pathExist = true;
                    Category localItem = (Category) (localCategoriesByPath
                            .get(path));
                    localItem.setIntro(item.getIntro());
                    localItem.setList(item.getList());
                    localItem.setName(item.getName());
                    localItem.setHdPoster(item.getHdPoster());
                    localItem.setSdPoster(item.getSdPoster());
                    localItem.setOrder(sequence);

                    String parentPath = item.getParentPath();
                    if (parentPath.equals("")) {
                        localItem.setParentCategoryId(-1);
                    } else if (tmpCategoriesByPath.containsKey(parentPath)) {
                        Category tmpEntry = (Category) (tmpCategoriesByPath
                                .get(parentPath));
                        localItem.setParentCategoryId(tmpEntry.getId());
                    } else {
                        localItem.setParentCategoryId(-1);
                    }

                    db.updateCategory(localItem);
                    // Copying the stored id back lets child categories and recordings resolve this
                    // node.
                    item.setId(localItem.getId());
                    item.setParentCategoryId(localItem.getParentCategoryId());
                    item.setOrder(sequence);
                    sequence++;
                }

                if (pathExist == false) {
                    String parentPath = item.getParentPath();
                    if (parentPath.equals("")) {
                        item.setParentCategoryId(-1);
                    } else if (tmpCategoriesByPath.containsKey(parentPath)) {
                        Category tmpEntry = (Category) (tmpCategoriesByPath
                                .get(parentPath));
                        item.setParentCategoryId(tmpEntry.getId());
                    } else {
                        item.setParentCategoryId(-1);
                    }
                    item.setOrder(sequence);
                    sequence++;

                    // When the save fails, no id is set here, and children and recordings read
                    // whatever id the object already holds.
                    long ch_id = db.saveCategory(item);
                    if (ch_id >= 0) {
                        item.setId(ch_id);
                    }
                }
            }

            // delete categories
            set = localCategoriesByPath.entrySet();
            it = set.iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String path = (String) (entry.getKey());
                Category item = (Category) (entry.getValue());

                if (!tmpCategoriesByPath.containsKey(path)) {
                    db.deleteCategory(item.getId());
                }
            }

            //////////////////////////////////////////////////////////////////////
            // recordings

            // tmpRecordings
            for (Object recording : tmpRecordings) {
                VodFile tmpRec = (VodFile) recording;
                long c_id = -1;

                // The path is the element's full list path, which parseChannelList always put in
                // the tree. So c_id stays -1 only for an empty path or a category without a valid
                // id.
                String path = tmpRec.getPath();
                if (!path.equals("") && tmpCategoriesByPath.containsKey(path)) {
                    Category tmpEntry = (Category) (tmpCategoriesByPath
                            .get(path));
                    c_id = tmpEntry.getId();
                }

                boolean pathExist = false;
                // Stored recordings are updated, and parsed ones added, only when c_id is not -1;
                // otherwise the recording is skipped.
                for (Object record : localRecordings) {
                    VodFile localRec = (VodFile) record;
                    // Stored recordings are matched by vod id.
                    if (tmpRec.getVodId().compareTo(localRec.getVodId()) == 0) {
                        pathExist = true;
                        if (c_id != -1) {
                            localRec.setTitle(tmpRec.getTitle());
                            localRec.setTimeUpdated(tmpRec.getTimeUpdated());
                            localRec.setTimeCreated(tmpRec.getTimeCreated());
                            localRec.setCategoryId(c_id);
                
                            db.updateVodFile(localRec);
                            tmpRec.setCategoryId(c_id);
                            tmpRec.setId(localRec.getId());
                        }
                        break;
                    }
                }

                if (pathExist == false) {
                    if (c_id != -1) {
                        tmpRec.setCategoryId(c_id);
                        long rec_id = db.saveVodFile(tmpRec);
                        if (rec_id >= 0) {
                            tmpRec.setId(rec_id);
                        }
                    }
                }
            }

            // delete localRecordings
            for (Object localRecording : localRecordings) {
                VodFile localRec = (VodFile) localRecording;

                boolean pathExist = false;
                for (Object tmpRecording : tmpRecordings) {
                    VodFile tmpRec = (VodFile) tmpRecording;
                    String path = tmpRec.getPath();
                    if (tmpRec.getVodId().compareTo(localRec.getVodId()) == 0
                            && !path.equals("")
                            && tmpCategoriesByPath.containsKey(path)) {
                        pathExist = true;
                        break;
                    }
                }

                if (pathExist == false) {
                    db.deleteVodFile(localRec.getId());
                }
            }
            
            db.close();
        }
    }
    
    public void setOfflineMode(boolean mode) {
        this.offlineMode = mode;
    }

    public boolean isOfflineMode() {
        return offlineMode;
    }

    /**
     * 删除频道下载下来的文件,以及将该文件对应的数据删除.
     * @param task 下载任务
     * @return 删除结果
     */
    public boolean deleteDownload(Download task) {
        // Returns true only when the native cancel succeeds and the file is either absent or
        // deleted. Only then is the download row removed.
        boolean ret = false;
        if (p2pService == null) {
            Log.e(TAG, "mP2PService is not ready");
        } else {
            Database db = Database.getInstance(p2pService);
    
            // Called through INIT, which is this same single instance.
            if (!INIT.CancelDownload(task.getChannelId())) {
                Log.e(TAG, "CancelDownload failed");
            } else {
                File file = new File(task.getSavePath());
    
                if (file.exists() && file.isFile() && !file.delete()) {
                    Log.e(TAG, "delete file " + file + " failed");
                } else {
                    db.deleteDownload(task.getId());
    
                    ret = true;
                }
            }
            // Closed on both the success and the failure paths.
            db.close();
        }
        return ret;
    }
    
    /**
     * 检查频道策略, 策略检查器未启动时返回true.
     */
    public boolean checkPolicy(String channel, Policy policy) {
        // Every check passes until init has created the checker.
        if (policyChecker != null) {
            return policyChecker.check(channel, policy);
        } else {
            return true;
        }
    }

    /**
     * 加载JNI库.
     */
    public void loadLibraries() {
        Log.d(TAG, "JNI libraries loading");

        // These must load before any native method below is called; a library that fails to load
        // throws UnsatisfiedLinkError.
        System.loadLibrary("common");
        System.loadLibrary("jsoncpp");
        System.loadLibrary("passor");
        System.loadLibrary("policy_lib");
        System.loadLibrary("zippoStation");

        Log.d(TAG, "JNI libraries loaded");
    }

    /**
     * 停止频道.
     */
    public void stopChannel(boolean offline) {
        // Online, state returns to CHANNELS_LOADED from either STARTED or READY; other states are
        // left as they are.
        if (!offline) {
            state.compareAndSet(State.CHANNEL_STARTED, State.CHANNELS_LOADED);
            state.compareAndSet(State.CHANNEL_READY, State.CHANNELS_LOADED);
        }

        // Replacing the executor interrupts any running start or wait task before the native stop.
        channelExecutor.shutdownNow();
        channelExecutor = Executors.newCachedThreadPool();

        synchronized (lock) {
            // The native stop runs only when a channel was started, and it returns channelState to
            // 1.
            if (channelState == 2) {
                Log.d(TAG, "StopP2pChannel start");
                StopP2pChannel();
                channelState = 1;
                Log.d(TAG, "StopP2pChannel end");
            }
        }
    }

    /**
     * 检查已保存的包文件是否仍然有效, 无效时清除设置并删除文件.
     */
    public boolean isCacheValid(Context context) {
        boolean ret = false;

        try {
            SharedPreferences settings = context.getSharedPreferences(
                    StorageThread.getPreferencesName(), Context.MODE_PRIVATE);
            // With no stored version there is no cached archive to trust, so the method returns
            // false without deleting anything.
            if (!settings.contains("versionname")) {
                return false;
            }

            String files_path = context.getFilesDir().getAbsolutePath();
            String zip_name = StorageThread.getArchiveName();
            File zip_file = new File(files_path, zip_name);

            String version_name = settings.getString("versionname", "");
            String package_name = context.getPackageName();
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(
                    package_name, 0);
            // A different app version clears every stored setting and deletes the archive, forcing
            // it to be fetched again.
            if (pinfo.versionName.compareTo(version_name) != 0) {
                settings.edit().clear().commit();

                if (zip_file.exists()) {
                    zip_file.delete();
                }

                return false;
            }

            // When the signatures differ, the cache counts as valid and the hash is not checked.
            if (Utils.hasDifferentSignature(context)) {
                return true;
            }

            JSONObject pack_hash = new JSONObject();
            pack_hash.put("hash", settings.getString("hash", ""));
            // The archive is checked against the stored hash; a failed check clears the settings
            // and deletes the archive. Any exception leaves ret false.
            ret = Utils.verifyArchive(context, zip_file, pack_hash);

            if (!ret) {
                settings.edit().clear().commit();

                if (zip_file.exists()) {
                    zip_file.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }
    
    /**
     * 下载进度是否已达到100.
     */
    public boolean isDownloadComplete(Download task) {
        // The native progress is compared with 100.0. A failure value of -1 counts as incomplete.
        return INIT.GetDownloadProgress(task.getChannelId()) >= 100.0;
    }

    /**
     * 启动频道下载.
     * @param channelId 频道ID
     * @return 处理结果
     */
    public boolean startDownload(String channelId) {
        // Returns true when a download row already exists or a new one is saved. It returns false
        // when there is no service, dirPath is empty, there is no VOD file with that id, or the
        // save fails.
        boolean ret = true;
        if (p2pService == null) {
            Log.e(TAG, "mP2PService is not ready");
            return false;
        }
        Database db = Database.getInstance(p2pService);
        Object item = db.getDownloadByChannelId(channelId);
        if (item != null) {
            db.close();
            return ret;
        }
        
        if (dirPath.equals("")) {
            Log.e(TAG, "mDirPath is empty");
            db.close();
            return false;
        }
        item = db.getVodFileByVodId(channelId);
        if (item != null) {
            Download task = new Download();
            // Both timestamps are in seconds, matching the recording times set in
            // parseChannelList.
            long now = System.currentTimeMillis() / 1000;

            boolean exist;
            String filePath;
            // Random UUID names are drawn until one matches neither a stored save path nor an
            // existing file.
            do {
                exist = true;
                String uniqueId = UUID.randomUUID().toString();
                filePath = dirPath + File.separator + "download-"
                        + uniqueId + ".mp4";

                File tmpFile = new File(filePath);
                if (db.getDownloadBySavePath(filePath) == null && !tmpFile.exists()) {
                    exist = false;
                }
            } while (exist);

            task.setChannelId(channelId);
            task.setState(1L);
            task.setType(1L);
            task.setTimeLastUpdated(now);
            task.setTimeCreated(now);
            task.setSavePath(filePath);

            long id = db.saveDownload(task);
            if (id < 0) {
                Log.e(TAG, "id < 0");
                db.close();
                return false;
            }
        } else {
            ret = false;
        }
        db.close();
        return ret;
    }

    /**
     * 初始化目录, 启动各工作线程并启动本地服务.
     */
    public void init() {
        // Needs p2pService set first; it is used as the Context for prefs, files and every worker.
        initDeviceId(p2pService);
        dirPath = p2pService.getFilesDir().getAbsolutePath();
        appType = Utils.getAppType(p2pService);

        // Holds the files directory with /tvapps/ appended.
        tvAppsDirPath = dirPath;
        tvAppsDirPath += "/tvapps/";

        if (storageThread == null) {
            storageThread = new StorageThread(p2pService);
            storageThread.start();
        }

        if (policyChecker == null) {
            policyChecker = new PolicyChecker(p2pService);
            policyChecker.start();
        }

        if (monitorThread == null) {
            monitorThread = new MonitorThread(p2pService);
            monitorThread.start();
        }

        if (watchdogThread == null) {
            watchdogThread = new WatchdogThread(p2pService);
            watchdogThread.start();
        }

        // The service start is queued on serialExecutor, so a refresh or mode change submitted
        // later runs after it.
        if (!isRunning()) {
            serialExecutor.submit(new StartServiceTask(this));
        } else {
            Log.d(TAG, "P2PServer is already running");
        }
    }

    /**
     * 下载是否未失败(进度不为-1).
     */
    public boolean isDownloadOk(Download task) {
        boolean status = true;
        double ret = INIT.GetDownloadProgress(task.getChannelId());
        Log.i(TAG, "call GetDownloadProgress(DownloadChannelID = " + task.getChannelId()
                + ", ...) return progress = " + String.format("%.2f", ret));
        // Only exactly -1 counts as failure; any other progress value, including 0, reports true.
        if (ret == -1) {
            Log.e(TAG, "Failed to download channel=" + task.getChannelId());
            status = false;
        }
        return status;
    }

    public void startServerTask() {
        if (downloadExecutor == null) {
            downloadExecutor = Executors.newSingleThreadExecutor();
        }
        // Server tasks run one at a time on their own thread, separate from the serial and status
        // executors.
        downloadExecutor.submit(new ServerTask(this));
    }

    public void refreshChannels() {
        serialExecutor.submit(new RefreshChannelsTask(this));
    }

    public void pollStatus() {
        // Status and readiness polls share one thread, so they run one at a time in submission
        // order.
        statusExecutor.submit(new StatusPollTask(this));
    }

    public void pollReadiness() {
        statusExecutor.submit(new ReadinessPollTask(this));
    }


    /**
     * 本地HTTP服务是否正在运行.
     */
    public boolean isRunning() {
        return state != null && state.get() != State.DISCONNECTED;
    }

    /**
     * 获得本地HTTP服务的频道PLAYLIST URL地址.
     */
    public String getPlaylistUrl() {
        return String
                .format(Locale.getDefault(), PLAYLIST_URL_FORMAT, port);
    }

    /**
     * 获得本地HTTP服务的频道列表URL地址.
     */
    public String getChannelListUrl() {
        return String.format(Locale.getDefault(), CHANNEL_LIST_URL_FORMAT,
                port);
    }

    /**
     * 获取本地HTTP服务的媒体源准备状态URL地址.
     */
    public String getReadinessUrl() {
        return String.format(Locale.getDefault(), READINESS_URL_FORMAT, port);
    }

    /**
     * 获取本地HTTP服务的频道状态URL地址.
     */
    public String getChannelStatusUrl() {
        return String.format(Locale.getDefault(), CHANNEL_STATUS_URL_FORMAT, port);
    }

    /**
     * 获取本地HTTP服务的revert_sequence URL地址.
     */
    public String getRevertSequenceUrl() {
        return String.format(Locale.getDefault(), REVERT_SEQUENCE_URL_FORMAT, port);
    }

    /**
     * 获取频道状态.
     */
    public int getChannelState() {
        return channelState;
    }

    /**
     * 获取本地HTTP服务状态.
     */
    public State getState() {
        return state.get();
    }

	/**
	 * The native methods are resolved from the libraries loaded by loadLibraries, and calling one
	 * before that throws UnsatisfiedLinkError.
	 */
	public native String StartP2pService(String baseDir, int DefaultDownloadBitrate, int OfflineVideoQuality, String SocketFilePath, boolean UseUpnp);
	public native String StopP2pService();
	public native boolean IsP2pLoggedIn();
	
	public native boolean IsChannelListComplete();
	/**
	 * startChannel and stopChannel call these only under lock, and channelState records which one
	 * ran last.
	 */
	public native String StartP2pChannel(String ChannelID, boolean PreCache);
	public native String StopP2pChannel();

	public native String TestUPNP();
	public native int GetHlsServerPort();
	public native boolean DownloadVodOffline(String ChannelID);
    public native boolean GetResource(String requestPath,
            ByteArrayWrapper responseData);
    public native boolean CancelDownload(String ChannelID);
    /**
     * isDownloadComplete treats 100 or more as done, and isDownloadOk treats -1 as failed.
     */
    public native double GetDownloadProgress(String DownloadChannelID);
    public native boolean ExportVodVideo(String channelID, String filePath);
}
