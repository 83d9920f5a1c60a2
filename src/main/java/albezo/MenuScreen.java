/*
 * Runs the game's front end as a state machine stored in state: splash logos (-1), the title
 * prompt (0), the seven-item main menu (1), the about (2) and help (3) text pages, the sound
 * toggle (4) and a continue-or-restart choice (5). paint draws whatever state is current,
 * keyPressed moves between states, and update only handles leaving the splash. The game objects
 * are built at the end of the splash and seeded from ProgressSaver, so menu choices that call
 * gameEngine.start need that to have happened first. Menu choices that start play free this
 * screen's images through reset; show reloads the menu icons before the menu is drawn again.
 */
package albezo;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// splash logos, title screen and main menu
public final class MenuScreen implements Screen {

    /**
     * startTime marks when the splash began and is compared with currentTime, which only paint
     * refreshes; reset zeroes startTime so show can re-seed it.
     */
    private long startTime, currentTime;
    private Image logoSmall, logo;
    /**
     * Index of the highlighted menu item, kept in 0..6 by the wrap-around in keyPressed; being
     * static, it survives across instances.
     */
    public static int menuIndex;
    private boolean newGameSelected;
    /**
     * -1 splash, 0 title, 1 main menu, 2 about, 3 help, 4 sound toggle, 5 continue or start over.
     */
    private int state = -1;

    private Image titleImage, titleCharImage;
    
    /**
     * Bright and dim icon for each of the seven menu items; reset clears them all, and show calls
     * LoadingScreen.loadMenuIcons(this) before the menu draws them again.
     */
    public Image menuIcon3;
    public Image menuIconDim3;
    public Image menuIcon6;
    public Image menuIconDim6;
    public Image menuIcon0;
    public Image menuIconDim0;
    public Image menuIcon2;
    public Image menuIconDim2;
    public Image menuIcon1;
    public Image menuIconDim1;
    public Image menuIcon4;
    public Image menuIconDim4;
    public Image menuIcon5;
    public Image menuIconDim5;

    /**
     * Item i is drawn at menuTop plus the heights of the earlier icons plus 10 for each of them,
     * so with icons 30 pixels high the rows start at 50, 90, 130 and so on; animFrame counts the
     * 0..3 frames of the slide-in.
     */
    private int menuTop = 50, itemSpacing = 10, animFrame = 0;
    private GameCanvas host;
    /**
     * Measured in Timer.now units: the small logo shows until splashDelay, the large logo until
     * logoDuration, and then update switches to the title.
     */
    private static int logoDuration = 3000, splashDelay = 1500;

    // about screen
    private String[] infoLines = {
            "星海互动",
            "星海互动数字娱乐",
            "工作室",
            "客服电话：",
            "000-0000000",
            "客服信箱：",
            "service@xinghai.example",
    };
    // help screen
    private static String[] helpLines = {
            "游戏简介",
            "这是根据同名漫画改编的",
            "一款版权产品动作格斗",
            "游戏，游戏讲述了悟饭成",
            "长为超级赛亚人，阻止了",
            "弗利萨毁灭地球的故事。",
            "",
            "操作说明",
            "左软-游戏菜单",
            "右软-确定",
            "一次“*”释放气功波；",
            "按住“*”释放大气功波。",
            "连续两次“6”为前冲；",
            "按“6”为前进；",
            "连续两次“4”为急闪；",
            "一次“7”释放必杀技一；",
            "“5”为拳攻击；",
            "“9”为腿攻击；",
            "按一次“0”",
            "释放超必杀一；",
            "“1”为后跳；",
            "“3”为前跳；",
            "“2”为跳跃；",
            "“4”为后退；",
    };
    // paging state for text pages
    public static int pageCount, pageIndex;
    private static int pageSize;
    /**
     * Running y of the next menu icon, restarted at menuTop on every menu paint.
     */
    private int drawY;
    private Image currentItemIcon;

    static {
        // semi-transparent white 60x20 image; the result is not kept
        int[] pixels = new int[1200];
        for (int i = 0; i < 1200; i++) {
            pixels[i] = 0x80FFFFFF;
        }
        Image.createRGBImage(pixels, 60, 20, true);
    }

