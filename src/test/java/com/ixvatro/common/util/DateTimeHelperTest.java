package com.ixvatro.common.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/**
 * Stored trips keep times as yyyyMMdd and HHmm strings and read them back with getStamp.
 */
@RunWith(RobolectricTestRunner.class)
public class DateTimeHelperTest {

	@Test
	public void storedDateAndTimeReadBackToTheSameStamp() {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(2024, Calendar.JULY, 5, 7, 9);
		long stamp = calendar.getTimeInMillis();
		assertEquals(stamp, readBack(stamp));

		// No time is stored as empty strings and stays "no time".
		assertEquals("", DateTimeHelper.getDateString(0, "yyyyMMdd"));
		assertEquals(0, readBack(0));
	}

	private static long readBack(long stamp) {
		return DateTimeHelper.getStamp(parse(DateTimeHelper.getDateString(stamp, "yyyyMMdd")),
				parse(DateTimeHelper.getTimeString(stamp, "HHmm")));
	}

	// as EFAXmlSerializer reads them: an unparsable part counts as 0
	private static int parse(String value) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
