/*
 * Tests AutoUpdateUtils against real update descriptors read by install4j's UpdateChecker from
 * temporary XML, with a Mockito InstallerContext fixed at version 10.30. Before each test
 * user.home is pointed at a fresh temporary directory, where the ID files that choose the device's
 * rollout bucket are written, and afterwards it is restored. An absent or unreadable ID file puts
 * the device in the last bucket.
 */
package com.ib.tws.installer.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.ib.tws.installer.model.RolloutPauseInterval;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.update.ApplicationDisplayMode;
import com.install4j.api.update.UpdateChecker;
import com.install4j.api.update.UpdateDescriptor;
import com.install4j.api.update.UpdateDescriptorEntry;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Set;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutoUpdateUtilsTest {
	/**
	 * A Monday at 10:00, so that day offsets in the cutoff tests can be checked against weekdays.
	 */
	private static final LocalDateTime MONDAY = LocalDateTime.of(2026, 12, 14, 10, 0);

	@TempDir
	Path home;

	private String savedHome;

	@BeforeEach
	void pointHomeAtTempDir() {
		// Saved so restoreHome can put the real home back; otherwise later tests in the same JVM
		// would keep reading the deleted temporary directory.
		savedHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
	}

	@AfterEach
	void restoreHome() {
		System.setProperty("user.home", savedHome);
	}

	@Test
	void checkForUpdateDecidesFromTheDescriptor() throws Exception {
		ZonedDateTime now = ZonedDateTime.now(ZoneId.of("UTC"));
		// No ID file: the device is in the last bucket, one day after the rollout start.
		UpdateDescriptor startsNow = descriptor("new", 10, 31, now, "");
		UpdateDescriptor startedBefore = descriptor("new", 11, 0, now.minusDays(3), "");

		// An entry whose uuid equals the context's uuid is not offered.
		assertNull(AutoUpdateUtils.checkForUpdate(context("new", "tws", false), startsNow));
		// The 10.31 entry keeps major version 10 and is offered at once although its rollout
		// starts now.
		assertSame(startsNow.getEntries()[0], AutoUpdateUtils.checkForUpdate(context("old", "tws", false), startsNow));
		// For short name ntws the same entry is withheld unless the channel-changed variable is
		// true.
		assertNull(AutoUpdateUtils.checkForUpdate(context("old", "ntws", false), startsNow));
		assertSame(startsNow.getEntries()[0], AutoUpdateUtils.checkForUpdate(context("old", "ntws", true), startsNow));
		// Entry 11.0 starting now is withheld until the one-day cutoff, while the one started
		// three days ago is past it.
		assertNull(AutoUpdateUtils.checkForUpdate(context("old", "tws", false), descriptor("new", 11, 0, now, "")));
		assertSame(startedBefore.getEntries()[0], AutoUpdateUtils.checkForUpdate(context("old", "tws", false), startedBefore));
		// An open pause since the rollout start withholds the otherwise due entry.
		assertNull(AutoUpdateUtils.checkForUpdate(context("old", "tws", false),
				descriptor("new", 11, 0, now.minusDays(3), DateFormatUtils.formatDate(now.minusDays(3).toLocalDate()) + "-")));
	}

	@Test
	void checkForUpdateWithoutContextDescriptorOrEntriesGivesNull() throws Exception {
		assertNull(AutoUpdateUtils.checkForUpdate(null, descriptor("new", 11, 0, ZonedDateTime.now(), "")));
		assertNull(AutoUpdateUtils.checkForUpdate(context("old", "tws", false), null));
		// A descriptor with no entries is treated like a missing one.
		assertNull(AutoUpdateUtils.checkForUpdate(context("old", "tws", false), read("<updateDescriptor baseUrl=\"\"></updateDescriptor>")));
	}

	@Test
	void cutoffSkipsSaturdaysAndPauses() throws Exception {
		writeId(".hwidk", 2);
		// Thursday plus two days: Friday, then Saturday is skipped for Sunday.
		assertEquals(LocalDateTime.of(2026, 12, 20, 10, 0), AutoUpdateUtils.getUpdateCutoffDateTime(MONDAY.plusDays(3), 3, Set.of()));

		// Bucket 1 waits one day, and the paused Tuesday and Wednesday push the cutoff to
		// Thursday.
		writeId(".hwidk", 1);
		Set<RolloutPauseInterval> finished = Set.of(RolloutPauseInterval.forFinishedPause(MONDAY.toLocalDate().plusDays(1),
				MONDAY.toLocalDate().plusDays(2)));
		assertEquals(MONDAY.plusDays(3), AutoUpdateUtils.getUpdateCutoffDateTime(MONDAY, 3, finished));

		Set<RolloutPauseInterval> open = Set.of(RolloutPauseInterval.forUnfinishedPause(MONDAY.toLocalDate()));
		// An open pause leaves no cutoff at all for bucket 1.
		assertNull(AutoUpdateUtils.getUpdateCutoffDateTime(MONDAY, 3, open));

		writeId(".hwidk", 3);
		// ID 3 falls in bucket 0 of three, whose cutoff is the start itself even inside the open
		// pause.
		assertEquals(MONDAY, AutoUpdateUtils.getUpdateCutoffDateTime(MONDAY, 3, open));
	}

	@Test
	void bucketComesFromTheIdFile() throws Exception {
		assertEquals(4, AutoUpdateUtils.getBucketNumber(5));
		// Three bytes are too few for a long, so the fallback bucket 4 is kept.
		Files.write(home.resolve(".hwid"), new byte[] { 1, 2, 3 });
		assertEquals(4, AutoUpdateUtils.getBucketNumber(5));

		writeId(".hwid", 1);
		assertEquals(1, AutoUpdateUtils.getBucketNumber(5));
		// .hwidk wins over the .hwid written just before, giving 7 mod 5 = 2.
		writeId(".hwidk", 7);
		assertEquals(2, AutoUpdateUtils.getBucketNumber(5));
		// A negative ID still maps into range: -2 gives bucket 3 of 5.
		writeId(".hwidk", -2);
		assertEquals(3, AutoUpdateUtils.getBucketNumber(5));
	}

	@Test
	void rolloutStartKeepsTheInstantOfItsZone() {
		TimeZone saved = TimeZone.getDefault();

		try {
			TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
			// 10:00 at EST's fixed offset of minus five hours is 15:00 UTC, returned as local time
			// in the default zone.
			assertEquals(LocalDateTime.of(2026, 12, 14, 15, 0), AutoUpdateUtils.getRolloutStartDateTime(entry("2026/12/14-10:00:00EST")));
			// A value not in the expected pattern yields null instead of an exception.
			assertNull(AutoUpdateUtils.getRolloutStartDateTime(entry("2026-12-14 10:00")));
		} finally {
			TimeZone.setDefault(saved);
		}
	}

	private void writeId(String name, long id) throws Exception {
		// Eight bytes holding the ID as a big-endian long, since ByteBuffer defaults to that
		// order.
		Files.write(home.resolve(name), ByteBuffer.allocate(8).putLong(id).array());
	}

	private static UpdateDescriptorEntry entry(String rolloutStartDateTime) {
		UpdateDescriptorEntry entry = mock(UpdateDescriptorEntry.class);
		when(entry.getAdditionalAttribute(AutoUpdateUtils.ROLLOUT_START_DATE_TIME, "")).thenReturn(rolloutStartDateTime);
		return entry;
	}

	private static InstallerContext context(String uuid, String shortName, boolean channelChanged) {
		InstallerContext ctx = mock(InstallerContext.class);
		when(ctx.getCompilerVariable(AutoUpdateUtils.UUID)).thenReturn(uuid);
		when(ctx.getCompilerVariable(AutoUpdateUtils.MAJOR_VERSION)).thenReturn("10");
		when(ctx.getCompilerVariable(AutoUpdateUtils.MINOR_VERSION)).thenReturn("30");
		when(ctx.getCompilerVariable(AutoUpdateUtils.SYS_SHORT_NAME)).thenReturn(shortName);
		when(ctx.getBooleanVariable(AutoUpdateUtils.CHANNEL_CHANGED)).thenReturn(channelChanged);
		return ctx;
	}

	private UpdateDescriptor descriptor(String uuid, int major, int minor, ZonedDateTime rolloutStart, String pauses)
			throws Exception {
		// rolloutDays is fixed at 2, and newVersion is built from the same major and minor numbers
		// as the version attributes.
		String xml = String.format("<updateDescriptor baseUrl=\"\"><entry targetMediaFileId=\"1\" fileName=\"setup.sh\" "
				+ "newVersion=\"%d.%d\" newMediaFileId=\"1\" fileSize=\"0\" uuid=\"%s\" majorVersion=\"%d\" minorVersion=\"%d\" "
				+ "rolloutStartDateTime=\"%s\" rolloutDays=\"2\" rolloutPauseIntervals=\"%s\"/></updateDescriptor>",
				major, minor, uuid, major, minor, DateFormatUtils.formatZonedDateTime(rolloutStart), pauses);
		return read(xml);
	}

	private UpdateDescriptor read(String xml) throws Exception {
		// The XML file is created inside the temporary home, so it is deleted with it.
		Path file = Files.writeString(Files.createTempFile(home, "updates", ".xml"), xml);
		return UpdateChecker.getUpdateDescriptor(file.toUri().toString(), ApplicationDisplayMode.CONSOLE);
	}
}
