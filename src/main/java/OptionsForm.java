/*
 * Settings screen that edits MainMenu's display flags and the search layout, and keeps them in a
 * single record-store record. The constructor builds three check boxes and a three-entry exclusive
 * choice and fills them from menu. loadFromStore reads the first enumerated record into menu and
 * refreshes the controls. saveToStore deletes the whole store and writes a fresh record from the
 * controls. menu.searchScreen must exist before construction, because fillFromSettings reads its
 * layoutIndex.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class OptionsForm extends Form implements CommandListener
{
	public JMNApp app;
	public MainMenu menu;

	public Command okCommand;
	public Command backCommand;

	public ChoiceGroup optionFlags;
	public ChoiceGroup layoutChoice;

	public RecordStore store;
	/**
	 * One 30-byte record: bytes 0-3 hold flags (1 = set), byte 10 the layout, byte 11 the sessionId
	 * length, and bytes 12 onward its characters. At most 18 characters fit (12 + 18 = 30). A
	 * longer text throws inside saveToStore, and no record is written.
	 */
	public String storeName = "opt_lite";


	public OptionsForm(JMNApp app, MainMenu menu)
	{
		super("");
		this.app = app;
		this.menu = menu;
		setTitle(app.strings.menuLabels[10]);

		append(app.strings.menuLabels[44]);

		optionFlags = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
		optionFlags.append(app.strings.menuLabels[33], null);
		optionFlags.append(app.strings.menuLabels[85], null);
		optionFlags.append(app.strings.menuLabels[86], null);
		append(optionFlags);

		append(app.strings.menuLabels[87]);

		layoutChoice = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE);
		layoutChoice.append(app.strings.menuLabels[88], null);
		layoutChoice.append(app.strings.menuLabels[89], null);
		layoutChoice.append(app.strings.menuLabels[90], null);
		append(layoutChoice);

		// Filling at construction shows menu's current values; loadFromStore refills the controls
		// after it reads a record.
		fillFromSettings();

		okCommand = new Command(app.strings.menuLabels[7], Command.OK, 0);
		backCommand = new Command(app.strings.menuLabels[9], Command.CANCEL, 1);
		addCommand(okCommand);
		addCommand(backCommand);
		setCommandListener(this);
	}


	public void commandAction(Command c, Displayable d)
	{
		// OK copies the controls to menu, saves them and sets mapDirty. Back restores the controls
		// from menu, discarding edits.
		if(c == okCommand)
		{
			applySettings();
			saveToStore();
			menu.mapDirty = true;
		}
		else
		if(c == backCommand)
			fillFromSettings();

		Display.getDisplay(app).setCurrent(menu);
	}

	public void fillFromSettings()
	{
		// showRoutes has no check box and keeps its loaded value. layoutIndex must be 0-2 to index
		// layoutChoice.
		optionFlags.setSelectedIndex(0, menu.showRivers);
		optionFlags.setSelectedIndex(1, menu.showIcon);
		optionFlags.setSelectedIndex(2, menu.highDetail);

		layoutChoice.setSelectedIndex(menu.searchScreen.layoutIndex, true);
	}

	public void applySettings()
	{
		menu.showRivers = optionFlags.isSelected(0);
		menu.showIcon = optionFlags.isSelected(1);
		menu.highDetail = optionFlags.isSelected(2);

		// A non-empty exclusive group always has one entry selected, so the cast yields 0, 1 or 2.
		menu.searchScreen.layoutIndex = (byte) layoutChoice.getSelectedIndex();
	}

	/**
	 * Returns true whenever the store holds a record, even if reading it fails in the inner catch.
	 * Returns false for an empty store, an invalid first id or a RecordStoreException.
	 */
	public boolean loadFromStore()
	{
		RecordEnumeration rs = null;
		byte[] settings = null;
		int currentID = -1;

		try
		{
			store = RecordStore.openRecordStore(storeName, true);
			// A null filter and comparator give the records in an order set by the implementation;
			// saveToStore leaves just one record, so the order does not matter here.
			rs = store.enumerateRecords(null, null, false);
			if(rs.numRecords() > 0)
			{
				try
				{
					currentID = rs.nextRecordId();
				}
				catch(InvalidRecordIDException iride){return false;}

				if(currentID != -1)
				{
					try
					{
						settings = new byte[store.getRecordSize(currentID)];
						store.getRecord(currentID, settings, 0);

						// A byte counts as set only when it equals 1; every other value clears the
						// flag.
						if(settings[0] == 1)
							menu.showRoutes = true;
						else
							menu.showRoutes = false;

						if(settings[1] == 1)
							menu.showRivers = true;
						else
							menu.showRivers = false;

						if(settings[2] == 1)
							menu.showIcon = true;
						else
							menu.showIcon = false;

						if(settings[3] == 1)
							menu.highDetail = true;
						else
							menu.highDetail = false;

						menu.searchScreen.layoutIndex = settings[10];

						StringBuffer buffer = new StringBuffer("");
						// Byte 11 gives the length. A record too short for it throws, and the
						// catch leaves the fields already copied into menu in place.
						for(int n = 0; n < settings[11]; n++)
							buffer.append((char)settings[12 + n]);

						menu.sessionId = buffer.toString();

						fillFromSettings();
					}
					catch(Exception e) {}
				}
				rs.destroy();
				store.closeRecordStore();
				return true;
			}

			rs.destroy();
			store.closeRecordStore();
			return false;
		}
		catch(RecordStoreException e)
		{
			return false;
		}
	}

	public void saveToStore()
	{
		try
		{
			// Deleting first leaves one record after addRecord. A failure here, such as no store
			// yet, is ignored.
			RecordStore.deleteRecordStore(storeName);
		}
		catch(Exception e) {}

		try
		{
			// Copies the controls into menu before building the record, so the saved bytes match
			// what the form shows.
			applySettings();

			// Thirty zero bytes; bytes 4 to 9 are never written and stay 0.
			byte[] settings = {0,0,0,0,0,0,0,0,0,0, 0,0,0,0,0,0, 0,0,0,0,0,0, 0,0,0,0,0,0,0,0};

			if(menu.showRoutes)
				settings[0] = 1;
			if(menu.showRivers)
				settings[1] = 1;
			if(menu.showIcon)
				settings[2] = 1;
			if(menu.highDetail)
				settings[3] = 1;

			settings[10] = menu.searchScreen.layoutIndex;
			// For example, sessionId "abc" sets byte 11 to 3 and bytes 12 to 14 to the low bytes
			// of its three chars.
			settings[11] = (byte) menu.sessionId.length();
			for(int n = 0; n < menu.sessionId.length(); n++)
				settings[12 + n] = (byte) menu.sessionId.charAt(n);

			store = RecordStore.openRecordStore(storeName, true);
			store.addRecord(settings, 0, settings.length);
			store.closeRecordStore();
		}
		catch(Exception e) {}
	}
}
