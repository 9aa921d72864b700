/*
 * Animates a value that rises on screen and then stops. Static setters load shared frame sprites,
 * speeds, alphas, gravity and an optional shadow, and each instance is then launched upward from a
 * map position. Each update moves it by its speed, lets gravity slow it, and steps to the next
 * frame once the speed falls to that frame's threshold. Drawing maps the fixed-point position
 * through the game camera and draws the value's digits with the current frame's alpha, with the
 * overlay above them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import engine.core.RawImage;
import app.game.FixedMath;
import engine.core.SpriteData;
import app.game.Sprite;
import app.game.Utils;
import engine.map.Viewport;

public class AnimationPlayer {

    private static Image[]  frameImages;

    private static RawImage[] frameSources;
    private static SpriteData[] frameSheets;
    /**
     * Chooses the sprite source in the constructor: once setSources has run, frames are built from
     * frameSources instead of frameImages.
     */
    private static boolean useSources;

    /**
     * Entry 0 is the launch speed. Entry i is the speed magnitude at or below which frame i
     * starts, so the entries should fall as i grows.
     */
    private static long[] frameSpeeds;

    private static long gravity;

    private static short[] frameAlphas;

    private static short scale;

    private static Image shadowImage;
    private static SpriteData shadowSheet;

    public static  Sprite overlay;
    /**
     * Both of these are static, so each new instance replaces the frames and overlay that every
     * other instance draws with.
     */
    public static  Sprite[] frames;

    private short alpha;
    private short shownValue;
    private short frameNumber;

    private long xPos;
    private long yPos;
    private long speedY;

    private boolean finished;

    public static void setSources(RawImage[] s, SpriteData[] level) {
        frameSources = s;
        frameSheets = level;
        useSources = true;
    }

    public static void release() {
        frameImages = null;
        frameSources = null;
        frameSheets = null;
        shadowImage = null;
        shadowSheet = null;
    }

    public static void setFrameSpeeds(long[] speeds) {
        frameSpeeds = speeds;
    }

    public static void setGravity(long gravity) {
        AnimationPlayer.gravity = gravity;
    }

    public static void setScale(int factor) {
        scale = (short)factor;
    }

    public static void setFrameAlphas(short[] alphas) {
        frameAlphas = alphas;
    }

    public static void setShadow(Image shadowImg, SpriteData sheet) {
        shadowImage = shadowImg;
        shadowSheet = sheet;
    }

    public AnimationPlayer(int value, int startX, int startY, boolean showShadow) {
        // setSources, or the frame images, together with setFrameSpeeds and setFrameAlphas, must
        // come before this constructor runs.
        frames = new Sprite[frameSheets.length];

        for (int i = 0; i < frames.length; i++) {
            if (useSources) {
                frames[i] = new Sprite(
                    frameSources[i], frameSheets[i]
                );
            } else {
                frames[i] = new Sprite(
                    frameImages[i], frameSheets[i]
                );
            }
        }

        if (showShadow) {
            overlay = new Sprite(shadowImage, shadowSheet);
        } else {
            overlay = null;
        }

        shownValue = (short)value;
        xPos = FixedMath.fromLong(startX);
        yPos = FixedMath.fromLong(startY);
        frameNumber = 0;
        // Starts with a negative speed equal to the first frame speed, so the player moves up and
        // slows by gravity each update.
        speedY = -frameSpeeds[frameNumber];
        alpha = frameAlphas[frameNumber];
    }

    public void update() {
        if (finished) {
            return;
        }

        // Position moves before gravity is added, so the first update uses the full launch speed.
        yPos += speedY;
        speedY += gravity;

        // the animation ends once the upward speed is used up
        if (speedY >= 0L) {
            finished = true;
            return;
        }

        // frameSpeeds must hold a later entry, or this reads past its end; at most one frame is
        // advanced per update.
        if (FixedMath.abs(speedY) <= frameSpeeds[frameNumber + 1]) {
            // Example in raw fixed-point units, with speeds {8, 5, 2} and gravity 1: after three
            // updates the speed is -5 and frame 1 begins. After six updates it is -2 and frame 2
            // begins.
            frameNumber++;
            alpha = frameAlphas[frameNumber];
        }
    }

    public void draw(Graphics g) {
        if (finished) {
            return;
        }

        GameController controller = GameController.getInstance();
        Viewport screen = controller.camera;

        // Converts fixed point to whole map pixels first, then the camera maps those to screen
        // pixels.
        int px = (int)FixedMath.toLong(xPos);
        int py = (int)FixedMath.toLong(yPos);
        int fx = screen.toScreenX(px);
        int fy = screen.toScreenY(py);

        Sprite frame = frames[frameNumber];

        if (frame != null) {
            frame.setAtlasAlpha(alpha);
            // 33 equals Graphics.HCENTER | Graphics.BOTTOM.
            frame.drawAligned(
                g, Utils.toDigits(shownValue),
                fx, fy,
                0,
                33
            );
        }

        if (overlay != null) {
            // The overlay is drawn 16 pixels above the mapped point.
            overlay.drawAt(g, fx, fy - 16);
        }
    }

    public boolean isFinished() {
        return finished;
    }
}
