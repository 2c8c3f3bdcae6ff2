/*
 * Holds the event stages of the loaded level, each a list of Track slots read from world.e for
 * level -1 or from ev<level> otherwise. loadScene reads a flag count and resets flags on a fresh
 * load, then reads size-prefixed stages, keeping all of them or just one. updateStage passes an
 * operation code to every live track of the current stage and drops the dead ones. It moves on to
 * the next stage once the current stage stops looping.
 */
package dorvaTor;

import java.io.DataInputStream;
import java.io.IOException;

public final class Stage
{
	private Track[] slots; // array of Track refs
		
	public boolean looping = true;

	public static boolean slotActive = false;

	static byte[] flags; // event flags
	public static Stage[] stages;
	public static byte currentIndex;

	/**
	 * Remembered so that updateStage can reload a stage that is no longer in memory.
	 */
	private static byte loadedLevel;

	public static void updateActiveFlag()
	{
		slotActive = false;

		if (currentIndex < 0 || currentIndex >= stages.length || stages[currentIndex] == null)
			return;

		Stage current = stages[currentIndex];

		for (int i = 0; i < current.slots.length; i++)
		{
			if (current.slots[i] != null && current.slots[i].triggered)
			{
				// Set when any track of the current stage has triggered.
				slotActive = true;
				return;
			}
		}
	}

	private static final Stage readStage(DataInputStream dis)
	{
		try
		{
			Stage s = new Stage();

			int n = dis.readByte();
			s.slots = new Track[n];
			
			for (int i = 0; i < s.slots.length; i++)
				s.slots[i] = Track.readTrack(dis, s);

			return s;
		}
		catch (Exception e)
		{
		}

		return null;
	}

	public static void setFlag(int index, byte value)
	{
		if (flags == null)
			return;

		// Calls made before a fresh load, or with an index out of range, are ignored.
		if (index < 0 || index >= flags.length)
			return;

		flags[index] = value;
	}

	public static void update()
	{
		updateStage((byte) -1);
	}

	public static void updateStage(byte op)
	{
		if (stages == null)
			return;

		if (currentIndex >= 0 && currentIndex < stages.length)
		{
			// A stage not in memory, because it was skipped or already finished, is loaded alone
			// from the remembered level without resetting flags. Its tracks run on the next call.
			if (stages[currentIndex] == null)
				loadScene(loadedLevel, currentIndex, false);
			else
			{
				Stage s = stages[currentIndex];

				for (int i = 0; i < s.slots.length; i++)
				{
					if (s.slots[i] != null)
					{
						s.slots[i].handleEvent(op);
						// Tracks that are no longer alive are dropped, so later passes skip them.
						if (!s.slots[i].alive)
							s.slots[i] = null;
					}
				}

				// A non-looping stage runs once: it is discarded and the next index becomes
				// current. That stage is loaded on demand if it is absent.
				if (!stages[currentIndex].looping)
				{
					stages[currentIndex] = null;
					currentIndex++;
				}
			}
		}
	}

	private static final void loadStages(DataInputStream dis, int stageIndex) throws IOException
	{
		int n = dis.readByte();

		stages = new Stage[n];
		currentIndex = 0;

		for (int i = 0; i < stages.length; i++)
		{
			// Each stage is prefixed with its byte size, so unwanted stages can be skipped without
			// parsing.
			int size = dis.readShort();
			if (stageIndex == -1 || i == stageIndex)
				stages[i] = readStage(dis);
			else
				dis.skip(size);
		}

		if (stageIndex != -1)
			currentIndex = (byte) stageIndex;
	}	

	public static void loadScene(int levelId, int stageIndex, boolean freshLoad)
	{
		loadedLevel = (byte) levelId;

		try
		{
			DataInputStream dis = null;
			if (levelId == -1)
				dis = new DataInputStream(MainCanvas.openResourceStream("world.e"));
			else
				dis = new DataInputStream(MainCanvas.openResourceStream("ev" + levelId));

			// The flag count is always read to keep the stream position, even when the existing
			// flags are kept.
			int n = dis.readByte();

			if (freshLoad)
				flags = new byte[n];

			loadStages(dis, stageIndex);
			dis.close();
		}
		catch (Exception e)
		{
		}
	}

	public static void loadLevel(int levelId)
	{
		loadScene(levelId, -1, true);
	}

	/**
	 * Drops all stages and pending script tasks; flags are left unchanged.
	 */
	public static void reset()
	{
		stages = null;
		currentIndex = 0;
		ScriptTask.pendingTasks.removeAllElements();
		System.gc();
	}
}
