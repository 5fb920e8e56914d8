/*
 * Drives the one running MIDlet through Phone, one test for each job a user does: startup, drawing
 * the map, scrolling, zooming, the pointer, search, settings, help and about. Phone.start launches
 * the MIDlet only once, so every test shares it, and toMapScreen puts back the view state before
 * each test. Each key press or command is followed by a paint, because assertions read both
 * MainMenu's fields and pixel counts of the emulated screen. State changes run through
 * Phone.onPhone, on the thread that handles keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * One test a job, each from the map screen of the running MIDlet.
 */
public class JobsTest
{
	/**
	 * The tests expect pixels of this colour only after pointer mode is on or a street has been
	 * chosen by search.
	 */
	static final int RED = 0xff0000;

	JMNApp app;
	MainMenu menu;

	@Before
	public void toMapScreen() throws Exception
	{
		app = Phone.start();
		menu = app.mainMenu;
		Display.getDisplay(app).setCurrent(menu);
		Phone.await(() -> Phone.current() == menu);
		Phone.onPhone(() -> {
			menu.setMode(0);
			menu.zoomLevel = 0;
			menu.viewX = 0;
			menu.viewY = 0;
			menu.hasSelection = false;
			menu.showScaleBar = false;
			menu.showMinimap = true;
			menu.showRivers = true;
			menu.showIcon = true;
			menu.highDetail = false;
			menu.searchScreen.layoutIndex = 0;
			menu.mapDirty = true;
			return null;
		});
		Phone.paint(menu);
	}

	// The settings record as saved in "opt_lite".
	static byte[] savedSettings() throws Exception
	{
		// With createIfNecessary false this throws if nothing was ever saved. The record read is
		// the first one the unfiltered enumeration yields.
		RecordStore store = RecordStore.openRecordStore("opt_lite", false);
		byte[] record = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
		store.closeRecordStore();
		return record;
	}

	static String savedSessionId(byte[] record)
	{
		// The session id is a length byte at offset 11 followed by that many bytes. For example,
		// an 18 character id gives record[11] = 18 and is read from bytes 12 to 29.
		return new String(record, 12, record[11]);
	}

	String street(int index)
	{
		// readStreetName reads at the position seekStreet sets, so these two calls must stay in
		// this order.
		menu.mapData.seekStreet(index);
		return menu.mapData.readStreetName();
	}

	// The smallest box around the street's end nodes: x1, y1, x2, y2.
	int[] box(int street)
	{
		// Minimums start at 4096 and maximums at 0, so the first node replaces both. A street with
		// no segments comes back unchanged, with a negative width.
		int[] box = {4096, 4096, 0, 0};
		// Every segment of the street adds both of its end nodes; points between the ends are not
		// included.
		for(int n = 0; n < menu.mapData.segmentCount; n++)
			if(menu.mapData.getSegmentObject(n) == street)
				for(int node : new int[] {menu.mapData.getStartNode(n), menu.mapData.getEndNode(n)})
				{
					box[0] = Math.min(box[0], menu.mapData.getNodeX(node));
					box[1] = Math.min(box[1], menu.mapData.getNodeY(node));
					box[2] = Math.max(box[2], menu.mapData.getNodeX(node));
					box[3] = Math.max(box[3], menu.mapData.getNodeY(node));
				}
		return box;
	}

	// Opens the zoom box and zooms into it, as often as asked.
	void zoomIn(int times) throws Exception
	{
		// One round raises zoomLevel by one, so zoomIn(3) from level 0 ends at level 3.
		for(int n = 0; n < times; n++)
			Phone.press(menu, Canvas.KEY_NUM1, Canvas.KEY_NUM5);
	}

