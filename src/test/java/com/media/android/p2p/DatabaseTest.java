/*
 * Robolectric tests of Database for live channels, schedules with their records, category trees,
 * VOD files and downloads. Each save method returns a row id and, as the asserts show, updates the
 * existing row rather than adding one when its key is already stored: live id, schedule name,
 * category name, vod id or channel id. Each test saves rows through the helper builders or setters
 * and then checks the lookup methods against the ids those saves returned. Every test depends on
 * setUp clearing what earlier tests left behind.
 */
package com.media.android.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest
{
	private Database db;

	@Before
	public void setUp()
	{
		// The instance outlives each test: start every test from the rebuilt schema.
		db = Database.getInstance(RuntimeEnvironment.getApplication());
		db.onUpgrade(db.getWritableDatabase(), 5, 5);
	}

	/**
	 * Maps LiveChannel objects to their live ids in the same order, so a whole list can be
	 * compared with one assertEquals against the resource array.
	 */
	private static List liveIds(List channels)
	{
		List ids = new ArrayList();
		Iterator iterator = channels.iterator();

		while (iterator.hasNext())
			ids.add(((LiveChannel)iterator.next()).getLiveId());

		return ids;
	}

	/**
	 * Builds an unsaved Category. init() runs before the setters, so these fields keep the given
	 * values. The tests pass -1 as the root's parent, and list holds the colon-joined path from
	 * the root name.
	 */
	private static Category category(String name, String list, long parentId)
	{
		Category category = new Category();
		category.init();
		category.setName(name);
		category.setList(list);
		category.setParentCategoryId(parentId);
		return category;
	}

	private static VodFile vodFile(String vodId, long categoryId, long timeCreated)
	{
		VodFile vodFile = new VodFile();
		vodFile.init();
		vodFile.setVodId(vodId);
		vodFile.setCategoryId(categoryId);
		vodFile.setTimeCreated(timeCreated);
		return vodFile;
	}

	@Test
	public void liveChannelsAreSeededSavedByLiveIdAndDeduplicated()
	{
		// Right after the reset, the seeded channels come back in the same order as the string
		// array resource.
		String ids[] = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.default_livechannel_live_ids);
		assertEquals(Arrays.asList(ids), liveIds(db.getAllLiveChannels()));

		LiveChannel channel = db.getLiveChannelByLiveId(ids[0]);
		channel.setName("Renamed");
		// Saving a channel that is already stored returns its own id instead of inserting a row.
		assertEquals(channel.getId(), db.saveLiveChannel(channel));
		assertEquals("Renamed", db.getLiveChannelById(channel.getId()).getName());

		LiveChannel added = new LiveChannel();
		added.setLiveId("NTD:New");
		added.setName("New");
		added.setQuality("SD");
		added.setDescription("");
		added.setScheduleName("");
		// A new live id gets a fresh row, whose id is larger than the renamed channel's.
		assertTrue(db.saveLiveChannel(added) > channel.getId());

		// The raw insert bypasses saveLiveChannel and adds a second, nameless row with ids[0]. The
		// table then holds ids.length + 2 rows, but the expected count is ids.length + 1, so
		// getAllLiveChannels collapses the duplicate live id.
		ContentValues values = new ContentValues();
		values.put("live_id", ids[0]);
		db.getWritableDatabase().insert("tbl_livechannels", null, values);
		assertEquals(ids.length + 1, db.getAllLiveChannels().size());
		assertEquals(1, db.getLiveChannelsByName("Renamed").size());
	}

	@Test
	public void schedulesAreSavedByNameWithRecordsInOrder()
	{
		ChannelSchedule schedule = new ChannelSchedule();
		schedule.init();
		schedule.setScheduleName("ny");
		schedule.setTimezoneId("UTC");
		// Saving again under the same schedule name returns the same id and replaces the time
		// zone.
		long id = db.saveSchedule(schedule);
		schedule.setTimezoneId("America/New_York");
		assertEquals(id, db.saveSchedule(schedule));

		// Both records share the time 08:00 and are inserted Second then First, so the order
		// checked below is insertion order, not title order.
		for (String title : new String[] { "Second", "First" })
		{
			ScheduleRecord record = new ScheduleRecord();
			record.setScheduleId(id);
			record.setTimea("08:00");
			record.setTitle(title);
			db.insertScheduleRecord(record);
		}

		// With true, each returned schedule carries its records, as getRecords below shows.
		List schedules = db.getAllSchedules(true);
		assertEquals(1, schedules.size());
		ChannelSchedule stored = (ChannelSchedule)schedules.get(0);
		assertEquals("America/New_York", stored.getTimezoneId());
		assertEquals("Second", ((ScheduleRecord)stored.getRecords().get(0)).getTitle());
		assertEquals("First", ((ScheduleRecord)stored.getRecords().get(1)).getTitle());

		db.deleteScheduleRecordsBySchedule(id);
		assertTrue(db.getScheduleRecords(id).isEmpty());
	}

	@Test
	public void categoriesAreSavedByNameAndSortedNewestFirst()
	{
		// Tree built here: the root has parent -1, Older and Newer sit under the root, and Deep
		// sits under Newer.
		long root = db.saveCategory(category("新唐人", "新唐人", -1));
		long older = db.saveCategory(category("Older", "新唐人:Older", root));
		long newer = db.saveCategory(category("Newer", "新唐人:Newer", root));
		long deep = db.saveCategory(category("Deep", "新唐人:Newer:Deep", newer));
		// A second category named Older with order 5 saves onto the first row: the id matches and
		// the stored order becomes 5.
		Category moved = category("Older", "新唐人:Older", root);
		moved.setOrder(5);
		assertEquals(older, db.saveCategory(moved));
		assertEquals(5, db.getCategoryByName("Older").getOrder());

		// Older's own file (2000) is newer than Newer's own file (1000). Newer can therefore sort
		// first only because Deep's file at 3000 counts toward Newer.
		db.saveVodFile(vodFile("a", older, 2000));
		db.saveVodFile(vodFile("b", newer, 1000));
		db.saveVodFile(vodFile("c", deep, 3000));

		// Only direct children count: Deep hangs under Newer, so the root has 2.
		assertEquals(2, db.getChildCategories(root).size());
		// The map is keyed by the list path, not by the name.
		assertEquals(deep, ((Category)db.getAllCategoriesMap().get("新唐人:Newer:Deep")).getId());
		List sorted = db.getSortedSubCategories();
		assertEquals("Newer", ((Category)sorted.get(0)).getName());
		assertEquals("Older", ((Category)sorted.get(1)).getName());
	}

	@Test
	public void vodFilesAreSavedByVodIdAndLookedUp()
	{
		long id = db.saveVodFile(vodFile("a", 7, 100));
		VodFile update = vodFile("a", 8, 200);
		// Saving vod id a again returns the same id and overwrites its category and creation time.
		assertEquals(id, db.saveVodFile(update));
		db.saveVodFile(vodFile("b", 8, 300));

		assertEquals(200, db.getVodFileByVodId("a").getTimeCreated());
		// The missing id z is skipped, and the keys come back as a then b rather than in request
		// order.
		Map found = db.getVodFilesByVodIds(new String[] { "b", "a", "z" });
		assertEquals(Arrays.asList("a", "b"), new ArrayList(found.keySet()));
		assertTrue(db.getVodFilesByVodIds(new String[0]).isEmpty());
		assertEquals(2, db.getVodFilesByCategoryId(8).size());
		// After the update moved a to category 8, category 7 has no files left.
		assertTrue(db.getVodFilesByCategoryId(7).isEmpty());
	}

	@Test
	public void downloadsAreSavedByChannelId()
	{
		Download download = new Download();
		download.setChannelId("b");
		download.setSavePath("/tmp/b.mp4");
		download.setState(1);
		long first = db.saveDownload(download);
		download.setState(3);
		// The same channel id saves onto the same row, so the state becomes 3.
		assertEquals(first, db.saveDownload(download));

		Download other = new Download();
		other.setChannelId("a");
		other.setSavePath("/tmp/a.mp4");
		long second = db.saveDownload(other);

		assertEquals(3, db.getDownloadByChannelId("b").getState());
		assertEquals(second, db.getDownloadBySavePath("/tmp/a.mp4").getId());
		assertNull(db.getDownloadBySavePath("/tmp/none.mp4"));
		List all = db.getAllDownloads();
		assertEquals(2, all.size());
		// Downloads come back in insertion order (b, then a), not sorted by channel id.
		assertEquals(first, ((Download)all.get(0)).getId());
		assertEquals(second, ((Download)all.get(1)).getId());
	}
}
