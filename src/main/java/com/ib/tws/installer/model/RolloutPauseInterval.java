package com.ib.tws.installer.model;

import com.ib.tws.installer.util.DateFormatUtils;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashSet;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * Represents rollout pause interval.
 */
public final class RolloutPauseInterval implements Comparable<RolloutPauseInterval> {
	// e.g. 2022/06/01-;2022/05/10-2022/05/15
	private static final String ROLLOUT_PAUSE_INTERVALS_PATTERN = "\\d{4}\\/\\d{2}\\/\\d{2}-(?:\\d{4}\\/\\d{2}\\/\\d{2})?(?:;\\d{4}\\/\\d{2}\\/\\d{2}-(?:\\d{4}\\/\\d{2}\\/\\d{2})?)*";

	private final LocalDate startDate;
	/**
	 * Null when the pause has no end date yet; every method checks this through isFinishedInterval
	 * or an explicit null test.
	 */
	private final LocalDate endDate;

	/**
	 * Primary constructor.
	 * 
	 * @param startDate pause start date
	 * @param endDate pause end date
	 */
	private RolloutPauseInterval(LocalDate startDate, LocalDate endDate) {
		this.startDate = startDate;
		this.endDate = endDate;
	}

	/**
	 * Creates an instance of rollout pause interval representing a finished pause.
	 * 
	 * @param startDate pause start date
	 * @param endDate pause end date
	 * @return an instance
	 */
	public static RolloutPauseInterval forFinishedPause(LocalDate startDate, LocalDate endDate) {
		Objects.requireNonNull(startDate, "startDate is null");
		Objects.requireNonNull(endDate, "endDate is null");

		return new RolloutPauseInterval(startDate, endDate);
	}

	/**
	 * Creates an instance of rollout pause interval representing a pause without the end date.
	 * 
	 * @param startDate pause start date
	 * @return an instance
	 */
	public static RolloutPauseInterval forUnfinishedPause(LocalDate startDate) {
		Objects.requireNonNull(startDate, "startDate is null");

		return new RolloutPauseInterval(startDate, null);
	}

	/**
	 * Creates new instances of rollout pause intervals from string representation, for example 2022/06/01-;2022/05/10-2022/05/15.
	 * 
	 * @param value string representation
	 * @return set of rollout pause intervals
	 * @throws ParseException in case of error
	 */
	public static Set<RolloutPauseInterval> fromString(String value) throws ParseException {
		// Null or empty input returns this empty set rather than throwing.
		Set<RolloutPauseInterval> result = new HashSet<>();

		if (value != null && !"".equals(value)) {
			// The whole string is checked first, so each ';' part below is "start-" or "start-end"
			// with yyyy/MM/dd dates, and '-' never occurs inside a date.
			if (!value.matches(ROLLOUT_PAUSE_INTERVALS_PATTERN)) {
				throw new ParseException(String.format("Error parsing rollout pause intervals from '%s'", value), 0);
			} else {
				DateTimeFormatter df = DateFormatUtils.getDateFormatter();
				String[] intervals = value.split(";");

				for (String interval : intervals) {
					// String.split drops trailing empty strings, so "2022/06/01-" gives one
					// element, which marks an open-ended pause.
					String[] dates = interval.split("-"); // start[-end]

					try {
						LocalDate startDate = LocalDate.parse(dates[0], df);
						RolloutPauseInterval pi;

						if (dates.length == 1) {
							// paused without the end date
							pi = forUnfinishedPause(startDate);
						} else {
							LocalDate endDate = LocalDate.parse(dates[1], df);
							pi = forFinishedPause(startDate, endDate);
						}

						result.add(pi);
					} catch (DateTimeParseException e) {
						throw new ParseException(e.getMessage(), 0);
					}
				}

				// Duplicates collapse in the set above; merge then returns them sorted, with
				// overlaps joined and anything after the first open pause dropped.
				return merge(result);
			}
		}

		return result;
	}

	@Override
	public int hashCode() {
		// An unfinished interval is hashed by its start date alone, the same field its equals
		// compares.
		return isFinishedInterval() ? Objects.hash(startDate, endDate) : Objects.hashCode(startDate);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}

		RolloutPauseInterval other = (RolloutPauseInterval) obj;

