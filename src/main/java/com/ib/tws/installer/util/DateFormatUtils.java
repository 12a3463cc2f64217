/*
 * Builds java.time formatters from fixed patterns and pairs them with format and parse helpers for
 * plain dates, date-times, zoned date-times, build stamps, release-version stamps and API index
 * release dates. Each getter creates a new formatter on every call, so callers share no formatter
 * state. The build and API index patterns are bound to English, so month names and AM/PM parse the
 * same under any default locale.
 */
package com.ib.tws.installer.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Date formatting helpers.
 */
public final class DateFormatUtils {
	/**
	 * Slash-separated four-digit year, two-digit month and two-digit day; RolloutPauseInterval
	 * parses and prints its pause dates with this pattern.
	 */
	private static final String DATE_PATTERN = "yyyy/MM/dd";
	/**
	 * Date and time are joined by a hyphen, not a space, and the hours use a 24-hour clock.
	 */
	private static final String DATE_TIME_PATTERN = "yyyy/MM/dd-HH:mm:ss";
	/**
	 * The trailing z reads and prints a zone name placed directly after the seconds, with no
	 * separator.
	 */
	private static final String ZONED_DATE_TIME_PATTERN = DATE_TIME_PATTERN + "z";
	/**
	 * MMM and a are locale-sensitive, so this pattern is always read with English month names and
	 * AM/PM.
	 */
	private static final String BUILD_DATE_TIME_PATTERN = "MMM d, yyyy h:mm:ss a";
	
	// e.g. 20210413 15:22:11
	private static final String RELEASE_VERSION_DATE_TIME_PATTERN = "yyyyMMdd HH:mm:ss";
	
	// e.g. Aug 24 2021
	private static final String TWS_API_INDEX_RELEASE_DATE_PATTERN = "MMM d yyyy";

	private DateFormatUtils() {
	}

	public static DateTimeFormatter getDateFormatter() {
		return DateTimeFormatter.ofPattern(DATE_PATTERN);
	}

	public static DateTimeFormatter getDateTimeFormatter() {
		return DateTimeFormatter.ofPattern(DATE_TIME_PATTERN);
	}

	public static DateTimeFormatter getZonedDateTimeFormatter() {
		return DateTimeFormatter.ofPattern(ZONED_DATE_TIME_PATTERN);
	}

	public static DateTimeFormatter getBuildDateTimeFormatter() {
		return DateTimeFormatter.ofPattern(BUILD_DATE_TIME_PATTERN, Locale.ENGLISH);
	}

	public static DateTimeFormatter getReleaseVersionDateTimeFormatter() {
		return DateTimeFormatter.ofPattern(RELEASE_VERSION_DATE_TIME_PATTERN);
	}

	public static DateTimeFormatter getTwsApiIndexReleaseDateFormatter() {
		return DateTimeFormatter.ofPattern(TWS_API_INDEX_RELEASE_DATE_PATTERN, Locale.ENGLISH);
	}
	
	public static String formatDate(LocalDate ld) {
		return getDateFormatter().format(ld);
	}

	public static LocalDate parseDate(String s) {
		return LocalDate.parse(s, getDateFormatter());
	}

	public static String formatDateTime(LocalDateTime ldt) {
		return getDateTimeFormatter().format(ldt);
	}

	public static LocalDateTime parseDateTime(String s) {
		return LocalDateTime.parse(s, getDateTimeFormatter());
	}

	public static String formatZonedDateTime(ZonedDateTime zdt) {
		return getZonedDateTimeFormatter().format(zdt);
	}

	/**
	 * Throws DateTimeParseException when the text does not match; the parsed zone is kept, so
	 * callers convert to the system zone themselves.
	 */
	public static ZonedDateTime parseZonedDateTime(String s) {
		return ZonedDateTime.parse(s, getZonedDateTimeFormatter());
	}
	
	public static String formatBuildDateTime(LocalDateTime ldt) {
		return getBuildDateTimeFormatter().format(ldt);
	}

	public static LocalDateTime parseBuildDateTime(String s) {
		return LocalDateTime.parse(s, getBuildDateTimeFormatter());
	}

	public static String formatReleaseVersionDateTime(LocalDateTime ldt) {
		return getReleaseVersionDateTimeFormatter().format(ldt);
	}

	public static LocalDateTime parseReleaseVersionDateTime(String s) {
		return LocalDateTime.parse(s, getReleaseVersionDateTimeFormatter());
	}

	/**
	 * Instant.parse expects ISO-8601 UTC text; the instant is shifted to the system default zone
	 * before the zone is dropped.
	 */
	public static LocalDateTime parseGitHubDateTime(String s) {
		return LocalDateTime.ofInstant(Instant.parse(s), ZoneId.systemDefault());
	}

	/**
	 * Only month, day and year are printed, so the time part of the argument is ignored.
	 */
	public static String formatTwsApiIndexReleaseDate(LocalDateTime ldt) {
		return getTwsApiIndexReleaseDateFormatter().format(ldt);
	}
}
