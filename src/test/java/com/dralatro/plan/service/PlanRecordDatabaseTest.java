/*
 * Checks that PlanRecordDatabase hands records back first in, first out through its static push
 * and pop, and that pop gives null when nothing is queued. The first assertion needs the shared
 * queue to be empty when this test starts.
 */
package com.dralatro.plan.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dralatro.plan.service.PlanRecordDatabase.PlanRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlanRecordDatabaseTest {

	@Test
	public void recordsComeOutInTheOrderPushed() {
		assertNull(PlanRecordDatabase.pop());
		PlanRecordDatabase.push(new PlanRecord(7, "read", "p1"));
		PlanRecordDatabase.push(new PlanRecord(8, "test", "p2"));
		PlanRecord r = PlanRecordDatabase.pop();
		assertEquals(7, r.cid);
		assertEquals("read", r.type);
		assertEquals("p1", r.data);
		// Pushed after one pop, p3 still waits behind p2.
		PlanRecordDatabase.push(new PlanRecord(9, "read", "p3"));
		assertEquals("p2", PlanRecordDatabase.pop().data);
		assertEquals("p3", PlanRecordDatabase.pop().data);
		assertNull(PlanRecordDatabase.pop());
	}
}
