package unnamed;

/**
 * The story script: /script/NAME.txt, one command a line, its arguments split at spaces (the last
 * one takes the rest of the line). Commands run one after another until one of them has to wait;
 * that one sets blocking, and the screen that waits on it releases it.
 */
public final class Script
{
    /**
     * While true, update runs nothing; the waiting screen clears it through resume or notifyDone.
     */
    public boolean blocking;
    // Script variables: 9 holds the option menu's answer, 11 hides the world.
    public int[] vars = new int[12];
    private String[] lines;
    /**
     * Index of the next line to run.
     */
    private int pc;

    // Starts a script; it runs on the next update.
    public void run(final String name)
    {
        // Starting a script drops any script that was running or waiting.
        this.lines = Engine.lines("/script/" + name + ".txt");
        this.pc = 0;
        this.blocking = false;
    }

    public void stop()
    {
        // isRunning is false from here on.
        this.lines = null;
        this.blocking = false;
    }

    public boolean isRunning()
    {
        return this.lines != null;
    }

    // The world's script goes on after a page it opened closes.
    public void resume()
    {
        this.blocking = false;
    }

    public void notifyDone()
    {
        this.resume();
    }

    public void update()
    {
        // Runs as many commands as it can in one update, so a script with no waiting command
        // finishes in a single frame.
        while (this.lines != null && !this.blocking)
        {
            // Running past the last line ends the script, just as "end" does.
            if (this.pc >= this.lines.length)
            {
                this.lines = null;
                return;
            }
            // pc moves on before execute, so a jump replaces it and "say" can look at the
            // following line through lines[pc].
            final String line = this.lines[this.pc++];
            final int space = line.indexOf(' ');
            // "goto a" gives command "goto" and args "a"; a line with no space gives empty args.
            this.execute(space < 0 ? line : line.substring(0, space), space < 0 ? "" : line.substring(space + 1).trim());
        }
    }

    private void jump(final String label)
    {
        // The first matching label wins. The whole line must read exactly "label NAME", with one
        // space and nothing trailing.
        for (int i = 0; i < this.lines.length; ++i)
        {
            if (this.lines[i].equals("label " + label))
            {
                // Resumes after the label line, which would do nothing anyway.
                this.pc = i + 1;
                return;
            }
        }
        throw new IllegalArgumentException("no label " + label);
    }

    /**
     * Throws when one of the first n arguments is missing or is not a number.
     */
    private static int[] ints(final String[] a, final int n)
    {
        final int[] result = new int[n];
        for (int i = 0; i < n; ++i)
        {
            result[i] = Integer.parseInt(a[i]);
        }
        return result;
    }