	// Enters the text by multi-tap in the search screen's layout, '#' between letters on one key.
	void type(String text) throws Exception
	{
		WordInputCanvas input = menu.searchScreen;
		int last = -1;
		for(char letter : text.toCharArray())
			for(int key = 0; key < 10; key++)
				for(int n = 0; n < input.keyLetters[key].length; n++)
					if(input.keyLetters[key][n] == letter)
					{
						// Two letters in a row on one key need '#' between them, or the second
						// presses would keep cycling the first letter; RulesTest types "АА" this
						// way. A letter found on no key is skipped.
						if(key == last)
							Phone.press(input, Canvas.KEY_POUND);
						for(int press = 0; press <= n; press++)
							Phone.press(input, Canvas.KEY_NUM0 + key);
						last = key;
					}
	}

	@Test
	public void startShowsTheSplashThenTheLoadedMap() throws Exception
	{
		// By the time Phone.start returns, the intro is over and loading has passed at least one
		// stage.
		assertFalse(app.splashCanvas.showingIntro);
		assertTrue(app.splashCanvas.stage > 0);
		// StartupTask 5, loadData 4 x 3, buildCellIndex 11 x 4, MainMenu 7 x 5.
		assertEquals(96, app.splashCanvas.progress);
		int indexed = 0;
		// A segment lying in several cells counts once in each, so the sum can exceed segmentCount
		// but must not fall below it.
		for(short[] column : menu.cellCounts)
			for(short count : column)
				indexed += count;
		assertTrue(indexed >= menu.mapData.segmentCount);
		assertTrue(menu.mapData.streetCount > 0);
		assertEquals(3, menu.mapData.riverIndex);
		assertTrue(menu.icon != null);
		assertTrue(menu.sessionId.length() > 0);
		// The saved settings already hold the current id, so start wrote the record.
		assertEquals(menu.sessionId, savedSessionId(savedSettings()));
		assertTrue(Phone.count(0xffffff) > 0);

		// A resume after a pause keeps the map screen and its state.
		Phone.onPhone(() -> {
			// pauseApp and startApp run on the phone's thread, as the platform would call them.
			// The sleep gives any work begun by startApp time to switch screens before the checks.
			app.pauseApp();
			app.startApp();
			return null;
		});
		Thread.sleep(1500);
		assertSame(menu, app.mainMenu);
		assertSame(menu, Phone.current());
	}

	@Test
	public void mapScreenDrawsMainStreetsAndTogglesMinimapAndScale() throws Exception
	{
		assertTrue(Phone.count(0xffffff) > 0);
		// At level 0 with highDetail off, none of these three greys is drawn; after one zoom in
		// they are (last check). Blue disappears when rivers are turned off in the settings test.
		assertEquals(0, Phone.count(0xdddddd) + Phone.count(0xbbbbbb) + Phone.count(0x999999));
		assertTrue(Phone.count(0x0000ff) > 0);
		int black = Phone.count(0x000000);

		// Pressing 9 twice gives back the exact black count, so the minimap is the only black
		// drawing it removes.
		Phone.press(menu, Canvas.KEY_NUM9);
		assertFalse(menu.showMinimap);
		assertTrue(Phone.count(0x000000) < black);
		Phone.press(menu, Canvas.KEY_NUM9);
		assertEquals(black, Phone.count(0x000000));

		Phone.press(menu, Canvas.KEY_NUM7);
		assertTrue(menu.showScaleBar);
		assertTrue(Phone.count(0x000000) > black);

		zoomIn(1);
		assertTrue(Phone.count(0xdddddd) + Phone.count(0xbbbbbb) + Phone.count(0x999999) > 0);
	}

	@Test
	public void scrollMovesTheViewByTheScrollStep() throws Exception
	{
		zoomIn(1);
		// At level 1, one press moves the view by scrollStep times four. Keys 6 and 8 and the LEFT
		// and UP keys undo each other, so both key sets use this same step.
		int x = menu.viewX, y = menu.viewY, step = menu.scrollStep * 4;
		Phone.press(menu, Canvas.KEY_NUM6);
		assertEquals(x + step, menu.viewX);
		Phone.press(menu, menu.getKeyCode(Canvas.LEFT));
		assertEquals(x, menu.viewX);
		Phone.press(menu, Canvas.KEY_NUM8);
		assertEquals(y + step, menu.viewY);
		Phone.press(menu, menu.getKeyCode(Canvas.UP));
		assertEquals(y, menu.viewY);
	}

