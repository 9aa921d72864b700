package app.game;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * 工具类。
 */
public abstract class Utils
{
    /** 随机数生成器 */
    private static Random random = new Random();

    /**
     * 构造函数。
     */
    private Utils()
    {
    }

    /**
     * 将指定整数转为数字数组。
     *
     * @param theNumber 整数。
     *
     * @return 数字数组。
     */
    public static int[] toDigits(int theNumber)
    {
        // Integer.MIN_VALUE stays negative after negation, so its digits come out negative. Digits
        // are stored least significant first: 120 gives {0, 2, 1}.
        if (theNumber < 0) theNumber = -theNumber;
        int[] array = new int[countDigits(theNumber)];
        int index = 0;
        array[index++] = theNumber % 10;
        while ((theNumber /= 10) > 0) array[index++] = theNumber % 10;
        return array;
    }

    /**
     * 取指定整数的位数（数字的个数）。
     *
     * @param theNumber 整数。
     *
     * @return 位数。
     */
    public static int countDigits(int theNumber)
    {
        if (theNumber < 0) theNumber = -theNumber; // 不计负号。
        // 0 counts as one digit.
        int digits = 1;
        while ((theNumber /= 10) > 0) ++digits;
        return digits;
    }

    /**
     * 生成下一个随机数。
     *
     * @return 随机数。
     */
    public static int nextRandom()
    {
        // Shifting left then unsigned right clears the sign bit, giving a value in
        // 0..Integer.MAX_VALUE.
        return (random.nextInt() << 1) >>> 1;
    }

    /**
     * 生成下一个随机数（0 (inclusive) 到 theBoundary (exclusive)）。
     *
     * @param theBoundary 随机数边界。
     *
     * @return 随机数。
     */
    public static int random(int theBoundary)
    {
        // theBoundary must be positive: 0 throws ArithmeticException, and a negative bound still
        // gives a non-negative result.
        return nextRandom() % theBoundary;
    }

    /**
     * 生成下一个随机数（[theStart, theEnd)）。
     *
     * @param theStart 随机数起始。
     * @param theEnd 随机数结束。
     *
     * @return 随机数。
     */
    public static int randomBetween(int theStart, int theEnd)
    {
        // Requires theEnd > theStart. For example, (5, 8) returns 5, 6 or 7.
        return nextRandom() % (theEnd - theStart) + theStart;
    }

    /**
     * 判断两个矩形是否相交。
     *
     * @param theX1 第一个矩形的横坐标。
     * @param theY1 第一个矩形的纵坐标。
     * @param theWidth1 第一个矩形的宽度。
     * @param theHeight1 第一个矩形的高度。
     * @param theX2 第二个矩形的横坐标。
     * @param theY2 第二个矩形的纵坐标。
     * @param theWidth2 第二个矩形的宽度。
     * @param theHeight2 第二个矩形的高度。
     *
     * @return 相交返回 true，否则返回 false。
     */
    public static boolean rectsIntersect(int theX1, int theY1, int theWidth1, int theHeight1, int theX2, int theY2, int theWidth2, int theHeight2)
    {
        // Edges are inclusive, so rectangles that only touch count as intersecting.
        return (theY2 + theHeight2 >= theY1 && theY2 <= theY1 + theHeight1 && theX2 + theWidth2 >= theX1 && theX2 <= theX1 + theWidth1);
    }

    /**
     * 用指定布尔值填充指定布尔数组。
     *
     * @param theArray 布尔数组。
     * @param theValue 布尔值。
     */
    public static void fill(boolean[] theArray, boolean theValue)
    {
        for(int i = theArray.length - 1; i >= 0; --i) theArray[i] = theValue;
    }

    /**
     * 用指定对象填充指定对象数组。
     *
     * @param theArray 对象数组。
     * @param theValue 对象。
     */
    public static void fillArray(Object[] theArray, Object theValue)
    {
        for(int i = theArray.length - 1; i >= 0; --i) theArray[i] = theValue;
    }

