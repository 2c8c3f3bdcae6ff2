/*
 * Animated sprite whose frames are cut from a sheet image or loaded one file per cell, laid out by
 * a .sp resource. That resource gives the cell size, the frame-to-cell mapping with flips,
 * alignment, sequences and per-frame offsets. update() advances one 50 ms tick per call, branching
 * on state: 5 bounces the characters of a floating text label, 6 bounces while drifting sideways,
 * 1 and 10 count 16 ticks, and all others step through the current sequence. draw() renders either
 * that text with an optional bar or the current sequence frame, jittered while shakeTicks is
 * positive.
 */
package dorvaTor;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class Sprite2 
{
	public byte state;

	public Sprite[] frames;
	public byte[] sequence;
	public int frameIndex;
	public byte[][] sequences;
	public int cellWidth;
 	public int cellHeight;
 	public short offsetX;
	public short offsetY;
	public boolean visible;
	public short counter;
	public short position;
	/**
	 * -1 loops without end or marks the bouncing stage; 0 freezes the frame. In state 0 a positive
	 * value counts the passes left, and in states 5 and 6 the value 1 marks the 400 ms hold.
	 */
	public int phase;
	public int timer;
	/**
	 * Milliseconds per frame, compared against timer.
	 */
	public short duration;
	public byte velocityX;
	public byte velocityY;
	public boolean playing;
	public boolean stopAtEnd;
	/**
	 * -1 means no shake; a positive value jitters drawing and drops by one per update.
	 */
	public byte shakeTicks;

	private String text;
	private byte charSet;
	private byte[] charOffsets;
	private byte[] charVelocities;

	/**
	 * Holds current, target and maximum. The current value eases toward the target and is drawn as
	 * a fraction of a 16 px bar.
	 */
	public int[] bar;

	public final void resetState()
	{
		frameIndex = 0;
		offsetX = 0;
		offsetY = 0;
		visible = true;
		state = 0;
		phase = -1;
		playing = true;
		shakeTicks = -1;
	}

	/**
	 * The sequenceFile and palette arguments are not used. load always reads frameName.sp with
	 * palette -2.
	 */
	private Sprite2(String frameName, String sequenceFile, byte palette)
	{
		resetState();
		load(frameName, null, -2);
	}

	public Sprite2(String frameName)
	{
		this(frameName, null, (byte) -2);
	}

	/**
	 * Plays the frames in array order. The cell size is taken from the first frame, so the array
	 * must not be empty.
	 */
	public Sprite2(Sprite[] frames)
	{
		resetState();

		this.frames = frames;

		int cnt = this.frames.length;
		sequence = new byte[cnt];

		for (byte i = 0; i < cnt; i++)
			sequence[i] = i;

		cellWidth = this.frames[0].width;
		cellHeight = this.frames[0].height;
	}

	public Sprite2(int cellWidth, int cellHeight)
	{
		resetState();
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
	}

	/**
	 * Shares the source's frame and sequence arrays by reference. The text, velocity and phase
	 * fields keep their reset defaults.
	 */
	public Sprite2(Sprite2 src)
	{
		resetState();
		this.frames = src.frames;
		this.sequence = src.sequence;
		this.frameIndex = src.frameIndex;
		this.offsetX = src.offsetX;
		this.offsetY = src.offsetY;
		this.position = src.position;
		this.visible = src.visible;
		this.cellWidth = src.cellWidth;
		this.cellHeight = src.cellHeight;
		this.duration = src.duration;
		this.sequences = src.sequences;
	}

	public final void setSequenceIndex(int index)
	{
		// Indices at or past the sequence length are ignored.
		if (index < sequence.length)
			frameIndex = (byte) index;
	}

	public void nextFrame()
	{
		frameIndex++;
		if (frameIndex >= sequence.length)
			frameIndex = 0;
	}

	public final void setSequence(byte[] seq)
	{
		sequence = seq;
		frameIndex = 0;
		timer = 0;
	}

	public final void setOffset(int x, int y)
	{
		offsetX = (short) x;
		offsetY = (short) y;
	}

	/**
	 * Reads the frame count, cell width and cell height as single bytes cast to signed values.
	 * When name is null, the .sp file is named after the frames.
	 */
	private final void load(String frameName, String name, int palette)
	{
		try
		{
			if (name == null)
				name = frameName;

			InputStream is = MainCanvas.openResourceStream(name + ".sp");

			byte frameCount = (byte) is.read();
			cellWidth = (byte) is.read();
			cellHeight = (byte) is.read();

			frames = new Sprite[frameCount];

			Sprite[] cells = new Sprite[frameCount];
			int cellIdx = 0;

			try
			{
				// Cells are cut row by row, left to right. If the sheet cannot be loaded or cut,
				// the catch loads one file per cell instead.
				Sprite sheet = Sprite.tryLoadRecolored(frameName, palette);

				int cols = sheet.width / cellWidth;
				int rows = sheet.height / cellHeight;

				for (int y = 0; y < rows; y++)
				{
					for (int x = 0; x < cols; x++)
					{
						cells[cellIdx] = new Sprite(sheet, x, y, cellWidth,
								cellHeight);
						cellIdx++;
					}
				}
			}
			// supports sprite sheets or multiple files
			catch (Exception e1)
			{
				try
				{
					for (int i = 0; i < frameCount; i++)
					{
						StringBuffer sb = new StringBuffer(frameName);
						sb.append('_');
						// Pads the number to two digits, e.g. 7 gives _07 and 12 gives _12.
						if (i < 10)
							sb.append('0');
						sb.append(i);

						// Palette -2 means the cell is loaded without recolouring.
						if (palette == -2)
							cells[i] = Sprite.tryLoad(sb.toString());
						else
							cells[i] = Sprite.tryLoadRecolored(sb.toString(), palette);
					}
				}
				catch (Exception e2)
				{
				}
			}

			for (int i = 0; i < frameCount; i++)
			{
				// Each frame names a source cell and a flip code, so several frames can share one
				// cell.
				int cellIndex = is.read();
				int flip = is.read();
				frames[i] = new Sprite(cells[cellIndex], flip);
			}

			// read alignment
			int num = is.read();
			if (num > 0)
			{
				for (int i = 0; i < frameCount; i++)
					frames[i].align(num, cellWidth, cellHeight);
			}

			// read sequence
			num = is.read();
			if (num > 0)
			{
				sequences = new byte[num][];

				// One duration serves every sequence; the file stores it in 50 ms units, e.g. 3
				// gives 150 ms.
				duration = (short) (is.read() * 50);

				for (int i = 0; i < num; i++)
				{
					int n = is.read();
					sequences[i] = new byte[n];
					for (int j = 0; j < n; j++)
						sequences[i][j] = (byte) is.read();
				}
			}

			// read per-frame offsets
			for (int i = 0; i < frameCount; i++)
			{
				byte dx = (byte) is.read();
				byte dy = (byte) is.read();

				// A byte of 255, or the end of the stream, in either value ends the offset list
				// early. Later frames are then left unshifted.
				if (dx == -1 || dy == -1)
					break;

				frames[i].translate(dx, dy);
			}

			is.close();

			// The first stored sequence becomes the default; without sequences, all frames play in
			// order.
			if (sequences != null)
				sequence = sequences[0];
			else
			{
				sequence = new byte[frameCount];
				for (byte i = 0; i < frameCount; i++)
					sequence[i] = i;
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * index is a frame number, not a position in the sequence.
	 */
	public final void drawFrame(Graphics g, int index, int x, int y, int anchor)
	{
		if (!visible) return;
		
		int drawX = offsetX + x;
		int drawY = offsetY + y;

		frames[index].drawWithAnchor(g, drawX, drawY, anchor);
	}

	public final void drawSequence(Graphics g, int x, int y, int anchor)
	{
		if (GameCanvas.checkKey1())
			return;

		drawFrame(g, sequence[frameIndex], x, y, anchor);
	}

	public void draw(Graphics g, int x, int y)
	{
		if (!visible) return;
		
		int drawX = offsetX + x;
		int drawY = offsetY + y;

		// State 1 draws nothing during its 16-tick countdown, while state 10 still draws.
		if (state == 1)
			return;

		if (text != null)
		{
			int len = text.length();
			// Text starts half its width left of x and is drawn one character at a time, each
			// raised by its own bounce offset. Each step is the character width minus 2.
			int px = drawX - (cellWidth >> 1);
			for (int i = 0; i < len; i++)
			{
				MainCanvas.drawBitmapText(g, text.substring(i, i + 1), px, drawY
						+ charOffsets[i], charSet, Graphics.BOTTOM | Graphics.LEFT);
				px += MainCanvas.charsWidth(charSet, 1) - 2;
			}

			if (bar != null)
			{
				// The filled part is 16*current/max wide, e.g. 30 of 120 gives 4 px. A nonzero
				// value that rounds to 0 still shows 1 px, and a maximum of 0 draws only the
				// background.
				bar[0] = BattleScreen.approach(bar[0], bar[1], false);
				g.setColor(MainCanvas.colorBrown);
				int w = 16;
				g.fillRect(drawX - (w >> 1), drawY, w, 2);
				if (bar[2] == 0) return;
				w = w * bar[0] / bar[2];
				if (bar[0] > 0 && w == 0) w = 1;
				g.setColor(MainCanvas.colorHighlight);
				g.fillRect(drawX - 8, drawY, w, 2);
			}
			return;
		}

		if (shakeTicks > 0)
		{
			drawX += MainCanvas.randomRange(-4, 5);
			drawY += MainCanvas.randomRange(-1, 2);
		}
		byte frameIdx = sequence[frameIndex];
		frames[frameIdx].draw(g, drawX, drawY);
	}

	/**
	 * Offsets run from 0 on the last character down to -(n-1) on the first. Velocities start at
	 * startVelocity on the last and rise by one toward the first. E.g. "abc" with -3 gives offsets
	 * -2,-1,0 and velocities -1,-2,-3. State 5 routes the sprite to the text-bounce branch of
	 * update.
	 */
	public static Sprite2 createText(String s, int startVelocity, byte charSet)
	{
		int width = MainCanvas.textWidth(charSet, s);
		int height = MainCanvas.charHeight(charSet);

		Sprite2 floatingText = new Sprite2(width, height);
		floatingText.charSet = charSet;
		floatingText.text = s;

		floatingText.charOffsets = new byte[s.length()];
		floatingText.charVelocities = new byte[s.length()];
		for (int i = 0; i < floatingText.charVelocities.length; i++)
		{
			floatingText.charOffsets[floatingText.charVelocities.length
					- 1 - i] = (byte) (-i);
			floatingText.charVelocities[floatingText.charVelocities.length
					- 1 - i] = (byte) (startVelocity + i);
		}

		floatingText.velocityX = -1;

		floatingText.state = 5;
		return floatingText;
	}

	public void update()
	{
		if (!playing) return;

		// One call counts as 50 ms; duration and the 400 ms hold are measured against this.
		timer += 50;

		if (shakeTicks >= 0)
			shakeTicks--;

		switch (state)
		{
			case 5:
				if (phase == -1)
				{
					if (bar != null)
						bar[0] = BattleScreen.approach(bar[0], bar[1], false);

					boolean done = true;
					// Above the baseline, each character's velocity grows by 1 per tick. On
					// reaching 0 the character is clamped and bounces back with half its speed
					// reversed, e.g. 5 becomes -2, until that rounds to 0. Once nothing moves,
					// phase 1 starts a 400 ms hold, after which playing stops.
					for (int i = 0; i < charOffsets.length; i++)
					{
						charOffsets[i] += charVelocities[i];
						if (charOffsets[i] >= 0)
						{
							charOffsets[i] = 0;
							charVelocities[i] = (byte) (-charVelocities[i] / 2);
							if (charVelocities[i] != 0)
								done = false;
						}
						else
{
							charVelocities[i]++;
							done = false;
						}
					}						
					if (done)
					{
						phase = 1;
						timer = 0;
					}
				}
				else if (timer >= 400)
					playing = false;
				break;
			case 6:
				if (phase == -1)
				{
					// The sprite drifts by velocityX while position bounces through counter in the
					// same way as the text characters.
					setOffset(offsetX + velocityX, offsetY);
					position += counter;
					if (position >= 0)
					{
						position = 0;
						counter = (short) (-counter / 2);
						if (counter == 0)
						{
							phase = 1;
							timer = 0;
						}
					}
					else
						counter++;
				}
				else if (timer >= 400)
					playing = false;
				break;
			case 1:
			case 10:
				// counter counts up from its current value, and playing stops once it reaches 16.
				counter++;
				if (counter >= 16)
					playing = false;
				break;
			default:
				// The sprite moves by its velocity each tick and advances one frame whenever
				// duration has elapsed. Phase 0 holds the current frame.
				setOffset(offsetX + velocityX, offsetY + velocityY);
				position += counter;
				if (phase != 0 && timer >= duration)
				{
					nextFrame();
					// Each wrap to frame 0 uses up one pass. When none remain, the sprite rests on
					// the last entry and also stops if stopAtEnd is set. E.g. phase 2 plays two
					// full passes.
					if (state == 0 && frameIndex == 0 && phase > 0)
					{
						if (--phase <= 0)
						{
							setSequenceIndex(sequence.length - 1);
							if (stopAtEnd)
								playing = false;
						}
					}
					timer = 0;
				}
				break;
		}
	}
}
