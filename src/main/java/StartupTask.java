import java.util.TimerTask;

import javax.microedition.lcdui.Display;

/**
 * Runs once from the timer, off the UI thread: it loads the strings, moves the splash bar, then
 * builds and shows the main menu.
 */
public class StartupTask extends TimerTask
{
	public JMNApp app;


	public StartupTask(JMNApp app)
	{
		this.app = app;
	}

	public void run()
	{
		app.strings = new StringTable();

		app.splashCanvas.addProgress((byte)5);
		app.mainMenu = new MainMenu(app);
		Display.getDisplay(app).setCurrent(app.mainMenu);
	}
}
