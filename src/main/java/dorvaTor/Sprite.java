/*
 * Wraps a MIDP Image as a drawable sprite that may show only a cell of a shared sheet, may be
 * transformed, and carries a pixel offset set by align and translate. Images come from pack data
 * or resources. A recolored load edits the PNG palette bytes in a copy before decoding, either
 * swapping colours through palettes and paletteIndexPairs or turning them grey. It then rewrites
 * the palette chunk CRC so the decoder accepts the bytes. Failed loads surface as exceptions,
 * which tryLoad and tryLoadRecolored turn into null.
 */
package dorvaTor;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
	private Image image;

	/**
	 * When set, drawing copies only the width by height rectangle at srcX, srcY through
	 * drawRegion, and align does nothing.
	 */
	private boolean clipped = false;

	private int srcX;
	private int srcY;

	public int width;
	public int height;

	private int offsetX;
	private int offsetY;

	/**
	 * Holds a MIDP transform constant mapped from the constructor's bit flags.
	 */
	private int transform;

	/**
	* Color palettes used for recoloring.
	* First set holds the source colors, the other sets hold the replacing ones.
	*/
	private static short[][][] palettes =
	{
		{
			{0xC8, 0xA8, 0x70},
			{0xD8, 0xB8, 0x80},
			{0xE8, 0xC8, 0x90},
			{0xF0, 0xD8, 0xA8},
			{0x78, 0x58, 0x40},
			{0x80, 0x68, 0x48},
			{0x98, 0x80, 0x50},
			{0xB0, 0x98, 0x60},
			{0xC8, 0xB8, 0x78},
			{0xE8, 0xE0, 0xA0},
		},
		{
			{0x40, 0x88, 0x10},
			{0x50, 0x98, 0x18},
			{0x60, 0xA8, 0x20},
			{0x80, 0xB8, 0x28},
			{0x50, 0x40, 0x58},
			{0x60, 0x48, 0x50},
			{0x70, 0x50, 0x40},
			{0x90, 0x70, 0x30},
			{0xA8, 0x80, 0x38},
			{0xC0, 0x98, 0x40},
		},
		{
			{0x60, 0x40, 0x68},
			{0x68, 0x50, 0x60},
			{0x78, 0x58, 0x50},
			{0x88, 0x68, 0x40},
			{0x40, 0x38, 0x50},
			{0x50, 0x48, 0x50},
			{0x68, 0x60, 0x58},
			{0x78, 0x80, 0x60},
			{0x98, 0xA0, 0x70},
			{0xB8, 0xC0, 0x90},
		},
	};

	/**
	 * Each pair gives a source and a target palette index, and the recolor id selects the pair, so
	 * id 0 maps palette 0 onto 1 and id 1 maps palette 0 onto 2.
	 */
	private static byte[][] paletteIndexPairs =
	{
		{0, 1},
		{0, 2},
	};

	/**
	* Creates a sprite for one cell of the source image.
	*/
	public Sprite(Sprite source, int column, int row, int width, int height)
	{
		// The image reference is shared with the source sprite. The cell origin is offset from the
		// source origin: column 2 with width 16 on a source at x 0 gives srcX 32. Offsets and
		// transform start at zero.
		image = source.image;

		this.width = width;
		this.height = height;

		srcX = column*width + source.srcX;
		srcY = row*height + source.srcY;

		clipped = true;
	}

	public Sprite(Sprite source, int transform)
	{
		image = source.image;

		width = source.width;
		height = source.height;

		offsetX = source.offsetX;
		offsetY = source.offsetY;

		srcX = source.srcX;
		srcY = source.srcY;

		clipped = source.clipped;

		// Values follow the MIDP sprite transform constants
		this.transform = 0; // none
		// Only the first set bit in this order counts, so flags 1 and 8 together give a mirror.
		if ((transform & 1) != 0)
			this.transform = 2; // mirror
		else if ((transform & 2) != 0)
			this.transform = 1; // mirror, rotated 180
		else if ((transform & 4) != 0)
			this.transform = 6; // rotated 270
		else if ((transform & 8) != 0)
			this.transform = 3; // rotated 180
		else if ((transform & 16) != 0)
			this.transform = 5; // rotated 90
	}

	/**
	* Loads image from in-game resources.
	*/
	private Sprite(String name)
	{
		if (image == null)
			image = loadImage(name);

		// If loadImage fails it returns null and getWidth throws, which tryLoad catches.
		width = image.getWidth();
		height = image.getHeight();
	}

	private Sprite(String name, int altPaletteId)
	{
		if (image == null)
		{
			// -2 loads the image unchanged, -1 greys its palette, and 0 or 1 selects a pair in
			// paletteIndexPairs.
			if (altPaletteId != -2)
				image = loadRecoloredImage(name, altPaletteId);
			else
				image = loadImage(name);
		}

		width = image.getWidth();
		height = image.getHeight();
	}

	public static Sprite tryLoadRecolored(String name, int altPaletteId)
	{
		try
		{
			return new Sprite(name, altPaletteId);
		}
		catch (Exception e)
		{
		}
		return null;
	}

	public static Sprite tryLoad(String name)
	{
		try
		{
			return new Sprite(name);
		}
		catch (Exception e)
		{
		}
		return null;
	}

	/**
	* Aligns actual image position inside the given bounds with given anchor.
	*/
	public final void align(int anchor, int w, int h)
	{
		// Cell sprites are never realigned.
		if (clipped)
			return;

		int hAnchor = anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER);
		int vAnchor = anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.VCENTER);

		// Correct anchor for flipped image
		if (transform == 2)
		{
			if ((hAnchor & Graphics.LEFT) != 0)
				hAnchor = Graphics.RIGHT;
			else if ((hAnchor & Graphics.RIGHT) != 0)
				hAnchor = Graphics.LEFT;
		}
		else if (transform == 1)
		{
			if ((vAnchor & Graphics.TOP) != 0)
				vAnchor = Graphics.BOTTOM;
			else if ((vAnchor & Graphics.BOTTOM) != 0)
				vAnchor = Graphics.TOP;
		}

		// RIGHT measures from the existing offsetX, while HCENTER and the vertical cases overwrite
		// the offset: w 40 with width 16 gives offsetX 12 when centred. LEFT and TOP leave the
		// offsets as they are.
		anchor = hAnchor | vAnchor;

		// Align horizontally
		if ((anchor & Graphics.RIGHT) != 0)
			offsetX = w - offsetX - width;
		else if ((anchor & Graphics.HCENTER) != 0)
			offsetX = (w - width) >> 1;

		// Align vertically
		if ((anchor & Graphics.BOTTOM) != 0)
			offsetY = h - height;
		else if ((anchor & Graphics.VCENTER) != 0)
			offsetY = (h - height) >> 1;
	}

	public final void translate(int x, int y)
	{
		// Offsets add up with any earlier align or translate.
		offsetX += x;
		offsetY += y;
	}

	/**
	* Draws image at the given position according to set anchor.
	*/
	public final void draw(Graphics g, int x, int y)
	{
		drawWithAnchor(g, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawWithAnchor(Graphics g, int x, int y, int anchor)
	{
		if (image == null)
			return;

		// drawRegion is needed for cells and transforms; whole untransformed images go through
		// drawImage.
		if (clipped || transform != 0)
			g.drawRegion(image, srcX, srcY, width, height, transform, x + offsetX, y + offsetY, anchor);
		else
			g.drawImage(image, x + offsetX, y + offsetY, anchor);
	}

	/**
	* Recomputes the CRC of the palette chunk of PNG image data.
	*/
	public static void fixPng(final byte[] data)
	{
		// With crcOnly set, the colours are left alone and altPaletteId is ignored.
		patchPng(data, -2, true);
	}

	private static void patchPng(final byte[] data, final int altPaletteId, final boolean crcOnly)
	{
		try
		{
			//Find PLTE chunk index
			int chunkIndex = 0;
			// CRC-32 starts at all ones and covers the chunk type plus its data, as PNG requires.
			int crc = -1;
			// If no chunk type matches, chunkIndex stays 0 and reading the length field before it
			// throws, so the data is left unchanged.
			for (int i = 0; i < data.length - 3; i++)
			{
				if (data[i] == 0x50 &&
					data[i + 1] == 0x4C &&
					data[i + 2] == 0x54 &&
					data[i + 3] == 0x45)
				{
					chunkIndex = i;
					break;
				}
			}

			// Update CRC32 for chunk start word
			for (int i = 0; i < 4; i++)
				crc = crcUpdate(data[chunkIndex + i], crc);

			// Process color chunk
			final int size = (data[chunkIndex - 4] & 0xFF) << 24 |
							  (data[chunkIndex - 3] & 0xFF) << 16 |
							  (data[chunkIndex - 2] & 0xFF) << 8 |
							  (data[chunkIndex - 1] & 0xFF);

			// Palette data is RGB triples, so size bytes hold size/3 colours.
			for (int colorIndex = 0; colorIndex < size; colorIndex += 3)
			{
				if (!crcOnly)
				{
					// Find color RGB data
					final int red = data[chunkIndex + 4 + colorIndex] & 0xFF;
					final int green = data[chunkIndex + 4 + colorIndex + 1] & 0xFF;
					final int blue = data[chunkIndex + 4 + colorIndex + 2] & 0xFF;

					if (altPaletteId != -1)
					{
						// Only exact RGB matches are replaced, by the colour at the same index in
						// the target set; unmatched colours stay.
						final short[][] sourcePalette = palettes[paletteIndexPairs[altPaletteId][0]];
						final short[][] targetPalette = palettes[paletteIndexPairs[altPaletteId][1]];

						for (int i = 0; i < sourcePalette.length; i++)
						{
							if (sourcePalette[i][0] == red && sourcePalette[i][1] == green && sourcePalette[i][2] == blue)
							{
								// Apply replacing color
								data[chunkIndex + 4 + colorIndex]		= (byte)targetPalette[i][0];
								data[chunkIndex + 4 + colorIndex + 1]	= (byte)targetPalette[i][1];
								data[chunkIndex + 4 + colorIndex + 2]	= (byte)targetPalette[i][2];
								break;
							}
						}
					}
					else
					{
						// Grey is the plain average, e.g. 200, 168 and 112 give 160.
						final int value = (red + green + blue) / 3;

						data[chunkIndex + 4 + colorIndex]		= (byte)value;
						data[chunkIndex + 4 + colorIndex + 1]	= (byte)value;
						data[chunkIndex + 4 + colorIndex + 2]	= (byte)value;
					}
				}

				// Update chunk CRC32
				crc = crcUpdate(data[chunkIndex + 4 + colorIndex],		crc);
				crc = crcUpdate(data[chunkIndex + 4 + colorIndex + 1],	crc);
				crc = crcUpdate(data[chunkIndex + 4 + colorIndex + 2],	crc);
			}

			// Apply CRC
			crc = ~crc;
			// The inverted CRC is written big-endian right after the palette data, where PNG keeps
			// the chunk CRC.
			data[chunkIndex + 4 + size]		=(byte)(crc >> 24);
			data[chunkIndex + 4 + size + 1]	=(byte)(crc >> 16);
			data[chunkIndex + 4 + size + 2]	=(byte)(crc >> 8);
			data[chunkIndex + 4 + size + 3]	=(byte)crc;
		}
		catch (Exception e)
		{
		}
	}

	private static int crcUpdate(final byte data, final int crc)
	{
		// & binds tighter than ^, so the byte is masked to 0..255 before mixing. Each call folds
		// one byte in bit by bit with the reflected polynomial 0xEDB88320.
		int result = crc ^ data & 0xFF;
		for (int i = 0; i < 8; i++)
		{
			if ((result & 1) != 0)
				result = (result >>> 1) ^ 0xEDB88320;
			else
				result = result >>> 1;
		}
		return result;
	}

	/**
	* Tries to load from packed data first, then from resources.
	*/
	private static Image loadImage(String name)
	{
		byte[] data = null;

		try
		{
			// Pack data wins over a resource of the same name; any failure returns null.
			if ((data = MainCanvas.findPackData(name + ".png")) == null)
				return Image.createImage("/" + name + ".png");
			else
				return Image.createImage(data, 0, data.length);
		}
		catch (Exception e)
		{
		}
		return null;
	}

	private static Image loadRecoloredImage(String name, int altPaletteId)
	{
		byte[] data = null;

		try
		{
			if ((data = MainCanvas.findPackData(name + ".png")) == null)
				data = MainCanvas.readPngBytes(name);

			// Patching a copy leaves the bytes returned by findPackData or readPngBytes untouched.
			final byte[] patchedData = new byte[data.length];
			System.arraycopy(data, 0, patchedData, 0, data.length);
			patchPng(patchedData, altPaletteId, false);

			data = patchedData;
		}
		catch (Exception e)
		{
			return null;
		}
		// Decoding sits outside the try, so bytes that fail to decode throw to the caller, and
		// tryLoadRecolored catches that.
		return Image.createImage(data, 0, data.length);
	}
}
