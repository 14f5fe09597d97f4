/*
 * Checks that findPathByUrl treats expiresIn as an absolute time in milliseconds, with 0 meaning
 * no expiry: a future time or 0 gives the stored path, a past one gives null and deletes the row,
 * and an unknown URL gives null.
 */
package com.cybenex.prace.model.dao;

import static org.junit.Assert.*;

import com.cybenex.prace.model.FileCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileCacheDaoTest {

	private static void put(FileCacheDao dao, String url, long expiresIn) {
		FileCache cache = new FileCache();
		cache.setUrl(url);
		cache.setPath("/cache/" + url);
		cache.setExpiresIn(expiresIn);
		dao.insert(cache);
	}

	@Test
	public void findPathByUrlHonoursExpiry() {
		FileCacheDao dao = FileCacheDao_.getInstance_(RuntimeEnvironment.getApplication());
		long now = System.currentTimeMillis();
		put(dao, "future", now + 60000);
		put(dao, "past", now - 60000);
		put(dao, "never", 0);

		assertEquals("/cache/future", dao.findPathByUrl("future"));
		assertEquals("/cache/never", dao.findPathByUrl("never"));
		// Counted just before the expired lookup, so a drop of one is that lookup's delete.
		int rows = dao.findAll().size();
		assertNull(dao.findPathByUrl("past"));
		assertEquals(rows - 1, dao.findAll().size()); // the expired row is deleted
		assertNull(dao.findPathByUrl("unknown"));
	}
}
