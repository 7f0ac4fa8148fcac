/*
 * Exercises the Lisp layer through Phone.eval, which parses on the test thread and evaluates on
 * the task thread. The tests cover defun and defmacro, set, load and property, recovery after
 * failing tasks, name lookup, and a sheet printed as Lisp and read back. NameTable.instance and
 * KeyBindings.entries live for the whole JVM, so tests measure from counts taken first and restore
 * what they change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Enumeration;

import javax.microedition.lcdui.Alert;

import org.junit.Before;
import org.junit.Test;

public class ScriptTest {
	@Before
	public void freshSheet() throws Exception {
		Phone.fresh();
	}

	@Test
	public void defunMakesAFunctionOfEvaluatedArguments() throws Exception {
		// twice evaluates its argument before binding it, so nested calls and (add 20 1) both
		// work. Its parameter x leaves the global x at 7, even after a body fails with division by
		// zero.
		Phone.eval("(defun twice '(x) (mul x 2))");
		assertEquals("42", Phone.eval("(twice 21)").toString());
		assertEquals("42", Phone.eval("(twice (add 20 1))").toString());
		Phone.eval("(set x 7)");
		assertEquals("28", Phone.eval("(twice (twice x))").toString());
		assertEquals("7", Phone.eval("x").toString());
		Phone.eval("(defun broken '(x) (div x 0))");
		Phone.eval("(broken 3)");
		assertEquals("7", Phone.eval("x").toString());
	}

	@Test
	public void setBindsANameToAValue() throws Exception {
		Phone.eval("(set y (add 2 3))");
		assertEquals("5", Phone.eval("y").toString());
		assertEquals("6", Phone.eval("(add y 1)").toString());
	}

	@Test
	public void aMacroTakesItsArgumentsAsWritten() throws Exception {
		// The macro never uses its argument, so (set z 9) is not run and z's name has no value.
		// The function evaluates its argument first, so z becomes 9.
		Phone.eval("(defmacro ignore '(a) 1)");
		Phone.eval("(defun use '(a) 1)");
		Phone.eval("(ignore (set z 9))");
		assertNull(((FunctionName) SExpression.parseOne("z")).getValue());
		Phone.eval("(use (set z 9))");
		assertEquals("9", Phone.eval("z").toString());
	}

	@Test
	public void loadRunsAResourceAndPropertyReadsTheJad() throws Exception {
		int before = KeyBindings.entries.size();
		Phone.eval("(load \"/startup.lsp\")");
		// load adds key bindings each time it runs, so the check is relative to the count taken
		// before.
		assertTrue(KeyBindings.entries.size() > before + 30);
		// property reads a JAD attribute, here the startup text itself; an absent attribute gives
		// NIL.
		assertEquals("(load \"/startup.lsp\")", Phone.eval("(property \"startup\")").toStringWithLevel(0));
		assertSame(SExpression.NIL, Phone.eval("(property \"no such\")"));
		Phone.eval("(load \"/missing.lsp\")");
		assertEquals("resource file </missing.lsp> not found, line: 1", ((Alert) Phone.screen()).getString());
		// big.lsp is written beside broken.jad so that /big.lsp resolves. Padding with comment
		// lines past 20000 characters puts the set after that much text.
		File big = new File(new File(Phone.class.getResource("/broken.jad").toURI()).getParentFile(), "big.lsp");
		StringBuilder text = new StringBuilder();
		while (text.length() < 20000) text.append("; a comment line that pads the file\n");
		Files.write(big.toPath(), text.append("(set big 2)\n").toString().getBytes("UTF-8"));
		Phone.eval("(load \"/big.lsp\")");
		assertEquals("2", Phone.eval("big").toString());
	}

	@Test
	public void aFailingTaskShowsAnErrorAndTheThreadGoesOn() throws Exception {
		// Each failing eval leaves an Error alert, yet the next eval still returns its value, so
		// the task thread kept running.
		Phone.eval("(div 1 0)");
		assertEquals("Error", ((Alert) Phone.screen()).getTitle());
		assertEquals("division by zero", ((Alert) Phone.screen()).getString());
		assertEquals("3", Phone.eval("(add 1 2)").toString());
		Phone.eval("(add 1 \"x\" 2)");
		assertTrue(((Alert) Phone.screen()).getString().startsWith("Wrong arguments"));
		assertEquals("4", Phone.eval("(add 2 2)").toString());
	}

	@Test
	public void namesResolveToTablesClassesOrNewEntries() throws Exception {
		// Plugin.answer resolves by loading the class Plugin. A new plain name adds one entry, and
		// parsing it again gives the same object. Built-in names give the operator object in
		// Arithmetic's table, and a dotted name with no class fails at parse.
		assertEquals("42", Phone.eval("(Plugin.answer)").toString());
		NameTable names = NameTable.instance;
		int count = names.namesCount;
		FunctionName fresh = (FunctionName) SExpression.parseOne("brandnew");
		assertEquals(count + 1, names.namesCount);
		assertSame(fresh, names.find("brandnew"));
		assertSame(fresh, SExpression.parseOne("brandnew"));
		assertSame(Arithmetic.instance.ops[Arithmetic.ADD], SExpression.parseOne("add"));
		try {
			SExpression.parseOne("Nowhere.thing");
			fail();
		} catch (SExpParseException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Reference to undefined name: Nowhere"));
		}
	}

	@Test
	public void aFullNameTableSaysSo() throws Exception {
		NameTable names = NameTable.instance;
		int count = names.namesCount;
		int bytes = names.namesArrayCount;
		try {
			// The loop asks for one more name than the table has slots, so overflow must come. The
			// first name that does not fit is filler(ops.length - count). The finally puts both
			// counters back so later tests can add names.
			for (int i = 0; i <= names.ops.length; i++) SExpression.parseOne("filler" + i);
			fail();
		} catch (SExpParseException e) {
			assertEquals("Cannot initiate name <filler" + (names.ops.length - count) + ">: name table overflow, line: 1",
				e.getMessage());
		} finally {
			names.namesCount = count;
			names.namesArrayCount = bytes;
		}
	}

	@Test
	public void aSheetPrintedAndReadBackHasTheSameCellsSizesAndFormulas() throws Exception {
		Phone.put("A1", "2");
		Phone.put("B1", "=A1*3");
		Phone.put("C1", "\"a b\"");
		Phone.put("A2", "1.5");
		Phone.put("B2", "=if(gt(sum(A1:A2),3),-A1,$A$2)");
		Phone.put("C2", "5L");
		Phone.eval("(view 2)");
		Phone.eval("(resize 640)");
		Spreadsheet sheet = Phone.app.grid;
		// toString prints the sheet as Lisp that eval rebuilds as a new Spreadsheet. view and
		// resize acted on the cursor cell C2, which is why column 2's width and C2's view options
		// must survive.
		Spreadsheet copy = (Spreadsheet) Phone.eval(sheet.toString());
		assertEquals(sheet.cells.size(), copy.cells.size());
		for (Enumeration e = sheet.cells.elements(); e.hasMoreElements();) {
			TypedExpression cell = (TypedExpression) e.nextElement();
			TypedExpression same = copy.getCell(cell.row, cell.col);
			assertEquals(cell.getFormulaString(), same.getFormulaString());
			assertEquals(cell.viewOptions, same.viewOptions);
			assertNotNull(same.body);
		}
		assertEquals(640, copy.getSizeEntry(0, 2).size);
		assertEquals(1, copy.colSizes.size());
		assertEquals(sheet.visibleCols, copy.visibleCols);
		assertEquals(sheet.visibleRows, copy.visibleRows);
	}
}
