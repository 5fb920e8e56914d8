import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the startup screen in stages. The first paint shows a centred intro image with text above
 * and below it. Each later paint draws a progress bar at the bottom. Once progress has passed 30,
 * the next paint clears the screen and shows a second image at the top with a caption. addProgress
 * changes progress and stage and asks for a repaint, and paint acts on those changes.
 */
public class SplashCanvas extends Canvas
{
	public JMNApp app;
	public boolean showingIntro = true;
	/**
	 * 0 means no second image, 1 means draw it on the next paint, and 2 means it has been drawn.
	 */
	public byte stage = 0;
	public byte progress = 0;
	public byte splashFlag = 0;
	public byte imageHeight = 0;
	public byte imageWidth = 0;


	public SplashCanvas(JMNApp app)
	{
		this.app = app;
	}

	public void paint(Graphics g)
	{
		Image image;
		if(showingIntro)
		{
			g.setColor(0xffffff);
			g.fillRect(0, 0, getWidth(), getHeight());

			try
			{
				image = Image.createImage("/pf.png");
				imageHeight = (byte) image.getHeight();
				imageWidth = (byte) image.getWidth();
				g.drawImage(image, getWidth() / 2 - imageWidth / 2, getHeight() / 2 - imageHeight / 2, Graphics.TOP | Graphics.LEFT);

				app.textHelper.drawText(g, "www.mobigames.example", getWidth() / 2, getHeight() / 2 - imageHeight / 2 - 15, true);
				app.textHelper.drawText(g, "wap.mobigames.example", getWidth() / 2, getHeight() / 2 - imageHeight / 2 - 28, true);
				app.textHelper.drawText(g, "Тысячи игр для", getWidth() / 2, getHeight() / 2 + imageHeight / 2 + 1, true);
				app.textHelper.drawText(g, "мобильных телефонов", getWidth() / 2, getHeight() / 2 + imageHeight / 2 + 14, true);
			}
			catch(IOException e) {}

			// The intro is drawn only once, and the block below adds the progress bar during the
			// same paint.
			showingIntro = false;
		}
		else
		if(stage == 1)
		{
			g.setColor(0xffffff);
			g.fillRect(0, 0, getWidth(), getHeight());

			try
			{
				image = Image.createImage("/splash.png");
				imageHeight = (byte) image.getHeight();
				imageWidth = (byte) image.getWidth();
				g.drawImage(image, getWidth() / 2 - imageWidth / 2, 2, Graphics.TOP | Graphics.LEFT);
			}
			catch(IOException e) {}
			stage = 2;
		}

		if(!showingIntro)
		{
			if(stage > 0)
			{
				app.textHelper.drawText(g, "ЛАЙТ", getWidth() / 2 - imageWidth / 2 + 10, 2 + imageHeight - 44, false);
				imageHeight = 0;
			}

			g.setColor(0xffffff);
			// Clears the area behind the percentage so the previous number does not show through.
			g.fillRect(getWidth() / 2 - 15, getHeight() - 14, 30, 12);

			// 255 is 0x0000FF, blue.
			g.setColor(255);
			g.drawRect(getWidth() / 2 - 50, getHeight() - 14, 100, 12);
			// The frame is 100 pixels wide, so progress is also the filled width: at 35, 35 of 100
			// pixels are filled.
			g.fillRect(getWidth() / 2 - 50, getHeight() - 14, progress, 12);

			g.setColor(0x000000);
			app.textHelper.drawText(g, progress+"%", getWidth() / 2, getHeight() - 14, true);
		}

		System.gc();
	}

	public void addProgress(byte step)
	{
		// The test uses the value before the step is added. With steps of 5, going from 30 to 35
		// leaves stage 0, and the next call, made at 35, sets stage 1.
		if(progress > 30 && stage != 2)
			stage = 1;

		progress += step;

		repaint();
	}
}
