/*
 * Draws and drives one in-game screen: either a scripted story scene or a fight with its heads-up
 * display, with a pause menu and help page drawn over either. loadResources builds the
 * BackdropRenderer. In any game mode but 0, setup then creates both fighters, the HUD sheet, the
 * two portraits and the start animation. releaseResources drops all of these and restores the
 * default fighter indices. Each frame, paint reads shared static engine flags (sceneType, paused,
 * tutorialStep, timeLeft) and the stage's fighters. handleKey changes only pause and menu state,
 * and loading progress goes out through setProgress to the canvas.
 */
package albezo;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Mixes per-screen objects (stage, images, menu state) with static fields shared with other
 * classes. The static fighter indices and start animation outlive an instance until
 * releaseResources resets them.
 */
public final class GameState implements Screen {
    /**
     * Backdrop and fight stage. It owns both fighters and supplies the ground line and text band
     * positions that every layout below uses. It is null from releaseResources until the next
     * loadResources.
     */
    public BackdropRenderer stage;

    /**
     * Fighter index for the left side, passed to createFighter and loadIcon; releaseResources puts
     * it back to 1.
     */
    public static int leftIndex = 1;

    /**
     * Fighter index for the right side, reset to 0 on release. loadIcon knows only indexes 0 to 3
     * and returns null for any other.
     */
    public static int rightIndex = 0;

    /** The engine's state: 1 a fight is to begin, 2 playing. */
    public static int state;

    /** The state a fight goes on in once it has begun. */
    public static int returnState = 2;

    public static boolean shakeScreen;

    /** The story's level: it rises with each story fight won and makes the computer keener. */
    public static int level;

    /**
     * Highlighted pause-menu row, 0 to 3 in menuItems order. handleKey wraps it at both ends and
     * sets it to 0 each time pause is toggled on from play.
     */
    public int menuIndex;

    /**
     * Engine taken from the canvas at construction; paint uses its story scene and
     * releaseResources resets it.
     */
    GameEngine engine;

    private GameCanvas canvas;

    /**
     * 0 shows the pause menu and 1 the help pages; both matter only while GameEngine.paused is
     * set.
     */
    private int menuState;

    /**
     * Sheet holding the HUD pieces. Each piece is shown by clipping a screen rectangle and drawing
     * the whole sheet offset so that piece falls inside the clip. While this is null, paint skips
     * the whole HUD.
     */
    public Image uiImage;

    public Image leftIcon;

    public Image rightIcon;

    /**
     * Tutorial tip drawn this frame, picked by GameEngine.tipIndex from either the alternate or
     * the normal tip list.
     */
    private String caption;

    /**
     * Created hidden at the screen centre by setup; paint draws it only while visible is true, and
     * only in fight scenes.
     */
    public static SpriteAnimation startAnimation;

    /**
     * Scratch value holding the timer digit being drawn, first the tens and then the ones.
     */
    private int digitValue;

    /**
     * Pixel width of each digit 0 to 9 in the HUD sheet. drawDigit clips to it, and the timer uses
     * the tens digit's width to place the ones digit.
     */
    private static int[] digitWidths = new int[]{
        9, 7, 8, 8, 10, 9, 9, 8, 9, 9
    };

    /**
     * Pause-menu labels, listed in the menuIndex order that handleKey acts on: row 0 resumes, row
     * 1 opens help, and rows 2 and 3 change scene and release resources.
     */
    private String[] menuItems = new String[] { "继续", "帮助", "退出", "主选单"};

    /**
     * Keeps the canvas for repaints and takes its engine; nothing is loaded until loadResources
     * runs.
     */
    public GameState(GameCanvas canvas) {
        this.canvas = canvas;
        engine = canvas.gameEngine;
    }

