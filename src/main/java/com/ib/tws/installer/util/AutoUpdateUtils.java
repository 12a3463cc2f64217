package com.ib.tws.installer.util;

import com.ib.tws.installer.model.RolloutPauseInterval;
import com.install4j.api.Util;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.update.UpdateDescriptor;
import com.install4j.api.update.UpdateDescriptorEntry;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashSet;
import java.util.Set;

/**
 * Auto update helpers.
 */
public final class AutoUpdateUtils {
	public static final String NTWS_APP_NAME = "ntws";
	public static final String SYS_SHORT_NAME = "sys.shortName";
	public static final String MAJOR_VERSION = "majorVersion";
	public static final String MINOR_VERSION = "minorVersion";
	public static final String UUID = "uuid";
	public static final String CHANNEL_CHANGED = "channelChanged";
	public static final String CHANNEL = "channel";
	public static final String ROLLOUT_START_DATE_TIME = "rolloutStartDateTime";
	public static final String ROLLOUT_DAYS = "rolloutDays";
	public static final String ROLLOUT_PAUSE_INTERVALS = "rolloutPauseIntervals";

	private AutoUpdateUtils() {
	}

	/**
	 * Checks if auto update is available.
	 * 
	 * @param ctx Installer context
	 * @param descriptor Update descriptor
	 * @return Auto update descriptor entry, or null if not found
	 */
	public static UpdateDescriptorEntry checkForUpdate(InstallerContext ctx, UpdateDescriptor descriptor) {
		if (ctx == null) {
			InstallerUtils.log("Installer context is null.");
			return null;
		}

		if (descriptor == null) {
			InstallerUtils.log("Update descriptor is null.");
			return null;
		}

		UpdateDescriptorEntry[] entries = descriptor.getEntries();

		if (entries == null || entries.length == 0) {
			InstallerUtils.log("Update descriptor has no entries.");
			return null;
		}

		UpdateDescriptorEntry result = null;
		// Only the first entry of the descriptor is considered.
		UpdateDescriptorEntry entry = entries[0];

		String uuid = ctx.getCompilerVariable(UUID);
		boolean channelChanged = ctx.getBooleanVariable(CHANNEL_CHANGED);
		// These compiler variables must be integers; parseInt throws otherwise. Entry attributes
		// below default to "0" instead.
		int majorVersion = Integer.parseInt(ctx.getCompilerVariable(MAJOR_VERSION));
		int minorVersion = Integer.parseInt(ctx.getCompilerVariable(MINOR_VERSION));
		boolean nextGenTws = NTWS_APP_NAME.equals(ctx.getCompilerVariable(SYS_SHORT_NAME));

		InstallerUtils.log("Checking if update is available [currentUuid=%s,channel=%s,channelChanged=%b,currentVersion=%s,"
				+ "currentMajorVersion=%s,currentMinorVersion=%s,nextGenTws=%b]...",
				uuid, ctx.getVariable(CHANNEL), channelChanged, ctx.getVersion(), majorVersion, minorVersion, nextGenTws);

		String entryUuid = entry.getAdditionalAttribute(UUID, "");
		int entryMajorVersion = Integer.parseInt(entry.getAdditionalAttribute(MAJOR_VERSION, "0"));
		int entryMinorVersion = Integer.parseInt(entry.getAdditionalAttribute(MINOR_VERSION, "0"));
		LocalDateTime rolloutStartDateTime = getRolloutStartDateTime(entry);
		int rolloutDays = Integer.parseInt(entry.getAdditionalAttribute(ROLLOUT_DAYS, "0"));
		Set<RolloutPauseInterval> rolloutPauseIntervals = getRolloutPauseIntervals(entry);

		InstallerUtils.log("-> uuid=%s,version=%s,majorVersion=%d,minorVersion=%d,rolloutStartDateTime=%s,rolloutDays=%d,rolloutPauseIntervals=%s",
				entryUuid, entry.getNewVersion(), entryMajorVersion, entryMinorVersion, rolloutStartDateTime, rolloutDays,
				rolloutPauseIntervals);

		// A matching UUID means this build is already installed.
		if (entryUuid.equals(uuid)) {
			InstallerUtils.log("Update not found.");
			return null;
		}

		boolean versionChangeTrigger = entryMajorVersion > majorVersion;

		if (nextGenTws) {
			// for Next Gen TWS, update to a newer minor version is delayed as well if rollout criteria is met
			versionChangeTrigger = versionChangeTrigger || 
					(entryMajorVersion == majorVersion && entryMinorVersion > minorVersion);
		}

		// Restriction needs a parsable start time, a positive day count and a version jump; a
		// channel change always bypasses the rollout.
		boolean updateRestricted = rolloutStartDateTime != null && rolloutDays > 0 && versionChangeTrigger && !channelChanged;

		InstallerUtils.log("Found an update [versionChangeTrigger=%b,restricted=%b].", versionChangeTrigger, updateRestricted);

		if (!updateRestricted) {
			InstallerUtils.log("Updating is allowed.");
			result = entry;
		} else {
			InstallerUtils.log("Checking if updating is allowed...");

			boolean updateAllowed = true;

			// Never called with a null start time here, because updateRestricted requires it.
			LocalDateTime cutoffDateTime = getUpdateCutoffDateTime(rolloutStartDateTime, rolloutDays, rolloutPauseIntervals);

			if (cutoffDateTime == null) {
				InstallerUtils.log("Updating is not allowed.");
				updateAllowed = false;
			} else {
				String dateStr = DateFormatUtils.formatDateTime(cutoffDateTime);

				// The update is allowed from the cutoff instant itself onward; now uses the system
				// default zone.
				if (!LocalDateTime.now().isBefore(cutoffDateTime)) {
					InstallerUtils.log("Updating is allowed since %s.", dateStr);
				} else {
					InstallerUtils.log("Updating is not allowed until %s.", dateStr);
					updateAllowed = false;
				}
			}

			if (updateAllowed) {
				result = entry;
			}
		}

		return result;
	}

