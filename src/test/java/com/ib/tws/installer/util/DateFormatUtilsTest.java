/*
 * Checks that each DateFormatUtils pattern formats back exactly what it parsed, with English month
 * names and markers regardless of the default locale. Also checks that a GitHub UTC timestamp
 * becomes local time in the default zone. Both tests restore the global default they change.
 */
package com.ib.tws.installer.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDateTime;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class DateFormatUtilsTest {
	@Test
	void eachPatternFormatsWhatItParses() {
		Locale saved = Locale.getDefault();

		try {
			// A default locale with different month names and AM/PM text shows the patterns do not
			// follow the default locale.
			Locale.setDefault(Locale.GERMANY);
			assertEquals("2026/12/14", DateFormatUtils.formatDate(DateFormatUtils.parseDate("2026/12/14")));
			assertEquals("2026/12/14-10:00:00", DateFormatUtils.formatDateTime(DateFormatUtils.parseDateTime("2026/12/14-10:00:00")));
			assertEquals("2026/12/14-10:00:00EST",
					DateFormatUtils.formatZonedDateTime(DateFormatUtils.parseZonedDateTime("2026/12/14-10:00:00EST")));
			assertEquals("Dec 14, 2026 10:00:00 PM",
					DateFormatUtils.formatBuildDateTime(DateFormatUtils.parseBuildDateTime("Dec 14, 2026 10:00:00 PM")));
			assertEquals("20210413 15:22:11",
					DateFormatUtils.formatReleaseVersionDateTime(DateFormatUtils.parseReleaseVersionDateTime("20210413 15:22:11")));
			assertEquals("Aug 24 2021", DateFormatUtils.formatTwsApiIndexReleaseDate(LocalDateTime.of(2021, 8, 24, 0, 0)));
		} finally {
			Locale.setDefault(saved);
		}
	}

	@Test
	void gitHubInstantIsShiftedToTheSystemZone() {
		TimeZone saved = TimeZone.getDefault();

		try {
			TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
			// Tokyo is nine hours ahead of UTC, so 10:15:30Z becomes 19:15:30.
			assertEquals(LocalDateTime.of(2021, 8, 24, 19, 15, 30), DateFormatUtils.parseGitHubDateTime("2021-08-24T10:15:30Z"));
		} finally {
			TimeZone.setDefault(saved);
		}
	}
}
