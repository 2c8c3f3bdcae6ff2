/*
 * Runs the startup splash as a small state machine that update advances and render draws.
 * loadAssets must run first: it starts the clock once the first logo is loaded and repaints after
 * each load. Phase 0 shows five logos for 2000 ms each. Phase 1 plays a timed transition of 44
 * update ticks that ends on the gil sprite, and phase 2 draws nothing here. The sprites of each
 * phase are dropped and garbage-collected when that phase ends.
 */
package dorvaTor;

import javax.microedition.lcdui.Graphics;

public final class SplashScreen
{
	// Splash screen animation phase
	public static byte phase = 0;

	public static long startTime;


	// Splash screen images
	private static Sprite[] logos = new Sprite[5];
	private static Sprite[] frames = new Sprite[4];

	private static int frameCounter;

	private static Sprite gilSprite;

	public static void loadAssets()
	{
		// Try load logo
		for (int i = 0; i < 5; i++)
		{
			logos[i] = Sprite.tryLoad("logo" + i);

			if (i == 0)
			{
				startTime = System.currentTimeMillis();
				MainCanvas.loading = false;
			}

			GameMIDlet.canvas.repaintNow();
		}

		for (int i = 0; i < 4; i++)
			frames[i] = Sprite.tryLoad("gilbu_" + i);
		gilSprite = Sprite.tryLoad("gil");
	}

	public static void update()
	{
		switch (phase)
		{
			case 0:
			{
				// 10000 ms is five logos at 2000 ms each. When the gil sprite failed to load,
				// phase 1 is skipped.
				if (System.currentTimeMillis() - startTime >= 10000)
				{
					logos = null;
					System.gc();

					if (gilSprite != null)
						phase++;
					else
						phase += 2;
				}
				break;
			}
			case 1:
			{
				frameCounter++;
				// Phase 1 lasts 44 updates, ticks 0 through 43, and render uses frameCounter as
				// its timeline.
				if (frameCounter > 43)
				{
					frameCounter = 0;

					frames = null;
					gilSprite = null;
					System.gc();

					phase++;
				}
				break;
			}
		}
	}

	public static void render(Graphics g)
	{
		switch (phase)
		{
			case 0:
			{
				final long elapsedTime = System.currentTimeMillis() - startTime;
				// Elapsed time picks the logo, e.g. 4500 ms gives logo 2.
				int logoId = (int)(elapsedTime / 2000);
				if (logoId < 5)
				{
					// A missing logo moves startTime back so elapsed time jumps to the next slot:
					// at 4500 ms on logo 2 it shifts by 1500 ms, making elapsed 6000 and the next
					// logo 3.
					if (logos[logoId] != null)
					{
						fillScreen(g, MainCanvas.colorWhite);
						logos[logoId].drawWithAnchor(g, MainCanvas.screenWidth >> 1, MainCanvas.playHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
					}
					else
					{
						// Skip missing logo
						startTime -= (logoId + 1)*2000 - elapsedTime;
					}
					return;
				}
				break;
			}
			case 1:
			{
				// Draw screen transition
				fillScreen(g, 0x62B04B);
				g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.playHeight + MainCanvas.hudHeight);

				// Screens 128 pixels wide or less shift the animation 8 pixels right of centre.
				final int anchorX = MainCanvas.screenWidth <= 128 ? (MainCanvas.screenWidth >> 1) + 8 : (MainCanvas.screenWidth >> 1);
				final int anchorY = (MainCanvas.playHeight >> 1);

				// Ticks 0 to 5 show only the green fill. Later ticks draw stepped rectangles, then
				// frames 0 and 1, then the gil sprite.
				if (frameCounter >= 6)
				{
					if (frameCounter < 8)
					{
						g.setColor(0x73BA55);
						g.fillRect(0, 0, MainCanvas.screenWidth >> 1, MainCanvas.playHeight >> 1);
						g.setColor(0x88C76A);
						g.fillRect(MainCanvas.screenWidth >> 1, MainCanvas.playHeight >> 1, MainCanvas.screenWidth >> 1, MainCanvas.playHeight >> 1);
						return;
					}
					if (frameCounter < 10)
					{
						g.setColor(0x95CE69);
						g.fillRect(80, 15, 80, 80);
						g.setColor(0x65B64D);
						g.fillRect(0, 96, 80, 80);
						g.setColor(0x73BA55);
						g.fillRect(81, 16, 80, 80);
						return;
					}
					if (frameCounter < 12)
					{
						g.setColor(0x73BA55);
						g.fillRect(0, 0, 70, 70);
						g.setColor(0x73BA55);
						g.fillRect(71, 71, 70, 70);
						g.setColor(0x73BA55);
						g.fillRect(0, 142, 70, 70);
						return;
					}
					if (frameCounter < 14)
					{
						if (frames[0] != null)
						{
							fillScreen(g, MainCanvas.colorWhite);
							frames[0].drawWithAnchor(g, anchorX, anchorY, Graphics.VCENTER | Graphics.HCENTER);
						}
						break;
					}
					if (frameCounter < 15)
					{
						if (frames[1] != null)
						{
							fillScreen(g, MainCanvas.colorWhite);
							frames[1].drawWithAnchor(g, anchorX, anchorY, Graphics.VCENTER | Graphics.HCENTER);
						}
						break;
					}

					fillScreen(g, MainCanvas.colorWhite);
					if (gilSprite != null)
						gilSprite.drawWithAnchor(g, anchorX, anchorY, Graphics.VCENTER | Graphics.HCENTER);

					// Frames 2 and 3 are laid over the gil sprite on ticks 19-20 and 21-22; from
					// tick 23 on only the gil sprite remains.
					if (frameCounter >= 19)
					{
						if (frameCounter < 21)
						{
							if (frames[2] != null)
								frames[2].drawWithAnchor(g, anchorX, anchorY, Graphics.VCENTER | Graphics.HCENTER);
							break;
						}
						if (frameCounter < 23 && frames[3] != null)
							frames[3].drawWithAnchor(g, anchorX, anchorY, Graphics.VCENTER | Graphics.HCENTER);
					}
				}
				break;
			}
		}
	}

	private static void fillScreen(Graphics g, int color)
	{
		g.setColor(color);
		// Covers the play area plus the HUD strip below it.
		g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.playHeight + MainCanvas.hudHeight);
	}
}
