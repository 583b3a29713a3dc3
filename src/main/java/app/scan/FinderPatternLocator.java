/*
 * Looks for two horizontal bar patterns in a ZXing BitMatrix and returns their corner points.
 * detect searches for startPattern from the top-left, then for centerPattern from the first
 * pattern's top row and end column, and merges both sets of four corners into one eight-point
 * array. findVertices finds a pattern's topmost and bottommost matching rows with findRange, which
 * matches the pattern along one row and scores it with patternVariance.
 */
package app.scan;

import com.google.zxing.ResultPoint;

import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class FinderPatternLocator {

    /**
     * Destination slots in detect's eight-point array for the four corners of each pass, ordered
     * top start, top end, bottom start, bottom end.
     */
    public static final int[] topOrder = {0, 4, 1, 5};
    public static final int[] bottomOrder = {6, 2, 7, 3};
    public static final int[] startPattern = {8, 1, 1, 1, 1, 1, 1, 3};
    public static final int[] centerPattern = {7, 1, 1, 3, 1, 1, 1, 2, 1};
    
    public static ArrayList detect(BitMatrix image) {
        ArrayList locations = new ArrayList();
        int rows = image.getHeight();
        if (rows > 0) {
            ResultPoint[] points = new ResultPoint[8];
            int cols = image.getWidth();
            ResultPoint[] firstPass = findVertices(image, rows, cols, 0, 0, startPattern);
            for (int i = 0; i < 4; i++) {
                points[topOrder[i]] = firstPass[i];
            }
            ResultPoint firstPoint = points[4];
            int pivotRow = 0;
            int pivotCol = 0;
            // The second search begins at the first pattern's top row and end column, or at the
            // top-left corner when the first pass found nothing.
            if (firstPoint != null) {
                pivotCol = (int) firstPoint.getX();
                pivotRow = (int) firstPoint.getY();
            }
            ResultPoint[] secondPass = findVertices(image, rows, cols, pivotRow, pivotCol, centerPattern);
            for (int i = 0; i < 4; i++) {
                points[bottomOrder[i]] = secondPass[i];
            }
            // A result is kept when either pattern was found, even if the other's slots are null.
            if (points[0] != null || points[3] != null) {
                locations.add(points);
            }
        }
        return locations;
    }

    public static float patternVariance(int[] actual, int[] expected) {
        int limit = actual.length;
        int totalActual = 0;
        int totalExpected = 0;
        for (int i = 0; i < limit; i++) {
            totalActual += actual[i];
            totalExpected += expected[i];
        }
        if (totalActual < totalExpected) {
            return Float.POSITIVE_INFINITY;
        }
        // Example: startPattern totals 17 modules, so a 34-pixel run gives 2 px per module and a
        // 1.6 px limit, and a first bar of 19 px (expected 16) fails.
        float unitSize = totalActual / (float) totalExpected;
        float diffThreshold = unitSize * 0.8f;
        float totalVariance = 0.0f;
        for (int i = 0; i < limit; i++) {
            float expectedSize = expected[i] * unitSize;
            int actualSize = actual[i];
            float diff = actualSize > expectedSize ? actualSize - expectedSize : expectedSize - actualSize;
            if (diff > diffThreshold) {
                return Float.POSITIVE_INFINITY;
            }
            totalVariance += diff;
        }
        // The score is the summed deviation divided by the run's pixel count; findRange accepts
        // scores under 0.42.
        return totalVariance / totalActual;
    }

    public static int[] findRange(BitMatrix image, int startCol, int row, int maxCol, int[] expected, int[] counts) {
        int runLen = expected.length;
        Arrays.fill(counts, 0, counts.length, 0);
        int x = startCol;
        // Backs up at most 3 pixels to the left while still on dark pixels, so a start inside the
        // first bar can take in its beginning.
        while (image.get(x, row) && x > 0) {
            boolean atBackLimit = (startCol - x) >= 3;
            if (atBackLimit) break;
            x--;
        }
        int runStart = x;
        int countIndex = 0;
        boolean inBlack = false;
        for (x = runStart; x < maxCol; x++) {
            // A pixel matching the current run's color extends it; index 0 counts dark pixels, and
            // the color alternates with each index.
            if (image.get(x, row) ^ inBlack) {
                counts[countIndex]++;
            } else if (countIndex == runLen - 1) {
                float variance = patternVariance(counts, expected);
                if (variance < 0.42f) {
                    // Mid-row the returned end is the first pixel after the pattern; at the row's
                    // end below, it is the last column checked.
                    return new int[]{runStart, x};
                }
                // On a failed match the window slides by one dark and one light bar, keeping the
                // first run dark, and the current pixel begins the next run.
                runStart += counts[0] + counts[1];
                System.arraycopy(counts, 2, counts, 0, runLen - 2);
                counts[runLen - 2] = 0;
                counts[runLen - 1] = 0;
                countIndex--;
                counts[countIndex] = 1;
                inBlack ^= true;
            } else {
                countIndex++;
                counts[countIndex] = 1;
                inBlack ^= true;
            }
        }
        if (countIndex == runLen - 1) {
            float variance = patternVariance(counts, expected);
            if (variance < 0.42f) {
                return new int[]{runStart, x - 1};
            }
        }
        return null;
    }

    public static ResultPoint[] findVertices(BitMatrix image, int maxRow, int maxCol, int startRow, int startCol, int[] pattern) {
        ResultPoint[] corners = new ResultPoint[4];
        boolean found = false;
        int[] counts = new int[pattern.length];
        for (; startRow < maxRow; startRow += 5) {
            int[] range = findRange(image, startCol, startRow, maxCol, pattern, counts);
            if (range != null) {
                // step back upwards while the pattern is still found on the row above
                while (startRow > 0) {
                    int[] prev = findRange(image, startCol, startRow - 1, maxCol, pattern, counts);
                    if (prev == null) {
                        break;
                    }
                    range = prev;
                    startRow--;
                }
                corners[0] = new ResultPoint(range[0], startRow);
                corners[1] = new ResultPoint(range[1], startRow);
                found = true;
                break;
            }
        }
        int scanRow = startRow + 1;
        if (found) {
            int skipped = 0;
            // Following rows must match with both ends within 4 pixels of the last accepted row,
            // and each search starts from the current start column, so a slowly drifting pattern
            // is tracked.
            int[] curr = {(int) corners[0].getX(), (int) corners[1].getX()};
            for (; scanRow < maxRow; scanRow++) {
                int[] range = findRange(image, curr[0], scanRow, maxCol, pattern, counts);
                if (range != null && Math.abs(curr[0] - range[0]) < 5 && Math.abs(curr[1] - range[1]) < 5) {
                    curr = range;
                    skipped = 0;
                } else {
                    // Up to 26 consecutive misses are tolerated; the 27th ends the scan.
                    if (skipped > 25) {
                        break;
                    }
                    skipped++;
                }
            }
            // Subtracting skipped + 1 lands on the last accepted row, whether the loop stopped on
            // misses or at maxRow.
            scanRow -= skipped + 1;
            corners[2] = new ResultPoint(curr[0], scanRow);
            corners[3] = new ResultPoint(curr[1], scanRow);
        }
        // Patterns under 10 rows tall are discarded; when nothing was found, scanRow is only one
        // past startRow, so every corner is null as well.
        if (scanRow - startRow < 10) {
            for (int i = 0; i < 4; i++) {
                corners[i] = null;
            }
        }
        return corners;
    }
}
