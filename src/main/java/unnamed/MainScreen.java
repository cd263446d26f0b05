/*
 * Runs the front-end screens: splash, sound prompt, animated title, main menu, paged text, sound
 * options and a scrolling character gallery. update() and paint() both branch on GameState.screen
 * and call one update/paint pair per screen, and each pair shares this object's fields for that
 * screen. Screens change only through GameState.setScreen. The public entry methods (init,
 * startTitle, prepare, initSoundOptions, openHelp, openAbout, setTextPage, openNpcInfo) fill the
 * fields a screen draws from. The paint methods use those fields without null checks, so the
 * matching loader has to run before its screen is shown.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainScreen {

    /**
     * Played after the splash image. Created by init and given up through releaseFadeSprite once
     * its animation ends.
     */
    private Sprite fadeSprite;
    private Sprite cursorSprite;
    /**
     * Two labels for the sound options screen, indexed by KeyInput.soundSetting, so entry 0 shows
     * when the setting is 0.
     */
    private String[] choices;
    private Image background;
    private Image fontImage;

    // 标题动画
    private Image titleImage;
    /**
     * Five panorama images placed by paintHills. The four int arrays below hold positions and
     * per-frame speeds for the five drifting cloud sprites of title phase 9, not for these images.
     */
    private Image[] hillImages;
	private int[] hillX;
    private int[] hillY;
    private int[] hillSpeedX;
    private int[] hillSpeedY;
    /**
     * Per-phase counter that also serves as a pixel offset. It can be negative: phase 1 starts it
     * at -50, and phase 5 counts it down to -274.
     */
    private int tick;
    /**
     * Stage of the title sequence, 0 to 9. updateTitleScene and paintTitleScene both branch on it,
     * so it must match the sprites that are still loaded.
     */
    private int phase;

    private Sprite[] mountainSprites;
    private Sprite[] cloudSprites;
    private Sprite[] treeSprites;
    private Sprite wingSprite;

    // 文字翻页
    private String dialogTitle;
    private String[] textLines;
    private int pageIndex = 0;
    /**
     * Index of the last page, not the number of pages, so the page counter shows pageCount + 1.
     */
    private int pageCount;
    /**
     * Baseline of the first gallery description line. It moves up one pixel per frame and wraps
     * back to 182.
     */
    private int textY;

    // 图鉴查看
    private String npcName;
    private UiPanel infoPanel;
    private Image headImage;
    private int headRegionX;
    private int headRegionY;
    private int headRegionW;
    private int headRegionH;
    /**
     * Set only by loadNpcInfo after a full read, and nothing in this class clears it. Scrolling
     * starts only once an entry has been loaded.
     */
    private boolean textReady;

    private Image splashImage;
    /**
     * Frames spent on screen 0. Both updateSplash and paintSplash compare it with 35.
     */
    private int splashTimer = 0;
    private String[] nameLines = null;

    /**
     * Drops references to every front-end asset and then asks for garbage collection. Unlike
     * releaseSprites, it does not call release() on the sprites. After this, any screen needs its
     * loader to run again before it is painted.
     */
    public final void releaseResources() {
    	fadeSprite = null;
        cursorSprite = null;
		fontImage = null;
		background = null;
		titleImage = null;
		mountainSprites = null;
		cloudSprites = null;
		treeSprites = null;
		wingSprite = null;
		hillImages = null;
		choices = null;
		dialogTitle = null;
		textLines = null;
		hillX = null;
		hillY = null;
		hillSpeedX = null;
		hillSpeedY = null;
		infoPanel = null;
		headImage = null;
		System.gc();
    }

    public final void init() {
        fadeSprite = new Sprite(48);
        this.splashImage = GfxUtil.loadImage("/240.png");
    }

    /**
     * For the first 35 frames it only counts. From then on the splash image is dropped and the
     * fade sprite advances one step per frame. When the fade finishes, it picks the next screen by
     * total heap size and resets the timer.
     */
    private void updateSplash() {
        this.splashTimer++;
        if (this.splashTimer >= 35) {
            this.splashImage = null;
            this.fadeSprite.animate(1);
            if (this.fadeSprite.isFinished()) {
                releaseFadeSprite();
                // 内存大于6MB时提示在手机上运行
                if (Runtime.getRuntime().totalMemory() > 6291456L) {
                    GameState.setScreen(40);
                } else {
                    GameState.setScreen(1);
                }
                // Clears key state so keys from the splash do not carry into the next screen.
                KeyInput.clearKeys();
                System.gc();
                this.splashTimer = 0;
            }
        }
    }

    /**
     * Uses the same 35-frame threshold as updateSplash. This matters because splashImage is null
     * from frame 35 on, and drawing a null Image throws. Anchor 3 is HCENTER|VCENTER, which
     * centres the image at (88,104) on the 176x208 screen.
     */
    private void paintSplash(Graphics graphics) {
        if (this.splashTimer < 35) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 176, 208);
            graphics.drawImage(this.splashImage, 88, 104, 3);
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            this.fadeSprite.paint(graphics, 88, 104);
        }
    }

    private void releaseFadeSprite() {
        this.fadeSprite.release();
        this.fadeSprite = null;
    }

    /**
     * Either accepted answer stores a sound setting and moves to the title sequence, screen 2.
     * Keys are cleared before and after the switch, so the answering press does not skip the title
     * animation.
     */
    private void updateSoundPrompt() {
        // The sound choice is stored in KeyInput.soundSetting: 0 for the left key, 1 for the other
        // keys. The sound options screen reads it the same way.
        if (KeyInput.isPressed(524288)) {
            KeyInput.clearKeys();
            KeyInput.soundSetting = 0;
            GameState.setScreen(2);
            KeyInput.clearKeys();
        } else if (KeyInput.isPressed(262144) || KeyInput.isPressed(32768)) {
            KeyInput.clearKeys();
            KeyInput.soundSetting = 1;
            GameState.setScreen(2);
            KeyInput.clearKeys();
        }
    }

    private void paintSoundPrompt(Graphics graphics) {
        GfxUtil.clear(0, graphics);
        graphics.setColor(16777215);
        // Anchor 65 is HCENTER|BASELINE, which centres the question horizontally on the screen's
        // middle line.
        graphics.drawString("开启游戏声音？", 88, 104, 65);
        GfxUtil.drawSoftKeys(graphics, "是", "否", 0);
    }

    /**
     * Resets Engine and clears Cache before loading, then loads the title background, the logo,
     * five hill images and the sprites. Mountains use ids 109–111, clouds 102–104, trees 105–108
     * and the wing 112. Setting tick and phase to 0 restarts the sequence from its first stage.
     */
    private void loadAssets() {
        Engine.reset();
        Cache.clear();
        this.background = GfxUtil.loadImage("/other/main");
        this.titleImage = GfxUtil.loadImage("/other/title");
        this.tick = 0;
        this.phase = 0;
        this.hillImages = new Image[5];
        int i = this.hillImages.length - 1;
        while (i >= 0) {
            this.hillImages[i] = GfxUtil.loadImage(new StringBuffer().append("/other/hill").append(i).toString());
            i--;
        }
        this.mountainSprites = new Sprite[3];
        i = this.mountainSprites.length - 1;
        while (i >= 0) {
            this.mountainSprites[i] = new Sprite(109 + i);
            i--;
        }
        this.cloudSprites = new Sprite[3];
        i = this.cloudSprites.length - 1;
        while (i >= 0) {
            this.cloudSprites[i] = new Sprite(102 + i);
            i--;
        }
        this.treeSprites = new Sprite[4];
        i = this.treeSprites.length - 1;
        while (i >= 0) {
            this.treeSprites[i] = new Sprite(105 + i);
            i--;
        }
        this.wingSprite = new Sprite(112);
        // Zero-filled here. resetHills gives them real values when phase 8 ends, before phase 9
        // first reads them.
        this.hillX = new int[5];
        this.hillY = new int[5];
        this.hillSpeedX = new int[5];
        this.hillSpeedY = new int[5];
    }

    public final void startTitle() {
        loadAssets();
    }

    /**
     * Spawns five clouds for phase 9. Cloud i of the first three starts at y 45 with x drawn from
     * GfxUtil.random(i*58, (i+1)*58), so cloud 2 uses the range 116 to 174. Each also gets a
     * sideways drift from random(-2,2) and a fall from random(1,3). Clouds 3 and 4 start at the
     * right edge, x 176, with leftward speed from random(-3,-1) and fall from random(0,2).
     */
    private void resetHills() {
        int i;
        for (i = 0; i < 3; i++) {
            this.hillX[i] = GfxUtil.random(i * 58, (i + 1) * 58);
            this.hillY[i] = 45;
            this.hillSpeedX[i] = GfxUtil.random(-2, 2);
            this.hillSpeedY[i] = GfxUtil.random(1, 3);
        }
        for (i = 3; i < 5; i++) {
            this.hillX[i] = 176;
            this.hillSpeedX[i] = GfxUtil.random(-3, -1);
            this.hillSpeedY[i] = GfxUtil.random(0, 2);
        }
        // Clouds 3 and 4 get separate vertical bands, 45–88 and 104–131, so they enter at
        // different heights.
        this.hillY[3] = GfxUtil.random(45, 88);
        this.hillY[4] = GfxUtil.random(104, 131);
    }

    /**
     * Each phase either counts tick to a limit or waits for a sprite to finish, then moves to the
     * next phase with a new tick. Phase 0 takes tick from 0 to 45. Phase 1 goes from -50 to 156 in
     * steps of 2, which is 103 frames. Phase 3 goes to 75 in steps of 5, and phase 4 to 90 in
     * steps of 2. Phase 9 never ends.
     */
    private void updateTitleScene() {
        switch (this.phase) {
            case 0:
                if (this.tick < 45) {
                    this.tick++;
                } else {
                    this.phase = 1;
                    // Phase 0 draws the logo at y -50, so starting phase 1 at -50 lets the logo
                    // slide down from the same spot.
                    this.tick = -50;
                }
                this.mountainSprites[0].animate(-1);
                break;
            case 1:
                if (this.tick <= 154) {
                    this.tick += 2;
                } else {
                    this.phase = 2;
                    this.tick = 0;
                }
                this.mountainSprites[0].animate(-1);
                break;
            case 2:
                this.mountainSprites[1].animate(1);
                if (this.mountainSprites[1].isFinished()) {
                    this.phase = 3;
                    this.tick = 0;
                    break;
                }
                break;
            case 3:
                if (this.tick <= 70) {
                    this.tick += 5;
                } else {
                    this.phase = 4;
                    this.tick = 0;
                }
                break;
            case 4:
                if (this.tick <= 88) {
                    this.tick += 2;
                } else {
                    this.phase = 5;
                    this.tick = 0;
                }
                break;
            case 5:
                // Stops at exactly -274 (…, -272, -274). That is the fixed x that phases 6 and 7
                // pass to paintHills, so the strip does not jump between phases.
                if (this.tick > -274) {
                    this.tick -= 2;
                } else {
                    this.phase = 6;
                    this.tick = 0;
                }
                this.treeSprites[0].animate(-1);
                this.treeSprites[1].animate(-1);
                this.treeSprites[2].animate(-1);
                this.treeSprites[3].animate(-1);
                break;
            case 6:
                this.cloudSprites[0].animate(1);
                if (this.cloudSprites[0].isFinished()) {
                    this.phase = 7;
                    this.tick = 0;
                    break;
                }
                break;
            case 7:
                if (this.tick <= 50) {
                    this.tick++;
                } else {
                    this.phase = 8;
                    this.tick = 0;
                }
                this.cloudSprites[1].animate(-1);
                break;
            case 8:
                if (this.tick <= 10) {
                    this.tick++;
                } else {
                    this.phase = 9;
                    this.tick = 0;
                    resetHills();
                }
                break;
            case 9:
                // Respawns all five clouds every 111 frames, because tick counts from 0 and resets
                // once it passes 110.
                if (this.tick > 110) {
                    resetHills();
                    this.tick = 0;
                } else {
                    this.tick++;
                }
                this.cloudSprites[1].animate(-1);
                this.cloudSprites[2].animate(-1);
                for (int i = 0; i < this.hillSpeedX.length; i++) {
                    this.hillX[i] = this.hillX[i] + this.hillSpeedX[i];
                    this.hillY[i] = this.hillY[i] + this.hillSpeedY[i];
                }
                break;
        }
        // The phase step runs first, then any held key skips straight to the menu. releaseSprites
        // nulls the sprite arrays, so the title paint code must not run after this.
        if (KeyInput.hasKeysDown()) {
            releaseSprites();
            GameState.setScreen(3);
            KeyInput.clearKeys();
        }
    }

    /**
     * Phases 0 and 1 draw the logo through a band that opens vertically from the centre line. At
     * tick 45 the phase 0 clip spans y 59 to 149, which is exactly the fixed clip of phase 1
     * (104-45 = 59, height 2*45 = 90).
     */
    private void paintTitleScene(Graphics graphics) {
        GfxUtil.clear(0, graphics);
        switch (this.phase) {
            case 0:
                graphics.setClip(0, 104 - this.tick, 176, this.tick << 1);
                graphics.drawImage(this.titleImage, 88, -50, 17);
                this.mountainSprites[0].paint(graphics, 88, 104);
                return;
            case 1:
                graphics.setClip(0, 59, 176, 90);
                graphics.drawImage(this.titleImage, 88, this.tick, 17);
                this.mountainSprites[0].paint(graphics, 88, 104);
                return;
            case 2:
                this.mountainSprites[1].paint(graphics, 88, 104);
                return;
            case 3:
                this.mountainSprites[2].paint(graphics, 88, 104);
                graphics.setColor(16777215);
                // A white block 50 wide, centred on x 88, whose height is 2*tick. At the last tick
                // of 75 it is 150 pixels tall.
                graphics.fillRect(63, 104 - this.tick, 50, this.tick * 2);
                return;
            case 4:
                // The clip widens by 4 pixels a frame around x 88. At tick 90 it is 180 wide,
                // which covers the whole 176-pixel screen. The two wing sprites follow the clip
                // edges, 11 pixels outside them.
                graphics.setClip(88 - this.tick, 0, this.tick << 1, 208);
                paintHills(graphics, 0, 41);
                this.wingSprite.paint(graphics, (88 - this.tick) - 11, 104);
                this.wingSprite.paint(graphics, (88 + this.tick) + 11, 104);
                return;
            case 5:
                paintHills(graphics, this.tick, 41);
                return;
            case 6:
                paintHills(graphics, -274, 41);
                this.cloudSprites[0].paint(graphics, 156, 119);
                return;
            case 7:
                paintHills(graphics, -274, 41);
                this.cloudSprites[1].paint(graphics, 156 - (this.tick * 2), 119 - this.tick);
                return;
            case 8:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 176, 208);
                return;
            case 9:
                graphics.drawImage(this.background, 88, 104, 3);
                // Cloud sprite 2 is drawn at the first three spawned positions and cloud sprite 1
                // at the last two. All five use the positions that updateTitleScene moves every
                // frame.
                for (int i = 0; i < 3; i++) {
                    this.cloudSprites[2].paint(graphics, this.hillX[i], this.hillY[i]);
                }
                for (int i = 3; i < 5; i++) {
                    this.cloudSprites[1].paint(graphics, this.hillX[i], this.hillY[i]);
                }
                return;
            default:
                graphics.drawImage(this.background, 88, 104, 3);
                return;
        }
    }

    /**
     * Draws a 450x126 panorama with its top-left corner at (x,y). The layers are a tinted band, a
     * white inner band from y+8 to y+118, and five hill images. Phase 5 passes x = tick, so the
     * strip scrolls left. At -274 its right edge lands on 176, the screen width, because 450 - 274
     * = 176.
     */
    private void paintHills(Graphics graphics, int x, int y) {
        int hillShift = 0;
        int treeX1 = 0;
        int treeY1 = 0;
        int treeX2 = 0;
        int treeY2 = 0;
        switch (this.phase) {
            case 5:
                // Hills 3 and 4 are offset by -tick/2, so they move at half the strip's speed. The
                // tree rows use x + 240 + 2*tick, which puts them on screen at 240 + 3*tick, so
                // they move three times as fast.
                hillShift = this.tick / 2;
                treeX1 = 240 + (this.tick * 2);
                treeY1 = 105 + this.tick;
                treeX2 = 420 + this.tick;
                treeY2 = 85 + (this.tick / 2);
                break;
            case 6:
            case 7:
                // -137 is the value tick/2 reaches at the end of phase 5, so hills 3 and 4 stay
                // where phase 5 left them.
                hillShift = -274 / 2;
                break;
        }
        graphics.setColor(13157793);
        graphics.fillRect(x, y, 450, 126);
        graphics.setColor(16777215);
        graphics.fillRect(x, y + 8, 450, 110);
        graphics.drawImage(this.hillImages[3], (x + 90) - hillShift, y + 38, 20);
        graphics.drawImage(this.hillImages[0], x, y + 18, 20);
        // Anchor 40 is BOTTOM|RIGHT, which pins this image's corner to the bottom-right of the
        // white band.
        graphics.drawImage(this.hillImages[1], x + 450, y + 118, 40);
        graphics.drawImage(this.hillImages[2], x + 160, y + 33, 20);
        graphics.drawImage(this.hillImages[4], (x + 290) - hillShift, y + 43, 20);
        if (this.phase == 5) {
            this.treeSprites[0].paint(graphics, x + treeX1, y + treeY1);
            this.treeSprites[1].paint(graphics, (x + treeX1) + 67, (y + treeY1) + 15);
            this.treeSprites[0].paint(graphics, (x + treeX1) + 134, (y + treeY1) + 30);
            this.treeSprites[2].paint(graphics, x + treeX2, y + treeY2);
            this.treeSprites[3].paint(graphics, (x + treeX2) + 28, (y + treeY2) + 10);
            this.treeSprites[2].paint(graphics, (x + treeX2) + 56, (y + treeY2) + 20);
            // Resets the clip to the full screen, repaints the two 8-pixel borders over any tree
            // that spilled onto them, and blacks out above and below the strip. With y 41 the bars
            // cover 0–41 and 167–208, and 41 + 126 = 167.
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(13157793);
            graphics.fillRect(x, y, 450, 8);
            graphics.fillRect(x, y + 118, 450, 8);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, y);
            graphics.fillRect(0, 208 - y, 176, y);
        }
    }

    /**
     * Calls release() on every title sprite and nulls it, then drops the hill images and cloud
     * arrays. The background is kept, so loadMenuAssets can reuse it instead of loading it again.
     */
    private void releaseSprites() {
        this.titleImage = null;
        for (int i = this.mountainSprites.length - 1; i >= 0; i--) {
            if (this.mountainSprites[i] != null) {
                this.mountainSprites[i].release();
            }
            this.mountainSprites[i] = null;
        }
        this.mountainSprites = null;
        int i;
        for (i = this.cloudSprites.length - 1; i >= 0; i--) {
            if (this.cloudSprites[i] != null) {
                this.cloudSprites[i].release();
            }
            this.cloudSprites[i] = null;
        }
        this.cloudSprites = null;
        for (i = this.treeSprites.length - 1; i >= 0; i--) {
            if (this.treeSprites[i] != null) {
                this.treeSprites[i].release();
            }
            this.treeSprites[i] = null;
        }
        this.treeSprites = null;
        if (this.wingSprite != null) {
            this.wingSprite.release();
        }
        this.wingSprite = null;
        this.hillImages = null;
        this.hillX = null;
        this.hillY = null;
        this.hillSpeedX = null;
        this.hillSpeedY = null;
    }

    /**
     * Loads each menu asset only if it is missing, so calling it repeatedly costs nothing once
     * loaded.
     */
    private void loadMenuAssets() {
        if (this.fontImage == null) {
            this.fontImage = GfxUtil.loadImage("/other/main_font");
        }
        if (this.background == null) {
            this.background = GfxUtil.loadImage("/other/main");
        }
        if (this.cursorSprite == null) {
            this.cursorSprite = new Sprite(101);
        }
    }

    public final void prepare() {
        loadMenuAssets();
    }

    /**
     * Calls release() on cursorSprite without a null check, so the menu assets have to be loaded
     * first.
     */
    private void releaseMenu() {
        this.fontImage = null;
        this.background = null;
        this.cursorSprite.release();
        this.cursorSprite = null;
        KeyInput.stopMusic();
        System.gc();
    }

    /**
     * Seven menu labels, each 55x13 and stacked in the font image, scroll inside a 72-pixel clip
     * that fits four rows spaced 18 apart. top = menuIndex-2, clamped to 0..3. For example,
     * menuIndex 5 gives top 3, showing rows 3 to 6 with the cursor at y 117+2*18 = 153. menuIndex
     * 0 gives top 0 and the cursor at 117.
     */
    private void paintMenu(Graphics graphics) {
        GfxUtil.clear(0, graphics);
        graphics.drawImage(this.background, 88, 104, 3);
        graphics.setClip(0, 110, 176, 72);
        int top = GameState.menuIndex - 2;
        if (top < 0) {
            top = 0;
        }
        if (top > 3) {
            top = 3;
        }
        for (int row = 0; row < 7; row++) {
            // Transform 0 draws the label unrotated. Anchor 17 is HCENTER|TOP, which centres each
            // label on x 88.
            graphics.drawRegion(this.fontImage, 0, row * 13, 55, 13, 0, 88, 110 + ((row - top) * 18), 17);
        }
        this.cursorSprite.paint(graphics, 40, 117 + ((GameState.menuIndex - top) * 18));
    }

    /**
     * One key group per frame: the first increments menuIndex and wraps 6 to 0, the second
     * decrements it and wraps 0 to 6. A confirm key then opens the chosen screen. Only entries 0
     * and 1 free the menu assets and stop the music, before moving to screen 12 and starting
     * TransitionThread(0).
     */
    private void updateMenu() {
        this.cursorSprite.animate(-1);
        if (KeyInput.isPressed(4096) || KeyInput.isPressed(16384) || KeyInput.isPressed(128) || KeyInput.isPressed(512)) {
            GameState.menuIndex++;
            if (GameState.menuIndex == 7) {
                GameState.menuIndex = 0;
            }
        } else if (KeyInput.isPressed(2048) || KeyInput.isPressed(8192) || KeyInput.isPressed(8) || KeyInput.isPressed(32)) {
            GameState.menuIndex--;
            if (GameState.menuIndex < 0) {
                GameState.menuIndex = 6;
            }
        } else if (KeyInput.isPressed(32768) || KeyInput.isPressed(64)) {
            switch (GameState.menuIndex) {
                case 0:
                    releaseMenu();
                    GameState.setScreen(12);
                    new TransitionThread(0).start();
                    return;
                case 1:
                    releaseMenu();
                    GameState.setScreen(12);
                    new TransitionThread(0).start();
                    return;
                case 2:
                    GameState.setScreen(5);
                    return;
                case 3:
                    GameState.setScreen(6);
                    return;
                case 4:
                    // The gallery opens at entry 0 in view mode 0, the only mode that allows
                    // browsing between entries.
                    GameState.npcIndex = 0;
                    GameState.npcViewMode = 0;
                    GameState.setScreen(36);
                    return;
                case 5:
                    GameState.setScreen(4);
                    return;
                case 6:
                    GameState.setScreen(9);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Stores the current screen as the return target. The two labels line up with soundSetting
     * values 0 and 1.
     */
    public final void initSoundOptions() {
        GameState.previousScene = GameState.screen;
        this.choices = new String[]{"关", "开"};
    }

    /**
     * Whichever label matches soundSetting is drawn with GfxUtil.drawOutlined, and the other in
     * plain white. Anchor 33 is HCENTER|BOTTOM.
     */
    private void paintSoundOptions(Graphics graphics) {
        GfxUtil.drawFrame(graphics, 0, 0, 176, 208, 0);
        graphics.setColor(16777215);
        graphics.drawString("声音", 88, 10, 17);
        if (KeyInput.soundSetting == 0) {
            GfxUtil.drawOutlined(graphics, this.choices[0], 48, 104, 33, 16777215, 4330753);
            graphics.setColor(16777215);
            graphics.drawString(this.choices[1], 128, 104, 33);
        } else {
            graphics.setColor(16777215);
            graphics.drawString(this.choices[0], 48, 104, 33);
            graphics.setColor(16776960);
            GfxUtil.drawOutlined(graphics, this.choices[1], 128, 104, 33, 16777215, 4330753);
        }
        graphics.setColor(16777215);
        GfxUtil.drawSoftKeys(graphics, "确定", null, 0);
    }

    /**
     * Both key groups step soundSetting by one and wrap it within 0..1, so with two values each
     * acts as a toggle. A confirm key returns to the stored screen.
     */
    private void updateSoundOptions() {
        if (KeyInput.isPressed(8192) || KeyInput.isPressed(32)) {
            KeyInput.soundSetting--;
            if (KeyInput.soundSetting < 0) {
                KeyInput.soundSetting = 1;
            }
        }
        if (KeyInput.isPressed(16384) || KeyInput.isPressed(128)) {
            KeyInput.soundSetting++;
            if (KeyInput.soundSetting > 1) {
                KeyInput.soundSetting = 0;
                return;
            }
        } else if (KeyInput.isPressed(32768) || KeyInput.isPressed(262144)) {
            closeSoundOptions();
            GameState.setScreen(GameState.previousScene);
        }
    }

    /**
     * Stops any music, then calls playMusic with the screen number being returned to, so the new
     * setting takes effect on that screen.
     */
    private void closeSoundOptions() {
        this.choices = null;
        KeyInput.stopMusic();
        KeyInput.playMusic(GameState.previousScene);
    }

    /**
     * The resource holds one string in DataInput's readUTF format, a two-byte length followed by
     * modified UTF-8. The current screen becomes the return target. On IOException the page is
     * left unset, and the stream is closed in either case.
     */
    public final void openHelp() {
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/help.bin"));
        try {
            String readUTF = dis.readUTF();
            setTextPage(readUTF, GameState.screen, "帮助说明");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Engine.close(dis);
        }
    }

    /**
     * Wraps the text to 146 pixels and shows 7 lines per page. pageCount is the last page index:
     * 14 lines give 1 (two full pages), 15 lines give 2.
     */
    public final void setTextPage(String text, int returnScene, String titleText) {
        GameState.previousScene = returnScene;
        this.dialogTitle = titleText;
        this.textLines = GfxUtil.wrap(TextConfig.font, text, 146);
        if (this.textLines.length % 7 == 0) {
            this.pageCount = (this.textLines.length / 7) - 1;
        } else {
            this.pageCount = this.textLines.length / 7;
        }
        this.pageIndex = 0;
    }

    private void paintTextPage(Graphics graphics) {
        GfxUtil.drawFrame(graphics, 0, 0, 176, 208, 0);
        graphics.setColor(16777215);
        if (this.dialogTitle != null) {
            graphics.drawString(this.dialogTitle, 88, 10, 17);
        }
        graphics.setColor(255, 255, 255);
        int start = this.pageIndex * 7;
        // The bound on textLines.length stops the loop early on a short last page.
        for (int line = 0; line < 7 && start + line < this.textLines.length; line++) {
            GfxUtil.drawOutlined(graphics, this.textLines[start + line], 15, 35 + (TextConfig.lineHeight * line), 0, 16777215, 4330753);
        }
        // The right soft key shows the page as "current/total", both counted from 1.
        GfxUtil.drawSoftKeys(graphics, "确定", new StringBuffer().append(String.valueOf(this.pageIndex + 1)).append("/").append(String.valueOf(this.pageCount + 1)).toString(), 0);
    }

    /**
     * One key group moves forward and is clamped at pageCount, the other moves back and is clamped
     * at 0. Confirm keys clear the page and return to the stored screen.
     */
    private void updateTextPage() {
        if (KeyInput.isPressed(4096) || KeyInput.isPressed(512)) {
            this.pageIndex++;
            if (this.pageIndex >= this.pageCount + 1) {
                this.pageIndex = this.pageCount;
                return;
            }
        } else if (KeyInput.isPressed(2048) || KeyInput.isPressed(8)) {
            this.pageIndex--;
            if (this.pageIndex <= 0) {
                this.pageIndex = 0;
                return;
            }
        } else if (KeyInput.isPressed(32768) || KeyInput.isPressed(64) || KeyInput.isPressed(262144)) {
            closeTextPage();
            GameState.setScreen(GameState.previousScene);
        }
    }

    /**
     * Any held key leaves screen 40 for screen 9.
     */
    private static void pollStartGame() {
        if (KeyInput.hasKeysDown()) {
            GameState.setScreen(9);
        }
    }

    /**
     * Also clears GameState.overlay.active, so a page opened over another view does not leave that
     * overlay marked active.
     */
    private void closeTextPage() {
        this.dialogTitle = null;
        this.textLines = null;
        this.pageIndex = 0;
        GameState.overlay.active = false;
        System.gc();
    }

    /**
     * Screens with no case here, such as 12, get no update from this class.
     */
    public final void update() {
        switch (GameState.screen) {
            case 0:
                updateSplash();
                return;
            case 1:
                updateSoundPrompt();
                return;
            case 2:
                updateTitleScene();
                return;
            case 3:
                updateMenu();
                return;
            case 4:
            case 6:
                updateTextPage();
                return;
            case 5:
                updateSoundOptions();
                return;
            case 36:
            	updateNpcInfo();
            	return;
            case 40:
                pollStartGame();
                return;
            default:
                return;
        }
    }

    public final void paint(Graphics graphics) {
        switch (GameState.screen) {
            case 0:
                paintSplash(graphics);
                return;
            case 1:
                paintSoundPrompt(graphics);
                return;
            case 2:
                paintTitleScene(graphics);
                return;
            case 3:
                paintMenu(graphics);
                return;
            case 4:
            case 6:
                paintTextPage(graphics);
                return;
            case 5:
                paintSoundOptions(graphics);
                return;
            case 36:
                paintNpcInfo(graphics);
                return;
            case 40:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                graphics.setColor(16777215);
                // Anchor 0 is treated as TOP|LEFT, so the message starts at the screen's top-left
                // corner.
                graphics.drawString("请在手机上运行游戏！", 0, 0, 0);
                return;
            default:
                return;
        }
    }
    
    /**
     * The head image region goes at (15,7). The description scrolls inside a clip from x 25 to 167
     * and y 100 to 190. The name is wrapped to one character's width, so it reads downward along
     * the right edge. Yellow side arrows appear only in browse mode 0.
     */
    private void paintNpcInfo(Graphics g) {
        infoPanel.paint(g);
        GfxUtil.drawRegion(g, headImage, 15, 7, headRegionX, headRegionY, headRegionW, headRegionH, 0);
        g.setColor(0xFFFFFF);
        g.setClip(20 + 5, 100, 146 - 4, 90);
        for (int i = 0; i < textLines.length; i++) {
            g.drawString(textLines[i], 20 + 5, textY + i * TextConfig.lineHeight, 0);
        }
        g.setClip(0, 0, 176, 208);
        for (int i = 0; i < nameLines.length; i++) {
            g.drawString(nameLines[i], 176 - TextConfig.charWidth - 2, 5 + i * TextConfig.lineHeight, 0);
        }
        if (GameState.npcViewMode == 0) {
            g.setColor(0xFFFF00);
            g.fillTriangle(9, 150, 18, 145, 18, 155);
            g.fillTriangle(168, 150, 159, 145, 159, 155);
        }
    }
    
    public final void openNpcInfo() {
        GameState.previousScene = GameState.screen;
        // Panel type 9 frames the gallery. It stays until closeNpcInfo releases it.
        infoPanel = new UiPanel((byte) 9);
        loadNpcInfo();
    }
    
    /**
     * Reads /npc/<npcIndex>.info in this order: a UTF name, a byte head id, four shorts giving the
     * x, y, width and height of the head region, then a UTF description. Head id 2, for example,
     * loads /head/2. The same StringBuffer is cleared and reused for the second path.
     */
    private void loadNpcInfo() {
        StringBuffer sb = new StringBuffer();
        sb.append("/npc/");
        sb.append(GameState.npcIndex);
        sb.append(".info");
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(sb.toString()));
        try {
            npcName = dis.readUTF();
            byte headId = dis.readByte();
            sb.delete(0, sb.length());
            sb.append("/head/");
            sb.append(headId);
            headImage = GfxUtil.loadImage(sb.toString());
            headRegionX = dis.readShort();
            headRegionY = dis.readShort();
            headRegionW = dis.readShort();
            headRegionH = dis.readShort();
            String info = dis.readUTF();
            textLines = GfxUtil.wrap(TextConfig.font, info, 126);
            nameLines = GfxUtil.wrap(TextConfig.font, npcName, TextConfig.charWidth);
            textReady = true;
            // 182 is 100 + 82, which places the first line near the bottom of the 100–190 window
            // so the text scrolls in from below.
            textY = 100 + 82;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Engine.close(dis);
        }
    }
    
    /**
     * Moves the text up one pixel per frame. Once the bottom of the whole block (textY +
     * lines*lineHeight) passes above y 100, it jumps back to 182. With 5 lines, for example, that
     * happens when textY drops below 100 - 5*lineHeight.
     */
    private void updateNpcInfo() {
        // 介绍文字循环向上滚动
        if (textReady) {
            textY--;
            if (textY + textLines.length * TextConfig.lineHeight < 100) {
                textY = 100 + 82;
            }
        }
        if (GameState.npcViewMode == 0) {
            if (KeyInput.isPressed(16384) || KeyInput.isPressed(128)) {
                GameState.npcIndex++;
                // Sixteen entries, numbered 0 to 15, wrap in both directions. Each step reloads
                // the entry from its resource.
                if (GameState.npcIndex == 16) {
                    GameState.npcIndex = 0;
                }
                loadNpcInfo();
            } else if (KeyInput.isPressed(8192) || KeyInput.isPressed(32)) {
                GameState.npcIndex--;
                if (GameState.npcIndex < 0) {
                    GameState.npcIndex = 15;
                }
                loadNpcInfo();
            } else if (KeyInput.isPressed(262144) || KeyInput.isPressed(524288) || KeyInput.isPressed(32768)) {
                closeNpcInfo();
            }
        } else if (KeyInput.isPressed(262144) || KeyInput.isPressed(524288) || KeyInput.isPressed(32768)) {
            GameState.overlay.active = false;
            closeNpcInfo();
        }
    }
    
    /**
     * Frees the panel and the entry's image and text, then returns to the stored screen. If that
     * screen is 10, it calls resume() on GameState.game.
     */
    private void closeNpcInfo() {
        if (infoPanel != null) {
            infoPanel.release();
        }
        infoPanel = null;
        headImage = null;
        textLines = null;
        GameState.setScreen(GameState.previousScene);
        
        if (GameState.screen == 10) {
        	GameState.game.resume();
        }
    }

    /**
     * Works like openHelp but reads /about.bin and uses a different title. The current screen is
     * again the return target.
     */
    public final void openAbout() {
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/about.bin"));
        try {
            String aboutText = dis.readUTF();
            setTextPage(aboutText, GameState.screen, "关于隋唐");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Engine.close(dis);
        }
    }
}
