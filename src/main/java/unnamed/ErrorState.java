package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The error state. Used for displaying error messages.
 *
 */
public final class ErrorState extends GameState
{
	private String message;
	private String[] lines;
	private int lineHeight;

	public ErrorState(String name, StateMachineCanvas manager)
	{
		super(name, manager);

		message = "Unknown error";
		lines = null;
		lineHeight = 15;
	}

	public final boolean init(Object payload)
	{
		if( payload != null )
			message = (String)payload;
		splitLines();
		return true;
	}

	public final void paint(Graphics g)
	{
		g.setColor(0x00FFFFFF);
		g.fillRect(0, 0, 128, 160);
		g.setColor(0);
		g.setFont(Font.getDefaultFont());
		for( int i = 0; i < lines.length; i++ )
			g.drawString(lines[i], 5, 5 + lineHeight*i, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Splits message into lines to be displayed on a number of lines.
	 *
	 */
	private void splitLines()
	{
		lineHeight = Font.getDefaultFont().getHeight();

		int len = 0;
		for( int i = 0; i < message.length(); i++ )
		{
			if( message.charAt(i) == '\n' )
				len++;
		}
		// A trailing newline is appended when needed so that the last line is emitted by the split
		// loop. An empty message gives one empty line.
		if( len == 0 || message.charAt(message.length() - 1) != '\n' )
		{
			message = new StringBuffer().append(message).append('\n').toString(); // A line terminator is needed at the end of the message.
			len++;
		}

		int s = 0;
		int start = 0;
		lines = new String[len];
		for( int i = 0; i < message.length(); i++ )
		{
			if( message.charAt(i) == '\n' )
			{
				// Each '\n' ends one entry. len counted the newlines beforehand, so lines is
				// filled exactly.
				lines[s++] = message.substring(start, i);
				start = i + 1;
			}
		}
	}
}
