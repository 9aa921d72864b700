package app.text;

import app.game.Rect;
import app.game.TileSheet;

/**
 * Reads the inline tags that follow a backslash:
 * cRRGGBB and bRRGGBB set the foreground and background colour (six hex digits),
 * fN sets draw style N (0 plain, 1 shadow, 2 outline),
 * sNCC puts cell CC (two digits) of tile sheet N,
 * iN puts image N, sized and offset by its bounds.
 * Any other text is no tag, and the backslash stays a plain character.
 */
public class TagParser
{
    private TileSheet[] sheets;
    private Rect[] imageBounds;

    /**
     * The arrays are indexed like the painter's sprites and images.
     */
    public TagParser(TileSheet[] sheets, Rect[] imageBounds)
    {
        this.sheets = sheets;
        this.imageBounds = imageBounds;
    }

    /**
     * Returns the tag that starts at index (just after the backslash), or null.
     */
    public Tag parse(String str, int index)
    {
        // A backslash at the very end has nothing after it, so it is no tag.
        if (index >= str.length())
            return null;
        switch (str.charAt(index))
        {
        case 'c': // foreground colour
        case 'b': // background colour
            int color = number(str, index + 1, 6, 16);
            if (color < 0)
                return null;
            // Seven characters, letter and six digits; number has already checked they are there.
            return new ColorTag(str.substring(index, index + 7), color,
                str.charAt(index) == 'c' ? 0 : 1);
        case 'f': // draw style
            int style = number(str, index + 1, 1, 10);
            if (style < 0)
                return null;
            return new FontTag(str.substring(index, index + 2), (byte) style);
        case 's': // tile sheet cell
            int sheet = number(str, index + 1, 1, 10);
            // The two digits follow the sheet digit, e.g. "s207" is cell 07 of sheet 2.
            int cell = number(str, index + 2, 2, 10);
            if (sheet < 0 || cell < 0)
                return null;
            // sheets must have an entry for every sheet digit the text uses.
            return new SpriteTag(str.substring(index, index + 4), sheet, cell,
                sheets[sheet].getTileWidth(), sheets[sheet].getTileHeight());
        case 'i': // image
            int image = number(str, index + 1, 1, 10);
            if (image < 0)
                return null;
            // Likewise imageBounds for every image digit.
            return new ImageTag(str.substring(index, index + 2), image,
                imageBounds[image]);
        }
        return null;
    }

    /**
     * Reads count digits at start, or gives -1 when the text is too short or not all digits.
     */
    private static int number(String str, int start, int count, int radix)
    {
        if (start + count > str.length())
            return -1;
        int value = 0;
        for (int i = start; i < start + count; i++)
        {
            // Character.digit gives -1 for anything outside the radix; hex accepts both letter
            // cases.
            int digit = Character.digit(str.charAt(i), radix);
            if (digit < 0)
                return -1;
            value = value * radix + digit;
        }
        return value;
    }
}
