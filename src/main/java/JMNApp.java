import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class JMNApp extends MIDlet
{
	public String appVersion = "0";
	public SplashCanvas splashCanvas;
	public MainMenu mainMenu;
	public StringTable strings;
	public TextHelper textHelper;


	public void startApp()
	{
		// A resume after pauseApp keeps the screens already built and the timer already started.
		if(splashCanvas != null)
			return;
		System.gc();
		appVersion = getAppProperty("MIDlet-Version");
		StartupTask task = new StartupTask(this);
		textHelper = new TextHelper();
		splashCanvas = new SplashCanvas(this);
		Display.getDisplay(this).setCurrent(splashCanvas);
		// StartupTask is created first but runs a second after the splash is shown, so the splash
		// is on screen before the string table and menu are built.
		new Timer().schedule(task, 1000L);
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
	}


	// Shifts CP1251 Cyrillic codes (0xC0-0xFF) to their Unicode positions
	public static String decodeString(String s)
	{
		// Example: 0xC0 (192) + 848 = 1040, which is 'А'; characters outside 192-255 are left
		// unchanged.
		char[] a = s.toCharArray();
		for(int n = 0; n < a.length; n++)
			if(a[n] >= 192 && a[n] < 256)
				a[n] += 848;

		return new String(a);
	}

	// Lowercases only the capital Cyrillic letters А-Я
	public static String toLowerRussian(String s)
	{
		char[] a = new char[s.length()];
		for(int n = 0; n < s.length(); n++)
		{
			a[n] = s.charAt(n);
			// The range 1040-1071 is 'А' to 'Я', and +32 gives 'а' to 'я'; 'Ё' and non-Cyrillic
			// characters are left unchanged.
			if(s.charAt(n) >= 1040 && s.charAt(n) <= 1071)
				a[n] += 32;
		}

		return new String(a);
	}
}
