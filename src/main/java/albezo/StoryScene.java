/*
 * Runs scripted story cutscenes around battles, driven by the static act and chapter counters and
 * a per-scene step counter. loadAssets loads the chapter's two character sprites while reporting
 * progress to the battle screen, then calls advance, which bumps step and puts the matching line
 * into the dialog box; paint draws the frame for the same act, chapter and step, sliding sprites
 * in or out and scrolling the stage. While awaitingText is true, advance plays the pre-battle
 * script and ends by handing control to the battle through finishChapter. Otherwise it plays an
 * after-battle script, where phase picks a short retry branch or a longer one ending in
 * nextChapter, which moves chapter on and saves progress. reset zeroes the slide counters and
 * timestamps, so each animation helper starts over on its next call.
 */
package albezo;

import javax.microedition.lcdui.Graphics;

public final class StoryScene implements Screen {

    /**
     * Drawn by drawLeftSlideIn/Out against the right edge of the 240-pixel-wide screen; loadAssets
     * loads it from the image whose index finishChapter later stores in GameState.leftIndex.
     */
    public SpriteAnimation leftSprite;
    /**
     * Drawn by drawRightSlideIn/Out against the left edge; its image index in loadAssets matches
     * the GameState.rightIndex that finishChapter stores for the same chapter.
     */
    public SpriteAnimation rightSprite;
    /**
     * Created once in the constructor and kept across reset, which only clears its content; paint
     * draws it on every frame just below the ground line.
     */
    public DialogBox dialogBox;
    public GameEngine gameEngine;
    public int step = -1;
    /**
     * True selects the pre-battle script in advance and false the after-battle one; reset puts it
     * back to true, so the after-battle script runs only once code elsewhere sets it to false.
     */
    public boolean awaitingText = true;
    /**
     * Read only in the after-battle script: 0 in chapter 0, 2 in chapter 1 and 3 in chapter 4
     * select the short retry branch, and any other value selects the long one; reset sets it to
     * -1.
     */
    public int phase = -1;
    /**
     * Static, so it outlives reset and any one instance; nextChapter moves it from 0 to 1 and from
     * 1 to 4 and hands it to ProgressSaver.
     */
    public static int chapter = 0;
    /**
     * Static; every switch in this class has content only for act 0, so any other value loads
     * nothing, draws nothing and shows no text.
     */
    public static int act = 0;
    // Never loaded; stays null
    private SpriteAnimation overlaySprite;
    /**
     * The engine's battle screen, copied once in the constructor; it supplies the stage whose
     * groundY, width and scrollX this class reads and writes, plus the loading progress bar and
     * the battle setup.
     */
    GameState controller;

    /**
     * Time of each animation's last step, from Timer.now(); 0 means the animation hasn't started,
     * and the next helper call only stores the current time and skips drawing for that frame.
     */
    private long tickLeft;
    private long tickRight;
    private long tickOverlay;
    /**
     * Scratch copy of Timer.now(), overwritten by each helper and read only within the call that
     * set it.
     */
    private long tickNow;
    private long tickCamera;

    /**
     * Slide offsets counted in 15-pixel steps: a sprite's x moves 15 pixels per step until step*15
     * reaches its width.
     */
    private int leftSlide;
    private int rightSlide;
    private int overlaySlide;
    /**
     * Remaining 5-pixel scroll steps for scrollCamera, set from the stage width on its first call
     * after reset.
     */
    private int cameraSteps;

    /**
     * gameEngine.battleScreen must already be set when this runs, because controller is copied
     * from it here and never refreshed.
     */
    public StoryScene(GameEngine gameEngine) {
        this.gameEngine = gameEngine;
        controller = gameEngine.battleScreen;
        dialogBox = new DialogBox();
    }

    public void loadAssets() {
        try {
            switch (act) {
                case 0:
                    switch (chapter) {
                        case 0:
                            // Progress values are absolute percentages on the battle screen's
                            // loader: 50, then 80 (70 for chapter 4) between the two sprites, then
                            // 100.
                            controller.setProgress(50);
                            // Image indices 1 and 0 here match the leftIndex 1 and rightIndex 0
                            // that finishChapter stores for chapter 0, so changing one pair means
                            // changing the other.
                            leftSprite = new SpriteAnimation("/wufantk.tes", LoadingScreen.loadImage(1));
                            controller.setProgress(80);
                            rightSprite = new SpriteAnimation("/wukongtk.tes", LoadingScreen.loadImage(0));
                            controller.setProgress(100);
                            advance();
                            return;
                        case 1:
                            controller.setProgress(50);
                            leftSprite = new SpriteAnimation("/wukongtk.tes", LoadingScreen.loadImage(0));
                            controller.setProgress(80);
                            rightSprite = new SpriteAnimation("/frisatk.tes", LoadingScreen.loadImage(2));
                            controller.setProgress(100);
                            advance();
                            return;
                        // Chapters 2, 3 and any value without a case land here, so leftSprite and
                        // rightSprite stay as reset left them.
                        case 2:
                        case 3:
                        default:
                            advance();
                            return;
                        case 4:
                            controller.setProgress(50);
                            leftSprite = new SpriteAnimation("/wufantk.tes", LoadingScreen.loadImage(1));
                            controller.setProgress(70);
                            rightSprite = new SpriteAnimation("/gerotk.tes", LoadingScreen.loadImage(3));
                            controller.setProgress(100);
                            advance();
                            return;
                    }
                // Reached only for acts other than 0, since every inner case returns.
                default:
                    advance();
                    return;
            }
        } catch (Exception e) {
            // On a load failure the trace is printed and advance isn't called, so step stays at -1
            // and no text is set.
            e.printStackTrace();
            return;
        }
    }

