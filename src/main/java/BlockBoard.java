/*
 * Loads a resource holding rows of strings, each row tagged with a short id, into a FrameList laid
 * out to the panel's text area. activate(id) selects the matching row and starts a two-segment
 * slide-in on the Cursor. tick then moves through the states: sliding in, waiting for ACTION or
 * MENU, sliding out, and back to idle. paint draws the frame and text at the x the cursor's
 * sequencer currently holds, so the panel moves with the slide. load must run before activate,
 * because indexOfId reads ids.length.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import app.game.GameCanvas;
import app.game.Atlas;
import app.game.ResourceLoader;
import app.game.Utils;
import app.input.Keys;
import app.text.FrameList;
import app.text.TextLayout;

public class BlockBoard {
    private Cursor cursor = new Cursor();
    /**
     * 0 idle, 1 sliding in, 2 waiting for input, 3 sliding out; isActive treats any non-zero value
     * as active.
     */
    private byte state = 0;
    /**
     * ids[i] is the id of row i in frameList, so a row index found here can be passed to
     * frameList.select.
     */
    private short[] ids;
    private FrameList frameList;
    private short margin;
    private short topY;
    private short panelWidth;
    private short panelHeight;
    private short textWidth;
    private short textHeight;
    private short offsetX;

    public BlockBoard() {
        this.margin = 8;
        MenuManager gameCanvas = MenuManager.getInstance();
        // topY is the value getCenteredY returns for the panel's 88-pixel height, which
        // panelHeight also uses.
        this.topY = (short)gameCanvas.getCenteredY(88);
        // panelWidth is the screen width minus both margins, e.g. 240 - 16 = 224.
        this.panelWidth = (short)(GameCanvas.screenWidth - this.margin * 2);
        this.panelHeight = 88;
        // The text area is the panel inset by 16 horizontally and 12 vertically, e.g. 208 by 76
        // for a 224-wide panel, matching the 8 and 6 pixel offsets paint adds.
        this.textWidth = (short)(this.panelWidth - 16);
        this.textHeight = (short)(this.panelHeight - 12);
        // offsetX is 6 with margin 8, so the slide-in stops first at x = 2 before settling at 8,
        // and the slide-out passes x = 14 before leaving.
        this.offsetX = (short)(this.margin - 2);
    }

    public void load(String configPath) {
        try {
            String resourcePath = "/r5";
            ResourceLoader loader = new ResourceLoader(resourcePath, false);
            Atlas configFile = loader.load(configPath);
            // Layout: a short row count, then for each row a short id, a short string count and
            // that many UTF strings.
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(configFile.getBytes()));
            short sceneCount = dataInputStream.readShort();
            this.ids = new short[sceneCount];
            this.frameList = new FrameList();
            for (int sceneIndex = 0; sceneIndex < sceneCount; ++sceneIndex) {
                this.ids[sceneIndex] = dataInputStream.readShort();
                short itemCount = dataInputStream.readShort();
                String[] items = new String[itemCount];
                for (int itemIndex = 0; itemIndex < itemCount; ++itemIndex) {
                    items[itemIndex] = dataInputStream.readUTF();
                }
                this.frameList.addRow(items);
            }
            // Layout runs once, after every row is added, using the text area size computed in the
            // constructor.
            this.frameList.layout(MenuManager.getInstance().textStyle, this.textWidth, this.textHeight);
            dataInputStream.close();
            configFile = null;
        }
        catch (IOException ex) {
            Utils.logException(ex);
        }
    }

    /**
     * Linear scan that returns the first matching row, so with duplicate ids the earlier row wins;
     * -1 when the id is absent.
     */
    private int indexOfId(int id) {
        for (int index = 0; index < this.ids.length; ++index) {
            if (this.ids[index] == id) {
                return index;
            }
        }
        return -1;
    }

    public void activate(int id) {
        int index = this.indexOfId(id);
        // An unknown id changes nothing, and the state stays as it was.
        if (index != -1) {
            this.frameList.select(index);
            MenuManager.getInstance().setColors(13817245, 3750201, (byte)0);
            this.startSlideIn();
        }
    }

    public boolean isActive() {
        return this.state != 0;
    }

    public void tick() {
        switch (this.state) {
            case 1: {
                this.stepForward();
                break;
            }
            case 2: {
                this.handleInput();
                break;
            }
            case 3: {
                this.finishSlide();
            }
        }
    }

    /**
     * Moves from state 1 to 2 once the cursor's queued segments have run out.
     */
    private void stepForward() {
        this.cursor.processQueue();
        // Acts once the cursor has stopped.
        if (!this.cursor.isActive()) {
            this.setWaiting();
        }
    }

    /**
     * Moves from state 3 to 0 and resets the frame list once the slide-out has finished.
     */
    private void finishSlide() {
        this.cursor.processQueue();
        if (!this.cursor.isActive()) {
            this.reset();
        }
    }

    private void handleInput() {
        // ACTION is checked before MENU, so when both register in the same tick only ACTION is
        // handled.
        if (GameCanvas.controller.isPressed(Keys.ACTION) || MenuManager.getInstance().isTapped(Keys.ACTION)) {
            GameCanvas.controller.release(Keys.ACTION);
            GameCanvas.pointerHandler.update();
            // When the frame list has a next page, ACTION pages forward; otherwise it closes the
            // board.
            if (this.frameList.hasNextPage()) {
                this.frameList.advance();
            } else {
                this.startSlideOut();
            }
        } else if (GameCanvas.controller.isPressed(Keys.MENU) || MenuManager.getInstance().isTapped(Keys.MENU)) {
            GameCanvas.controller.release(Keys.MENU);
            GameCanvas.pointerHandler.update();
            this.startSlideOut();
        }
    }

    public void paint(Graphics graphics) {
        MenuManager gameCanvas = MenuManager.getInstance();
        // The panel x comes from the cursor's sequencer, so the frame and the text at x + 8 move
        // together during a slide.
        int x = this.cursor.getSequencer().getValue();
        gameCanvas.drawFrame(graphics, x, this.topY, this.panelWidth, this.panelHeight);
        int textX = x + 8;
        int textY = this.topY + 6;
        TextLayout layout = this.frameList.getLayout();
        // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 | 4).
        gameCanvas.textPainter.drawLayout(graphics, layout, textX, textY, 20);
        gameCanvas.drawButton(graphics, (byte)1, (byte)3);
        gameCanvas.drawButton(graphics, (byte)2, (byte)2);
    }

    private void startSlideIn() {
        int startX = GameCanvas.screenWidth;
        // With screenWidth 240 the first segment runs from 240 to 2 and the second from 2 to 8;
        // both are queued before begin starts them.
        int endX = this.margin - this.offsetX;
        this.cursor.allocate(2);
        this.cursor.enqueueRect(startX, endX, -32, -20);
        this.cursor.enqueueRect(endX, this.margin, 4, -1);
        this.cursor.begin();
        this.state = 1;
    }

    private void startSlideOut() {
        int startX = this.margin;
        int midX = this.margin + this.offsetX;
        // Ending at -panelWidth puts the right edge at x = 0, e.g. -224 + 224, so the panel is
        // fully off the left side.
        int endX = -this.panelWidth;
        this.cursor.allocate(2);
        this.cursor.enqueueRect(startX, midX, 4, -1);
        this.cursor.enqueueRect(midX, endX, -32, -20);
        this.cursor.begin();
        this.state = 3;
    }

    private void setWaiting() {
        this.state = 2;
    }

    private void reset() {
        this.frameList.reset();
        this.state = 0;
    }
}
