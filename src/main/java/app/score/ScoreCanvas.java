/*
 * Shows a full-screen score area on a fixed 240x320 layout: a per-level high-score list, a ranking
 * prompt, a points page, and an upload flow with loading, sending and result screens. start saves
 * the current screen, sets the static mode and runs the canvas on its own thread. Each pass of run
 * repaints, takes the key that keyPressed queued under the canvas lock, and acts on the current
 * mode. Most state is static and shared between the event thread and the loop thread. When running
 * turns false, the loop restores the saved screen and resumes the main canvas scene.
 */
package app.score;

import dorvaTor.BattleScreen;
import dorvaTor.GameMIDlet;
import dorvaTor.MainCanvas;
import dorvaTor.GameCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class ScoreCanvas extends Canvas implements Runnable {

	/**
	 * Passed to UrlOpener, and its current scene is re-entered once the loop ends.
	 */
	private MainCanvas		context				= null;
	/**
	 * mode selects the page (1 level list, 2 ranking prompt, 3 points, 4 upload start, 5 result, 6
	 * upload summary, 7 sending); change it through setMode so the scroll offset and title follow.
	 */
	private static int		mode					= 0,
							totalScore			= 0,
							qqPoints			= 0,
							scrollOffset		= 0;
	/**
	 * Only the first 14 slots are filled by loadScores, but all 99 are summed into totalScore.
	 */
	private static int[]	levelScores			= new int[99];
	/**
	 * Loop condition of run; clearing it ends the loop and returns to the previous screen.
	 */
	private static boolean	running				= false;
	private static Display	display				= null;
	private static String	title				= "";
	/**
	 * Drawn in the input box of mode 4 and passed to PayOrder as its second argument.
	 */
	public static String	label				= "";

	private static LoadingCanvas	loadingScreen 	= null;
	
	/** 宽 */
	private int width;
	/** 高 */
	private int height;
	/** 屏幕中间位置 */
	private int centerX;
	
	/**
	 * Written by keyPressed and read-and-cleared by run under the same lock; 0 means no key.
	 */
	private int		pendingKey		= 0;
	private PayOrder		payOrder		= null;
	private ScoreUploader	uploader		= null;

	private boolean			overflow		= false,
							menuActive		= false;
	private static RecordStorage	scoreStore	= new RecordStorage();

	/** 文字距离顶端的距离*/
	private int titleY = 4;
	/** 文字距离左侧的距离*/
	private int leftMargin = 20;
	/** 文字距离右侧的距离*/
	private int rightMargin = 20;
	/** 字体*/
	private static Font font;
	/** 字体基线的距离*/
	private static int baseline;
	/** 字体行间距*/
	private static int lineGap;
	
	static {
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		baseline = font.getBaselinePosition();
		// Row height for every page: the font baseline plus 6 pixels.
		lineGap = baseline + 6;
	}
	
	/** 菜单顶部距离 */
	private int listTop = 30;
	/** 底部填充物高度*/
	private int footerHeight = 20;
	/** 显示高度*/
	private int viewHeight = 0;
	/**
	 *  每行显示文字内容
	 */
	private String[] lines = null;

	/**
	 * Set by the constructor so the static setMode(4) can hand this canvas to LoadingCanvas.
	 */
	private static ScoreCanvas instance = null;
	private int menuTextOffsetY = -3;
	/**
	 * The screen shown before start, put back when the loop ends.
	 */
	private static Displayable previous = null;
	
	/**
	 * 构造方法
	 */
	private ScoreCanvas(MainCanvas canvas,BattleScreen battle) {
		context = canvas;
		width = 240;
		height = 320;
		setFullScreenMode(true);
		
		centerX = width >> 1;
		
		// Scrollable body height: 320 - 30 - 20 = 270 pixels between the title bar and the
		// soft-key row.
		viewHeight = height - listTop - footerHeight;

		instance = this;
	}

	public final void paint( Graphics g ) {
		g.setFont(font);
		g.setClip(0, 0, width, height);
		g.setColor(0x463b7d);
		g.fillRect(0, 0, width, height);
		g.setColor(0xf0c765);
		g.fillRect(0, 0, width, 1);
		g.fillRect(0, height - 1, width, 1);
		g.fillRect(0, 22, width, 2);
		g.setColor(0xa97f1a);
		g.fillRect(0, 1, width, 1);
		g.fillRect(0, height, width, 1);
		g.fillRect(0, 21, width, 1);
		g.fillRect(0, 24, width, 1);
		
		g.setColor(0xffffff);
		g.drawString(title, centerX, titleY, Graphics.HCENTER|Graphics.TOP);
		
		// Soft-key labels: the left label matches key -21 and the right label key -22, as
		// pointerPressed maps them.
		switch (mode) {
		case 1:
			drawOutlinedText(g, 0xffffff, "返回游戏", width, height+menuTextOffsetY, Graphics.BOTTOM|Graphics.RIGHT);
			break;
		case 2:
			drawOutlinedText(g, 0xffffff, "QQ手游PK台", 0, height+menuTextOffsetY, Graphics.BOTTOM|Graphics.LEFT);
			drawOutlinedText(g, 0xffffff, "返回游戏", width, height+menuTextOffsetY, Graphics.BOTTOM|Graphics.RIGHT);
			break;
		case 3:
			drawOutlinedText(g, 0xffffff, "上传积分", 0, height+menuTextOffsetY, Graphics.BOTTOM|Graphics.LEFT);
			drawOutlinedText(g, 0xffffff, "返回游戏", width, height+menuTextOffsetY, Graphics.BOTTOM|Graphics.RIGHT);
			break;
		case 4:
			drawOutlinedText(g, 0xffffff, "上传积分", 0, height+menuTextOffsetY, Graphics.BOTTOM|Graphics.LEFT);
			drawOutlinedText(g, 0xffffff, "返回游戏", width, height+menuTextOffsetY, Graphics.BOTTOM|Graphics.RIGHT);
			break;
		case 5:
			drawOutlinedText(g, 0xffffff, "QQ手游PK台", 0, height+menuTextOffsetY, Graphics.BOTTOM|Graphics.LEFT);
			drawOutlinedText(g, 0xffffff, "返回游戏", width, height+menuTextOffsetY, Graphics.BOTTOM|Graphics.RIGHT);
			break;
		case 6:
			drawOutlinedText(g, 0xffffff, "上传积分", 0, height+menuTextOffsetY, Graphics.BOTTOM|Graphics.LEFT);
			drawOutlinedText(g, 0xffffff, "返回游戏", width, height+menuTextOffsetY, Graphics.BOTTOM|Graphics.RIGHT);
			break;
		default:
			break;
		}
		
		switch (mode) {
		case 7:
			drawCenteredText(g);
			break;
		case 6:
			drawCenteredList(g);
			break;
		case 5:
			drawCenteredPage(g);
			break;
		case 4:
			drawInputPage(g);
			break;
		case 3:
			drawPointsPage(g);
			break;
		case 2:
			drawTextPage(g);
			break;
		case 1:
			g.setColor(0xffffff);
			// Clips to the body so rows scrolled above listTop do not cover the title bar.
			g.setClip(0, listTop, width, viewHeight);
			int offsetY = 0;
			for (int i = 0; i < 14; i++ ) {
				g.drawString("第" + (i + 1) + "关", leftMargin, listTop + offsetY + scrollOffset, Graphics.LEFT | Graphics.TOP);
				g.drawString(levelScores[i] + "分", width - rightMargin, listTop + offsetY + scrollOffset, Graphics.RIGHT | Graphics.TOP);
				offsetY += lineGap;
			}

			// Two blank rows before the totals: 14 level rows + 2 blanks + total + points = 18
			// rows, the content height run uses for mode 1.
			offsetY += lineGap << 1;
			g.drawString("总分", leftMargin, listTop  + offsetY + scrollOffset, Graphics.LEFT | Graphics.TOP);
			g.drawString( totalScore + "分", width - rightMargin, listTop + offsetY + scrollOffset, Graphics.RIGHT | Graphics.TOP );
			
			offsetY += lineGap;
			g.drawString( "QQ手游积分", leftMargin, listTop + offsetY + scrollOffset, Graphics.LEFT | Graphics.TOP );
			g.drawString( qqPoints + "分", width - rightMargin, listTop + offsetY + scrollOffset, Graphics.RIGHT | Graphics.TOP );
		}
	}

	/**
	 * Runs on the thread made in start until running is false, at about one pass every 85 ms.
	 */
	public final void run() {
		int key = 0;

		while (running) {
			repaint();
			// serviceRepaints blocks until paint has drawn the current state, before the next key
			// is handled.
			serviceRepaints();

			// Taking and clearing the key under one lock stops a press from being handled twice or
			// lost between read and clear.
			synchronized (this) {
				key = pendingKey;

				pendingKey = 0;
			}

			switch (mode) {
			case 1:
				menuActive = true;
				// Largest scroll distance: 18 rows minus the view; with lineGap 16 this is 288 -
				// 270 = 18 pixels.
				int end = lineGap * 18 - viewHeight;
				
				switch (key) {
				case -22:
					running = false;
					break;
				}
				
				scroll(key, lineGap * 18, end);
				changeMode(key);
				
				break;
			case 2:
				menuActive = true;
				// Text is rewrapped every pass to the width inside both margins, 240 - 20 - 20 =
				// 200 pixels.
				lines = wrapText("可查看自己的QQ游戏积分排名，请点击\"QQ手游PK台\"", font, width - leftMargin - rightMargin);
				end = lineGap * lines.length + 4;
				
				switch (key) {
				case -21://左键
				case KEY_NUM5://5键
					UrlOpener opener = new UrlOpener(context, 1);
					Thread t = new Thread( opener );
					t.start();		
					// Gives the opener thread time to start before the loop ends and the previous
					// screen returns.
					sleep(1000);
					running = false;
					break;
				case -22:
					running = false;
					break;
				}

				scroll(key, end, end - viewHeight);
				changeMode(key);
				break;
			case 3:
				menuActive = true;
				lines = wrapText("您的QQ游戏积分为：" + qqPoints + "分\n免费上传(不含通讯费)QQ游戏积分，挑战QQ手游PK台，前50名有机会赢取丰厚礼品更可PK榜主，赢取N73、PSP等大奖.\n兑换规则: QQ积分=游戏最高积分除以14", font, width - leftMargin - rightMargin);
				end = lineGap * lines.length + 4;

				switch (key) {
				case -21:
				case KEY_NUM5:
					// Mode 4 shows the loading screen; the upload itself starts in the next
					// passes.
					setMode(4);
					break;
				case -22:
					running = false;
					break;
				}
				scroll(key, end, end - viewHeight);
				changeMode(key);
				break;
			case 4:
				{
					/* 上传积分 */
					if (!LoadingCanvas.loadingActive) {
						/* 上传 */
						payOrder = new PayOrder( "015", label, qqPoints + "" );

						// The uploader is made once and reused, so a later upload reruns the same
						// instance and keeps its earlier paidAmount.
						if ( uploader == null ) {
							uploader = new ScoreUploader( payOrder, 0 );
						}
						uploader.start();
						sleep(300);
						// Mode 7 then polls ScoreUploader.done each pass.
						setMode(7);
					}
				}
				break;
			case 5:
				menuActive = false;
				// Reports the success flag of the uploader made in mode 4.
				if (uploader.success) {
					lines = wrapText("上传成功", font, width - 40);
				} else {
					lines = wrapText("上传失败，请返回重试", font, width - 40);
				}
				switch (key) {
				case -21://左键
					UrlOpener opener = new UrlOpener(context,1);
					Thread urlThread = new Thread( opener );
					urlThread.start();		
					
					sleep(1000);
					running = false;
					break;
				case -22:
					running = false;
					break;
				}
				overflow = false;
				break;
			case 6:
				menuActive = false;
				String info = "免费上传(不含通讯费)QQ游戏积分，挑战QQ手游PK台，前50名有机会赢取丰厚礼品，更可PK榜主，赢取N73、PSP等大奖！";
				String recordInfo = "本次得分：" + BattleScreen.score + "分";
				String levelInfo = "本关最高分：" + BattleScreen.bestScore + "分";
				String gameInfo = "累计最高分：" + totalScore + "分";
				String qqInfo = "QQ游戏积分：" + qqPoints + "分";
				lines = wrapText(info + "\n" + recordInfo + "\n" + levelInfo + "\n" + gameInfo + "\n" + qqInfo + "\n" + "兑换规则: QQ积分=游戏最高积分除以14", font, width - 30);
				
				switch (key) {
				case -21:
					setMode(4);
					break;
				case -22:
					running = false;
					break;
				}
				// Content height is every wrapped row plus 4 pixels of padding.
				int length = lineGap * lines.length + 4;
				scroll(key, length, length - viewHeight);
				break;
			case 7:
				menuActive = false;
				lines = wrapText("短信发送中...", font, width - 40);
				// done is static and set by the uploader thread when its payment call returns.
				if (ScoreUploader.done) {
					setMode(5);
				}
				break;
			}

			sleep(85);
			// Full-screen mode is asserted again every pass.
			super.setFullScreenMode(true);
		}
		
		// Restores the saved screen, unpauses the main canvas with a music delay of 10, and
		// re-enters and updates its scene; any exception here is ignored.
		try {
			sleep(300);
			display.setCurrent(previous);
			MainCanvas.paused = false;
			MainCanvas.musicDelay = 10;
			context.currentScene.onEnter();
			context.currentScene.onUpdate();
		} catch (Exception e) { }
	}

	
	
	/**
	 * Maps direction and fire game actions to the number keys 2, 8, 4, 6 and 5, so run only checks
	 * number codes; a key with no such action, such as the soft keys -21 and -22, is stored as its
	 * raw code.
	 */
	protected final synchronized void keyPressed( final int key ) {
		int keycode = key;

		try {
			final int gameAction = getGameAction( keycode );
			
			keycode = 0;

			// 将方向键和确认键映射为数字键
			switch (gameAction) {
			case UP:
				keycode = KEY_NUM2;
				break;
			case DOWN:
				keycode = KEY_NUM8;
				break;
			case LEFT:
				keycode = KEY_NUM4;
				break;
			case RIGHT:
				keycode = KEY_NUM6;
				break;
			case FIRE:
				keycode = KEY_NUM5;
				break;
			}
			
			pendingKey = keycode;
		} catch (final Exception ex) {
		}

		if ( pendingKey == 0 ) {
			pendingKey = key;
		}
	}

	/**
	 * A tap in the bottom lineGap pixels acts as a soft key: the right half sends -22, the left
	 * half and the exact center send -21.
	 */
	protected final void pointerPressed( int x , int y ) {
		if ( y >= height - lineGap ) {
			if ( x > centerX ) {
				keyPressed( -22 );
			} else {
				keyPressed( -21 );
			}
		}
	}
	
	protected final void pointerReleased( int x, int y ) {
		super.pointerReleased( x, y );
	}
	
	/**
	 * Also resets scrolling and reloads scores for modes 1, 3 and 6; mode 4 keeps the old title,
	 * shows a LoadingCanvas, raises its flag, runs it on a new thread and waits 300 ms.
	 */
	private static void setMode( final int m ) {
		mode = m;
		scrollOffset = 0;
		switch (mode) {
		case 1:
			title = "最高积分列表";
			loadScores();
			break;
		case 2:
			title = "QQ手游PK台";
			break;
		case 3:
			title = "QQ手游积分";
			loadScores();
			break;
		case 4:
			
			loadingScreen =  new LoadingCanvas( GameMIDlet.instance, instance );
			Display.getDisplay( GameMIDlet.instance ).setCurrent( loadingScreen );
			LoadingCanvas.loadingActive = true;

			Thread loadThread = new Thread( loadingScreen );
			loadThread.start();

			sleep( 300 );
			break;
		case 5:
			title = "发送结果";
			break;
		case 6:
			loadScores();
			title = "上传积分";
			break;
		case 7:
			title = "短信发送中...";
			break;
		}
		
	}

	/**
	 * An interrupt is printed and simply ends the wait early.
	 */
	private static void sleep( final long ms ) {
		try {
			Thread.sleep( ms );
		} catch (final InterruptedException ex ) {
			ex.printStackTrace();
		}
	}

	/**
	 * Draws four black copies shifted one pixel left, right, down and up, then the text in color
	 * on top, giving a one-pixel outline.
	 */
	private static void drawOutlinedText( final Graphics g, final int color, final String text, final int x, final int y, final int anchor ) {
		g.setColor( 0x000000 );
		g.drawString( text, x - 1, y, anchor );
		g.drawString( text, x + 1, y, anchor );
		g.drawString( text, x, y + 1, anchor );
		g.drawString( text, x, y - 1, anchor );
		g.setColor( color );
		g.drawString( text, x, y, anchor );
	}

	/**
	 * Each character counts its font width plus one pixel; when the running width passes
	 * pixelwidth, a newline is inserted before that character, with extraChars shifting the index
	 * for breaks already inserted. Example: at 200 pixels and 12 pixels per character, the 17th
	 * character reaches 204 and starts a new line whose width restarts at 12. Lines counts every
	 * explicit and inserted break plus the last line, and the trailing newline lets splitLines cut
	 * every row the same way.
	 */
	private static String[] wrapText(final String text, final Font font, final int pixelwidth ) {
		if (text == null || font == null) {
			return new String[] { "BUG split: " + text };
		}

		final StringBuffer sbuf = new StringBuffer(text);
		final char[] array = text.toCharArray();
		int width = 0;
		int lines = 0;
		int extraChars = 0; // number of chars added

		for (int i = 0, len = array.length; i < len; i++) {
			char c = array[i];

			if (c == '\n') {
				width = 0;
				lines++;// force next line
			} else {
				width += font.charWidth(c) + 1;
				if (width > pixelwidth) {
					sbuf.insert(i + extraChars, '\n');
					lines++;
					extraChars++;
					width = font.charWidth(c) + 1;// reset
				}
			}
		}

		lines++; // to include the last line
		sbuf.append('\n');

		return splitLines(sbuf.toString(), '\n', lines);
	}

	/**
	 * Cuts one row per count at each newline; when newlines run out, the remaining rows get the
	 * leftover text. Example: "ab\ncd\n" with 2 gives "ab" and "cd". A count of zero or less is
	 * replaced by the number of newlines plus one.
	 */
	private static String[] splitLines( String text, final char splitCharacter, int lines ) {
		if ( lines <= 0 ) {
			lines = 1;
			int last = -1;
			while ((last = text.indexOf('\n', last + 1)) >= 0 ) {
				lines++;
			}

			if ( lines < 0 ) {
				return (new String[] { text });
			}
		}

		String[] split = new String[lines];

		int index;

		for (int i = 0; i < lines; i++) {
			if ((index = text.indexOf('\n')) == -1) {
				split[i] = text;
			} else {
				split[i] = text.substring(0, index);
				text = text.substring(index + 1);
			}
		}

		return split;
	}

	/**
	 * running and mode are set before the canvas exists so the first paint and loop pass see them,
	 * and the current screen is saved before the new canvas replaces it.
	 */
	public static void start( MIDlet midlet, MainCanvas mainCanvas, BattleScreen battle, int m ) {
		running = true;
		setMode( m );
		display = Display.getDisplay( midlet );
		previous = display.getCurrent();
		sleep( 300 );
		ScoreCanvas canvas = new ScoreCanvas(mainCanvas,battle);
		display.setCurrent(canvas);
		canvas.setFullScreenMode(true);
		Thread vthread = new Thread(canvas);
		vthread.start();
	}
	
	
	private void drawPointsPage( Graphics g ) {
		g.setColor(0xffffff);
		g.setClip(0, listTop, width, viewHeight);
		int offsetY = 0;

		if ( lines != null ) {
			for (int i = 0; i < lines.length; i++) {
				g.drawString(lines[i], leftMargin, listTop + offsetY + scrollOffset, Graphics.LEFT | Graphics.TOP);
				offsetY += lineGap;
			}
		}
	}

	private void drawTextPage( Graphics g ) {
		g.setColor(0xffffff);
		g.setClip(0, listTop, width, viewHeight);
		int offsetY = 0 ;

		if ( lines != null ) {
			for (int i = 0; i < lines.length; i++) {
				g.drawString(lines[i], leftMargin, listTop + offsetY + scrollOffset, Graphics.LEFT | Graphics.TOP);
				offsetY += lineGap;
			}
		}
	}
	
	/**
	 * White box 20 pixels high at listTop + 5 holds the label in black; text rows begin 25 pixels
	 * lower.
	 */
	private void drawInputPage( Graphics g ) {
		g.setColor(0xffffff);
		g.setClip(0, listTop, width, viewHeight);
		int offsetY = 0;
		
		//画输入框背景
		
		g.fillRect( 20, listTop + 5, width - 40, 20 );
		
		g.setColor(0x000000);
		g.drawString(label, 20, listTop + 5, Graphics.LEFT | Graphics.TOP);
		g.setColor(0xffffff);
		
		if (lines != null) {
			for (int i = 0; i < lines.length; i++) {
				g.drawString(lines[i], leftMargin, listTop + offsetY + scrollOffset + 25, Graphics.LEFT | Graphics.TOP);
				offsetY += lineGap;
			}
		}
	}
	
	/**
	 * Draws nothing while GameCanvas.checkKey0() is true; otherwise each line is drawn centered at
	 * the middle of the body.
	 */
	private void drawCenteredPage( Graphics g ) {
		if (GameCanvas.checkKey0()) {
			return;
		}

		g.setColor(0xffffff);
		g.setClip(0, listTop, width, viewHeight);
		if (lines != null) {
			for (int i = 0; i < lines.length; i++) {
				g.drawString(lines[i], width>>1, (viewHeight>>1) + listTop, Graphics.TOP | Graphics.HCENTER);
			}
		} 
	}

	/**
	 * Rows centered horizontally, starting 5 pixels below listTop and moved by the scroll offset.
	 */
	private void drawCenteredList( Graphics g ) {
		g.setColor(0xffffff);
		g.setClip(0, listTop, width, viewHeight);
		int y = listTop + 5;
		
		if (lines != null) {
			for (int i = 0; i < lines.length; i++) {
				g.drawString(lines[i], width>>1, y + scrollOffset, Graphics.TOP | Graphics.HCENTER);
				y += lineGap;
			}
		}
	}
	
	private void drawCenteredText( Graphics g ) {
		g.setColor(0xffffff);
		g.setClip(0, listTop, width, viewHeight);
		if (lines != null) {
			for (int i = 0; i < lines.length; i++) {
				g.drawString(lines[i], width>>1, (viewHeight>>1) + listTop, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	/**
	 * Keys 4 and 6 step through pages 1 to 3 with wraparound: mode 1 with key 4 goes to 3, mode 3
	 * with key 6 goes to 1.
	 */
	private void changeMode( int key ) {
		int c = mode;
		switch (key) {
		case KEY_NUM4:
			c--;
			if (c < 1) {
				setMode(3);
			} else {
				setMode(c);
			}
			break;
		case KEY_NUM6:
			c++;
			if (c > 3) {
				setMode(1);
			} else {
				setMode(c);
			}
			break;
		}
	}
	
	/**
	 * Does nothing while GameCanvas.checkKey1() is true. Key 2 scrolls up one row, capped at
	 * offset 0. Key 8 scrolls down and undoes the step when the offset's size passes maxOffset +
	 * lineGap; with maxOffset 18 and lineGap 16, offsets go 0, -16, -32, and the step to -48 is
	 * undone.
	 */
	private void scroll( int key, int contentHeight, int maxOffset ) {
		if ( GameCanvas.checkKey1()) {
			return;
		}

		if (contentHeight > viewHeight) {
			overflow = true;
		} else {
			overflow = false;
		}

		switch (key) {
		case KEY_NUM2:
			scrollOffset += lineGap;
			if ( scrollOffset > 0 ) {
				scrollOffset = 0;
			}
			break;
		case KEY_NUM8:
			scrollOffset -= lineGap;
			if ( Math.abs( scrollOffset ) > maxOffset + lineGap ) {
				scrollOffset += lineGap;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Copies 14 stored bytes into levelScores, where Java sign-extends each one to -128..127, and
	 * sums them; points are the total divided by 14, so a total of 700 gives 50.
	 */
	private static void loadScores() {
		byte[] scores = scoreStore.loadScore();
		for (int i = 0; i < 14; i++) {
			levelScores[i] = scores[i];
		}
		
		totalScore = 0;

		for (int i = 0; i < levelScores.length; i++) {
			totalScore += levelScores[i];
		}

		qqPoints = totalScore / 14;
		byte[] data = RecordStorage.loadRecord("qqpay");
		if ( data != null ) {
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bis);
			
			try {
				// Only when a "qqpay" record exists: its first byte is skipped and the next
				// boolean, when true, raises points to at least 25.
				dis.skip(1);
				
				boolean isFull = dis.readBoolean();
				
				if ( isFull && (qqPoints < 25)) {
					qqPoints = 25;
				}
				
				// Points are clamped to 0..100 only when that record exists.
				if (qqPoints < 0) {
					qqPoints = 0;
				} else if ( qqPoints > 100 ) {
					qqPoints = 100;
				}
				
			} catch ( IOException e ) {
				e.printStackTrace();
			}
		}
	}
	
}