	@Test
	public void zoomBoxMovesZoomsInAndCloses() throws Exception
	{
		Phone.press(menu, Canvas.KEY_NUM1);
		assertEquals(1, menu.mode);
		// The box opens with its left edge a quarter screen left of the centre; a 176 pixel screen
		// gives 88 - 22 = 66.
		assertEquals(menu.screenWidth / 2 - menu.screenWidth / 8, menu.cursorX);
		Phone.press(menu, menu.getKeyCode(Canvas.RIGHT), menu.getKeyCode(Canvas.DOWN));
		// The new view starts at the box corner, at 16 map units a pixel at level 0. For example,
		// cursorX 70 moves viewX by 1120.
		int x = menu.viewX + menu.cursorX * 16, y = menu.viewY + menu.cursorY * 16;
		Phone.press(menu, Canvas.KEY_NUM5);
		assertEquals(1, menu.zoomLevel);
		assertEquals(0, menu.mode);
		assertEquals(x, menu.viewX);
		assertEquals(y, menu.viewY);

		// A second 1 closes the box without zooming, and so does the cancel command. FIRE zooms in
		// as 5 does.
		Phone.press(menu, Canvas.KEY_NUM1, Canvas.KEY_NUM1);
		assertEquals(0, menu.mode);
		Phone.press(menu, Canvas.KEY_NUM1);
		Phone.command(menu, menu.cancelCommand, menu);
		assertEquals(0, menu.mode);
		Phone.press(menu, Canvas.KEY_NUM1, menu.getKeyCode(Canvas.FIRE));
		assertEquals(2, menu.zoomLevel);
	}

	@Test
	public void zoomOutKeepsTheViewCentred() throws Exception
	{
		zoomIn(2);
		// At level 2 the screen centre lies screenWidth map units from viewX; after zooming out it
		// must lie twice that far. For example, width 176 and viewX 500 give centre 676, so level
		// 1 needs viewX 324.
		int centreX = menu.viewX + menu.screenWidth, centreY = menu.viewY + menu.screenHeight;
		Phone.press(menu, Canvas.KEY_NUM3);
		assertEquals(1, menu.zoomLevel);
		assertEquals(centreX, menu.viewX + menu.screenWidth * 2);
		assertEquals(centreY, menu.viewY + menu.screenHeight * 2);
	}

	@Test
	public void pointerNamesTheStreetsUnderTheCross() throws Exception
	{
		// A node where two streets meet, with a segment going down from it.
		MapData data = menu.mapData;
		int node = -1;
		Set<String> names = new HashSet<String>();
		// Looks for a node where a segment runs straight down and y is at least 200. It collects
		// the names of all streets touching that node and stops once two distinct names are found.
		for(int n = 0; n < data.segmentCount && names.size() < 2; n++)
		{
			node = data.getStartNode(n);
			int end = data.getEndNode(n);
			if(data.getNodeX(end) != data.getNodeX(node) || data.getNodeY(end) < data.getNodeY(node) || data.getNodeY(node) < 200)
				continue;
			names.clear();
			for(int m = 0; m < data.segmentCount; m++)
				if(data.getStartNode(m) == node || data.getEndNode(m) == node)
					names.add(street(data.getSegmentObject(m)));
		}
		menu.zoomLevel = 3;
		menu.viewX = data.getNodeX(node) - menu.screenWidth / 2;
		menu.viewY = data.getNodeY(node) - menu.screenHeight / 2;
		// Cleared so that the later check proves the DOWN press filled it.
		menu.topLabel = "";
		assertEquals(0, Phone.count(RED));

		Phone.command(menu, menu.pointerCommand, menu);
		Phone.paint(menu);
		// The pointer command enters mode 6 and draws the red cross. bottomLabel names one of the
		// streets at the node, and 5 switches to a different one.
		assertEquals(6, menu.mode);
		assertTrue(Phone.count(RED) > 0);
		String first = menu.bottomLabel;
		assertTrue(first, names.contains(first));
		Phone.press(menu, Canvas.KEY_NUM5);
		assertTrue(names.contains(menu.bottomLabel));
		assertNotEquals(first, menu.bottomLabel);

		Phone.press(menu, menu.getKeyCode(Canvas.DOWN));
		assertTrue(menu.topLabel, names.contains(menu.topLabel));

		// Once the cross is within 4 pixels of the top, another UP scrolls the view by scrollStep
		// instead of moving the cross.
		while(menu.centerY >= 4)
			Phone.press(menu, menu.getKeyCode(Canvas.UP));
		int y = menu.viewY;
		Phone.press(menu, menu.getKeyCode(Canvas.UP));
		assertEquals(y - menu.scrollStep, menu.viewY);

		Phone.press(menu, Canvas.KEY_NUM0);
		assertEquals(0, menu.mode);
	}