		if (isFinishedInterval()) {
			return startDate.equals(other.getStartDate()) && endDate.equals(other.getEndDate());
		}

		return startDate.equals(other.getStartDate()) && other.getEndDate() == null;
	}

	@Override
	public int compareTo(RolloutPauseInterval o) {
		int result = startDate.compareTo(o.getStartDate());

		// For equal start dates a finished interval sorts before an unfinished one, so
		// "2022/05/10-2022/05/12" comes before "2022/05/10-".
		if (result == 0) {
			if (isFinishedInterval() && o.isFinishedInterval()) {
				result = endDate.compareTo(o.getEndDate());
			} else {
				if (isFinishedInterval() && !o.isFinishedInterval()) {
					result = -1;
				} else if (!isFinishedInterval() && o.isFinishedInterval()) {
					result = 1;
				}
			}
		}

		return result;
	}

	@Override
	public String toString() {
		DateTimeFormatter formatter = DateFormatUtils.getDateFormatter();
		
		String result = startDate.format(formatter) + "-";
		
		if (endDate != null) {
			result += endDate.format(formatter);
		}
		
		return result;
	}

	public LocalDate getStartDate() {
		return startDate;
	}

	public LocalDate getEndDate() {
		return endDate;
	}

	public boolean isFinishedInterval() {
		return endDate != null;
	}

	/**
	 * Checks if specified date is within the range.
	 * 
	 * @param date a date
	 * @return true if date is within the range
	 */
	public boolean contains(LocalDate date) {
		// Both bounds are inclusive; a null end date makes the range open to the future.
		return date != null // special case
				&&
				!date.isBefore(startDate) &&
				(endDate == null || !date.isAfter(endDate));
	}

	/**
	 * Checks if specified interval is contained within this instance.
	 * 
	 * @param other interval
	 * @return true if the specified interval is contained within this instance
	 */
	public boolean contains(RolloutPauseInterval other) {
		// contains(null) is false, so an unfinished interval is never reported as contained in
		// another.
		return other != null // special case
				&&
				contains(other.getStartDate()) && contains(other.getEndDate());
	}

	/**
	 * Merges overlapping rollout pause intervals.
	 * 
	 * @param intervals a set of rollout pause intervals
	 * @return a set of merged rollout pause intervals
	 */
	public static Set<RolloutPauseInterval> merge(Set<RolloutPauseInterval> intervals) {
		NavigableSet<RolloutPauseInterval> result = new TreeSet<>();

		if (intervals == null || intervals.isEmpty()) {
			return result;
		}
		
		NavigableSet<RolloutPauseInterval> tmp = new TreeSet<>(intervals);

		// drop intervals following the first unfinished pause
		RolloutPauseInterval unfinishedPause = tmp.stream().filter(i -> !i.isFinishedInterval()).findFirst().orElse(null);

		if (unfinishedPause != null) {
			// After this the set holds at most one unfinished interval, and it is the last
			// element; the loop below relies on every earlier prev having an end date.
			tmp = tmp.headSet(unfinishedPause, true); // inclusive
		}

		Set<RolloutPauseInterval> toRemove = new HashSet<>();

		for (RolloutPauseInterval i : tmp) {
			for (RolloutPauseInterval j : tmp) {
				if (i.equals(j)) {
					continue;
				}
				
				// if i is contained within j, mark i for deletion
				if (j.contains(i)) {
					toRemove.add(i);
				}
			}
		}

		// delete contained intervals
		tmp.removeAll(toRemove);

		RolloutPauseInterval prev = null;

		for (RolloutPauseInterval current : tmp) {
			// Touching intervals are joined too: 2022/05/10-2022/05/15 and 2022/05/16-2022/05/20
			// become 2022/05/10-2022/05/20.
			if (prev != null && !current.startDate.isAfter(prev.getEndDate().plusDays(1))) {
				// merge with previous interval
				result.remove(prev);

				// reuse same start date
				if (current.isFinishedInterval()) {
					// Because contained intervals were removed above, current always ends later
					// than prev, so its end date is the merged end.
					current = forFinishedPause(prev.getStartDate(), current.getEndDate());
				} else {
					// reuse same start date
					current = forUnfinishedPause(prev.getStartDate());
				}
			}
				
			result.add(current);
			prev = current;
		}

		return result;
	}
}
