/*
 * Checks the lower-level rules the jobs depend on, in the same running MIDlet: multi-tap input,
 * search without matches, one worker for each search, map data lookups, segment crossing, Cyrillic
 * text, view and zoom-box limits, and the settings record. There is no map-screen reset here, so
 * each test sets the state it needs, and the input tests clear the text before they finish.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules that the jobs rest on, in the running MIDlet.
 */
public class RulesTest
{
	MainMenu menu;
	WordInputCanvas input;

	@Before
	public void start() throws Exception
	{
		menu = Phone.start().mainMenu;
		input = menu.searchScreen;
	}

	void show(Canvas canvas) throws Exception
	{
		// setCurrent may take effect later, so the wait keeps keys from reaching the screen shown
		// before.
		Display.getDisplay(Phone.app).setCurrent(canvas);
		Phone.await(() -> Phone.current() == canvas);
	}

	// Presses the key until the value stops changing.
	int pressToEdge(int key, java.util.function.IntSupplier value) throws Exception
	{
		// Returns the value from before the press that changed nothing, which is the edge. A key
		// that never stops changing the value loops forever.
		int before;
		do
		{
			before = value.getAsInt();
			Phone.press(menu, key);
		}
		while(value.getAsInt() != before);
		return before;
	}

	@Test
	public void multiTapCyclesEachKeyOfEveryLayout() throws Exception
	{
		show(input);
		for(byte layout = 0; layout < 3; layout++)
		{
			input.layoutIndex = layout;
			input.selectLayout();
			// Every layout needs as many presses to cycle each key as the key has letters.
			for(int key = 0; key < 10; key++)
				assertEquals(input.keyLetters[key].length, input.keyPresses[key]);
		}
		input.layoutIndex = 0;
		input.selectLayout();
		input.clearInput();
		String cycle = "";
		// One more press than keyPresses[2] shows the key's letters in turn, its digit, then the
		// first letter again.
		for(int n = 0; n <= input.keyPresses[2]; n++)
		{
			Phone.press(input, Canvas.KEY_NUM2);
			cycle += input.inputText;
		}
		assertEquals("АБВГ2А", cycle);
		// '#' ends the letter, so the next 2 starts a new one. Star deletes the last letter. After
		// LEFT, 3 goes in front of the text; after RIGHT, 5 is appended.
		Phone.press(input, Canvas.KEY_POUND, Canvas.KEY_NUM2);
		assertEquals("АА", input.inputText.toString());
		Phone.press(input, Canvas.KEY_STAR);
		assertEquals("А", input.inputText.toString());
		Phone.press(input, input.getKeyCode(Canvas.LEFT), Canvas.KEY_NUM3);
		assertEquals("ДА", input.inputText.toString());
		Phone.press(input, input.getKeyCode(Canvas.RIGHT), Canvas.KEY_NUM5);
		assertEquals("ДАМ", input.inputText.toString());
		input.clearInput();
	}

	@Test
	public void searchWithoutMatchSaysNothingAndOffersNoNext() throws Exception
	{
		show(input);
		input.layoutIndex = 0;
		input.selectLayout();
		input.clearInput();
		// No street starts with 'Ъ'.
		Phone.press(input, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8);
		assertEquals("Ъ", input.inputText.toString());
		// With no match the status shows that label, select is not offered, and FIRE leaves the
		// input screen current.
		assertEquals(Phone.app.strings.menuLabels[43], input.statusText);
		assertFalse(Phone.offers(input, input.selectCommand));
		Phone.press(input, -5);
		Phone.settle(input);
		assertTrue(Phone.current() == input);
		input.clearInput();
	}

	@Test
	public void fireDuringASearchStartsNoSecondWorker() throws Exception
	{
		show(input);
		input.layoutIndex = 0;
		input.selectLayout();
		input.clearInput();
		Phone.press(input, Canvas.KEY_NUM2);
		Field worker = WordInputCanvas.class.getDeclaredField("worker");
		worker.setAccessible(true);
		Object[] workers = new Object[2];
		// The first worker waits for the match list while FIRE is pressed again.
		synchronized(input.matchIndexes)
		{
			// Both presses run in one task, so the second arrives while the first worker is still
			// blocked. The same worker before and after means no second one started.
			Phone.onPhone(() -> {
				input.keyPressed(-5);
				workers[0] = worker.get(input);
				input.keyPressed(-5);
				workers[1] = worker.get(input);
				return null;
			});
		}
		assertSame(workers[0], workers[1]);
		Phone.settle(input);
		Phone.await(() -> Phone.current() == input.wordList);
		Phone.command(input, input.backCommand, input.wordList);
	}

	@Test
	public void addNodeSeekFindsACodeAfterAMiss() throws Exception
	{
		MapData data = menu.mapData;
		int absent = 0;
		// Finds the first code without bends, then the next one that has them. The seek must still
		// find the later code after a failed seek.
		while(data.hasAddNodes(absent))
			absent++;
		int present = absent;
		while(!data.hasAddNodes(present))
			present++;
		boolean[] found = new boolean[2];
		int missed = absent, bent = present;
		Phone.onPhone(() -> {
			found[0] = data.seekAddNode(missed);
			found[1] = data.seekAddNode(bent);
			return null;
		});
		assertFalse(found[0]);
		assertTrue(found[1]);
	}

