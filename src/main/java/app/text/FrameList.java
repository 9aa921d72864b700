package app.text;

import java.util.Vector;

/**
 * Rows of dialogue, one row per scene. Each item of a row starts a new page; an item too long for
 * one page goes on over the next pages.
 */
public class FrameList
{
    private Vector rows = new Vector();
    private TextLayout[][] pages;
    private int row;
    private int page;

    /**
     * Rows added after layout get no pages until layout runs again.
     */
    public void addRow(String[] items) { rows.addElement(items); }

    /**
     * Wraps every item to width and cuts it into pages no taller than height.
     */
    public void layout(TextStyle style, int width, int height)
    {
        int rowCount = rows.size();
        pages = new TextLayout[rowCount][];
        Vector rowPages = new Vector();
        for (int r = 0; r < rowCount; r++)
        {
            String[] items = (String[]) rows.elementAt(r);
            // One vector serves every row; copyInto takes its pages before the next row clears it.
            rowPages.removeAllElements();
            for (int i = 0; i < items.length; i++)
                addPages(rowPages, style, wrap(style, items[i], width), height);
            pages[r] = new TextLayout[rowPages.size()];
            rowPages.copyInto(pages[r]);
        }
    }

    /**
     * Breaks the text into lines no wider than width, between any two characters but never inside
     * a tag. A single character wider than width still gets a line of its own.
     */
    private Vector wrap(TextStyle style, String text, int width)
    {
        Vector lines = new Vector();
        TagParser parser = style.getParser();
        int lineStart = 0;
        int idx = 0;
        int end;
        Tag tag;
        while (idx < text.length())
        {
            end = idx + 1;
            // Without a parser, or when parse finds no tag, a backslash is a single character.
            if (parser != null && text.charAt(idx) == '\\')
            {
                // end moves past the tag's text, so a tag is never split across lines.
                tag = parser.parse(text, idx + 1);
                if (tag != null)
                    end += tag.getLength();
            }
            // idx > lineStart keeps at least one character or tag on each line, so an over-wide
            // one still moves on.
            if (idx > lineStart && TextLayout.measureText(text.substring(lineStart, end),
                style.getFont(), style.getLetterSpacing(), parser).width > width)
            {
                lines.addElement(text.substring(lineStart, idx));
                lineStart = idx;
            }
            idx = end;
        }
        // The rest always becomes a line, so an empty item still gives one empty page.
        lines.addElement(text.substring(lineStart));
        return lines;
    }

    /**
     * Adds as many lines to each page as fit in height, but at least one.
     */
    private void addPages(Vector pages, TextStyle style, Vector lines, int height)
    {
        int count = lines.size();
        int first = 0;
        int last;
        TextLayout layout;
        TextLayout longer;
        while (first < count)
        {
            // The first line goes in even when it alone is taller than height.
            last = first + 1;
            layout = pageOf(style, lines, first, last);
            while (last < count)
            {
                longer = pageOf(style, lines, first, last + 1);
                if (longer.getTotalHeight() > height)
                    break;
                layout = longer;
                last++;
            }
            pages.addElement(layout);
            first = last;
        }
    }

    private TextLayout pageOf(TextStyle style, Vector lines, int first, int last)
    {
        String[] pageLines = new String[last - first];
        for (int i = first; i < last; i++)
            pageLines[i - first] = (String) lines.elementAt(i);
        TextLayout layout = new TextLayout(style);
        layout.setLines(pageLines);
        return layout;
    }

    /**
     * Shows the first page of a row.
     */
    public void select(int index)
    {
        row = index;
        page = 0;
    }

    /**
     * True while the row has a page after the current one.
     */
    public boolean hasNextPage() { return page < pages[row].length - 1; }

    public void advance() { page++; }

    public TextLayout getLayout() { return pages[row][page]; }

    public void reset() { page = 0; }
}