    /**
     * 从指定记录库中读取指定的记录字节数组。
     *
     * @param theRecordName 记录库名称。
     *
     * @return 记录库的字节数组。
     */
    public static byte[] loadRecord(String theRecordName)
    {
        byte[] record = null;
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(theRecordName, true);
            // 只读取第 1 条记录。
            if (store.getNumRecords() > 0) record = store.getRecord(1);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if (store != null)
            {
                try
                {
                    store.closeRecordStore();
                    store = null;
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
        return record;
    }

    /**
     * 将指定字节数组保存到指定记录库中。
     *
     * @param theRecordName 记录库名称。
     * @param theBuffer 字节数组。
     */
    public static void saveRecord(String theRecordName, byte[] theBuffer)
    {
        // Only record 1 is ever used, so each save replaces the previous data. A null theBuffer
        // fails inside and is logged, not thrown.
        try
        {
            RecordStore store = null;
            try
            {
                store = RecordStore.openRecordStore(theRecordName, true);
                if (store.getNumRecords() > 0)
                {
                    // 如果已有记录，覆盖第 1 条。
                    store.setRecord(1, theBuffer, 0, theBuffer.length);
                }
                else
                {
                    // 如果还没有记录。
                    store.addRecord(theBuffer, 0, theBuffer.length);
                }
            }
            finally
            {
                if (store != null)
                {
                    try
                    {
                        store.closeRecordStore();
                        store = null;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 打印异常日志。
     *
     * @param theExp 异常。
     */
    public static void logException(Exception theExp)
    {
        theExp.printStackTrace();
    }

    /**
     * 根据对齐方式，计算横坐标。
     *
     * @param theX 横坐标。
     * @param theWidth 宽度。
     * @param theAlignment 对齐方式。
     *
     * @return 目标横坐标。
     */
    public static int alignX(int theX, int theWidth, int theAlignment)
    {
        int targetX = theX;
        if ((theAlignment & Graphics.LEFT) == 0)
        {
            if ((theAlignment & Graphics.HCENTER) != 0)
            {
                // 如果要水平居中对齐。
                targetX -= (theWidth >> 1);
            }
            else if ((theAlignment & Graphics.RIGHT) != 0)
            {
                // 如果要右对齐。
                targetX -= theWidth;
            }
        }
        return targetX;
    }

    /**
     * 根据对齐方式，计算纵坐标。
     *
     * @param theY 纵坐标。
     * @param theHeight 高度。
     * @param theAlignment 对齐方式。
     * @param theFont 字体，当 theAlignment 为 Graphics.BASELINE 时有用。
     *
     * @return 目标纵坐标。
     */
    public static int alignY(int theY, int theHeight, int theAlignment, Font theFont)
    {
        int targetY = theY;
        if ((theAlignment & Graphics.TOP) == 0)
        {
            if ((theAlignment & Graphics.VCENTER) != 0)
            {
                // 如果要垂直居中对齐。
                targetY -= (theHeight >> 1);
            }
            else if ((theAlignment & Graphics.BOTTOM) != 0)
            {
                // 如果要垂直底部对齐。
                targetY -= theHeight;
            }
            else if ((theAlignment & Graphics.BASELINE) != 0)
            {
                // 如果要基线对齐。
                int fontHeight = theFont.getHeight();
                int baseline = theFont.getBaselinePosition();
                // Moves theY from the text baseline to the top of a block theHeight tall. Font
                // height minus baseline position is the descent below the baseline.
                targetY -= theHeight - (fontHeight - baseline);
            }
        }
        return targetY;
    }

    /**
     * 根据对齐方式，推算底部纵坐标。
     *
     * @param theY 锚点纵坐标。
     * @param theHeight 高度。
     * @param theAlignment 对齐方式。
     * @param theFont 字体，当 theAlignment 为 Graphics.BASELINE 时有用。
     *
     * @return 目标纵坐标。
     */
    public static int anchorY(int theY, int theHeight, int theAlignment, Font theFont)
    {
        int targetY = theY;
        // Reverse of alignY: converts an anchor point to the bottom edge. BOTTOM, or no vertical
        // bit, leaves theY unchanged.
        if ((theAlignment & Graphics.TOP) != 0)
        {
            targetY += theHeight;
        }
        else if ((theAlignment & Graphics.VCENTER) != 0)
        {
            targetY += (theHeight >> 1);
        }
        else if ((theAlignment & Graphics.BOTTOM) == 0 && (theAlignment & Graphics.BASELINE) != 0)
        {
            int fontHeight = theFont.getHeight();
            int baseline = theFont.getBaselinePosition();
            targetY += fontHeight - baseline;
        }
        return targetY;
    }

    /**
     * 按指定列对二维数组的各行做选择排序。
     *
     * @param theArray int 二维数组。
     * @param theColumnIndex 排序所依据的列。
     * @param theIsAsc true：升序，false：降序。
     *
     * @return 排序成功返回 true，数组为 null 或列不在范围内返回 false。
     */
    public static boolean sortRowsByColumn(int[][] theArray, int theColumnIndex, boolean theIsAsc)
    {
        if (theArray == null) return false;
        int minIndex = 0;
        // Assumes a non-empty array with rows of equal length; an empty array throws here. The
        // column check uses row 0's width.
        int cols = theArray[0].length;
        // 如果指定列不在数组的范围内。
        if (theColumnIndex < 0 || theColumnIndex > cols - 1) return false;
        int[] temp = new int[cols];
        for (int i = 0; i < theArray.length - 1; ++i)
        {
            minIndex = i;
            for (int j = i + 1; j < theArray.length; ++j)
            {
                // Selection sort: ties keep the earlier index, but swapping makes the result
                // unstable.
                minIndex = (theIsAsc ? theArray[minIndex][theColumnIndex] > theArray[j][theColumnIndex] : theArray[minIndex][theColumnIndex] < theArray[j][theColumnIndex]) ? j : minIndex;
            }
            for (int k = 0; k < cols; ++k)
            {
                temp[k] = theArray[i][k];
                theArray[i][k] = theArray[minIndex][k];
                theArray[minIndex][k] = temp[k];
            }
        }
        return true;
    }

    /**
     * 折半查找。
     *
     * @param theArray 源数组。
     * @param theKey 值。
     *
     * @return 值在数组中的下标，-1 表示未找到。
     */
    public static int binarySearch(int[] theArray, int theKey)
    {
        // theArray must be sorted ascending. With duplicates, any matching index may be returned.
        int low = 0;
        int high = theArray.length - 1;
        while (low <= high)
        {
            int mid = (low + high) >> 1;
            int midVal = theArray[mid];
            if (midVal == theKey)
            {
                // 如果找到，返回其所在的下标。
                return mid;
            }
            else if (midVal < theKey)
            {
                // 说明要找的元素在中间值的右边区域。
                low = mid + 1;
            }
            else
            {
                // 说明要找的元素在中间值的左边区域。
                high = mid - 1;
            }
        }
        // 返回 -1，表示未找到。
        return -1;
    }

}
