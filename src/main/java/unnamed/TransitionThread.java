/*
 * Runs on its own thread once the constructor has reset progress and installed the loading overlay
 * and tips. It frees the menu and stops the music. For a new game or a save it drops the player
 * and resets the engine. It empties the shared display lists, then builds a player if there is
 * none, builds the map and places the player. It ends by handing the overlay to KeyInput and
 * setting needsReload for the game screen.
 */
package unnamed;

/**
 * Builds the world behind the loading screen: a new game (loadMode 0, or the save when the title
 * menu's "continue" is chosen), the save (loadMode 1) or a warp (loadMode -1) to
 * GameCanvas.warpTarget = {map, view x, view y, player tile x, player tile y, facing}.
 */
public final class TransitionThread extends Thread
{
    private static final String[] TIPS = {"提示：", "方向键行走，5键对话", "右软键打开菜单"};

    public TransitionThread(final int kind)
    {
        GameState.progress = 0;
        KeyInput.overlay = new Sprite(47);
        KeyInput.helpLines = TransitionThread.TIPS;
    }

    public void run()
    {
        GameState.menuScreen.releaseResources();
        KeyInput.stopMusic();
        // loadMode 0 with menuIndex 0 gives a fresh game; loadMode 0 with menuIndex 1, or loadMode
        // 1, reads slot 1.
        final boolean fromSave = GameState.loadMode == 1 || GameState.loadMode == 0 && GameState.menuIndex == 1;
        if (GameState.loadMode >= 0)
        {
            // Load modes 0 and 1 overwrite any warp target with this starting place and clear the
            // player, so the block below builds a new one.
            GameCanvas.warpTarget = new int[] {26, 96, 0, 10, 8, 2};
            GameCanvas.stage = null;
            Engine.reset();
        }
        // The five lists are emptied while holding the lock on sprites, so code that synchronizes
        // on that vector sees them cleared together.
        synchronized (GameCanvas.sprites)
        {
            GameCanvas.sprites.removeAllElements();
            GameCanvas.effects.removeAllElements();
            GameCanvas.overlays.removeAllElements();
            GameCanvas.labels.removeAllElements();
            GameCanvas.pendingEffects.removeAllElements();
        }
        GameState.script.stop();
        // After a warp (loadMode -1) the player is normally still set, so it keeps its party, its
        // script variables and its animation table.
        if (GameCanvas.stage == null)
        {
            GameState.canvas.animations = new Sprite[280];
            GameState.script.vars = new int[12];
            GameCanvas.stage = new Player();
            if (fromSave)
            {
                // If a load fails, the stack trace is printed and the game goes on with the
                // freshly built player.
                try
                {
                    GameMap.load(1);
                    GameCanvas.stage.load(1);
                    Quest.load(1);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        final int[] place = GameCanvas.warpTarget;
        GameCanvas.world = new GameMap(place[0]);
        GameCanvas.world.viewX = place[1];
        GameCanvas.world.viewY = place[2];
        GameCanvas.stage.moveTo(place[3], place[4], place[5]);
        GameCanvas.stage.state = 0;
        // The lists were emptied above, so the player is the first sprite added.
        GameCanvas.sprites.addElement(GameCanvas.stage);
        KeyInput.pendingResource = KeyInput.overlay;
        KeyInput.pendingResourceName = "loading";
        // Set last, after the map and player are in place, so the reload starts from a finished
        // world.
        GameState.gameScreen.needsReload = true;
    }
}
