/*
 * Base class for screens that take their size from the shared canvas and receive enter, key, tick,
 * update and paint callbacks, which do nothing here. Static helpers wrap text to a pixel width,
 * treating each character in the listed wide ranges as a break unit of its own. They also serve a
 * string table loaded from a resource and fill its %U placeholders in order.
 */
package dorvaTor;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Screen
{
	public static MainCanvas canvas;
	public int screenWidth;
	public int screenHeight;
	public int centerX;
	public int centerY;

	/**
	 * canvas must be assigned before any Screen is built. The centre is half the play area, e.g.
	 * 176x208 gives 88,104.
	 */
	public Screen()
	{
		screenWidth = canvas.getPlayWidth();
		screenHeight = canvas.getPlayHeight();

		centerX = screenWidth >> 1;
		centerY = screenHeight >> 1;
	}

	public void onEnter()
	{
	}

	public void onKey(int key)
	{
	}

	public void onTick()
	{
	}

	public void onUpdate()
	{
	}

	public void paint(Graphics g)
	{
	}

	/**
	 * Always returns at least one line; null or empty text gives a single empty line.
	 */
	public static String[] wrapText(String text, int width, Font font)
	{
		if (text == null || text.equals(""))
		{
			String[] result = new String[1];
			result[0] = "";
			return result;
		}

		Vector lineList = new Vector();
		int breakPos = 0;
		int textLen = text.length();
		int nextBreak = 0;
		String currentSegment = null;
		// Each outer pass produces one line starting at breakPos. The inner loop widens that line
		// one break unit at a time until it overflows, hits a newline, or reaches the end.
		do
		{
			nextBreak = breakPos;
			int newline = text.indexOf('\n', breakPos);
			int wordStart = breakPos;
			do
			{
				wordStart = nextBreak;
				String previousSegment = currentSegment;
				nextBreak = findBreak(text, nextBreak);
				// A newline before the next break cuts the unit there, so the line ends at the
				// newline.
				if (newline > -1 && newline < nextBreak)
					nextBreak = newline;

				currentSegment = text.substring(breakPos, nextBreak).trim();
				if (font.stringWidth(currentSegment) > width)
				{
					// When even the first unit is too wide, it is shortened one character at a
					// time until it fits. E.g. a 10-character word where only 6 characters fit
					// gives nextBreak = wordStart + 6.
					if (wordStart == breakPos)
					{
						for (int splitPoint = currentSegment.length() - 1; splitPoint > 0; --splitPoint)
						{
							String candidate = currentSegment.substring(0, splitPoint);
							if (font.stringWidth(candidate) <= width)
							{
								nextBreak = wordStart + splitPoint;
								currentSegment = candidate;
								break;
							}
						}
					}
					else
					{
						// Otherwise the unit that overflowed is dropped, and the line keeps the
						// last segment that fit.
						nextBreak = wordStart;
						currentSegment = previousSegment;
					}
					break;
				}
				if (nextBreak == newline)
				{
					// Steps past the newline so the next line starts after it.
					nextBreak++;
					break;
				}
			}
			while (nextBreak < textLen);

			lineList.addElement(currentSegment);
			breakPos = nextBreak;
		} while (nextBreak < textLen);

		String[] lines = new String[lineList.size()];
		lineList.copyInto(lines);
		return lines;
	}

	/**
	 * Returns the end of the break unit beginning at start. That is one past a wide character, or
	 * the position just after the next space (or the text end), or earlier at the first wide
	 * character inside the word.
	 */
	private static final int findBreak(String text, int start)
	{
		if (isWideChar(text.charAt(start)))
			return start + 1;
		int pos = 0;
		// A space at index 0 makes indexOf return 0, so start is moved forward until a later
		// position is found.
		do
		{
			pos = text.indexOf(32, start);
			if (pos != 0)
				break;
			start++;
		} while (true);
		
		int end = pos;
		if (pos == -1)
			end = text.length();
		else
			end = pos + 1;
		for (int i = start + 1; i < end; i++)
		{
			if (isWideChar(text.charAt(i)))
				return i;
		}
		return end;
	}

	private static final boolean isWideChar(int ch)
	{
		return ch >= 11904 && ch < 44032 || ch >= 63744 && ch < 64256 || ch >= 65280 && ch < 65504;
	}

	public static String[] strings;

	public static void loadStrings(String filename) throws IOException
	{
		InputStream is = "".getClass().getResourceAsStream(filename);
		DataInputStream dis = new DataInputStream(is);
		// The resource holds an int count followed by that many readUTF strings.
		strings = new String[dis.readInt()];
		for (int i = 0, cnt = strings.length; i < cnt; i++)
		{
			strings[i] = dis.readUTF();
		}
		dis.close();
	}

	public static String getString(int index)
	{
		// Indices at or past the table size yield a "?: n" marker string instead of throwing.
		if (index < strings.length)
			return strings[index];
		else
			return "?: " + index;
	}

	public static String formatStrings(int index, String[] args)
	{
		String result = new String(getString(index));
		// Each argument replaces the earliest remaining %U, so arguments fill placeholders left to
		// right. Surplus arguments have no effect, and surplus placeholders stay in the text.
		for (int i = 0; i < args.length; i++)
			result = replaceFirst(result, "%U", args[i], false);
		return result;
	}

	public static String formatString(int index, String arg)
	{
		String fmt = getString(index);
		return replaceFirst(fmt, "%U", arg, false);
	}

	private static String replaceFirst(String source, String oldStr, String newStr, boolean asBytes)
	{

		String result = source;
		int idx = source.indexOf(oldStr);
		if (idx != -1)
		{
			result = result.substring(0, idx) + newStr
					+ result.substring(idx + oldStr.length());
		}
		return result;
	}
}