	@Test
	public void searchListsMatchesAndCentresTheChosenStreet() throws Exception
	{
		// Starting at level 3 lets the test see the search zoom back out.
		zoomIn(3);
		WordInputCanvas input = menu.searchScreen;
		Phone.command(menu, menu.searchCommand, menu);
		Phone.await(() -> Phone.current() == input);

		// A street wider than the screen at level 3.
		int target = menu.mapData.streetCount / 2;
		int[] box = box(target);
		// Walks up from the middle until a street's box is wider than the screen, so level 3
		// cannot show it whole.
		while(box[2] - box[0] <= menu.screenWidth)
			box = box(++target);
		String prefix = street(target).substring(0, 3).toUpperCase();
		List<String> matches = new ArrayList<String>();
		int found = -1;
		// The expected matches compare lower-cased names in street order; found is the target's
		// position among them.
		for(int n = 0; n < menu.mapData.streetCount; n++)
			if(JMNApp.toLowerRussian(street(n)).startsWith(JMNApp.toLowerRussian(prefix)))
			{
				matches.add(street(n));
				if(n == target)
					found = matches.size() - 1;
			}

		type(prefix);
		assertEquals(prefix, input.inputText.toString());
		assertEquals(matches.get(0), input.statusText);
		assertTrue(Phone.offers(input, input.selectCommand));
		Phone.command(input, input.selectCommand, input);
		Phone.await(() -> Phone.current() == input.wordList);
		assertEquals(matches.size(), input.wordList.size());
		assertEquals(street(target), input.wordList.getString(found));

		Phone.command(input, input.backCommand, input.wordList);
		Phone.await(() -> Phone.current() == input);
		// Going back from the list clears the input, so the prefix is typed again before FIRE.
		assertEquals("", input.inputText.toString());
		type(prefix);
		Phone.press(input, -5);
		Phone.settle(input);
		Phone.await(() -> Phone.current() == input.wordList);
		input.wordList.setSelectedIndex(found, true);
		Phone.command(input, javax.microedition.lcdui.List.SELECT_COMMAND, input.wordList);
		Phone.await(() -> Phone.current() == menu);
		assertEquals(target, menu.selectedObject);

		// Zoomed out until the whole street fits on the screen, and centred on it.
		int level = 3;
		// The level drops until the box fits the screen at that level's scale. The view then
		// centres the box, clamped to between 0 and 2048 minus the view size. For example, view
		// width 704 with box centre 1900 gives 1548, clamped to 1344.
		while(box[2] - box[0] > menu.screenWidth * menu.zoomScales[level] || box[3] - box[1] > menu.screenHeight * menu.zoomScales[level])
			level--;
		assertTrue(level < 3);
		assertEquals(level, menu.zoomLevel);
		int width = menu.screenWidth * menu.zoomScales[level], height = menu.screenHeight * menu.zoomScales[level];
		assertEquals(Math.max(0, Math.min(2048 - width, (box[0] + box[2]) / 2 - width / 2)), menu.viewX);
		assertEquals(Math.max(0, Math.min(2048 - height, (box[1] + box[3]) / 2 - height / 2)), menu.viewY);
		Phone.paint(menu);
		assertTrue(Phone.count(RED) > 0);

		// Opening search and leaving by back returns to the map.
		Phone.command(menu, menu.searchCommand, menu);
		Phone.command(input, input.backCommand, input);
		Phone.await(() -> Phone.current() == menu);
	}

