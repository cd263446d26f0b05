/*
 * Runs one fight as a phase machine driven each frame from update while the state is 21. start
 * reads the enemy row, installs the instance in GameState.fightScreen, switches the state and
 * takes the first turn. Turns cycle through members 0 to 2 and then the enemy (3), skipping
 * members who have not joined or have no life. The enemy's move is resolved inside nextTurn and
 * shown as a message; confirming a message passes the turn again. Phases 4 and 5 wait for a
 * confirm and then leave through leave, which clears GameState.fightScreen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The fight (state 21): the joined members and one enemy from /data/enemy.txt take turns. Each
 * living member picks 攻击, 武学 or 物品, then the enemy hits a living member. A win pays out and
 * lets the story script go on; a loss goes back to the title.
 */
public final class FightScreen
{
    /**
     * In phase 0 the cursor indexes these: 0 strikes, 1 and 2 open the lists, and openList
     * receives the cursor, so the list number is also the phase number.
     */
    private static final String[] COMMANDS = {"攻击", "武学", "物品"};
    // The enemy's place in the turn order, after the three members.
    static final int ENEMY = 3;
    public boolean bossFight;
    // 0 command menu, 1 skill list, 2 item list, 3 message, 4 won, 5 lost.
    int phase;
    /**
     * The member index 0 to 2, or ENEMY; it is -1 before the first turn.
     */
    int actor;
    /**
     * An index into COMMANDS in phase 0, or into choices in phases 1 and 2.
     */
    int cursor;
    String name;
    int life;
    int maxLife;
    int attack;
    int defence;
    int experience;
    int money;
    /**
     * In phases 0 to 2 this is a red hint above the box; in phases 3 to 5 it is the text shown in
     * the box.
     */
    private String message;
    // Skill or item ids of the open list.
    private final Vector choices = new Vector();
    private Image background;
    private Image enemyImage;

    public static void start(final int enemy, final boolean boss)
    {
        final FightScreen fight = new FightScreen();
        fight.bossFight = boss;
        // id name life attack defence experience money sprite description
        final String[] row = Engine.row(Engine.table("/data/enemy.txt"), enemy);
        fight.name = row[1];
        fight.life = Integer.parseInt(row[2]);
        fight.maxLife = fight.life;
        fight.attack = Integer.parseInt(row[3]);
        fight.defence = Integer.parseInt(row[4]);
        fight.experience = Integer.parseInt(row[5]);
        fight.money = Integer.parseInt(row[6]);
        fight.background = GfxUtil.loadImage("/fight/bg.png");
        fight.enemyImage = GfxUtil.loadImage("/fight/enemy" + row[7] + ".png");
        // Set to -1 so the first nextActor looks at (-1 + 1) % 4 = 0, the first member, first.
        fight.actor = -1;
        GameState.fightScreen = fight;
        // Music is stopped here before setScreen, which plays music for state 21.
        KeyInput.stopMusic();
        KeyInput.clearKeys();
        GameState.setScreen(21);
        fight.nextTurn();
    }

    // The damage of one blow: attack (with a skill's power) less half the defence, plus up to an
    // eighth of the attack by chance, and never below 1.
    static int damage(final int attack, final int defence)
    {
        // Example: attack 40 against defence 30 gives 40 - 15 = 25 plus random(0, 5). Attack 3
        // against defence 20 gives -7 plus random(0, 0), which the max raises to 1.
        return Math.max(1, attack - defence / 2 + GfxUtil.random(0, attack / 8));
    }

    private static Hero member(final int i)
    {
        return GameCanvas.stage.party[i];
    }

    static boolean alive(final int i)
    {
        // attributes[0] is life: it is cut by damage, floored at 0, and drawn beside 生.
        return member(i).joined && member(i).attributes[0] > 0;
    }

    // The next to act after turn from: a living member or the enemy (ENEMY).
    static int nextActor(final int from)
    {
        // Tries the next three places in the cycle 0, 1, 2, 3. From 0, 1 or 2 the enemy is among
        // them, so the loop returns.
        for (int i = 1; i <= ENEMY; ++i)
        {
            final int next = (from + i) % (ENEMY + 1);
            if (next == ENEMY || alive(next))
            {
                return next;
            }
        }
        // Reached only from -1, where places 0 to 2 are tried; if no member is alive, the turn
        // goes to the enemy.
        return ENEMY;
    }

