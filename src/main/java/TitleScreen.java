/*
 * Plays the title sequence, with paint driving a small state machine. The constructor loads the
 * logo, background and logo frame images, works out three horizontal slots and a base line, and
 * swaps GameCanvas.frameDelay for titleFrameDelay. The intro shows the logo for 2000 ms. The
 * animation then draws one frameTable row at a time, holding each for the duration in its column
 * 6. After the last row the state becomes done, the saved frame delay is restored and the images
 * are dropped. checkTransition responds to OK and BACK only in the startup state.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import app.game.GameCanvas;
import app.game.GraphicsUtil;
import app.game.Atlas;
import app.game.ResourceLoader;
import app.input.Keys;

public class TitleScreen {

    private static final int STATE_INTRO  = 1;

    private static final int STATE_ANIMATION = 3;
    private static final int STATE_DONE    = 4;
    private static final int STATE_STARTUP = 2;

    /**
     * Each slot takes two columns in a row, image and then y offset, so slot i starts at column i
     * * 2.
     */
    private static final int FLAGS_PER_PHASE = 2;

    /**
     * Y offsets from the base line, which frameTable rows pick by index.
     */
    private short[] layoutValues = {16, 14, 5, 1, -3, -2, 2};

    /**
     * Offsets for image-5 slots: paintFrames matches 18, 15 and -2 to a logo part and draws
     * nothing for 0.
     */
    private short[] rowIndices = { 18, 15, -2, 0 };

    /**
     * Rows of three (image, y offset) pairs and a duration in column 6; most rows read the static
     * titleFrameDelay, which is 40 when this initializer runs.
     */
    private short[][] frameTable = {{2,layoutValues[6],0,layoutValues[6],1,layoutValues[6],500},{2,layoutValues[2],0,layoutValues[2],1,layoutValues[2],titleFrameDelay},{2,layoutValues[1],0,layoutValues[1],1,layoutValues[1],titleFrameDelay},{2,layoutValues[0],0,layoutValues[0],1,layoutValues[0],titleFrameDelay,2},{-1,rowIndices[0],-1,rowIndices[0],-1,rowIndices[0],titleFrameDelay},{-1,rowIndices[0],5,rowIndices[0],-1,rowIndices[0],titleFrameDelay},{-1,rowIndices[0],5,rowIndices[1],-1,rowIndices[0],titleFrameDelay},{-1,rowIndices[0],5,rowIndices[2],-1,rowIndices[0],titleFrameDelay},{-1,rowIndices[0],5,rowIndices[3],-1,rowIndices[0],titleFrameDelay},{-1,rowIndices[0],5,rowIndices[0],-1,rowIndices[0],titleFrameDelay},{-1,rowIndices[0],5,rowIndices[1],5,rowIndices[0],titleFrameDelay,1},{-1,rowIndices[0],5,rowIndices[2],5,rowIndices[1],titleFrameDelay},{5,rowIndices[0],5,rowIndices[3],5,rowIndices[2],titleFrameDelay},{5,rowIndices[1],5,rowIndices[0],5,rowIndices[3],titleFrameDelay},{5,rowIndices[2],5,rowIndices[1],5,rowIndices[0],titleFrameDelay},{5,rowIndices[3],5,rowIndices[2],5,rowIndices[1],titleFrameDelay},{5,rowIndices[0],5,rowIndices[3],5,rowIndices[2],titleFrameDelay},{5,rowIndices[1],5,rowIndices[0],5,rowIndices[3],titleFrameDelay},{5,rowIndices[2],2,layoutValues[0],5,rowIndices[0],titleFrameDelay},{5,rowIndices[3],2,layoutValues[1],5,rowIndices[1],titleFrameDelay},{5,rowIndices[0],2,layoutValues[2],5,rowIndices[2],titleFrameDelay},{5,rowIndices[1],2,layoutValues[3],5,rowIndices[3],titleFrameDelay},{5,rowIndices[2],2,layoutValues[4],5,rowIndices[0],titleFrameDelay},{5,rowIndices[3],2,layoutValues[5],5,rowIndices[1],titleFrameDelay},{3,layoutValues[0],2,layoutValues[6],5,rowIndices[2],titleFrameDelay},{3,layoutValues[1],2,layoutValues[6],5,rowIndices[3],titleFrameDelay},{3,layoutValues[2],2,layoutValues[6],5,rowIndices[0],titleFrameDelay},{3,layoutValues[3],2,layoutValues[6],5,rowIndices[1],titleFrameDelay},{3,layoutValues[4],2,layoutValues[6],5,rowIndices[2],titleFrameDelay},{3,layoutValues[5],2,layoutValues[6],5,rowIndices[3],titleFrameDelay},{4,layoutValues[0],2,layoutValues[6],3,layoutValues[6],titleFrameDelay},{4,layoutValues[1],2,layoutValues[6],3,layoutValues[6],titleFrameDelay},{4,layoutValues[2],2,layoutValues[6],3,layoutValues[6],titleFrameDelay},{4,layoutValues[6],2,layoutValues[6],3,layoutValues[6],1000}};

    /**
     * Records the key chosen in the startup state, with OK as true and BACK as false. Completion
     * of the screen is reported by isFinished().
     */
    public boolean finished = false;

    private byte state;

    private Image logoImage;
    private Image menuImage;
    private Image logoTopImage;
    private Image logoBottomImage;
    private Image backgroundImage;
    private Image[] logoFrames;

    private short[] xPositions;
    private short baseY;

    private int savedFrameDelay;
    /**
     * Applied as GameCanvas.frameDelay while this screen runs.
     */
    private static short titleFrameDelay = 40;

    private boolean timerStarted = false;
    private long startTime;
    private int duration;
    private int frameIndex = 0;

    public TitleScreen() {
        loadImages();
        computePositions();
        overrideSetting();
        state = STATE_INTRO;
    }

    private void computePositions() {
        xPositions = new short[3];
        xPositions[1] = (short)GameCanvas.halfScreenWidth;
        // Slots sit 52 pixels either side of the centre. If halfScreenWidth is 120, they are at
        // 68, 120 and 172.
        xPositions[0] = (short)(xPositions[1] - 52);
        xPositions[2] = (short)(xPositions[1] + 52);
        // Centres the background vertically. A 320-pixel screen and a 200-pixel background give
        // 60.
        baseY = (short)((GameCanvas.screenHeight - backgroundImage.getHeight()) / 2);
    }

    private void overrideSetting() {
        // Saved before overwriting, so restoreSetting can put the caller's delay back at the end.
        savedFrameDelay = GameCanvas.frameDelay;
        GameCanvas.frameDelay = titleFrameDelay;
    }

    private void restoreSetting() {
        GameCanvas.frameDelay = savedFrameDelay;
    }

    public void checkTransition() {
        if(state == STATE_STARTUP) {
            // OK sets finished to true and BACK sets it to false; either one
            // starts the animation.
            if(GameCanvas.controller.isPressed(Keys.OK) || MenuManager.getInstance().isTapped(Keys.OK)) {
                finished = true;
                state = STATE_ANIMATION;
            } else if(GameCanvas.controller.isPressed(Keys.BACK) || MenuManager.getInstance().isTapped(Keys.BACK)) {
                finished = false;
                state = STATE_ANIMATION;
            }
        }
    }

    /**
     * A one-shot timer: the first call arms it with ms and returns false. A later call returns
     * true once ms have passed and disarms it, so the call after that arms it again. Each row
     * therefore lasts its duration plus at least one paint, and any ms passed while the timer is
     * armed is ignored.
     */
    private boolean hasElapsed(int ms) {
        boolean elapsed = false;

        if(timerStarted == false) {
            startTime = System.currentTimeMillis();
            duration = ms;
            timerStarted = true;
        }
        else if(System.currentTimeMillis() - startTime >= duration) {
            timerStarted = false;
            elapsed = true;
        }

        return elapsed;
    }

    public void paint(Graphics g) {
        GraphicsUtil.prepareGraphics(g);
        if(state == STATE_INTRO) {
            // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, which centres the logo on the
            // screen.
            g.drawImage(logoImage, GameCanvas.halfScreenWidth, GameCanvas.halfScreenHeight, 3 );
            if(hasElapsed(2000)) {
                state = STATE_ANIMATION;
            }
        } else if(state == STATE_STARTUP) {
            g.drawImage(logoImage, GameCanvas.halfScreenWidth, GameCanvas.halfScreenHeight, 3);
            // Anchor 33 is HCENTER | BOTTOM, so the menu image sits centred on the bottom edge.
            g.drawImage(menuImage, GameCanvas.halfScreenWidth, GameCanvas.screenHeight, 33 );
        } else if(state == STATE_ANIMATION) {
            paintFrames(g);
            // column 6 of each row holds the frame duration in milliseconds
            if(hasElapsed(frameTable[frameIndex][6])) {
                // Only advances the index; the check below must run before the next paint indexes
                // frameTable.
                frameIndex++;
            }
            if(frameIndex >= frameTable.length) {
                state = STATE_DONE;
                // Restored before releasing the images, so the canvas runs at its own delay once
                // this screen is done.
                restoreSetting();
                releaseImages();
            }
        }
    }

    private void loadImages() {
        ResourceLoader loader = new ResourceLoader("/r0", false);
        Atlas[] resources = null;

        String[] list = new String[] {"gameLogo.png","bg.png"};

        resources = loader.loadAll(list);
        logoImage = resources[0].toImage();
        backgroundImage = resources[1].toImage();

        String[] fileNames = new String[6];

        logoFrames = new Image[6];
        for(int i = 0; i < fileNames.length; i++) {
            // Builds logo0.png through logo5.png, which fill logoFrames indices 0 to 5.
            fileNames[i] = (new StringBuffer()).append("logo").append(i).append(".png").toString();
        }
        Atlas logoFrameFiles[] = loader.loadAll(fileNames);

        for(int i = 0; i < logoFrameFiles.length; i++) {
            logoFrames[i] = logoFrameFiles[i].toImage();
        }

        Atlas logoPartFiles[] = loader.loadAll(new String[] {"logo51.png", "logo52.png"});
        logoTopImage = logoPartFiles[0].toImage();
        logoBottomImage = logoPartFiles[1].toImage();
    }

    private void releaseImages() {
        logoImage = null;
        menuImage = null;
        backgroundImage = null;
        logoFrames = null;
        logoTopImage = null;
        logoBottomImage = null;
    }

    // each row holds an (image, y offset) pair per column; image -1 hides the column,
    // 3 and 4 move it to the left or right slot, 5 selects a logo part by the offset value
    private void paintFrames(Graphics g) {
        g.drawImage(backgroundImage, GameCanvas.halfScreenWidth, GameCanvas.halfScreenHeight, 3);
        // Row offsets are measured from 152 pixels below baseY. With baseY at 60, the base line is
        // 212.
        int baseLine = baseY + 152;
        final int anchor = 3;

        for(int i = 0; i < 3; i++) {
            // The short -1 in the table widens to the int 0xFFFFFFFF, so this matches and the slot
            // is skipped.
            if(frameTable[frameIndex][0 + i * FLAGS_PER_PHASE] == 0xFFFFFFFF) {
                continue;
            }

            int xPos = xPositions[i];

            // Besides moving to a side slot, images 3 and 4 also pick logoFrames[3] or
            // logoFrames[4] in the final draw.
            if(frameTable[frameIndex][0 + i * FLAGS_PER_PHASE] == 3) {
                xPos = xPositions[0];
            } else if(frameTable[frameIndex][0 + i * FLAGS_PER_PHASE] == 4) {
                xPos = xPositions[2];
            }

            if(frameTable[frameIndex][0 + i * FLAGS_PER_PHASE] == 5) {
                // All zeros, so logo parts are drawn at the slot's x unchanged, on the base line
                // with no y offset.
                int offset[] = { 0, 0, 0 };

                if(frameTable[frameIndex][1 + i * FLAGS_PER_PHASE] == rowIndices[0]) {
                    g.drawImage(logoTopImage, xPos + offset[i], baseLine, anchor);
                } else if(frameTable[frameIndex][1 + i * FLAGS_PER_PHASE] == rowIndices[1]) {
                    // The image code is 5 here, so this draws logoFrames[5], the last frame
                    // loaded.
                    g.drawImage(logoFrames[frameTable[frameIndex][0 + i * FLAGS_PER_PHASE]], xPos, baseLine, anchor);
                } else if(frameTable[frameIndex][1 + i * FLAGS_PER_PHASE] == rowIndices[2]) {
                    g.drawImage(logoBottomImage, xPos + offset[i], baseLine, anchor);
                }
            } else {
                // Example: the first row draws logoFrames[2] in the left slot, logoFrames[0] in
                // the middle and logoFrames[1] on the right, all at baseLine + 2, for 500 ms.
                g.drawImage(
                        logoFrames[frameTable[frameIndex][0 + i * FLAGS_PER_PHASE]], xPos,
                        baseLine + frameTable[frameIndex][1 + i * FLAGS_PER_PHASE], anchor);
            }
        }
    }

    public boolean isFinished() {
        // True only after the last row has played; the public field finished holds the key choice
        // instead.
        if(state == STATE_DONE) {
            return true;
        }
        return false;
    }
}
