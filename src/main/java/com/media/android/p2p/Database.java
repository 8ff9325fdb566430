/*
 * Stores live channels, channel schedules and their records, VOD categories, VOD files and
 * downloads in one SQLite database, and converts rows to and from the model objects. A shared
 * instance comes from getInstance. The helper builds every table and index on first open, seeds
 * live channels from string-array resources, and drops and rebuilds everything when the stored
 * version differs. Save methods find an existing row by a natural key (live id, schedule name, vod
 * id, category name or channel id), then insert or update it and return the row id. Several
 * lookups also delete later rows that share that key, keeping the first row the cursor returns;
 * query methods close their cursors in finally blocks and print exceptions, so callers get null or
 * an empty collection on failure.
 */
package com.media.android.p2p;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Opening is lazy, as with any SQLiteOpenHelper: the first getReadableDatabase or
 * getWritableDatabase call runs onCreate, onUpgrade or onDowngrade as needed. Schema work
 * therefore happens on whichever thread first touches data.
 */
public class Database extends SQLiteOpenHelper 
{
	private final static boolean LOGGING_ENABLED = false;
	private final static String TAG = "DatabaseHelper";
	/**
	 * Any change to this number makes the next open run onUpgrade or onDowngrade, and both wipe
	 * all stored rows and rebuild the schema.
	 */
	private final static int DATABASE_VERSION = 5;
	/**
	 * File name handed to SQLiteOpenHelper, which keeps the database under the app's private
	 * database directory.
	 */
	private final static String DATABASE_NAME = "intdtvdb";

	// tables
	private final static String TABLE_LIVECHANNELS = "tbl_livechannels";
	/**
	 * Key-value table; its key column is the primary key, so each key holds at most one row.
	 */
	private final static String TABLE_SETTINGS = "tbl_settings";
	private final static String TABLE_LIVECHANNEL_SCHEDULES = "tbl_livechannelschedules";
	private final static String TABLE_LIVECHANNEL_SCHEDULE_RECORDS = "tbl_livechannelschedulerecords";
	private final static String TABLE_CATEGORIES = "tbl_categories";
	private final static String TABLE_VODFILES = "tbl_vodfiles";
	private final static String TABLE_DOWNLOADS = "tbl_downloads";

	/**
	 * Primary key of the live channel table only; every other table names its own id column.
	 */
	private final static String COL_ID = "id";

	// tbl_livechannels columns
	private final static String COL_LIVE_ID = "live_id";
	private final static String COL_NAME = "name";
	private final static String COL_QUALITY = "quality";
	private final static String COL_DESCRIPTION = "description";
	/**
	 * Present in both the live channel and schedule tables; a channel refers to its schedule by
	 * this name, not by schedule id.
	 */
	private final static String COL_SCHEDULE_NAME = "schedule_name";

	// tbl_settings columns
	private final static String COL_KEY = "key";
	private final static String COL_VALUE = "value";
	
	// tbl_livechannelschedules columns
	private final static String COL_SCHEDULE_ID = "schedule_id";
	/**
	 * Stored as text and compared with compareTo in saveSchedule to decide whether an update is
	 * needed.
	 */
	private final static String COL_TIMEZONE_ID = "timezone_id";
	
	// tbl_livechannelschedulerecords columns
	private final static String COL_RECORD_ID = "record_id";
	private final static String COL_TIMEA = "timea";
	private final static String COL_TITLE = "title";
	
	// tbl_categories columns
	private final static String COL_CATEGORY_ID = "category_id";
	private final static String COL_CATEGORY_NAME = "category_name";
	private final static String COL_PARENT_CATEGORY_ID = "parent_category_id";
	private final static String COL_CATEGORY_INTRO = "category_intro";
	/**
	 * Indexed, and used as the map key in getAllCategoriesMap, so two categories with equal values
	 * collapse to one map entry.
	 */
	private final static String COL_CATEGORY_LIST = "category_list";
	private final static String COL_CATEGORY_SDPOSTER = "category_sdposter";
	private final static String COL_CATEGORY_HDPOSTER = "category_hdposter";
	/**
	 * Stored and read back as an integer; the ordering it drives lives in CategoryComparator.
	 */
	private final static String COL_CATEGORY_ORDER = "category_order";

	// tbl_vodfiles columns
	private final static String COL_VODFILE_ID = "vodfile_id";
	/**
	 * Natural key for VOD files: saveVodFile and getVodFileByVodId match rows on it, and
	 * getAllVodFiles dedupes on it.
	 */
	private final static String COL_VOD_ID = "vod_id";
	private final static String COL_VODFILE_TITLE = "vodfile_title";
	/**
	 * Both VOD timestamps are INTEGER columns that cursorToVodFile reads with getInt.
	 */
	private final static String COL_VODFILE_TIME_CREATED = "vodfile_time_created";
	private final static String COL_VODFILE_TIME_UPDATED = "vodfile_time_updated";
	private final static String COL_VODFILE_SDPOSTER = "vodfile_sdposter";
	private final static String COL_VODFILE_HDPOSTER = "vodfile_hdposter";
	
	// tbl_downloads columns
	private final static String COL_DOWNLOAD_ID = "download_id";
	/**
	 * Natural key for downloads: saveDownload decides between insert and update by looking it up.
	 */
	private final static String COL_DOWNLOAD_CHANNEL_ID = "download_channel_id";
	private final static String COL_DOWNLOAD_TYPE = "download_type";
	/**
	 * Indexed, as are the channel id and creation time, for lookups and ordering on those columns.
	 */
	private final static String COL_DOWNLOAD_STATE = "download_state";
	/**
	 * REAL column, read back with getDouble.
	 */
	private final static String COL_DOWNLOAD_PROGRESS = "download_progress";
	private final static String COL_DOWNLOAD_SAVEPATH = "download_savepath";
	private final static String COL_DOWNLOAD_FILESIZE = "download_filesize";
	private final static String COL_DOWNLOAD_TIME_LAST_UPDATED = "download_time_last_updated";
	private final static String COL_DOWNLOAD_TIME_CREATED = "download_time_created";
	private final static String COL_DOWNLOAD_TIME_COMPLETE = "download_time_complete";
	
	/**
	 * Used only to read the default channel string arrays; when built through getInstance it is
	 * the application context.
	 */
	private Context context;

	/******** Create Tables SQL ************/
    private final static String CREATE_TABLE_LIVECHANNELS = "CREATE TABLE "
			+ TABLE_LIVECHANNELS + "(" 
			+ COL_ID + " INTEGER PRIMARY KEY," 
			+ COL_SCHEDULE_NAME + " TEXT," 
			+ COL_LIVE_ID + " TEXT," 
			+ COL_NAME + " TEXT," 
			+ COL_QUALITY + " TEXT," 
			+ COL_DESCRIPTION + " TEXT)";

	/**
	 * Key is TEXT PRIMARY KEY, so inserting a second row with an existing key fails rather than
	 * adding a duplicate.
	 */
	private final static String CREATE_TABLE_SETTINGS = "CREATE TABLE "
			+ TABLE_SETTINGS + "(" + COL_KEY + " TEXT PRIMARY KEY," + COL_VALUE
			+ " TEXT)";
	 
	/**
	 * schedule_id is INTEGER PRIMARY KEY and so aliases the SQLite rowid, which is the value
	 * db.insert returns.
	 */
	private final static String CREATE_TABLE_LIVECHANNEL_SCHEDULES = "CREATE TABLE " 
 		    + TABLE_LIVECHANNEL_SCHEDULES + "(" 
 		    + COL_SCHEDULE_ID + " INTEGER PRIMARY KEY," 
 		    + COL_SCHEDULE_NAME + " TEXT," 
 		    + COL_TIMEZONE_ID + " TEXT)";
	
