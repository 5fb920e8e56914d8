/*
 * Shows a one-message form whose commands depend on the type: 0 and 1 add OK, 2 adds Close, and
 * any other value adds none. commandAction hands each command to a new thread running run, and
 * commands that arrive while that thread is live are dropped. OK returns to returnTo for type 0
 * and ends the MIDlet for type 1. Close always returns to returnTo. configure lets one form be
 * reused by clearing its items and commands first.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class MessageForm extends Form implements CommandListener, Runnable
{
	public JMNApp app;
	public Displayable returnTo;
	public int kind = 0;
	private Command pendingCommand;
	private Displayable pendingDisplayable;
	private Thread worker;

	public Command okCommand;
	public Command closeCommand;


	public MessageForm(JMNApp app, Displayable returnTo, String title, String message, int type)
	{
		super(title);
		this.app = app;
		okCommand = new Command(app.strings.messages[21], Command.OK, 0);
		closeCommand = new Command(app.strings.messages[23], Command.CANCEL, 10);

		configure(returnTo, title, message, type);

		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d)
	{
		// Only one command is handled at a time; a press during handling is ignored, not queued.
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
		if(pendingCommand == okCommand)
		{
			switch(kind)
			{
				case 0: Display.getDisplay(app).setCurrent(returnTo); break;
				case 1: app.notifyDestroyed(); break;
			}
		}
		else
		if(pendingCommand == closeCommand)
		{
			Display.getDisplay(app).setCurrent(returnTo);
		}

		// Clearing worker under the same lock opens the form to the next command.
		synchronized(this)
		{
			worker = null;
		}
	}

	public void showSelf()
	{
		Display.getDisplay(app).setCurrent(this);
	}

	public void configure(Displayable returnTo, String title, String message, int type)
	{
		// Deleting from the end empties the form, so each configure shows exactly one message.
		while(size() > 0)
			delete(size() - 1);

		removeCommand(okCommand);
		removeCommand(closeCommand);

		this.returnTo = returnTo;
		kind = type;
		setTitle(title);
		append(message);

		if(kind != 3)
		{
			if(kind == 0 || kind == 1)
				addCommand(okCommand);
			else
			if(kind == 2)
				addCommand(closeCommand);
		}
	}
}
