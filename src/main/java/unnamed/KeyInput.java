/*
 * Holds the game's key state, its one background track and top-level painting on a Nokia
 * full-screen canvas. keyPressed and keyReleased turn platform key codes into bit masks through
 * keyToMask and collect them in static fields at any time. latchKeys copies these into snapshots
 * once per frame, and isPressed and isDown read only the snapshots, so each frame latches first
 * and runs screen logic after. paint chooses what to draw from GameState.screen, then adds the
 * pause box and grey borders outside the 176x208 play area. The shared track is built by
 * createMapMusic or playMusic only when none exists, and stopMusic disposes it.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class KeyInput extends FullCanvas
{
    // 使用两套按键状态：底层事件随时累积，每帧锁存到快照供界面逻辑读取。
    public static int keyState = 0;
    /**
     * Bits pressed since the last latch; they are kept even if the key is released before the
     * latch, so a quick tap still reaches isPressed.
     */
    public static int pressEvents = 0;
    public static int releaseEvents = 0;
    /**
     * Held keys as of the last latchKeys call.
     */
    public static int stateSnapshot = 0;
    public static int pressSnapshot = 0;

    /**
     * The single current track; null means no track.
     */
    public static Music music;
    // 声音设置：大于 0 时才播放背景音乐。
    public static int soundSetting = 0;
    public static int fightFlag = 0;
    /**
     * Set by hideNotify; while it is set, paint draws the pause box and keyPressed diverts the 5
     * key to GameState.resumeKey.
     */
    public static boolean paused = false;
    public Sprite[] animations;
    public Sprite[] secondaryButtons;
    public int tickCounter;
    public static Sprite overlay;
    public static String[] helpLines;
    // Per-map display state: letterbox bar height and the red and white screen flash.
    public static int letterbox = 0;
    public static boolean flashing = false;
    // Told when a map's fade-in ends.
    public static Script listener;
    // Freed on the first frame after a load.
    public static Sprite pendingResource;
    public static String pendingResourceName;
    // Index into animations, the animation sprites shared by actors.
    public int animationIndex;

    public KeyInput()
    {
        this.setFullScreenMode(true);
    }

    // 判断按键在本帧刚刚按下。
    public static final boolean isPressed(final int mask)
    {
        // True only during the frame after the latch that saw the press, whatever the key's state
        // is now; any bit of the mask is enough.
        if ((KeyInput.pressSnapshot & mask) != 0)
        {
            return true;
        }
        return false;
    }

    // 判断按键当前处于按住状态。
    public static final boolean isDown(final int mask)
    {
        // A key pressed and released between two latches is never reported as down here.
        if ((KeyInput.stateSnapshot & mask) != 0)
        {
            return true;
        }
        return false;
    }

    // 判断当前是否有任意按键被按住。
    public static final boolean hasKeysDown()
    {
        // Reads the live state, not the snapshot, so within a frame it can disagree with isDown.
        if (KeyInput.keyState != 0)
        {
            return true;
        }
        return false;
    }

    // Clears the per-map display state (letterbox, flashing, the map's music) and the keys,
    // before a warp and on return to the title.
    public static void reset()
    {
        stopMusic();
        KeyInput.letterbox = 0;
        KeyInput.flashing = false;
        clearKeys();
    }

    // 清空底层按键采样和本帧快照。
    public static final void clearKeys()
    {
        // Presses not yet latched are dropped too, and a key still held through this call is not
        // down again until it is pressed anew.
        KeyInput.keyState = 0;
        KeyInput.pressEvents = 0;
        KeyInput.releaseEvents = 0;
        KeyInput.stateSnapshot = 0;
        KeyInput.pressSnapshot = 0;
    }

    // 把底层事件锁存到快照，供当前界面逻辑在本帧内读取。
    public static final void latchKeys()
    {
        // releaseEvents is cleared along with pressEvents, but keyState is kept so held keys stay
        // down in the next snapshot.
        KeyInput.pressSnapshot = KeyInput.pressEvents;
        KeyInput.stateSnapshot = KeyInput.keyState;
        KeyInput.pressEvents = 0;
        KeyInput.releaseEvents = 0;
    }

    // 负数键码先取绝对值，再映射为按键位。
    private static int keyToMask(final int keyCode)
    {
        // Mapping: * gives 65536, # gives 131072 and 5 gives 32768; every other digit key gives 1
        // << (code - 47), so '2' gives 8 and '9' gives 1024. Codes 1 to 4 give 2048, 4096, 8192
        // and 16384, and codes 5 to 7 give 32768, 262144 and 524288, so the FullCanvas negative
        // arrow and soft-key codes land here. Any other code gives 0 and changes no state.
        final int code = (keyCode < 0) ? (-keyCode) : keyCode;
        int mask = 0;
        if (code == 35)
        {
            mask = 131072;
        }
        else if (code == 42)
        {
            mask = 65536;
        }
        else if (code == 53)
        {
            mask = 32768;
        }
        else if (code >= 48 && code <= 57)
        {
            mask = 1 << code - 47;
        }
        else if (code == 5)
        {
            mask = 32768;
        }
        else if (code == 6)
        {
            mask = 262144;
        }
        else if (code == 7)
        {
            mask = 524288;
        }
        else if (code == 1)
        {
            mask = 2048;
        }
        else if (code == 2)
        {
            mask = 4096;
        }
        else if (code == 3)
        {
            mask = 8192;
        }
        else if (code == 4)
        {
            mask = 16384;
        }
        return mask;
    }

    // 按地图选择背景音乐。
    public static void createMapMusic()
    {
        // Does nothing unless sound is on and no track exists. A map id not listed below leaves
        // music null.
        if (KeyInput.soundSetting <= 0 || KeyInput.music != null)
        {
            return;
        }
        switch (GameCanvas.world.id)
        {
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 218:
            case 219:
            case 618:
            case 619:
            {
                KeyInput.music = new Music("city");
                break;
            }
            case 17:
            {
                KeyInput.music = new Music("world");
                break;
            }
            case 4:
            case 13:
            case 14:
            case 15:
            case 16:
            {
                KeyInput.music = new Music("grass");
                break;
            }
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 28:
            {
                KeyInput.music = new Music("under");
                break;
            }
            case 26:
            case 27:
            {
                KeyInput.music = new Music("kunlun");
                break;
            }
            case 29:
            {
                KeyInput.music = new Music("sand");
                break;
            }
        }
    }

    // 停止并释放背景音乐。
    public static void stopMusic()
    {
        if (KeyInput.music != null)
        {
            // Deactivates before disposing, then nulls the field so createMapMusic and
            // playMusic can build a new track.
            KeyInput.music.deactivate();
            KeyInput.music.dispose();
            KeyInput.music = null;
        }
    }

    // 底层按键事件入口：暂停时按 5 键会标记恢复请求。
    public final void keyPressed(final int keyCode)
    {
        // Only the first 5 press while paused becomes the resume request, and it is kept out of
        // the masks; once resumeKey is non-zero, 5 and every other key are recorded as usual.
        if (KeyInput.paused && keyCode == 53 && GameState.resumeKey == 0)
        {
            GameState.resumeKey = 1;
        }
        else
        {
            final int mask = keyToMask(keyCode);
            KeyInput.pressEvents |= mask;
            KeyInput.keyState |= mask;
        }
    }

    // 记录松键事件并清除按住状态。
    public final void keyReleased(final int keyCode)
    {
        // Only the held bit is cleared; a press already in pressEvents still appears in the next
        // snapshot.
        final int mask = keyToMask(keyCode);
        KeyInput.releaseEvents |= mask;
        KeyInput.keyState &= ~mask;
    }

    // 根据 GameState.screen 分发到当前激活界面的 render。
    public final synchronized void paint(final Graphics g)
    {
        // paintDone stays false while the screen draws and turns true before the pause box and
        // borders are drawn.
        GameState.paintDone = false;
        g.setFont(TextConfig.font);
        GfxUtil.beginFrame(0, g);
        try
        {
            // A modal screen replaces the normal one, except on screen 39, where the game screen
            // draws.
            if (GameState.modalActive && GameState.screen != 39)
            {
                GameState.modalScreen.paint(g);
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
                    {
                        // Screens whose object is not set draw nothing instead of throwing.
                        if (GameState.menuScreen == null) break;
                        GameState.menuScreen.paint(g);
                        break;
                    }
                    case 10:
                    case 11:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 18:
                    case 19:
                    case 20:
                    case 22:
                    case 23:
                    case 24:
                    case 27:
                    case 30:
                    case 31:
                    case 34:
                    case 35:
                    case 37:
                    case 38:
                    case 39:
                    {
                        if (GameState.gameScreen == null) break;
                        GameState.gameScreen.paint(g);
                        break;
                    }
                    case 12:
                    case 32:
                    case 33:
                    {
                        paintLoading(g);
                        break;
                    }
                    case 21:
                    {
                        if (GameState.fightScreen == null) break;
                        GameState.fightScreen.render(g);
                        break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            // A failing screen painter still leaves the pause box and borders drawn.
            e.printStackTrace();
        }
        GameState.paintDone = true;
        if (KeyInput.paused)
        {
            final String pauseTitle = "游戏暂停中";
            final String pauseHint = "按5键继续";
            GfxUtil.drawFrame(g, -1, 76, 178, 56, 0);
            // Subtraction binds tighter than the shift, so (176 - width) >> 1 centres the text in
            // the play area; an 80-pixel title starts at x 48.
            GfxUtil.drawOutlined(g, pauseTitle, 176 - TextConfig.font.stringWidth(pauseTitle) >> 1, 81, 0, 16777215, 4330753);
            GfxUtil.drawOutlined(g, pauseHint, 176 - TextConfig.font.stringWidth(pauseHint) >> 1, 81 + TextConfig.lineHeight, 0, 16777215, 4330753);
        }
        // The clip is widened to the whole canvas so the grey fill covers everything below y 208
        // and right of x 176 on larger screens.
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        g.setColor(11184810);
        g.fillRect(0, 208, this.getWidth(), this.getHeight() - 208);
        g.fillRect(176, 0, this.getWidth() - 176, 208);
    }

    // 绘制进度条和说明文字。
    private static void paintLoading(final Graphics g)
    {
        g.setColor(16777215);
        // Bar length and overlay x both use progress % 176, so the bar restarts every 176 steps;
        // progress 200 draws 24 pixels.
        g.fillRect(0, 180, GameState.progress % 176, 1);
        KeyInput.overlay.paint(g, GameState.progress % 176, 170);
        for (int i = 0; i < KeyInput.helpLines.length; ++i)
        {
            g.drawString(KeyInput.helpLines[i], 10, 50 + i * TextConfig.lineHeight, 0);
        }
    }

    // 播放当前画面对应的背景音乐。
    public static void playMusic(final int screen)
    {
        // A new track is made only when none exists, so callers must stop the old one before
        // switching screens.
        if (KeyInput.soundSetting <= 0 || KeyInput.music != null)
        {
            return;
        }
        // Screens 2 and 3 get the menu track, screen 21 gets the boss or fight track chosen by
        // fightScreen.bossFight, and the listed map screens get the map's track; other screens
        // start nothing.
        switch (screen)
        {
            case 2:
            case 3:
            {
                (KeyInput.music = new Music("menu")).activate();
                return;
            }
            case 21:
            {
                if (GameState.fightScreen.bossFight)
                {
                    KeyInput.music = new Music("boss");
                }
                else
                {
                    KeyInput.music = new Music("fight");
                }
                KeyInput.music.activate();
                return;
            }
            case 16:
            case 27:
            case 10:
            case 13:
            case 34:
            case 35:
            case 37:
            {
                // createMapMusic only builds the track; it is started here.
                createMapMusic();
                KeyInput.music.activate();
            }
        }
    }

    // 失焦时停止背景音乐并标记暂停。
    public final void hideNotify()
    {
        // When a modal screen is up, losing focus keeps the music and does not pause. Otherwise
        // the music is stopped, and the resume key is reset so the next 5 press resumes.
        if (!GameState.modalActive)
        {
            stopMusic();
            KeyInput.paused = true;
            GameState.resumeKey = 0;
        }
    }

    /**
     * Regaining focus changes no state here: paused stays set and the music stays stopped.
     */
    public final void showNotify()
    {
    }
}
