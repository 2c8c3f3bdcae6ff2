/*
 * Gets a numeric entry of up to 12 digits, prefilled from ScoreCanvas.label. run() blocks, polling
 * every 100 ms until the OK command sets the flag, then writes the text back to ScoreCanvas.label,
 * shows the previous screen and clears loadingActive, so it needs its own thread.
 */
package app.score;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * 输入QQ号码 (上传积分之前)
 */
public final class LoadingCanvas extends TextBox implements Runnable, CommandListener {

	//正在输入
	public static boolean	loadingActive	= false;

	private Display			display			= null;
	//返回的画面
	private Displayable		back			= null;
	private Command			okCommand		= null;
	/**
	 * Volatile because commandAction sets it on the UI event thread while run() polls it on
	 * another thread.
	 */
	private volatile boolean	confirmed		= false;

	public LoadingCanvas( MIDlet midlet, Displayable back ) {
		super( "请输入QQ号码", ScoreCanvas.label, 12, TextField.NUMERIC );
		display = Display.getDisplay( midlet );
		this.back = back;
		okCommand = new Command( "确定", Command.OK, 1 );
		addCommand( okCommand );
		setCommandListener( this );
	}

	/**
	 * 等待输入完成, 保存号码并返回
	 */
	public final void run() {
		while ( !confirmed ) {
			try {
				Thread.sleep( 100 );
			} catch ( InterruptedException e ) {
			}
		}
		// The text is stored only once OK has been pressed, so the label keeps its old value until
		// then.
		ScoreCanvas.label = getString();
		display.setCurrent( back );
		loadingActive = false;
	}

	public final void commandAction( Command c, Displayable s ) {
		if ( c == okCommand ) {
			confirmed = true;
		}
	}
}