    // A random living member for the enemy to hit, -1 when none is left.
    static int pickTarget()
    {
        // Sized for the three member places, the most that can be alive.
        final int[] living = new int[ENEMY];
        int n = 0;
        for (int i = 0; i < ENEMY; ++i)
        {
            if (alive(i))
            {
                living[n++] = i;
            }
        }
        return n == 0 ? -1 : living[GfxUtil.random(0, n - 1)];
    }

    // Passes the turn on; the enemy acts at once and says what it did.
    void nextTurn()
    {
        // The cursor, phase and message are reset so each member's turn opens on a fresh command
        // menu.
        this.actor = nextActor(this.actor);
        this.cursor = 0;
        this.phase = 0;
        this.message = null;
        if (this.actor != ENEMY)
        {
            return;
        }
        final int target = pickTarget();
        if (target >= 0)
        {
            final Hero hero = member(target);
            // The target's Stats.index(6) attribute is passed as the defence.
            final int hit = damage(this.attack, hero.attributes[Stats.index(6)]);
            // Life is floored at 0, which is the value alive and pickTarget test.
            hero.attributes[0] = Math.max(0, hero.attributes[0] - hit);
            this.say(this.name + "攻击" + hero.name + "，造成" + hit + "点伤害");
        }
        // This is checked after the blow, so one that fells the last member ends the fight. When
        // no target was found, message is still null from the reset above, and the empty prefix
        // keeps "null" out of the text.
        if (pickTarget() < 0)
        {
            this.say((target < 0 ? "" : this.message + "\n") + "全军覆没……");
            // This comes after say, which set phase 3, so a confirm leaves the fight instead of
            // passing the turn.
            this.phase = 5;
        }
    }

    private void say(final String text)
    {
        this.message = text;
        // Phase 3 makes update wait for a confirm, which then calls nextTurn.
        this.phase = 3;
    }

    // The acting member hits the enemy with power added to its attack.
    private void strike(final String how, final int power)
    {
        final Hero hero = member(this.actor);
        // The member's Stats.index(4) attribute is used as attack, plus the skill's power (0 for a
        // plain 攻击).
        final int hit = damage(hero.attributes[Stats.index(4)] + power, this.defence);
        this.life = Math.max(0, this.life - hit);
        this.say(hero.name + how + "，造成" + hit + "点伤害");
        if (this.life == 0)
        {
            // win runs after say because it appends to this.message, so the reward follows the
            // blow's text.
            this.win();
        }
    }

    // Pays every joined member; a fallen one gets up with 1 life.
    private void win()
    {
        final Player stage = GameCanvas.stage;
        // Example: 35 experience gives 3 training points; 5 experience gives max(1, 0) = 1.
        final int points = Math.max(1, this.experience / 10);
        for (int i = 0; i < ENEMY; ++i)
        {
            if (member(i).joined)
            {
                member(i).gainExperience(this.experience);
                // A member at 0 life rises with 1, while a living member keeps its life.
                member(i).attributes[0] = Math.max(1, member(i).attributes[0]);
            }
        }
        // The money reward is added to stats[0].
        stage.trainingValues[0] += points;
        stage.stats[0] += this.money;
        this.say(this.message + "\n" + this.name + "被打败了！\n经验" + this.experience + " 金钱" + this.money + " 修炼" + points);
        this.phase = 4;
    }

