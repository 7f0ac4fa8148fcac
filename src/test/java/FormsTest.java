/*
 * Drives the save, open, remove and form screens the way a user does. A command puts up a TextBox,
 * List or Form, the test types into it or selects from it, and OK or Cancel leads back to the
 * canvas. The helpers save, choose, names and pick wrap those steps. Every Phone call waits for
 * the task thread and the display, so screen() read right after a command is the screen that
 * command led to. fresh swaps only the grid, so stores saved by earlier tests can still be listed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

public class FormsTest {
	@Before
	public void freshSheet() throws Exception {
		Phone.fresh();
	}

	/**
	 * Save asks for the store name in a TextBox, so the name has to be typed in before OK.
	 */
	static void save(String name) throws Exception {
		Phone.command("Save");
		((TextBox) Phone.screen()).setString(name);
		Phone.command("OK");
	}

	/**
	 * The cast assumes the command put up a List; any other screen fails here with a
	 * ClassCastException.
	 */
	static List choose(String command) throws Exception {
		Phone.command(command);
		return (List) Phone.screen();
	}

	/**
	 * Labels are read in index order, so a position in the array is the index that
	 * setSelectedIndex takes.
	 */
	static String[] names(List list) {
		String[] names = new String[list.size()];
		for (int i = 0; i < names.length; i++) names[i] = list.getString(i);
		return names;
	}

	static void pick(String command, String name) throws Exception {
		List list = choose(command);
		// If the name is not listed, indexOf gives -1, and MIDP's List rejects that index, so the
		// test fails at the pick itself.
		list.setSelectedIndex(Arrays.asList(names(list)).indexOf(name), true);
		Phone.command("OK");
	}

	@Test
	public void aSavedSheetOpensWithItsValuesFormulasAndSizes() throws Exception {
		Phone.put("A1", "2");
		Phone.put("B1", "=A1*3");
		Phone.eval("(resize 640)");
		save("budget");
		Phone.fresh();
		assertEquals("", Phone.shown("B1"));
		pick("Open", "budget");
		// Open goes straight back to the canvas. Editing A1 to 5 afterwards must give 5*3 = 15 in
		// B1, so the opened formula still recalculates.
		assertSame(Phone.app.canvas, Phone.screen());
		assertEquals("2", Phone.shown("A1"));
		assertEquals("6", Phone.shown("B1"));
		assertEquals("=A1*3", Phone.formula("B1"));
		assertEquals(640, Phone.app.grid.getSizeEntry(0, 1).size);
		Phone.put("A1", "5");
		assertEquals("15", Phone.shown("B1"));
	}

	@Test
	public void removeTakesAStoreOffTheList() throws Exception {
		save("first");
		save("second");
		// containsAll is used because stores from other tests may be listed too; Cancel then
		// closes the list.
		assertTrue(Arrays.asList(names(choose("Open"))).containsAll(Arrays.asList("first", "second")));
		Phone.command("Cancel");
		pick("Remove", "first");
		String[] left = names(choose("Open"));
		assertFalse(Arrays.asList(left).contains("first"));
		assertTrue(Arrays.asList(left).contains("second"));
	}

	@Test
	public void oneFieldIsATextBoxOrAListAndSeveralAreAForm() throws Exception {
		// A form with one plain field comes up as a bare TextBox titled with the form name.
		// settext writes the confirmed text into the cursor cell, A1.
		Phone.eval("(form \"One\" (settext (field 2 \"Number\" 1.5)))");
		TextBox box = (TextBox) Phone.screen();
		assertEquals("One", box.getTitle());
		assertEquals("1.5", box.getString());
		box.setString("2.25");
		Phone.command("OK");
		assertEquals("2.25", Phone.shown("A1"));

		// A lone field whose value is a list comes up as a List, and settext writes the chosen
		// label, index 1 giving "q".
		Phone.eval("(form \"Pick\" (settext (field 100 \"Which\" '(\"p\" \"q\"))))");
		List list = (List) Phone.screen();
		list.setSelectedIndex(1, true);
		Phone.command("OK");
		assertEquals("q", Phone.shown("A1"));

		// With several fields the screen is a Form holding one item per field, in order. concat
		// joins "x", "2.5" and "q" into "x2.5q".
		Phone.eval("(form \"Many\" (settext (concat (field 0 \"a\" \"x\") (field 2 \"b\" 1) (field 100 \"c\" '(\"p\" \"q\")))))");
		Form form = (Form) Phone.screen();
		assertEquals(3, form.size());
		((TextField) form.get(1)).setString("2.5");
		((ChoiceGroup) form.get(2)).setSelectedIndex(1, true);
		Phone.command("OK");
		assertEquals("x2.5q", Phone.shown("A1"));

		Phone.eval("(form \"Not run\" (settext (field 0 \"a\" \"gone\")))");
		// Cancel drops the form before settext runs, so A1 keeps "x2.5q".
		Phone.command("Cancel");
		assertSame(Phone.app.canvas, Phone.screen());
		assertEquals("x2.5q", Phone.shown("A1"));
	}

	@Test
	public void anEmptyIntegerFieldShowsAnErrorAndChangesNothing() throws Exception {
		// Copy puts up a Form of integer fields. With the first one blank, OK raises an Error
		// alert and grid.cells still holds only A1. Width with blank text likewise leaves colSizes
		// empty.
		Phone.put("A1", "=A2*2");
		Phone.command("Copy");
		((TextField) ((Form) Phone.screen()).get(0)).setString("");
		Phone.command("OK");
		assertEquals("Error", ((Alert) Phone.screen()).getTitle());
		assertEquals(1, Phone.app.grid.cells.size());
		Phone.command("Width");
		((TextBox) Phone.screen()).setString("");
		Phone.command("OK");
		assertEquals("Error", ((Alert) Phone.screen()).getTitle());
		assertEquals(0, Phone.app.grid.colSizes.size());
	}
}
