/*
 * Checks that OperateInnerFile.compareTime is true only when its first timestamp is strictly later
 * than its second.
 */
package com.dorbero.car4s.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CompareTimeTest {

	@Test
	public void aNewerTimeWinsAcrossNoonAndEqualOrUnreadableTimesDoNot() {
		assertTrue(OperateInnerFile.compareTime("2013-05-21 12:30:00", "2013-05-21 11:00:00"));
		assertFalse(OperateInnerFile.compareTime("2013-05-21 11:00:00", "2013-05-21 12:30:00"));
		assertTrue(OperateInnerFile.compareTime("2013-05-21 13:00:00", "2013-05-21 12:59:59"));
		// Equal times give false, and so does a first argument that is not a date.
		assertFalse(OperateInnerFile.compareTime("2013-05-21 12:30:00", "2013-05-21 12:30:00"));
		assertFalse(OperateInnerFile.compareTime("soon", "2013-05-21 12:30:00"));
	}
}