    // Fills choices with the acting member's skills (1) or the fight items (2).
    private void openList(final int list)
    {
        // Cleared first, so an empty source leaves choices empty, and update then shows the "none"
        // hint.
        this.choices.removeAllElements();
        if (list == 1)
        {
            final SkillList skills = GameCanvas.stage.skillLists[this.actor];
            for (int i = 0; i < skills.size(); ++i)
            {
                // Ids are boxed as Short because a Vector holds only objects.
                this.choices.addElement(new Short(skills.idAt(i)));
            }
        }
        else
        {
            final Vector items = GameCanvas.stage.items;
            for (int i = 0; i < items.size(); ++i)
            {
                // Each inventory entry is a short[] with the item id at [0]. Only effects 0 and 1
                // are offered, the two that useItem's message labels life or inner force.
                final short id = ((short[]) items.elementAt(i))[0];
                if (new Item(id).effect <= 1)
                {
                    this.choices.addElement(new Short(id));
                }
            }
        }
        // The phase only changes when the list has entries, so the modulo by count in update never
        // divides by zero.
        if (this.choices.size() > 0)
        {
            this.phase = list;
            this.cursor = 0;
        }
    }

    private short chosen()
    {
        return ((Short) this.choices.elementAt(this.cursor)).shortValue();
    }

    private void useSkill()
    {
        final String[] row = Engine.row(Engine.skills, this.chosen());
        final int[] attributes = member(this.actor).attributes;
        final int cost = Integer.parseInt(row[3]);
        // With too little inner force, only the hint is set: the phase stays 1, the list stays
        // open and the turn is not spent.
        if (attributes[1] < cost)
        {
            this.message = "内力不足";
            return;
        }
        // attributes[1] is the inner force drawn beside 内, paid before the strike.
        attributes[1] -= cost;
        this.strike("使出" + row[1], Integer.parseInt(row[2]));
    }

    private void useItem()
    {
        final Item item = new Item(this.chosen());
        final Hero hero = member(this.actor);
        final int restored = item.restore(hero);
        // One unit of the item is taken from inventory list 0. The list is not refreshed, but say
        // moves to phase 3 and the next turn reopens the menu.
        GameCanvas.stage.removeItem(0, this.chosen(), 1);
        this.say(hero.name + "服下" + item.name + "，" + (item.effect == 0 ? "生命" : "内力") + "恢复到" + restored);
    }

    public void update()
    {
        // Either of two key bits counts as confirm.
        final boolean confirm = KeyInput.isPressed(32768) || KeyInput.isPressed(262144);
        // Phases 3 to 5 only wait for confirm; every other key is ignored.
        if (this.phase >= 3)
        {
            if (confirm)
            {
                KeyInput.clearKeys();
                if (this.phase == 3)
                {
                    this.nextTurn();
                }
                else
                {
                    this.leave(this.phase == 4);
                }
            }
            return;
        }
        // This is never zero: phase 0 has three commands, and list phases are entered only with
        // entries.
        final int count = this.phase == 0 ? COMMANDS.length : this.choices.size();
        if (KeyInput.isPressed(2048) || KeyInput.isPressed(8))
        {
            // Adding count - 1 keeps the value non-negative: cursor 0 of 3 wraps to 2.
            this.cursor = (this.cursor + count - 1) % count;
        }
        else if (KeyInput.isPressed(4096) || KeyInput.isPressed(512))
        {
            this.cursor = (this.cursor + 1) % count;
        }
        else if (KeyInput.isPressed(524288) && this.phase > 0)
        {
            // Backing out of a list puts the menu cursor on the command that opened it, 1 for
            // skills and 2 for items.
            this.cursor = this.phase;
            this.phase = 0;
            this.message = null;
        }
        else if (confirm)
        {
            this.message = null;
            if (this.phase == 0 && this.cursor == 0)
            {
                this.strike("攻击", 0);
            }
            else if (this.phase == 0)
            {
                this.openList(this.cursor);
                // A phase still at 0 means openList found nothing, so the hint names which list
                // was empty.
                this.message = this.phase == 0 ? (this.cursor == 1 ? "尚未学会武学" : "没有可用的物品") : null;
            }
            else if (this.phase == 1)
            {
                this.useSkill();
            }
            else
            {
                this.useItem();
            }
        }
    }