	/**
	 * Records point at a schedule through schedule_id with no foreign key constraint, so deleting
	 * a schedule leaves its records behind unless they are removed explicitly, as
	 * getScheduleByName does.
	 */
	private final static String CREATE_TABLE_LIVECHANNEL_SCHEDULE_RECORDS = "CREATE TABLE " 
 		    + TABLE_LIVECHANNEL_SCHEDULE_RECORDS + "(" 
		    + COL_RECORD_ID + " INTEGER PRIMARY KEY," 
		    + COL_SCHEDULE_ID + " INTEGER," 
		    + COL_TIMEA + " TEXT," 
		    + COL_TITLE + " TEXT)";

	/**
	 * Each index is named after its column. SQLite index names share one namespace per database,
	 * so no two of these statements may index columns with the same name.
	 */
	private final static String CREATE_INDEX_SCHEDULE_ID = "CREATE INDEX " 
		    + COL_SCHEDULE_ID + " ON " 
		    + TABLE_LIVECHANNEL_SCHEDULE_RECORDS 
		    + " (" + COL_SCHEDULE_ID + ")";
	
	private final static String CREATE_TABLE_CATEGORIES = "CREATE TABLE " 
 		    + TABLE_CATEGORIES + "(" 
		    + COL_CATEGORY_ID + " INTEGER PRIMARY KEY," 
		    + COL_CATEGORY_NAME + " TEXT," 
		    + COL_PARENT_CATEGORY_ID + " INTEGER," 
		    + COL_CATEGORY_INTRO + " TEXT," 
		    + COL_CATEGORY_LIST + " TEXT," 
		    + COL_CATEGORY_SDPOSTER + " TEXT," 
		    + COL_CATEGORY_HDPOSTER + " TEXT," 
		    + COL_CATEGORY_ORDER + " INTEGER)";

	/**
	 * Supports the lookups on category_list; the index name equals the column name.
	 */
	private final static String CREATE_INDEX_CATEGORY_LIST = "CREATE INDEX " 
		    + COL_CATEGORY_LIST + " ON " 
		    + TABLE_CATEGORIES 
		    + " (" + COL_CATEGORY_LIST + ")";
	
	/**
	 * Speeds up the child-category queries that filter on parent_category_id.
	 */
	private final static String CREATE_INDEX_PARENT_CATEGORY_ID = "CREATE INDEX " 
		    + COL_PARENT_CATEGORY_ID + " ON " 
		    + TABLE_CATEGORIES 
		    + " (" + COL_PARENT_CATEGORY_ID + ")";
	
	/**
	 * vodfile_id is the rowid alias and internal key; vod_id is the external key that the save and
	 * lookup methods match on.
	 */
	private final static String CREATE_TABLE_VODFILES = "CREATE TABLE " 
 		    + TABLE_VODFILES + "(" 
		    + COL_VODFILE_ID + " INTEGER PRIMARY KEY," 
		    + COL_VOD_ID + " TEXT," 
		    + COL_CATEGORY_ID + " INTEGER," 
		    + COL_VODFILE_TITLE + " TEXT," 
		    + COL_VODFILE_TIME_CREATED + " INTEGER," 
		    + COL_VODFILE_TIME_UPDATED + " INTEGER," 
		    + COL_VODFILE_SDPOSTER + " TEXT," 
		    + COL_VODFILE_HDPOSTER + " TEXT)";

	private final static String CREATE_INDEX_VOD_ID = "CREATE INDEX " 
		    + COL_VOD_ID + " ON " 
		    + TABLE_VODFILES 
		    + " (" + COL_VOD_ID + ")";

	/**
	 * This index is named category_id. The categories table's own category_id is its INTEGER
	 * PRIMARY KEY and gets no separate index, so the name is used only once.
	 */
	private final static String CREATE_INDEX_CATEGORY_ID = "CREATE INDEX " 
			+ COL_CATEGORY_ID + " ON " 
			+ TABLE_VODFILES 
			+ " (" + COL_CATEGORY_ID + ")";

	/**
	 * Indexes the creation time of VOD files under the name vodfile_time_created.
	 */
	private final static String CREATE_INDEX_VODFILE_TIME_CREATED = "CREATE INDEX " 
			+ COL_VODFILE_TIME_CREATED + " ON " 
			+ TABLE_VODFILES 
			+ " (" + COL_VODFILE_TIME_CREATED + ")";

	/**
	 * download_id is the rowid alias; progress is REAL and the size and timestamps are INTEGER.
	 */
	private final static String CREATE_TABLE_DOWNLOADS = "CREATE TABLE " 
 		    + TABLE_DOWNLOADS + "(" 
		    + COL_DOWNLOAD_ID + " INTEGER PRIMARY KEY," 
		    + COL_DOWNLOAD_CHANNEL_ID + " TEXT," 
		    + COL_DOWNLOAD_TYPE + " INTEGER," 
		    + COL_DOWNLOAD_STATE + " INTEGER," 
		    + COL_DOWNLOAD_PROGRESS + " REAL," 
		    + COL_DOWNLOAD_SAVEPATH + " TEXT," 
		    + COL_DOWNLOAD_FILESIZE + " INTEGER," 
		    + COL_DOWNLOAD_TIME_LAST_UPDATED + " INTEGER," 
		    + COL_DOWNLOAD_TIME_CREATED + " INTEGER," 
		    + COL_DOWNLOAD_TIME_COMPLETE + " INTEGER)";

	private final static String CREATE_INDEX_DOWNLOAD_CHANNEL_ID = "CREATE INDEX " 
		    + COL_DOWNLOAD_CHANNEL_ID + " ON " 
		    + TABLE_DOWNLOADS 
		    + " (" + COL_DOWNLOAD_CHANNEL_ID + ")";

	private final static String CREATE_INDEX_DOWNLOAD_STATE = "CREATE INDEX " 
		    + COL_DOWNLOAD_STATE + " ON " 
		    + TABLE_DOWNLOADS 
		    + " (" + COL_DOWNLOAD_STATE + ")";

	/**
	 * Indexes download creation time; getAllDownloads itself orders by download_id.
	 */
	private final static String CREATE_INDEX_DOWNLOAD_TIME_CREATED = "CREATE INDEX " 
			+ COL_DOWNLOAD_TIME_CREATED + " ON " 
			+ TABLE_DOWNLOADS 
			+ " (" + COL_DOWNLOAD_TIME_CREATED + ")";

	/**
	 * Built on the first getSortedSubCategories call and reused afterwards; the raw Comparator
	 * type means it is applied to the list elements unchecked.
	 */
	private Comparator categoryComparator = null;

	/**
	 * Process-wide instance handed out by getInstance; it stays null until the first call.
	 */
	private static Database instance = null;