    /**
     * Prepares the battle that follows a cutscene. It stores which images each side uses, then
     * rebuilds the battle screen and its stage. Called from advance after reset has already
     * dropped this scene's sprites.
     */
    private void finishChapter() {
        switch (act) {
            case 0:
                // Chapters without a case here, such as 5, leave leftIndex and rightIndex at
                // whatever a previous chapter stored.
                switch (chapter) {
                    case 0:
                        GameState.leftIndex = 1;
                        GameState.rightIndex = 0;
                        break;
                    case 1:
                        GameState.leftIndex = 0;
                        GameState.rightIndex = 2;
                        break;
                    case 4:
                        GameState.leftIndex = 1;
                        GameState.rightIndex = 3;
                        break;
                }
        }
        // Mode 3 is held only while setup and stage.reset run; whatever the mode was on entry, it
        // is 1 on exit.
        GameCanvas.mode = 3;
        controller.setup();
        controller.stage.reset();
        GameCanvas.mode = 1;
    }

    /**
     * Draws one frame for the current act, chapter and step. Narration steps clear the whole
     * 240x320 screen to black. Scene steps draw the backdrop, then the sprites, then a black band
     * from groundY to the bottom. Every step ends with the dialog box in white. The sprite helpers
     * step by elapsed time, so calling paint more often doesn't speed them up.
     */
    public void paint(Graphics graphics) {
        switch (act) {
            case 0:
                switch (chapter) {
                    case 0:
                        // From step 4 onward each paint call advances the camera pan; earlier
                        // steps leave scrollX alone.
                        if (step > 3) {
                            scrollCamera();
                        }
                        switch (step) {
                            case 0:
                            case 2:
                            case 3:
                                // Full-screen narration: the backdrop and sprites are skipped and
                                // only the dialog box shows on black.
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, 240, 320);
                                graphics.setColor(0xffffff);
                                // Text is placed 10 pixels in and one pixel below groundY, inside
                                // the black band that scene steps draw.
                                dialogBox.draw(graphics, 10, controller.stage.groundY + 1);
                                return;
                            case 1:
                                BackdropRenderer.drawBackground(graphics);
                                graphics.setColor(0);
                                // The band, 320 - groundY high, is drawn after the backdrop and
                                // any sprites, so it covers everything below the ground line.
                                graphics.fillRect(0, controller.stage.groundY, 240, 320 - controller.stage.groundY);
                                graphics.setColor(0xffffff);
                                dialogBox.draw(graphics, 10, controller.stage.groundY + 1);
                                return;
                            case 4:
                                BackdropRenderer.drawBackground(graphics);
                                // Action and speed are set on every frame of this step, before the
                                // slide helper draws, so the sprite plays action 2 for the whole
                                // step.
                                leftSprite.setAction(2);
                                leftSprite.setSpeed(2);
                                drawLeftSlideIn(graphics);
                                graphics.setColor(0);
                                graphics.fillRect(0, controller.stage.groundY, 240, 320 - controller.stage.groundY);
                                graphics.setColor(0xffffff);
                                dialogBox.draw(graphics, 10, controller.stage.groundY + 1);
                                return;
                            case 5:
                                BackdropRenderer.drawBackground(graphics);
                                // The left sprite retreats along the path it came in on, since
                                // both directions share leftSlide and tickLeft, while the right
                                // sprite enters from the other edge.
                                drawLeftSlideOut(graphics);
                                drawRightSlideIn(graphics);
                                graphics.setColor(0);
                                graphics.fillRect(0, controller.stage.groundY, 240, 320 - controller.stage.groundY);
                                graphics.setColor(0xffffff);
                                dialogBox.draw(graphics, 10, controller.stage.groundY + 1);
                                return;
                            case 6:
                                BackdropRenderer.drawBackground(graphics);
                                drawRightSlideOut(graphics);
                                leftSprite.setAction(0);
                                leftSprite.setSpeed(2);
                                drawLeftSlideIn(graphics);
                                graphics.setColor(0);
                                graphics.fillRect(0, controller.stage.groundY, 240, 320 - controller.stage.groundY);
                                graphics.setColor(0xffffff);
                                dialogBox.draw(graphics, 10, controller.stage.groundY + 1);
                                return;
                            case 7:
                            case 8:
                                BackdropRenderer.drawBackground(graphics);
                                drawRightSlideIn(graphics);
                                // Steps 7 and 8 draw alike; once leftSlide is back at 0 the left
                                // sprite stops being drawn, leaving only the right one.
                                drawLeftSlideOut(graphics);
                                graphics.setColor(0);
                                graphics.fillRect(0, controller.stage.groundY, 240, 320 - controller.stage.groundY);
                                graphics.setColor(0xffffff);
                                dialogBox.draw(graphics, 10, controller.stage.groundY + 1);
                                return;
                            default:
                                return;
                        }
                    // In chapter 1, step 3 is already a scene step with a sprite, but the camera
                    // pan still waits for step 4.
                    case 1:
                        if (step > 3) {
                            scrollCamera();
                        }
                        switch (step) {
                            case 0:
                            case 2:
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, 240, 320);
                                graphics.setColor(0xffffff);
                                dialogBox.draw(graphics, 10, controller.stage.groundY + 1);
                                return;
                            case 1:
                                BackdropRenderer.drawBackground(graphics);
                                graphics.setColor(0);
                                graphics.fillRect(0, controller.stage.groundY, 240, 320 - controller.stage.groundY);
                                graphics.setColor(0xffffff);
                                dialogBox.draw(graphics, 10, controller.stage.groundY + 1);
                                return;
                            case 3:
                                BackdropRenderer.drawBackground(graphics);
                                rightSprite.setAction(0);
                                rightSprite.setSpeed(2);
                                drawRightSlideIn(graphics);
                                graphics.setColor(0);
                                graphics.fillRect(0, controller.stage.groundY, 240, 320 - controller.stage.groundY);
                                graphics.setColor(0xffffff);
                                dialogBox.draw(graphics, 10, controller.stage.groundY + 1);
                                return;
                            case 4:
                                BackdropRenderer.drawBackground(graphics);
                                drawRightSlideOut(graphics);
                                // Only the speed is set here, so leftSprite keeps whatever action
                                // it was last given.
                                leftSprite.setSpeed(2);
                                drawLeftSlideIn(graphics);
                                graphics.setColor(0);
                                graphics.fillRect(0, controller.stage.groundY, 240, 320 - controller.stage.groundY);
                                graphics.setColor(0xffffff);
                                dialogBox.draw(graphics, 10, controller.stage.groundY + 1);
                                return;
                            case 5:
                                BackdropRenderer.drawBackground(graphics);
                                drawLeftSlideIn(graphics);
                                graphics.setColor(0);
                                graphics.fillRect(0, controller.stage.groundY, 240, 320 - controller.stage.groundY);
                                graphics.setColor(0xffffff);
                                dialogBox.draw(graphics, 10, controller.stage.groundY + 1);
                                // playEffect is called on every frame while step 5 is shown, not
                                // once per step.
                                gameEngine.playEffect(0, 4, 5);
                                return;
                            case 6:
                                BackdropRenderer.drawBackground(graphics);
                                leftSprite.setAction(3);
                                leftSprite.setSpeed(2);
                                drawLeftSlideIn(graphics);
                                graphics.setColor(0);
                                graphics.fillRect(0, controller.stage.groundY, 240, 320 - controller.stage.groundY);
                                graphics.setColor(0xffffff);
                                dialogBox.draw(graphics, 10, controller.stage.groundY + 1);
                                return;
                            case 7:
                                BackdropRenderer.drawBackground(graphics);
                                drawLeftSlideIn(graphics);
                                graphics.setColor(0);
                                graphics.fillRect(0, controller.stage.groundY, 240, 320 - controller.stage.groundY);
                                graphics.setColor(0xffffff);
                                dialogBox.draw(graphics, 10, controller.stage.groundY + 1);
                                return;
                            case 8:
                                BackdropRenderer.drawBackground(graphics);
                                rightSprite.setAction(1);
                                rightSprite.setSpeed(2);
                                drawRightSlideIn(graphics);
                                // The right sprite comes back in while the left one slides out;
                                // rightSlide continues from wherever step 4's slide-out left it.
                                drawLeftSlideOut(graphics);
                                graphics.setColor(0);
                                graphics.fillRect(0, controller.stage.groundY, 240, 320 - controller.stage.groundY);
                                graphics.setColor(0xffffff);
                                dialogBox.draw(graphics, 10, controller.stage.groundY + 1);
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                    // Steps 0 and 1 are narration; the right sprite enters at step 2 and keeps
                    // sliding during step 3, because rightSlide isn't reset between steps.
                    case 4:
                        if (step > 3) {
                            scrollCamera();
                        }
                        switch (step) {
                            case 0:
                            case 1:
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, 240, 320);
                                graphics.setColor(0xffffff);
                                dialogBox.draw(graphics, 10, controller.stage.groundY + 1);
                                return;
                            case 2:
                                BackdropRenderer.drawBackground(graphics);
                                rightSprite.setAction(0);
                                rightSprite.setSpeed(2);
                                drawRightSlideIn(graphics);
                                graphics.setColor(0);
                                graphics.fillRect(0, controller.stage.groundY, 240, 320 - controller.stage.groundY);
                                graphics.setColor(0xffffff);
                                dialogBox.draw(graphics, 10, controller.stage.groundY + 1);
                                return;
                            case 3:
                                BackdropRenderer.drawBackground(graphics);
                                drawRightSlideIn(graphics);
                                graphics.setColor(0);
                                graphics.fillRect(0, controller.stage.groundY, 240, 320 - controller.stage.groundY);
                                graphics.setColor(0xffffff);
                                dialogBox.draw(graphics, 10, controller.stage.groundY + 1);
                                return;
                            case 4:
                                BackdropRenderer.drawBackground(graphics);
                                drawRightSlideOut(graphics);
                                leftSprite.setAction(0);
                                leftSprite.setSpeed(2);
                                drawLeftSlideIn(graphics);
                                graphics.setColor(0);
                                graphics.fillRect(0, controller.stage.groundY, 240, 320 - controller.stage.groundY);
                                graphics.setColor(0xffffff);
                                dialogBox.draw(graphics, 10, controller.stage.groundY + 1);
                                return;
                            default:
                                return;
                        }
                    case 5:
                        if (step > 3) {
                            scrollCamera();
                        }
                        switch (step) {
                            case 0:
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, 240, 320);
                                graphics.setColor(0xffffff);
                                dialogBox.draw(graphics, 10, controller.stage.groundY + 1);
                                return;
                            case 1:
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, 240, 320);
                                overlaySprite.setAction(0);
                                drawOverlaySlide(graphics);
                                graphics.setColor(0xffffff);
                                dialogBox.draw(graphics, 10, controller.stage.groundY + 1);
                                return;
                            case 2:
                            case 3:
                            case 4:
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, 240, 320);
                                graphics.setColor(0xffffff);
                                dialogBox.draw(graphics, 10, controller.stage.groundY + 1);
                                return;
                            case 5:
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, 240, 320);
                                drawOverlaySlide(graphics);
                                graphics.setColor(0xffffff);
                                dialogBox.draw(graphics, 10, controller.stage.groundY + 1);
                                return;
                            case 6:
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, 240, 320);
                                // Same slide-out as drawLeftSlideOut, done inline for the overlay:
                                // overlaySlide drops by one each time more than 60 ticks pass, and
                                // once it is 0 the overlay is no longer drawn. Unlike the helper,
                                // the dialog box is still drawn, both in that end state and on the
                                // first frame, when only the start time is recorded.
                                tickNow = Timer.now();
                                if (tickOverlay == 0) {
                                    tickOverlay = tickNow;
                                } else {
                                    if (tickNow - tickOverlay > 60) {
                                        if (overlaySlide * 15 <= 0) {
                                            graphics.setColor(0xffffff);
                                            dialogBox.draw(graphics, 10, controller.stage.groundY + 1);
                                            return;
                                        } else {
                                            overlaySlide--;
                                            tickOverlay = tickNow;
                                        }
                                    }
                                    // Same x formula as the left-side helpers: 240 - slide*15 +
                                    // width/2 until slide*15 reaches the width, then 240 -
                                    // width/2.
                                    overlaySprite.draw(graphics, overlaySlide * 15 < overlaySprite.getWidth() ? 240 - overlaySlide * 15 + overlaySprite.getWidth() / 2 : 240 - overlaySprite.getWidth() / 2, controller.stage.groundY);
                                }
                                graphics.setColor(0xffffff);
                                dialogBox.draw(graphics, 10, controller.stage.groundY + 1);
                                return;
                            case 7:
                                BackdropRenderer.drawBackground(graphics);
                                graphics.setColor(0);
                                graphics.fillRect(0, controller.stage.groundY, 240, 320 - controller.stage.groundY);
                                graphics.setColor(0xffffff);
                                dialogBox.draw(graphics, 10, controller.stage.groundY + 1);
                                return;
                            case 8:
                                BackdropRenderer.drawBackground(graphics);
                                // Steps 8 to 13 alternate the two speakers; setting the action
                                // before the slide call chooses which animation the entering or
                                // resting sprite plays.
                                rightSprite.setAction(0);
                                drawRightSlideIn(graphics);
                                graphics.setColor(0);
                                graphics.fillRect(0, controller.stage.groundY, 240, 320 - controller.stage.groundY);
                                graphics.setColor(0xffffff);
                                dialogBox.draw(graphics, 10, controller.stage.groundY + 1);
                                return;
                            case 9:
                                BackdropRenderer.drawBackground(graphics);
                                rightSprite.setAction(1);
                                drawRightSlideIn(graphics);
                                graphics.setColor(0);
                                graphics.fillRect(0, controller.stage.groundY, 240, 320 - controller.stage.groundY);
                                graphics.setColor(0xffffff);
                                dialogBox.draw(graphics, 10, controller.stage.groundY + 1);
                                return;
                            case 10:
                                BackdropRenderer.drawBackground(graphics);
                                leftSprite.setAction(2);
                                leftSprite.setSpeed(2);
                                drawLeftSlideIn(graphics);
                                drawRightSlideOut(graphics);
                                graphics.setColor(0);
                                graphics.fillRect(0, controller.stage.groundY, 240, 320 - controller.stage.groundY);
                                graphics.setColor(0xffffff);
                                dialogBox.draw(graphics, 10, controller.stage.groundY + 1);
                                return;
                            case 11:
                                BackdropRenderer.drawBackground(graphics);
                                rightSprite.setAction(0);
                                drawRightSlideIn(graphics);
                                drawLeftSlideOut(graphics);
                                graphics.setColor(0);
                                graphics.fillRect(0, controller.stage.groundY, 240, 320 - controller.stage.groundY);
                                graphics.setColor(0xffffff);
                                dialogBox.draw(graphics, 10, controller.stage.groundY + 1);
                                return;
                            case 12:
                                BackdropRenderer.drawBackground(graphics);
                                rightSprite.setAction(1);
                                drawRightSlideIn(graphics);
                                graphics.setColor(0);
                                graphics.fillRect(0, controller.stage.groundY, 240, 320 - controller.stage.groundY);
                                graphics.setColor(0xffffff);
                                dialogBox.draw(graphics, 10, controller.stage.groundY + 1);
                                return;
                            case 13:
                                BackdropRenderer.drawBackground(graphics);
                                drawRightSlideOut(graphics);
                                drawLeftSlideIn(graphics);
                                graphics.setColor(0);
                                graphics.fillRect(0, controller.stage.groundY, 240, 320 - controller.stage.groundY);
                                graphics.setColor(0xffffff);
                                dialogBox.draw(graphics, 10, controller.stage.groundY + 1);
                                return;
                            default:
                                return;
                        }
                }
            default:
                return;
        }
    }

    /**
     * Returns the scene to its pre-chapter state: step and phase to -1, awaitingText to true, and
     * the slide counters, timestamps and camera step count to 0. It also drops the sprites and
     * clears the dialog. act and chapter are static and left alone, so the next loadAssets replays
     * the same chapter unless nextChapter moved it.
     */
    public void reset() {
        step = -1;
        leftSlide = rightSlide = overlaySlide = 0;
        tickLeft = tickRight = tickOverlay = tickNow = tickCamera = 0;
        cameraSteps = 0;
        phase = -1;
        awaitingText = true;
        // Dropping these references before the System.gc() request lets their images be reclaimed
        // if nothing else holds them.
        leftSprite = rightSprite = overlaySprite = null;
        dialogBox.clear();
        System.gc();
    }

    /**
     * Adds one to step and acts on the new value. A text step puts one line in the dialog box, and
     * the step just past a script's last line leaves the cutscene. Steps beyond that, and chapters
     * with no script in the current branch, only increment step.
     */
    public void advance() {
        step++;
        // Pre-battle scripts end at step 9 for chapters 0 and 1, step 5 for chapter 4 and step 14
        // for chapter 5.
        if (awaitingText) {
            switch (act) {
                case 0:
                    switch (chapter) {
                        case 0:
                            switch (this.step) {
                                case 0:
                                    dialogBox.setText("悟饭的试练");
                                    return;
                                case 1:
                                    dialogBox.setText("悟空在天下第一比武大会上取得优胜的数年后....");
                                    return;
                                case 2:
                                    dialogBox.setText("地球受到战斗民族赛亚人的攻击...");
                                    return;
                                case 3:
                                    dialogBox.setText("结束了在界王处修行的悟空，觉得单凭自己的力量难以对抗入侵的赛亚人，他决定培养自己的儿子--悟饭，一起来保卫地球.");
                                    return;
                                case 4:
                                    dialogBox.setText("悟饭：“…爸爸…我不想学武…我想成为一位学者…请不要强迫我好吗？…”");
                                    return;
                                case 5:
                                    dialogBox.setText("悟空：“…儿子… 我尊重你的意愿…但是地球是我们的家…难道你忍心看着伙伴们一个个死去吗？”");
                                    return;
                                case 6:
                                    dialogBox.setText("悟饭：“…我一定不允许发生这种事…谁也别想伤害我的朋友！…可是，我们能够战胜战斗精英赛亚人吗？…”");
                                    return;
                                case 7:
                                    dialogBox.setText("悟空：“…即便是下等战士，只要经过拼命努力，也是会超过精英的.”");
                                    return;
                                case 8:
                                    dialogBox.setText("悟空：“…悟饭…准备好我们就开始吧！”");
                                    return;
                                case 9:
                                    // reset runs first, dropping this scene's sprites and
                                    // counters, and finishChapter then builds the battle screen
                                    // and stage.
                                    reset();
                                    finishChapter();
                                    // In gameMode 0 the stage is started, and control goes to
                                    // state 2 with returnState set so that play comes back to
                                    // state 2. Any other mode goes straight to state 1.
                                    if (GameEngine.gameMode == 0) {
                                        GameState.returnState = 2;
                                        controller.stage.start();
                                        GameState.state = 2;
                                        gameEngine.enterState();
                                    } else {
                                        GameState.state = 1;
                                    }
                                    // lastTick is zeroed on every exit from the cutscene, in both
                                    // scripts.
                                    gameEngine.lastTick = 0L;
                                    return;
                            }
                            return;
                        case 1:
                            switch (step) {
                                case 0:
                                    dialogBox.setText("为了寻找龙珠，让死去的同伴复活，悟空自己独自来到了那美克星。");
                                    return;
                                case 1:
                                    dialogBox.setText("在那美克星上，贝吉塔和弗利萨相互争夺着龙珠，可是释放全部战斗力的弗利萨只使用了一招就贯穿了贝吉塔的心脏。");
                                    return;
                                case 2:
                                    dialogBox.setText("临终之前，贝吉塔终于抛下了自尊，将赛亚人的荣誉托付给了悟空。");
                                    return;
                                case 3:
                                    dialogBox.setText("弗利萨：“…哈哈…贝吉塔…你这个蠢货，居然认为卡卡特罗可以战胜我…可笑…好好的安息吧…”");
                                    return;
                                case 4:
                                    dialogBox.setText("悟空：“…贝…贝吉塔…！”");
                                    return;
                                case 5:
                                    dialogBox.setText("“……！…唔……啊！”");
                                    return;
                                case 6:
                                    dialogBox.setText("贝吉塔的死，令愤怒的孙悟空觉醒成为超级赛亚人。");
                                    return;
                                case 7:
                                    dialogBox.setText("悟空：“…我发怒了--！弗利萨--！！！”");
                                    return;
                                case 8:
                                    dialogBox.setText("弗利萨：“……！！”");
                                    return;
                                case 9:
                                    reset();
                                    finishChapter();
                                    if (GameEngine.gameMode == 0) {
                                        GameState.returnState = 2;
                                        controller.stage.start();
                                        GameState.state = 2;
                                        gameEngine.enterState();
                                    } else {
                                        GameState.state = 1;
                                    }
                                    gameEngine.lastTick = 0L;
                                    return;
                            }
                            return;
                        case 4:
                            switch (step) {
                                case 0:
                                    dialogBox.setText("数日后…");
                                    return;
                                case 1:
                                    dialogBox.setText("悟饭为报父仇，终于找到了格罗博士的研究所…");
                                    return;
                                case 2:
                                    dialogBox.setText("格罗：“你来了，孙悟饭，不过已经太迟了。我的研究已经完成了。”");
                                    return;
                                case 3:
                                    dialogBox.setText("格罗：“…从孙悟空那里吸取的能量，已经被我充分利用了，哈哈哈…”");
                                    return;
                                case 4:
                                    dialogBox.setText("悟饭：“…格罗博士…！我绝对不会饶恕你的…！”");
                                    return;
                                case 5:
                                    reset();
                                    finishChapter();
                                    if (GameEngine.gameMode == 0) {
                                        GameState.returnState = 2;
                                        controller.stage.start();
                                        GameState.state = 2;
                                        gameEngine.enterState();
                                    } else {
                                        GameState.state = 1;
                                    }
                                    gameEngine.lastTick = 0L;
                                    return;
                            }
                            return;
                        case 5:
                            switch (step) {
                                case 0:
                                    dialogBox.setText("悟饭打倒格罗博士的数日后…");
                                    return;
                                case 1:
                                    dialogBox.setText("沙鲁“…哼哼哼…”");
                                    return;
                                case 2:
                                    dialogBox.setText("正如格罗博士所预言的那样，拥有前所未有的终极力量的人造人--沙鲁出现了…");
                                    return;
                                case 3:
                                    dialogBox.setText("将变身为超级赛亚人的贝吉塔轻松击倒后，沙鲁向全世界发出了令人恐惧的讯息。");
                                    return;
                                case 4:
                                    dialogBox.setText("沙鲁--名为“沙鲁游戏”的比武大会即将举行…！");
                                    return;
                                case 5:
                                    dialogBox.setText("沙鲁：“如果所有参加者都被我打败的话…我就杀光地球上所有的人类！”");
                                    return;
                                case 6:
                                    dialogBox.setText("沙鲁游戏即将召开的消息通过电视传到世界各地。全球陷入了恐慌之中…");
                                    return;
                                case 7:
                                    dialogBox.setText("悟饭以沙鲁游戏为目标，与短笛开始了修行。");
                                    return;
                                case 8:
                                    dialogBox.setText("短笛：“…沙鲁的强大远远超出想象…连贝吉塔在他面前都毫无还手之力…”");
                                    return;
                                case 9:
                                    dialogBox.setText("短笛：“…恐怕，我也胜不了他。但是悟饭，如果你将自己的潜力引发出来的话，就有赢的可能！”");
                                    return;
                                case 10:
                                    dialogBox.setText("悟饭：“…但是…我怎样才能引发出潜能呢？…”");
                                    return;
                                case 11:
                                    dialogBox.setText("短笛：“要有自信，悟饭。你真正的力量绝不是这样的，应该是更为强大的。”");
                                    return;
                                case 12:
                                    dialogBox.setText("短笛：“我们需要一场战斗来激发它，赶快开始吧！准备好了吗，悟饭？”");
                                    return;
                                case 13:
                                    dialogBox.setText("悟饭：“是！！”");
                                    return;
                                case 14:
                                    reset();
                                    finishChapter();
                                    if (GameEngine.gameMode == 0) {
                                        GameState.returnState = 2;
                                        controller.stage.start();
                                        GameState.state = 2;
                                        gameEngine.enterState();
                                    } else {
                                        GameState.state = 1;
                                    }
                                    gameEngine.lastTick = 0L;
                                    return;
                            }
                            return;
                    }
            }
            return;
        }
        // After-battle scripts. For chapters 0, 1 and 4, a matching phase plays two lines,
        // rebuilds the same chapter's battle and returns to state 1 without calling nextChapter,
        // so chapter is unchanged. Any other phase plays the longer branch that ends in
        // nextChapter.
        switch (act) {
            case 0:
                switch (chapter) {
                    case 0:
                        if (phase == 0) {
                            switch (step) {
                                case 0:
                                    dialogBox.setText("悟饭：“……>_<……”");
                                    return;
                                case 1:
                                    dialogBox.setText("悟空：“…悟饭…这样的程度你还不能去和那些可怕的赛亚人战斗呀，再来继续练习吧！…”");
                                    return;
                                case 2:
                                    reset();
                                    finishChapter();
                                    // Unlike the pre-battle exit, this goes to state 1 whatever
                                    // gameMode is and doesn't start the stage.
                                    GameState.state = 1;
                                    gameEngine.lastTick = 0L;
                                    return;
                            }
                            return;
                        }
                        switch (step) {
                            case 0:
                                dialogBox.setText("悟饭：“…呼、呼、呼、呼…”");
                                return;
                            case 1:
                                dialogBox.setText("悟空：“…干得不错，儿子…不过还要继续刻苦练习…”");
                                return;
                            case 2:
                                dialogBox.setText("悟饭：“…是的，爸爸…”");
                                return;
                            case 3:
                                dialogBox.setText("悟空：“…时间不多了…那些赛亚人不会给我们任何时间准备了，来吧悟饭，我们先去找他们！…”");
                                return;
                            case 4:
                                dialogBox.setText("不久，悟空带领悟饭和其他龙珠战士共同对抗赛亚人贝吉塔，并获得了最终的胜利，不过地球也为此付出了很大的代价…");
                                return;
                            case 5:
                                dialogBox.setText("很多同伴都相继死去。地球上的龙珠也消失了。");
                                return;
                            case 6:
                                // No finishChapter here: nextChapter switches to
                                // GameState.returnState and moves the chapter counter instead.
                                reset();
                                gameEngine.lastTick = 0L;
                                nextChapter();    //进行下一个章节
                                return;
                        }
                        return;
                    case 1:
                        // phase 2 is the retry value for chapter 1, unlike the 0 used in chapter
                        // 0.
                        if (phase == 2) {
                            switch (step) {
                                case 0:
                                    dialogBox.setText("悟空：“……可恶！”");
                                    return;
                                case 1:
                                    dialogBox.setText("弗利萨：“……哈哈,怎样你都是不行啊,再给你次机会好了”");
                                    return;
                                case 2:
                                    reset();
                                    finishChapter();
                                    GameState.state = 1;
                                    gameEngine.lastTick = 0L;
                                    return;
                            }
                            return;
                        }
                        switch (step) {
                            case 0:
                                dialogBox.setText("弗利萨：“…畜…畜生！！畜生---！！！”");
                                return;
                            case 1:
                                dialogBox.setText("在变成超级赛亚人的悟空那强大的力量面前，弗利萨节节败退…");
                                return;
                            case 2:
                                dialogBox.setText("弗利萨：“……事先告诉你，与其被你这样的家伙杀死，我宁愿自杀……”");
                                return;
                            case 3:
                                dialogBox.setText("弗利萨：“……但，我决不会死…死的是你…”");
                                return;
                            case 4:
                                dialogBox.setText("弗利萨：“…毁灭这个星球！！”");
                                // shakeScreen is raised while step 4's line is up and lowered as
                                // soon as advance reaches step 5.
                                GameState.shakeScreen = true;
                                return;
                            case 5:
                                GameState.shakeScreen = false;
                                dialogBox.setText("落败的弗利萨丧心病狂的一击，破坏了那美克星的中枢，星球开始崩溃。");
                                return;
                            case 6:
                                dialogBox.setText("依靠龙珠的力量复活的贝吉塔、那美克星人与小林他们一起转移到了地球。");
                                return;
                            case 7:
                                dialogBox.setText("但是，孙悟空为了与弗利萨决战，孤身留在了即将毁灭的那美克星…");
                                return;
                            case 8:
                                reset();
                                gameEngine.lastTick = 0L;
                                nextChapter();
                                return;
                        }
                        return;
                    case 4:
                        if (phase == 3) {
                            switch (step) {
                                case 0:
                                    dialogBox.setText("悟饭：“…不甘心…！！我不能…倒下！！”");
                                    return;
                                case 1:
                                    dialogBox.setText("格罗：“在结束你之前……再陪你玩儿玩儿……”");
                                    return;
                                case 2:
                                    reset();
                                    finishChapter();
                                    GameState.state = 1;
                                    gameEngine.lastTick = 0L;
                                    return;
                            }
                            return;
                        }
                        switch (step) {
                            case 0:
                                dialogBox.setText("格罗：“…哼…真不愧是孙悟空的儿子啊…但是太迟了…已经没人能够阻止…！”");
                                return;
                            case 1:
                                dialogBox.setText("悟饭“……？什…什么？…怎么回事！”");
                                return;
                            case 2:
                                dialogBox.setText("格罗：“…感受到恐怖了吧！迟早，我的最高杰作会来杀掉你们的！！”");
                                return;
                            case 3:
                                dialogBox.setText("格罗：“…哼哼哼……可惜……我不能亲眼看见了……”");
                                return;
                            case 4:
                                dialogBox.setText("格罗博士留下恐怖的预言后与研究所一起自爆了。山上只留下了一片废墟……");
                                return;
                            case 5:
                                dialogBox.setText("人们都以为人造人的威胁已经完全消失了。");
                                return;
                            case 6:
                                dialogBox.setText("只有悟饭心中还存疑虑。");
                                return;
                            case 7:
                                dialogBox.setText("在研究所废墟的地下，一个名为沙鲁的怪物已经被注入了悟空的能量，正在悄悄的成长着…");
                                return;
                            case 8:
                                reset();
                                gameEngine.lastTick = 0L;
                                nextChapter();
                                // nextChapter leaves chapter 4 unchanged, so after saving it the
                                // canvas is also switched to scene 0 here.
                                GameCanvas.changeScene(0);
                                return;
                        }
                        return;
                }
        }
    }

    /**
     * Leaves the story after an after-battle script. At chapter 6 it switches to scene 0 and
     * releases battle resources without saving. Otherwise it changes engine state to
     * GameState.returnState, maps chapter 0 to 1 and 1 to 4 while leaving others unchanged, then
     * saves act and chapter. For example, finishing chapter 1 saves chapter 4, so the next
     * loadAssets loads chapter 4's sprite pair.
     */
    private void nextChapter() {
        if (chapter == 6) {
            GameCanvas.changeScene(0);
            controller.releaseResources();
            return;
        }
        // The state change runs before chapter is updated, so anything it reads from chapter still
        // sees the chapter just finished.
        gameEngine.changeState(GameState.returnState);
        switch (chapter) {
            case 0:
                //第一章进行完毕，进入第二章
                chapter++;
                break;
            case 1:
                //第二章进行完毕，进入第五章
                chapter = 4;
                break;
            default:
                break;
        }
        // act and chapter are copied into ProgressSaver's static fields, which
        // ProgressSaver.save() then stores.
        ProgressSaver.savedAct = act;
        ProgressSaver.savedChapter = chapter;
        ProgressSaver.save();
    }

    /**
     * Slides leftSprite in from the right edge at the stage's groundY. The first call after reset
     * only records the time and draws nothing. Each later call that finds more than 60 ticks
     * elapsed adds one 15-pixel step, and every call draws at the current offset.
     */
    public void drawLeftSlideIn(Graphics graphics) {
        tickNow = Timer.now();
        if (tickLeft == 0) {
            tickLeft = tickNow;
            return;
        }
        if (tickNow - tickLeft > 60) {
            // The counter stops growing once slide*15 covers the width, so leftSlide never passes
            // the resting position.
            if (leftSlide * 15 < leftSprite.getWidth()) {
                leftSlide++;
            }
            tickLeft = tickNow;
        }
        // Example with width 90: slide 0 gives x 285, slide 3 gives 240 - 45 + 45 = 240, and from
        // slide 6 (90, no longer less than 90) x stays at 240 - 45 = 195.
        leftSprite.draw(graphics, leftSlide * 15 < leftSprite.getWidth() ? 240 - leftSlide * 15 + leftSprite.getWidth() / 2 : 240 - leftSprite.getWidth() / 2, controller.stage.groundY);
    }

    /**
     * Reverses drawLeftSlideIn from the current leftSlide: each time more than 60 ticks pass, the
     * offset drops by one step, moving the sprite back toward the right edge.
     */
    public void drawLeftSlideOut(Graphics graphics) {
        tickNow = Timer.now();
        if (tickLeft == 0) {
            tickLeft = tickNow;
            return;
        }
        if (tickNow - tickLeft > 60) {
            // Once leftSlide is 0 and the interval has passed, it returns without drawing and
            // without updating tickLeft, so every later call also returns early and the sprite
            // stays hidden.
            if (leftSlide * 15 <= 0) {
                return;
            }
            leftSlide--;
            tickLeft = tickNow;
        }
        leftSprite.draw(graphics, leftSlide * 15 < leftSprite.getWidth() ? 240 - leftSlide * 15 + leftSprite.getWidth() / 2 : 240 - leftSprite.getWidth() / 2, controller.stage.groundY);
    }

    /**
     * Mirror of drawLeftSlideIn for rightSprite, entering from the left edge with the same
     * 60-tick, 15-pixel stepping.
     */
    public void drawRightSlideIn(Graphics graphics) {
        // While Timer.isPaused() is true this helper neither steps nor draws, so the right sprite
        // is absent from those frames; the other helpers have no such check.
        if (Timer.isPaused()) {
            return;
        }
        tickNow = Timer.now();
        if (tickRight == 0) {
            tickRight = tickNow;
            return;
        }
        if (tickNow - tickRight > 60) {
            if (rightSlide * 15 < rightSprite.getWidth()) {
                rightSlide++;
            }
            tickRight = tickNow;
        }
        // x is slide*15 - width/2 until the width is covered, then width/2. Example with width 90:
        // slide 0 gives -45, slide 3 gives 0, and from slide 6 on x is 45.
        rightSprite.draw(graphics, rightSlide * 15 < rightSprite.getWidth() ? rightSlide * 15 - rightSprite.getWidth() / 2 : rightSprite.getWidth() / 2, controller.stage.groundY);
    }

    /**
     * Reverses drawRightSlideIn; at rightSlide 0 it stops drawing in the same way as
     * drawLeftSlideOut.
     */
    public void drawRightSlideOut(Graphics graphics) {
        tickNow = Timer.now();
        if (tickRight == 0) {
            tickRight = tickNow;
            return;
        }
        if (tickNow - tickRight > 60) {
            if (rightSlide * 15 <= 0) {
                return;
            }
            rightSlide--;
            tickRight = tickNow;
        }
        rightSprite.draw(graphics, rightSlide * 15 < rightSprite.getWidth() ? rightSlide * 15 - rightSprite.getWidth() / 2 : rightSprite.getWidth() / 2, controller.stage.groundY);
    }

    /**
     * Same slide-in as drawLeftSlideIn, driven by overlaySlide and tickOverlay and entering from
     * the right edge; used only by chapter 5's frames.
     */
    private void drawOverlaySlide(Graphics graphics) {
        tickNow = Timer.now();
        if (tickOverlay == 0) {
            tickOverlay = tickNow;
            return;
        }
        if (tickNow - tickOverlay > 60) {
            if (overlaySlide * 15 < overlaySprite.getWidth()) {
                overlaySlide++;
            }
            tickOverlay = tickNow;
        }
        overlaySprite.draw(graphics, overlaySlide * 15 < overlaySprite.getWidth() ? 240 - overlaySlide * 15 + overlaySprite.getWidth() / 2 : 240 - overlaySprite.getWidth() / 2, controller.stage.groundY);
    }

    /**
     * Pans the stage from its right end back to scrollX 0 in 5-pixel steps, one step each time
     * more than 150 ticks pass. The first call after reset sets the step count and jumps to the
     * rightmost position without waiting.
     */
    private void scrollCamera() {
        tickNow = Timer.now();
        if (tickCamera == 0) {
            // Example: a 340-pixel stage gives (340 - 240) / 5 + 1 = 21 steps and starts at
            // scrollX 100. The extra step means the first decrement (20 * 5 = 100) keeps scrollX
            // at 100, then it falls to 95, 90 and so on down to 0.
            cameraSteps = (controller.stage.width - 240) / 5 + 1;
            controller.stage.scrollX = controller.stage.width - 240;
            tickCamera = tickNow;
            return;
        }

        // Once cameraSteps reaches 0 the pan is over, and later calls only refresh tickNow.
        if (tickNow - tickCamera > 150 && cameraSteps > 0) {
            cameraSteps--;
            // Capping at width - 240 keeps scrollX at or before the stage's rightmost view, and
            // the check below keeps it at 0 or more.
            controller.stage.scrollX = cameraSteps * 5 > controller.stage.width - 240 ? controller.stage.width - 240 : cameraSteps * 5;
            if (controller.stage.scrollX < 0) {
                controller.stage.scrollX = 0;
            }
            tickCamera = tickNow;
        }
    }
}
