/*
 * Tests the formula language end to end. Each test types entries into cells with Phone.put, then
 * reads back the text the cell shows and the formula it edits as. The tests cover literals,
 * precedence, number widening, recalculation of dependents, cycles, failed evaluation, text that
 * does not parse and so leaves the old cell, date conversion, and how addresses are stored.
 * Displayed strings are compared directly, so formatting such as the L suffix on longs and #ERR(n)
 * markers is part of what is checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import javax.microedition.lcdui.Alert;

import org.junit.Before;
import org.junit.Test;

public class FormulaTest {
	@Before
	public void freshSheet() throws Exception {
		Phone.fresh();
	}

	@Test
	public void eachKindOfEntryShowsItsValueAndEditsBackAsTyped() throws Exception {
		// A1..A3 = 1, 3, 4 feed the table. A1+A2*2 = 1+6 = 7, (A1+A2)*2 = 8, $A$3/4 = 1,
		// sum(A1:A3) = 8, and gt(4,3) picks "big".
		Phone.put("A1", "1");
		Phone.put("A2", "3");
		Phone.put("A3", "4");
		String[][] entries = {
			{ "12", "12" }, { "5L", "5L" }, { "1.5", "1.5" }, { "hello", "hello" }, { "\"a b\"", "\"a b\"" },
			{ "=A1+A2*2", "7" }, { "=(A1+A2)*2", "8" }, { "=-A1", "-1" }, { "=$A$3/4", "1" },
			{ "=sum(A1:A3)", "8" }, { "=if(gt(A3,3),\"big\",\"small\")", "big" }, { "=concat(\"x\",A1)", "x1" },
		};
		// Each entry gets its own B row, so no later entry overwrites an earlier one. The entry
		// text is the assert message, so a failure names its row.
		for (int i = 0; i < entries.length; i++) {
			String at = "B" + (i + 1);
			Phone.put(at, entries[i][0]);
			assertEquals(entries[i][0], entries[i][1], Phone.shown(at));
			assertEquals(entries[i][0], Phone.formula(at));
		}
		Phone.put("C1", "=now()");
		// now() shows today's date in UTC as dd/MM/yyyy, and the cell still edits back as =now().
		assertEquals(LocalDate.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), Phone.shown("C1"));
		assertEquals("=now()", Phone.formula("C1"));
	}

	@Test
	public void dependentsFollowEveryChangeOfWhatTheyRead() throws Exception {
		Phone.put("B1", "=sum(A1:A3)");
		Phone.put("B2", "=B1*2");
		Phone.put("B3", "=B2+B1");
		for (int i = 1; i <= 3; i++) {
			// Once A1..Ai hold 10, 20, ..., 10i, sum(A1:A3) is 10*i*(i+1)/2, for example 60 at i =
			// 3. B2 doubles it, and B3 = B2+B1 triples it.
			Phone.put("A" + i, "" + (10 * i));
			int sum = 10 * i * (i + 1) / 2;
			assertEquals("" + sum, Phone.shown("B1"));
			assertEquals("" + 2 * sum, Phone.shown("B2"));
			assertEquals("" + 3 * sum, Phone.shown("B3"));
		}
		// Clearing A2 drops its 20, so B1 = 10+30 = 40 and B3 = 3*40 = 120. Through B2, B3 also
		// recalculates two steps away from the change.
		Phone.put("A2", "");
		assertEquals("40", Phone.shown("B1"));
		assertEquals("120", Phone.shown("B3"));
	}

	@Test
	public void aCycleShowsTheCircularReferenceAlert() throws Exception {
		Phone.put("A1", "=B1");
		// A1 = B1 is fine while B1 is empty. The loop only exists once B1 reads A1, and that edit
		// raises the alert.
		Phone.put("B1", "=A1+1");
		assertTrue(Phone.screen() instanceof Alert);
		assertEquals("Error", ((Alert) Phone.screen()).getTitle());
		assertEquals("Circular reference", ((Alert) Phone.screen()).getString());
	}

	@Test
	public void aFailedEvaluationShowsErrorZero() throws Exception {
		Phone.put("A1", "5");
		// Division by an integer or a floating zero, and adding a string, each show #ERR(0) in the
		// cell, and the canvas stays current with no alert.
		Phone.put("B1", "=A1/0");
		Phone.put("B2", "=A1/0.0");
		Phone.put("B3", "=A1+\"x\"");
		for (int i = 1; i <= 3; i++) assertEquals("#ERR(0)", Phone.shown("B" + i));
		assertSame(Phone.app.canvas, Phone.screen());
	}

	@Test
	public void aFormulaThatDoesNotParseShowsAnErrorAndLeavesTheCell() throws Exception {
		Phone.put("A1", "=2*3");
		// Each text is rejected before it replaces A1, so after every attempt A1 still holds =2*3
		// showing 6.
		String[] bad = { "=A1+", "=(A1", "=sum(A1", "=A1 A2", "=\"open", "=ZZZ1", "=1.2.3" };
		for (int i = 0; i < bad.length; i++) {
			Phone.put("A1", bad[i]);
			assertTrue(bad[i], Phone.screen() instanceof Alert);
			assertEquals("Error", ((Alert) Phone.screen()).getTitle());
			assertEquals("=2*3", Phone.formula("A1"));
			assertEquals("6", Phone.shown("A1"));
		}
	}

	@Test
	public void operatorsBindByPrecedenceAndAssociateLeft() throws Exception {
		// 2-3-4 = (2-3)-4 = -5 and 16/4/2 = (16/4)/2 = 2 show left association. The last case
		// shows spaces are not kept in the stored formula, so the check removes them.
		String[][] cases = { { "=2+3*4", "14" }, { "=(2+3)*4", "20" }, { "=2-3-4", "-5" }, { "=2-(3-4)", "3" },
			{ "=16/4/2", "2" }, { "=-2*-3", "6" }, { "= 1 + 2 ", "3" } };
		for (int i = 0; i < cases.length; i++) {
			Phone.put("A1", cases[i][0]);
			assertEquals(cases[i][0], cases[i][1], Phone.shown("A1"));
			assertEquals(cases[i][0].replace(" ", ""), Phone.formula("A1"));
		}
	}

	@Test
	public void numbersMixToTheWiderTypeAndShortsWidenWhenTheyOverflow() throws Exception {
		Phone.put("A1", "1.5");
		// 200*200 = 40000 passes the short maximum of 32767, so it shows as the long 40000L, as
		// 32767+1 does. Integer 7/2 truncates to 3, and a long times 1.5 gives a non-long 3. Empty
		// A9 counts as 0, and 1/3.0 shows ten decimals.
		String[][] cases = { { "=A1*2", "3" }, { "=200*200", "40000L" }, { "=5L+1", "6L" }, { "=7/2", "3" },
			{ "=7.0/2", "3.5" }, { "=1/3.0", "0.3333333333" }, { "=A9+1", "1" }, { "=32767+1", "32768L" },
			{ "=0.1+0.2", "0.3" }, { "=2L*1.5", "3" }, { "=-A1", "-1.5" } };
		for (int i = 0; i < cases.length; i++) {
			Phone.put("B1", cases[i][0]);
			assertEquals(cases[i][0], cases[i][1], Phone.shown("B1"));
		}
		// A typed literal beyond the short range is stored as a long too.
		Phone.put("A2", "40000");
		assertEquals("40000L", Phone.shown("A2"));
	}

	@Test
	public void datesConvertFromAndToNumbers() throws Exception {
		// convert with 12 turns milliseconds into a UTC date. Level 0 prints only the date and
		// level 8 adds hours and minutes. 951831000000 ms prints as 29/02/2000 13:30, and -3600000
		// ms, one hour before zero, prints as 31/12/1969 23:00; converting with 8 gives the
		// original long back.
		assertEquals("01/01/1970", Phone.eval("(convert 0L 12)").toStringWithLevel(0));
		assertEquals("01/01/1970 00:00", Phone.eval("(convert 0L 12)").toStringWithLevel(8));
		assertEquals("29/02/2000 13:30", Phone.eval("(convert 951831000000L 12)").toStringWithLevel(8));
		assertEquals("951831000000L", Phone.eval("(convert (convert 951831000000L 12) 8)").toString());
		assertEquals("31/12/1969 23:00", Phone.eval("(convert -3600000L 12)").toStringWithLevel(8));
		assertEquals("17268672", Phone.eval("(convert (convert 0L 12) 9)").toString());
		Phone.put("A1", "=now()");
		Phone.put("B1", "=convert(A1,9)");
		// view applies to the cursor cell, so A1 then shows date and time. Only the date part and
		// the overall shape are checked, since the minutes move.
		Phone.go("A1");
		Phone.eval("(view 8)");
		assertEquals(LocalDate.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")),
			Phone.shown("A1").substring(0, 10));
		assertTrue(Phone.shown("A1"), Phone.shown("A1").matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));
	}

	@Test
	public void rangesKeepFarCornersAndOnlyTheirOwnAbsoluteMarks() throws Exception {
		Phone.put("A1", "1");
		Phone.put("A2", "2");
		Phone.put("B2", "4");
		// B$2 keeps only its own mark, and the range runs to the far corner B2. That gives
		// A1+A2+B1+B2 = 1+2+0+4 = 7, then 15 once B1 = 8.
		Phone.put("C1", "=sum(A1:B$2)");
		assertEquals("7", Phone.shown("C1"));
		assertEquals("=sum(A1:B$2)", Phone.formula("C1"));
		Phone.put("B1", "8");
		assertEquals("15", Phone.shown("C1"));
		Phone.put("C2", "=A200+A1");
		assertEquals("=A200+A1", Phone.formula("C2"));
		// Bodies store rows and columns counted from zero, so A200 becomes row 199, column 0.
		// cellAt takes the row first, so (1, 2) is C2.
		assertEquals("(add (range 199 0 199 0 0) (range 0 0 0 0 0))", Phone.app.cellAt(1, 2).body.toString());
	}
}