	/**
	 * Synchronized so two threads calling at once cannot both see null and build two helpers. The
	 * cached instance holds the application context rather than whatever context the caller
	 * passed, so it does not keep an activity alive.
	 */
	public static synchronized Database getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new Database(context.getApplicationContext());
		}

		return instance;
	}
	
	/**
	 * Does not open or create the file; SQLiteOpenHelper waits until the first readable or
	 * writable database request.
	 */
	public Database(Context context) 
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	public void prepare()
	{
	}

	/**
	 * SQLiteOpenHelper runs this once, for a database file that does not exist yet, inside a
	 * transaction. Tables are created before indexes because each CREATE INDEX needs its table to
	 * exist. If any statement throws, the transaction rolls back and the next open tries again.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		db.execSQL(CREATE_TABLE_LIVECHANNELS);
		db.execSQL(CREATE_TABLE_SETTINGS);
		db.execSQL(CREATE_TABLE_LIVECHANNEL_SCHEDULES);
		db.execSQL(CREATE_TABLE_LIVECHANNEL_SCHEDULE_RECORDS);
		db.execSQL(CREATE_TABLE_CATEGORIES);
		db.execSQL(CREATE_TABLE_VODFILES);
		db.execSQL(CREATE_TABLE_DOWNLOADS);

		db.execSQL(CREATE_INDEX_SCHEDULE_ID);
		db.execSQL(CREATE_INDEX_CATEGORY_LIST);
		db.execSQL(CREATE_INDEX_PARENT_CATEGORY_ID);
		db.execSQL(CREATE_INDEX_VOD_ID);
		db.execSQL(CREATE_INDEX_CATEGORY_ID);
		db.execSQL(CREATE_INDEX_VODFILE_TIME_CREATED);
		db.execSQL(CREATE_INDEX_DOWNLOAD_CHANNEL_ID);
		db.execSQL(CREATE_INDEX_DOWNLOAD_STATE);
		db.execSQL(CREATE_INDEX_DOWNLOAD_TIME_CREATED);

		// Seeding receives this db handle because calling getWritableDatabase from inside onCreate
		// would re-enter the helper while it is still opening, which SQLiteOpenHelper rejects.
		insertDefaultLiveChannels(db);
	}
	
	/**
	 * Runs for any higher version number, whatever the old one was. Every stored channel,
	 * schedule, category, VOD file, download and setting is discarded. Dropping a table also drops
	 * its indexes, so the CREATE INDEX statements in onCreate do not collide with leftovers.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LIVECHANNELS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SETTINGS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LIVECHANNEL_SCHEDULES);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LIVECHANNEL_SCHEDULE_RECORDS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CATEGORIES);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_VODFILES);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOWNLOADS);

		// Rebuilds the empty schema and re-seeds the default live channels, exactly as on a fresh
		// install.
		onCreate(db);
	}

	/**
	 * SQLiteOpenHelper's default downgrade throws. Routing it here makes a lower version number
	 * wipe and rebuild the database the same way an upgrade does.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		onUpgrade(db, oldVersion, newVersion);
	}

	/**
	 * Upsert keyed by live id. It returns the new rowid, -1 if the insert failed, or the id of the
	 * row already stored.
	 */
	public long saveLiveChannel(LiveChannel liveChannel)
	{
		long ret = -1;
		
		// This lookup also deletes extra rows that share the live id, so at most the first of them
		// survives into the branches below.
		LiveChannel dbLiveChannel = getLiveChannelByLiveId(liveChannel.getLiveId());

		if (dbLiveChannel == null)
		{
			SQLiteDatabase db = getWritableDatabase();
			
			ContentValues values = new ContentValues();
			values.put(COL_LIVE_ID, liveChannel.getLiveId());
			values.put(COL_NAME, liveChannel.getName());
			values.put(COL_QUALITY, liveChannel.getQuality());
			values.put(COL_DESCRIPTION, liveChannel.getDescription());
			values.put(COL_SCHEDULE_NAME, liveChannel.getScheduleName());
			
			// Because id is INTEGER PRIMARY KEY, the rowid returned here is the channel's id.
			ret = db.insert(TABLE_LIVECHANNELS, null, values);
			
			if (ret == -1)
				Log.e(TAG, "Insert data into [" + TABLE_LIVECHANNELS + "] table failed.");
		}
		else
		{
			// The update runs only when one of the four fields differs. For example, a stored name
			// "A" against an incoming name "B" triggers one update, while identical values write
			// nothing. compareTo is called on both values, so every getter on both channels must
			// return a non-null string here.
			if (liveChannel.getName().compareTo(dbLiveChannel.getName()) != 0 ||
				liveChannel.getQuality().compareTo(dbLiveChannel.getQuality()) != 0 ||
				liveChannel.getDescription().compareTo(dbLiveChannel.getDescription()) != 0 ||
				liveChannel.getScheduleName().compareTo(dbLiveChannel.getScheduleName()) != 0)
			{
				dbLiveChannel.setName(liveChannel.getName());
				dbLiveChannel.setQuality(liveChannel.getQuality());
				dbLiveChannel.setDescription(liveChannel.getDescription());
				dbLiveChannel.setScheduleName(liveChannel.getScheduleName());
				
				// The stored object is the one modified and written back, so its id and live id
				// are kept; the caller's channel is left unchanged.
				updateLiveChannel(dbLiveChannel);
			}
			
			// The existing id is returned whether or not an update was written.
			ret = dbLiveChannel.getId();
		}
		
		return ret;
	}
	
	/**
	 * Upsert keyed by schedule name. Only the timezone is compared, since the name is the key
	 * itself.
	 */
	public long saveSchedule(ChannelSchedule schedule)
	{
		long ret = -1;
		
		// getScheduleByName deletes duplicate schedules and their records while it looks, so this
		// call can remove rows.
		ChannelSchedule dbSchedule = getScheduleByName(schedule.getScheduleName());
		
		if (dbSchedule == null)
		{
			SQLiteDatabase db = getWritableDatabase();
			
			ContentValues values = new ContentValues();
			values.put(COL_SCHEDULE_NAME, schedule.getScheduleName());
			values.put(COL_TIMEZONE_ID, schedule.getTimezoneId());
			
			ret = db.insert(TABLE_LIVECHANNEL_SCHEDULES, null, values);
			
			if (ret == -1)
				Log.e(TAG, "Insert data into [" + TABLE_LIVECHANNEL_SCHEDULES + "] table failed.");
		}
		else
		{
			if (schedule.getTimezoneId().compareTo(dbSchedule.getTimezoneId()) != 0)
			{
				dbSchedule.setTimezoneId(schedule.getTimezoneId());
				
				// Rewrites both columns of the schedule row whose id came from the lookup.
				updateSchedule(dbSchedule);
			}
			
			ret = dbSchedule.getId();
		}
		
		return ret;
	}
	
	/**
	 * Appends without checking for an existing record, so saving the same record twice yields two
	 * rows with different record ids. It returns the new record id or -1.
	 */
	public long insertScheduleRecord(ScheduleRecord record)
	{
		long ret = -1;
		
		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(COL_SCHEDULE_ID, record.getScheduleId());
		values.put(COL_TIMEA, record.getTimea());
		values.put(COL_TITLE, record.getTitle());

		ret = db.insert(TABLE_LIVECHANNEL_SCHEDULE_RECORDS, null, values);

		if (ret == -1)
			Log.e(TAG, "Insert data into [" + TABLE_LIVECHANNEL_SCHEDULE_RECORDS + "] table failed.");
		
		return ret;
	}
	
	/**
	 * Upsert keyed by vod id. Unlike saveLiveChannel, an existing row is always rewritten in full,
	 * and the caller's object gets the stored id set on it.
	 */
	public long saveVodFile(VodFile vodFile)
	{
		long ret = -1;
		
		VodFile dbVodFile = getVodFileByVodId(vodFile.getVodId());
		
		if (dbVodFile == null)
		{
			SQLiteDatabase db = getWritableDatabase();
			
			ContentValues values = new ContentValues();
			values.put(COL_VOD_ID, vodFile.getVodId());
			values.put(COL_CATEGORY_ID, vodFile.getCategoryId());
			values.put(COL_VODFILE_TITLE, vodFile.getTitle());
			values.put(COL_VODFILE_TIME_CREATED, vodFile.getTimeCreated());
			values.put(COL_VODFILE_TIME_UPDATED, vodFile.getTimeUpdated());
			values.put(COL_VODFILE_SDPOSTER, vodFile.getSdPoster());
			values.put(COL_VODFILE_HDPOSTER, vodFile.getHdPoster());
			
			ret = db.insert(TABLE_VODFILES, null, values);
			
			if (ret == -1)
				Log.e(TAG, "Insert data into [" + TABLE_VODFILES + "] table failed.");
		}
		else
		{
			// Copying the stored id onto the argument is what lets updateVodFile target the right
			// row, since it matches on vodfile_id.
			vodFile.setId(dbVodFile.getId());
			updateVodFile(vodFile);
			
			ret = vodFile.getId();
		}
		
		return ret;
	}
	
	/**
	 * Upsert keyed by category name. On a match every other column is overwritten with the
	 * argument's values, and the argument receives the stored id.
	 */
	public long saveCategory(Category category)
	{
		long ret = -1;
		
		Category dbCategory = getCategoryByName(category.getName());
		
		if (dbCategory == null)
		{
			SQLiteDatabase db = getWritableDatabase();
			
			ContentValues values = new ContentValues();
			values.put(COL_CATEGORY_NAME, category.getName());
			values.put(COL_PARENT_CATEGORY_ID, category.getParentCategoryId());
			values.put(COL_CATEGORY_INTRO, category.getIntro());
			values.put(COL_CATEGORY_LIST, category.getList());
			values.put(COL_CATEGORY_SDPOSTER, category.getSdPoster());
			values.put(COL_CATEGORY_HDPOSTER, category.getHdPoster());
			values.put(COL_CATEGORY_ORDER, category.getOrder());
			
			ret = db.insert(TABLE_CATEGORIES, null, values);
			
			if (ret == -1)
				Log.e(TAG, "Insert data into [" + TABLE_CATEGORIES + "] table failed.");
		}
		else
		{
			category.setId(dbCategory.getId());
			updateCategory(category);
			
			ret = category.getId();
		}
		
		return ret;
	}
	
	/**
	 * Upsert keyed by channel id. getDownloadByChannelId returns only the first matching row, so
	 * any further rows with that channel id are left as they are.
	 */
	public long saveDownload(Download download)
	{
		long ret = -1;
		
		Download dbDownload = getDownloadByChannelId(download.getChannelId());
		
		if (dbDownload == null)
		{
			SQLiteDatabase db = getWritableDatabase();
			
			ContentValues values = new ContentValues();
			values.put(COL_DOWNLOAD_CHANNEL_ID, download.getChannelId());
			values.put(COL_DOWNLOAD_TYPE, download.getType());
			values.put(COL_DOWNLOAD_STATE, download.getState());
			values.put(COL_DOWNLOAD_PROGRESS, download.getProgress());
			values.put(COL_DOWNLOAD_SAVEPATH, download.getSavePath());
			values.put(COL_DOWNLOAD_FILESIZE, download.getFilesize());
			values.put(COL_DOWNLOAD_TIME_LAST_UPDATED, download.getTimeLastUpdated());
			values.put(COL_DOWNLOAD_TIME_CREATED, download.getTimeCreated());
			values.put(COL_DOWNLOAD_TIME_COMPLETE, download.getTimeComplete());
			
			ret = db.insert(TABLE_DOWNLOADS, null, values);
			
			if (ret == -1)
				Log.e(TAG, "Insert data into [" + TABLE_DOWNLOADS + "] table failed.");
		}
		else
		{
			// The id set here is also written back into the download_id column by updateDownload,
			// which keeps it equal to the row's own key.
			download.setId(dbDownload.getId());
			updateDownload(download);
			
			ret = download.getId();
		}
		
		return ret;
	}

	/**
	 * Reads every schedule. When record is true, each one also gets its record list filled in;
	 * otherwise the records are left as the model object sets them.
	 */
	public List getAllSchedules(boolean record)
	{
		Cursor cursor = null;
		List schedules = new ArrayList();

		SQLiteDatabase db = getReadableDatabase();

		try
		{
			cursor = db.rawQuery("SELECT * FROM `" + TABLE_LIVECHANNEL_SCHEDULES + "`", null);

			// An empty table leaves the list empty without entering the loop, and a failed query
			// is printed and also yields an empty or partial list.
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
			{
				do{
					ChannelSchedule schedule = cursorToSchedule(cursor);

					if (schedule != null)
						schedules.add(schedule);
				}while (cursor.moveToNext());
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		
		// Records are fetched only after the schedule cursor is closed, with one extra query per
		// schedule. For example, three schedules cost four queries in all.
		if (record)
		{
			Iterator iterator = schedules.iterator();

			while (iterator.hasNext())
			{
				ChannelSchedule schedule = (ChannelSchedule)iterator.next();
				schedule.setRecords(getScheduleRecords(schedule.getId()));
			}
		}
	
		return schedules;
	}
	
	/**
	 * Returns the VOD files whose vod id is in the given array, keyed by vod id in cursor order.
	 * Ids with no row are simply absent from the map.
	 */
	public Map getVodFilesByVodIds(String vodIds[])
	{
		Cursor cursor = null;
		Map vodFiles = new LinkedHashMap();

		SQLiteDatabase db = getReadableDatabase();

		// One ? placeholder per id keeps every value bound rather than spliced into the SQL, and
		// the args array lines up with the placeholders by position.
		String placeholders[] = new String[vodIds.length];
		String args[] = new String[vodIds.length];

		for (int i = 0; i < vodIds.length; i ++)
		{
			placeholders[i] = "?";
			// String.valueOf turns a null element into the text "null", which is then matched
			// literally.
			args[i] = String.valueOf(vodIds[i]);
		}

		// With three ids the statement has three placeholders and three bound args; the IN list is
		// built even for an empty array.
		String sql = "SELECT * FROM `" + TABLE_VODFILES + "` WHERE `" + COL_VOD_ID + "` IN (" + ArrayJoiner.join(", ", placeholders) + ")";

		// An empty array skips the query entirely, so the method returns an empty map and never
		// runs an IN clause with no values.
		if (vodIds.length > 0)
		{
			try
			{
				cursor = db.rawQuery(sql, args);

				if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
				{
					do{
						VodFile vodFile = cursorToVodFile(cursor);
						// If two rows share a vod id, the later row replaces the earlier value in
						// the map, and the key keeps its first position because LinkedHashMap
						// keeps insertion order on re-put.
						vodFiles.put(vodFile.getVodId(), vodFile);
					}while (cursor.moveToNext());
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				if (cursor != null)
					cursor.close();
			}
		}
	
		return vodFiles;
	}

	/**
	 * Seeds live channels from three parallel string arrays, one row per index; description and
	 * schedule name start empty.
	 */
	public void insertDefaultLiveChannels(SQLiteDatabase db)
	{
		long ret = -1;

		String liveIds[] = context.getResources().getStringArray(R.array.default_livechannel_live_ids);
		String names[] = context.getResources().getStringArray(R.array.default_livechannel_names);
		String qualities[] = context.getResources().getStringArray(R.array.default_livechannel_qualities);
		// Rows are created only for indexes present in all three arrays. For example, lengths 5, 4
		// and 6 give 4 rows, and the extra entries are ignored.
		int count = Math.min(Math.min(liveIds.length, names.length), qualities.length);
		
		// One ContentValues is reused. Every key is put again on each pass, so no value from the
		// previous channel carries over.
		ContentValues values = new ContentValues();
		
		for (int i = 0; i < count; i ++)
		{
			values.put(COL_LIVE_ID, liveIds[i]);
			values.put(COL_NAME, names[i]);
			values.put(COL_QUALITY, qualities[i]);
			values.put(COL_DESCRIPTION, "");
			values.put(COL_SCHEDULE_NAME, "");
			
			ret = db.insert(TABLE_LIVECHANNELS, null, values);
			
			if (ret == -1)
				Log.e(TAG, "Insert default data into [" + TABLE_LIVECHANNELS + "] table failed.");
		}
	}

	/**
	 * Rewrites all five columns of the row whose id matches, and returns the number of rows
	 * changed: 1 for a stored channel, 0 if the id is not in the table.
	 */
	public int updateLiveChannel(LiveChannel channel)
	{
		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(COL_LIVE_ID, channel.getLiveId());
		values.put(COL_NAME, channel.getName());
		values.put(COL_QUALITY, channel.getQuality());
		values.put(COL_DESCRIPTION, channel.getDescription());
		values.put(COL_SCHEDULE_NAME, channel.getScheduleName());

		// updating row
		return db.update(TABLE_LIVECHANNELS, values, COL_ID + " = " + channel.getId(), null);
	}
	
	/**
	 * Matches on schedule_id, so the object must carry the id read from the table; the name is
	 * rewritten along with the timezone.
	 */
	public int updateSchedule(ChannelSchedule schedule)
	{
		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(COL_SCHEDULE_NAME, schedule.getScheduleName());
		values.put(COL_TIMEZONE_ID, schedule.getTimezoneId());

		// updating row
		return db.update(TABLE_LIVECHANNEL_SCHEDULES, values, COL_SCHEDULE_ID + " = " + schedule.getId(), null);
	}
	
	/**
	 * Matches on vodfile_id, not vod_id, so an object whose id was never set from the table
	 * updates nothing.
	 */
	public int updateVodFile(VodFile vodFile)
	{
		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(COL_VOD_ID, vodFile.getVodId());
		values.put(COL_CATEGORY_ID, vodFile.getCategoryId());
		values.put(COL_VODFILE_TITLE, vodFile.getTitle());
		values.put(COL_VODFILE_TIME_CREATED, vodFile.getTimeCreated());
		values.put(COL_VODFILE_TIME_UPDATED, vodFile.getTimeUpdated());
		values.put(COL_VODFILE_SDPOSTER, vodFile.getSdPoster());
		values.put(COL_VODFILE_HDPOSTER, vodFile.getHdPoster());

		// updating row
		return db.update(TABLE_VODFILES, values, COL_VODFILE_ID + " = " + vodFile.getId(), null);
	}
	
	/**
	 * Matches on category_id and rewrites the name as well, so renaming a category through this
	 * method changes the key that saveCategory looks up.
	 */
	public int updateCategory(Category category)
	{
		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(COL_CATEGORY_NAME, category.getName());
		values.put(COL_PARENT_CATEGORY_ID, category.getParentCategoryId());
		values.put(COL_CATEGORY_INTRO, category.getIntro());
		values.put(COL_CATEGORY_LIST, category.getList());
		values.put(COL_CATEGORY_SDPOSTER, category.getSdPoster());
		values.put(COL_CATEGORY_HDPOSTER, category.getHdPoster());
		values.put(COL_CATEGORY_ORDER, category.getOrder());

		// updating row
		return db.update(TABLE_CATEGORIES, values, COL_CATEGORY_ID + " = " + category.getId(), null);
	}
	
	/**
	 * Rewrites every column of the download row with the given id, and returns the count of rows
	 * changed.
	 */
	public int updateDownload(Download download)
	{
		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(COL_DOWNLOAD_ID, download.getId());
		values.put(COL_DOWNLOAD_CHANNEL_ID, download.getChannelId());
		values.put(COL_DOWNLOAD_TYPE, download.getType());
		values.put(COL_DOWNLOAD_STATE, download.getState());
		values.put(COL_DOWNLOAD_PROGRESS, download.getProgress());
		values.put(COL_DOWNLOAD_SAVEPATH, download.getSavePath());
		values.put(COL_DOWNLOAD_FILESIZE, download.getFilesize());
		values.put(COL_DOWNLOAD_TIME_LAST_UPDATED, download.getTimeLastUpdated());
		values.put(COL_DOWNLOAD_TIME_CREATED, download.getTimeCreated());
		values.put(COL_DOWNLOAD_TIME_COMPLETE, download.getTimeComplete());

		// updating row
		return db.update(TABLE_DOWNLOADS, values, COL_DOWNLOAD_ID + " = " + download.getId(), null);
	}
	
	/**
	 * Returns the first row with this name or null. Unlike the live id lookup it deletes nothing,
	 * and the other rows with the same name can be read through getLiveChannelsByName.
	 */
	public LiveChannel getLiveChannelByName(String name)
	{
		String sql;
		Cursor cursor = null;
		LiveChannel channel = null;

		SQLiteDatabase db = getReadableDatabase();

		sql = "SELECT * FROM `" + TABLE_LIVECHANNELS + "` WHERE `" + COL_NAME + "` = ?";
		
		try
		{
			// A null name is bound as the text "null", so it matches only a channel literally
			// named that.
			cursor = db.rawQuery(sql, new String[] { String.valueOf(name) });

			if (cursor != null && cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				channel = cursorToLiveChannel(cursor);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		return channel;
	}
	
	/**
	 * Maps the row the cursor is positioned on; callers must move the cursor first. It returns
	 * null only for a null or empty cursor. A column absent from the result leaves that field at
	 * the model's default, so a narrow projection still works.
	 */
	public LiveChannel cursorToLiveChannel(Cursor cursor)
	{
		LiveChannel channel = null;
		
		if (cursor != null && cursor.getCount() > 0)
		{
			channel = new LiveChannel();
			int index = -1;

			index = cursor.getColumnIndex(COL_ID);
			
			if (index >= 0)
				channel.setId(cursor.getInt(index));
			
			index = cursor.getColumnIndex(COL_LIVE_ID);
			
			if (index >= 0)
				channel.setLiveId(cursor.getString(index));
			
			index = cursor.getColumnIndex(COL_NAME);
			
			if (index >= 0)
				channel.setName(cursor.getString(index));
			
			index = cursor.getColumnIndex(COL_QUALITY);
			
			if (index >= 0)
				channel.setQuality(cursor.getString(index));
			
			index = cursor.getColumnIndex(COL_DESCRIPTION);
			
			if (index >= 0)
				channel.setDescription(cursor.getString(index));
			
			index = cursor.getColumnIndex(COL_SCHEDULE_NAME);
			
			if (index >= 0)
				channel.setScheduleName(cursor.getString(index));
		}
		
		return channel;
	}
	
	/**
	 * Same pattern as the channel mapper: reads the current row, skips absent columns, and returns
	 * null only for a null or empty cursor.
	 */
	public ChannelSchedule cursorToSchedule(Cursor cursor)
	{
		ChannelSchedule schedule = null;
		
		if (cursor != null && cursor.getCount() > 0)
		{
			schedule = new ChannelSchedule();
			int index = -1;

			index = cursor.getColumnIndex(COL_SCHEDULE_ID);
			
			if (index >= 0)
				schedule.setId(cursor.getInt(index));
			
			index = cursor.getColumnIndex(COL_SCHEDULE_NAME);
			
			if (index >= 0)
				schedule.setScheduleName(cursor.getString(index));
			
			index = cursor.getColumnIndex(COL_TIMEZONE_ID);
			
			if (index >= 0)
				schedule.setTimezoneId(cursor.getString(index));
		}
		
		return schedule;
	}
	
	/**
	 * Builds a record from the current row; the schedule id it reads is the link back to the
	 * parent schedule.
	 */
	public ScheduleRecord cursorToScheduleRecord(Cursor cursor)
	{
		ScheduleRecord record = null;
		
		if (cursor != null && cursor.getCount() > 0)
		{
			record = new ScheduleRecord();
			int index = -1;

			index = cursor.getColumnIndex(COL_RECORD_ID);
			
			if (index >= 0)
				record.setRecordId(cursor.getInt(index));
			
			index = cursor.getColumnIndex(COL_SCHEDULE_ID);
			
			if (index >= 0)
				record.setScheduleId(cursor.getInt(index));
			
			index = cursor.getColumnIndex(COL_TIMEA);
			
			if (index >= 0)
				record.setTimea(cursor.getString(index));
			
			index = cursor.getColumnIndex(COL_TITLE);
			
			if (index >= 0)
				record.setTitle(cursor.getString(index));
		}
		
		return record;
	}
	
	/**
	 * Reads the category from the current row; parent id and order come back as ints, and missing
	 * columns keep the model defaults.
	 */
	public Category cursorToCategory(Cursor cursor)
	{
		Category category = null;
		
		if (cursor != null && cursor.getCount() > 0)
		{
			category = new Category();
			int index = -1;

			index = cursor.getColumnIndex(COL_CATEGORY_ID);
			
			if (index >= 0)
				category.setId(cursor.getInt(index));
			
			index = cursor.getColumnIndex(COL_CATEGORY_NAME);
			
			if (index >= 0)
				category.setName(cursor.getString(index));
			
			index = cursor.getColumnIndex(COL_PARENT_CATEGORY_ID);
			
			if (index >= 0)
				category.setParentCategoryId(cursor.getInt(index));
			
			index = cursor.getColumnIndex(COL_CATEGORY_INTRO);
			
			if (index >= 0)
				category.setIntro(cursor.getString(index));
			
			index = cursor.getColumnIndex(COL_CATEGORY_LIST);
			
			if (index >= 0)
				category.setList(cursor.getString(index));
			
			index = cursor.getColumnIndex(COL_CATEGORY_SDPOSTER);
			
			if (index >= 0)
				category.setSdPoster(cursor.getString(index));
			
			index = cursor.getColumnIndex(COL_CATEGORY_HDPOSTER);
			
			if (index >= 0)
				category.setHdPoster(cursor.getString(index));
			
			index = cursor.getColumnIndex(COL_CATEGORY_ORDER);
			
			if (index >= 0)
				category.setOrder(cursor.getInt(index));
		}
		
		return category;
	}
	
	/**
	 * Both timestamps are read with getInt, so they come back as 32-bit values.
	 */
	public VodFile cursorToVodFile(Cursor cursor)
	{
		VodFile vodFile = null;
		
		if (cursor != null && cursor.getCount() > 0)
		{
			vodFile = new VodFile();
			int index = -1;

			index = cursor.getColumnIndex(COL_VODFILE_ID);
			
			if (index >= 0)
				vodFile.setId(cursor.getInt(index));
			
			index = cursor.getColumnIndex(COL_VOD_ID);
			
			if (index >= 0)
				vodFile.setVodId(cursor.getString(index));
			
			index = cursor.getColumnIndex(COL_CATEGORY_ID);
			
			if (index >= 0)
				vodFile.setCategoryId(cursor.getInt(index));
			
			index = cursor.getColumnIndex(COL_VODFILE_TITLE);
			
			if (index >= 0)
				vodFile.setTitle(cursor.getString(index));
			
			index = cursor.getColumnIndex(COL_VODFILE_TIME_CREATED);
			
			if (index >= 0)
				vodFile.setTimeCreated(cursor.getInt(index));
			
			index = cursor.getColumnIndex(COL_VODFILE_TIME_UPDATED);
			
			if (index >= 0)
				vodFile.setTimeUpdated(cursor.getInt(index));
			
			index = cursor.getColumnIndex(COL_VODFILE_SDPOSTER);
			
			if (index >= 0)
				vodFile.setSdPoster(cursor.getString(index));
			
			index = cursor.getColumnIndex(COL_VODFILE_HDPOSTER);
			
			if (index >= 0)
				vodFile.setHdPoster(cursor.getString(index));
		}
		
		return vodFile;
	}
	
	/**
	 * Progress is read as a double from its REAL column; the file size and all three timestamps
	 * are read with getInt.
	 */
	public Download cursorToDownload(Cursor cursor)
	{
		Download download = null;
		
		if (cursor != null && cursor.getCount() > 0)
		{
			download = new Download();
			int index = -1;

			index = cursor.getColumnIndex(COL_DOWNLOAD_ID);
			
			if (index >= 0)
				download.setId(cursor.getInt(index));
			
			index = cursor.getColumnIndex(COL_DOWNLOAD_CHANNEL_ID);
			
			if (index >= 0)
				download.setChannelId(cursor.getString(index));
			
			index = cursor.getColumnIndex(COL_DOWNLOAD_TYPE);
			
			if (index >= 0)
				download.setType(cursor.getInt(index));
			
			index = cursor.getColumnIndex(COL_DOWNLOAD_STATE);
			
			if (index >= 0)
				download.setState(cursor.getInt(index));
			
			index = cursor.getColumnIndex(COL_DOWNLOAD_PROGRESS);
			
			if (index >= 0)
				download.setProgress(cursor.getDouble(index));
			
			index = cursor.getColumnIndex(COL_DOWNLOAD_SAVEPATH);
			
			if (index >= 0)
				download.setSavePath(cursor.getString(index));
			
			index = cursor.getColumnIndex(COL_DOWNLOAD_FILESIZE);
			
			if (index >= 0)
				download.setFilesize(cursor.getInt(index));
			
			index = cursor.getColumnIndex(COL_DOWNLOAD_TIME_LAST_UPDATED);
			
			if (index >= 0)
				download.setTimeLastUpdated(cursor.getInt(index));
			
			index = cursor.getColumnIndex(COL_DOWNLOAD_TIME_CREATED);
			
			if (index >= 0)
				download.setTimeCreated(cursor.getInt(index));
			
			index = cursor.getColumnIndex(COL_DOWNLOAD_TIME_COMPLETE);
			
			if (index >= 0)
				download.setTimeComplete(cursor.getInt(index));
		}
		
		return download;
	}
	
	/**
	 * The id is quoted in the SQL, yet it still matches because SQLite applies the INTEGER
	 * affinity of schedule_id to the compared text. The rows come back ordered by record id, and
	 * an unknown id gives an empty list.
	 */
	public List getScheduleRecords(long scheduleId)
	{
		String sql;
		Cursor cursor = null;

		SQLiteDatabase db = getReadableDatabase();

		sql = "SELECT * FROM `" + TABLE_LIVECHANNEL_SCHEDULE_RECORDS + "` WHERE `" + COL_SCHEDULE_ID + "` = '" + scheduleId + "' ORDER BY " + COL_RECORD_ID + " ASC";
		List records = new ArrayList();
		
		try
		{
			cursor = db.rawQuery(sql, null);

			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
			{
				do
				{
					ScheduleRecord record = cursorToScheduleRecord(cursor);

					if (record != null)
						records.add(record);
				}
				while (cursor.moveToNext());
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		
		return records;
	}

	/**
	 * Looks up by the table's primary key, so at most one row can match; the result is null when
	 * it is absent or the query fails.
	 */
	public LiveChannel getLiveChannelById(long id)
	{
		String sql;
		Cursor cursor = null;
		LiveChannel channel = null;

		SQLiteDatabase db = getReadableDatabase();

		sql = "SELECT * FROM `" + TABLE_LIVECHANNELS + "` WHERE `" + COL_ID + "` = '" + id + "'";

		try
		{
			cursor = db.rawQuery(sql, null);

			if (cursor != null && cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				channel = cursorToLiveChannel(cursor);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		
		return channel;
	}
	
	/**
	 * Returns the first row with this live id and deletes every other row that shares it, so a
	 * read here can shrink the table.
	 */
	public LiveChannel getLiveChannelByLiveId(String liveId)
	{
		String sql;
		Cursor cursor = null;
		LiveChannel channel = null;

		SQLiteDatabase db = getReadableDatabase();

		sql = "SELECT * FROM `" + TABLE_LIVECHANNELS + "` WHERE `" + COL_LIVE_ID + "` = ?";

		try
		{
			cursor = db.rawQuery(sql, new String[] { String.valueOf(liveId) });

			if (cursor != null && cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				channel = cursorToLiveChannel(cursor);
				
				// drop duplicate rows with the same live id
				while (cursor.moveToNext())
				{
					int index = cursor.getColumnIndex(COL_ID);
					
					if (index >= 0)
					{
						int id = cursor.getInt(index);
						// Each extra row is deleted by its primary key while the cursor is still
						// being walked; the channel returned is always the one from the first row.
						deleteLiveChannel(id);
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		
		return channel;
	}
	
	/**
	 * Takes an int, while the other id lookups take long; the quoted value matches through the
	 * INTEGER column's affinity.
	 */
	public ChannelSchedule getScheduleById(int id)
	{
		String sql;
		Cursor cursor = null;
		ChannelSchedule schedule = null;

		SQLiteDatabase db = getReadableDatabase();

		sql = "SELECT * FROM `" + TABLE_LIVECHANNEL_SCHEDULES + "` WHERE `" + COL_SCHEDULE_ID + "` = '" + id + "'";

		try
		{
			cursor = db.rawQuery(sql, null);

			if (cursor != null && cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				schedule = cursorToSchedule(cursor);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		
		return schedule;
	}
	
	/**
	 * Returns the first schedule with this name, and removes each later duplicate along with all
	 * of its records.
	 */
	public ChannelSchedule getScheduleByName(String scheduleName)
	{
		String sql;
		Cursor cursor = null;
		ChannelSchedule schedule = null;

		SQLiteDatabase db = getReadableDatabase();

		sql = "SELECT * FROM `" + TABLE_LIVECHANNEL_SCHEDULES + "` WHERE `" + COL_SCHEDULE_NAME + "` = ?";

		try
		{
			cursor = db.rawQuery(sql, new String[] { String.valueOf(scheduleName) });

			if (cursor != null && cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				schedule = cursorToSchedule(cursor);
				
				// drop duplicate schedules together with their records
				while (cursor.moveToNext())
				{
					int index = cursor.getColumnIndex(COL_SCHEDULE_ID);
					
					if (index >= 0)
					{
						long id = cursor.getLong(index);
						// The records go first, so no records are left pointing at a schedule id
						// that no longer exists.
						deleteScheduleRecordsBySchedule(id);
						deleteSchedule(id);
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		
		return schedule;
	}
	
	/**
	 * At most one row can match the primary key; the result is null if none does.
	 */
	public Category getCategoryById(long id)
	{
		String sql;
		Cursor cursor = null;
		Category category = null;

		SQLiteDatabase db = getReadableDatabase();

		sql = "SELECT * FROM `" + TABLE_CATEGORIES + "` WHERE `" + COL_CATEGORY_ID + "` = '" + id + "'";

		try
		{
			cursor = db.rawQuery(sql, null);

			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
			{
				category = cursorToCategory(cursor);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		
		return category;
	}
	
	/**
	 * Returns the first category with this name and deletes the rest by id. saveCategory relies on
	 * this to keep one row per name.
	 */
	public Category getCategoryByName(String categoryName)
	{
		String sql;
		Cursor cursor = null;
		Category category = null;

		SQLiteDatabase db = getReadableDatabase();

		sql = "SELECT * FROM `" + TABLE_CATEGORIES + "` WHERE `" + COL_CATEGORY_NAME + "` = ?";

		try
		{
			cursor = db.rawQuery(sql, new String[] { String.valueOf(categoryName) });

			if (cursor != null && cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				category = cursorToCategory(cursor);
				
				// drop duplicate rows with the same name
				while (cursor.moveToNext())
				{
					int index = cursor.getColumnIndex(COL_CATEGORY_ID);
					
					if (index >= 0)
					{
						int id = cursor.getInt(index);
						deleteCategory(id);
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		
		return category;
	}
	
	/**
	 * Lists every category whose parent id matches, in whatever order SQLite returns them;
	 * getSortedSubCategories sorts the result afterwards.
	 */
	public List getCategoriesByParentId(long parentId)
	{
		String sql;
		Cursor cursor = null;

		SQLiteDatabase db = getReadableDatabase();

		List categories = new ArrayList();
		sql = "SELECT * FROM `" + TABLE_CATEGORIES + "` WHERE `" + COL_PARENT_CATEGORY_ID + "` = '" + parentId + "'";

		try
		{
			cursor = db.rawQuery(sql, null);

			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
			{
				do
				{
					Category category = cursorToCategory(cursor);
					categories.add(category);
				}
				while (cursor.moveToNext());
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		
		return categories;
	}
	
	/**
	 * Keys each category by its list value. Rows with equal list values collapse to the last one
	 * read, keeping the first one's position in iteration order.
	 */
	public Map getAllCategoriesMap()
	{
		Cursor cursor = null;
		Map categories = new LinkedHashMap();

		SQLiteDatabase db = getReadableDatabase();

		try
		{
			cursor = db.rawQuery("SELECT * FROM `" + TABLE_CATEGORIES + "`", null);

			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
			{
				do{
					Category category = cursorToCategory(cursor);
					categories.put(category.getList(), category);
				}while (cursor.moveToNext());
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
	
		return categories;
	}

	/**
	 * Reads all VOD files, keeping the first row for each vod id and deleting every later
	 * duplicate from the table. Each row is checked against the whole list built so far, so the
	 * work grows with the square of the row count.
	 */
	public List getAllVodFiles()
	{
		Cursor cursor = null;
		List vodFiles = new ArrayList();

		SQLiteDatabase db = getReadableDatabase();

		try
		{
			cursor = db.rawQuery("SELECT * FROM `" + TABLE_VODFILES + "`", null);

			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
			{
				do{
					VodFile vodFile = cursorToVodFile(cursor);
					Iterator iterator = vodFiles.iterator();
					boolean exist = false;
					
					while (iterator.hasNext())
					{
						VodFile item = (VodFile)iterator.next();
						
						if (item.getVodId().compareTo(vodFile.getVodId()) == 0)
						{
							exist = true;
							// The row just read is the one deleted, never the earlier one already
							// kept. For example, rows with ids 4 and 9 sharing a vod id keep 4 and
							// delete 9.
							deleteVodFile(vodFile.getId());
							break;
						}
					}
					
					if (!exist)
						vodFiles.add(vodFile);
				}while (cursor.moveToNext());
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
	
		return vodFiles;
	}

	/**
	 * Primary-key lookup; returns null when no row has this id.
	 */
	public VodFile getVodFileById(long id)
	{
		String sql;
		Cursor cursor = null;
		VodFile vodFile = null;

		SQLiteDatabase db = getReadableDatabase();

		sql = "SELECT * FROM `" + TABLE_VODFILES + "` WHERE `" + COL_VODFILE_ID + "` = '" + id + "'";

		try
		{
			cursor = db.rawQuery(sql, null);

			if (cursor != null && cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				vodFile = cursorToVodFile(cursor);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		
		return vodFile;
	}
	
	/**
	 * Returns the first row with this vod id and deletes the rest. saveVodFile uses this to choose
	 * between inserting and updating.
	 */
	public VodFile getVodFileByVodId(String vodId)
	{
		String sql;
		Cursor cursor = null;
		VodFile vodFile = null;

		SQLiteDatabase db = getReadableDatabase();

		sql = "SELECT * FROM `" + TABLE_VODFILES + "` WHERE `" + COL_VOD_ID + "` = ?";

		try
		{
			cursor = db.rawQuery(sql, new String[] { String.valueOf(vodId) });

			if (cursor != null && cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				vodFile = cursorToVodFile(cursor);
				
				// drop duplicate rows with the same vod id
				while (cursor.moveToNext())
				{
					int index = cursor.getColumnIndex(COL_VODFILE_ID);
					
					if (index >= 0)
					{
						int id = cursor.getInt(index);
						deleteVodFile(id);
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		
		return vodFile;
	}

	/**
	 * Reads every live channel and dedupes by live id as it goes. A row whose live id is already
	 * in the list is deleted from the table and left out of the result.
	 */
	public List getAllLiveChannels()
	{
		List liveChannels = new ArrayList();

		SQLiteDatabase db = getReadableDatabase();

		Cursor cursor = null;

		try
		{
			cursor = db.rawQuery("SELECT * FROM `" + TABLE_LIVECHANNELS + "`", null);

			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
			{
				do
				{
					LiveChannel channel = cursorToLiveChannel(cursor);

					Iterator iterator = liveChannels.iterator();
						
					while (iterator.hasNext())
					{
						LiveChannel item = (LiveChannel)iterator.next();
							
						// compareTo requires a non-null live id on both channels; the default
						// seeding always writes one.
						if (channel.getLiveId().compareTo(item.getLiveId()) == 0)
						{
							deleteLiveChannel(channel.getId());
							channel = null;
							break;
						}
					}

					if (channel != null)
						liveChannels.add(channel);
				}
				while (cursor.moveToNext());
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		return liveChannels;
	}
	
	/**
	 * Returns each distinct channel name once, skipping null and empty names.
	 */
	public List getDistinctLiveChannelNames()
	{
		String name = null;
		Cursor cursor = null;
		List liveChannelNames = new ArrayList();

		SQLiteDatabase db = getReadableDatabase();
		
		try
		{
			cursor = db.rawQuery("SELECT DISTINCT `" + COL_NAME + "` FROM `" + TABLE_LIVECHANNELS + "`", null);

			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
			{
				do
				{
					int index = cursor.getColumnIndex(COL_NAME);
					
					if (index >= 0)
						name = cursor.getString(index);

					// In a do-while loop, continue jumps to the moveToNext test, so a skipped name
					// still advances the cursor instead of looping forever.
					if (name == null || name.compareTo("") == 0)
						continue;
					else
						liveChannelNames.add(name);
				}
				while (cursor.moveToNext());
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		return liveChannelNames;
	}
	
	/**
	 * Returns every channel with this name, unlike getLiveChannelByName, which returns only the
	 * first.
	 */
	public List getLiveChannelsByName(String name)
	{
		Cursor cursor = null;
		List liveChannels = new ArrayList();

		SQLiteDatabase db = getReadableDatabase();
		String sql = "SELECT * FROM `" + TABLE_LIVECHANNELS + "` WHERE `" + COL_NAME + "` = ?";

		try
		{
			cursor = db.rawQuery(sql, new String[] { String.valueOf(name) });

			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
			{
				do
				{
					LiveChannel channel = cursorToLiveChannel(cursor);

					if (channel != null)
						liveChannels.add(channel);
				}
				while (cursor.moveToNext());
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		
		return liveChannels;
	}

	/**
	 * Returns the direct children of the given parent, in the order SQLite returns them;
	 * grandchildren are not included.
	 */
	public List getChildCategories(long parentId)
	{
		Cursor cursor = null;
		List categories = new ArrayList();

		String sql = "SELECT * FROM `" + TABLE_CATEGORIES + "` WHERE `" + COL_PARENT_CATEGORY_ID + "`='" + parentId + "'";

		SQLiteDatabase db = getReadableDatabase();

		try
		{
			cursor = db.rawQuery(sql, null);

			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
			{
				do
				{
					Category category = cursorToCategory(cursor);
					categories.add(category);
				}
				while (cursor.moveToNext());
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		return categories;
	}

	/**
	 * Lists the VOD files filed under one category, with no dedupe by vod id.
	 */
	public List getVodFilesByCategoryId(long categoryId)
	{
		Cursor cursor = null;
		List vodFiles = new ArrayList();

		String sql = "SELECT * FROM `" + TABLE_VODFILES + "` WHERE `" + COL_CATEGORY_ID + "` = '" + categoryId + "'";

		SQLiteDatabase db = getReadableDatabase();

		try
		{
			cursor = db.rawQuery(sql, null);

			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
			{
				do
				{
					VodFile vodFile = cursorToVodFile(cursor);
					vodFiles.add(vodFile);
				}
				while (cursor.moveToNext());
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		return vodFiles;
	}

	/**
	 * Finds the parent category by a fixed name, then sorts its children with CategoryComparator.
	 * If that parent is missing, the result is an empty list.
	 */
	public List getSortedSubCategories()
	{
		List categories = new ArrayList();
		Category parentCategory = getCategoryByName("新唐人");

		if (parentCategory != null)
		{
			categories = getCategoriesByParentId(parentCategory.getId());

			// The comparator is built once and kept in the field, so later calls reuse the same
			// instance.
			if (categoryComparator == null)
				categoryComparator = new CategoryComparator(this);

			// Sorts the list in place; the list is a fresh ArrayList from the query, so no stored
			// state changes.
			Collections.sort(categories, categoryComparator);
		}

		return categories;
	}

	/**
	 * Primary-key lookup for a download; returns null if it is absent.
	 */
	public Download getDownloadById(long id)
	{
		String sql;
		Cursor cursor = null;
		Download download = null;

		SQLiteDatabase db = getReadableDatabase();

		sql = "SELECT * FROM `" + TABLE_DOWNLOADS + "` WHERE `" + COL_DOWNLOAD_ID + "` = '" + id + "'";

		try
		{
			cursor = db.rawQuery(sql, null);

			if (cursor != null && cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				download = cursorToDownload(cursor);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		
		return download;
	}
	
	/**
	 * Returns only the first matching row and deletes nothing, so extra rows with the same channel
	 * id stay in the table.
	 */
	public Download getDownloadByChannelId(String channelId)
	{
		String sql;
		Cursor cursor = null;
		Download download = null;

		SQLiteDatabase db = getReadableDatabase();

		sql = "SELECT * FROM `" + TABLE_DOWNLOADS + "` WHERE `" + COL_DOWNLOAD_CHANNEL_ID + "` = ?";

		try
		{
			cursor = db.rawQuery(sql, new String[] { String.valueOf(channelId) });

			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
			{
				download = cursorToDownload(cursor);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		
		return download;
	}
	
	/**
	 * Finds a download by its saved file path; with several matches, the first row the cursor
	 * returns wins.
	 */
	public Download getDownloadBySavePath(String savePath)
	{
		String sql;
		Cursor cursor = null;
		Download download = null;

		SQLiteDatabase db = getReadableDatabase();

		sql = "SELECT * FROM `" + TABLE_DOWNLOADS + "` WHERE `" + COL_DOWNLOAD_SAVEPATH + "` = ?";

		try
		{
			cursor = db.rawQuery(sql, new String[] { String.valueOf(savePath) });

			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
			{
				download = cursorToDownload(cursor);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		
		return download;
	}

	/**
	 * Ordered by download id, which follows the order the rows were inserted as long as rowids
	 * keep increasing.
	 */
	public List getAllDownloads()
	{
		Cursor cursor = null;
		List downloads = new ArrayList();

		SQLiteDatabase db = getReadableDatabase();

		try
		{
			cursor = db.rawQuery("SELECT * FROM `" + TABLE_DOWNLOADS + "` ORDER BY " + COL_DOWNLOAD_ID + " ASC", null);

			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
			{
				do{
					Download download = cursorToDownload(cursor);
					downloads.add(download);
				}while (cursor.moveToNext());
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
	
		return downloads;
	}
	
	/**
	 * Deletes by primary key; an unknown id deletes nothing and raises no error.
	 */
	public void deleteLiveChannel(long id)
	{
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_LIVECHANNELS, COL_ID + " = " + id, null);
	}
	
	/**
	 * Removes only the schedule row; its records remain unless deleteScheduleRecordsBySchedule is
	 * also called.
	 */
	public void deleteSchedule(long scheduleId)
	{
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_LIVECHANNEL_SCHEDULES, COL_SCHEDULE_ID + " = " + scheduleId, null);
	}
	
	/**
	 * Removes a single schedule record by its record id.
	 */
	public void deleteScheduleRecord(long recordId)
	{
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_LIVECHANNEL_SCHEDULE_RECORDS, COL_RECORD_ID + " = " + recordId, null);
	}
	
	/**
	 * Removes every record of one schedule in a single statement.
	 */
	public void deleteScheduleRecordsBySchedule(long scheduleId)
	{
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_LIVECHANNEL_SCHEDULE_RECORDS, COL_SCHEDULE_ID + " = " + scheduleId, null);
	}
	
	/**
	 * Deletes the category row only; child categories and VOD files that point at its id are left
	 * untouched.
	 */
	public void deleteCategory(long categoryId)
	{
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_CATEGORIES, COL_CATEGORY_ID + " = " + categoryId, null);
	}
	
	/**
	 * Deletes one VOD file by its internal id, which is what the dedupe paths pass in.
	 */
	public void deleteVodFile(long vodFileId)
	{
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_VODFILES, COL_VODFILE_ID + " = " + vodFileId, null);
	}
	
	/**
	 * Removes every VOD file row whose vod id equals the given number.
	 */
	public void deleteVodFilesByVodId(long vodId)
	{
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_VODFILES, COL_VOD_ID + " = " + vodId, null);
	}
	
	/**
	 * Deletes a download row by its id; nothing else in the database refers to it.
	 */
	public void deleteDownload(long downloadId)
	{
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_DOWNLOADS, COL_DOWNLOAD_ID + " = " + downloadId, null);
	}
}
