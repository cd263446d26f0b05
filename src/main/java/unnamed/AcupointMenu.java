/*
 * Shows a scrollable grid of channel points for the selected skill and lets the player open points
 * by spending training points. The constructor reads three resources in a fixed order: point
 * names, required points and costs; the layout grid and two arrow grids; and per-skill point
 * lists. Every later step indexes into these arrays. A layout cell's value is the point id that
 * ties the grid to channelNames, costs and GameCanvas.stage.channelStates, and negative cells are
 * gaps the cursor skips. handleInput moves the cursor, cycles GameState.gameScreen.selectedIndex
 * and opens points; each move or opening recomputes the camera and description text that render
 * draws.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 经脉 / 穴位界面，负责绘制经脉图并处理技能解锁逻辑。
public final class AcupointMenu
{
    // 经脉界面的运行状态。
    private UiPanel panel;
    /**
     * Sheet of 24x15 tiles placed side by side; drawPoint picks one by frame number 0, 1 or 2.
     */
    private Image acupointImage;
    private String[] channelNames;
    /**
     * Indexed by point id; each entry is the point id that must already be open before tryUnlock
     * opens this one.
     */
    private short[] requiredIds;
    /**
     * Training points needed per point id; stored as a byte, so at most 127.
     */
    private byte[] costs;
    /**
     * Point id per grid cell, indexed [row][col]; a negative value leaves the cell empty.
     */
    private short[][] layout;
    /**
     * Arrow codes drawn below each cell, in the gap before the next row; a negative code means no
     * arrow.
     */
    private byte[][] markers;
    /**
     * Arrow codes drawn right of each cell, in the gap before the next column; same codes as
     * markers.
     */
    private byte[][] topMarkers;
    private short[] skillIds;
    /**
     * Per skill, the point ids that must all be open for refreshUnlocks to list the skill; render
     * also makes these points blink.
     */
    private short[][] prereqs;
    /**
     * Per skill, flat (col, row) pairs, each drawn as a vertical bar from that cell's centre down
     * to the centre of the cell below.
     */
    private short[][] branchLinks;
    /**
     * Per skill, flat (col, row) pairs, each drawn as a horizontal bar from that cell's centre to
     * the centre of the cell on its right.
     */
    private short[][] trunkLinks;
    private int cursorCol;
    private int cursorRow;
    /**
     * Map pixel shown at the screen's left and top edges; every drawing helper subtracts it from
     * map positions.
     */
    private int cameraX;
    private int cameraY;
    /**
     * Screen y of the first description line; it moves up while textScrolls is set.
     */
    private int textY;
    private String[] descLines;
    /**
     * Remaining training points read from the stage; tryUnlock compares costs against this cached
     * value.
     */
    private int playerPoints;
    private String pointsText;
    private boolean textScrolls;
    private String nameText;

    public AcupointMenu()
    {
        this.panel = new UiPanel((byte)17);
        this.acupointImage = GfxUtil.loadImage("/other/ui_XueWei");
        // The three loaders must run before clampCamera and updateDescription, which index layout
        // and costs, and before skillIds is read on the last line.
        this.loadChannelData();
        this.loadChannelUi();
        this.loadChannelSkill();
        // The start cell (row 6, column 3) must hold a point id of zero or more, because
        // updateDescription indexes costs with it and moveCursor relies on returning to a
        // non-empty cell.
        this.cursorCol = 3;
        this.cursorRow = 6;
        this.clampCamera();
        this.updateDescription();
        this.playerPoints = GameCanvas.stage.getTrainingPoints();
        this.pointsText = Integer.toString(this.playerPoints);
        // Relies on selectedIndex already being within skillIds when the menu opens.
        this.nameText = Engine.skillName(this.skillIds[GameState.gameScreen.selectedIndex]);
    }

    // 读取经脉点名称、解锁需求和消耗。
    private void loadChannelData()
    {
        // Record layout: a short count, then per point a UTF name, a short required-point id and a
        // byte cost. On a read error the trace is printed and the arrays keep what was read so
        // far, with null names and zeros after that.
        final DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream("/channel.data"));
        try
        {
            final short pointCount = input.readShort();
            this.channelNames = new String[pointCount];
            this.requiredIds = new short[pointCount];
            this.costs = new byte[pointCount];
            for (int i = 0; i < pointCount; ++i)
            {
                this.channelNames[i] = input.readUTF();
                this.requiredIds[i] = input.readShort();
                this.costs[i] = input.readByte();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            Engine.close(input);
        }
    }

    // 读取经脉图布局和两组箭头标记。
    private void loadChannelUi()
    {
        final DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream("/channel.ui"));
        try
        {
            // Three grids follow one another, each given as a byte row count, a byte column count
            // and then row-major cells: shorts for layout and bytes for the two marker grids.
            byte b = input.readByte();
            byte b2 = input.readByte();
            this.layout = new short[b][b2];
            for (int i = 0; i < b; ++i)
            {
                for (int j = 0; j < b2; ++j)
                {
                    this.layout[i][j] = input.readShort();
                }
            }
            b = input.readByte();
            b2 = input.readByte();
            this.markers = new byte[b][b2];
            for (int i = 0; i < b; ++i)
            {
                for (int j = 0; j < b2; ++j)
                {
                    this.markers[i][j] = input.readByte();
                }
            }
            b = input.readByte();
            b2 = input.readByte();
            this.topMarkers = new byte[b][b2];
            for (int i = 0; i < b; ++i)
            {
                for (int j = 0; j < b2; ++j)
                {
                    this.topMarkers[i][j] = input.readByte();
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            Engine.close(input);
        }
    }

    // 读取每个技能的编号、前置经脉和连线。
    private void loadChannelSkill()
    {
        final DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream("/channel.skill"));
        try
        {
            // Here the skill count is a single byte, unlike the short count in channel.data. Each
            // record is a short skill id followed by three lists (prerequisites, branch links,
            // trunk links), each stored as a byte length and that many shorts.
            final byte pointCount = input.readByte();
            this.skillIds = new short[pointCount];
            this.prereqs = new short[pointCount][];
            this.branchLinks = new short[pointCount][];
            this.trunkLinks = new short[pointCount][];
            for (int i = 0; i < pointCount; ++i)
            {
                this.skillIds[i] = input.readShort();
                byte b = input.readByte();
                this.prereqs[i] = new short[b];
                for (int j = 0; j < b; ++j)
                {
                    this.prereqs[i][j] = input.readShort();
                }
                b = input.readByte();
                this.branchLinks[i] = new short[b];
                for (int k = 0; k < b; ++k)
                {
                    this.branchLinks[i][k] = input.readShort();
                }
                b = input.readByte();
                this.trunkLinks[i] = new short[b];
                for (int l = 0; l < b; ++l)
                {
                    this.trunkLinks[i][l] = input.readShort();
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            Engine.close(input);
        }
    }

    // 判断经脉点是否属于当前所选技能的前置经脉。
    private boolean isSkillLinked(final int skillId)
    {
        // An out-of-range selection makes no point blink instead of throwing.
        if (GameState.gameScreen.selectedIndex < 0 || GameState.gameScreen.selectedIndex >= this.prereqs.length)
        {
            return false;
        }
        for (int i = 0; i < this.prereqs[GameState.gameScreen.selectedIndex].length; ++i)
        {
            if (skillId == this.prereqs[GameState.gameScreen.selectedIndex][i])
            {
                return true;
            }
        }
        return false;
    }

    // 绘制分支连线和主干连线。
    private void drawLinks(final Graphics g)
    {
        // Each list is read two entries at a time: the first entry of a pair is the column and the
        // second is the row, swapped into drawLink's (row, col) order. The lists therefore hold
        // whole pairs.
        for (int i = 0; i < this.branchLinks[GameState.gameScreen.selectedIndex].length; i += 2)
        {
            final short b = this.branchLinks[GameState.gameScreen.selectedIndex][i];
            this.drawLink(g, this.branchLinks[GameState.gameScreen.selectedIndex][i + 1], b, 0);
        }
        for (int i = 0; i < this.trunkLinks[GameState.gameScreen.selectedIndex].length; i += 2)
        {
            final short b = this.trunkLinks[GameState.gameScreen.selectedIndex][i];
            this.drawLink(g, this.trunkLinks[GameState.gameScreen.selectedIndex][i + 1], b, 1);
        }
    }

    // 绘制经脉图。
    public final void render(final Graphics g)
    {
        g.setColor(1848636);
        g.fillRect(0, 0, 176, 208);
        for (int row = 0; row < this.layout.length; ++row)
        {
            for (int col = 0; col < this.layout[row].length; ++col)
            {
                // Points in the selected skill's prereqs blink: when frameCount % 4 is 2 or 3 they
                // use tile frame 1, otherwise frame 0.
                if (this.isSkillLinked(this.layout[row][col]) && GameState.frameCount % 4L > 1L)
                {
                    this.drawPoint(g, this.layout[row][col], 1, row, col);
                }
                else
                {
                    this.drawPoint(g, this.layout[row][col], 0, row, col);
                }
            }
        }
        for (int row = 0; row < this.markers.length; ++row)
        {
            for (int col = 0; col < this.markers[row].length; ++col)
            {
                this.drawMarker(g, this.markers[row][col], row, col, 0);
            }
        }
        for (int row = 0; row < this.topMarkers.length; ++row)
        {
            for (int col = 0; col < this.topMarkers[row].length; ++col)
            {
                this.drawMarker(g, this.topMarkers[row][col], row, col, 1);
            }
        }
        // The cursor cell is drawn again with frame 2 over the grid and markers but before the
        // links and panel, so links show on top of it.
        this.drawPoint(g, this.layout[this.cursorRow][this.cursorCol], 2, this.cursorRow, this.cursorCol);
        this.drawLinks(g);
        this.panel.paint(g);
        g.setColor(16777215);
        g.drawString(this.pointsText, 140, 186, 0);
        // Anchor 17 is HCENTER|TOP, which centres the skill name on x 88.
        g.drawString(this.nameText, 88, 5, 17);
        // The clip confines the description to the 130x30 box at y 165 to 195; the other drawing
        // helpers reset the clip to the full screen before they draw.
        g.setClip(12, 165, 130, 30);
        for (int i = 0; i < this.descLines.length; ++i)
        {
            g.drawString(this.descLines[i], 12, this.textY + i * TextConfig.lineHeight, 0);
        }
    }

    // 绘制一段竖向或横向连线。
    private void drawLink(final Graphics g, final int row, final int col, final int kind)
    {
        // Cells sit on a 58x45 pitch with 48x30 boxes, so a cell's centre is (col*58+24,
        // row*45+15). Kind 0 is a 6x45 bar from that centre down to the centre of the next row;
        // kind 1 is a 58x6 bar to the centre of the next column. Example: row 2, col 1, kind 1
        // covers map x 82 to 140 and y 102 to 108.
        g.setClip(0, 0, 176, 208);
        g.setColor(16776960);
        if (kind == 0)
        {
            g.fillRect(col * 58 + 24 - this.cameraX - 3, row * 45 + 30 - this.cameraY - 15, 6, 45);
        }
        else
        {
            g.fillRect(col * 58 + 48 - this.cameraX - 24, row * 45 + 15 - this.cameraY - 3, 58, 6);
        }
    }

    // 绘制三角标记。
    private void drawMarker(final Graphics g, final int arrow, final int row, final int col, final int kind)
    {
        // Negative codes mean no arrow; codes above 3 match no case and draw nothing.
        if (arrow < 0)
        {
            return;
        }
        int x = 0;
        int y = 0;
        // Kind 0 anchors at the middle of the box's bottom edge, in the 15-pixel gap above the
        // next row; kind 1 anchors at the middle of the right edge, in the 10-pixel gap before the
        // next column.
        if (kind == 0)
        {
            x = col * 58 + 24 - this.cameraX;
            y = row * 45 + 30 - this.cameraY;
        }
        else
        {
            x = col * 58 + 48 - this.cameraX;
            y = row * 45 + 15 - this.cameraY;
        }
        g.setClip(0, 0, 176, 208);
        g.setColor(16777215);
        switch (arrow)
        {
            case 0:
            {
                // Code 0 puts the tip at the anchor with a 10-pixel head and a 5-pixel stem below
                // it, pointing up across the whole gap.
                g.fillTriangle(x, y, x - 3, y + 10, x + 3, y + 10);
                g.fillRect(x - 1, y + 10, 2, 5);
                break;
            }
            case 1:
            {
                // Code 1 draws the stem first, then a head whose tip is 15 pixels below the
                // anchor, pointing down.
                g.fillRect(x - 1, y, 2, 5);
                g.fillTriangle(x, y + 5 + 10, x - 3, y + 5, x + 3, y + 5);
                break;
            }
            case 2:
            {
                // Code 2 puts the tip at the anchor and points left; code 3 puts the tip 10 pixels
                // to the right and points right.
                g.fillTriangle(x, y, x + 10, y - 3, x + 10, y + 3);
                break;
            }
            case 3:
            {
                g.fillTriangle(x + 10, y, x, y - 3, x, y + 3);
                break;
            }
        }
    }

    // 绘制单个经脉按钮：已打通的用另一种底色。
    private void drawPoint(final Graphics g, final int id, final int frame, final int row, final int col)
    {
        // Empty cells (negative ids) and ids past the name table are skipped, so render can pass
        // every layout cell without checking.
        if (id < 0 || id >= this.channelNames.length)
        {
            return;
        }
        final int x = col * 58 - this.cameraX;
        final int y = row * 45 - this.cameraY;
        // Open points get one fill colour and closed points another, read from the shared stage
        // state.
        if (GameCanvas.stage.channelStates[id] > 0)
        {
            g.setColor(1273714);
        }
        else
        {
            g.setColor(6693705);
        }
        g.fillRect(x, y, 48, 30);
        // The same 24x15 tile, taken at x = 24*frame, is drawn into all four quarters of the 48x30
        // box, each with a different last argument to GfxUtil.drawRegion.
        GfxUtil.drawRegion(g, this.acupointImage, x, y, 24 * frame, 0, 24, 15, 0);
        GfxUtil.drawRegion(g, this.acupointImage, x + 24, y, 24 * frame, 0, 24, 15, 2);
        GfxUtil.drawRegion(g, this.acupointImage, x, y + 15, 24 * frame, 0, 24, 15, 1);
        GfxUtil.drawRegion(g, this.acupointImage, x + 24, y + 15, 24 * frame, 0, 24, 15, 3);
        g.setClip(0, 0, 176, 208);
        g.setColor(16777215);
        g.drawString(this.channelNames[id], x + 24, y + 4, 17);
    }

    // 处理经脉界面输入。
    public final void handleInput()
    {
        // Masks follow KeyInput.keyToMask: key 2 (8) or code ±1 (2048) gives direction 0, row up;
        // 8 (512) or ±2 gives 1, row down; 4 (32) or ±3 gives 2, column left; 6 (128) or ±4 gives
        // 3, column right. Only the first matching branch runs each frame.
        if (KeyInput.isPressed(2048) || KeyInput.isPressed(8))
        {
            this.moveCursor(0);
        }
        else if (KeyInput.isPressed(4096) || KeyInput.isPressed(512))
        {
            this.moveCursor(1);
        }
        else if (KeyInput.isPressed(8192) || KeyInput.isPressed(32))
        {
            this.moveCursor(2);
        }
        else if (KeyInput.isPressed(16384) || KeyInput.isPressed(128))
        {
            this.moveCursor(3);
        }
        else if (KeyInput.isPressed(32768) || KeyInput.isPressed(64) || KeyInput.isPressed(262144))
        {
            // Tries to open the cursor's point; mask 32768 comes from the 5 key and code ±5, and
            // 262144 from code ±6.
            this.tryUnlock(this.layout[this.cursorRow][this.cursorCol]);
        }
        else if (KeyInput.isPressed(524288))
        {
            // Returns at once so the description scroll below does not run on a closing menu.
            GameState.gameScreen.closeAcupointMenu();
            return;
        }
        else if (KeyInput.isPressed(65536))
        {
            // The * key (65536) steps the selected skill back, wrapping from 0 to the last skill;
            // # (131072) steps forward, wrapping to 0. Only the title text is updated here;
            // blinking points and links follow selectedIndex on the next render.
            --GameState.gameScreen.selectedIndex;
            if (GameState.gameScreen.selectedIndex < 0)
            {
                GameState.gameScreen.selectedIndex = this.skillIds.length - 1;
            }
            this.nameText = Engine.skillName(this.skillIds[GameState.gameScreen.selectedIndex]);
        }
        else if (KeyInput.isPressed(131072))
        {
            ++GameState.gameScreen.selectedIndex;
            if (GameState.gameScreen.selectedIndex > this.skillIds.length - 1)
            {
                GameState.gameScreen.selectedIndex = 0;
            }
            this.nameText = Engine.skillName(this.skillIds[GameState.gameScreen.selectedIndex]);
        }
        if (this.textScrolls)
        {
            // Text taller than the box moves up 2 pixels per call and restarts at 192 once its
            // bottom passes above 165. Example: four 16-pixel lines restart when textY drops below
            // 101.
            if (this.descLines.length * TextConfig.lineHeight + this.textY < 165)
            {
                this.textY = 192;
            }
            else
            {
                this.textY -= 2;
            }
        }
    }

    // 尝试打通经脉点：前置经脉点需已打通，并且修炼值足够。
    private void tryUnlock(final int id)
    {
        // Points that are already open are ignored without a message.
        if (GameCanvas.stage.channelStates[id] > 0)
        {
            return;
        }
        final StringBuffer sb = new StringBuffer();
        // requiredIds[id] is itself a point id; if that point is still closed, its name is shown
        // in the dialog.
        if (GameCanvas.stage.channelStates[this.requiredIds[id]] <= 0)
        {
            sb.append("尚未打通");
            sb.append(this.channelNames[this.requiredIds[id]]);
            GameState.gameScreen.openDialog(sb.toString(), 1);
            return;
        }
        if (this.playerPoints < this.costs[id])
        {
            sb.append("修炼值不足");
            GameState.gameScreen.openDialog(sb.toString(), 1);
            return;
        }
        // Order matters: the spent total is rewritten and remaining points are re-read first, then
        // the skill list is rebuilt from the new state, then the text switches to the opened
        // wording.
        GameCanvas.stage.channelStates[id] = 1;
        this.updateCost();
        this.refreshUnlocks();
        this.updateDescription();
    }

    // 重新计算可用技能列表。
    private void refreshUnlocks()
    {
        // Rebuilds skill list 0 from scratch, so anything else in that list is dropped. A skill
        // with no prereqs is always listed; one with prereqs {4, 7}, where 4 is open and 7 closed,
        // is not.
        GameCanvas.stage.skillLists[0].clear();
        for (int i = 0; i < this.prereqs.length; ++i)
        {
            boolean unlocked = true;
            for (int j = 0; j < this.prereqs[i].length; ++j)
            {
                if (GameCanvas.stage.channelStates[this.prereqs[i][j]] <= 0)
                {
                    unlocked = false;
                    break;
                }
            }
            if (unlocked)
            {
                GameCanvas.stage.skillLists[0].add(this.skillIds[i], 0);
            }
        }
    }

    // 计算所有已打通经脉消耗的修炼值。
    private int totalCost()
    {
        // Sums costs over every open point; with points costing 2 and 5 open, it returns 7. It
        // walks channelStates' length, so costs must be at least as long.
        int total = 0;
        for (int i = 0; i < GameCanvas.stage.channelStates.length; ++i)
        {
            if (GameCanvas.stage.channelStates[i] > 0)
            {
                total += this.costs[i];
            }
        }
        return total;
    }

    // 写回已打通经脉的总消耗，并更新剩余可用修炼值。
    private void updateCost()
    {
        // Slot 2 of trainingValues gets the channel total; playerPoints is then re-read from
        // getTrainingPoints rather than decremented here.
        GameCanvas.stage.trainingValues[2] = this.totalCost();
        this.playerPoints = GameCanvas.stage.getTrainingPoints();
        this.pointsText = Integer.toString(this.playerPoints);
    }

    // 移动光标。一直到边界都是空格时，光标留在原处。
    private void moveCursor(final int direction)
    {
        final int cursorRow = this.cursorRow;
        final int cursorCol = this.cursorCol;
        // Up and down search the cursor's column, left and right search its row, stepping one cell
        // at a time past negative cells to the first point. Running off the edge resets the index
        // to the cursor's own cell, which ends the search there, so the cursor never wraps; this
        // relies on that cell being non-empty.
        short cell = this.layout[cursorRow][cursorCol];
        switch (direction)
        {
            case 0:
            {
                // Example: at row 6, with row 5 empty (-1) and row 4 holding a point, y goes to 5
                // and then 4, and the cursor lands on row 4.
                int y = cursorRow;

                // When the cursor sits on point 19 the loop body never runs, so it cannot move up.
                while (cell != 19)
                {
                    --y;
                    if (y == this.cursorRow)
                    {
                        y = this.cursorRow;
                        break;
                    }
                    if (y < 0)
                    {
                        y = this.cursorRow;
                    }
                    cell = this.layout[y][cursorCol];
                    if (cell >= 0)
                    {
                        break;
                    }
                }
                this.cursorRow = y;
                break;
            }
            case 1:
            {
                int y = cursorRow;

                // Likewise, a cursor on point 34 cannot move down.
                while (cell != 34)
                {
                    ++y;
                    if (y == this.cursorRow)
                    {
                        y = this.cursorRow;
                        break;
                    }
                    if (y > this.layout.length - 1)
                    {
                        y = this.cursorRow;
                    }
                    cell = this.layout[y][cursorCol];
                    if (cell >= 0)
                    {
                        break;
                    }
                }
                this.cursorRow = y;
                break;
            }
            case 2:
            {
                int x = cursorCol;

                // The do-while takes at least one step before testing for an empty cell.
                do
                {
                    --x;
                    if (x == this.cursorCol)
                    {
                        x = this.cursorCol;
                        break;
                    }
                    if (x < 0)
                    {
                        x = this.cursorCol;
                    }
                    cell = this.layout[cursorRow][x];
                }
                while (cell < 0);
                this.cursorCol = x;
                break;
            }
            case 3:
            {
                int x = cursorCol;
                do
                {
                    ++x;
                    if (x == this.cursorCol)
                    {
                        x = this.cursorCol;
                        break;
                    }
                    if (x > this.layout[this.cursorRow].length - 1)
                    {
                        x = this.cursorCol;
                    }
                    cell = this.layout[cursorRow][x];
                }
                while (cell < 0);
                this.cursorCol = x;
                break;
            }
        }
        // Camera and text are recomputed on every call, even when the cursor stayed in place.
        this.clampCamera();
        this.updateDescription();
    }

    // 保持摄像机在合法经脉图范围内。
    private void clampCamera()
    {
        // Puts the cursor box's top-left at screen (90, 100), then clamps. mapWidth and mapHeight
        // are the right and bottom edges of the last boxes, leaving margins of 15 pixels left and
        // right, 12 above and 56 below. The upper limits are applied last, so they win when the
        // map is smaller than the screen: with 2 columns mapWidth is 106 and cameraX ends at -55.
        this.cameraX = this.cursorCol * 58 - 90;
        this.cameraY = this.cursorRow * 45 - 100;
        final int mapWidth = this.layout[0].length * 58 - 10;
        final int mapHeight = this.layout.length * 45 - 10 - 5;
        if (this.cameraX < -15)
        {
            this.cameraX = -15;
        }
        if (this.cameraY < -12)
        {
            this.cameraY = -12;
        }
        if (this.cameraX > mapWidth + 15 - 176)
        {
            this.cameraX = mapWidth + 15 - 176;
        }
        if (this.cameraY > mapHeight + 56 - 208)
        {
            this.cameraY = mapHeight + 56 - 208;
        }
    }

    // 更新经脉详情面板文本。
    private void updateDescription()
    {
        final StringBuffer sb = new StringBuffer();
        // The cursor cell is used directly as a point id, so it must be non-negative.
        if (GameCanvas.stage.channelStates[this.layout[this.cursorRow][this.cursorCol]] > 0)
        {
            sb.append("已打通");
        }
        else if (this.costs[this.layout[this.cursorRow][this.cursorCol]] > 3)
        {
            sb.append("人体穴位，打通需要");
            sb.append(this.costs[this.layout[this.cursorRow][this.cursorCol]]);
            sb.append("点修炼值");
        }
        else
        {
            sb.append("人体大穴，打通需要");
            sb.append(this.costs[this.layout[this.cursorRow][this.cursorCol]]);
            sb.append("点修炼值");
        }
        // Lines are wrapped at 90 pixels. More than 48 pixels of text scrolls, starting from y 192
        // near the box's bottom at 195; otherwise the text sits fixed at the box top, 165.
        this.descLines = GfxUtil.wrap(TextConfig.font, sb.toString(), 90);
        if (this.descLines.length * TextConfig.lineHeight > 48)
        {
            this.textY = 192;
            this.textScrolls = true;
        }
        else
        {
            this.textY = 165;
            this.textScrolls = false;
        }
    }

    // 关闭经脉界面，释放特效、图片和文案缓存。
    public final void release()
    {
        // Drops the panel and large tables; render and handleInput read layout, so the menu must
        // not be drawn or updated after this call.
        this.panel.release();
        this.panel = null;
        this.acupointImage = null;
        this.channelNames = null;
        this.requiredIds = null;
        this.costs = null;
        this.layout = null;
        this.markers = null;
        this.topMarkers = null;
        this.descLines = null;
    }
}
