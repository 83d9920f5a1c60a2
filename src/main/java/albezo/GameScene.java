/*
 * Runs the two-player character-select screen: the slide-in animation, the cursor and picks, and
 * the timed hand-over to battle. The canvas drives it through three calls, and their order
 * matters. loadImages builds the image set and puts phase back to 0. advance steps phase once per
 * frame. render draws the current phase, and handleKey changes cursor and the two choices. A
 * confirmed pair is written to the static GameState.leftIndex and GameState.rightIndex. When phase
 * reaches 12, the images are released and the engine scene takes over.
 */
package albezo;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Character-select screen. phase runs 0-3 while the panels slide in. It alternates 4/5 while the
 * player picks, and counts up to 12 once a pair is confirmed, which hands over to the engine.
 */
public final class GameScene
implements Screen {
    /**
     * Master UI sprite sheet; almost every element is drawn by clipping a small screen rectangle
     * and drawing this sheet at a negative offset, so the wanted region lands inside the clip.
     */
    private Image stage;
    /**
     * Sheet holding the character portraits and the button icons.
     */
    private Image actorsImage;
    private Image buttonImage;
    private Image topEdgeImage;
    private Image sideEdgeImage;
    private Image headerStripe;
    private Image titleStripe;
    private Image sideStripe;
    /**
     * Overlay drawn on a button that is neither under the cursor nor picked.
     */
    private Image maskImage;
    private Image cancelImage;
    private Image confirmImage;
    private int phase;
    /**
     * Slot index (0-5) of the left player's pick, or -1 while nothing is picked; only 0, 1, 3 or 4
     * is ever stored.
     */
    private int firstChoice = -1;
    private int secondChoice = -1;
    /**
     * Cursor over the 2x3 button grid: top row 0,1,2 and bottom row 3,4,5, where 2 is the cancel
     * button and 5 the confirm button.
     */
    private int cursor = 1;
    /**
     * Set once a pair is confirmed; from then on keys are ignored and advance counts phase up
     * instead of alternating it.
     */
    private boolean locked = false;
    private GameCanvas controller;
    /**
     * Read only by the setClip calls in render's locked phases.
     */
    private int panelY = 126;
    /**
     * One row per slot: clip x, clip y, width, height, then the sheet offset added to x and y. Row
     * 0 shows the sheet region starting at (90,115) inside a 37x13 clip at (31,204). Rows 2 and 5
     * are zero because the cancel and confirm slots are never stored as choices.
     */
    private int[][] choiceRects = new int[][]{{31, 204, 37, 13, -90, -115}, {31, 205, 37, 13, -1, -99}, {0, 0, 0, 0, 0, 0}, {31, 204, 26, 13, 0, -132}, {31, 204, 37, 13, -50, -115}, {0, 0, 0, 0, 0, 0}};
    /**
     * Ten strips in the same six-value layout as choiceRects. Rows 0-4 are drawn in phase 4 and
     * rows 5-9 in phase 5, so the strips alternate each frame while the player picks.
     */
    private int[][] slotRects = new int[][]{{7, 100, 86, 1, -80, -79}, {7, 123, 86, 4, -80, -54}, {7, 156, 86, 2, -80, -62}, {7, 174, 86, 1, -80, -68}, {7, 187, 86, 4, -80, -72}, {7, 93, 86, 1, -80, -84}, {7, 117, 86, 3, -80, -87}, {7, 149, 86, 1, -80, -94}, {7, 164, 86, 7, -80, -98}, {7, 193, 86, 3, -80, -48}};
    /**
     * Portrait size and sheet offset per slot: width, height, dx, dy. Empty rows 2 and 5 match the
     * cancel and confirm slots, which can never be read here because handleKey never stores them.
     */
    private int[][] cardBounds = new int[][]{{86, 117, -87, -116}, {87, 105, 0, -126}, new int[0], {86, 110, 0, -7}, {87, 109, -86, -7}, new int[0]};
    /**
     * Horizontal distance from the left (first player) column to the right (second player) column.
     */
    private int columnOffset = 140;

    public GameScene(GameCanvas controller) {
        this.controller = controller;
    }

    /**
     * Key codes are grouped by what they do: select or confirm, back, vertical move and horizontal
     * move. Any other code is ignored.
     */
    protected final void handleKey(int key) {
        // Input is dropped during the slide-in phases 0-3 and after confirmation.
        if (this.phase < 4 || this.locked) {
            return;
        }
        switch (key) {
            case 512: 
            case 262144: 
            // Selection fills firstChoice, then secondChoice, then acts on cancel or confirm. The
            // same slot can fill both choices, because nothing compares them.
            case 1: {
                // After the first pick the cursor goes back to the centre top slot, ready for the
                // second pick.
                if (this.firstChoice == -1 && this.cursor != 2 && this.cursor != 5) {
                    this.firstChoice = this.cursor;
                    this.cursor = 1;
                    break;
                }
                // After the second pick the cursor jumps to confirm (5).
                if (this.secondChoice == -1 && this.cursor != 2 && this.cursor != 5) {
                    this.secondChoice = this.cursor;
                    this.cursor = 5;
                    break;
                }
                // Cancel clears both picks whatever state they are in. The earlier branches skip
                // slot 2, so cancel also works before anything is picked.
                if (this.cursor == 2) {
                    this.firstChoice = -1;
                    this.secondChoice = -1;
                    this.cursor = 1;
                    return;
                }
                // Confirm does nothing until both picks exist.
                if (this.cursor != 5 || this.firstChoice == -1 || this.secondChoice == -1) break;
                // Grid slots map onto roster indices as 0→0, 1→1, 3→3, 4→2. Picking the bottom
                // centre button (slot 4) therefore gives index 2.
                switch (this.firstChoice) {
                    case 0: {
                        GameState.leftIndex = 0;
                        break;
                    }
                    case 1: {
                        GameState.leftIndex = 1;
                        break;
                    }
                    case 3: {
                        GameState.leftIndex = 3;
                        break;
                    }
                    case 4: {
                        GameState.leftIndex = 2;
                    }
                }
                switch (this.secondChoice) {
                    case 0: {
                        GameState.rightIndex = 0;
                        break;
                    }
                    case 1: {
                        GameState.rightIndex = 1;
                        break;
                    }
                    case 3: {
                        GameState.rightIndex = 3;
                        break;
                    }
                    case 4: {
                        GameState.rightIndex = 2;
                        break;
                    }
                }
                // Jumping to 5 with locked set starts the locked countdown. advance then counts 6,
                // 7 and on up to 12, where it hands over to the engine.
                this.phase = 5;
                this.locked = true;
                break;
            }
            case 2: {
                // Leaving frees the images first. loadImages restores phase and locked on
                // re-entry.
                this.reset();
                GameCanvas.changeScene(0);
                return;
            }
            // Vertical keys swap between the two rows of the same column: 0↔3, 1↔4, 2↔5.
            case 16384: 
            case 32768: 
            case 4096: 
            case 64: {
                switch (this.cursor) {
                    case 0: 
                    case 3: {
                        this.cursor = this.cursor == 3 ? 0 : 3;
                        return;
                    }
                    case 1: 
                    case 4: {
                        this.cursor = this.cursor == 1 ? 4 : 1;
                        return;
                    }
                    case 2: 
                    case 5: {
                        this.cursor = this.cursor == 2 ? 5 : 2;
                        return;
                    }
                }
                return;
            }
            case 256: 
            case 65536: {
                // Once both picks exist, horizontal keys only switch between cancel (2) and
                // confirm (5). From 5 they go to 2, and from any other slot to 5.
                if (this.firstChoice != -1 && this.secondChoice != -1) {
                    this.cursor = this.cursor == 5 ? 2 : 5;
                    return;
                }
                // Otherwise the cursor walks 0..5 backwards and wraps from 0 to 5, so it passes
                // through the cancel and confirm slots too.
                this.cursor = this.cursor > 0 ? this.cursor - 1 : 5;
                return;
            }
            case 1024: 
            case 131072: {
                if (this.firstChoice != -1 && this.secondChoice != -1) {
                    this.cursor = this.cursor == 5 ? 2 : 5;
                    return;
                }
                // Forward walk, wrapping from 5 to 0.
                this.cursor = this.cursor < 5 ? this.cursor + 1 : 0;
            }
        }
    }

    /**
     * Draws in this order: picked portraits and scan strips, the two sliding side panels with the
     * choice labels, then either the header and button grid (unlocked) or the closing bands
     * (locked). Every clipped draw resets the clip to the full 240x320 screen, so later draws are
     * not cut. The anchor 20 is TOP|LEFT.
     */
    protected final void render(Graphics g) {
        int i;
        int rowOffset;
        int rowBase;
        int borderOffsetY;
        int col;
        int row;
        int top;
        int save;
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (this.phase > 3) {
            if (this.firstChoice != -1) {
                // Centres the portrait in the 96x134 box at (3,80). For slot 0 (86x117) that gives
                // x=3+5=8 and y=80+8=88. Drawing the sheet at (8-87, 88-116) puts sheet pixel
                // (87,116) at the clip corner.
                save = 3 + (96 - this.cardBounds[this.firstChoice][0]) / 2;
                top = 80 + (134 - this.cardBounds[this.firstChoice][1]) / 2;
                g.setClip(save, top, this.cardBounds[this.firstChoice][0], this.cardBounds[this.firstChoice][1]);
                g.drawImage(this.actorsImage, save + this.cardBounds[this.firstChoice][2], top + this.cardBounds[this.firstChoice][3], 20);
                g.setClip(0, 0, 240, 320);
            }
            if (this.secondChoice != -1) {
                save = this.columnOffset + 3 + (96 - this.cardBounds[this.secondChoice][0]) / 2;
                top = 80 + (134 - this.cardBounds[this.secondChoice][1]) / 2;
                g.setClip(save, top, this.cardBounds[this.secondChoice][0], this.cardBounds[this.secondChoice][1]);
                g.drawImage(this.actorsImage, save + this.cardBounds[this.secondChoice][2], top + this.cardBounds[this.secondChoice][3], 20);
                g.setClip(0, 0, 240, 320);
            }
            // The strips are drawn only while picking; after confirmation just the portraits stay.
            if (!this.locked) {
                // Phase is 4 or 5 here, so row is 0 or 5, which selects the first or second set of
                // five strips.
                row = (this.phase - 4) * 5;
                for (col = 0; col < 5; ++col) {
                    g.setClip(this.slotRects[row + col][0], this.slotRects[row + col][1], this.slotRects[row + col][2], this.slotRects[row + col][3]);
                    g.drawImage(this.stage, this.slotRects[row + col][0] + this.slotRects[row + col][4], this.slotRects[row + col][1] + this.slotRects[row + col][5], 20);
                    g.setClip(0, 0, 240, 320);
                    g.setClip(this.slotRects[row + col][0] + this.columnOffset, this.slotRects[row + col][1], this.slotRects[row + col][2], this.slotRects[row + col][3]);
                    g.drawImage(this.stage, this.slotRects[row + col][0] + this.slotRects[row + col][4] + this.columnOffset, this.slotRects[row + col][1] + this.slotRects[row + col][5], 20);
                    g.setClip(0, 0, 240, 320);
                }
            }
        }
        if (this.phase >= 2) {
            // The panels slide in from the screen edges. At phase 2 the left one is 72 px left of
            // its place and the right one 72 px right, at phase 3 they are 36 px off, and from
            // phase 4 on they rest in place.
            switch (this.phase) {
                case 2: {
                    row = -72;
                    col = 72;
                    break;
                }
                case 3: {
                    row = -36;
                    col = 36;
                    break;
                }
                default: {
                    col = 0;
                    row = 0;
                }
            }
            // Builds the left panel from the sheet's corner pieces plus the 1-pixel edge images,
            // repeated 116 times vertically and 77 times horizontally.
            g.setClip(3 + row, 80, 8, 8);
            g.drawImage(this.stage, 3 + row, 37, 20);
            g.setClip(0, 0, 240, 320);
            for (i = 0; i < 116; ++i) {
                g.drawImage(this.sideEdgeImage, 4 + row, 88 + i, 20);
            }
            g.setClip(3 + row, 204, 19, 10);
            g.drawImage(this.stage, 3 + row, 148, 20);
            g.setClip(0, 0, 240, 320);
            g.setClip(88 + row, 80, 8, 8);
            g.drawImage(this.stage, 77 + row, 37, 20);
            g.setClip(0, 0, 240, 320);
            for (i = 0; i < 116; ++i) {
                g.drawImage(this.sideEdgeImage, 92 + row, 88 + i, 20);
            }
            g.setClip(77 + row, 204, 19, 10);
            g.drawImage(this.stage, 77 + row, 137, 20);
            g.setClip(0, 0, 240, 320);
            for (i = 0; i < 77; ++i) {
                g.drawImage(this.topEdgeImage, 11 + i + row, 81, 20);
            }
            g.setClip(22 + row, 199, 56, 22);
            g.drawImage(this.stage, 0 + row, 152, 20);
            g.setClip(0, 0, 240, 320);
            // The right panel is built the same way at x 143-237 and moves with col.
            g.setClip(143 + col, 80, 8, 8);
            g.drawImage(this.stage, 143 + col, 37, 20);
            g.setClip(0, 0, 240, 320);
            for (i = 0; i < 116; ++i) {
                g.drawImage(this.sideEdgeImage, 144 + col, 88 + i, 20);
            }
            g.setClip(143 + col, 204, 19, 10);
            g.drawImage(this.stage, 143 + col, 148, 20);
            g.setClip(0, 0, 240, 320);
            g.setClip(229 + col, 80, 8, 8);
            g.drawImage(this.stage, 218 + col, 37, 20);
            g.setClip(0, 0, 240, 320);
            for (i = 0; i < 116; ++i) {
                g.drawImage(this.sideEdgeImage, 233 + col, 88 + i, 20);
            }
            g.setClip(217 + col, 204, 19, 10);
            g.drawImage(this.stage, 217 + col, 137, 20);
            g.setClip(0, 0, 240, 320);
            for (i = 0; i < 78; ++i) {
                g.drawImage(this.topEdgeImage, 151 + i + col, 81, 20);
            }
            g.setClip(162 + col, 199, 56, 22);
            g.drawImage(this.stage, 140 + col, 152, 20);
            g.setClip(0, 0, 240, 320);
            if (this.phase >= 4) {
                // The centre graphic stays visible while picking. Once locked, it shows only on
                // odd phases above 9, which in practice is phase 11.
                if (!this.locked || this.phase > 9 && this.phase % 2 == 1) {
                    g.setClip(94, 132, 56, 37);
                    g.drawImage(this.stage, -38, 13, 20);
                    g.setClip(0, 0, 240, 320);
                }
                // While locked, the choice labels blink: they show on odd phases 5, 7, 9 and 11
                // and hide on even ones. row is 0 here because phase is at least 4.
                if (!this.locked || this.phase % 2 == 1) {
                    if (this.firstChoice != -1) {
                        g.setClip(this.choiceRects[this.firstChoice][0] + row, this.choiceRects[this.firstChoice][1], this.choiceRects[this.firstChoice][2], this.choiceRects[this.firstChoice][3]);
                        g.drawImage(this.stage, this.choiceRects[this.firstChoice][0] + row + this.choiceRects[this.firstChoice][4], this.choiceRects[this.firstChoice][1] + this.choiceRects[this.firstChoice][5], 20);
                        g.setClip(0, 0, 240, 320);
                    }
                    if (this.secondChoice != -1) {
                        g.setClip(this.choiceRects[this.secondChoice][0] + row + this.columnOffset, this.choiceRects[this.secondChoice][1], this.choiceRects[this.secondChoice][2], this.choiceRects[this.secondChoice][3]);
                        g.drawImage(this.stage, this.choiceRects[this.secondChoice][0] + row + this.columnOffset + this.choiceRects[this.secondChoice][4], this.choiceRects[this.secondChoice][1] + this.choiceRects[this.secondChoice][5], 20);
                        g.setClip(0, 0, 240, 320);
                    }
                }
            }
        }
        // Unlocked path: the green header drops in (y offset -50, -20, -15, -5, then 0) and the
        // side buttons slide in. The method returns before the locked bands are drawn.
        if (!this.locked) {
            switch (this.phase) {
                case 0: {
                    borderOffsetY = -50;
                    break;
                }
                case 1: {
                    borderOffsetY = -20;
                    break;
                }
                case 2: {
                    borderOffsetY = -15;
                    break;
                }
                case 3: {
                    borderOffsetY = -5;
                    break;
                }
                default: {
                    borderOffsetY = 0;
                }
            }
            // The previous colour is restored so the green fill does not leak into later fillRect
            // calls.
            int savedColor = g.getColor();
            g.setColor(110, 242, 22);
            g.fillRect(15, 10 + borderOffsetY, 209, 50);
            g.setColor(savedColor);
            g.setClip(8, 3 + borderOffsetY, 14, 13);
            g.drawImage(this.stage, -33, -79 + borderOffsetY, 20);
            g.setClip(0, 0, 240, 320);
            g.setClip(218, 3 + borderOffsetY, 14, 13);
            g.drawImage(this.stage, 158, -79 + borderOffsetY, 20);
            g.setClip(0, 0, 240, 320);
            g.setClip(8, 55 + borderOffsetY, 14, 13);
            g.drawImage(this.stage, -33, -44 + borderOffsetY, 20);
            g.setClip(0, 0, 240, 320);
            g.setClip(218, 55 + borderOffsetY, 14, 13);
            g.drawImage(this.stage, 159, -44 + borderOffsetY, 20);
            g.setClip(0, 0, 240, 320);
            // The frame edges are tiled from the 1-pixel stripe images: 39 rows per side and
            // 196/197 columns along the top and bottom.
            for (i = 0; i < 39; ++i) {
                g.drawImage(this.sideStripe, 8, 16 + i + borderOffsetY, 20);
            }
            for (i = 0; i < 39; ++i) {
                g.drawImage(this.sideStripe, 224, 16 + i + borderOffsetY, 20);
            }
            for (i = 0; i < 196; ++i) {
                g.drawImage(this.titleStripe, 22 + i, 3 + borderOffsetY, 20);
            }
            for (i = 0; i < 197; ++i) {
                g.drawImage(this.titleStripe, 22 + i, 61 + borderOffsetY, 20);
            }
            g.setClip(0, 14 + borderOffsetY, 15, 19);
            g.drawImage(this.stage, 0, 11 + borderOffsetY, 20);
            g.setClip(0, 0, 240, 320);
            g.setClip(0, 38 + borderOffsetY, 15, 19);
            g.drawImage(this.stage, 0, 35 + borderOffsetY, 20);
            g.setClip(0, 0, 240, 320);
            g.setClip(225, 14 + borderOffsetY, 15, 19);
            g.drawImage(this.stage, 225, -8 + borderOffsetY, 20);
            g.setClip(0, 0, 240, 320);
            g.setClip(225, 38 + borderOffsetY, 15, 19);
            g.drawImage(this.stage, 225, 16 + borderOffsetY, 20);
            g.setClip(0, 0, 240, 320);
            g.setClip(37, 16 + borderOffsetY, 167, 45);
            g.drawImage(this.stage, 15, 13 + borderOffsetY, 20);
            g.setClip(0, 0, 240, 320);
            g.setClip(47, 0 + borderOffsetY, 18, 8);
            g.drawImage(this.stage, 47, -77 + borderOffsetY, 20);
            g.setClip(0, 0, 240, 320);
            g.setClip(170, 0 + borderOffsetY, 18, 8);
            g.drawImage(this.stage, 169, -88 + borderOffsetY, 20);
            g.setClip(0, 0, 240, 320);
            for (i = 0; i < 105; ++i) {
                g.drawImage(this.headerStripe, 65 + i, 0 + borderOffsetY, 20);
            }
            // The centre buttons (slots 1 and 4) never move. Each is the 46x46 button image with a
            // 42x42 clipped portrait icon inside its 2-pixel border.
            g.drawImage(this.buttonImage, 97, 224, 20);
            g.setClip(99, 226, 42, 42);
            g.drawImage(this.actorsImage, 78, 75, 20);
            g.setClip(0, 0, 240, 320);
            g.drawImage(this.buttonImage, 97, 271, 20);
            g.setClip(99, 273, 42, 42);
            g.drawImage(this.actorsImage, -8, 244, 20);
            g.setClip(0, 0, 240, 320);
            // The left and right button columns start 57 px, then 27 px, outside their resting
            // place. From phase 2 on they sit still.
            switch (this.phase) {
                case 0: {
                    rowBase = -57;
                    rowOffset = 57;
                    break;
                }
                case 1: {
                    rowBase = -27;
                    rowOffset = 27;
                    break;
                }
                case 2: {
                    rowBase = 0;
                    rowOffset = 0;
                    break;
                }
                default: {
                    rowBase = 0;
                    rowOffset = 0;
                }
            }
            g.drawImage(this.buttonImage, 50 + rowBase, 224, 20);
            g.setClip(52 + rowBase, 226, 42, 42);
            g.drawImage(this.actorsImage, -58 + rowBase, 93, 20);
            g.setClip(0, 0, 240, 320);
            g.drawImage(this.buttonImage, 50 + rowBase, 271, 20);
            g.setClip(52 + rowBase, 273, 42, 42);
            g.drawImage(this.actorsImage, 45 + rowBase, 236, 20);
            g.setClip(0, 0, 240, 320);
            g.drawImage(this.buttonImage, 144 + rowOffset, 224, 20);
            // Slot 2 carries the cancel icon and slot 5 the confirm icon, both placed 9 px into
            // the button.
            g.drawImage(this.cancelImage, 146 + rowOffset + 7, 233, 20);
            g.drawImage(this.buttonImage, 144 + rowOffset, 271, 20);
            g.drawImage(this.confirmImage, 146 + rowOffset + 7, 280, 20);
            // Highlights begin after the slide-in. A slot under the cursor or already picked gets
            // a green frame; any other slot is dimmed by the mask.
            if (this.phase > 3) {
                if (this.cursor == 1 || this.firstChoice == 1 || this.secondChoice == 1) {
                    this.drawFrame(g, 95, 222);
                } else {
                    g.drawImage(this.maskImage, 99, 226, 20);
                }
                if (this.cursor == 4 || this.firstChoice == 4 || this.secondChoice == 4) {
                    this.drawFrame(g, 95, 269);
                } else {
                    g.drawImage(this.maskImage, 99, 273, 20);
                }
                if (this.cursor == 0 || this.firstChoice == 0 || this.secondChoice == 0) {
                    this.drawFrame(g, 50 + rowBase - 2, 222);
                } else {
                    g.drawImage(this.maskImage, 52 + rowBase, 226, 20);
                }
                if (this.cursor == 3 || this.firstChoice == 3 || this.secondChoice == 3) {
                    this.drawFrame(g, 50 + rowBase - 2, 269);
                } else {
                    g.drawImage(this.maskImage, 52 + rowBase, 273, 20);
                }
                if (this.cursor == 2 || this.firstChoice == 2 || this.secondChoice == 2) {
                    this.drawFrame(g, 144 + rowOffset - 2, 222);
                } else {
                    g.drawImage(this.maskImage, 146 + rowOffset, 226, 20);
                }
                if (this.cursor == 5 || this.firstChoice == 5 || this.secondChoice == 5) {
                    this.drawFrame(g, 144 + rowOffset - 2, 269);
                } else {
                    g.drawImage(this.maskImage, 146 + rowOffset, 273, 20);
                }
            }
            return;
        }
        // Locked path: grey bands grow from the top and bottom edges, 20 px at phase 5 and 80 px
        // top with 100 px bottom by phase 9. They turn black for phases 10-12 and frame the
        // portraits before the hand-over.
        switch (this.phase) {
            case 5: {
                g.setColor(100, 100, 100);
                g.fillRect(0, 0, 240, 20);
                g.setClip(0, this.panelY - 5, 240, 42);
                g.setClip(0, 0, 240, 320);
                g.fillRect(0, 300, 240, 20);
                break;
            }
            case 6: {
                g.setColor(80, 80, 80);
                g.fillRect(0, 0, 240, 20);
                g.setColor(100, 100, 100);
                g.fillRect(0, 20, 240, 20);
                g.setClip(0, this.panelY - 4, 240, 42);
                g.setClip(0, 0, 240, 320);
                g.setColor(80, 80, 80);
                g.fillRect(0, 300, 240, 20);
                g.setColor(100, 100, 100);
                g.fillRect(0, 280, 240, 20);
                break;
            }
            case 7: {
                g.setColor(80, 80, 80);
                g.fillRect(0, 0, 240, 40);
                g.setColor(100, 100, 100);
                g.fillRect(0, 40, 240, 20);
                g.setClip(0, this.panelY - 1, 240, 41);
                g.setClip(0, 0, 240, 320);
                g.setColor(80, 80, 80);
                g.fillRect(0, 280, 240, 40);
                g.setColor(100, 100, 100);
                g.fillRect(0, 260, 240, 20);
                break;
            }
            case 8: {
                g.setColor(80, 80, 80);
                g.fillRect(0, 0, 240, 60);
                g.setColor(100, 100, 100);
                g.fillRect(0, 60, 240, 20);
                g.setClip(0, this.panelY, 240, 43);
                g.setClip(0, 0, 240, 320);
                g.setColor(80, 80, 80);
                g.fillRect(0, 260, 240, 60);
                g.setColor(100, 100, 100);
                g.fillRect(0, 240, 240, 20);
                break;
            }
            case 9: {
                g.setColor(40, 40, 40);
                g.fillRect(0, 0, 240, 60);
                g.setColor(60, 60, 60);
                g.fillRect(0, 60, 240, 20);
                g.setClip(0, this.panelY, 240, 45);
                g.setClip(0, 0, 240, 320);
                g.setColor(40, 40, 40);
                g.fillRect(0, 240, 240, 80);
                g.setColor(60, 60, 60);
                g.fillRect(0, 220, 240, 20);
                break;
            }
            case 10: 
            case 11: 
            case 12: {
                g.setColor(0);
                g.fillRect(0, 0, 240, 80);
                g.setClip(0, 0, 240, 320);
                g.fillRect(0, 220, 240, 100);
                break;
            }
            case 13: {
                g.setColor(0);
                g.fillRect(0, 0, 240, 80);
                g.setClip(0, 0, 240, 320);
                g.fillRect(0, 220, 240, 100);
            }
        }
    }

    /**
     * Drops every image reference so the sheet memory can be reclaimed before another screen
     * loads. phase and locked are left as they are.
     */
    private void reset() {
        this.stage = null;
        this.actorsImage = null;
        this.maskImage = null;
        this.buttonImage = null;
        this.topEdgeImage = null;
        this.sideEdgeImage = null;
        this.headerStripe = null;
        this.titleStripe = null;
        this.sideStripe = null;
        // Cursor and picks go back to their starting values, so a later visit starts with no
        // selection.
        this.cursor = 1;
        this.firstChoice = -1;
        this.secondChoice = -1;
        this.cancelImage = null;
        this.confirmImage = null;
        // Only a hint to the VM that the released sheets can be collected.
        System.gc();
    }

    /**
     * Loads the sheets and cuts the small tiles from ui.png, reporting 20-100 progress to the
     * canvas. phase and locked are reset partway through, so the screen restarts its slide-in
     * whenever it is loaded.
     */
    protected final void loadImages() {
        try {
            // Sets the shared frame delay that the canvas uses while this screen runs.
            GameCanvas.frameDelay = 120;
            this.stage = Image.createImage("/ui.png");
            this.controller.setProgress(20);
            this.controller.setProgress(40);
            this.actorsImage = Image.createImage("/actors.png");
            this.controller.setProgress(60);
            this.maskImage = Image.createImage("/mask1.png");
            this.cancelImage = Image.createImage("/cancel.png");
            this.confirmImage = Image.createImage("/confirm.png");
            // If a load above throws, these lines are skipped: phase and locked keep their old
            // values and the later images stay unassigned.
            this.locked = false;
            this.phase = 0;
            this.controller.setProgress(80);
            // Each stripe is a 1x7 or 7x1 mutable image. Drawing the sheet into it at a negative
            // offset copies one column or row of pixels, which render then repeats to draw long
            // edges cheaply.
            this.headerStripe = Image.createImage(1, 7);
            Graphics g = this.headerStripe.getGraphics();
            g.drawImage(this.stage, -19, -78, 20);
            this.titleStripe = Image.createImage(1, 7);
            g = this.titleStripe.getGraphics();
            g.drawImage(this.stage, -56, -82, 20);
            this.sideStripe = Image.createImage(7, 1);
            g = this.sideStripe.getGraphics();
            g.drawImage(this.stage, -41, -96, 20);
            // The button is assembled once: a dark 46x46 fill, four 4x4 corners from the sheet,
            // then 38 one-pixel slices per edge, because 4+38+4 = 46.
            this.buttonImage = Image.createImage(46, 46);
            g = this.buttonImage.getGraphics();
            g.setColor(18, 18, 18);
            g.fillRect(0, 0, 46, 46);
            g.setClip(0, 0, 4, 4);
            g.drawImage(this.stage, -59, -71, 20);
            g.setClip(0, 0, 46, 46);
            g.setClip(42, 0, 4, 4);
            g.drawImage(this.stage, -22, -71, 20);
            g.setClip(0, 0, 46, 46);
            g.setClip(0, 42, 4, 4);
            g.drawImage(this.stage, -59, -34, 20);
            g.setClip(0, 0, 46, 46);
            g.setClip(42, 42, 4, 4);
            g.drawImage(this.stage, -22, -34, 20);
            g.setClip(0, 0, 46, 46);
            // Left edge, 2 px wide, copied row by row from sheet column 69 starting at y 74.
            for (int i = 0; i < 38; ++i) {
                g.setClip(0, 4 + i, 2, 1);
                g.drawImage(this.stage, -69, -74 + i, 20);
                g.setClip(0, 0, 46, 46);
            }
            for (int i = 0; i < 38; ++i) {
                g.setClip(44, 4 + i, 2, 1);
                g.drawImage(this.stage, -28, -74 + i, 20);
                g.setClip(0, 0, 46, 46);
            }
            for (int i = 0; i < 38; ++i) {
                g.setClip(4 + i, 0, 1, 2);
                g.drawImage(this.stage, -66 + i, -71, 20);
                g.setClip(0, 0, 46, 46);
            }
            for (int i = 0; i < 38; ++i) {
                g.setClip(4 + i, 44, 1, 2);
                g.drawImage(this.stage, -66 + i, -30, 20);
                g.setClip(0, 0, 46, 46);
            }
            // 1x3 top-edge tile and 3x1 side-edge tile used by the side panels.
            this.topEdgeImage = Image.createImage(1, 3);
            g = this.topEdgeImage.getGraphics();
            g.drawImage(this.stage, -9, -44, 20);
            this.sideEdgeImage = Image.createImage(3, 1);
            g = this.sideEdgeImage.getGraphics();
            g.drawImage(this.stage, -1, -52, 20);
            this.controller.setProgress(100);
            return;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Draws a 50x50 green highlight frame with its top-left at (x,y), so a frame at (95,222)
     * encloses the 46-pixel button at (97,224). The four 8x8 corners come from sheet row 71 at x
     * 23, 32, 41 and 50. The straight sides are 1-pixel lines drawn 1 px inside the edge.
     */
    private void drawFrame(Graphics g, int x, int y) {
        g.setClip(x, y, 8, 8);
        g.drawImage(this.stage, -23 + x, -71 + y, 20);
        g.setClip(0, 0, 240, 320);
        g.setClip(x + 50 - 8, y, 8, 8);
        g.drawImage(this.stage, -32 + x + 50 - 8, -71 + y, 20);
        g.setClip(0, 0, 240, 320);
        g.setClip(x, y + 50 - 8, 8, 8);
        g.drawImage(this.stage, -41 + x, -71 + y + 50 - 8, 20);
        g.setClip(0, 0, 240, 320);
        g.setClip(x + 50 - 8, y + 50 - 8, 8, 8);
        g.drawImage(this.stage, -50 + x + 50 - 8, -71 + y + 50 - 8, 20);
        g.setClip(0, 0, 240, 320);
        // The colour is left green after the call; render only draws images after it and sets
        // colour 0 again at the start of the next frame.
        g.setColor(87, 255, 13);
        g.drawLine(x + 1, y + 8, x + 1, y + 50 - 8);
        g.drawLine(x + 50 - 2, y + 8, x + 50 - 2, y + 50 - 8);
        g.drawLine(x + 8, y + 1, x + 50 - 8, y + 1);
        g.drawLine(x + 8, y + 50 - 2, x + 50 - 8, y + 50 - 2);
    }

    /**
     * Called once per frame. Phases 0-3 step up to the picking state 4. Picking then alternates 4
     * and 5 to animate the strips, and a confirmed lock counts 5 up to 12. Phase 3 unlocked
     * reaches 4 through the second check only, because the first check needs phase above 3.
     */
    protected final void advance() {
        if (this.phase > 3) {
            if (this.locked) {
                this.phase = this.phase + 1;
            } else {
                this.phase = this.phase == 4 ? 5 : 4;
            }
        }
        if (!this.locked && this.phase <= 3) {
            this.phase = this.phase + 1;
        }
        // The sleep blocks the calling thread for one second before the hand-over. reset does not
        // touch phase, so it stays 12 until loadImages runs again.
        if (this.phase == 12) {
            try {
                Thread.sleep(1000L);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            this.reset();
            // Selection finished: hand over to the engine, mode depending on the chosen menu entry
            GameEngine e = this.controller.gameEngine;
            e.setState(GameEngine.STATE_BATTLE);
            // Menu entry 0 gives mode 1 and entry 2 gives mode 2. Any other entry leaves the
            // engine's mode as it was.
            if (MenuScreen.menuIndex == 0) {
                e.setMode(1);
            } else if (MenuScreen.menuIndex == 2) {
                e.setMode(2);
            }
            GameCanvas.changeScene(2);
        }
    }
}