    private void execute(final String command, final String args)
    {
        final GameCanvas game = GameState.gameScreen;
        final Player player = GameCanvas.stage;
        final String[] a = Engine.split(args, 8);
        final int[] n;
        if (command.equals("label"))
        {
            // Only a jump target.
            return;
        }
        if (command.equals("goto"))
        {
            this.jump(a[0]);
        }
        else if (command.equals("if"))
        {
            // if VAR VALUE LABEL: jumps when vars[VAR] equals VALUE.
            n = ints(a, 2);
            // VAR must be 0 to 11, the size of vars.
            if (this.vars[n[0]] == n[1])
            {
                this.jump(a[2]);
            }
        }
        else if (command.equals("ifmap"))
        {
            if (GameCanvas.world.id == Integer.parseInt(a[0]))
            {
                this.jump(a[1]);
            }
        }
        else if (command.equals("ifstage"))
        {
            // ifstage N LABEL: jumps when the story stage has reached N.
            if (player.stats[1] >= Integer.parseInt(a[0]))
            {
                this.jump(a[1]);
            }
        }
        else if (command.equals("ifitem"))
        {
            // ifitem KIND ID LABEL: jumps when the party holds one.
            n = ints(a, 2);
            if (player.countOf(n[0], n[1]) > 0)
            {
                this.jump(a[2]);
            }
        }
        else if (command.equals("set"))
        {
            n = ints(a, 2);
            this.vars[n[0]] = n[1];
        }
        else if (command.equals("end"))
        {
            this.lines = null;
        }
        else if (command.equals("stage"))
        {
            player.stats[1] = Integer.parseInt(a[0]);
        }
        else if (command.equals("join"))
        {
            player.party[Integer.parseInt(a[0])].joined = true;
        }
        else if (command.equals("give"))
        {
            n = ints(a, 3);
            player.addItem(n[0], n[1], n[2]);
        }
        else if (command.equals("money"))
        {
            player.stats[0] += Integer.parseInt(a[0]);
        }
        else if (command.equals("quest"))
        {
            Quest.current = Integer.parseInt(a[0]);
            GameState.questChanged = true;
        }
        else if (command.equals("town"))
        {
            GameCanvas.chapterId = Integer.parseInt(a[0]);
        }
        else if (command.equals("drawMode"))
        {
            game.drawMode = Integer.parseInt(a[0]);
        }
        else if (command.equals("rain"))
        {
            game.raining = a[0].equals("1");
        }
        else if (command.equals("addField"))
        {
            n = ints(a, 4);
            GameCanvas.addField(n[0], n[1], n[2], n[3], a[4]);
        }
        else if (command.equals("addFieldAt"))
        {
            n = ints(a, 4);
            game.addFieldAt(n[0], n[1], n[2], n[3], a[4]);
        }
        else if (command.equals("clearField"))
        {
            game.clearField(Integer.parseInt(a[0]));
        }
        else if (command.equals("movePlayerTo"))
        {
            n = ints(a, 3);
            GameCanvas.movePlayerTo(n[0], n[1], n[2]);
        }
        else if (command.equals("enterField"))
        {
            n = ints(a, 2);
            game.enterField(n[0], n[1]);
        }
        else if (command.equals("moveField"))
        {
            n = ints(a, 4);
            game.moveField(n[0], n[1], n[2], n[3]);
        }
        else if (command.equals("moveFieldsByStep"))
        {
            GameCanvas.moveFieldsByStep(Integer.parseInt(a[0]));
        }
        else if (command.equals("resetFields"))
        {
            GameCanvas.resetFields(a[0].equals("1"));
        }
        else if (command.equals("selectField"))
        {
            GameCanvas.selectField(Integer.parseInt(a[0]));
        }
        else if (command.equals("setFieldParam"))
        {
            n = ints(a, 2);
            game.setFieldParam(n[0], n[1]);
        }
        else if (command.equals("setFieldPos"))
        {
            n = ints(a, 3);
            game.setFieldPos(n[0], n[1], n[2]);
        }
        else if (command.equals("setFieldState"))
        {
            n = ints(a, 2);
            game.setFieldState(n[0], n[1]);
        }
        else if (command.equals("setFieldText"))
        {
            // Waits until every standing NPC given a walk has finished it.
            game.setFieldText(Integer.parseInt(a[0]), a[1]);
            game.transitionOut = true;
            // The text command also starts the screen's transition out and waits for it.
            this.blocking = true;
        }
        else if (command.equals("triggerFirstNpc"))
        {
            GameCanvas.triggerFirstNpc();
        }
        else if (command.equals("moveCamera"))
        {
            n = ints(a, 3);
            // Set before the call, so a camera move that releases the script at once is not
            // overridden.
            this.blocking = true;
            game.moveCamera(n[0], n[1], n[2]);
        }
        else if (command.equals("dialog"))
        {
            // dialog TYPE TEXT: types 1 to 3 wait until the dialog closes.
            final int type = Integer.parseInt(a[0]);
            // The text is cut from args, not from a, so its spaces survive: "dialog 1 Go on now"
            // gives type 1 and "Go on now".
            game.openDialog(args.substring(a[0].length()).trim(), type);
            // Type 0 shows the dialog and the script runs straight on.
            this.blocking = type != 0;
        }
        else if (command.equals("say"))
        {
            // say PORTRAIT SIDE TEXT: waits until the last page is read; the box stays up for
            // a say that follows.
            n = ints(a, 2);
            // A say followed by another say is not the last, so they share one box; end of script
            // or any other command makes it last.
            final boolean last = this.pc >= this.lines.length || !this.lines[this.pc].startsWith("say ");
            // The third field of a three-way split keeps the text whole, spaces included.
            game.openTextPage(Engine.split(args, 3)[2], n[0], n[1], last);
            this.blocking = true;
        }
        else if (command.equals("closeMessage"))
        {
            game.closeMessage();
        }
        else if (command.equals("option"))
        {
            // option PROMPT OPTION/OPTION...: the answer, from 1, goes to vars[9].
            final String[] p = Engine.split(args, 2);
            // "Yes/No" becomes "Yes\nNo", one option a line.
            game.openOptionMenu(p[0], p[1].replace('/', '\n'));
            this.blocking = true;
        }
        else if (command.equals("panel"))
        {
            // panel TYPE RETURN EFFECT TEXT
            final String[] p = Engine.split(args, 4);
            // openPanel takes text, return, type, effect: not the order the script writes them.
            game.openPanel(p[3], Integer.parseInt(p[1]), Integer.parseInt(p[0]), p[2]);
            GameState.setScreen(14);
            this.blocking = true;
        }
        else if (command.equals("title"))
        {
            // title RETURN TEXT
            final String[] p = Engine.split(args, 2);
            game.openTitle(p[1], Integer.parseInt(p[0]));
            GameState.setScreen(15);
            this.blocking = true;
        }
        else if (command.equals("banner"))
        {
            n = ints(a, 5);
            game.showBanner(n[0], n[1], n[2], n[3], n[4]);
            this.blocking = true;
        }
        else if (command.equals("letterbox"))
        {
            GameCanvas.setLetterbox(Integer.parseInt(a[0]));
        }
        else if (command.equals("flash"))
        {
            KeyInput.flashing = a[0].equals("1");
        }
        else if (command.equals("shake"))
        {
            game.startShake();
            this.blocking = true;
        }
        else if (command.equals("heavyShake"))
        {
            game.startHeavyShake(Integer.parseInt(a[0]));
            this.blocking = true;
        }
        else if (command.equals("effect"))
        {
            GameCanvas.openEffect(Integer.parseInt(a[0]));
        }
        else if (command.equals("releaseEffects"))
        {
            GameCanvas.releaseEffects();
        }
        else if (command.equals("clearPending"))
        {
            GameCanvas.clearPending();
        }
        else if (command.equals("warp"))
        {
            // warp MAP VIEWX VIEWY TILEX TILEY FACING (view in tiles); the script ends here.
            n = ints(a, 6);
            game.startTransition(n[0], n[1], n[2], n[3], n[4], n[5]);
            // Lines after a warp never run.
            this.lines = null;
        }
        else if (command.equals("shop"))
        {
            // shop KIND: 0 goods, 1 weapons; the script goes on when the shop is left.
            game.shopKind = Integer.parseInt(a[0]);
            GameState.setScreen(38);
            this.blocking = true;
        }
        else if (command.equals("fight"))
        {
            // fight ENEMY BOSS: the script goes on after a win.
            n = ints(a, 2);
            FightScreen.start(n[0], n[1] == 1);
            this.blocking = true;
        }
        else
        {
            // A misspelt command throws out of update.
            throw new IllegalArgumentException("unknown command " + command);
        }
    }
}