	@Test
	public void settingsApplySaveAndLoadAgain() throws Exception
	{
		OptionsForm form = menu.settingsScreen;
		Phone.command(menu, menu.settingsCommand, menu);
		Phone.await(() -> Phone.current() == form);
		// Unticks flags 0 and 1, ticks flag 2 and picks layout 2. After OK these show as rivers
		// off, icon off and high detail on.
		form.optionFlags.setSelectedIndex(0, false);
		form.optionFlags.setSelectedIndex(1, false);
		form.optionFlags.setSelectedIndex(2, true);
		form.layoutChoice.setSelectedIndex(2, true);
		Phone.command(form, form.okCommand, form);
		Phone.await(() -> Phone.current() == menu);
		assertFalse(menu.showRivers);
		assertFalse(menu.showIcon);
		assertTrue(menu.highDetail);
		Phone.paint(menu);
		assertEquals(0, Phone.count(0x0000ff));
		byte[] record = savedSettings();
		// These are the byte values saved for this choice: the layout index is at byte 10 and the
		// session id follows it.
		assertEquals(1, record[0]);
		assertEquals(0, record[1] + record[2]);
		assertEquals(1, record[3]);
		assertEquals(2, record[10]);
		assertEquals(menu.sessionId, savedSessionId(record));
		Phone.command(menu, menu.searchCommand, menu);
		// Layout index 2 makes the search screen use cyrillicKeysC.
		assertSame(menu.searchScreen.cyrillicKeysC, menu.searchScreen.keyLetters);
		Phone.command(menu.searchScreen, menu.searchScreen.backCommand, menu.searchScreen);

		Phone.command(menu, menu.settingsCommand, menu);
		form.optionFlags.setSelectedIndex(0, true);
		// Back throws away the ticked flag: the setting stays off and the form is refilled from
		// the current settings.
		Phone.command(form, form.backCommand, form);
		Phone.await(() -> Phone.current() == menu);
		assertFalse(menu.showRivers);
		assertFalse(form.optionFlags.isSelected(0));

		String session = menu.sessionId;
		menu.showRivers = true;
		menu.highDetail = false;
		menu.searchScreen.layoutIndex = 0;
		menu.sessionId = "";
		// loadFromStore returns true and brings back every field cleared just above from the
		// record saved by OK.
		assertTrue(form.loadFromStore());
		assertFalse(menu.showRivers);
		assertTrue(menu.highDetail);
		assertEquals(2, menu.searchScreen.layoutIndex);
		assertEquals(session, menu.sessionId);
	}

	@Test
	public void helpShowsItsTextAndReturns() throws Exception
	{
		Phone.command(menu, menu.helpCommand, menu);
		Phone.await(() -> Phone.current() == menu.alertBox);
		// The title and text come from the app's string tables; OK returns to the map.
		assertEquals(app.strings.menuLabels[5], menu.alertBox.getTitle());
		assertEquals(app.strings.messages[24], ((StringItem) menu.alertBox.get(0)).getText());
		Phone.command(menu.alertBox, menu.alertBox.okCommand, menu.alertBox);
		Phone.await(() -> Phone.current() == menu);
	}

	@Test
	public void aboutShowsItsTextAndReturns() throws Exception
	{
		Phone.command(menu, menu.aboutCommand, menu);
		Phone.await(() -> Phone.current() == menu.alertBox);
		assertEquals(app.strings.menuLabels[94], menu.alertBox.getTitle());
		// The about text is two messages joined.
		assertEquals(app.strings.messages[28] + app.strings.messages[29], ((StringItem) menu.alertBox.get(0)).getText());
		Phone.command(menu.alertBox, menu.alertBox.okCommand, menu.alertBox);
		Phone.await(() -> Phone.current() == menu);
	}
}
