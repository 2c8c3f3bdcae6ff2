/*
 * Holds a list of script tasks read from a stream, with a cursor index choosing the current one;
 * events run that task, and activation flags set a static field on Stage. Read the track with
 * readTrack before calling the other methods.
 */
package dorvaTor;

import java.io.DataInputStream;

public final class Track
{
	public ScriptTask[] parts;
	public short index;   // current instruction index
	public boolean alive = true;
	public short limit = -1;
	public Stage owner;

	public boolean triggered = false;

	public final void activate()
	{
		triggered = true;
		Stage.slotActive = true;
	}

	public final void deactivate()
	{
		triggered = false;
		// Recomputes the shared Stage flag only while it is set.
		if (!Stage.slotActive)
			return;
		Stage.updateActiveFlag();
	}

	public final void handleEvent(byte event)
	{
		// An event of -1 runs the current task whatever its opcode.
		if (event == -1 || parts[index].opcode == event)
			parts[index].execute();
	}

	public final boolean isBelowLimit()
	{
		return index < limit;
	}

	public final boolean isLast()
	{
		return index == parts.length - 1;
	}

	public final void setPosition(short target)
	{
		index = target;
		// Reaching the limit clears it; with limit 5, setPosition(5) sets limit to -1, so
		// isBelowLimit is false for any non-negative index.
		if (index >= limit)
			limit = -1;
	}

	public static Track readTrack(DataInputStream dis, Stage parent)
	{
		try
		{
			Track slot = new Track();
			slot.owner = parent;

			int n = dis.readShort();
			slot.parts = new ScriptTask[n];

			for (int i = 0; i < slot.parts.length; i++)
				slot.parts[i] = ScriptTask.read(dis, slot);

			return slot;
		}
		catch (Exception e)
		{
		}

		// Any read failure ends here, returning null rather than a partly filled track.
		return null;
	}
}