    // Back to the world after a win, to the title after a loss.
    private void leave(final boolean won)
    {
        // Music stops first, since setScreen starts the music of the state it enters.
        KeyInput.stopMusic();
        if (won)
        {
            GameState.setScreen(10);
            // The script is resumed only after the state is back to 10.
            GameState.script.resume();
        }
        else
        {
            // After a loss the key state, cached refs and script are reset, and state 3's prepare
            // runs for the title.
            GameState.loadMode = 0;
            KeyInput.reset();
            GameCanvas.clearCachedRefs();
            GameState.script.stop();
            GameState.setScreen(3);
        }
        GameState.fightScreen = null;
    }

    public void render(final Graphics g)
    {
        final int lh = TextConfig.lineHeight;
        GfxUtil.clear(0, g);
        g.setFont(TextConfig.font);
        g.drawImage(this.background, 0, 0, 20);
        if (this.life > 0)
        {
            g.drawImage(this.enemyImage, 88, 56, 3);
        }
        GfxUtil.drawOutlined(g, this.name + " " + this.life + "/" + this.maxLife, 88, 4, 17, 16777215, 4330753);
        // The party: name, life and inner force, the acting member marked.
        final int top = 208 - 3 * lh - 8;
        GfxUtil.drawFrame(g, 0, top, 176, 208 - top, 0);
        for (int i = 0, y = top + 4; i < ENEMY; ++i)
        {
            final Hero hero = member(i);
            if (hero.joined)
            {
                // Yellow (0xFFFF00) marks the acting member while it chooses, white marks a living
                // member and grey a fallen one.
                g.setColor(i == this.actor && this.phase < 3 ? 16776960 : hero.attributes[0] > 0 ? 16777215 : 8421504);
                g.drawString(hero.name, 8, y, 20);
                g.drawString("生", 56, y, 20);
                GameState.drawNumber(g, hero.attributes[0], 70, y);
                g.drawString("内", 116, y, 20);
                GameState.drawNumber(g, hero.attributes[1], 130, y);
                // y moves on only for joined members, so the rows pack together without gaps.
                y += lh;
            }
        }
        // The menu, a list or a message above the party.
        final int boxTop = top - 3 * lh - 10;
        GfxUtil.drawFrame(g, 0, boxTop, 176, 3 * lh + 8, 0);
        if (this.phase >= 3)
        {
            this.drawMessage(g, boxTop + 4, lh);
            return;
        }
        final int count = this.phase == 0 ? COMMANDS.length : this.choices.size();
        // A three-row window that keeps the cursor in view. For 5 entries with the cursor on 4 it
        // gives min(3, 2) = 2, showing rows 2 to 4; with the cursor on 0 it gives 0.
        final int first = Math.max(0, Math.min(this.cursor - 1, count - 3));
        for (int i = first; i < count && i < first + 3; ++i)
        {
            final int y = boxTop + 4 + (i - first) * lh;
            g.setColor(i == this.cursor ? 16776960 : 16777215);
            final short id = this.phase == 0 ? 0 : ((Short) this.choices.elementAt(i)).shortValue();
            if (this.phase == 0)
            {
                g.drawString(COMMANDS[i], 20, y, 20);
            }
            else if (this.phase == 1)
            {
                g.drawString(Engine.skillName(id), 20, y, 20);
                // Anchor 24 is TOP|RIGHT, so the cost is right-aligned at x 168.
                g.drawString("内力" + Engine.row(Engine.skills, id)[3], 168, y, 24);
            }
            else
            {
                g.drawString(Engine.itemName(id), 20, y, 20);
                g.drawString("x" + GameCanvas.stage.countOf(0, id), 168, y, 24);
            }
            if (i == this.cursor)
            {
                g.drawString(">", 8, y, 20);
            }
        }
        if (this.message != null)
        {
            // The hint is centred (TOP|HCENTER) one line above the box.
            GfxUtil.drawOutlined(g, this.message, 88, boxTop - lh, 17, 16711680, 0);
        }
    }

    private void drawMessage(final Graphics g, final int y, final int lh)
    {
        final String[] lines = GfxUtil.wrap(TextConfig.font, this.message, 160);
        g.setColor(16777215);
        final int first = Math.max(0, lines.length - 3);
        for (int i = first; i < lines.length; ++i)
        {
            g.drawString(lines[i], 8, y + (i - first) * lh, 20);
        }
    }
}
