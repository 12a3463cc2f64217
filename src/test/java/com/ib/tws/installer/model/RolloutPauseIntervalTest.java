/*
 * Tests how RolloutPauseInterval parses a semicolon-separated list of pauses into a merged,
 * start-ordered set, and how its containment and equality treat finished and open-ended pauses.
 * The containment and equality tests share one five-day finished pause and one open pause with the
 * same start.
 */
package com.ib.tws.installer.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

class RolloutPauseIntervalTest {
	private static final LocalDate START = LocalDate.of(2022, 5, 10);
	private static final LocalDate END = LocalDate.of(2022, 5, 15);

	@Test
	void fromStringMergesOverlappingContainedAndTouchingPauses() throws ParseException {
		// 12–18 overlaps 10–15, 11–13 lies inside both, and 19–20 begins the day after 18, so all
		// four merge into one pause from 10 to 20.
		assertEquals("[2022/05/10-2022/05/20]", RolloutPauseInterval
				.fromString("2022/05/12-2022/05/18;2022/05/10-2022/05/15;2022/05/11-2022/05/13;2022/05/19-2022/05/20").toString());
		// The open pause from 06/01 absorbs 06/05–06/10 and 07/01-, and it overlaps 05/30–06/02,
		// so they merge into 05/30-, while 05/01–05/02 stays separate and comes first.
		assertEquals("[2022/05/01-2022/05/02, 2022/05/30-]",
				RolloutPauseInterval.fromString("2022/06/05-2022/06/10;2022/06/01-;2022/05/30-2022/06/02;2022/05/01-2022/05/02;2022/07/01-")
						.toString());
	}

	@Test
	void fromStringOfEmptyOrMalformedValue() throws ParseException {
		assertTrue(RolloutPauseInterval.fromString("").isEmpty());
		assertTrue(RolloutPauseInterval.fromString(null).isEmpty());
		// The month has one digit, so the test expects a ParseException rather than a lenient
		// read.
		assertThrows(ParseException.class, () -> RolloutPauseInterval.fromString("2022/5/10-"));
		assertThrows(ParseException.class, () -> RolloutPauseInterval.fromString("2022/13/10-2022/13/12"));
	}

	@Test
	void containsIncludesBothBoundsAndOpenEnd() {
		RolloutPauseInterval finished = RolloutPauseInterval.forFinishedPause(START, END);
		RolloutPauseInterval open = RolloutPauseInterval.forUnfinishedPause(START);

		// Both bounds of a finished pause count as inside it.
		assertTrue(finished.contains(START) && finished.contains(END));
		assertFalse(finished.contains(START.minusDays(1)) || finished.contains(END.plusDays(1)));
		assertTrue(open.contains(END.plusYears(1)));
		// An open pause contains a finished one with the same start, but not the other way round.
		assertTrue(open.contains(finished));
		assertFalse(finished.contains(open));
	}

	@Test
	void unfinishedPauseEqualsOnlyUnfinishedPause() {
		RolloutPauseInterval finished = RolloutPauseInterval.forFinishedPause(START, END);
		RolloutPauseInterval open = RolloutPauseInterval.forUnfinishedPause(START);

		// Equality must tell an open pause from a finished one with the same start, in both
		// directions.
		assertFalse(open.equals(finished));
		assertFalse(finished.equals(open));
		assertEquals(open, RolloutPauseInterval.forUnfinishedPause(START));
	}
}
