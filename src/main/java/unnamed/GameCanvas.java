/*
 * Runs the field-map screen and the menus, shops, text panels and boxes opened over it,
 * dispatching on GameState.screen in updateFrame, which advances one tick, and in paint, which
 * draws the result. Map contents live in static Vectors: sprites are re-sorted by y every map
 * tick, and the Decorations in effects get layer numbers so paintWorld can draw them between
 * entities. Open and set methods record state, and the matching update routine clears
 * GameState.script.blocking when its box, camera move, fade or animation ends. A dialog or option
 * list takes input before any screen and is painted on top of it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A single instance holds the per-screen UI state, while the static members hold the map contents,
 * the player, the map and the effect sprites, so static helpers can reach them without an
 * instance.
 */
public final class GameCanvas {
    // 按 Y 排序并逐帧更新的地图实体
    public static Vector sprites = new Vector();
    // 按层穿插在实体之间绘制的装饰
    public static Vector effects = new Vector();
    // 在实体之前绘制的对象
    public static Vector overlays = new Vector();
    public static Vector pendingEffects = new Vector();
    // 在实体之后绘制的装饰
    public static Vector labels = new Vector();
    /**
     * The player. Its stats[0] pays for purchases and receives the money from sales, and its
     * stats[1] gates menu entries, shop stock, hints and a story script.
     */
    public static Player stage;
    /**
     * The loaded map, with its size, view origin, collision grid and id. clearCachedRefs sets it
     * to null, so code that reads it must not run until it is assigned again.
     */
    public static GameMap world;
    /**
     * Loop counter shared by the sprite update loop in updateFrame and the sprite paint loop in
     * paintWorld. While either loop runs, it holds the index of the sprite being handled.
     */
    public static int entityIndex = 0;
    // 传送目标：地图、像素坐标及其余参数
    public static int[] warpTarget = {26, 96, 0, 10, 8, 2};
    /**
     * Selects the fixed warp in startChapter: values 1 to 6 warp, and any other value shows a
     * dialog.
     */
    public static int chapterId;
    /**
     * Set outside these methods before screen 12; the next updateInitScreen consumes it, runs the
     * map init script and clears it.
     */
    public boolean needsReload = false;
    /**
     * Shared by the dialog and the story message. openDialog and openTextPage both reset it to 0,
     * and each one paints the two lines that start at it.
     */
    private int textOffset = 0;    // 文本滚动起始索引
    // 自定义dialog对话框
    private String[] dialogLines;        // 自动换行后的文本缓存
    private int dialogWidth;             // 当前缩放宽度
    private int dialogHeight;            // 当前缩放高度
    private boolean dialogActive = false;
    private int dialogType;              // 弹窗类型（0=无操作 1=确认 2=是否 3=自动关闭）
    private boolean dialogChoice;        // 是否选中"是"
    private int dialogAnimStep = 0;      // 弹窗展开帧计数 0→6
    /**
     * Counts updates after the dialog has fully opened. Every 20th update advances textOffset by
     * two lines, and after the last page it wraps back to the first.
     */
    private int dialogTicks;             // 翻页计时
    // 剧情对话框
    private String[] messageLines;
    private boolean messageActive;
    /**
     * Null when the message has no portrait, that is when portraitId is 0 or less, and set to null
     * again once the last page has been passed.
     */
    private Portrait messagePortrait;
    /**
     * Top of the message box, copied from GameState.messageBox.top. The border strip is drawn at
     * this y, and portraits shorter than 110 pixels stand on it.
     */
    private int messageY;
    private int messageSide;
    private boolean messageHasChoice = false;
    private int panelCharsPerLine;           // 每行字符数
    private int cameraHomeX;             // 镜头原始目标视野坐标
    private int cameraHomeY;             // 镜头原始目标视野坐标
    private boolean cameraMoving;        // 镜头移动
    /**
     * Negative while moving: -1 for a normal move and -2 for a return home. A positive value
     * counts the pause ticks after arrival, and 0 ends the move on the next update.
     */
    private int cameraWait;              // 镜头到位后的停留计时
    private int cameraTargetX;
    private int cameraTargetY;
    private int cameraStepX;             // X轴每帧移动量
    private int cameraStepY;
    /**
     * The meaning depends on panelType. For type 0, panelScrollStart counts revealed characters up
     * to panelScrollEnd and panelOffsetY is the top of the text. For type 2, panelScrollStart is
     * the left edge of the reveal clip and panelOffsetY is the x of the first column. openTitle
     * reuses panelScrollStart as the top y of its text.
     */
    private int panelType; private int panelScrollStart; private int panelScrollEnd; private int panelOffsetY;
    /**
     * panelDone is false while a fade runs. panelFadeValue is the height of each fade bar: 0
     * leaves the screen open, and 104, half of the 208-pixel height, covers it. It moves in steps
     * of 13.
     */
    private Sprite panelEffect; private String[] panelLines; private boolean panelDone = true; private boolean panelFadeIn; private int panelFadeValue;
    /**
     * panelExitMode is read when an updatePanelExit fade-out finishes: 3 starts a map load and 2
     * does nothing. panelStartTime is the openTitle time that the three-second timeout measures
     * from.
     */
    private int panelExitMode; private long panelStartTime; private String[] optionLines; private String[] promptLines;
    /**
     * Height and top of the option box, which sits against the bottom of the 208-pixel screen.
     */
    private int optionBoxHeight; private int optionBoxY;
    private boolean optionActive;
    /**
     * Cursor shared by the main menu (0 to 8), the load menu (0 to 6), the shop menu (0 to 3), the
     * option list and the two-entry confirm boxes. The code that opens each of these sets it to 0.
     */
    public int menuCursor;
    /**
     * shakeTicks counts the light shake down from 7 and also indexes TextConfig.shakeOffsets while
     * painting. fieldVisible and fieldHidden are scratch lists that are emptied at the end of
     * every sort.
     */
    private int shakeTicks = 0; private boolean shaking; public boolean raining; private Vector fieldVisible = new Vector();
    private Vector fieldHidden = new Vector();
    /**
     * fieldCount is the number of depth-sorted sprites after the last sort. They fill the first
     * fieldCount slots of sprites, and paintWorld interleaves effect layers only among those.
     * transitionIn and transitionOut make updateTick wait for an animation or for moving Npcs.
     */
    private int fieldCount; private Entity[] sortedFields; public boolean transitionIn = false; public boolean transitionOut = false; private boolean saveDialogOpen = false;
    /**
     * saveDone marks that a save has started, saveBusy that it succeeded and the box shows the
     * success text, and saveTicks counts the ticks after that. For the banner, bannerMode 0 clears
     * the screen behind it, and bannerArg is passed to animate, where -1 makes the banner wait for
     * a key.
     */
    private boolean saveDone; private boolean saveBusy = false; private int saveTicks; private Sprite banner; private int bannerMode = 1; private int bannerArg; private int bannerX; private int bannerY; private boolean bannerActive = false;
    /**
     * Sprites created on demand by openEffect, one for each supported id. tickEffects animates
     * them every map tick, and releaseEffects releases them all together.
     */
    public static Sprite effectCached1;
    public static Sprite effectCached2;
    public static Sprite effectCached3;
    public static Sprite effectCached4;
    public static Sprite effectCached5;
    public static Sprite effectCached6;
    public static Sprite effectCached7;
    public static Sprite effectCached8;
    public static Sprite effectCached9;
    public static Sprite effectCached10;
    public static Sprite effectCached11;
    public static Sprite effectCached12;
    public static Sprite effectCached13;
    public static Sprite effectCached14;
    public static Sprite effectCached15;
    public static Sprite effectCached16;
    public static Sprite effectCached17;
    public static Sprite effectCached18;
    public static Sprite effectCached19;
    public static Sprite effectCached20;
    public static Sprite effectCached21;
    public static Sprite effectCached22;
    public static Sprite effectCached23;
    /**
     * Dropped by clearCachedRefs together with world and stage.
     */
    public static Image cachedImage;
    private UiPanel menuPanel;
    /**
     * drawMode picks what paintWorld draws: 1 a cleared screen, 2 backgroundImage, 3 falling lines
     * around the player, and any other value the full map. selectedHero and selectedItem index the
     * party member and the list row on the party, inventory and buy screens; itemCount is the
     * length of that list.
     */
    private UiPanel partyPanel; public int drawMode; private AcupointMenu acupointMenu; private int selectedHero; private int selectedItem; private int itemCount; private Image fontImage; private short[] skillIds;
    /**
     * mode is passed to SkillPanel, and main menu entries 5 and 6 set it to 1 and 0. subState is
     * the depth of the inventory or buy screen: 0 the list, 1 the detail, 2 the confirm box.
     * pickedKind is 0 for an item and 1 for equipment, and pickedId is the chosen id.
     */
    public int selectedIndex = 0; private SkillPanel skillPanel; public byte mode; private UiPanel[] subPanels; private int subState; private short pickedId; private short pickedKind; private String[] equippedNames;
    /**
     * shopKind 0 stocks items and any other value stocks equipment. quantity times unitPrice is
     * the total shown and charged in the buy detail. The snow arrays hold the position and
     * per-tick speed of each of the ten flakes on map 26.
     */
    private int scrollOffset; private boolean scrolling; private Image iconImage; public int shopKind; public int quantity; public int unitPrice; private short[] stockIds; private static int[] snowX; private static int[] snowY; private static int[] snowSpeedX;
    private static int[] snowSpeedY;
    /**
     * Counts map-26 ticks. Past 110 the snow is reseeded and the count restarts; the count also
     * decides which pair of flashEffects moves and is drawn.
     */
    private int flashTimer;
    /**
     * flashX and flashY place the flashEffects pairs. shakeActive with shakeStrength is the heavy
     * shake, during which the script is not updated.
     */
    public Image backgroundImage; private static Sprite[] flashEffects; private int flashX; private int flashY; private boolean shakeActive = false;
    private int shakeStrength;
    /**
     * State for drawMode 3. rainY is a drop offset shared by all six drops; it grows by 20 per
     * paint, and the six x values are rolled again once it passes 208.
     */
    public int rainY; public int rainX1; public int rainX2; public int rainX3; public int rainX4; public int rainX5; public int rainX6;
    /**
     * confirmPending makes a yes in the next yes/no dialog load a saved game. confirmState is -1
     * when idle, 1 after the warning dialog and 2 during the follow-up yes/no question.
     * hintStartTime is when the map name started showing, or -1 once it is hidden.
     */
    private boolean confirmPending = false; private int confirmState = -1; private long hintStartTime;
    /**
     * heroNames is indexed by selectedHero on the inventory screen. hintShown is cleared before
     * each sprite update pass, and when something sets it again, paint shows the chest hint.
     */
    public Image faceImage; public String[] heroNames = {"一叶", "秀宁", "雪凤"}; public static int loadCounter; public boolean hintShown = false;

    public static void collectGarbage() {
        System.gc();
    }

    /**
     * Drops the references to the cached image, the map and the player so they can be collected.
     * The callers in updateDialog and updateFrame follow it with a switch to screen 12 or screen
     * 3, and any read of world or stage fails until they are assigned again.
     */
    public static void clearCachedRefs() {
        cachedImage = null;
        world = null;
        stage = null;
    }

    /**
     * Picks the map init script by id: below 10 runs "mapinit", above 20 runs "mapinit2", and 10
     * through 20 run "mapinit1". For example, map 15 runs "mapinit1".
     */
    private static void runMapInit() {
        if (world.id < 10) {
            GameState.script.run("mapinit");
            return;
        }
        if (world.id > 20) {
            GameState.script.run("mapinit2");
            return;
        }
        GameState.script.run("mapinit1");
    }

    /**
     * Screen 12 handler. With needsReload set, it finishes a map load once: it releases the
     * pending resource, switches to screen 10, runs the init script, starts the fade-in that
     * updatePanelExit plays, and loads or drops the snow and flash effects of map 26.
     */
    private void updateInitScreen() {
        if (this.needsReload) {
            this.needsReload = false;
            // A resource left from the previous load is released and its name cleared, so it is
            // not held into the new map.
            if (KeyInput.pendingResource != null) {
                KeyInput.pendingResource.release();
                KeyInput.pendingResource = null;
                KeyInput.pendingResourceName = null;
            }
            // The screen is switched before the init script runs, so a screen change made by the
            // script is not overwritten here.
            GameState.setScreen(10);
            runMapInit();
            resetPanelFade();
            // Only map 26 has the snow and flash sprites. On any other map they are released and
            // the snow arrays are dropped, because updateSnow and paintSnow run only for map 26.
            if (world.id == 26) {
                loadFlashEffects();
                initSnow();
            } else {
                releaseFlashEffects();
                clearSnow();
            }
            // Starts the five-second window in which paint shows the map name for the listed map
            // ids.
            hintStartTime = System.currentTimeMillis();
        }
        // needsReload has already been cleared above, so the script also advances in the same call
        // as the reload.
        if (!this.needsReload) {
            GameState.script.update();
        }
    }