	/**
	 * Calculates update cutoff date time. 
	 * 
	 * In case of Saturday as term date time, the following day is returned.
	 * In case of null term date time, null is returned i.e. update not available.
	 * In case of finished rollout pause interval, term date time is calculated from pause end date where
	 * time part is used from the original term date time.
	 * In case of unfinished rollout pause interval i.e. pause without the end date, null is returned i.e.
	 * update not available.
	 * 
	 * @param rolloutStartDateTime rollout start date time
	 * @param rolloutDays rollout days
	 * @param rolloutPauseIntervals rollout pause intervals
	 * @return term date time or null
	 */
	public static LocalDateTime getUpdateCutoffDateTime(LocalDateTime rolloutStartDateTime, int rolloutDays,
			Set<RolloutPauseInterval> rolloutPauseIntervals) {
		final DateTimeFormatter df = DateFormatUtils.getDateTimeFormatter();

		LocalDateTime cutoffDateTime = rolloutStartDateTime;
		// Bucket 0 skips the loop, so the cutoff is the rollout start itself and pauses are not
		// consulted.
		int bucketNo = getBucketNumber(rolloutDays);

		InstallerUtils.log("Calculating update cutoff date time [rolloutStartDateTime=%s,rolloutDays=%d,rolloutPauseIntervals=%s,bucketNo=%d]...",
				rolloutStartDateTime.format(df), rolloutDays, rolloutPauseIntervals, bucketNo);

		boolean useRolloutPauses = rolloutPauseIntervals != null && !rolloutPauseIntervals.isEmpty();

		/* bucketNo[0 to (#rolloutDays - 1)], i.e. rolloutDays[1 to #rolloutDays] */
		for (int i = 1; cutoffDateTime != null && i <= bucketNo; ++i) {
			boolean repeat;

			do {
				repeat = false;
				// Example: start Thursday 10:00, bucket 2. Friday 10:00, then Saturday is skipped,
				// giving Sunday 10:00.
				cutoffDateTime = cutoffDateTime.plusDays(1);

				InstallerUtils.log("#%d: cutoffDateTime=%s", i, cutoffDateTime.format(df));

				if (cutoffDateTime.getDayOfWeek().equals(DayOfWeek.SATURDAY)) { // skip Saturday
					InstallerUtils.log("%s falls on Saturday - checking the next day...", cutoffDateTime.format(df));
					repeat = true;
				} else if (useRolloutPauses) {
					LocalDate upgradeDate = cutoffDateTime.toLocalDate();
					RolloutPauseInterval pause = findFinishedPause(rolloutPauseIntervals, upgradeDate);

					if (pause != null) {
						// The date jumps to the pause end and the repeat adds one more day, so the
						// cutoff lands on the day after the pause and is checked again.
						LocalDateTime newDateTime = LocalDateTime.of(pause.getEndDate(), cutoffDateTime.toLocalTime());

						InstallerUtils.log("%s belongs to finished pause interval '%s' - setting cutoffDateTime to %s.",
								cutoffDateTime.format(df), pause, newDateTime.format(df));

						cutoffDateTime = newDateTime;
						repeat = true;
					} else {
						pause = findUnfinishedPause(rolloutPauseIntervals, upgradeDate);

						if (pause != null) {
							InstallerUtils.log("%s belongs to unfinished pause interval '%s' - cutoff date time is not available.",
									cutoffDateTime.format(df), pause);

							// if date belongs to unfinished pause then exit with cutoffDateTime=null
							cutoffDateTime = null;
						}
					}
				}
			} while (repeat);
		}

		return cutoffDateTime;
	}

