import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text with the device's default font.
 */
public class TextHelper
{
	public Font font = Font.getDefaultFont();


	// Callers may leave any colour set, so the text colour is set here.
	public void drawText(Graphics g, String text, int x, int y, boolean centered)
	{
		g.setColor(0x000000);
		g.setFont(font);
		g.drawString(text, x, y, Graphics.TOP | (centered ? Graphics.HCENTER : Graphics.LEFT));
	}

	/**
	 * Draws the text on a box filled with colour. The box's edge toward the map gets a line: its
	 * top edge for a label at the bottom of the screen (bottom true), else its bottom edge.
	 */
	public void drawText(Graphics g, String text, int x, int y, boolean centered, int colour, boolean bottom)
	{
		int width = font.stringWidth(text) + 4;
		int left = centered ? x - width / 2 : x - 2;
		g.setColor(colour);
		g.fillRect(left, y, width, font.getHeight());
		g.setColor(0x000000);
		g.drawLine(left, bottom ? y : y + font.getHeight(), left + width, bottom ? y : y + font.getHeight());
		drawText(g, text, x, y, centered);
	}

	public int widthUpTo(String text, int count)
	{
		return font.substringWidth(text, 0, count);
	}
}