    /**
     * Lazily creates the sprite for a known effect id in its own cache field. A second call with
     * the same id keeps the existing sprite, and unknown ids are ignored. The effect id and the
     * sprite resource number differ; for example, id 45 loads sprite 25.
     */
    public static void openEffect(int id) {
        switch (id) {
            case 45:
                if (effectCached1 == null) {
                    effectCached1 = new Sprite(25);
                    break;
                }
                break;
            case 42:
                if (effectCached2 == null) {
                    effectCached2 = new Sprite(26);
                    break;
                }
                break;
            case 41:
                if (effectCached3 == null) {
                    effectCached3 = new Sprite(27);
                    break;
                }
                break;
            case 34:
                if (effectCached4 == null) {
                    effectCached4 = new Sprite(28);
                    break;
                }
                break;
            case 33:
                if (effectCached5 == null) {
                    effectCached5 = new Sprite(29);
                    break;
                }
                break;
            case 43:
                if (effectCached6 == null) {
                    effectCached6 = new Sprite(32);
                    break;
                }
                break;
            case 44:
                if (effectCached7 == null) {
                    effectCached7 = new Sprite(30);
                    break;
                }
                break;
            case 40:
                if (effectCached8 == null) {
                    effectCached8 = new Sprite(31);
                    break;
                }
                break;
            case 72:
                if (effectCached9 == null) {
                    effectCached9 = new Sprite(342);
                    break;
                }
                break;
            case 73:
                if (effectCached10 == null) {
                    effectCached10 = new Sprite(343);
                    break;
                }
                break;
            case 74:
                if (effectCached11 == null) {
                    effectCached11 = new Sprite(334);
                    break;
                }
                break;
            case 82:
                if (effectCached12 == null) {
                    effectCached12 = new Sprite(333);
                    break;
                }
                break;
            case 75:
                if (effectCached13 == null) {
                    effectCached13 = new Sprite(335);
                    break;
                }
                break;
            case 76:
                if (effectCached14 == null) {
                    effectCached14 = new Sprite(336);
                    break;
                }
                break;
            case 77:
                if (effectCached15 == null) {
                    effectCached15 = new Sprite(338);
                    break;
                }
                break;
            case 78:
                if (effectCached16 == null) {
                    effectCached16 = new Sprite(339);
                    break;
                }
                break;
            case 79:
                if (effectCached17 == null) {
                    effectCached17 = new Sprite(337);
                    break;
                }
                break;
            case 80:
                if (effectCached18 == null) {
                    effectCached18 = new Sprite(340);
                    break;
                }
                break;
            case 81:
                if (effectCached19 == null) {
                    effectCached19 = new Sprite(341);
                    break;
                }
                break;
            case 89:
                if (effectCached20 == null) {
                    effectCached20 = new Sprite(348);
                    break;
                }
                break;
            case 86:
                if (effectCached21 == null) {
                    effectCached21 = new Sprite(346);
                    break;
                }
                break;
            case 88:
                if (effectCached22 == null) {
                    effectCached22 = new Sprite(345);
                    break;
                }
                break;
            case 87:
                if (effectCached23 == null) {
                    effectCached23 = new Sprite(344);
                    break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Releases and clears every cached effect sprite. Fields that are already null are skipped, so
     * a second call does nothing.
     */
    public static void releaseEffects() {
        if (effectCached1 != null) {
            effectCached1.release();
            effectCached1 = null;
        }
        if (effectCached2 != null) {
            effectCached2.release();
            effectCached2 = null;
        }
        if (effectCached3 != null) {
            effectCached3.release();
            effectCached3 = null;
        }
        if (effectCached4 != null) {
            effectCached4.release();
            effectCached4 = null;
        }
        if (effectCached5 != null) {
            effectCached5.release();
            effectCached5 = null;
        }
        if (effectCached6 != null) {
            effectCached6.release();
            effectCached6 = null;
        }
        if (effectCached7 != null) {
            effectCached7.release();
            effectCached7 = null;
        }
        if (effectCached8 != null) {
            effectCached8.release();
            effectCached8 = null;
        }
        if (effectCached9 != null) {
            effectCached9.release();
            effectCached9 = null;
        }
        if (effectCached10 != null) {
            effectCached10.release();
            effectCached10 = null;
        }
        if (effectCached11 != null) {
            effectCached11.release();
            effectCached11 = null;
        }
        if (effectCached12 != null) {
            effectCached12.release();
            effectCached12 = null;
        }
        if (effectCached13 != null) {
            effectCached13.release();
            effectCached13 = null;
        }
        if (effectCached14 != null) {
            effectCached14.release();
            effectCached14 = null;
        }
        if (effectCached15 != null) {
            effectCached15.release();
            effectCached15 = null;
        }
        if (effectCached16 != null) {
            effectCached16.release();
            effectCached16 = null;
        }
        if (effectCached17 != null) {
            effectCached17.release();
            effectCached17 = null;
        }
        if (effectCached18 != null) {
            effectCached18.release();
            effectCached18 = null;
        }
        if (effectCached19 != null) {
            effectCached19.release();
            effectCached19 = null;
        }
        if (effectCached20 != null) {
            effectCached20.release();
            effectCached20 = null;
        }
        if (effectCached21 != null) {
            effectCached21.release();
            effectCached21 = null;
        }
        if (effectCached22 != null) {
            effectCached22.release();
            effectCached22 = null;
        }
        if (effectCached23 != null) {
            effectCached23.release();
            effectCached23 = null;
        }
    }

    /**
     * Advances each loaded effect sprite with animate(-1). The screen-10 branch of updateFrame
     * calls it on every tick outside a panel fade, including while a message, camera move or save
     * is in progress.
     */
    private static void tickEffects() {
        if (effectCached1 != null) {
            effectCached1.animate(-1);
        }
        if (effectCached2 != null) {
            effectCached2.animate(-1);
        }
        if (effectCached3 != null) {
            effectCached3.animate(-1);
        }
        if (effectCached4 != null) {
            effectCached4.animate(-1);
        }
        if (effectCached5 != null) {
            effectCached5.animate(-1);
        }
        if (effectCached6 != null) {
            effectCached6.animate(-1);
        }
        if (effectCached7 != null) {
            effectCached7.animate(-1);
        }
        if (effectCached8 != null) {
            effectCached8.animate(-1);
        }
        if (effectCached9 != null) {
            effectCached9.animate(-1);
        }
        if (effectCached10 != null) {
            effectCached10.animate(-1);
        }
        if (effectCached11 != null) {
            effectCached11.animate(-1);
        }
        if (effectCached12 != null) {
            effectCached12.animate(-1);
        }
        if (effectCached13 != null) {
            effectCached13.animate(-1);
        }
        if (effectCached14 != null) {
            effectCached14.animate(-1);
        }
        if (effectCached15 != null) {
            effectCached15.animate(-1);
        }
        if (effectCached16 != null) {
            effectCached16.animate(-1);
        }
        if (effectCached17 != null) {
            effectCached17.animate(-1);
        }
        if (effectCached18 != null) {
            effectCached18.animate(-1);
        }
        if (effectCached19 != null) {
            effectCached19.animate(-1);
        }
        if (effectCached20 != null) {
            effectCached20.animate(-1);
        }
        if (effectCached21 != null) {
            effectCached21.animate(-1);
        }
        if (effectCached22 != null) {
            effectCached22.animate(-1);
        }
        if (effectCached23 != null) {
            effectCached23.animate(-1);
        }
    }

    public static void movePlayerTo(int x, int y, int direction) {
        stage.moveTo(x, y, direction);
    }

    /**
     * Appends an Npc without bounds checks and without touching the collision grid, unlike
     * addFieldAt.
     */
    public static void addField(int id, int x, int y, int kind, String text) {
        Npc field = Npc.create(id, x, y, kind, text);
        sprites.addElement(field);
    }

    /**
     * Moves every Npc in mode 3 one step along with the player. Directions 0 to 3 decrease y,
     * increase y, decrease x and increase x by half the player's speed; integer division means
     * speed 5 moves 2 pixels.
     */
    public static void moveFieldsByStep(int dir) {
        for (int idx = 0; idx < sprites.size(); idx++) {
            Npc field;
            if (sprites.elementAt(idx) instanceof Npc && (field = (Npc) sprites.elementAt(idx)).mode == 3) {
                switch (dir) {
                    case 0:
                        field.y -= stage.speed / 2;
                        break;
                    case 1:
                        field.y += stage.speed / 2;
                        break;
                    case 2:
                        field.x -= stage.speed / 2;
                        break;
                    case 3:
                        field.x += stage.speed / 2;
                        break;
                    // Direction 9 turns the Npc to face the player's direction and sets state 1
                    // without moving it; continue skips the state reset below.
                    case 9:
                        field.face(stage.direction);
                        field.state = 1;
                        continue;
                    default:
                        break;
                }
                // Any other direction value leaves the position alone but still sets state 0.
                field.state = 0;
            }
        }

    }

    /**
     * With all true, only the player is halted. Otherwise every mode-3 Npc goes back to mode 0
     * with an empty command and state 0, and the player is left as it is.
     */
    public static void resetFields(boolean all) {
        if (all) {
            stage.halt();
            return;
        }

        for (int idx = 0; idx < sprites.size(); idx++) {
            Npc field;
            if (sprites.elementAt(idx) instanceof Npc && (field = (Npc) sprites.elementAt(idx)).mode == 3) {
                field.mode = 0;
                field.command = "";
                field.state = 0;
            }
        }

    }

    /**
     * Adds an Npc from a script and ignores coordinates outside the map's width and height.
     */
    public final void addFieldAt(int id, int x, int y, int code, String text) {
        if (x < 0 || y < 0 || x >= world.width || y >= world.height) {
            return;
        }
        // The code packs two digits; for example, 24 gives kind 2 and flag 4.
        int kind = code / 10;
        int flag = code % 10;
        Npc field = Npc.create(id, x, y, flag, text, kind);
        // Texts shorter than two characters make the Npc block its cells in the collision grid;
        // longer texts leave the grid unchanged.
        if (text.length() < 2) {
            markTiles(true, field);
        }
        sprites.addElement(field);
        // Kind 2 with flag 4 sets the script's blocking flag, which stays set until another
        // routine clears it.
        if (kind == 2 && flag == 4) {
            GameState.script.blocking = true;
        }
    }

    /**
     * Id 0 targets the player and adds 275 to the layer to get the animation index. Any other id
     * uses layer itself as the index and does nothing when no Npc has that id.
     */
    public final void enterField(int id, int layer) {
        if (id == 0) {
            GameState.canvas.animationIndex = layer + 275;
            stage.activate();
            return;
        }
        Npc field;
        if ((field = findField(id)) != null) {
            GameState.canvas.animationIndex = layer;
            field.activate();
        }
    }

    public final void setFieldState(int id, int state) {
        Actor field;
        if ((field = findField(id)) != null) {
            field.state = state;
        }
    }

    /**
     * Frees the collision cells before removing the Npc, so the grid does not keep a blocked area
     * for an Npc that is gone.
     */
    public final void clearField(int id) {
        Npc field;
        if ((field = findField(id)) != null) {
            markTiles(false, field);
            field.remove();
        }
    }

    /**
     * Marks or clears the collision cells under an Npc. Cell idx lies at row tileY*blockSize +
     * idx/blockSize and column tileX*blockSize + idx%blockSize; with blockSize 2 and four cells,
     * an Npc at tile (3, 5) covers rows 10 and 11 and columns 6 and 7. Marking saves each old
     * value in coveredTiles and writes 1, and clearing writes 0.
     */
    public static void markTiles(boolean on, Npc field) {
        for (int idx = 0; idx < field.coveredTiles.length; idx++) {
            int row = field.tileY() * world.blockSize + idx / world.blockSize;
            int col;
            // The first cell outside the grid ends the whole call, so any cells after it are left
            // untouched.
            if ((col = field.tileX() * world.blockSize + idx % world.blockSize) < 0 || col >= world.gridWidth || row < 0 || row >= world.gridHeight) {
                return;
            }
            if (on) {
                field.coveredTiles[idx] = world.collision[row][col];
                world.collision[row][col] = 1;
            } else {
                world.collision[row][col] = 0;
            }
        }

    }

    /**
     * Gives focus to the Npcs with the given id and takes it from all the others. The player loses
     * focus when a match exists and regains it when none does. When several Npcs share the id, all
     * of them end up focused.
     */
    public static void selectField(int id) {
        int found = 0;

        for (int idx = 0; idx < sprites.size(); idx++) {
            if (sprites.elementAt(idx) instanceof Npc) {
                Npc field = (Npc) sprites.elementAt(idx);
                Actor sel = field;
                if (field.id == id) {
                    stage.focused = false;
                    sel.focused = true;
                    found = 1;
                } else {
                    sel.focused = false;
                }
            }
        }

        if (found == 0) {
            stage.focused = true;
        }

    }

    /**
     * Only mode-0 Npcs hold collision cells, so their cells are cleared at the old position and
     * marked again at the new one. Npcs in other modes move without touching the grid.
     */
    public final void moveField(int id, int x, int y, int step) {
        if (x < 0 || y < 0 || x >= world.width || y >= world.height) {
            return;
        }
        Npc field;
        if ((field = findField(id)) != null) {
            if (field.mode == 0) markTiles(false, field);
            field.moveTo(x, y, step);
            if (field.mode == 0) markTiles(true, field);
        }

    }

    /**
     * Moves the Npc's tile position directly without updating the collision grid.
     */
    public final void setFieldPos(int id, int x, int y) {
        if (x < 0 || y < 0 || x >= world.width || y >= world.height) {
            return;
        }
        Npc field;
        if ((field = findField(id)) != null) {
            field.setTile(x, y);
        }

    }

    /**
     * Stores the current screen in GameState.returnScreen before building the menu.
     */
    public final void openAcupointMenu() {
        GameState.returnScreen = GameState.screen;
        this.acupointMenu = new AcupointMenu();
    }

    private void updateAcupointMenu() {
        this.acupointMenu.handleInput();
    }

    private void paintAcupointMenu(Graphics graphics) {
        this.acupointMenu.render(graphics);
    }

    /**
     * Releases the acupoint menu and returns to the map screen. When stats[1] is above 6, popup 1
     * is opened with 27.
     */
    public final void closeAcupointMenu() {
        this.acupointMenu.release();
        this.acupointMenu = null;
        GameState.setScreen(10);
        if (stage.stats[1] > 6) {
            GameState.popup.open(1, 27);
        }
    }

    /**
     * Builds the main menu panel and puts the cursor on the first of its nine entries.
     */
    public final void openMenuPanel() {
        this.menuPanel = new UiPanel((byte) 18);
        this.menuCursor = 0;
    }

    /**
     * Screen 27 handler for the nine-entry main menu. Two key-code pairs move the cursor with
     * wrap-around, a group of five codes activates the entry under the cursor, and code 524288
     * closes the menu. Entries 0, 4 and 6 first check stats[1] against 6, 7 and 14, and when it is
     * lower they show a notice instead.
     */
    private void updateMenuPanel() {
        if (!KeyInput.isPressed(4096) && !KeyInput.isPressed(512)) {
            if (!KeyInput.isPressed(2048) && !KeyInput.isPressed(8)) {
                if (!KeyInput.isPressed(32768) && !KeyInput.isPressed(64) && !KeyInput.isPressed(262144) && !KeyInput.isPressed(16384) && !KeyInput.isPressed(128)) {
                    if (KeyInput.isPressed(524288)) {
                        closeMenuPanel();
                        return;
                    }
                } else {
                    switch (this.menuCursor) {
                        case 0:
                            if (stage.stats[1] < 6) {
                                openDialog("功能尚未开启", 1);
                                return;
                            }
                            // The menu closes only when useTownCharm returns true; otherwise it
                            // stays open.
                            if (stage.useTownCharm()) {
                                this.closeMenuPanel();
                            }
                            return;
                        case 1:
                            // Entries 1, 5 and 6 break instead of returning, so the panel still
                            // gets its update call on this tick.
                            this.selectedItem = 0;
                            GameState.setScreen(13);
                            break;
                        case 2:
                            GameState.setScreen(16);
                            return;
                        case 3:
                            openTextPage(Quest.currentText(), 1, 0, true);
                            this.closeMenuPanel();
                            return;
                        case 4:
                            if (stage.stats[1] < 7) {
                                openDialog("功能尚未开启", 1);
                                return;
                            }
                            this.selectedIndex = 0;
                            GameState.setScreen(34);
                            return;
                        case 5:
                            this.mode = 1;
                            GameState.setScreen(37);
                            break;
                        case 6:
                            if (stage.stats[1] < 14) {
                                openDialog("功能尚未开启", 1);
                                return;
                            }
                            this.mode = 0;
                            GameState.setScreen(37);
                            break;
                        case 7:
                            GameState.setScreen(35);
                            return;
                        case 8:
                            this.closeMenuPanel();
                            return;
                        default:
                            break;
                    }
                }
            } else {
                // Moving back from entry 0 wraps to entry 8.
                --this.menuCursor;
                if (this.menuCursor < 0) {
                    this.menuCursor = 8;
                }
            }
        } else {
            // Moving forward from entry 8 wraps to entry 0.
            ++this.menuCursor;
            if (this.menuCursor == 9) {
                this.menuCursor = 0;
            }
        }
        this.menuPanel.update();
    }

    private void paintMenuPanel(Graphics graphics) {
        this.paintWorld(graphics);
        this.menuPanel.paint(graphics);
    }

    /**
     * A null menuPanel is skipped, and the screen is set to 10 in either case.
     */
    private void closeMenuPanel() {
        if (this.menuPanel != null) {
            this.menuPanel.release();
            this.menuPanel = null;
        }
        GameState.setScreen(10);
    }

    /**
     * Opens the modal box over whatever screen is showing. The text is wrapped at 162 pixels, and
     * the box starts at 83 by 22 before updateDialog grows it. dialogChoice starts on yes.
     */
    public final void openDialog(String text, int type) {
        this.dialogLines = null;
        this.textOffset = 0;
        this.dialogAnimStep = 0;
        this.dialogTicks = 0;
        this.dialogType = type;
        this.dialogLines = GfxUtil.wrap(TextConfig.font, text, 162);
        this.dialogWidth = 83;
        this.dialogHeight = 22;
        this.dialogChoice = true;
        this.dialogActive = true;
    }

    /**
     * Draws the box centered in the 176 by 208 area. Once the box has finished growing, it also
     * draws two lines from textOffset and, for type 2, the yes/no choice.
     */
    private void paintDialog(Graphics graphics) {
        // The shift binds after the subtraction, so x is (176 - width) / 2 rounded down; the full
        // width of 178 gives x = -1, and the full height of 56 gives y = 76.
        int x = 176 - this.dialogWidth >> 1;
        int y = 208 - this.dialogHeight >> 1;
        GfxUtil.drawFrame(graphics, x, y, this.dialogWidth, this.dialogHeight, 0);
        if (this.dialogAnimStep < 6) {
            return;
        }

        int first = this.textOffset;
        int line = 0;

        for (; first < this.textOffset + 2 && first < this.dialogLines.length; ++line) {
            GfxUtil.drawOutlined(graphics, this.dialogLines[this.textOffset + line], x + 8, y + 5 + line * TextConfig.lineHeight, 0, 16777215, 4330753);
            ++first;
        }

        // The yes and no words sit on the second text row. The selected word gets one color and
        // the other word a second color.
        if (this.dialogType == 2) {
            if (!this.dialogChoice) {
                graphics.setColor(11184810);
                graphics.drawString("是", 68, y + 5 + TextConfig.lineHeight, 17);
                graphics.setColor(16777215);
                graphics.drawString("否", 108, y + 5 + TextConfig.lineHeight, 17);
            } else {
                graphics.setColor(16777215);
                graphics.drawString("是", 68, y + 5 + TextConfig.lineHeight, 17);
                graphics.setColor(11184810);
                graphics.drawString("否", 108, y + 5 + TextConfig.lineHeight, 17);
            }
        }

    }

    /**
     * Runs while the dialog is up, before anything else in updateFrame. The first six calls grow
     * the box. After that the box is fixed at 178 by 56, the text pages change every 20 ticks, and
     * input handling depends on the type.
     */
    private void updateDialog() {
        if (this.dialogAnimStep < 6) {
            // The box is 82 + 16*step wide and 20 + 6*step high, so step 5 gives 162 by 50 just
            // before the jump to full size.
            this.dialogWidth = 82 + 16 * this.dialogAnimStep;
            this.dialogHeight = 20 + 6 * this.dialogAnimStep;
            ++this.dialogAnimStep;
            return;
        }
        this.dialogWidth = 178;
        this.dialogHeight = 56;
        ++this.dialogTicks;

        if (this.dialogTicks % 20 == 0) {
            this.textOffset += 2;
            if (this.textOffset >= this.dialogLines.length) {
                this.textOffset = 0;
            }
        }
        // Type 0 ignores both input and time, so this routine never closes it.
        if (this.dialogType == 0) {
            return;
        }
        // Type 3 keeps counting dialogAnimStep on from 6 and closes at 30, which is 24 ticks after
        // the box reaches full size.
        if (this.dialogType == 3) {
            ++this.dialogAnimStep;
            if (this.dialogAnimStep == 30) {
                closeDialog();
            }
        } else {
            // Two key-code pairs each flip the yes/no choice. They flip it for type 1 as well,
            // where it has no effect.
            if (!KeyInput.isPressed(16384) && !KeyInput.isPressed(128)) {
                if (!KeyInput.isPressed(8192) && !KeyInput.isPressed(32)) {
                    if (KeyInput.isPressed(32768) || KeyInput.isPressed(262144)) {
                        if (this.dialogType == 1) {
                            closeDialog();
                            return;
                        }
                        if (!this.dialogChoice) {
                            closeDialog();
                            this.confirmPending = false;
                        } else {
                            this.closeDialog();
                            // A yes to the load confirmation set up by the load menu drops the map
                            // references and starts the load on screen 12 with a TransitionThread.
                            if (this.confirmPending) {
                                clearCachedRefs();
                                GameState.loadMode = 1;
                                GameState.setScreen(12);
                                new TransitionThread(0).start();
                            }
                            confirmPending = false;
                            // confirmState 2 means this was the return question chained from the
                            // warning dialog, so a yes goes back to screen 3.
                            if (confirmState == 2) {
                                GameState.loadMode = 0;
                                KeyInput.reset();
                                clearCachedRefs();
                                GameState.setScreen(3);
                            }
                        }
                        // Every type-2 answer ends the chain here. A type-1 close returns above
                        // and leaves confirmState to closeDialog.
                        confirmState = -1;
                    }
                    return;
                }
                dialogChoice = !dialogChoice;
                return;
            }
            dialogChoice = !dialogChoice;
        }
    }

    /**
     * Closes the dialog, clears the script's blocking flag and runs the garbage collector.
     */
    private void closeDialog() {
        this.dialogLines = null;
        this.dialogActive = false;
        GameState.script.blocking = false;
        System.gc();
        // This is the two-step return flow: the type-1 warning opened with confirmState 1 is
        // followed by the yes/no question with confirmState 2, which updateDialog handles.
        if (this.confirmState == 1) {
            this.confirmState = 2;
            this.openDialog("是否返回？", 2);
        }

    }

    /**
     * Returns the first Npc in sprites with the id, or null. Later Npcs with the same id are never
     * found.
     */
    private static Npc findField(int id) {
        for (int idx = 0; idx < sprites.size(); idx++) {
            Npc field;
            if (sprites.elementAt(idx) instanceof Npc && (field = (Npc) sprites.elementAt(idx)).id == id) {
                return field;
            }
        }

        return null;
    }

    /**
     * For id 0 the value goes into the first party member's flags[0] as a byte, which keeps only
     * the low 8 bits, so 300 is stored as 44.
     */
    public final void setFieldParam(int id, int value) {
        if (id == 0) {
            stage.party[0].flags[0] = (byte) value;
            return;
        }
        if (id > 0) {
            findField(id);
        }

    }

    /**
     * Opens the story message box. A positive portraitId loads a Portrait, and the text is wrapped
     * at 156 pixels. hasChoice decides whether the box stays open after its last page.
     */
    public final void openTextPage(String text, int portraitId, int side, boolean hasChoice) {
        if (portraitId > 0) {
            this.messagePortrait = new Portrait((byte) portraitId);
        } else {
            this.messagePortrait = null;
        }

        this.messageSide = side;
        this.messageLines = GfxUtil.wrap(TextConfig.font, text, 156);
        this.textOffset = 0;
        this.messageY = GameState.messageBox.top;
        this.messageActive = true;
        this.messageHasChoice = hasChoice;
    }

    private final void paintMessage(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        GameState.messageBox.paint(graphics);

        if (this.messagePortrait != null) {
            // Portraits shorter than 110 pixels stand on top of the box. Taller ones are anchored
            // to the screen bottom, and the border strip drawn next covers them where the two
            // overlap.
            if (this.messagePortrait.height < 110) {
                this.messagePortrait.paint(graphics, 0, this.messageY - this.messagePortrait.height, this.messageSide);
            } else {
                this.messagePortrait.paint(graphics, 0, 208 - this.messagePortrait.height, this.messageSide);
            }
        }

        graphics.setClip(0, 0, 176, 208);

        // The border image is repeated across the 176-pixel width at messageY.
        for (int x = 0; x < 176; x += GameState.messageBorder.getWidth()) {
            graphics.drawImage(GameState.messageBorder, x, this.messageY, 0);
        }

        graphics.setColor(65460);
        graphics.setClip(0, 0, 176, 208);
        if (this.messageLines != null) {
            int first = this.textOffset;
            int line = 0;

            for (; first < this.textOffset + 2 && first < this.messageLines.length; ++line) {
                graphics.drawString(this.messageLines[this.textOffset + line], 10, this.messageY + 5 + line * TextConfig.lineHeight, 0);
                ++first;
            }
        }

    }

    /**
     * Each confirm press shows the next two lines. After the last page the message stays active
     * only when hasChoice is false. Because the lines are nulled, a message that stays active
     * paints only its box, and the next confirm closes it.
     */
    private final void updateMessage() {
        if (!KeyInput.isPressed(32768) && !KeyInput.isPressed(64)) {
            return;
        }
        KeyInput.clearKeys();
        if (this.messageLines == null) {
            this.closeMessage();
            return;
        }
        // For example, with 5 lines the offsets shown are 0, 2 and 4. At 4 the test 4 + 2 < 5
        // fails, so the next press ends the message.
        if (this.textOffset + 2 < this.messageLines.length) {
            this.textOffset += 2;
        } else {
            this.messageActive = !this.messageHasChoice;
            this.messageLines = null;
            this.messagePortrait = null;
            System.gc();
            GameState.script.blocking = false;
        }

    }

    /**
     * Hides the message box and clears the script's blocking flag. The lines and the portrait are
     * left as they are.
     */
    public final void closeMessage() {
        this.messageActive = false;
        GameState.script.blocking = false;
        System.gc();
    }

    /**
     * Starts a camera move at 4 pixels per tick. Mode 0 saves the current view as home and targets
     * tile (x, y), mode 1 targets the tile without saving, and mode 2 heads back to the saved
     * home. Other modes keep the previous target.
     */
    public final void moveCamera(int x, int y, int mode) {
        this.cameraMoving = true;
        this.cameraWait = -1;
        switch (mode) {
            case 0:
                this.cameraHomeX = world.viewX;
                this.cameraHomeY = world.viewY;
                this.cameraTargetX = x * world.tileSize;
                this.cameraTargetY = y * world.tileSize;
                break;
            case 1:
                this.cameraTargetX = x * world.tileSize;
                this.cameraTargetY = y * world.tileSize;
                break;
            case 2:
                this.cameraWait = -2;
                this.cameraTargetX = this.cameraHomeX;
                this.cameraTargetY = this.cameraHomeY;
                break;
            default:
                break;
        }

        // The target is kept at least 4 pixels from the left and top edges; for example, x = 0
        // becomes 4.
        if (this.cameraTargetX < 4) {
            this.cameraTargetX = 4;
        }

        if (this.cameraTargetY < 4) {
            this.cameraTargetY = 4;
        }

        // On maps wider than 176 pixels the target x is capped at pixelWidth - 180. On narrower
        // maps the current viewX is kept, so no horizontal move happens.
        if (world.pixelWidth > 176) {
            if (this.cameraTargetX > world.pixelWidth - 176 - 4) {
                this.cameraTargetX = world.pixelWidth - 176 - 4;
            }
        } else {
            this.cameraTargetX = world.viewX;
            this.cameraStepX = 0;
        }

        // The vertical cap uses the map's bottomInset instead of the screen height. Maps no taller
        // than 208 keep the current viewY.
        if (world.pixelHeight > 208) {
            if (this.cameraTargetY > world.pixelHeight - world.bottomInset - 4) {
                this.cameraTargetY = world.pixelHeight - world.bottomInset - 4;
            }
        } else {
            this.cameraTargetY = world.viewY;
            this.cameraStepY = 0;
        }

        // Each axis moves 4 pixels per tick toward its target, or not at all when it is already
        // there.
        if (this.cameraTargetX > world.viewX) {
            this.cameraStepX = 4;
        } else if (this.cameraTargetX < world.viewX) {
            this.cameraStepX = -4;
        } else {
            this.cameraStepX = 0;
        }

        if (this.cameraTargetY > world.viewY) {
            this.cameraStepY = 4;
        } else if (this.cameraTargetY < world.viewY) {
            this.cameraStepY = -4;
        } else {
            this.cameraStepY = 0;
        }

    }

    /**
     * Camera handler on screen 10; it runs ahead of messages and sprite updates. Each axis steps
     * until it reaches or passes its target. Because the steps are 4 pixels, the view can stop up
     * to 3 pixels beyond the target; for example, going from 0 toward 66 it stops at 68.
     */
    private void updateCamera() {
        if (this.cameraWait > 0) {
            --this.cameraWait;
            return;
        }
        // The wait has reached 0, so the move is over and the script may continue. This call still
        // runs the checks below, which only set cameraWait again.
        if (this.cameraWait == 0) {
            this.cameraWait = -1;
            this.cameraMoving = false;
            GameState.script.blocking = false;
        }
        int stepXDone = 0;
        int stepYDone = 0;
        if (this.cameraStepX > 0) {
            if (world.viewX < this.cameraTargetX) {
                world.viewX += this.cameraStepX;
            } else {
                stepXDone = 1;
            }
        } else if (this.cameraStepX < 0) {
            if (world.viewX > this.cameraTargetX) {
                world.viewX += this.cameraStepX;
            } else {
                stepXDone = 1;
            }
        } else {
            stepXDone = 1;
        }

        if (this.cameraStepY > 0) {
            if (world.viewY < this.cameraTargetY) {
                world.viewY += this.cameraStepY;
            } else {
                stepYDone = 1;
            }
        } else if (this.cameraStepY < 0) {
            if (world.viewY > this.cameraTargetY) {
                world.viewY += this.cameraStepY;
            } else {
                stepYDone = 1;
            }
        } else {
            stepYDone = 1;
        }

        // Both axes are done. A return home ends on the next tick, while other moves first hold
        // the view for 20 ticks. For instance, moving 64 pixels takes 16 ticks of movement, then
        // one tick to detect arrival, then the 20-tick pause.
        if (stepXDone != 0 && stepYDone != 0) {
            if (this.cameraWait == -2) {
                this.cameraWait = 0;
            } else {
                this.cameraWait = 20;
            }
        }

    }

    /**
     * Opens a full-screen panel on screen 14 that returns to returnScreen when it is done. Type 0
     * types out wrapped text, type 1 shows an animated sprite, and type 2 reveals vertical text
     * over a sprite. For types 1 and 2, effectId must parse as an integer.
     */
    public final void openPanel(String text, int returnScreen, int type, String effectId) {
        GameState.returnScreen = returnScreen;
        this.panelType = type;
        switch (this.panelType) {
            case 0:
                this.panelLines = GfxUtil.wrap(TextConfig.font, text, 146);
                int height;
                // Text that fits vertically is centered; for example, 5 lines of 16 pixels make 80
                // pixels and give a top of 64. Taller text starts at 0 and scrolls in updatePanel.
                if ((height = this.panelLines.length * TextConfig.lineHeight) <= 208) {
                    this.panelOffsetY = (208 - height) / 2;
                } else {
                    this.panelOffsetY = 0;
                }
                // For example, a charWidth of 12 gives 146 / 12 = 12 characters per line, so
                // panelScrollEnd is 12 times the number of lines.
                this.panelCharsPerLine = 146 / TextConfig.charWidth;
                this.panelScrollStart = 0;
                this.panelScrollEnd = this.panelCharsPerLine * this.panelLines.length;
                this.panelEffect = null;
                // Type 0 returns here, so the fade-in that types 1 and 2 start below is not set
                // up.
                return;
            case 1:
                this.panelLines = null;
                this.panelEffect = new Sprite(Integer.parseInt(effectId));
                break;
            case 2:
                // Wrapped at 240 pixels. Each line becomes one column of characters drawn
                // downward, and the columns are placed right to left, charWidth apart.
                this.panelLines = GfxUtil.wrap(TextConfig.font, text, 240);
                this.panelEffect = new Sprite(Integer.parseInt(effectId));
                int width;
                // width is the total width of all columns. When it fits, the columns are centered:
                // with charWidth 12 and 3 lines the width is 36, the first column's x is 176 - 70
                // - 12 = 94, the reveal clip starts at 106 and the reveal ends at 0.
                if ((width = this.panelLines.length * TextConfig.charWidth) <= 176) {
                    this.panelOffsetY = 176 - (176 - width) / 2 - TextConfig.charWidth;
                    this.panelScrollStart = this.panelOffsetY + TextConfig.charWidth;
                    this.panelScrollEnd = 0;
                } else {
                    // Too wide to fit: the first column sits at the right edge and the end is
                    // negative. For 20 columns of 12 pixels (width 240), the reveal starts at 176
                    // and runs down to -64.
                    this.panelOffsetY = 176 - TextConfig.charWidth;
                    this.panelScrollStart = 176;
                    this.panelScrollEnd = 176 - width;
                }
                break;
            default:
                return;
        }

        // Types 1 and 2 start fully covered by the fade bars and open up in updatePanel.
        this.panelFadeIn = true;
        this.panelFadeValue = 104;
        this.panelDone = false;
    }

    /**
     * Screen 14 painter. It clears the screen and then draws the panel that matches panelType.
     */
    private void paintPanel(Graphics graphics) {
        GfxUtil.clear(0, graphics);
        switch (this.panelType) {
            case 0:
                graphics.setClip(0, 0, 176, 208);
                int lineIndex = this.panelScrollStart / this.panelCharsPerLine;

                for (int idx = 0; idx < this.panelLines.length; ++idx) {
                    int clipW;
                    if (idx < lineIndex) {
                        clipW = 176;
                    } else if (idx == lineIndex) {
                        clipW = this.panelScrollStart % this.panelCharsPerLine * TextConfig.charWidth;
                    } else {
                        clipW = 0;
                    }

                    graphics.setClip(15, this.panelOffsetY + idx * TextConfig.lineHeight, clipW, TextConfig.lineHeight);
                    GfxUtil.drawOutlined(graphics, this.panelLines[idx], 15, this.panelOffsetY + idx * TextConfig.lineHeight, 0, 0, 16777215);
                }

                return;
            case 1:
                // The clip reaches 16 pixels above the screen top, which matches the -16 start of
                // the vertical text rows.
                graphics.setClip(0, -16, 176, 240);
                if (this.panelEffect != null) {
                    this.panelEffect.paint(graphics, 88, 104);
                }

                if (!this.panelDone) {
                    this.paintFadeBars(graphics);
                    return;
                }
                break;
            case 2:
                graphics.setClip(0, -16, 176, 240);
                if (this.panelEffect != null) {
                    this.panelEffect.paint(graphics, 88, 104);
                }

                // A panelScrollEnd of 0 or more means the columns fit. The clip runs from
                // panelScrollStart to the right edge, so lowering panelScrollStart reveals the
                // columns leftward.
                if (this.panelScrollEnd >= 0) {
                    graphics.setClip(this.panelScrollStart, 0, 176 - this.panelScrollStart, 208);

                    for (int col = 0; col < this.panelLines.length; ++col) {
                        for (int ch = 0; ch < this.panelLines[col].length(); ++ch) {
                            GfxUtil.drawOutlined(graphics, this.panelLines[col].substring(ch, ch + 1), this.panelOffsetY - col * TextConfig.charWidth, -16 + ch * TextConfig.lineHeight, 0, 0, 16777215);
                        }
                    }
                } else if (this.panelScrollStart >= 0) {
                    // Wide text, first phase: the same leftward reveal while panelScrollStart is
                    // still on screen.
                    graphics.setClip(this.panelScrollStart, 0, 176 - this.panelScrollStart, 208);

                    for (int col = 0; col < this.panelLines.length; ++col) {
                        for (int ch = 0; ch < this.panelLines[col].length(); ++ch) {
                            GfxUtil.drawOutlined(graphics, this.panelLines[col].substring(ch, ch + 1), this.panelOffsetY - col * TextConfig.charWidth, -16 + ch * TextConfig.lineHeight, 0, 0, 16777215);
                        }
                    }
                } else {
                    // Wide text, second phase: panelScrollStart is negative, so the clip covers
                    // the whole width and every column is drawn panelScrollStart pixels further
                    // left. The text slides left one pixel per tick until panelScrollEnd is
                    // reached.
                    graphics.setClip(this.panelScrollStart, 0, 176 - this.panelScrollStart, 208);

                    for (int col = 0; col < this.panelLines.length; ++col) {
                        for (int ch = 0; ch < this.panelLines[col].length(); ++ch) {
                            GfxUtil.drawOutlined(graphics, this.panelLines[col].substring(ch, ch + 1), this.panelOffsetY + this.panelScrollStart - col * TextConfig.charWidth, -16 + ch * TextConfig.lineHeight, 0, 0, 16777215);
                        }
                    }
                }

                if (!this.panelDone) {
                    this.paintFadeBars(graphics);
                }
            default:
        }
    }

    /**
     * Screen 14 handler. Type 0 reveals one character per tick and then waits for a key. Types 1
     * and 2 animate the sprite, play the fade-in, wait (type 1 for a key, type 2 for the reveal to
     * end), then fade out and return to returnScreen, releasing the sprite and clearing the
     * script's blocking flag.
     */
    private void updatePanel() {
        switch (this.panelType) {
            case 0:
                if (this.panelScrollStart < this.panelScrollEnd) {
                    ++this.panelScrollStart;
                    if (this.panelScrollStart / this.panelCharsPerLine * TextConfig.lineHeight + this.panelOffsetY > 208) {
                        this.panelOffsetY -= TextConfig.lineHeight;
                    }
                } else if (KeyInput.hasKeysDown()) {
                    KeyInput.clearKeys();
                    GameState.setScreen(GameState.returnScreen);
                    GameState.script.blocking = false;
                    this.panelEffect = null;
                    System.gc();
                }

                return;
            case 1:
                this.panelEffect.animate(-1);
                if (!this.panelDone) {
                    if (this.panelFadeIn) {
                        // Fade-in: the bars shrink by 13 per tick from 104, which takes eight
                        // steps. The tick that finds 0 marks the fade done and clears the keys
                        // before the panel starts waiting for one.
                        if (this.panelFadeValue <= 0) {
                            this.panelDone = true;
                            KeyInput.clearKeys();
                        } else {
                            this.panelFadeValue -= 13;
                        }
                    } else if (this.panelFadeValue >= 104) {
                        this.panelDone = true;
                        KeyInput.clearKeys();
                        GameState.setScreen(GameState.returnScreen);
                        GameState.script.blocking = false;
                        this.panelEffect.release();
                        this.panelEffect = null;
                        System.gc();
                    } else {
                        this.panelFadeValue += 13;
                    }
                } else if (KeyInput.hasKeysDown()) {
                    KeyInput.clearKeys();
                    this.panelFadeIn = false;
                    this.panelFadeValue = 0;
                    this.panelDone = false;
                }
                break;
            case 2:
                this.panelEffect.animate(-1);
                if (!this.panelDone) {
                    if (this.panelFadeIn) {
                        if (this.panelFadeValue <= 0) {
                            this.panelDone = true;
                            KeyInput.clearKeys();
                        } else {
                            this.panelFadeValue -= 13;
                        }
                    } else if (this.panelFadeValue >= 104) {
                        this.panelDone = true;
                        KeyInput.clearKeys();
                        GameState.setScreen(GameState.returnScreen);
                        GameState.script.blocking = false;
                        this.panelEffect.release();
                        this.panelEffect = null;
                        System.gc();
                    } else {
                        this.panelFadeValue += 13;
                    }
                } else if (this.panelScrollStart-- <= this.panelScrollEnd) {
                    this.panelFadeIn = false;
                    this.panelFadeValue = 0;
                    this.panelDone = false;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Starts a fade-in from fully covered. On screen 10, updatePanelExit plays it and paint draws
     * the bars.
     */
    private void resetPanelFade() {
        this.panelFadeIn = true;
        this.panelFadeValue = 104;
        this.panelDone = false;
    }

    /**
     * Starts a fade-out from fully open; exitMode decides what happens when it completes.
     */
    private void setPanelExitMode(int exitMode) {
        this.panelFadeIn = false;
        this.panelFadeValue = 0;
        this.panelDone = false;
        this.panelExitMode = exitMode;
    }

    /**
     * True when the map's hint has not yet been shown and GameState.warped is set, except when sub
     * is 8 or when id is 14 with sub 7. Because && binds tighter than ||, sub 8 gives false on
     * every map.
     */
    private static boolean canUseField(int id, int sub) {
        if (GameState.mapHintShown[id] == 0 && GameState.warped) {
            if (id == 14 && sub == 7 || sub == 8) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * True only when the player has no "土地" and fewer than three of each kind-0 id from 3 to 11.
     */
    private static boolean hasFreeSpace() {
        return stage.countItem("土地") < 1 &&
                stage.countOf(0, 3) < 3 &&
                stage.countOf(0, 4) < 3 &&
                stage.countOf(0, 5) < 3 &&
                stage.countOf(0, 6) < 3 &&
                stage.countOf(0, 7) < 3 &&
                stage.countOf(0, 8) < 3 &&
                stage.countOf(0, 9) < 3 &&
                stage.countOf(0, 10) < 3 &&
                stage.countOf(0, 11) < 3;
    }

    /**
     * Plays the screen-10 fade. When a fade-in ends on one of the listed maps, either the map hint
     * is marked as shown and hint7 is set, or, failing that, hint3 is set if hasFreeSpace holds;
     * KeyInput.listener is then notified. When a fade-out ends, panelExitMode 3 starts a map load.
     */
    private final void updatePanelExit() {
        if (panelFadeIn) {
            if (panelFadeValue <= 0) {
                panelDone = true;
                KeyInput.clearKeys();
                int worldId = world.id;
                int stageLevel = stage.stats[1];
                if (worldId == 7 || worldId == 8 || worldId == 11 || worldId == 13 || worldId == 14 || worldId == 15 || worldId == 16 || worldId == 17 || worldId == 29) {
                    if (canUseField(worldId, stageLevel)) {
                        GameState.mapHintShown[worldId] = 1;
                        GameState.hint7 = true;
                    } else if (hasFreeSpace()) {
                        GameState.hint3 = true;
                    }
                }

                if (KeyInput.listener != null) {
                    KeyInput.listener.notifyDone();
                }
            } else {
                panelFadeValue -= 13;
            }
        } else if (panelFadeValue >= 104) {
            panelDone = true;
            KeyInput.clearKeys();
        } else {
            panelFadeValue += 13;
        }

        // Runs only on the tick the fade-out completes, because updateFrame stops calling this
        // method once panelDone is set.
        if (panelDone && !panelFadeIn) {
            if (panelExitMode == 2) {
                return;
            }
            if (panelExitMode == 3) {
                // Sets loadMode -1, switches to screen 12 and starts a TransitionThread. These are
                // the same steps a confirmed save load takes in updateDialog, but with loadMode 1
                // there.
                GameState.loadMode = -1;
                GameState.setScreen(12);
                new TransitionThread(0).start();
            }
        }

    }

    /**
     * Draws two bars of panelFadeValue height, one from the top and one from the bottom. At 104
     * each covers half of the 208-pixel height, so the screen is covered; at 52 a 104-pixel band
     * in the middle stays visible.
     */
    private void paintFadeBars(Graphics graphics) {
        graphics.setGrayScale(0);
        graphics.setClip(0, 0, 176, 208);
        graphics.fillRect(0, 0, 176, this.panelFadeValue);
        graphics.fillRect(0, 208 - this.panelFadeValue, 176, this.panelFadeValue);
    }

    /**
     * Opens a timed title card on screen 15: the text is wrapped at 146 pixels, centered
     * vertically, and dismissed after three seconds by updatePanelTimeout.
     */
    public final void openTitle(String text, int returnScreen) {
        GameState.returnScreen = returnScreen;
        this.panelLines = GfxUtil.wrap(TextConfig.font, text, 146);
        // The shift applies to the whole difference, so 3 lines of 16 pixels give (208 - 48) / 2 =
        // 80.
        this.panelScrollStart = 208 - this.panelLines.length * TextConfig.lineHeight >> 1;
        this.panelStartTime = System.currentTimeMillis();
    }

    private void paintTitle(Graphics graphics) {
        GfxUtil.clear(0, graphics);
        graphics.setColor(16777215);

        for (int idx = 0; idx < this.panelLines.length; ++idx) {
            // Lines are centered on x 88, the middle of the 176-pixel width.
            graphics.drawString(this.panelLines[idx], 88, this.panelScrollStart + idx * TextConfig.lineHeight, 65);
        }

    }

    /**
     * Ignores input. Only more than 3000 ms of elapsed time ends the card, which then returns to
     * returnScreen and lets the script continue.
     */
    private void updatePanelTimeout() {
        if (System.currentTimeMillis() - this.panelStartTime > 3000L) {
            GameState.script.blocking = false;
            this.panelLines = null;
            GameState.setScreen(GameState.returnScreen);
        }

    }

    /**
     * Stores the warp destination in warpTarget as map id, view origin in pixels, player tile and
     * facing. The view origin comes in tiles and is multiplied by the current map's tileSize, so
     * world must still be loaded. The fade-out started by setPanelExitMode(3) later starts
     * TransitionThread once the fade finishes.
     */
    public final synchronized void startTransition(int mapId, int viewX, int viewY, int tileX, int tileY, int facing) {
        warpTarget = new int[]{mapId, viewX * world.tileSize, viewY * world.tileSize, tileX, tileY, facing};
        KeyInput.reset();
        this.setPanelExitMode(3);
        GameState.warped = true;
    }

    /**
     * Each known chapterId maps to a fixed warp. The warp consumes one of item (0, 2) and closes
     * the bag and the menu panel. An unknown chapter shows a dialog and consumes nothing.
     */
    public final synchronized void startChapter() {
        switch (chapterId) {
            case 1:
                this.startTransition(1, 2, 25, 6, 33, 0);
                break;
            case 2:
                this.startTransition(2, 19, 22, 23, 30, 2);
                break;
            case 3:
                this.startTransition(3, 0, 0, 4, 2, 1);
                break;
            case 4:
                this.startTransition(4, 4, 10, 8, 18, 0);
                break;
            case 5:
                this.startTransition(5, 24, 3, 28, 11, 2);
                break;
            case 6:
                this.startTransition(6, 32, 35, 36, 43, 0);
                break;
            default:
                this.openDialog("尚未记录任何城镇", 1);
                return;
        }

        // Reached only for the known chapters. The fade-out is already under way, and
        // closeMenuPanel's switch to screen 10 lets updatePanelExit play it.
        stage.removeItem(0, 2, 1);
        this.closeInventory();
        this.closeMenuPanel();
    }

    /**
     * Overwrites warpTarget with the current map, view origin and player tile and facing. Any
     * pending warp target stored there is lost.
     */
    public static void saveProgress() {
        // world.viewX and viewY are already in pixels here, which matches what startTransition
        // stores after multiplying by tileSize.
        warpTarget = new int[]{world.id, world.viewX, world.viewY, stage.tileX(), stage.tileY(), stage.direction};
    }

    /**
     * Opens a choice list at the bottom of the screen. For example, one prompt line and three
     * options with 16-pixel lines give a box of 4 * 16 + 15 = 79 pixels at y 129.
     */
    public final void openOptionMenu(String prompt, String options) {
        this.promptLines = GfxUtil.wrap(TextConfig.font, prompt, 136);
        this.optionLines = GfxUtil.wrap(TextConfig.font, options, 136);
        this.optionBoxHeight = (this.optionLines.length + this.promptLines.length) * TextConfig.lineHeight + 15;
        this.optionBoxY = 208 - this.optionBoxHeight;
        this.optionActive = true;
        this.menuCursor = 0;
    }

    /**
     * The prompt lines come first. The option rows follow below them, and the row at menuCursor is
     * drawn in the highlight color.
     */
    private void paintOptionMenu(Graphics graphics) {
        GfxUtil.drawFrame(graphics, 0, this.optionBoxY, 176, this.optionBoxHeight, 0);
        graphics.setColor(255, 255, 255);

        int idx;
        for (idx = 0; idx < this.promptLines.length; ++idx) {
            graphics.drawString(this.promptLines[idx], 20, this.optionBoxY + 8 + idx * TextConfig.lineHeight, 0);
        }

        for (idx = 0; idx < this.optionLines.length; ++idx) {
            if (idx != this.menuCursor) {
                graphics.setColor(255, 255, 255);
            } else {
                graphics.setColor(16771590);
            }

            graphics.drawString(this.optionLines[idx], 20, this.optionBoxY + 8 + (idx + this.promptLines.length) * TextConfig.lineHeight, 0);
        }

    }

    /**
     * Two key-code pairs move the cursor with wrap-around, and a confirm code stores the 1-based
     * choice and closes the list. There is no cancel, so the list stays until a choice is made.
     */
    private void updateOptionList() {
        if (KeyInput.isPressed(2048) || KeyInput.isPressed(8)) {
            --this.menuCursor;
            if (this.menuCursor < 0) {
                this.menuCursor = this.optionLines.length - 1;
            }
        } else if (KeyInput.isPressed(4096) || KeyInput.isPressed(512)) {
            ++this.menuCursor;
            if (this.menuCursor >= this.optionLines.length) {
                this.menuCursor = 0;
            }
        } else if (KeyInput.isPressed(32768) || KeyInput.isPressed(64) || KeyInput.isPressed(262144)) {
            // The answer is left in script variable 9 as cursor + 1, so choosing the third option
            // stores 3.
            GameState.script.vars[9] = this.menuCursor + 1;
            this.optionActive = false;
            GameState.script.blocking = false;
            this.promptLines = null;
            this.optionLines = null;
        }
    }

    /**
     * Starts the light shake. paintWorld offsets the map by TextConfig.shakeOffsets for ticks 7
     * down to 0, so that table needs at least eight entries. Sprite updates pause while the shake
     * lasts.
     */
    public final void startShake() {
        this.shakeTicks = 7;
        this.shaking = true;
    }

    /**
     * Rebuilds sprites on every map tick: the depth-sorted Actors come first in ascending y, then
     * the others in their old order, and each effect's layer is set from the sorted list. The work
     * runs under the lock on sprites.
     */
    public final void sortFieldsByY() {
        synchronized (sprites) {
            if ((this.fieldCount = sprites.size()) == 0) {
                return;
            }

            for (int idx = 0; idx < this.fieldCount; ++idx) {
                Actor field;
                // depthSorted decides which list an element joins, and the cast requires every
                // element to be an Actor.
                if ((field = (Actor) sprites.elementAt(idx)).depthSorted) {
                    this.fieldVisible.addElement(field);
                } else {
                    this.fieldHidden.addElement(field);
                }
            }

            this.fieldCount = this.fieldVisible.size();
            this.sortedFields = new Entity[this.fieldCount];
            this.fieldVisible.copyInto(this.sortedFields);

            int idx;
            // An exchange sort with O(n²) comparisons. It is not stable, so sprites with equal y
            // can change their relative order.
            for (idx = 0; idx < this.sortedFields.length - 1; ++idx) {
                for (int idx2 = idx + 1; idx2 < this.sortedFields.length; ++idx2) {
                    if (this.sortedFields[idx].y > this.sortedFields[idx2].y) {
                        Entity tmp = this.sortedFields[idx];
                        this.sortedFields[idx] = this.sortedFields[idx2];
                        this.sortedFields[idx2] = tmp;
                    }
                }
            }

            // The list is emptied and refilled in place, so any code holding the sprites Vector
            // sees the new order.
            sprites.removeAllElements();

            // Layer numbers start at 1 for the first sorted sprite.
            for (idx = 0; idx < this.sortedFields.length; ++idx) {
                assignLayer(idx + 1, this.sortedFields[idx].y);
                sprites.addElement(this.sortedFields[idx]);
            }

            for (idx = 0; idx < this.fieldHidden.size(); ++idx) {
                sprites.addElement(this.fieldHidden.elementAt(idx));
            }

            this.fieldVisible.removeAllElements();
            this.fieldHidden.removeAllElements();
            this.sortedFields = null;
        }
    }

    /**
     * Called with increasing y, so an effect's final layer is the count of sorted sprites whose y
     * is below its baseY. For example, sprites at y 10, 30 and 50 with baseY 40 give layer 2, so
     * the effect is drawn after the first two sprites and before the third. An effect whose baseY
     * is at or below the first sprite's y gets layer 0, and with no sorted sprites the layers keep
     * their old values.
     */
    private static void assignLayer(int layer, int y) {
        for (int idx = 0; idx < effects.size(); ++idx) {
            Decoration effect;
            if ((effect = (Decoration) effects.elementAt(idx)).baseY > y) {
                effect.layer = layer;
            } else if (layer == 1) {
                effect.layer = layer - 1;
            }
        }

    }

    /**
     * Draws the effects of one layer. During a KeyInput flash nothing is drawn.
     */
    private static void paintLayer(Graphics graphics, int layer) {
        if (KeyInput.flashing) {
            return;
        }

        for (int idx = 0; idx < effects.size(); ++idx) {
            Decoration effect;
            if ((effect = (Decoration) effects.elementAt(idx)).layer == layer) {
                effect.paint(graphics);
            }
        }

    }

    /**
     * Waits for the current canvas animation to finish. It then rewinds the animation, returns the
     * player from state 4 and mode-0 Npcs from state 7 to their base state, and lets the script
     * continue.
     */
    private void updateTransitionIn() {
        if (!this.transitionIn) {
            return;
        }
        GameState.canvas.animations[GameState.canvas.animationIndex].animate(1);
        if (GameState.canvas.animations[GameState.canvas.animationIndex].isFinished()) {
            GameState.canvas.animations[GameState.canvas.animationIndex].frame = 0;
            if (stage.state == 4) {
                stage.state = stage.baseState;
            }

            for (int idx = 0; idx < sprites.size(); ++idx) {
                Npc field;
                if (sprites.elementAt(idx) instanceof Npc && (field = (Npc) sprites.elementAt(idx)).mode == 0 && field.state == 7) {
                    field.state = field.baseState;
                }
            }

            this.transitionIn = false;
            GameState.script.blocking = false;
        }

    }

    /**
     * Holds the script until no mode-0 Npc is in state 1. It checks once per tick and ends on the
     * first tick where none is.
     */
    private void updateTransitionOut() {
        if (!this.transitionOut) {
            return;
        }
        int allDone = 1;

        for (int idx = 0; idx < sprites.size(); ++idx) {
            if (sprites.elementAt(idx) instanceof Npc) {
                Npc field = (Npc) sprites.elementAt(idx);
                if (field.mode == 0 && field.state == 1) {
                    allDone = 0;
                    break;
                }
            }
        }

        if (allDone != 0) {
            this.transitionOut = false;
            GameState.script.blocking = false;
        }

    }

    /**
     * Runs once per normal map tick, before the sprites update.
     */
    private void updateTick() {
        this.updateTransitionOut();
        this.updateTransitionIn();
        // A one-time story check: at stats[1] 30 with at least one "金钗", the script "H30" runs and
        // stats[1] becomes 31, so the check does not fire again.
        if (stage.stats[1] == 30 && stage.countItem("金钗") > 0) {
            GameState.script.run("H30");
            stage.stats[1] = 31;
        }

        // A quest change opens the current quest text with portrait 1, side 0 and hasChoice true,
        // so the box closes after its last page.
        if (GameState.questChanged) {
            GameState.questChanged = false;
            openTextPage(Quest.currentText(), 1, 0, true);
        }
    }

    public static void clearPending() {
        pendingEffects.removeAllElements();
    }

    /**
     * The save itself starts on the next screen-10 or screen-35 update, in updateSave.
     */
    public final void openSaveDialog() {
        this.saveDialogOpen = true;
    }

    /**
     * The first call starts the blocking save in startSave. On the call after a successful save,
     * the second check finds saveBusy set, closes the box and resets all the flags. A failed save
     * has already closed the box inside startSave.
     */
    private void updateSave() {
        if (this.saveBusy && this.saveTicks++ > 20) {
            this.saveTicks = 0;
            this.saveDone = false;
            this.saveBusy = false;
            this.saveDialogOpen = false;
        }
        if (this.saveBusy) {
            this.saveDialogOpen = false;
            this.saveDone = false;
            this.saveBusy = false;
            this.saveTicks = 0;
            return;
        }
        if (!this.saveDone) {
            this.startSave(1);
        }
    }

    /**
     * A 100 by 40 box centered in the 176 by 208 area. It shows the in-progress text, or the
     * success text once saveBusy is set.
     */
    private void paintSaveDialog(Graphics graphics) {
        graphics.setClip(38, 84, 100, 40);
        graphics.setColor(0);
        graphics.fillRect(38, 84, 100, 40);
        graphics.setColor(16777215);
        graphics.drawRect(38, 84, 99, 39);
        if (this.saveBusy) {
            graphics.drawString("保存成功", 88, 109, 65);
            return;
        }
        graphics.drawString("正在保存", 88, 109, 65);
    }

    /**
     * Screen 11 handler. It clears the save flags on the 22nd call after a successful save,
     * because the counter is compared before it is incremented.
     */
    private void updateSaveWait() {
        if (this.saveBusy && this.saveTicks++ > 20) {
            this.saveTicks = 0;
            this.saveDone = false;
            this.saveBusy = false;
        }
        if (this.saveBusy) return;
    }

    /**
     * Forces a repaint before writing so that "正在保存" is on screen during the blocking save. The
     * player, map and quest data are written in that order. An exception closes the box without
     * showing success.
     */
    private void startSave(int slot) {
        this.saveDone = true;
        GameState.canvas.repaint();
        GameState.canvas.serviceRepaints();
        try {
            stage.save(slot);
            world.save(slot);

            Quest.save(slot);
            this.saveBusy = true;
        } catch (Exception e) {
            this.saveBusy = false;
            this.saveDone = false;
            this.saveDialogOpen = false;
            e.printStackTrace();
        }

    }

    /**
     * Sets the height of the bars that paintWorld draws at the top and bottom. An offset of 0
     * removes them; any other offset leaves that many pixels between them, so 160 gives two
     * 24-pixel bars.
     */
    public static void setLetterbox(int offset) {
        if (offset == 0) {
            KeyInput.letterbox = 0;
            return;
        }
        KeyInput.letterbox = (208 - offset) / 2;
    }

    /**
     * Shows an animated sprite over the current screen at (x, y), shifted down by the letterbox
     * height.
     */
    public final void showBanner(int mode, int arg, int id, int x, int y) {
        this.banner = new Sprite(id);
        this.bannerMode = mode;
        this.bannerArg = arg;
        this.bannerActive = true;
        this.bannerX = x;
        this.bannerY = y;
    }

    private final void paintBanner(Graphics graphics) {
        if (this.bannerMode == 0) {
            GfxUtil.clear(0, graphics);
        }

        this.banner.paint(graphics, this.bannerX, this.bannerY + KeyInput.letterbox);
    }

    /**
     * Advances the banner by bannerArg. With -1 it ends on any key; otherwise it ends when the
     * animation finishes. Ending releases the sprite, stops the KeyInput flash and lets the script
     * continue.
     */
    private final void updateBanner() {
        this.banner.animate(this.bannerArg);
        if (this.bannerArg == -1 && KeyInput.hasKeysDown() || this.bannerArg != -1 && this.banner.isFinished()) {
            this.banner.release();
            this.banner = null;
            KeyInput.flashing = false;
            this.bannerActive = false;
            GameState.script.blocking = false;
        }

    }

    /**
     * Frees the Npc's collision cells and gives it a command string with state 1; the cells are
     * not marked again here.
     */
    public final void setFieldText(int id, String text) {
        Npc field;
        if ((field = findField(id)) != null) {
            markTiles(false, field);
            field.command = text;
            field.state = 1;
        }

    }

    /**
     * Advances one tick. The dialog comes first, then the option list, then any pending hint
     * popup; only when none of these applies do the banner and the current screen's handler run.
     */
    public final void updateFrame() {
        if (this.dialogActive) {
            this.updateDialog();
        } else if (this.optionActive) {
            this.updateOptionList();
        } else if (GameState.hintInSkillScreen) {
            GameState.popup.open(4, 37);
        } else if (GameState.hint4) {
            GameState.popup.open(4, GameState.screen);
        } else if (GameState.hint7) {
            GameState.popup.open(7, GameState.screen);
        } else if (GameState.hint9 && !this.messageActive) {
            GameState.popup.open(9, GameState.screen);
        } else if (GameState.hint10 && !this.messageActive) {
            GameState.popup.open(10, GameState.screen);
        } else if (GameState.hint5) {
            GameState.popup.open(5, GameState.screen);
        } else if (GameState.hint11) {
            GameState.popup.open(11, 10);
        } else if (GameState.hint12) {
            GameState.popup.open(12, 10);
        } else {
            // The banner advances alongside the screen handler, not instead of it.
            if (this.bannerActive) {
                this.updateBanner();
            }

            switch (GameState.screen) {
                case 10:
                    // During a fade only the fade and the depth sort run; sprites, the script and
                    // the effects wait.
                    if (!this.panelDone) {
                        this.updatePanelExit();
                        this.sortFieldsByY();
                        return;
                    }
                    // Exactly one of save, camera, message, normal tick or shake countdown runs
                    // per tick, in that order of priority.
                    if (this.saveDialogOpen) {
                        this.updateSave();
                    } else if (this.cameraMoving) {
                        this.updateCamera();
                    } else if (this.messageActive) {
                        this.updateMessage();
                    } else if (!this.shaking) {
                        this.updateTick();
                        this.hintShown = false;
                        // Normal tick: every sprite updates in its sorted order.
                        for (entityIndex = 0; entityIndex < sprites.size(); ++entityIndex) {
                            Entity sprite;
                            (sprite = (Entity) sprites.elementAt(entityIndex)).update();
                        }
                    } else {
                        // Light shake countdown from 7. Once it goes below 0 the shake ends and
                        // the script may continue.
                        --this.shakeTicks;
                        if (this.shakeTicks < 0) {
                            this.shakeTicks = 0;
                            this.shaking = false;
                            GameState.script.blocking = false;
                        }
                    }

                    // Effects animate whichever branch ran above. During a heavy shake the script
                    // is held while shakeStrength counts down.
                    tickEffects();
                    if (this.shakeActive) {
                        --this.shakeStrength;
                        if (this.shakeStrength < 0) {
                            this.shakeStrength = 0;
                            this.shakeActive = false;
                            GameState.script.blocking = false;
                        }
                    } else {
                        GameState.script.update();
                    }

                    // After five seconds the map name is hidden, and -1 marks it as hidden.
                    if (this.hintStartTime != -1L && System.currentTimeMillis() - this.hintStartTime >= 5000L) {
                        this.hintStartTime = -1L;
                    }

                    // The sort runs after all updates, so paint sees the positions from this tick.
                    this.sortFieldsByY();
                    if (world.id == 26) {
                        this.updateSnow();
                    }

                    // When hints are enabled, the guide setting picks popup 2 when stats[1] is
                    // above 21 and popup 0 otherwise. Without the guide, the first set flag of
                    // hint0, hint2, hint8 and hint3 picks the popup.
                    if (GameState.hintsEnabled) {
                        if (GameState.config.guideOn) {
                            if (stage.stats[1] > 21) {
                                GameState.popup.open(2, GameState.screen);
                            } else {
                                GameState.popup.open(0, GameState.screen);
                            }
                        } else if (GameState.hint0) {
                            GameState.popup.open(0, GameState.screen);
                        } else if (GameState.hint2) {
                            GameState.popup.open(2, GameState.screen);
                        } else if (GameState.hint8) {
                            GameState.popup.open(8, GameState.screen);
                        } else if (GameState.hint3) {
                            GameState.popup.open(3, GameState.screen);
                        }
                    }
                    break;
                case 11:
                    this.updateSaveWait();
                    break;
                case 12:
                    this.updateInitScreen();
                    break;
                case 13:
                    this.updatePartyPanel();
                    break;
                case 14:
                    this.updatePanel();
                    break;
                case 15:
                    this.updatePanelTimeout();
                    break;
                case 16:
                    this.updateInventory();
                    break;
                case 18:
                    this.updateBuyList();
                    break;
                case 19:
                    this.updateBuyList();
                    break;
                case 20:
                case 22:
                case 23:
                case 24:
                    break;
                case 27:
                    this.updateMenuPanel();
                    break;
                case 30:
                    GameState.popup.update();
                    break;
                case 31:
                    // Screen 31 goes straight back to screen 3 with load mode 0, reset keys and
                    // dropped map references, the same steps as a yes to the return question.
                    GameState.loadMode = 0;
                    KeyInput.reset();
                    clearCachedRefs();
                    GameState.setScreen(3);
                    break;
                case 33:
                    break;
                case 34:
                    this.updateAcupointMenu();
                    break;
                case 35:
                    if (this.saveDialogOpen) {
                        this.updateSave();
                    } else {
                        this.updateLoadMenu();
                    }
                    break;
                case 37:
                    this.updateSkillPanel();
                    break;
                case 38:
                    this.updateShopMenu();
                    break;
                case 39:
                    break;
                default:
                    break;
            }
        }
    }

    private static void paintScreen(Graphics graphics) {
        GameState.popup.paintFullScreen(graphics);
    }

    /**
     * Draws the screen for GameState.screen, then the dialog, the option list and the banner on
     * top in that order, whatever the screen is.
     */
    public final void paint(Graphics graphics) {
        switch (GameState.screen) {
            case 10:
                this.paintWorld(graphics);
                if (!this.panelDone) {
                    this.paintFadeBars(graphics);
                } else {
                    // On the map screen with no fade running, this draws the map name for the
                    // listed ids during its five seconds, the chest hint when hintShown is set,
                    // and then the message and save boxes.
                    if (this.hintStartTime != -1L) {
                        graphics.setClip(0, 0, 176, 208);
                        switch (world.id) {
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 18:
                            case 19:
                            case 20:
                            case 29:
                                GfxUtil.drawOutlined(graphics, world.name, 88, 104, 65, 0, 16777215);
                                break;
                            default:
                                break;
                        }
                    }

                    if (this.hintShown) {
                        graphics.setClip(0, 0, 176, 208);
                        GfxUtil.drawOutlined(graphics, "按5键开启宝箱", 88, 208 - TextConfig.lineHeight, 65, 0, 16777215);
                    }

                    if (this.messageActive) {
                        this.paintMessage(graphics);
                    }

                    if (this.saveDialogOpen) {
                        this.paintSaveDialog(graphics);
                    }
                }
                break;
            case 13:
                this.paintPartyPanel(graphics);
                break;
            case 14:
                this.paintPanel(graphics);
                break;
            case 15:
                this.paintTitle(graphics);
                break;
            case 16:
                this.paintInventory(graphics);
                break;
            case 18:
                this.paintBuyScreen(graphics);
                break;
            case 19:
                this.paintBuyScreen(graphics);
                break;
            case 27:
                this.paintMenuPanel(graphics);
                break;
            case 30:
                GameState.popup.paint(graphics);
                break;
            case 34:
                this.paintAcupointMenu(graphics);
                break;
            case 35:
                this.paintMenuPanel(graphics);
                if (this.saveDialogOpen) {
                    this.paintSaveDialog(graphics);
                }
                break;
            case 37:
                this.paintSkillPanel(graphics);
                break;
            case 38:
                this.paintShopMenu(graphics);
                break;
            case 39:
                paintScreen(graphics);
                break;
            default:
                break;
        }

        if (this.dialogActive) {
            this.paintDialog(graphics);
        }

        if (this.optionActive) {
            this.paintOptionMenu(graphics);
        }

        if (this.bannerActive) {
            this.paintBanner(graphics);
        }

    }

    /**
     * drawModes 1 to 3 replace the map with a blank screen, an image, or the player among falling
     * lines. The default draws the map only when script variable 11 is 0, and otherwise draws
     * nothing at all.
     */
    public final void paintWorld(Graphics graphics) {
        switch (this.drawMode) {
            case 1:
                GfxUtil.clear(0, graphics);
                return;
            case 2:
                GfxUtil.clear(0, graphics);
                graphics.drawImage(this.backgroundImage, 0, 0, 0);
                return;
            case 3:
                GfxUtil.clear(0, graphics);
                graphics.setColor(16777215);
                // Each paint moves the drops 20 pixels. Past 208 they restart at 0 with new x
                // positions between 5 and 171.
                if (this.rainY > 208) {
                    this.rainY = 0;
                    this.rainX1 = GfxUtil.random(5, 171);
                    this.rainX2 = GfxUtil.random(5, 171);
                    this.rainX3 = GfxUtil.random(5, 171);
                    this.rainX4 = GfxUtil.random(5, 171);
                    this.rainX5 = GfxUtil.random(5, 171);
                    this.rainX6 = GfxUtil.random(5, 171);
                } else {
                    this.rainY += 20;
                }

                // Lines are drawn from 208 minus multiples of rainY, so the six drops move up from
                // the bottom edge at different rates.
                graphics.drawLine(this.rainX1, 208 - this.rainY, this.rainX1, 208 - this.rainY * 2);
                graphics.drawLine(this.rainX2, 208 - this.rainY * 2, this.rainX2, 208 - this.rainY * 3);
                graphics.drawLine(this.rainX3, 208 - this.rainY * 2, this.rainX3, 208 - this.rainY * 4);
                graphics.drawLine(this.rainX4, 208 - this.rainY - 15, this.rainX4, 208 - this.rainY * 2);
                graphics.drawLine(this.rainX5, 208 - this.rainY * 2 - 8, this.rainX5, 208 - this.rainY * 3);
                graphics.drawLine(this.rainX6, 208 - this.rainY * 2 - 10, this.rainX6, 208 - this.rainY * 4);
                stage.update();
                stage.paint(graphics);
                return;
            default:
                if (GameState.script.vars[11] == 0) {
                    if (this.shaking) {
                        // The shake offset is applied to both axes. It is undone below before the
                        // rain, snow and letterbox, which stay still.
                        graphics.translate(TextConfig.shakeOffsets[this.shakeTicks], TextConfig.shakeOffsets[this.shakeTicks]);
                    }

                    // During a KeyInput flash the background alternates between two clear colors
                    // every two frames.
                    if (KeyInput.flashing) {
                        if (GameState.frameCount % 4L > 1L) {
                            GfxUtil.clear(16777215, graphics);
                        } else {
                            GfxUtil.clear(16711680, graphics);
                        }
                    }

                    world.paint(graphics);

                    int idx;
                    Entity overlay;
                    for (idx = 0; idx < overlays.size(); ++idx) {
                        overlay = (Entity) overlays.elementAt(idx);
                        overlay.paint(graphics);
                    }

                    // Before sorted sprite n, the effects of layer n are drawn, so each effect
                    // lands between the sprites around its baseY; the unsorted sprites at the end
                    // get no layers.
                    for (entityIndex = 0; entityIndex < sprites.size(); ++entityIndex) {
                        Entity sprite = (Entity) sprites.elementAt(entityIndex);
                        if (entityIndex < this.fieldCount) {
                            paintLayer(graphics, entityIndex);
                        }

                        sprite.paint(graphics);
                    }

                    // Effects whose layer equals fieldCount are drawn after all sprites.
                    paintLayer(graphics, this.fieldCount);
                    // A player in state 7 is drawn a second time, over everything drawn on the map
                    // so far.
                    if (stage.state == 7) {
                        stage.paint(graphics);
                    }

                    for (idx = 0; idx < pendingEffects.size(); ++idx) {
                        pendingEffects.elementAt(idx);
                    }

                    for (idx = 0; idx < labels.size(); ++idx) {
                        Decoration label;
                        (label = (Decoration) labels.elementAt(idx)).paint(graphics);
                    }

                    if (this.shaking) {
                        graphics.translate(-TextConfig.shakeOffsets[this.shakeTicks], -TextConfig.shakeOffsets[this.shakeTicks]);
                    }

                    if (this.raining) {
                        paintRainLines(graphics);
                    }

                    if (world.id == 26) {
                        this.paintSnow(graphics);
                    }

                    // The letterbox bars are filled last, so they cover everything drawn below
                    // them.
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, KeyInput.letterbox);
                    graphics.fillRect(0, 208 - KeyInput.letterbox, 176, KeyInput.letterbox);
                }
        }
    }

    /**
     * Ten random slanted streaks, rolled again on every paint.
     */
    private static void paintRainLines(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(16777215);

        for (int idx = 0; idx < 10; ++idx) {
            int x = GfxUtil.random(5, 176);
            int y = GfxUtil.random(0, 198);
            graphics.drawLine(x, y, x - 5, y + 10);
        }

    }

    /**
     * Builds menuPanel as panel type 8 and puts the cursor at 0. Off the map screen it also sorts
     * the sprites once, so the map painted behind the menu is in order.
     */
    public final void openMenuOverlay() {
        this.menuPanel = new UiPanel((byte) 8);
        this.menuCursor = 0;
        if (GameState.screen != 10) {
            this.sortFieldsByY();
        }
    }

    /**
     * Screen 35 menu with seven entries. Several key codes step the cursor with wrap-around, the
     * confirm codes act on the selected entry, and 524288 closes the menu. Entry 1 starts a save,
     * entry 2 asks before loading, and entry 6 warns and then asks about returning.
     */
    private void updateLoadMenu() {
        if (KeyInput.isPressed(4096) || KeyInput.isPressed(16384) || KeyInput.isPressed(128) || KeyInput.isPressed(512)) {
            ++this.menuCursor;
            if (this.menuCursor == 7) {
                this.menuCursor = 0;
            }
        } else if (KeyInput.isPressed(2048) || KeyInput.isPressed(8192) || KeyInput.isPressed(8) || KeyInput.isPressed(32)) {
            --this.menuCursor;
            if (this.menuCursor < 0) {
                this.menuCursor = 6;
            }
        } else if (KeyInput.isPressed(32768) || KeyInput.isPressed(64) || KeyInput.isPressed(262144)) {
            switch (this.menuCursor) {
                case 0:
                    this.closeMenuPanel();
                    return;
                case 1:
                    this.openSaveDialog();
                    break;
                case 2:
                    // confirmPending makes a yes in this dialog start the load in updateDialog.
                    this.openDialog("确定读取进度？", 2);
                    this.confirmPending = true;
                    return;
                case 3:
                    GameState.setScreen(5);
                    return;
                case 4:
                    GameState.setScreen(6);
                    return;
                case 5:
                    GameState.npcViewMode = 0;
                    GameState.npcIndex = 0;
                    GameState.setScreen(36);
                    return;
                case 6:
                    // confirmState 1 makes closeDialog follow this warning with the return
                    // question.
                    this.openDialog("该操作会失去尚未保存的进度", 1);
                    this.confirmState = 1;
                    return;
                default:
                    break;
            }
        } else if (KeyInput.isPressed(524288)) {
            this.closeMenuPanel();
            return;
        }
        this.menuPanel.update();
    }

    /**
     * Builds the party panel, loads the number font and shows the first member.
     */
    public final void openPartyPanel() {
        this.partyPanel = new UiPanel((byte) 12);
        this.selectedHero = 0;
        this.fontImage = GfxUtil.loadImage("/fight/ui_font.png");
        this.loadPartyMember(this.selectedHero);
    }

    /**
     * Reloads the face strip and fetches the member's skill ids. The face image holds every member
     * side by side.
     */
    private void loadPartyMember(int hero) {
        this.skillIds = null;
        this.faceImage = null;
        this.faceImage = GfxUtil.loadImage("/fight/face.png");
        this.skillIds = stage.party[hero].skills();
    }

    // 在已入队的成员间循环切换，无人入队时返回 -1
    private static int nextHero(int current, boolean forward) {
        int idx = current;
        int looped = 0;
        while (looped == 0) {
            if (forward) {
                idx++;
                if (idx > stage.party.length - 1) {
                    idx = 0;
                }
            } else if (--idx < 0) {
                idx = stage.party.length - 1;
            }
            if (stage.party[idx].joined) {
                break;
            }
            // The joined test runs before this lap test, so when only the current member has
            // joined, the current index is returned; -1 comes back only when no member has joined.
            if (idx == current) {
                looped = 1;
            }
        }
        if (looped != 0) {
            return -1;
        }
        return idx;
    }

    /**
     * Screen 13 handler. With more than one member, two key pairs step to the next or previous
     * joined member and reset the skill cursor. Other pairs move the skill cursor with
     * wrap-around, confirm opens the acupoint screen for an unlearned skill, and 524288 closes the
     * panel.
     */
    private void updatePartyPanel() {
        if (stage.partySize() > 1) {
            if (!KeyInput.isPressed(16384) && !KeyInput.isPressed(128)) {
                if (KeyInput.isPressed(8192) || KeyInput.isPressed(32)) {
                    this.selectedHero = nextHero(this.selectedHero, false);
                    this.loadPartyMember(this.selectedHero);
                    this.selectedItem = 0;
                }
            } else {
                this.selectedHero = nextHero(this.selectedHero, true);
                this.loadPartyMember(this.selectedHero);
                this.selectedItem = 0;
            }
        }
        if (!KeyInput.isPressed(4096) && !KeyInput.isPressed(512)) {
            if (!KeyInput.isPressed(2048) && !KeyInput.isPressed(8)) {
                if (!KeyInput.isPressed(32768) && !KeyInput.isPressed(64) && !KeyInput.isPressed(262144)) {
                    if (KeyInput.isPressed(524288)) {
                        this.closePartyPanel();
                    }
                } else {
                    // Below stats[1] 7 the confirm does nothing; a learned skill also does
                    // nothing.
                    if (stage.stats[1] < 7) {
                        return;
                    }
                    if (!stage.party[this.selectedHero].hasLearned(this.skillIds[this.selectedItem])) {
                        this.selectedIndex = this.selectedItem;
                        GameState.setScreen(34);
                        return;
                    }
                }
            } else {
                --this.selectedItem;
                if (this.selectedItem < 0) {
                    this.selectedItem = this.skillIds.length - 1;
                    return;
                }
            }
        } else {
            ++this.selectedItem;
            if (this.selectedItem > this.skillIds.length - 1) {
                this.selectedItem = 0;
                return;
            }
        }
    }

    private void paintPartyPanel(Graphics graphics) {
        this.partyPanel.paintPage(graphics, 0, 0, this.selectedHero, 0);
        graphics.setClip(25, 25, 34, 26);
        // The clip keeps one 34 by 26 face, and shifting the strip left by 34 pixels per member
        // brings member n's face into it.
        graphics.drawImage(this.faceImage, 25 - this.selectedHero * 34, 25, 0);
        GfxUtil.drawRegion(graphics, this.fontImage, 120, 6, this.selectedHero * 26, 0, 26, 13, 0);
        GameState.drawNumber(graphics, stage.party[this.selectedHero].level, 130, 26);
        GameState.drawNumber(graphics, stage.party[this.selectedHero].attributes[Stats.index(4)], 145, 46);
        GameState.drawNumber(graphics, stage.party[this.selectedHero].attributes[Stats.index(6)], 145, 66);
        GameState.drawNumber(graphics, stage.party[this.selectedHero].experience, 145, 90);
        GameState.drawNumber(graphics, stage.party[this.selectedHero].attributes[Stats.index(0)], 148, 116);
        GameState.drawNumber(graphics, stage.party[this.selectedHero].attributes[Stats.index(1)], 145, 136);
        GameState.drawNumber(graphics, stage.party[this.selectedHero].attributes[Stats.index(7)], 55, 142);
        GameState.drawNumber(graphics, stage.party[this.selectedHero].attributes[Stats.index(11)], 145, 156);
        GameState.drawNumber(graphics, stage.party[this.selectedHero].attributes[Stats.index(10)], 145, 176);
        GameState.drawNumber(graphics, stage.getTrainingPoints(), 55, 162);
        int first;
        // A three-row window that keeps the selection on its third row where it can: first =
        // selectedItem - 2, kept between 0 and length - 3. With 10 skills, selection 5 shows rows
        // 3 to 5 with the arrow at y 80 + 27 * 2 = 134, and selection 0 shows rows 0 to 2.
        if ((first = this.selectedItem - 2) > this.skillIds.length - 3) {
            first = this.skillIds.length - 3;
        }
        if (first < 0) {
            first = 0;
        }
        graphics.setColor(1669319);
        int arrowY = 80 + 27 * (this.selectedItem - first);
        graphics.fillTriangle(22, arrowY, 22, arrowY - 10, 32, arrowY);
        for (int row = 0; row < 3 && row + first < this.skillIds.length; row++) {
            // Learned and unlearned skills are drawn in two different colors.
            if (stage.party[this.selectedHero].hasLearned(this.skillIds[row + first])) {
                graphics.setColor(67187);
            } else {
                graphics.setColor(8847617);
            }
            graphics.drawString(Engine.skillName(this.skillIds[row + first]), 32, 80 + 27 * row, 36);
        }
        // The side arrows appear only when switching members is possible.
        if (stage.partySize() > 1) {
            graphics.setColor(16776960);
            graphics.fillTriangle(5, 104, 10, 99, 10, 109);
            graphics.fillTriangle(171, 104, 166, 99, 166, 109);
        }
    }

    /**
     * Returns to the main menu, screen 27.
     */
    private void closePartyPanel() {
        this.fontImage = null;
        this.partyPanel.release();
        this.partyPanel = null;
        this.skillIds = null;
        GameState.setScreen(27);
    }

    /**
     * The mode set by main menu entry 5 or 6 picks the panel variant.
     */
    public final void openSkillPanel() {
        this.skillPanel = new SkillPanel(this.mode);
    }

    /**
     * Draws over the map and the main menu panel, which keeps animating in updateSkillPanel.
     */
    private void paintSkillPanel(Graphics graphics) {
        this.paintWorld(graphics);
        this.menuPanel.paint(graphics);
        this.skillPanel.paint(graphics);
    }

    private void updateSkillPanel() {
        this.menuPanel.update();
        this.skillPanel.update();
    }

    /**
     * Releases the skill panel and returns to the main menu.
     */
    public final void closeSkillPanel() {
        this.skillPanel.release();
        this.skillPanel = null;
        GameState.setScreen(27);
    }

    /**
     * Builds the three inventory panels (list, detail and confirm box), selects the first member
     * and row, and counts equipment plus items as one list.
     */
    public final void openInventory() {
        this.subPanels = new UiPanel[3];
        this.subPanels[0] = new UiPanel((byte) 22);
        this.subPanels[1] = new UiPanel((byte) 15);
        this.subPanels[2] = new UiPanel((byte) 16);
        this.subState = 0;
        this.selectedHero = 0;
        this.selectedItem = 0;
        // The icon image comes from UiPanel's shared image table under key 3.
        this.iconImage = (Image) UiPanel.images.get(new Integer(3));
        this.loadInventoryMember();
        this.itemCount = stage.items.size() + stage.equipment.size();
    }

    /**
     * Each deeper subState also draws the shallower parts under it, so the list stays visible
     * behind the detail and confirm boxes.
     */
    private void paintInventory(Graphics graphics) {
        this.paintWorld(graphics);
        switch (this.subState) {
            case 0:
                this.paintInventoryPart(graphics, 0);
                return;
            case 1:
                this.paintInventoryPart(graphics, 0);
                this.paintInventoryPart(graphics, 1);
                return;
            case 2:
                this.paintInventoryPart(graphics, 0);
                this.paintInventoryPart(graphics, 1);
                this.paintInventoryPart(graphics, 2);
            default:
        }
    }

    private void paintInventoryPart(Graphics graphics, int part) {
        switch (part) {
            case 0:
                this.subPanels[0].paint(graphics);
                graphics.setClip(10, 10, 34, 26);
                graphics.drawImage(this.faceImage, 10 - this.selectedHero * 34, 10, 0);
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(16777215);
                graphics.drawString(this.equippedNames[0], 91, 25, 0);
                graphics.drawString(this.equippedNames[1], 95, 51, 0);
                graphics.drawString(this.heroNames[this.selectedHero], 25, 51, 0);
                int first;
                // A four-row window: first = selectedItem - 2, clamped between 0 and itemCount -
                // 4. With 10 entries and selection 9, rows 6 to 9 are shown.
                if ((first = this.selectedItem - 2) > this.itemCount - 4) {
                    first = this.itemCount - 4;
                }

                if (first < 0) {
                    first = 0;
                }

                for (int row = 0; row < 4 && row + first < this.itemCount; ++row) {
                    if (row + first == this.selectedItem) {
                        graphics.setColor(16711680);
                    } else {
                        graphics.setColor(67187);
                    }

                    // Combined index: equipment entries come first, then items at index -
                    // equipment.size(). With 3 equipment entries and 5 items, index 4 is items[1].
                    // Each entry is a short pair of id and count.
                    if (row + first < stage.equipment.size()) {
                        short[] entry = (short[]) stage.equipment.elementAt(row + first);
                        Equipment item = new Equipment(entry[0]);
                        graphics.drawString(item.name, 7, 97 + 24 * row, 0);
                        GameState.drawNumber(graphics, item.sellPrice, 100, 100 + 24 * row);
                        GameState.drawNumber(graphics, entry[1], 150, 100 + 24 * row);
                    } else {
                        short[] entry = (short[]) stage.items.elementAt(row + first - stage.equipment.size());
                        Item item = new Item(entry[0]);
                        graphics.drawString(item.name, 7, 97 + 24 * row, 0);
                        GameState.drawNumber(graphics, item.sellPrice, 100, 100 + 24 * row);
                        GameState.drawNumber(graphics, entry[1], 150, 100 + 24 * row);
                    }
                }

                GameState.drawNumber(graphics, stage.stats[0], 150, 190);
                return;
            case 1:
                this.subPanels[1].paint(graphics);
                graphics.setColor(8847617);
                if (this.pickedKind == 0) {
                    graphics.drawString(Engine.itemName(this.pickedId), this.subPanels[1].x + 4, this.subPanels[1].y + 93, 0);
                } else {
                    graphics.drawString(Engine.equipmentName(this.pickedId), this.subPanels[1].x + 4, this.subPanels[1].y + 93, 0);
                }

                // Shows how many of the picked id the player holds.
                GameState.drawNumber(graphics, stage.countOf(this.pickedKind, this.pickedId), this.subPanels[1].x + 50, this.subPanels[1].y + 125);
                if (this.panelLines != null && this.panelLines.length >= 1) {
                    graphics.setColor(16777215);
                    int textX = this.subPanels[1].x + 87;
                    int textY = this.subPanels[1].y + 7;
                    graphics.setClip(textX, textY, 103, 232);

                    for (int line = 0; line < this.panelLines.length; ++line) {
                        graphics.drawString(this.panelLines[line], textX, this.scrollOffset + textY + line * TextConfig.lineHeight, 0);
                    }
                }
                break;
            case 2:
                this.subPanels[2].paint(graphics);
                if (this.pickedKind == 0) {
                    GfxUtil.drawRegion(graphics, this.iconImage, this.subPanels[2].x + 27, this.subPanels[2].y + 7, 0, 338, 27, 13, 0);
                } else {
                    GfxUtil.drawRegion(graphics, this.iconImage, this.subPanels[2].x + 27, this.subPanels[2].y + 7, 28, 338, 27, 13, 0);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Screen 16 handler with three levels: the list, the scrolling detail, and a two-choice box
     * where choice 0 uses an item or equips the equipment on the selected member.
     */
    private void updateInventory() {
        switch (this.subState) {
            case 0:
                if (stage.partySize() > 1) {
                    if (!KeyInput.isPressed(16384) && !KeyInput.isPressed(128)) {
                        if (KeyInput.isPressed(8192) || KeyInput.isPressed(32)) {
                            this.selectedHero = this.nextHero(this.selectedHero, false);
                            this.loadInventoryMember();
                        }
                    } else {
                        this.selectedHero = this.nextHero(this.selectedHero, true);
                        this.loadInventoryMember();
                    }
                }

                if (!KeyInput.isPressed(4096) && !KeyInput.isPressed(512)) {
                    if (!KeyInput.isPressed(2048) && !KeyInput.isPressed(8)) {
                        if (!KeyInput.isPressed(32768) && !KeyInput.isPressed(64) && !KeyInput.isPressed(262144)) {
                            if (KeyInput.isPressed(524288)) {
                                this.closeInventory();
                            }
                            break;
                        } else if (this.itemCount > 0) {
                            this.subState = 1;
                            this.openInventoryDetail();
                            return;
                        }
                    } else {
                        --this.selectedItem;
                        if (this.selectedItem < 0) {
                            this.selectedItem = this.itemCount - 1;
                            return;
                        }
                    }
                } else {
                    ++this.selectedItem;
                    if (this.selectedItem > this.itemCount - 1) {
                        this.selectedItem = 0;
                        return;
                    }
                }
                break;
            case 1:
                // Long descriptions scroll up 2 pixels per tick and restart at half the panel
                // height once the last line has passed the top.
                if (this.scrolling) {
                    if (this.scrollOffset + this.panelLines.length * TextConfig.lineHeight > 0) {
                        this.scrollOffset -= 2;
                    } else {
                        this.scrollOffset = this.subPanels[1].height / 2;
                    }
                }

                if (!KeyInput.isPressed(32768) && !KeyInput.isPressed(64) && !KeyInput.isPressed(262144)) {
                    if (KeyInput.isPressed(524288)) {
                        this.subState = 0;
                        return;
                    }
                    break;
                } else {
                    this.subState = 2;
                    this.menuCursor = 0;
                    return;
                }
            case 2:
                this.subPanels[2].update();
                if (!KeyInput.isPressed(4096) && !KeyInput.isPressed(512)) {
                    if (!KeyInput.isPressed(2048) && !KeyInput.isPressed(8)) {
                        if (!KeyInput.isPressed(32768) && !KeyInput.isPressed(64) && !KeyInput.isPressed(262144)) {
                            break;
                        }

                        StringBuffer buffer;
                        if (this.menuCursor == 0) {
                            if (this.pickedKind == 0) {
                                Item item;
                                (item = new Item(this.pickedId)).useOn(stage.party[this.selectedHero]);
                                this.itemCount = stage.items.size() + stage.equipment.size();
                                // When the last one has been used, the list goes back to the top,
                                // because that row no longer exists.
                                if (stage.countOf(0, this.pickedId) <= 0) {
                                    this.subState = 0;
                                    this.selectedItem = 0;
                                    return;
                                }
                            } else {
                                // equip returns a reason code. Codes 1, 2, 4 and 5 append a
                                // message to the member's name and 3 appends nothing; any other
                                // value means the swap was made, and the list and equipped names
                                // are refreshed. A dialog shows the result in every case.
                                byte reason = stage.party[this.selectedHero].equip(this.pickedId);
                                (buffer = new StringBuffer()).append(stage.party[this.selectedHero].name);
                                switch (reason) {
                                    case 1:
                                        buffer.append("不能使用该装备");
                                        break;
                                    case 2:
                                        buffer.append("等级不足");
                                        break;
                                    case 3:
                                        break;
                                    case 4:
                                        buffer.append("属性不足");
                                        break;
                                    case 5:
                                        buffer.append("未知错误");
                                        break;
                                    default:
                                        buffer.append("更换装备");
                                        this.itemCount = stage.items.size() + stage.equipment.size();
                                        this.subState = 0;
                                        this.refreshEquippedNames();
                                        break;
                                }

                                this.openDialog(buffer.toString(), 1);
                                return;
                            }
                        } else {
                            this.subState = 0;
                            break;
                        }
                    } else {
                        --this.menuCursor;
                        if (this.menuCursor < 0) {
                            this.menuCursor = 1;
                            return;
                        }
                    }
                } else {
                    ++this.menuCursor;
                    if (this.menuCursor > 1) {
                        this.menuCursor = 0;
                        return;
                    }
                }
            default:
        }

    }

    /**
     * Reloads the face image and looks up the name of the selected member's equipment in each
     * slot.
     */
    private void loadInventoryMember() {
        this.faceImage = null;
        this.equippedNames = null;
        this.faceImage = GfxUtil.loadImage("/fight/face.png");
        this.equippedNames = new String[Engine.equipmentSlots.length];

        for (int idx = 0; idx < this.equippedNames.length; ++idx) {
            this.equippedNames[idx] = Engine.equipmentName(stage.party[this.selectedHero].equipped[idx]);
        }

    }

    public final void refreshEquippedNames() {
        this.equippedNames = new String[Engine.equipmentSlots.length];

        for (int idx = 0; idx < this.equippedNames.length; ++idx) {
            this.equippedNames[idx] = Engine.equipmentName(stage.party[this.selectedHero].equipped[idx]);
        }

    }

    /**
     * Reads the picked id and kind from the combined list and wraps the description at 78 pixels.
     * Scrolling is enabled when the text is taller than the panel height minus 14.
     */
    private void openInventoryDetail() {
        this.panelLines = null;
        if (this.selectedItem < stage.equipment.size()) {
            this.pickedId = ((short[]) stage.equipment.elementAt(this.selectedItem))[0];
            this.pickedKind = 1;
            Equipment item = new Equipment(this.pickedId);
            this.panelLines = GfxUtil.wrap(TextConfig.font, item.description, 78);
        } else {
            this.pickedId = ((short[]) stage.items.elementAt(this.selectedItem - stage.equipment.size()))[0];
            this.pickedKind = 0;
            Item item = new Item(this.pickedId);
            this.panelLines = GfxUtil.wrap(TextConfig.font, item.description, 78);
        }

        if (this.panelLines != null && this.panelLines.length * TextConfig.lineHeight > this.subPanels[1].height - 14) {
            this.scrolling = true;
            this.scrollOffset = this.subPanels[1].height / 2;
        } else {
            this.scrolling = false;
            this.scrollOffset = 0;
        }

    }

    /**
     * Releases the inventory panels and returns to the main menu, dropping equippedNames and
     * panelLines too.
     */
    private void closeInventory() {
        this.equippedNames = null;
        this.panelLines = null;

        for (int idx = 0; idx < this.subPanels.length; ++idx) {
            this.subPanels[idx].release();
            this.subPanels[idx] = null;
        }

        this.subPanels = null;
        GameState.setScreen(27);
    }

    /**
     * Builds stockIds. The item shop offers ids above limit and below 46, where limit is 2 before
     * stats[1] 22 and 1 from then on, so ids 3 to 45 and then 2 to 45; at stats[1] 33 it offers
     * only id 62. The equipment shop offers ids below 21 before stats[1] 22 and below 32 after.
     */
    private void loadShopStock() {
        if (this.shopKind == 0) {
            if (stage.stats[1] == 33) {
                this.stockIds = new short[] { 62 };
                return;
            }
            int count = 0;
            int limit;
            if (stage.stats[1] < 22) {
                limit = 2;
            } else {
                limit = 1;
            }

            int idx;
            for (idx = 0; idx < Engine.itemIds.length; ++idx) {
                if (Engine.itemIds[idx] < 46 && Engine.itemIds[idx] > limit) {
                    ++count;
                }
            }

            this.stockIds = new short[count];

            // Filling backward from the end with a falling count keeps Engine's order in stockIds.
            for (idx = Engine.itemIds.length - 1; idx >= 0; --idx) {
                if (Engine.itemIds[idx] < 46 && Engine.itemIds[idx] > limit) {
                    this.stockIds[count - 1] = Engine.itemIds[idx];
                    --count;
                }
            }
        } else {
            int count = 0;
            int limit;
            if (stage.stats[1] < 22) {
                limit = 21;
            } else {
                limit = 32;
            }

            int idx;
            for (idx = 0; idx < Engine.equipmentIds.length; ++idx) {
                if (Engine.equipmentIds[idx] < limit) {
                    ++count;
                }
            }

            this.stockIds = new short[count];

            for (idx = Engine.equipmentIds.length - 1; idx >= 0; --idx) {
                if (Engine.equipmentIds[idx] < limit) {
                    this.stockIds[count - 1] = Engine.equipmentIds[idx];
                    --count;
                }
            }
        }

    }

    /**
     * Stores the screen to return to and builds the four-entry shop menu.
     */
    public final void openShopMenu() {
        GameState.returnScreen = GameState.screen;
        this.menuPanel = new UiPanel((byte) 13);
        this.menuCursor = 0;
    }

    private void paintShopMenu(Graphics graphics) {
        this.paintWorld(graphics);
        this.menuPanel.paint(graphics);
    }

    /**
     * Screen 38 handler. Entries 0 and 1 open the buy list (screen 18) and the sell list (screen
     * 19), entry 2 leaves and runs the shop's script, and entry 3 just leaves.
     */
    private void updateShopMenu() {
        this.menuPanel.update();
        if (!KeyInput.isPressed(4096) && !KeyInput.isPressed(512)) {
            if (!KeyInput.isPressed(2048) && !KeyInput.isPressed(8)) {
                if (KeyInput.isPressed(32768) || KeyInput.isPressed(64) || KeyInput.isPressed(262144)) {
                    switch (this.menuCursor) {
                        case 0:
                            this.closeShopMenu();
                            GameState.setScreen(18);
                            return;
                        case 1:
                            this.closeShopMenu();
                            GameState.setScreen(19);
                            return;
                        case 2:
                            this.closeShopMenu();
                            GameState.script.blocking = false;
                            GameState.setScreen(GameState.returnScreen);
                            // shopKind 0 runs "goodshop", and any other value runs "weaponshop".
                            if (this.shopKind == 0) {
                                GameState.script.run("goodshop");
                                return;
                            } else {
                                GameState.script.run("weaponshop");
                                return;
                            }
                        case 3:
                            this.closeShopMenu();
                            GameState.script.blocking = false;
                            GameState.setScreen(GameState.returnScreen);
                            return;
                        default:
                            return;
                    }
                }
            } else {
                --this.menuCursor;
                if (this.menuCursor < 0) {
                    this.menuCursor = 3;
                    return;
                }
            }
        } else {
            ++this.menuCursor;
            if (this.menuCursor > 3) {
                this.menuCursor = 0;
                return;
            }
        }

    }

    private void closeShopMenu() {
        this.menuPanel.release();
        this.menuPanel = null;
    }


    /**
     * Sets up screen 18 or 19. Buying loads the shop stock; selling lists the player's equipment
     * and items as one combined list.
     */
    public final void openBuyScreen(boolean buying) {
        this.subPanels = new UiPanel[3];
        this.subPanels[0] = new UiPanel((byte) 14);
        this.subPanels[1] = new UiPanel((byte) 15);
        this.subPanels[2] = new UiPanel((byte) 16);
        this.subState = 0;
        this.selectedItem = 0;
        this.iconImage = (Image) UiPanel.images.get(new Integer(3));
        if (buying) {
            this.loadShopStock();
            this.itemCount = this.stockIds.length;
        } else {
            this.itemCount = stage.items.size() + stage.equipment.size();
        }

    }

    private void paintBuyScreen(Graphics graphics) {
        this.paintWorld(graphics);
        switch (this.subState) {
            case 0:
                this.paintBuyPart(graphics, 0);
                return;
            case 1:
                this.paintBuyPart(graphics, 0);
                this.paintBuyPart(graphics, 1);
                return;
            case 2:
                this.paintBuyPart(graphics, 0);
                this.paintBuyPart(graphics, 1);
                this.paintBuyPart(graphics, 2);
            default:
        }
    }

    private void paintBuyPart(Graphics graphics, int part) {
        switch (part) {
            case 0:
                this.subPanels[0].paint(graphics);
                int first;
                // A five-row window that keeps the selection on its third row where it can, as in
                // the inventory list.
                if ((first = this.selectedItem - 2) > this.itemCount - 5) {
                    first = this.itemCount - 5;
                }

                if (first < 0) {
                    first = 0;
                }

                for (int row = 0; row < 5 && row + first < this.itemCount; ++row) {
                    if (row + first == this.selectedItem) {
                        graphics.setColor(16711680);
                    } else {
                        graphics.setColor(67187);
                    }
                    Item item;
                    Equipment item2;
                    // Screen 18 lists the stock with buy price and owned count; screen 19 lists
                    // the owned entries with sell price and count.
                    if (GameState.screen == 18) {
                        if (this.shopKind == 0) {
                            item = new Item(this.stockIds[row + first]);
                            graphics.drawString(item.name, 7, 45 + 24 * row, 0);
                            GameState.drawNumber(graphics, item.price, 100, 50 + 24 * row);
                            GameState.drawNumber(graphics, stage.countOf(0, this.stockIds[row + first]), 150, 50 + 24 * row);
                        } else {
                            item2 = new Equipment(this.stockIds[row + first]);
                            graphics.drawString(item2.name, 7, 45 + 24 * row, 0);
                            GameState.drawNumber(graphics, item2.price, 100, 50 + 24 * row);
                            GameState.drawNumber(graphics, stage.countOf(1, this.stockIds[row + first]), 150, 50 + 24 * row);
                        }
                    } else if (row + first < stage.equipment.size()) {
                        short[] entry = (short[]) stage.equipment.elementAt(row + first);
                        item2 = new Equipment(entry[0]);
                        graphics.drawString(item2.name, 7, 45 + 24 * row, 0);
                        GameState.drawNumber(graphics, item2.sellPrice, 100, 50 + 24 * row);
                        GameState.drawNumber(graphics, entry[1], 150, 50 + 24 * row);
                    } else {
                        short[] entry = (short[]) stage.items.elementAt(row + first - stage.equipment.size());
                        item = new Item(entry[0]);
                        graphics.drawString(item.name, 7, 45 + 24 * row, 0);
                        GameState.drawNumber(graphics, item.sellPrice, 100, 50 + 24 * row);
                        GameState.drawNumber(graphics, entry[1], 150, 50 + 24 * row);
                    }
                }

                GameState.drawNumber(graphics, stage.stats[0], 110, 172);
                return;
            case 1:
                this.subPanels[1].paint(graphics);
                graphics.setColor(8847617);
                if (this.pickedKind == 0) {
                    graphics.drawString(Engine.itemName(this.pickedId), this.subPanels[1].x + 4, this.subPanels[1].y + 95, 0);
                } else {
                    graphics.drawString(Engine.equipmentName(this.pickedId), this.subPanels[1].x + 4, this.subPanels[1].y + 95, 0);
                }

                if (GameState.screen == 18) {
                    GfxUtil.drawRegion(graphics, this.iconImage, this.subPanels[1].x + 20, this.subPanels[1].y + 77, 0, 156, 28, 13, 0);
                } else {
                    GfxUtil.drawRegion(graphics, this.iconImage, this.subPanels[1].x + 20, this.subPanels[1].y + 77, 28, 156, 27, 13, 0);
                }

                GameState.drawNumber(graphics, this.quantity, this.subPanels[1].x + 50, this.subPanels[1].y + 98);
                // The total shown is quantity times unitPrice; for example, 3 at 40 shows 120.
                GameState.drawNumber(graphics, this.quantity * this.unitPrice, this.subPanels[1].x + 50, this.subPanels[1].y + 125);
                if (this.panelLines != null && this.panelLines.length >= 1) {
                    graphics.setColor(16777215);
                    int textX = this.subPanels[1].x + 87;
                    int textY = this.subPanels[1].y + 7;
                    graphics.setClip(textX, textY, 103, 232);

                    for (int line = 0; line < this.panelLines.length; ++line) {
                        graphics.drawString(this.panelLines[line], textX, this.scrollOffset + textY + line * TextConfig.lineHeight, 0);
                    }
                }
                break;
            case 2:
                this.subPanels[2].paint(graphics);
                if (GameState.screen == 18) {
                    GfxUtil.drawRegion(graphics, this.iconImage, this.subPanels[2].x + 27, this.subPanels[2].y + 7, 0, 156, 28, 13, 0);
                } else {
                    GfxUtil.drawRegion(graphics, this.iconImage, this.subPanels[2].x + 27, this.subPanels[2].y + 7, 28, 156, 27, 13, 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Screens 18 and 19 share this handler. subState 2 is the confirm box, where choice 0
     * completes the trade.
     */
    private void updateBuyList() {
        // subState 0 是道具列表
        // subState 1 是道具细节

        switch (this.subState) {
            case 0:
                if (!KeyInput.isPressed(4096) && !KeyInput.isPressed(512)) {
                    if (!KeyInput.isPressed(2048) && !KeyInput.isPressed(8)) {
                        if (!KeyInput.isPressed(32768) && !KeyInput.isPressed(64) && !KeyInput.isPressed(262144)) {
                            if (KeyInput.isPressed(524288)) {
                                this.closeBuyList();
                            }
                            break;
                        } else if (this.itemCount > 0) {
                            this.subState = 1;
                            this.openBuyDetail();
                            return;
                        }
                    } else {
                        --this.selectedItem;
                        if (this.selectedItem < 0) {
                            this.selectedItem = this.itemCount - 1;
                            return;
                        }
                    }
                } else {
                    ++this.selectedItem;
                    if (this.selectedItem > this.itemCount - 1) {
                        this.selectedItem = 0;
                        return;
                    }
                }
                break;
            case 1:
                if (this.scrolling) {
                    if (this.scrollOffset + this.panelLines.length * TextConfig.lineHeight > 0) {
                        this.scrollOffset -= 2;
                    } else {
                        this.scrollOffset = this.subPanels[1].height / 2;
                    }
                }

                // Quantity goes down to 1, and up to 99 when buying or to the owned count when
                // selling.
                if (KeyInput.isPressed(8192) || KeyInput.isPressed(32)) {
                    --this.quantity;
                    if (this.quantity < 1) {
                        this.quantity = 1;
                        return;
                    }
                } else if (KeyInput.isPressed(16384) || KeyInput.isPressed(128)) {
                    ++this.quantity;
                    if (GameState.screen == 18) {
                        if (this.quantity > 99) {
                            this.quantity = 99;
                            return;
                        }
                    } else {
                        int maxQty = stage.countOf(this.pickedKind, this.pickedId);
                        if (this.quantity > maxQty) {
                            this.quantity = maxQty;
                            return;
                        }
                    }
                } else if (KeyInput.isPressed(32768) || KeyInput.isPressed(64) || KeyInput.isPressed(262144)) {
                    this.subState = 2;
                    this.menuCursor = 0;
                    return;
                } else if (KeyInput.isPressed(524288)) {
                    this.subState = 0;
                    return;
                }
                break;
            case 2:
                this.subPanels[2].update();
                if (!KeyInput.isPressed(4096) && !KeyInput.isPressed(512)) {
                    if (!KeyInput.isPressed(2048) && !KeyInput.isPressed(8)) {
                        if (!KeyInput.isPressed(32768) && !KeyInput.isPressed(64) && !KeyInput.isPressed(262144)) {
                            break;
                        }

                        if (this.menuCursor == 0) {
                            if (GameState.screen == 18) {
                                // A purchase needs stats[0] of at least quantity times price. When
                                // funds are short, a notice is shown and hint5 is set.
                                if (stage.stats[0] < this.quantity * this.unitPrice) {
                                    this.openDialog("金钱不足", 1);
                                    GameState.hint5 = true;
                                } else {
                                    stage.stats[0] -= this.quantity * this.unitPrice;
                                    stage.addItem(this.pickedKind, this.pickedId, this.quantity);
                                    this.openDialog("购买成功", 1);
                                }
                            } else {
                                // Selling adds the money, removes the entries, recounts the list
                                // and resets the selection, because rows may have disappeared.
                                stage.stats[0] += this.quantity * this.unitPrice;
                                stage.removeItem(this.pickedKind, this.pickedId, this.quantity);
                                this.itemCount = stage.items.size() + stage.equipment.size();
                                this.selectedItem = 0;
                            }

                            this.subState = 0;
                            return;
                        }

                        this.subState = 0;
                    } else {
                        --this.menuCursor;
                        if (this.menuCursor < 0) {
                            this.menuCursor = 1;
                            return;
                        }
                    }
                } else {
                    ++this.menuCursor;
                    if (this.menuCursor > 1) {
                        this.menuCursor = 0;
                        return;
                    }
                }
            default:
        }

    }

    /**
     * Buying reads the id from stockIds and charges price; selling reads it from the combined list
     * and pays sellPrice. The quantity resets to 1.
     */
    private void openBuyDetail() {
        this.panelLines = null;
        if (GameState.screen == 18) {
            if (this.shopKind == 0) {
                this.pickedId = this.stockIds[this.selectedItem];
                this.pickedKind = 0;
                Item item = new Item(this.pickedId);
                this.panelLines = GfxUtil.wrap(TextConfig.font, item.description, 88);
                this.unitPrice = item.price;
            } else {
                this.pickedId = this.stockIds[this.selectedItem];
                this.pickedKind = 1;
                Equipment item = new Equipment(this.pickedId);
                this.panelLines = GfxUtil.wrap(TextConfig.font, item.description, 88);
                this.unitPrice = item.price;
            }
        } else if (this.selectedItem < stage.equipment.size()) {
            this.pickedId = ((short[]) stage.equipment.elementAt(this.selectedItem))[0];
            this.pickedKind = 1;
            Equipment item = new Equipment(this.pickedId);
            this.panelLines = GfxUtil.wrap(TextConfig.font, item.description, 88);
            this.unitPrice = item.sellPrice;
        } else {
            this.pickedId = ((short[]) stage.items.elementAt(this.selectedItem - stage.equipment.size()))[0];
            this.pickedKind = 0;
            Item item = new Item(this.pickedId);
            this.panelLines = GfxUtil.wrap(TextConfig.font, item.description, 88);
            this.unitPrice = item.sellPrice;
        }

        if (this.panelLines != null && this.panelLines.length * TextConfig.lineHeight > this.subPanels[1].height - 14) {
            this.scrolling = true;
            this.scrollOffset = this.subPanels[1].height / 2;
        } else {
            this.scrolling = false;
            this.scrollOffset = 0;
        }

        this.quantity = 1;
    }

    /**
     * Releases the list panels, lets the script continue and returns to the screen stored by
     * openShopMenu.
     */
    private void closeBuyList() {
        this.panelLines = null;

        for (int idx = 0; idx < this.subPanels.length; ++idx) {
            this.subPanels[idx].release();
            this.subPanels[idx] = null;
        }

        this.subPanels = null;
        GameState.script.blocking = false;
        GameState.setScreen(GameState.returnScreen);
    }

    /**
     * Seeds ten flakes. Six start across the top in 29-pixel bands at y 45, and four enter at the
     * right edge, x 176 and y 0, moving left; flakes 3 and 4 then get lower starting heights.
     * flashX is also reset to 85.
     */
    private void initSnow() {
        clearSnow();
        snowSpeedX = new int[10];
        snowSpeedY = new int[10];
        snowX = new int[10];
        snowY = new int[10];

        int idx;
        for (idx = 0; idx < 6; ++idx) {
            snowX[idx] = GfxUtil.random(29 * idx, 29 * (idx + 1));
            snowY[idx] = 45;
            snowSpeedX[idx] = GfxUtil.random(-2, 2);
            snowSpeedY[idx] = GfxUtil.random(1, 3);
        }

        for (idx = 6; idx < 10; ++idx) {
            snowX[idx] = 176;
            snowSpeedX[idx] = GfxUtil.random(-3, -1);
            snowSpeedY[idx] = GfxUtil.random(0, 2);
        }

        snowY[3] = GfxUtil.random(45, 88);
        snowY[4] = GfxUtil.random(104, 131);
        this.flashX = 85;
    }

    /**
     * Map-26 tick. It moves every flake by its speed and reseeds after 110 ticks. It also moves
     * the flash pairs: the first pair left and down for ticks under 50, the second pair right and
     * up after 60, and neither from 50 to 60.
     */
    private void updateSnow() {
        for (int idx = 0; idx < snowX.length; ++idx) {
            snowX[idx] += snowSpeedX[idx];
            snowY[idx] += snowSpeedY[idx];
        }

        if (this.flashTimer > 110) {
            this.initSnow();
            this.flashTimer = 0;
        } else {
            ++this.flashTimer;
        }

        if (this.flashTimer < 50) {
            flashEffects[0].animate(-1);
            flashEffects[1].animate(-1);
            this.flashX -= 2;
            this.flashY += 2;
        } else if (this.flashTimer > 60) {
            flashEffects[2].animate(-1);
            flashEffects[3].animate(-1);
            this.flashX += 2;
            this.flashY -= 2;
        }

    }

    /**
     * Flakes are filled 5-pixel circles, and the flash pairs are drawn in the same tick ranges in
     * which updateSnow moves them.
     */
    private void paintSnow(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(16777215);

        for (int idx = 0; idx < snowX.length; ++idx) {
            graphics.fillArc(snowX[idx], snowY[idx], 5, 5, 0, 360);
        }

        if (this.flashTimer < 50) {
            flashEffects[0].paint(graphics, this.flashX - 15, this.flashY);
            flashEffects[1].paint(graphics, this.flashX + 15, this.flashY - 15);
        } else if (this.flashTimer > 60) {
            flashEffects[2].paint(graphics, this.flashX - 15, this.flashY);
            flashEffects[3].paint(graphics, this.flashX + 15, this.flashY - 15);
        }

    }

    /**
     * Drops the arrays. updateSnow and paintSnow run only on map 26, where initSnow fills them
     * again.
     */
    private static void clearSnow() {
        snowSpeedX = null;
        snowSpeedY = null;
        snowX = null;
        snowY = null;
    }

    private static void loadFlashEffects() {
        flashEffects = new Sprite[4];
        flashEffects[0] = new Sprite(107);
        flashEffects[1] = new Sprite(108);
        flashEffects[2] = new Sprite(349);
        flashEffects[3] = new Sprite(350);
    }

    /**
     * Releases the four flash sprites when they are loaded, so it can run on every map change.
     */
    private static void releaseFlashEffects() {
        if (flashEffects != null) {
            for (int idx = 0; idx < flashEffects.length; ++idx) {
                flashEffects[idx].release();
                flashEffects[idx] = null;
            }
            flashEffects = null;
        }
    }

    /**
     * Starts the heavy shake. updateFrame holds the script for strength ticks and then clears the
     * blocking flag.
     */
    public final void startHeavyShake(int strength) {
        this.shakeActive = true;
        this.shakeStrength = strength;
    }

    /**
     * Maps the joined state of members 1 and 2 to a code: only member 2 gives 1, both give 2,
     * neither gives 3, and only member 1 gives 4.
     */
    public static int countAvailableSlots() {
        if (stage.party[2].joined && !stage.party[1].joined) {
            return 1;
        }
        if (stage.party[2].joined && stage.party[1].joined) {
            return 2;
        }
        if (!stage.party[2].joined && !stage.party[1].joined) {
            return 3;
        }
        if (!stage.party[2].joined && stage.party[1].joined) {
            return 4;
        }
        return 0;
    }

    /**
     * Triggers the first triggerable Npc in sprites order and leaves any later ones alone.
     */
    public static void triggerFirstNpc() {
        for (int idx = 0; idx < sprites.size(); ++idx) {
            Npc field;
            if (sprites.elementAt(idx) instanceof Npc && (field = (Npc) sprites.elementAt(idx)).triggerable) {
                field.trigger();
                return;
            }
        }

    }
}
