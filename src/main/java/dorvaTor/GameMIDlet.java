/*
 * MIDlet entry point: the first startApp creates and starts a GameCanvas, and later calls go to
 * resumeGame, which sets the static instance and canvas only while canvas is still null.
 */
package dorvaTor;

import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{

    public static MainCanvas canvas = null;
    public static GameMIDlet instance = null;
    protected void startApp() {
        // startCount is static, so it keeps its value across pause and resume cycles.
        if (startCount == 0) {
            new GameCanvas(GameMIDlet.this, 0, 0).start();

            startCount++;
        } else {
            resumeGame();
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
    }

    public void suspendGame()
    {
    }

    public void resumeGame()
    {
        if(canvas == null)
        {
            instance = this;
            canvas = new MainCanvas(this);
        }
    }

    public GameMIDlet()
    {
    }

    public void pauseGame()
    {
        suspendGame();
    }

    public void restartGame()
    {
        resumeGame();
    }
    public static int startCount = 0;
}
