package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The shared state hub: one state number that KeyInput.paint, MainScreen.update and
 * GameCanvas.updateFrame all switch on, the screens and objects they share, and the hint flags.
 */
public final class GameState
{
    public static int screen = 0;
    public static int previousScene;
    /**
     * Starts at 10, the world state.
     */
    public static int returnScreen = 10;
    public static int menuIndex;
    public static int npcIndex;
    public static int npcViewMode;
    // 0 from the title, 1 loads the save, -1 warps.
    public static int loadMode;
    public static int resumeKey;
    public static int progress;
    public static boolean paintDone = true;
    public static long frameCount;
    public static boolean warped;
    public static boolean questChanged;
    // One-time map hints by map id.
    public static byte[] mapHintShown = new byte[32];

    public static boolean hint0;
    public static boolean hint2;
    public static boolean hint3;
    public static boolean hint4;
    public static boolean hint5;
    public static boolean hint7;
    public static boolean hint8;
    public static boolean hint9;
    public static boolean hint10;
    public static boolean hint11;
    public static boolean hint12;
    public static boolean hintInSkillScreen;
    public static boolean hintsEnabled = true;
    public static boolean modalActive;

    public static KeyInput canvas;
    public static MainScreen menuScreen;
    public static GameCanvas gameScreen;
    public static FightScreen fightScreen;
    public static Script script;
    // The world's script, resumed when a page it opened closes.
    public static Script game;
    public static Popup popup;
    public static MessageBox messageBox;
    public static Image messageBorder;
    public static Config config = new Config();
    public static Overlay overlay = new Overlay();
    public static MainScreen modalScreen;

    /**
     * Switches the shared state. Openers that read the screen being left run before it is set,
     * the others after it; a return from a title page to the screen that opened it reopens
     * nothing.
     */
    public static void setScreen(final int s)
    {
        final int left = GameState.screen;
        // Coming back from page 4, 5, 6 or 36 to the state that opened it runs no opener, so that
        // state keeps what it had.
        final boolean back = s == GameState.previousScene && (left == 4 || left == 5 || left == 6 || left == 36);
        if (!back)
        {
            switch (s)
            {
                case 4:
                    GameState.menuScreen.openAbout();
                    break;
                case 5:
                    GameState.menuScreen.initSoundOptions();
                    break;
                case 6:
                    GameState.menuScreen.openHelp();
                    break;
                case 34:
                    GameState.gameScreen.openAcupointMenu();
                    break;
                case 36:
                    GameState.menuScreen.openNpcInfo();
                    break;
                case 38:
                    GameState.gameScreen.openShopMenu();
                    break;
            }
        }
        // Openers in the first switch still see the state being left, and those in the second see
        // the new one.
        GameState.screen = s;
        if (!back)
        {
            switch (s)
            {
                case 0:
                    GameState.menuScreen.init();
                    break;
                case 2:
                    GameState.menuScreen.startTitle();
                    break;
                case 3:
                    GameState.menuScreen.prepare();
                    break;
                case 13:
                    GameState.gameScreen.openPartyPanel();
                    break;
                case 16:
                    GameState.gameScreen.openInventory();
                    break;
                case 18:
                    GameState.gameScreen.openBuyScreen(true);
                    break;
                case 19:
                    GameState.gameScreen.openBuyScreen(false);
                    break;
                case 35:
                    GameState.gameScreen.openMenuOverlay();
                    break;
                case 37:
                    GameState.gameScreen.openSkillPanel();
                    break;
            }
        }
        // Music is switched on every change, including a return.
        KeyInput.playMusic(s);
    }

    // Draws a number with its left edge at x and its top at y, whatever clip was left behind.
    public static void drawNumber(final Graphics g, final int value, final int x, final int y)
    {
        // The clip is reset first, because a clip left by another draw could hide the number.
        g.setClip(0, 0, 176, 208);
        g.drawString(String.valueOf(value), x, y, 20);
    }
}
