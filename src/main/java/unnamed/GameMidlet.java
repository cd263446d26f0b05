/*
 * Ties the game to the MIDlet lifecycle. startApp builds the shared objects once, shows the canvas
 * and starts a thread whose run calls step about every 66 ms. step latches keys, then either waits
 * out a pause or updates the object that handles the current GameState.screen, then paints
 * synchronously. State 9 ends the loop and the application.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: builds the canvas and the screens, shows the canvas and runs the frame loop at
 * about 15 frames a second.
 */
public final class GameMidlet extends MIDlet implements Runnable
{
    private Thread loop;

    protected void startApp()
    {
        // A startApp call after a pause finds the canvas already built and only returns.
        if (GameState.canvas != null)
        {
            return;
        }
        init();
        Display.getDisplay(this).setCurrent(GameState.canvas);
        this.loop = new Thread(this);
        this.loop.start();
    }

    // Builds the canvas, the screens and the shared objects, then opens the splash.
    static void init()
    {
        // The canvas is built first and setScreen(0) runs last, since it calls menuScreen.init and
        // plays music through the shared objects.
        GameState.canvas = new KeyInput();
        GameState.menuScreen = new MainScreen();
        GameState.gameScreen = new GameCanvas();
        GameState.script = new Script();
        // At start the world's script and the active script are the same object.
        GameState.game = GameState.script;
        GameState.popup = new Popup();
        GameState.messageBox = new MessageBox();
        GameState.messageBorder = GfxUtil.loadImage("/other/border.png");
        GameState.setScreen(0);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(final boolean unconditional)
    {
        // Clearing loop ends run's while on its next check.
        this.loop = null;
        KeyInput.stopMusic();
    }

    // One frame: latch the keys, update the screen KeyInput draws for the state, then paint.
    static void step()
    {
        KeyInput.latchKeys();
        if (KeyInput.paused)
        {
            // While paused, nothing updates until resumeKey is 1; then keys are cleared and the
            // current state's music restarts.
            if (GameState.resumeKey == 1)
            {
                KeyInput.paused = false;
                GameState.resumeKey = 0;
                KeyInput.clearKeys();
                KeyInput.playMusic(GameState.screen);
            }
        }
        else
        {
            switch (GameState.screen)
            {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 36:
                case 40:
                    GameState.menuScreen.update();
                    break;
                case 12:
                case 32:
                case 33:
                    // These states count progress each frame and update the world only when it
                    // needs a reload.
                    ++GameState.progress;
                    if (GameState.gameScreen.needsReload)
                    {
                        GameState.gameScreen.updateFrame();
                    }
                    break;
                case 21:
                    GameState.fightScreen.update();
                    break;
                default:
                    GameState.gameScreen.updateFrame();
                    break;
            }
        }
        // serviceRepaints makes the paint finish inside this frame, before the sleep.
        ++GameState.frameCount;
        GameState.canvas.repaint();
        GameState.canvas.serviceRepaints();
    }

    public void run()
    {
        while (this.loop != null)
        {
            final long start = System.currentTimeMillis();
            step();
            // State 9 is checked after the frame, so the exit screen's update still runs once.
            if (GameState.screen == 9)
            {
                this.destroyApp(true);
                this.notifyDestroyed();
                return;
            }
            // Each frame takes 66 ms, about 15 a second. If step took 20 ms, the thread sleeps 46;
            // an overrun still sleeps 1 ms.
            final long left = 66 - (System.currentTimeMillis() - start);
            try
            {
                Thread.sleep(left > 0 ? left : 1);
            }
            catch (InterruptedException e)
            {
                // An interrupt ends the loop without destroying the MIDlet.
                return;
            }
        }
    }
}