	/**
	 * Reads random ID from a file in user home directory.
	 * 
	 * @return random ID
	 * @throws IOException if the ID file cannot be read
	 */
	public static BigInteger readRandomId() throws IOException {
		Path idFile = getIdFile();

		InstallerUtils.log("Reading ID from '%s'...", idFile.toAbsolutePath());

		try (InputStream in = Files.newInputStream(idFile)) {
			byte[] bytes = new byte[8];

			int total = 0, n;

			// read may return fewer bytes than requested, so reading continues until all 8 bytes
			// arrive or the stream ends.
			while (total < bytes.length && (n = in.read(bytes, total, bytes.length - total)) != -1) {
				total += n;
			}

			if (total != bytes.length) {
				throw new IOException("EOF reached while reading");
			}

			// Bytes are read as a signed two's-complement value, so the ID may be negative.
			BigInteger randomId = new BigInteger(bytes);

			InstallerUtils.log("randomId=%d", randomId);

			return randomId;
		}
	}

	public static Path getIdFile() {
		Path userDir = Paths.get(System.getProperty("user.home"));
		Path idFile = userDir.resolve(Util.isWindows() ? "hwidk" : ".hwidk");

		// The fallback is returned even if it is unreadable too; reading it then fails with an
		// IOException.
		if (!Files.isReadable(idFile)) {
			idFile = userDir.resolve(Util.isWindows() ? "hwid" : ".hwid");
		}
		
		return idFile;
	}

	/**
	 * Calculates rollout bucket number from rolloutDays and random ID.
	 * 
	 * @param rolloutDays rollout days
	 * @return rollout bucket number
	 */
	public static int getBucketNumber(int rolloutDays) {
		// With rolloutDays <= 0 the result is 0; if the ID cannot be read the device falls into
		// the last, latest bucket.
		int result = rolloutDays > 0 ? rolloutDays - 1 : 0; // default to the last bucket

		// calculate x[0 to (#rolloutDays - 1)]: x = Rnd(ID) where x = [0,..,number of rolloutDays - 1]
		if (rolloutDays > 0) {
			try {
				BigInteger randomId = readRandomId();
				// BigInteger.mod never returns a negative result, so a negative ID still gives a
				// bucket in range; the modulus is positive here.
				result = randomId.mod(BigInteger.valueOf(rolloutDays)).intValue(); // 0 to (#rolloutDays - 1)
			} catch (IOException e) {
				InstallerUtils.log("Error reading random ID: %s.", e.getMessage());
			}
		}

		return result;
	}

	/**
	 * Returns rolloutStartDateTime.
	 * 
	 * @param entry Update descriptor entry
	 * @return rolloutStartDateTime
	 */
	public static LocalDateTime getRolloutStartDateTime(UpdateDescriptorEntry entry) {
		LocalDateTime result = null;
		String value = entry.getAdditionalAttribute(ROLLOUT_START_DATE_TIME, "");

		if (!value.isEmpty()) {
			try {
				ZonedDateTime zdt = DateFormatUtils.parseZonedDateTime(value);
				// Converted to the system default zone, in which it is later compared with local time.
				result = zdt.withZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
			} catch (DateTimeParseException e) {
				InstallerUtils.log("Invalid rollout start date time: %s.", value);
			}
		}

		return result;
	}

	/**
	 * Returns rollout pause intervals.
	 * 
	 * @param entry Update descriptor entry
	 * @return set of rollout pause intervals
	 */
	private static Set<RolloutPauseInterval> getRolloutPauseIntervals(UpdateDescriptorEntry entry) {
		Set<RolloutPauseInterval> result = new HashSet<>();
		String value = entry.getAdditionalAttribute(ROLLOUT_PAUSE_INTERVALS, "");

		try {
			// A malformed value is logged and leaves pauses ignored, so updating is not blocked by
			// bad input.
			result = RolloutPauseInterval.fromString(value);
		} catch (ParseException e) {
			InstallerUtils.log("Invalid rollout pause intervals: '%s'.", value);
		}

		return result;
	}

	/**
	 * Finds finished rollout pause interval containing specified date.
	 * 
	 * @param rolloutPauses set of rollout pause intervals
	 * @param date date
	 * @return rollout pause interval, or null if not found
	 */
	private static RolloutPauseInterval findFinishedPause(Set<RolloutPauseInterval> rolloutPauses, LocalDate date) {
		// Intervals produced by merge do not overlap, so at most one finished interval can match.
		return rolloutPauses.stream().filter(rp -> rp.contains(date) && rp.isFinishedInterval()).findFirst().orElse(null);
	}
	
	/**
	 * Finds unfinished rollout pause interval i.e. pause without the end date containing specified date.
	 * 
	 * @param rolloutPauses set of rollout pause intervals
	 * @param date date
	 * @return rollout pause interval, or null if not found
	 */
	private static RolloutPauseInterval findUnfinishedPause(Set<RolloutPauseInterval> rolloutPauses, LocalDate date) {
		return rolloutPauses.stream().filter(rp -> rp.contains(date) && !rp.isFinishedInterval()).findFirst().orElse(null);
	}
}