	@Test
	public void letterIndexGivesEachFirstLetterItsSlice() throws Exception
	{
		MapData data = menu.mapData;
		String letters = "0АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ";
		for(int n = 0; n < data.streetCount; n++)
		{
			data.seekStreet(n);
			char first = data.readStreetName().charAt(0);
			// Slot 0 takes names starting below 'А', and each capital letter takes its own slot.
			// Each index must lie between its letter's start and the next letter's start; for
			// example, a name starting with 'В' lies in slot 3, below the start of 'Г'.
			int slice = first < 'А' ? 0 : first - 'А' + 1;
			assertTrue(n >= (slice == 0 ? 0 : data.getLetterIndex(letters.charAt(slice))));
			if(slice < 32)
				assertTrue(n < data.getLetterIndex(letters.charAt(slice + 1)));
		}
		assertEquals(0, data.getLetterIndex('0'));
	}

	@Test
	public void segmentsCrossOnlyWhereTheyMeet()
	{
		// A crossing counts, and so does touching at an end; a miss does not. Overlapping on one
		// line does not count as a crossing.
		assertTrue(menu.segmentsCross(0, 0, 10, 0, 5, -5, 5, 5));
		assertTrue(menu.segmentsCross(0, 0, 10, 0, 10, -5, 10, 5));
		assertFalse(menu.segmentsCross(0, 0, 10, 0, 15, -5, 15, 5));
		assertFalse(menu.segmentsCross(0, 0, 10, 0, 2, 0, 8, 0));
	}

	@Test
	public void cyrillicIsDecodedAndLowered()
	{
		assertEquals("Ая z", JMNApp.decodeString("\u00C0\u00FF z"));
		assertEquals("аяЁ z", JMNApp.toLowerRussian("АЯЁ z"));
	}

	@Test
	public void viewAndZoomBoxStayInsideTheirLimits() throws Exception
	{
		show(menu);
		Phone.onPhone(() -> {
			menu.setMode(0);
			menu.zoomLevel = 1;
			menu.viewX = 700;
			menu.viewY = 700;
			return null;
		});
		// At level 1 the view can run from 0 to 2048 minus four map units for each screen pixel.
		int mapView = 2048 - menu.screenWidth * 4;
		assertEquals(0, pressToEdge(Canvas.KEY_NUM4, () -> menu.viewX));
		assertEquals(mapView, pressToEdge(Canvas.KEY_NUM6, () -> menu.viewX));
		assertEquals(0, pressToEdge(Canvas.KEY_NUM2, () -> menu.viewY));
		assertEquals(2048 - menu.screenHeight * 4, pressToEdge(Canvas.KEY_NUM8, () -> menu.viewY));

		Phone.press(menu, Canvas.KEY_NUM1);
		int right = pressToEdge(menu.getKeyCode(Canvas.RIGHT), () -> menu.cursorX);
		// The cursor stops where the box, taken as half a screen wide, still fits; one more step
		// of 8 pixels would pass the edge.
		assertTrue(right + menu.screenWidth / 2 <= menu.screenWidth + 1);
		assertTrue(right + 8 + menu.screenWidth / 2 > menu.screenWidth + 1);
		Phone.press(menu, Canvas.KEY_NUM5);
		assertEquals(2, menu.zoomLevel);

		// Out from the bottom right corner, the wider view is pulled back inside the map.
		Phone.press(menu, Canvas.KEY_NUM3);
		assertEquals(mapView, menu.viewX);
		assertEquals(2048 - menu.screenHeight * 4, menu.viewY);

		// Two more zooms reach level 3. There, 1 opens no box and the mode stays 0.
		Phone.press(menu, Canvas.KEY_NUM1, Canvas.KEY_NUM5, Canvas.KEY_NUM1, Canvas.KEY_NUM5);
		assertEquals(3, menu.zoomLevel);
		Phone.press(menu, Canvas.KEY_NUM1);
		assertEquals(0, menu.mode);
	}

	@Test
	public void settingsRecordRoundTrip() throws Exception
	{
		OptionsForm form = menu.settingsScreen;
		Phone.onPhone(() -> {
			// The values are saved and then overwritten inside one task, so only loadFromStore can
			// bring them back. The form's layout choice must follow the loaded index.
			menu.showRoutes = false;
			menu.showRivers = false;
			menu.showIcon = true;
			menu.highDetail = true;
			input.layoutIndex = 1;
			menu.sessionId = "123456789012345678";
			form.fillFromSettings();
			form.saveToStore();
			menu.showRoutes = true;
			menu.showRivers = true;
			menu.showIcon = false;
			menu.highDetail = false;
			input.layoutIndex = 0;
			menu.sessionId = "";
			return null;
		});
		assertTrue(form.loadFromStore());
		assertFalse(menu.showRoutes);
		assertFalse(menu.showRivers);
		assertTrue(menu.showIcon);
		assertTrue(menu.highDetail);
		assertEquals(1, input.layoutIndex);
		assertEquals("123456789012345678", menu.sessionId);
		assertEquals(1, form.layoutChoice.getSelectedIndex());
	}
}
