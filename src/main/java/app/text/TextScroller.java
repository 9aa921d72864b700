/*
 * Tracks a vertical offset for a text layout inside a bounds rectangle, and reports when the text
 * has scrolled wholly above the top edge.
 */
package app.text;

import app.game.Rect;

public class TextScroller
{
    private Rect bounds = new Rect();
    private TextLayout layout;
    private int offset;

    public void setBounds(int x, int y, int width, int height)
    {
        bounds.set(x, y, width, height);
    }
    public Rect getBounds() { return bounds; }
    public void setLayout(TextLayout layout) { this.layout = layout; }
    public TextLayout getLayout() { return layout; }
    public int getOffset() { return offset; }

    public void scrollToBottom() { offset = bounds.y + bounds.height; }
    public void scrollToMiddle() { offset = bounds.y + bounds.height / 2; }

    public void scrollBy(int dy) { offset += dy; }

    public boolean isAboveTop()
    {
        int totalHeight = layout.getTotalHeight();
        // With bounds at y 10 and text 40 high, offset -31 gives 9 and returns true. A layout must
        // be set first.
        if (offset + totalHeight < bounds.y)
            return true;
        return false;
    }

}