    /**
     * Starts the splash clock and loads the small logo; if loading fails the error is only printed
     * and the field stays null.
     */
    public MenuScreen(GameCanvas canvas) {
        host = canvas;
        startTime = Timer.now();
        try {
            logoSmall = Image.createImage("/M_logo.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the 240x320 screen to black and then draws the current state; the splash and menu
     * states also advance timing and animation here, so they depend on paint being called.
     */
    protected final void paint(Graphics g) {
        // clear screen
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);

        g.setFont(FONT);
        switch (state) {
            case -1:
            	// The only place currentTime is updated, so update's splash timeout advances only
            	// as frames are painted.
            	currentTime = Timer.now();
            	g.setColor(0xffffff);
            	g.fillRect(0, 0, 240, 320);
            	// Before splashDelay the small logo is centred on white; after it the small logo
            	// is dropped and logo.png is loaded once, since the null check stops a reload on
            	// later frames.
            	if (currentTime - startTime < splashDelay) {
            		g.drawImage(logoSmall, 240 - logoSmall.getWidth()>>1, 320-logoSmall.getHeight()>>1, 20);
            	} else {
            		if (logoSmall != null) {
            			logoSmall = null;
            			System.gc();
            		}
            		if (logo == null) {
            			try {
							logo = Image.createImage("/logo.png");
						} catch (Exception e) {
							e.printStackTrace();
						}
            			System.gc();
            		}
            		g.drawImage(logo, 240 - logo.getWidth()>>1, 320-logo.getHeight()>>1, 20);
            	}
                break;
            case 0: // title - press any key
                // Anchor 17 is HCENTER|TOP, so the title is centred on x 120, while the character
                // image uses anchor 20, TOP|LEFT.
                g.drawImage(titleImage, 120, 20, 17);               
                g.drawImage(titleCharImage, 42, 240, 20);
        		g.setColor(0xffff00);
                g.drawString("按任意键继续", 120, 320 - FONT_HEIGHT, 17);
                break;
            case 1: // main menu
            	drawY = menuTop;
            	// For each of the seven items, the highlighted one always uses its bright icon,
            	// and during the first three frames of the slide-in every item is bright.
            	for(int i=0;i<7;i++){
            		switch(i){
            	case 0:
            		currentItemIcon = ((menuIndex == i) || (animFrame < 3)) ? menuIcon0 : menuIconDim0;
            		break;
            	case 1:
                    currentItemIcon = ((menuIndex == i) || (animFrame < 3)) ? menuIcon1 : menuIconDim1;
                    break;
                case 2:
                    currentItemIcon = ((menuIndex == i) || (animFrame < 3)) ? menuIcon2 : menuIconDim2;
                    break;
                case 3:
                    currentItemIcon = ((menuIndex == i) || (animFrame < 3)) ? menuIcon3 : menuIconDim3;
                    break;
                case 4:
                    currentItemIcon = ((menuIndex == i) || (animFrame < 3)) ? menuIcon4 : menuIconDim4;
                    break;
            	case 5:
            		currentItemIcon = ((menuIndex == i) || (animFrame < 3)) ? menuIcon5 : menuIconDim5;
                break;
            	case 6:
            		currentItemIcon = ((menuIndex == i) || (animFrame < 3)) ? menuIcon6 : menuIconDim6;
                break;
            	}
                // draw the item icon, sliding in from alternating sides for the first frames
                g.drawImage(currentItemIcon, (240 - currentItemIcon.getWidth()) / 2 + (animFrame < 3 ? (((i & 1) << 1) - 1) * 30 * (3 - animFrame) : 0), 
                				drawY, 20);
                // Spacing follows each icon's own height, so icons of different sizes stack
                // without overlapping.
                drawY += currentItemIcon.getHeight() + itemSpacing;
            	}
                // The slide offset is ((i & 1) * 2 - 1) * 30 * (3 - animFrame): even items start
                // 90 pixels left of centre and odd items 90 to the right, moving to 60, then 30,
                // then 0 once animFrame reaches 3, one step per paint.
                if (animFrame < 3) {
                    animFrame++;
                }
                break;
            case 2: // about info
            	drawPage(g, infoLines);
            	GameCanvas.drawSoftKeys(g);
                break;
            case 3: // help
            	drawHelp(g);
                break;
            case 4: // sound toggle
            	g.setColor(0xffffff);
            	g.drawString("声音:  " + (GameCanvas.soundOn ? "开" : "关"), 120, 160 -(FONT_HEIGHT>>1), 17);
            	GameCanvas.drawSoftKeys(g);
                break;
            case 5: // choose between continuing and starting over
            	g.setColor(0x000000);
            	g.fillRect(0, 0, 240, 320);
            	// The selected option is drawn red and the other white; newGameSelected starts
            	// false, so continue is highlighted first.
            	g.setColor(newGameSelected ? 0xffffff : 0xff0000);
            	// With a font height of 16 the two lines are placed at y 136 and 168, leaving a
            	// blank line between them around the screen centre.
            	g.drawString("继续", (240 - FONT.stringWidth("继续")) / 2, (320 - 3 * FONT_HEIGHT) / 2, 20);
            	g.setColor(newGameSelected ? 0xff0000 : 0xffffff);
            	g.drawString("新开始", (240 - FONT.stringWidth("新开始")) / 2, (320 + FONT_HEIGHT) / 2, 20);
            	GameCanvas.drawSoftKeys(g);
                break;
        }
    }

    /**
     * Public and static so help can be drawn with the same shared page state without a MenuScreen
     * instance.
     */
    public static void drawHelp(Graphics g) {
        drawPage(g, helpLines);
        GameCanvas.drawSoftKeys(g);
    }

    /**
     * Draws one page of up to ten lines centred on x 120, starting at y 20, and sets pageCount,
     * which keyPressed later reads as the limit for paging down.
     */
    private static void drawPage(Graphics g, String[] lines) {
        g.setColor(0xffffff);
        pageSize = 10;
        // The 24 help lines give (23 / 10) + 1 = 3 pages and the 7 about lines give 1; an empty
        // array still gives 1 page, because -1 / 10 truncates to 0, and nothing is drawn.
        pageCount = (lines.length - 1) / pageSize + 1;
        // wrap the page index into range
        if (pageIndex >= pageCount || pageIndex < 0) {
            // Out-of-range indexes wrap around: with 3 pages, -1 becomes 2 and 3 becomes 0.
            pageIndex = (pageIndex + pageCount) % pageCount;
        }
        int startIndex = pageIndex * pageSize;
        int curLines = pageSize;
        for (int i = 0; i < curLines && startIndex + i < lines.length; i++) {
            g.drawString(lines[startIndex + i], 120, 20 + i * FONT_HEIGHT, 17);
        }
    }

    /**
     * Drops every logo, title and menu image and calls System.gc, freeing memory before play
     * starts; it also clears newGameSelected so the choice screen opens on continue.
     */
    private void reset() {
        startTime = 0;
        if (logoSmall != null) {
        	logoSmall = null;
        }
        if (logo != null) {
        	logo = null;
        }
        System.gc();
        newGameSelected = false;
    	this.menuIcon3 = null;
        this.menuIconDim3 = null;
        this.menuIcon6 = null;
        this.menuIconDim6 = null;
        this.menuIcon0 = null;
        this.menuIconDim0 = null;
        this.menuIcon2 = null;
        this.menuIconDim2 = null;
        this.menuIcon1 = null;
        this.menuIconDim1 = null;
        this.menuIcon4 = null;
        this.menuIconDim4 = null;
        this.menuIcon5 = null;
        this.menuIconDim5 = null;
        
        this.titleImage = null;
        this.titleCharImage = null;
        System.gc();
    }

    /**
     * Re-entry point for the menu: re-seeds startTime only if reset zeroed it, shows the main menu
     * and reloads the icons that reset cleared.
     */
    protected final void show() {
        if (startTime == 0) {
            startTime = Timer.now();
        }
        state = 1;
        LoadingScreen.loadMenuIcons(this);
    }

    /**
     * Any key leaves the title; in the menu, up and down wrap through the seven items and select
     * acts on menuIndex; the text pages, sound toggle and choice screen each handle their own
     * keys.
     */
    protected final void keyPressed(int keyCode) {
        switch (state) {
            case 0: // press any key
                System.gc();
                // Restarting animFrame at 0 plays the slide-in each time the menu is entered from
                // the title.
                GameCanvas.softKeyMode = 3;
                state = 1;
                animFrame = 0;
                break;
            case 1: // main menu			
                switch (keyCode) {
                    case 64:
                    case 16384: // up
                        // Wraps both ways: up from 0 goes to 6, and down from 6 goes to 0.
                        menuIndex = --menuIndex < 0 ? 6 : menuIndex;
                        break;
                    case 4096:
                    case 32768: // down
                        menuIndex = ++menuIndex > 6 ? 0 : menuIndex;
                        break;
                    case 1:
                    case 512:
                    case 262144: // select
                        switch (menuIndex) {
                            case 0: // new game
                                // reset runs before gameEngine.start because the scene change
                                // leaves this screen and its images are no longer needed.
                                reset();
                                host.gameEngine.start(1);
                                GameCanvas.changeScene(1);
                                break;
                            case 1: // continue
                                reset();
                                // A saved act and chapter of both 0 means there is no progress to
                                // keep, so play starts directly; otherwise the player chooses on
                                // state 5.
                                if (ProgressSaver.savedAct == 0 && ProgressSaver.savedChapter == 0) {
                                    host.gameEngine.start(0);
                                    GameCanvas.changeScene(2);
                                } else {
                                    this.state = 5;
                                }
                                break;
                            case 2: // stories
                                reset();
                                host.gameEngine.start(2);
                                GameCanvas.changeScene(1);
                                break;
                            case 3: // help
                                state = 3;
                                break;
                            case 4: // sound
                                this.state = 4;
                                break;
                            case 5: // about
                                this.state = 2;
                                break;
                            case 6: // exit
                                // Stops audio and clears GameCanvas.running so the main loop can
                                // end.
                                GameCanvas.stopSound();
                                GameCanvas.running = false;
                                break;
                        }
                        break;
                }
                break;
            case 2: // about info
            case 3: // help
                switch (keyCode) {
                    case 2: // back
                        state = 1;
                        // pageIndex is static and shared by the about and help pages, so it is
                        // reset here so the next page view opens at its first page.
                        pageIndex = 0;
                        break;
                    case 64:
                    case 16384: // up
                        if (pageIndex > 0) {
                            pageIndex--;
                        }
                        break;
                    case 4096:
                    case 32768: // down
                        // Uses pageCount from the last drawPage call, so paging down stops at the
                        // last page drawn.
                        if (pageIndex < pageCount - 1) {
                            pageIndex++;
                        }
                        break;
                }
                break;
            case 4:
                switch (keyCode) {
                case 2:
                	state = 1;
                	break;
                case 1:
                case 512:
                case 262144:
                	// The new setting is saved at once, then sound either restarts with the stored
                	// id and loop count or stops.
                	GameCanvas.soundOn = !GameCanvas.soundOn;
                	ProgressSaver.save();
                	if (GameCanvas.soundOn) {
                    	GameCanvas.playSound(GameCanvas.soundId, GameCanvas.soundLoops);
                	} else {
                		GameCanvas.stopSound();
                	}
                	break;
                }
                break;
            case 5: // continue or start over
                switch (keyCode) {
                case 1:
                case 512:
                case 262144:
	                // Starting over zeroes the chapter and act in both StoryScene and
	                // ProgressSaver and saves, so a later continue also starts from the beginning;
	                // both choices then call gameEngine.start(0).
	                if (newGameSelected) {
	                	StoryScene.chapter = 0;
	                	StoryScene.act = 0;
	                	ProgressSaver.savedAct = 0;
	                	ProgressSaver.savedChapter = StoryScene.chapter;
	                	ProgressSaver.save();
	                }
                	host.gameEngine.start(0);
					GameCanvas.changeScene(2);
					break;
                case 2:
                	// show is needed here because reset cleared the menu icons when continue was
                	// chosen, and the menu paint would otherwise have none to draw.
                	show();
                	state = 1;
                	break;
                case 64:
                case 4096:
                case 16384:
                case 32768:
                	// With only two options, any up or down key just flips the selection.
                	newGameSelected = !newGameSelected;
                }
                break;
        }
    }

    /**
     * Only the splash state has timed work; every other state changes only on keys.
     */
    protected final void update() {
        switch (state) {
            case -1:
            	// Once logoDuration has passed, the engine, scene and battle objects are built
            	// once, restored from ProgressSaver, the title images are loaded, sound 0 starts
            	// and the screen moves to the title.
            	if (currentTime - startTime > logoDuration) {
            		// init title resource
                    // The game objects are built here, before the title appears, and then seeded
                    // from ProgressSaver. Their state must be loaded before any menu choice calls
                    // gameEngine.start.
                    host.gameEngine = new GameEngine();
                    host.gameScene = new GameScene(host);
                    host.battleScreen = new GameState(host);
                    host.gameEngine.battleScreen = host.battleScreen;
                    
                    GameState.level = ProgressSaver.savedLevel;
                    host.gameEngine.score = ProgressSaver.savedScore;
                    // restore the act and chapter
                    StoryScene.chapter = ProgressSaver.savedChapter;
                    StoryScene.act = ProgressSaver.savedAct;
                    
                    try {
                    	titleCharImage = Image.createImage("/ch_title.png");
                        titleImage = Image.createImage("/title.png");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    GameCanvas.playSound(0, -1);
                    state = 0;
                }
                break;
        }
    }
}
