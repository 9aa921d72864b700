package common.menu;

/**
 * The selection in a list of count items, of which visibleRows show at a time. Moving stops at
 * the first and last item, and the visible rows scroll to keep the selection in view.
 */
public class GridCursor
{
    private final int count;
    private final int visibleRows;
    private int selected;
    private int firstVisible;

    public GridCursor(final int count, final int visibleRows)
    {
        this.count = count;
        this.visibleRows = visibleRows;
    }

    public void moveUp(final int steps)
    {
        select(Math.max(selected - steps, 0));
    }

    public void moveDown(final int steps)
    {
        // An empty list selects -1.
        select(Math.min(selected + steps, count - 1));
    }

    private void select(final int index)
    {
        selected = index;
        // Scrolls just enough to keep the selection in view: with 3 rows showing, selecting 7
        // makes 5 the first visible.
        if (selected < firstVisible)
            firstVisible = selected;
        else if (selected > getLastVisible())
            firstVisible = selected - visibleRows + 1;
    }

    public void reset()
    {
        selected = 0;
        firstVisible = 0;
    }

    public int getSelected()
    {
        return selected;
    }

    public int getCount()
    {
        return count;
    }

    public int getFirstVisible()
    {
        return firstVisible;
    }

    /** The last visible item, which is before count. */
    public int getLastVisible()
    {
        // min keeps it inside a list shorter than the view: 2 items and 5 rows give 1.
        return Math.min(firstVisible + visibleRows, count) - 1;
    }
}
