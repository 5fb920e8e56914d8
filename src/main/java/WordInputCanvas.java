/*
 * Multi-tap text entry that searches the street names in menu.mapData by prefix. A digit key
 * inserts the first letter of its row in keyLetters, and pressing the same key again cycles that
 * letter. After every key, the dictionary slice for the first letter is scanned for a name
 * starting with the input; the first hit becomes the status text and enables Select. Select, from
 * the command or key -5, runs on a worker thread that collects every match into wordList, and
 * choosing a row calls into menu. selectLayout must run before digit input.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

public class WordInputCanvas extends Canvas implements CommandListener, Runnable
{
	public JMNApp app;
	public MainMenu menu;
	public Displayable previous;
	public Command selectCommand;
	public Command backCommand;

	/**
	 * Counts the rows appended by run; the chosen row index is compared with it to pick
	 * selectObject or selectEdge.
	 */
	public int matchCount = 0;
	public List wordList;
	private Command pendingCommand;
	private Displayable pendingDisplayable;
	private Thread worker;
	/**
	 * Parallel to wordList: the Integer at position n is the dictionary index of row n's name.
	 */
	public Vector matchIndexes = new Vector(5, 5);

	public byte layoutIndex = 0;
	public byte pressCount = 0;
	public byte[] keyPresses;
	public char[][] keyLetters;
	/**
	 * Each count equals the length of the matching row in the table below, so the two must change
	 * together; the same holds for every layout.
	 */
	public byte[] cyrillicKeyCountsA = {2, 7, 5, 5, 5, 5, 5, 5, 5, 5};
	public char[][] cyrillicKeysA = {
			{' ', '0'},
			{'.', ',', '-', '1', '!', '/', '&'},
			{'А', 'Б', 'В', 'Г', '2'},
			{'Д', 'Е', 'Ж', 'З', '3'},
			{'И', 'Й', 'К', 'Л', '4'},
			{'М', 'Н', 'О', 'П', '5'},
			{'Р', 'С', 'Т', 'У', '6'},
			{'Ф', 'Х', 'Ц', 'Ч', '7'},
			{'Ш', 'Щ', 'Ъ', 'Ы', '8'},
			{'Ь', 'Э', 'Ю', 'Я', '9'}
	};

	public byte[] cyrillicKeyCountsB = {2, 7, 5, 5, 4, 5, 4, 6, 5, 6};
	public char[][] cyrillicKeysB = {
			{' ', '0'},
			{'.', ',', '-', '1', '!', '/', '&'},
			{'А', 'Б', 'В', 'Г', '2'},
			{'Д', 'Е', 'Ж', 'З', '3'},
			{'И', 'Й', 'К', '4'},
			{'Л', 'М', 'Н', 'О', '5'},
			{'П', 'Р', 'С', '6'},
			{'Т', 'У', 'Ф', 'Х', 'Ц', '7'},
			{'Ч', 'Ш', 'Щ', 'Ъ', '8'},
			{'Ы', 'Ь', 'Э', 'Ю', 'Я', '9'}
	};

	/**
	 * Layout C puts punctuation on key 0 and the space on key 1, the reverse of layouts A and B.
	 */
	public byte[] cyrillicKeyCountsC = {7, 2, 5, 5, 5, 4, 4, 5, 6, 6};
	public char[][] cyrillicKeysC = {
			{'.', ',', '-', '1', '!', '/', '&'},
			{' ', '0'},
			{'А', 'Б', 'В', 'Г', '2'},
			{'Д', 'Е', 'Ж', 'З', '3'},
			{'И', 'Й', 'К', 'Л', '4'},
			{'М', 'Н', 'О', '5'},
			{'П', 'Р', 'С', '6'},
			{'Т', 'У', 'Ф', 'Х', '7'},
			{'Ц', 'Ч', 'Ш', 'Щ', 'Ъ', '8'},
			{'Ы', 'Ь', 'Э', 'Ю', 'Я', '9'}
	};

	public byte[] latinKeyCounts = {2, 7, 4, 4, 4, 4, 4, 5, 4, 5};
	public char[][] latinKeys = {
			{' ', '0'},
			{'.', ',', '-', '1', '!', '/', '&'},
			{'A', 'B', 'C', '2'},
			{'D', 'E', 'F', '3'},
			{'G', 'H', 'I', '4'},
			{'J', 'K', 'L', '5'},
			{'M', 'N', 'O', '6'},
			{'P', 'Q', 'R', 'S', '7'},
			{'T', 'U', 'V', '8'},
			{'W', 'X', 'Y', 'Z', '9'}
	};

	public byte inputMode = 0;
	public String langCode = "RU";
	public StringBuffer inputText = new StringBuffer(0);
	public String statusText = "";
	/**
	 * Insertion point in inputText, from 0 to its length.
	 */
	public byte cursorPos = 0;
	/**
	 * -1 matches no key, so the next digit always inserts a new letter.
	 */
	public int lastKey = -1;


	public WordInputCanvas(JMNApp app, MainMenu menu)
	{
		super();
		this.app = app;
		this.menu = menu;
		previous = menu;

		selectCommand = new Command(app.strings.menuLabels[7], Command.OK, 0);
		backCommand = new Command(app.strings.menuLabels[9], Command.CANCEL, 1);

		// Select is not added to the canvas here; keyPressed adds it once the input prefix matches
		// a name.
		createWordList();

		addCommand(backCommand);
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d)
	{
		synchronized(this)
		{
			if(worker != null)
				return;

			pendingCommand = c;
			pendingDisplayable = d;
			worker = new Thread(this);
			worker.start();
		}
	}

	public void run()
	{
		// Commands from the canvas carry this as their displayable; any other displayable means
		// the command came from wordList.
		if(pendingDisplayable == this)
		{
			if(pendingCommand == selectCommand)
			{
				// createWordList replaces the List rather than emptying it, so earlier results are
				// dropped.
				matchIndexes.removeAllElements();
				createWordList();
				System.gc();
				menu.mapData.resetStreet();


				// The first letter picks one dictionary slice. Anything below 'А' scans from 0 up
				// to the start of 'А', and 'я' (1103) runs to streetCount. For example, 'б' scans
				// from getLetterIndex('б') up to getLetterIndex('в'). Input is non-empty here,
				// because Select is only added after a match.
				char letter = JMNApp.toLowerRussian(inputText.toString()).charAt(0);
				int startIndex = 0;
				int endIndex = 0;
				if(letter < 1040)
				{
					startIndex = 0;
					endIndex = menu.mapData.getLetterIndex('А');
				}
				else
				{
					startIndex = menu.mapData.getLetterIndex(letter);
					if(letter < 1103)
						endIndex = menu.mapData.getLetterIndex((char) (letter + 1));
					else
						endIndex = menu.mapData.streetCount;
				}

				menu.mapData.resetStreet();
				menu.mapData.seekStreet(startIndex);

				int index = startIndex;
				// The do-while reads at least one name before it checks the bounds.
				do
				{
					String buffer = menu.mapData.readStreetName();
					if(JMNApp.toLowerRussian(buffer).startsWith(JMNApp.toLowerRussian(inputText.toString())))
					{
						wordList.append(menu.mapData.readStreetName(), null);
						Integer match = new Integer(index);
						matchIndexes.addElement(match);
						matchCount++;
					}
					index++;
				}
				while(menu.mapData.nextStreet() && index < endIndex);

				// With no match, a type-2 message appears whose Close returns to this canvas.
				if(wordList.size() == 0)
					new MessageForm(app, this, app.strings.messages[7], app.strings.menuLabels[38], 2).showSelf();
				else
				{
					wordList.setSelectedIndex(0, true);
					Display.getDisplay(app).setCurrent(wordList);
				}
			}
			else
			if(pendingCommand == backCommand)
			{
				clearInput();
				Display.getDisplay(app).setCurrent(previous);
			}
		}
		else
		if(pendingCommand == selectCommand || pendingCommand == List.SELECT_COMMAND)
		{
			// The selected row picks the street index stored at the same position in matchIndexes.
			Integer found = (Integer) matchIndexes.elementAt(wordList.getSelectedIndex());
			if(wordList.getSelectedIndex() < matchCount)
				menu.selectObject(found.intValue());
			else
				menu.selectEdge(found.intValue());

			// Clearing the input and the results makes the next search start empty.
			clearInput();
			Display.getDisplay(app).setCurrent(menu);
			matchIndexes.removeAllElements();
			createWordList();
			System.gc();
		}
		else
		if(pendingCommand == backCommand)
		{
			// Back from the list clears the input and shows the entry canvas again.
			clearInput();
			removeCommand(selectCommand);
			Display.getDisplay(app).setCurrent(this);
		}

		synchronized(this)
		{
			worker = null;
		}
	}

	public void paint(Graphics g)
	{
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());

		g.setColor(0x555555);
		g.drawRect(8, 43, 112, 14);

		app.textHelper.drawText(g, app.strings.menuLabels[39], 10, 10, false);
		app.textHelper.drawText(g, inputText.toString(), 10, 44, false);
		app.textHelper.drawText(g, app.strings.menuLabels[40], 10, 24, false);
		app.textHelper.drawText(g, app.strings.menuLabels[41], 10, 64, false);
		app.textHelper.drawText(g, statusText, 10, 80, false);

		g.setColor(0x8888ff);
		// The cursor sits at the width of the text before cursorPos, past the same 10-pixel margin
		// the text uses.
		g.drawRect(10 + app.textHelper.widthUpTo(inputText.toString(), cursorPos), 44, 1, 12);
	}

	public void keyPressed(int keyCode) {
		boolean found = false;
		
		// '#' resets only pressCount. lastKey stays, so a further press of the same digit still
		// replaces the last letter rather than inserting one.
		if(keyCode == Canvas.KEY_POUND)
			pressCount = 0;
		
		// Deletes the character before the cursor and does nothing at position 0. Because this is
		// not a digit, the branch below sets lastKey, so the next digit inserts a new letter.
		if((keyCode == Canvas.KEY_STAR || keyCode == -8) && cursorPos - 1 >= 0) {
			inputText.deleteCharAt(cursorPos - 1);
			if(cursorPos > 0)
				cursorPos--;
		}
		
		// keyCode - KEY_NUM0 is the row in keyLetters. Input is capped at 18 characters, and further
		// digits are ignored. keyLetters and keyPresses stay null until selectLayout runs.
		if(keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
			if(inputText.length() < 18) {
				if(lastKey != keyCode) {
					pressCount = 0;
					inputText.insert(cursorPos,
							keyLetters[keyCode - Canvas.KEY_NUM0][pressCount]);
					cursorPos++;
				} else {
					// Repeated press cycles the letter just entered
					if(pressCount < keyPresses[keyCode - Canvas.KEY_NUM0] - 1)
						pressCount++;
					else
						pressCount = 0;

					// Any other key, cursor moves included, changes lastKey, so cursorPos - 1 is
					// still the letter this key inserted. In layout A, pressing key 2 three times
					// gives А, Б, then В; the sixth press wraps past '2' back to А.
					inputText.setCharAt(cursorPos - 1,
							keyLetters[keyCode - Canvas.KEY_NUM0][pressCount]);
				}
				lastKey = keyCode;
			}
		} else {
			if(inputText.length() > 0) {
				// getGameAction lets navigation keys that are not digits move the cursor left or
				// right.
				int action = getGameAction(keyCode);
				if(keyCode == Canvas.KEY_NUM4 || action == Canvas.LEFT) {
					if(cursorPos > 0)
						cursorPos--;
				}

				if(keyCode == Canvas.KEY_NUM6 || action == Canvas.RIGHT) {
					if(cursorPos < inputText.length())
						cursorPos++;
				}
			}
			lastKey = keyCode;
		}
		
		// The search repeats after every key, so the status line and Select always reflect the
		// current text.
		if(inputText.length() > 0) {
			int matchIndex = -1;
			int offset = 0;
			int startIndex = 0;
			int endIndex = 0;

			char letter = JMNApp.toLowerRussian(inputText.toString()).charAt(0);
			
			if(letter < 1040) {
				startIndex = 0;
				endIndex = menu.mapData.getLetterIndex('А');
			} else {
				startIndex = menu.mapData.getLetterIndex(letter);
				if(letter < 1103)
					endIndex = menu.mapData.getLetterIndex((char)(letter + 1));
				else
					endIndex = menu.mapData.streetCount;
			}
			
			menu.mapData.resetStreet();
			menu.mapData.seekStreet(startIndex);
			// The bounds are shifted to the slice: endIndex becomes its length and offset counts
			// from 0. For example, a slice from 120 to 150 reads at most 30 names.
			endIndex -= startIndex;
			startIndex = 0;
			
			do {
				String buffer = menu.mapData.readStreetName();
				if(JMNApp.toLowerRussian(buffer).startsWith(JMNApp.toLowerRussian(inputText.toString()))) {
					matchIndex = offset;
					break;
				}
				offset++;
				if(!menu.mapData.nextStreet() || offset >= endIndex - startIndex) {
					break;
				}
			} while(true);

			if(matchIndex != -1) {
				// The loop breaks before nextStreet is called again, so the current street is
				// still the matching one.
				statusText = menu.mapData.readStreetName();

				addCommand(selectCommand);
				found = true;
			} else {
				statusText = app.strings.menuLabels[43];
				removeCommand(selectCommand);
			}			
		} else {
			statusText = app.strings.menuLabels[43];
			removeCommand(selectCommand);
		}

		// Key -5 with a match runs the Select command, which is dropped while a worker is running.
		if(keyCode == -5 && found)
			commandAction(selectCommand, this);

		System.gc();
		repaint();
	}

	public void clearInput()
	{
		// Resetting cursorPos and lastKey makes the next digit insert a fresh first letter.
		inputText.delete(0, inputText.length());
		statusText = "";
		cursorPos = 0;
		lastKey = -1;
		removeCommand(selectCommand);
	}

	public void createWordList()
	{
		// The list gets this object as its listener, so its commands reach run with the list as
		// displayable.
		wordList = new List(app.strings.menuLabels[54], List.IMPLICIT);
		wordList.addCommand(selectCommand);
		wordList.addCommand(backCommand);
		wordList.setCommandListener(this);
	}

	/**
	 * A layoutIndex outside 0 to 2 leaves the earlier tables in place.
	 */
	public void selectLayout()
	{
		if(layoutIndex == 0)
		{
			keyPresses = cyrillicKeyCountsA;
			keyLetters = cyrillicKeysA;
		}
		else
		if(layoutIndex == 1)
		{
			keyPresses = cyrillicKeyCountsB;
			keyLetters = cyrillicKeysB;
		}
		else
		if(layoutIndex == 2)
		{
			keyPresses = cyrillicKeyCountsC;
			keyLetters = cyrillicKeysC;
		}
	}
}