    /**
     * Paints one frame in layers: the story scene or the fight, then the pause overlay on top
     * while paused. Every coordinate assumes a 240 by 320 screen; anchor 20 is TOP|LEFT and 17 is
     * TOP|HCENTER.
     */
    protected final void paint(Graphics graphics) {
        // sceneType 0 is the scripted story; any other value paints the fight stage and HUD.
        if(GameEngine.sceneType == 0) {
            // story scene
            graphics.setFont(FONT);
            StoryScene scene = engine.storyScene;
            // While text is pending, the scene paints itself and the scripted steps below are
            // skipped.
            if(scene.awaitingText) {
                scene.paint(graphics);
            } else {
                // Only act 0 with chapters 0, 1 and 4 has scripted frames; any other act or
                // chapter paints nothing in this branch. Each frame is chosen by scene.step.
                // Chapters 0, 1 and 4 first check one phase each (0, 2 and 3), whose own two-step
                // script replaces the normal one.
                switch(StoryScene.act) {
                case 0:
                    switch(StoryScene.chapter) {
                    case 0:
                        // In phase 0, steps 0 and 1 use this short script; any other step number
                        // draws nothing for the frame.
                        if(scene.phase == 0) {
                            switch(scene.step) {
                            case 0:
                                // Most steps draw the backdrop, slide the sprites, then fill black
                                // below groundY so the dialog box at (10, groundY + 1) sits on
                                // black with white text. The sprite action and speed are set again
                                // on every frame the step lasts.
                                BackdropRenderer.drawBackground(graphics);
                                scene.leftSprite.setAction(1);
                                scene.leftSprite.setSpeed(2);
                                scene.drawLeftSlideIn(graphics);
                                graphics.setColor(0);
                                graphics.fillRect(0, this.stage.groundY, 240, 320 - this.stage.groundY);
                                graphics.setColor(16777215);
                                scene.dialogBox.draw(graphics, 10, this.stage.groundY + 1);
                                break;
                            case 1:
                                BackdropRenderer.drawBackground(graphics);
                                scene.drawRightSlideIn(graphics);
                                scene.drawLeftSlideOut(graphics);
                                graphics.setColor(0);
                                graphics.fillRect(0, this.stage.groundY, 240, 320 - this.stage.groundY);
                                graphics.setColor(16777215);
                                scene.dialogBox.draw(graphics, 10, this.stage.groundY + 1);
                                break;
                            }
                            // Leaves the chapter switch so the normal steps below are not also
                            // drawn for this phase.
                            break;
                        }
                        switch(scene.step) {
                        case 0:
                            BackdropRenderer.drawBackground(graphics);
                            scene.leftSprite.setAction(2);
                            scene.leftSprite.setSpeed(2);
                            scene.drawLeftSlideIn(graphics);
                            graphics.setColor(0);
                            graphics.fillRect(0, this.stage.groundY, 240, 320 - this.stage.groundY);
                            graphics.setColor(16777215);
                            scene.dialogBox.draw(graphics, 10, this.stage.groundY + 1);
                            break;
                        case 1:
                            BackdropRenderer.drawBackground(graphics);
                            scene.drawRightSlideIn(graphics);
                            scene.drawLeftSlideOut(graphics);
                            graphics.setColor(0);
                            graphics.fillRect(0, this.stage.groundY, 240, 320 - this.stage.groundY);
                            graphics.setColor(16777215);
                            scene.dialogBox.draw(graphics, 10, this.stage.groundY + 1);
                            break;
                        case 2:
                            BackdropRenderer.drawBackground(graphics);
                            scene.drawLeftSlideIn(graphics);
                            scene.drawRightSlideOut(graphics);
                            graphics.setColor(0);
                            graphics.fillRect(0, this.stage.groundY, 240, 320 - this.stage.groundY);
                            graphics.setColor(16777215);
                            scene.dialogBox.draw(graphics, 10, this.stage.groundY + 1);
                            break;
                        case 3:
                            BackdropRenderer.drawBackground(graphics);
                            scene.drawRightSlideIn(graphics);
                            scene.drawLeftSlideOut(graphics);
                            graphics.setColor(0);
                            graphics.fillRect(0, this.stage.groundY, 240, 320 - this.stage.groundY);
                            graphics.setColor(16777215);
                            scene.dialogBox.draw(graphics, 10, this.stage.groundY + 1);
                            break;
                        // Steps 4 and 5 clear the whole screen to black and show only the dialog,
                        // with no backdrop or sprites.
                        case 4:
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 240, 320);
                            graphics.setColor(16777215);
                            scene.dialogBox.draw(graphics, 10, this.stage.groundY + 1);
                            break;
                        case 5:
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 240, 320);
                            graphics.setColor(16777215);
                            scene.dialogBox.draw(graphics, 10, this.stage.groundY + 1);
                            break;
                        }
                        break;
                    case 1:
                        // Phase 2 has its own two steps; every other phase uses the eight-step
                        // script below.
                        if(scene.phase == 2) {
                            switch(scene.step) {
                            case 0:
                                BackdropRenderer.drawBackground(graphics);
                                scene.leftSprite.setAction(2);
                                scene.leftSprite.setSpeed(2);
                                scene.drawLeftSlideIn(graphics);
                                graphics.setColor(0);
                                graphics.fillRect(0, this.stage.groundY, 240, 320 - this.stage.groundY);
                                graphics.setColor(16777215);
                                scene.dialogBox.draw(graphics, 10, this.stage.groundY + 1);
                                break;
                            case 1:
                                BackdropRenderer.drawBackground(graphics);
                                scene.rightSprite.setAction(0);
                                scene.rightSprite.setSpeed(2);
                                scene.drawRightSlideIn(graphics);
                                scene.drawLeftSlideOut(graphics);
                                graphics.setColor(0);
                                graphics.fillRect(0, this.stage.groundY, 240, 320 - this.stage.groundY);
                                graphics.setColor(16777215);
                                scene.dialogBox.draw(graphics, 10, this.stage.groundY + 1);
                                break;
                            }
                            break;
                        }
                        switch(scene.step) {
                        case 0:
                            BackdropRenderer.drawBackground(graphics);
                            scene.rightSprite.setAction(1);
                            scene.rightSprite.setSpeed(2);
                            scene.drawRightSlideIn(graphics);
                            graphics.setColor(0);
                            graphics.fillRect(0, this.stage.groundY, 240, 320 - this.stage.groundY);
                            graphics.setColor(16777215);
                            scene.dialogBox.draw(graphics, 10, this.stage.groundY + 1);
                            break;
                        case 1:
                            BackdropRenderer.drawBackground(graphics);
                            scene.drawRightSlideOut(graphics);
                            graphics.setColor(0);
                            graphics.fillRect(0, this.stage.groundY, 240, 320 - this.stage.groundY);
                            graphics.setColor(16777215);
                            scene.dialogBox.draw(graphics, 10, this.stage.groundY + 1);
                            break;
                        case 2:
                            BackdropRenderer.drawBackground(graphics);
                            scene.rightSprite.setAction(1);
                            scene.rightSprite.setSpeed(2);
                            scene.drawRightSlideIn(graphics);
                            graphics.setColor(0);
                            graphics.fillRect(0, this.stage.groundY, 240, 320 - this.stage.groundY);
                            graphics.setColor(16777215);
                            scene.dialogBox.draw(graphics, 10, this.stage.groundY + 1);
                            break;
                        case 3:
                            BackdropRenderer.drawBackground(graphics);
                            scene.drawRightSlideIn(graphics);
                            graphics.setColor(0);
                            graphics.fillRect(0, this.stage.groundY, 240, 320 - this.stage.groundY);
                            graphics.setColor(16777215);
                            scene.dialogBox.draw(graphics, 10, this.stage.groundY + 1);
                            break;
                        case 4:
                            BackdropRenderer.drawBackground(graphics);
                            // Steps 4 and 5 shade the backdrop above the ground line before
                            // sliding the right sprite in over it.
                            GameCanvas.drawShade(graphics, 0, 0, 240, this.stage.groundY);
                            scene.drawRightSlideIn(graphics);
                            graphics.setColor(0);
                            graphics.fillRect(0, this.stage.groundY, 240, 320 - this.stage.groundY);
                            graphics.setColor(16777215);
                            scene.dialogBox.draw(graphics, 10, this.stage.groundY + 1);
                            break;
                        case 5:
                            BackdropRenderer.drawBackground(graphics);
                            GameCanvas.drawShade(graphics, 0, 0, 240, this.stage.groundY);
                            scene.drawRightSlideIn(graphics);
                            graphics.setColor(0);
                            graphics.fillRect(0, this.stage.groundY, 240, 320 - this.stage.groundY);
                            graphics.setColor(16777215);
                            scene.dialogBox.draw(graphics, 10, this.stage.groundY + 1);
                            // Runs on every paint while step 5 is showing, not once when the step
                            // starts.
                            scene.gameEngine.playEffect(0, 4, 5);
                            break;
                        case 6:
                            // Black screen with only the right sprite sliding out over it.
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 240, 320);
                            scene.drawRightSlideOut(graphics);
                            graphics.setColor(16777215);
                            scene.dialogBox.draw(graphics, 10, this.stage.groundY + 1);
                            break;
                        case 7:
                            BackdropRenderer.drawBackground(graphics);
                            scene.leftSprite.setAction(3);
                            scene.leftSprite.setSpeed(2);
                            scene.drawLeftSlideIn(graphics);
                            graphics.setColor(0);
                            graphics.fillRect(0, this.stage.groundY, 240, 320 - this.stage.groundY);
                            graphics.setColor(16777215);
                            scene.dialogBox.draw(graphics, 10, this.stage.groundY + 1);
                            break;
                        }
                        break;
                    case 4:
                        // Phase 3 has its own two steps here; other phases use the eight steps
                        // below.
                        if(scene.phase == 3) {
                            switch(scene.step) {
                            case 0:
                                BackdropRenderer.drawBackground(graphics);
                                scene.leftSprite.setAction(1);
                                scene.leftSprite.setSpeed(2);
                                scene.drawLeftSlideIn(graphics);
                                graphics.setColor(0);
                                graphics.fillRect(0, this.stage.groundY, 240, 320 - this.stage.groundY);
                                graphics.setColor(16777215);
                                scene.dialogBox.draw(graphics, 10, this.stage.groundY + 1);
                                break;
                            case 1:
                                BackdropRenderer.drawBackground(graphics);
                                scene.rightSprite.setAction(2);
                                scene.rightSprite.setSpeed(2);
                                scene.drawRightSlideIn(graphics);
                                scene.drawLeftSlideOut(graphics);
                                graphics.setColor(0);
                                graphics.fillRect(0, this.stage.groundY, 240, 320 - this.stage.groundY);
                                graphics.setColor(16777215);
                                scene.dialogBox.draw(graphics, 10, this.stage.groundY + 1);
                                break;
                            }
                            break;
                        }
                        switch(scene.step) {
                        case 0:
                            BackdropRenderer.drawBackground(graphics);
                            scene.rightSprite.setAction(1);
                            scene.rightSprite.setSpeed(2);
                            scene.drawRightSlideIn(graphics);
                            graphics.setColor(0);
                            graphics.fillRect(0, this.stage.groundY, 240, 320 - this.stage.groundY);
                            graphics.setColor(16777215);
                            scene.dialogBox.draw(graphics, 10, this.stage.groundY + 1);
                            break;
                        case 1:
                            BackdropRenderer.drawBackground(graphics);
                            scene.leftSprite.setAction(2);
                            scene.leftSprite.setSpeed(2);
                            scene.drawLeftSlideIn(graphics);
                            scene.drawRightSlideOut(graphics);
                            graphics.setColor(0);
                            graphics.fillRect(0, this.stage.groundY, 240, 320 - this.stage.groundY);
                            graphics.setColor(16777215);
                            scene.dialogBox.draw(graphics, 10, this.stage.groundY + 1);
                            break;
                        case 2:
                            BackdropRenderer.drawBackground(graphics);
                            scene.drawLeftSlideOut(graphics);
                            scene.drawRightSlideIn(graphics);
                            graphics.setColor(0);
                            graphics.fillRect(0, this.stage.groundY, 240, 320 - this.stage.groundY);
                            graphics.setColor(16777215);
                            scene.dialogBox.draw(graphics, 10, this.stage.groundY + 1);
                            break;
                        case 3:
                            BackdropRenderer.drawBackground(graphics);
                            scene.drawRightSlideIn(graphics);
                            graphics.setColor(0);
                            graphics.fillRect(0, this.stage.groundY, 240, 320 - this.stage.groundY);
                            graphics.setColor(16777215);
                            scene.dialogBox.draw(graphics, 10, this.stage.groundY + 1);
                            break;
                        case 4:
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 240, 320);
                            graphics.setColor(16777215);
                            scene.dialogBox.draw(graphics, 10, this.stage.groundY + 1);
                            break;
                        case 5:
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 240, 320);
                            graphics.setColor(16777215);
                            scene.dialogBox.draw(graphics, 10, this.stage.groundY + 1);
                            break;
                        case 6:
                            BackdropRenderer.drawBackground(graphics);
                            scene.drawLeftSlideIn(graphics);
                            graphics.setColor(0);
                            graphics.fillRect(0, this.stage.groundY, 240, 320 - this.stage.groundY);
                            graphics.setColor(16777215);
                            scene.dialogBox.draw(graphics, 10, this.stage.groundY + 1);
                            break;
                        case 7:
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 240, 320);
                            graphics.setColor(16777215);
                            scene.dialogBox.draw(graphics, 10, this.stage.groundY + 1);
                            break;
                        }
                        break;
                    }
                    break;
                }
            }
        } else {
         // Fight scene: the stage first, then the tutorial text, the HUD and the start animation
         // over it, in that order.
         this.stage.draw(graphics);
         // -1 means no tutorial. Otherwise the current tip is centred near the top of the text
         // band, and two labels sit at the band's bottom corners, one left-aligned and one
         // right-aligned by its string width.
         if(GameEngine.tutorialStep != -1) {
             graphics.setFont(FONT);
             this.caption = GameEngine.useAltTips ? GameEngine.altTips[GameEngine.tipIndex] : GameEngine.tips[GameEngine.tipIndex];
             graphics.setColor(16777215);
             // (240 - width) / 2 centres the tip; e.g. a 100-pixel tip starts at x 70.
             graphics.drawString(this.caption, (240 - FONT.stringWidth(this.caption)) / 2, this.stage.textTop + 5, 20);
             graphics.drawString("跳过", 0, this.stage.textBottom - FONT_HEIGHT, 20);
             graphics.drawString("下一步", 240 - FONT.stringWidth("下一步"), this.stage.textBottom - FONT_HEIGHT, 20);
         }
         // The HUD is drawn only once setup has loaded the sheet.
         if(this.uiImage != null) {
             graphics.drawImage(this.leftIcon, 1, 1, 20);
             // The right portrait sits 1 pixel from the right edge, whatever its width.
             graphics.drawImage(this.rightIcon, 240 - this.rightIcon.getWidth() - 1, 1, 20);
             // Left bar frame: a 65 by 9 window onto the sheet drawn at (21, -84). The clip goes
             // back to the full screen after each such piece so later drawing is not cut off.
             graphics.setClip(37, 15, 65, 9);
             graphics.drawImage(this.uiImage, 21, -84, 20);
             graphics.setClip(0, 0, 240, 320);
             // The timer only draws while timeLeft is below 100, so it always fits in two digits;
             // the ones digit starts one pixel past the end of the tens digit (its width),
             // e.g. timeLeft 47 draws 4 at x 110 and 7 at x 110 + 1 + 10 = 121.
             if(GameEngine.timeLeft < 100) {
                 this.digitValue = GameEngine.timeLeft / 10;
                 drawDigit(graphics, this.digitValue, 110, 14);
                 this.digitValue = GameEngine.timeLeft % 10;
                 drawDigit(graphics, this.digitValue, 110 + 1 + digitWidths[GameEngine.timeLeft / 10], 14);
             }
             
             // Right bar frame, the same 65 by 9 cut placed 100 pixels further right.
             graphics.setClip(137, 15, 65, 9);
             graphics.drawImage(this.uiImage, 121, -84, 20);
             graphics.setClip(0, 0, 240, 320);
             
             // Each health bar is three fills of the same width, health / 5 pixels, at y 16, 17
             // and 19 with heights 7, 6 and 2, which gives a shaded strip.
             graphics.setColor(89, 8, 116);
             graphics.fillRect(38, 16, this.stage.leftFighter.health / 5, 7);
             
             // The right bar grows leftward from a fixed right end at 138 + maxHealth / 5. E.g. if
             // maxHealth were 300 the end is x 198, and health 200 gives a 40-pixel bar starting
             // at x 158.
             graphics.fillRect(138 + Timer.maxHealth / 5 - this.stage.rightFighter.health / 5, 16, this.stage.rightFighter.health / 5, 7);
             
             graphics.setColor(139, 13, 181);
             graphics.fillRect(38, 17, this.stage.leftFighter.health / 5, 6);
             
             graphics.fillRect(138 + Timer.maxHealth / 5 - this.stage.rightFighter.health / 5, 17, this.stage.rightFighter.health / 5, 6);
             
             graphics.setColor(231, 158, 255);
             graphics.fillRect(38, 19, this.stage.leftFighter.health / 5, 2);
             
             graphics.fillRect(138 + Timer.maxHealth / 5 - this.stage.rightFighter.health / 5, 19, this.stage.rightFighter.health / 5, 2);
             // Recent damage is drawn in red from the live bar's end to trailHealth / 5, only
             // while trailHealth is positive.
             graphics.setColor(188, 0, 84);
             if(this.stage.leftFighter.trailHealth > 0) {
                 graphics.fillRect(38 + this.stage.leftFighter.health / 5, 16, this.stage.leftFighter.trailHealth / 5 - this.stage.leftFighter.health / 5, 7);
             }

             if(this.stage.rightFighter.trailHealth > 0) {
                 // Mirrored for the right bar: it starts at trailHealth's left end and stops where
                 // the live bar begins. E.g. trail 250 and health 200 with a 300 maximum gives x
                 // 148 for 10 pixels.
                 graphics.fillRect(138 + Timer.maxHealth / 5 - this.stage.rightFighter.trailHealth / 5, 16, this.stage.rightFighter.trailHealth / 5 - this.stage.rightFighter.health / 5, 7);
             }

             int i;
             // Round marks: one 18 by 18 icon per round won, 23 pixels apart; the left ones run
             // rightward from x 60.
             for(i = 0; i < this.stage.leftFighter.roundsWon; ++i) {
                 graphics.setClip(60 + i * 23, 28, 18, 18);
                 graphics.drawImage(this.uiImage, 11 + i * 23, 22, 20);
                 graphics.setClip(0, 0, 240, 320);
             }

             for(i = 0; i < this.stage.rightFighter.roundsWon; ++i) {
                 // Right marks run leftward: round 0 at x 161 and round 1 at x 138.
                 graphics.setClip(138 + (1 - i) * 23, 28, 18, 18);
                 graphics.drawImage(this.uiImage, 89 + (1 - i) * 23, 22, 20);
                 graphics.setClip(0, 0, 240, 320);
             }

             // Full power (level 5) in super mode swaps the left gauge for a larger 49 by 48 piece
             // plus a second overlay; otherwise the two smaller normal pieces are drawn.
             if(this.stage.leftFighter.powerLevel == 5 && this.stage.leftFighter.superMode) {
                 graphics.setClip(1, 262, 49, 48);
                 graphics.drawImage(this.uiImage, -69, 262, 20);
                 graphics.setClip(0, 0, 240, 320);
                 graphics.setClip(17, 272, 19, 37);
                 graphics.drawImage(this.uiImage, -40, 214, 20);
                 graphics.setClip(0, 0, 240, 320);
             } else {
                 graphics.setClip(8, 278, 35, 33);
                 graphics.drawImage(this.uiImage, 7, 219, 20);
                 graphics.setClip(0, 0, 240, 320);
                 graphics.setClip(17, 277, 18, 34);
                 graphics.drawImage(this.uiImage, -20, 216, 20);
                 graphics.setClip(0, 0, 240, 320);
             }

             // Same choice for the right gauge, cut from different sheet offsets.
             if(this.stage.rightFighter.powerLevel == 5 && this.stage.rightFighter.superMode) {
                 graphics.setClip(189, 262, 49, 48);
                 graphics.drawImage(this.uiImage, 119, 262, 20);
                 graphics.setClip(0, 0, 240, 320);
                 graphics.setClip(204, 272, 19, 37);
                 graphics.drawImage(this.uiImage, 100, 224, 20);
                 graphics.setClip(0, 0, 240, 320);
             } else {
                 graphics.setClip(196, 278, 35, 33);
                 graphics.drawImage(this.uiImage, 195, 219, 20);
                 graphics.setClip(0, 0, 240, 320);
                 graphics.setClip(206, 277, 18, 34);
                 graphics.drawImage(this.uiImage, 124, 228, 20);
                 graphics.setClip(0, 0, 240, 320);
             }

             graphics.setColor(16777215);
             // Left power frame; its inside spans x 48 to 108, room for five 12-pixel segments.
             graphics.drawRect(47, 298, 61, 8);
             
             // One segment per full level from x 48 rightward, brightening through five blues as
             // the level rises.
             for(i = 0; i < this.stage.leftFighter.powerLevel; ++i) {
                 switch(i) {
                 case 0:
                     graphics.setColor( 7, 53, 139);
                     break;
                 case 1:
                     graphics.setColor( 9, 71, 186);
                     break;
                 case 2:
                     graphics.setColor( 11, 96, 253);
                     break;
                 case 3:
                     graphics.setColor( 92, 149, 255);
                     break;
                 case 4:
                     graphics.setColor( 158, 192, 255);
                 }

                 graphics.fillRect(48 + i * 12, 299, 12, 7);
             }

             // Partial level: a pink strip from the end of the full levels, whose width is the
             // power beyond powerLevel * powerPerLevel, taken as pixels. E.g. if powerPerLevel
             // were 12, power 30 at level 2 starts at x 72 and is 6 pixels wide.
             if(this.stage.leftFighter.power > 0) {
                 graphics.setColor(255, 191, 220);
                 graphics.fillRect(48 + this.stage.leftFighter.powerLevel * Timer.powerPerLevel, 299, this.stage.leftFighter.power - this.stage.leftFighter.powerLevel * Timer.powerPerLevel, 7);
             }

             // In super mode at full power, all five segments are painted over in a red-to-pink
             // ramp, darkest at the left end.
             if(this.stage.leftFighter.powerLevel == 5 && this.stage.leftFighter.superMode) {
                 for(i = 0; i < this.stage.leftFighter.powerLevel; ++i) {
                     switch(i) {
                     case 0:
                         graphics.setColor(188, 0, 84);
                         break;
                     case 1:
                         graphics.setColor(247, 6, 114);
                         break;
                     case 2:
                         graphics.setColor(252, 42, 136);
                         break;
                     case 3:
                         graphics.setColor(255, 107, 173);
                         break;
                     case 4:
                         graphics.setColor(255, 191, 220);
                     }

                     graphics.fillRect(48 + i * 12, 299, 12, 7);
                 }
             }

             graphics.setColor(16777215);
             // Right power frame, inside x 128 to 188.
             graphics.drawRect(127, 298, 61, 8);

             // Right segments fill from the right end. Segment i sits at 128 + (4 - i) * 12 and
             // takes colour index powerLevel - i - 1; e.g. powerLevel 2 puts the second blue at x
             // 176 and the first at x 164.
             for(i = 0; i < this.stage.rightFighter.powerLevel; ++i) {
                 switch(this.stage.rightFighter.powerLevel - i - 1) {
                 case 0:
                     graphics.setColor(7, 53, 139);
                     break;
                 case 1:
                     graphics.setColor(9, 71, 186);
                     break;
                 case 2:
                     graphics.setColor( 11, 96, 253);
                     break;
                 case 3:
                     graphics.setColor( 92, 149, 255);
                     break;
                 case 4:
                     graphics.setColor(158, 192, 255);
                 }

                 graphics.fillRect(128 + (5 - i - 1) * 12, 299, 12, 7);
             }

             if(this.stage.rightFighter.power > 0) {
                 graphics.setColor(255, 191, 220);
                 // The partial strip starts power pixels left of 128 + 5 * powerPerLevel and ends
                 // at 128 + (5 - powerLevel) * powerPerLevel, just left of the full segments.
                 graphics.fillRect(128 + 5 * Timer.powerPerLevel - this.stage.rightFighter.power, 299, this.stage.rightFighter.power - this.stage.rightFighter.powerLevel * Timer.powerPerLevel, 7);
             }

             // Super-mode overlay mirrored: colour index powerLevel - i - 1 with the ramp reversed
             // puts the darkest red at the right end, x 176.
             if(this.stage.rightFighter.powerLevel == 5 && this.stage.rightFighter.superMode) {
                 for(i = 0; i < this.stage.rightFighter.powerLevel; ++i) {
                     switch(this.stage.rightFighter.powerLevel - i - 1) {
                     case 0:
                         graphics.setColor(255, 191, 220);
                         break;
                     case 1:
                         graphics.setColor(255, 107, 173);
                         break;
                     case 2:
                         graphics.setColor(252, 42, 136);
                         break;
                     case 3:
                         graphics.setColor(247, 6, 114);
                         break;
                     case 4:
                         graphics.setColor(188, 0, 84);
                     }

                     graphics.fillRect(128 + (this.stage.rightFighter.powerLevel - 1 - i) * 12, 299, 12, 7);
                 }
             }


         }
         
         // Drawn after the HUD so it appears over it.
         if(startAnimation.visible) {
        	 startAnimation.draw(graphics, startAnimation.x, startAnimation.y);
         }
        }

		     // The pause overlay is painted over whichever scene was just drawn.
		     if(GameEngine.paused) {
		         graphics.setFont(FONT);
		         int top;
		         switch(this.menuState) {
		         case 0:
		             // Top of the first row: 100 plus FONT_HEIGHT - 4, with each later row one
		             // FONT_HEIGHT lower.
		             top = 100 + (FONT_HEIGHT - 4);
		             graphics.setColor(6710886);
		             // Three stacked fills, each a pixel further in, form a two-tone border around
		             // the orange panel.
		             graphics.fillRect(73, 98, 94, 124);
		             graphics.setColor(3355443);
		             graphics.fillRect(74, 99, 93, 123);
		             graphics.setColor(16477187);
		             graphics.fillRect(75, 100, 90, 120);
		             graphics.setColor(14540253);

		             for(int item = 0; item < this.menuItems.length; ++item) {
		                 // Every row is drawn in the normal colour, then the selected row is
		                 // redrawn over itself in the highlight colour.
		                 graphics.drawString(this.menuItems[item], 120, top + item * FONT_HEIGHT, 17);
		             }

		             graphics.setColor(12648982);
		             graphics.drawString(this.menuItems[this.menuIndex], 120, top + this.menuIndex * FONT_HEIGHT, 17);
		             break;
		         case 1:
		             // The help page replaces the whole screen.
		             graphics.setColor(0);
		             graphics.fillRect(0, 0, 240, 320);
		             MenuScreen.drawHelp(graphics);
		         }
		     }

    }

    /**
     * Draws one timer digit by clipping a digitWidths[digit]-wide window at x and drawing the
     * sheet shifted left by that digit's column so it falls inside. E.g. digit 2 clips 8 pixels at
     * x and draws the sheet at x - 17. The clip top is fixed at 14, and the full-screen clip is
     * restored before returning.
     */
    private void drawDigit(Graphics graphics, int digit, int x, int y) {
    	graphics.setClip(x, 14, digitWidths[digit], 15);
    	switch(digit) {
    	case 0:
    		graphics.drawImage(this.uiImage, -1 + x, -99, 20);
    		break;
    	case 1:
    		graphics.drawImage(this.uiImage, -10 + x, -99, 20);
    		break;
    	case 2:
    		graphics.drawImage(this.uiImage, -17 + x, -99, 20);
    		break;
    	case 3:
    		graphics.drawImage(this.uiImage, -25 + x, -99, 20);
    		break;
    	case 4:
    		graphics.drawImage(this.uiImage, -33 + x, -99, 20);
    		break;
    	case 5:
    		graphics.drawImage(this.uiImage, -42 + x, -99, 20);
    		break;
    	case 6:
    		graphics.drawImage(this.uiImage, -51 + x, -99, 20);
    		break;
    	case 7:
    		graphics.drawImage(this.uiImage, -61 + x, -99, 20);
    		break;
    	case 8:
    		graphics.drawImage(this.uiImage, -59 + x, -13, 20);
    		break;
    	case 9:
    		graphics.drawImage(this.uiImage, -70 + x, -99, 20);
    		break;
    	}

    	graphics.setClip(0, 0, 240, 320);
    }


    /**
     * Loads the portrait for fighter index 0 to 3; any other index gives null.
     */
    private static Image loadIcon(int index) {
        switch(index) {
        case 0:
            return LoadingScreen.loadImage("/wukong_icon.png");
        case 1:
            return LoadingScreen.loadImage("/wufan_icon.png");
        case 2:
            return LoadingScreen.loadImage("/frisa_icon.png");
        case 3:
            return LoadingScreen.loadImage("/gero_icon.png");
        default:
            return null;
        }
    }
    
    /**
     * Drops every object setup and loadResources made, restores the default fighter indices 1 and
     * 0, resets the engine and asks for garbage collection. The fighters are cleared through stage
     * before stage itself. Afterwards paint and setup need loadResources to run again, since both
     * dereference stage.
     */
    protected final void releaseResources() {
        this.stage.leftFighter = null;
        this.stage.rightFighter = null;
        this.stage = null;
        this.uiImage = null;
        this.leftIcon = null;
        this.rightIcon = null;
        startAnimation = null;
        leftIndex = 1;
        rightIndex = 0;
        engine.reset();

        System.gc();
    }

    /**
     * Builds the backdrop and, outside game mode 0, loads the stage and fighters; the progress
     * values also drive the loading display, ending at 40.
     */
    protected final void loadResources() {

        try {
            // Frame delay for this screen.
            GameCanvas.frameDelay = 50;
            this.stage = new BackdropRenderer();
            // Back link, so setup can report progress through stage.gameState.
            this.stage.gameState = this;
                // Game mode 0 builds only the backdrop, so the loading display goes straight to
                // 40. Other modes load the stage and fighters, passing 30, 60 and 90 on the way.
                if(GameEngine.gameMode != 0) {
                    this.stage.loadStage();
                    this.setProgress(30);
                }

                if(GameEngine.gameMode != 0) {
                    this.setup();
                }

            System.gc();
            this.setProgress(40);

            Thread.sleep(100L);
        } catch (Exception e) {
            // Any failure is printed and swallowed, leaving whatever had been built so far.
            e.printStackTrace();
        }

    }

    /**
     * Creates both fighters and the HUD assets for a fight, and needs stage from loadResources.
     * Fight data is loaded only when Timer.data is still null, so later fights reuse it.
     */
    public final void setup() {
        if(Timer.data == null) {
            Timer.loadData();
        }

        this.stage.leftFighter = this.stage.createFighter(leftIndex);
        // The left fighter faces direction 3 from startX. The right one faces 2 from 240 - startX,
        // mirrored about the screen width; e.g. startX 40 puts it at 200.
        this.stage.leftFighter.direction = 3;
        this.stage.leftFighter.posX = this.stage.startX;
        this.stage.leftFighter.prepare();
        // Each setProgress call also repaints, so loading progress is shown between steps.
        this.stage.gameState.setProgress(60);

        this.stage.rightFighter = this.stage.createFighter(rightIndex);
        this.stage.rightFighter.direction = 2;
        this.stage.rightFighter.posX = 240 - this.stage.startX;
        this.stage.rightFighter.prepare();
        this.stage.gameState.setProgress(90);

        // Game mode 2 uses the special stage setup; every other mode uses the standard one.
        if(GameEngine.gameMode == 2) {
            this.stage.setupSpecial();
        } else {
            this.stage.setupStandard();
        }

        // Collect before loading the HUD images.
        System.gc();
        this.uiImage = LoadingScreen.loadImage("/bui.png");
        this.leftIcon = loadIcon(leftIndex);
        this.rightIcon = loadIcon(rightIndex);
        startAnimation = new SpriteAnimation("/start.tes", "/start.png");
        // Hidden at the screen centre until something sets visible.
        startAnimation.visible = false;
        startAnimation.x = 120;
        startAnimation.y = 160;
    }

    /**
     * Key codes are bit values, and several pairs map to one action. While paused they drive menu
     * or help navigation. While not paused only key 1 acts, toggling pause, and only in fight
     * scenes without a tutorial.
     */
    protected final void handleKey(int keyCode) {

        if(GameEngine.paused) {
            switch(this.menuState) {
                case 0:
                    switch(keyCode) {
                        case 1:
                        case 512:
                        case 262144:
                        	// Selecting a row acts on menuIndex and then returns, whatever the row
                        	// did.
                        	switch(this.menuIndex) {
                            case 0:
                            	//继续
                                GameEngine.paused = false;
                                break;
                            case 1:
                            	//帮助
                                this.menuState = 1;
                                break;
                            // Leaving goes to scene 1 in any game mode but 0, which goes to scene
                            // 0. Resources are released after the scene change is asked for.
                            case 2:
                            	//退出
                                if(GameEngine.gameMode != 0) {
                                    GameCanvas.changeScene(1);
                                } else {
                                    GameCanvas.changeScene(0);
                                }

                                this.releaseResources();
                                break;
                            case 3:
                            	//主选单
                                GameCanvas.changeScene(0);
                                this.releaseResources();
                            }

                            return;
                        // Key 2 resumes directly, from any row.
                        case 2:
                            GameEngine.paused = false;
                            break;
                        case 64:
                        case 16384:
                            if(GameEngine.paused) {
                                --this.menuIndex;
                                // Moving up from row 0 wraps to row 3, and moving down from row 3
                                // wraps to row 0.
                                this.menuIndex = this.menuIndex < 0?3:this.menuIndex;
                                return;
                            }
                            break;
                        case 4096:
                        case 32768:
                            if(GameEngine.paused) {
                                ++this.menuIndex;
                                this.menuIndex = this.menuIndex > 3?0:this.menuIndex;
                                return;
                            }
                    }
                    break;
                case 1:
                    switch(keyCode) {
                        // Key 2 leaves help for the menu and resets to the first page.
                        case 2:
                            this.menuState = 0;
                            MenuScreen.pageIndex = 0;
                            return;
                        case 256:
                        case 65536:
                            // Paging stops at the first page and at page pageCount - 1.
                            if(MenuScreen.pageIndex > 0) {
                                --MenuScreen.pageIndex;
                            }
                            break;
                        case 1024:
                        case 131072:
                            if(MenuScreen.pageIndex < MenuScreen.pageCount - 1) {
                                ++MenuScreen.pageIndex;
                                return;
                            }
                    }
            }

        } else {
            switch(this.menuState) {
            case 0:
                switch(keyCode) {
                case 1:
                    // Story scenes and tutorials ignore this key; the highlight restarts at row 0
                    // each time pause is toggled.
                    if(GameEngine.sceneType != 0) {
                        if(GameEngine.tutorialStep == -1) {
                            GameEngine.paused = !GameEngine.paused;
                            this.menuIndex = 0;
                        }
                    }
                }
            }
        }

    }

    /**
     * Sets the loading display's percentage and asks for a repaint at once.
     */
    public final void setProgress(int progress) {
        GameCanvas.loadProgress = progress;
        this.canvas.repaint();
    }
    
    
}
