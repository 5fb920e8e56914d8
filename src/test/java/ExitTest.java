import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Exit ends the MIDlet; headless MicroEmulator then hands the phone back to its launcher.
 */
public class ExitTest
{
	@Test
	public void exitEndsTheMidlet() throws Exception
	{
		JMNApp app = Phone.start();
		Phone.command(app.mainMenu, app.mainMenu.exitCommand, app.mainMenu);
		Phone.await(() -> MIDletBridge.getCurrentMIDlet() != app);
	}
}
