import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts JMNApp in headless MicroEmulator, the way the phone loads it, and works its keys and
 * commands.
 */
public class Phone
{
	static JMNApp app;

	static JMNApp start()
	{
		if(app == null)
		{
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "JMNApp"});
			await(() -> MIDletBridge.getCurrentMIDlet() instanceof JMNApp);
			app = (JMNApp) MIDletBridge.getCurrentMIDlet();
			await(() -> app.mainMenu != null && current() == app.mainMenu);
		}
		return app;
	}

	static void await(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 30000;
		while(!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			try
			{
				Thread.sleep(10);
			}
			catch(InterruptedException e) {}
		}
	}

	static Displayable current()
	{
		return Display.getDisplay(app).getCurrent();
	}

	// Lets the phone's own thread paint the canvas; the hourglass pass asks for a second paint.
	static void paint(Canvas canvas) throws Exception
	{
		onPhone(() -> {
			canvas.repaint();
			return null;
		});
		canvas.serviceRepaints();
		canvas.serviceRepaints();
	}

	// Runs the task on the phone's event thread, where keys and commands arrive, and waits for it.
	static void onPhone(Callable<Object> task) throws Exception
	{
		FutureTask<Object> future = new FutureTask<Object>(task);
		Display.getDisplay(app).callSerially(future);
		future.get(30, TimeUnit.SECONDS);
	}

	static void press(Canvas canvas, int... keys) throws Exception
	{
		Method keyPressed = Canvas.class.getDeclaredMethod("keyPressed", int.class);
		keyPressed.setAccessible(true);
		for(int key : keys)
		{
			onPhone(() -> keyPressed.invoke(canvas, key));
			paint(canvas);
		}
	}

	// Gives the command to its listener as the phone does and waits for the listener's worker.
	static void command(CommandListener listener, Command command, Displayable screen) throws Exception
	{
		onPhone(() -> {
			listener.commandAction(command, screen);
			return null;
		});
		settle(listener);
	}

	static void settle(Object listener) throws Exception
	{
		for(Field field : listener.getClass().getDeclaredFields())
			if(field.getName().equals("worker"))
			{
				field.setAccessible(true);
				await(() -> {
					try
					{
						return field.get(listener) == null;
					}
					catch(IllegalAccessException e)
					{
						throw new IllegalStateException(e);
					}
				});
			}
	}

	static boolean offers(Displayable screen, Command command) throws Exception
	{
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		return ((Vector) commands.invoke(screen)).contains(command);
	}

	// How many pixels of the canvas, as the phone's screen shows it, have this colour.
	static int count(int rgb)
	{
		J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
		BufferedImage screen = (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
		Rectangle canvas = display.getDisplayPaintable();
		int found = 0;
		for(int y = canvas.y; y < canvas.y + canvas.height; y++)
			for(int x = canvas.x; x < canvas.x + canvas.width; x++)
				if((screen.getRGB(x, y) & 0xFFFFFF) == rgb)
					found++;
		return found;
	}
}
