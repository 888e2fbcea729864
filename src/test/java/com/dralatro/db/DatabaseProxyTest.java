/*
 * Exercises the static DatabaseProxy API on a database file kept under external storage. Each test
 * goes through inserting rows keyed by a serial, then querying, updating, deleting and clearing
 * them. The tests check results by reading DataItem fields and cursor columns.
 */
package com.dralatro.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseProxyTest {

	@Test
	public void rowsAreStoredFoundReplacedAndDeleted() {
		DatabaseProxy.insertItem("a", "fa", "ea", "a.ptd", "a.ftl", "a.fte");
		DatabaseProxy.insertItem("b", "fb", "eb", "b.ptd", "b.ftl", "b.fte");
		DatabaseProxy.insertItem("c", "fc", "ec", "c.ptd", "c.ftl", "c.fte");
		// The insert calls have created the database file at this path under external storage.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "教材全解/data.db").exists());
		DatabaseProxy.DataItem item = DatabaseProxy.queryItem("b");
		assertEquals("fb", item.mFtlSn);
		assertEquals("b.fte", item.mFteName);

		// update changes an existing row and inserts a missing one
		DatabaseProxy.updateItem("b", "fb2", "eb2", "b.ptd", "b2.ftl", "b2.fte");
		// No row "d" exists yet, so this update inserts it, which makes four rows in all.
		DatabaseProxy.updateItem("d", "fd", "ed", "d.ptd", "d.ftl", "d.fte");
		assertEquals("b2.ftl", DatabaseProxy.queryItem("b").mFtlName);
		assertEquals("ed", DatabaseProxy.queryItem("d").mFteSn);
		Cursor all = DatabaseProxy.queryItem();
		assertEquals(4, all.getCount());
		// Row "d" comes last in the unkeyed cursor because it was inserted last, while the updated
		// "b" keeps its place.
		all.moveToLast();
		assertEquals("d.ftl", all.getString(all.getColumnIndex("ftlname")));
		all.close();

		DatabaseProxy.deleteItem("a");
		// deleteItems takes its keys as one string of quoted values joined by commas.
		DatabaseProxy.deleteItems("'b','c'");
		// A key with no row still returns a DataItem whose fields are null.
		assertNull(DatabaseProxy.queryItem("a").mPtdSn);
		assertNull(DatabaseProxy.queryItem("c").mPtdSn);
		assertEquals("d.ptd", DatabaseProxy.queryItem("d").mPtdName);

		DatabaseProxy.clearItem();
		assertNull(DatabaseProxy.queryItem("d").mPtdSn);
	}

	@Test
	public void rowsOfASerialComeNewestFirst() {
		DatabaseProxy.insertItem("s", "f1", "e1", "s.ptd", "1.ftl", "1.fte");
		DatabaseProxy.insertItem("s", "f2", "e2", "s.ptd", "2.ftl", "2.fte");
		// Both rows share serial "s", and the one inserted later, f2, comes first.
		ArrayList<DatabaseProxy.DataItem> items = DatabaseProxy.queryItems("s");
		assertEquals(2, items.size());
		assertEquals("f2", items.get(0).mFtlSn);
		assertEquals("1.fte", items.get(1).mFteName);
	}
}
