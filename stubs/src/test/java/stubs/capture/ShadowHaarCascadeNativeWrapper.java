// Stand-in for the native Haar cascade library (libhaarCascade), which does not exist here: a
// Robolectric shadow of HaarCascadeNativeWrapper's native methods. Instead of trained cascades it
// finds MRZ-like text bands in the frame's own pixels: rows with many dark/light changes form text
// lines, and a run of lines at the bottom of the document, each spanning at least minPercentage of
// its width, is the MRZ. A cascade (see ShadowCascadeLoaderNativeWrapper) reports the box of its
// part of a band with its number of lines.
package stubs.capture;

import com.lanlazo.misnap.core.ColorSpace;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.lanlazo.misnap.detector.internal.HaarCascadeNativeWrapper", isInAndroidSdk = false)
public class ShadowHaarCascadeNativeWrapper {

    private static final Map<Long, float[]> CASCADES = new ConcurrentHashMap<>(); // lines, part, min width
    private static final AtomicLong NEXT_POINTER = new AtomicLong(1);

    @Implementation
    protected long newHaarCascade(String license, String cascade, double scaleFactor, int minNeighbors,
                                  float[] minPercentage, float[] maxPercentage) {
        String[] fields = cascade.split("[;=]");
        float part = fields[3].equals("top") ? -1 : fields[3].equals("bottom") ? 1 : 0;
        long pointer = NEXT_POINTER.getAndIncrement();
        CASCADES.put(pointer, new float[]{Integer.parseInt(fields[1]), part, minPercentage == null ? 0 : minPercentage[0]});
        return pointer;
    }

    @Implementation
    protected void deleteHaarCascade(long pointer) {
        CASCADES.remove(pointer);
    }

    /**
     * Reads the document region (the corners' box, inset by 2%) in upright rows: image rows, or
     * image columns when the orientation is 90.
     */
    @Implementation
    protected static int[][][] detectHaarCascade(Long[] cascades, int cascadesCount, byte[] frame, int width,
                                                 int height, int colorSpace, int[] corners, int imageOrientation) {
        if (colorSpace != ColorSpace.GRAY.getValue() && colorSpace != ColorSpace.NV21.getValue()) throw new IllegalArgumentException("Not GRAY or NV21: " + colorSpace);
        int left = width, top = height, right = 0, bottom = 0;
        for (int i = 0; i < 8; i += 2) {
            left = Math.min(left, corners[i]);
            right = Math.max(right, corners[i]);
            top = Math.min(top, corners[i + 1]);
            bottom = Math.max(bottom, corners[i + 1]);
        }
        if (right - left < 16 || bottom - top < 16) {
            left = 0; top = 0; right = width - 1; bottom = height - 1;
        }
        int x0 = Math.max(0, left + (right - left) / 50), x1 = Math.min(width - 1, right - (right - left) / 50);
        int y0 = Math.max(0, top + (bottom - top) / 50), y1 = Math.min(height - 1, bottom - (bottom - top) / 50);
        boolean sideways = imageOrientation == 90;
        int rows = (sideways ? x1 - x0 : y1 - y0) + 1, columns = (sideways ? y1 - y0 : x1 - x0) + 1;
        int[][] region = new int[rows][columns];
        int[] histogram = new int[256];
        for (int r = 0; r < rows; r++) for (int c = 0; c < columns; c++) {
            region[r][c] = frame[sideways ? (y1 - c) * width + x0 + r : (y0 + r) * width + x0 + c] & 0xFF;
            histogram[region[r][c]]++;
        }
        List<int[]> lines = textLines(region, otsu(histogram, rows * columns)); // first row, last row, first column, last column

        int[][][] results = new int[cascadesCount][][];
        for (int i = 0; i < cascadesCount; i++) {
            float[] cascade = CASCADES.get(cascades[i]);
            int run = 0;
            while (run < lines.size() && lines.get(lines.size() - 1 - run)[3] - lines.get(lines.size() - 1 - run)[2] + 1 >= cascade[2] * columns) run++;
            boolean lowerHalf = run > 0 && lines.get(lines.size() - 1)[1] * 2 >= rows;
            results[i] = new int[0][];
            if (!lowerHalf || (cascade[0] == 1 ? run != 1 : run < cascade[0])) continue;
            int[] first = lines.get(lines.size() - (cascade[1] > 0 ? 2 : (int) cascade[0]));
            int[] last = lines.get(lines.size() - (cascade[1] < 0 ? 2 : 1));
            int c0 = Math.min(first[2], last[2]), c1 = Math.max(first[3], last[3]);
            results[i] = new int[][]{sideways
                    ? new int[]{x0 + first[0], y1 - c1, last[1] - first[0] + 1, c1 - c0 + 1}
                    : new int[]{x0 + c0, y0 + first[0], c1 - c0 + 1, last[1] - first[0] + 1}};
        }
        return results;
    }

    /** Runs of rows with at least 8 dark/light changes and 5% to 60% dark pixels, one-row gaps allowed. */
    private static List<int[]> textLines(int[][] region, int threshold) {
        List<int[]> lines = new ArrayList<>();
        int[] line = null;
        int gap = 0;
        for (int r = 0; r < region.length; r++) {
            int changes = 0, dark = 0, first = -1, last = -1, columns = region[r].length;
            for (int c = 0; c < columns; c++) {
                boolean isDark = region[r][c] < threshold;
                if (isDark) {
                    dark++;
                    if (first < 0) first = c;
                    last = c;
                }
                if (c > 0 && isDark != region[r][c - 1] < threshold) changes++;
            }
            if (changes >= 8 && dark * 20 >= columns && dark * 10 <= columns * 6) {
                if (line == null) lines.add(line = new int[]{r, r, first, last});
                line[1] = r;
                line[2] = Math.min(line[2], first);
                line[3] = Math.max(line[3], last);
                gap = 0;
            } else if (line != null && ++gap > 1) {
                line = null;
            }
        }
        lines.removeIf(l -> l[1] == l[0]);
        return lines;
    }

    private static int otsu(int[] histogram, int total) {
        double sum = 0, darkCount = 0, darkSum = 0, best = 0;
        for (int i = 0; i < 256; i++) sum += (double) i * histogram[i];
        int threshold = 0;
        for (int t = 0; t < 255; t++) {
            darkCount += histogram[t];
            darkSum += (double) t * histogram[t];
            double lightCount = total - darkCount;
            if (darkCount == 0 || lightCount == 0) continue;
            double difference = darkSum / darkCount - (sum - darkSum) / lightCount;
            if (darkCount * lightCount * difference * difference > best) {
                best = darkCount * lightCount * difference * difference;
                threshold = t + 1;
            }
        }
        return threshold;
    }
}
