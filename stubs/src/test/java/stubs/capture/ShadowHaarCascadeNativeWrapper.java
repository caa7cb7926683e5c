// Stand-in for the native Haar cascade library (libhaarCascade), which does not exist here: a
// Robolectric shadow of HaarCascadeNativeWrapper's native methods. Instead of trained cascades it
// finds MRZ-like text bands in the frame's own pixels: rows with many dark/light changes form text
// lines, and a run of lines at the bottom of the document that each span at least minPercentage
// of its width is the MRZ. A cascade (see ShadowCascadeLoaderNativeWrapper) reports the box of
// its part of a band with its number of lines.
package stubs.capture;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.lanlazo.misnap.detector.internal.HaarCascadeNativeWrapper", isInAndroidSdk = false)
public class ShadowHaarCascadeNativeWrapper {

    private static final int GRAY = 1;
    private static final int NV21 = 17;
    private static final Map<Long, Cascade> CASCADES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_POINTER = new AtomicLong(1);

    private static final class Cascade {
        final int lines;
        final String part;
        final float minWidth;

        Cascade(String description, float[] minPercentage) {
            int lines = 0;
            String part = "";
            for (String field : description.split(";")) {
                String[] pair = field.split("=");
                if (pair[0].equals("lines")) lines = Integer.parseInt(pair[1]);
                if (pair[0].equals("part")) part = pair[1];
            }
            if (lines == 0) throw new IllegalArgumentException("Not a cascade: " + description);
            this.lines = lines;
            this.part = part;
            this.minWidth = minPercentage == null ? 0f : minPercentage[0];
        }
    }

    @Implementation
    protected long newHaarCascade(String license, String cascade, double scaleFactor, int minNeighbors,
                                  float[] minPercentage, float[] maxPercentage) {
        long pointer = NEXT_POINTER.getAndIncrement();
        CASCADES.put(pointer, new Cascade(cascade, minPercentage));
        return pointer;
    }

    @Implementation
    protected void deleteHaarCascade(long pointer) {
        CASCADES.remove(pointer);
    }

    @Implementation
    protected static int[][][] detectHaarCascade(Long[] cascades, int cascadesCount, byte[] frame, int width,
                                                 int height, int colorSpace, int[] corners, int imageOrientation) {
        if (colorSpace != GRAY && colorSpace != NV21) {
            throw new IllegalArgumentException("Unsupported color space " + colorSpace);
        }
        Band band = new Band(frame, width, height, corners, imageOrientation);
        int[][][] results = new int[cascadesCount][][];
        for (int i = 0; i < cascadesCount; i++) {
            results[i] = band.find(CASCADES.get(cascades[i]));
        }
        return results;
    }

    /** The document region of a frame, read in upright rows. */
    private static final class Band {
        private final byte[] frame;
        private final int width;
        private final int x0, y0, x1, y1, rows, columns, orientation;
        private final List<int[]> lines = new ArrayList<>(); // first row, last row, first column, last column

        Band(byte[] frame, int width, int height, int[] corners, int orientation) {
            this.frame = frame;
            this.width = width;
            this.orientation = orientation;
            int left = width, top = height, right = 0, bottom = 0;
            for (int i = 0; corners != null && i + 1 < corners.length; i += 2) {
                left = Math.min(left, corners[i]);
                right = Math.max(right, corners[i]);
                top = Math.min(top, corners[i + 1]);
                bottom = Math.max(bottom, corners[i + 1]);
            }
            if (right - left < 16 || bottom - top < 16) {
                left = 0; top = 0; right = width - 1; bottom = height - 1;
            }
            int insetX = (right - left) / 50, insetY = (bottom - top) / 50;
            x0 = Math.max(0, left + insetX);
            y0 = Math.max(0, top + insetY);
            x1 = Math.min(width - 1, right - insetX);
            y1 = Math.min(height - 1, bottom - insetY);
            boolean sideways = orientation == 90 || orientation == 270;
            rows = (sideways ? x1 - x0 : y1 - y0) + 1;
            columns = (sideways ? y1 - y0 : x1 - x0) + 1;
            findLines();
        }

        private int x(int row, int column) {
            switch (orientation) {
                case 90: return x0 + row;
                case 180: return x1 - column;
                case 270: return x1 - row;
                default: return x0 + column;
            }
        }

        private int y(int row, int column) {
            switch (orientation) {
                case 90: return y1 - column;
                case 180: return y1 - row;
                case 270: return y0 + column;
                default: return y0 + row;
            }
        }

        private int pixel(int row, int column) {
            return frame[y(row, column) * width + x(row, column)] & 0xFF;
        }

        private void findLines() {
            int[] histogram = new int[256];
            for (int r = 0; r < rows; r++) for (int c = 0; c < columns; c++) histogram[pixel(r, c)]++;
            int threshold = otsu(histogram, rows * columns);
            int[] line = null;
            int gap = 0;
            for (int r = 0; r < rows; r++) {
                int changes = 0, dark = 0, first = -1, last = -1;
                boolean previous = false;
                for (int c = 0; c < columns; c++) {
                    boolean isDark = pixel(r, c) < threshold;
                    if (isDark) {
                        dark++;
                        if (first < 0) first = c;
                        last = c;
                    }
                    if (c > 0 && isDark != previous) changes++;
                    previous = isDark;
                }
                boolean text = changes >= 8 && dark * 20 >= columns && dark * 10 <= columns * 6;
                if (text) {
                    if (line == null) {
                        line = new int[]{r, r, first, last};
                        lines.add(line);
                    } else {
                        line[1] = r;
                        line[2] = Math.min(line[2], first);
                        line[3] = Math.max(line[3], last);
                    }
                    gap = 0;
                } else if (line != null && ++gap > 1) {
                    line = null;
                }
            }
            lines.removeIf(l -> l[1] - l[0] < 1);
        }

        private static int otsu(int[] histogram, int total) {
            double sum = 0;
            for (int i = 0; i < 256; i++) sum += (double) i * histogram[i];
            double darkCount = 0, darkSum = 0, best = 0;
            int threshold = 0;
            for (int t = 0; t < 255; t++) {
                darkCount += histogram[t];
                darkSum += (double) t * histogram[t];
                double lightCount = total - darkCount;
                if (darkCount == 0 || lightCount == 0) continue;
                double difference = darkSum / darkCount - (sum - darkSum) / lightCount;
                double between = darkCount * lightCount * difference * difference;
                if (between > best) {
                    best = between;
                    threshold = t + 1;
                }
            }
            return threshold;
        }

        /** Boxes (x, y, width, height) of the cascade's part of a band with its number of lines. */
        int[][] find(Cascade cascade) {
            if (cascade == null) throw new IllegalStateException("Cascade was deleted");
            int run = 0;
            for (int i = lines.size() - 1; i >= 0; i--) {
                int[] l = lines.get(i);
                if (l[3] - l[2] + 1 < cascade.minWidth * columns) break;
                run++;
            }
            boolean lowerHalf = run > 0 && lines.get(lines.size() - 1)[1] * 2 >= rows;
            boolean matches = cascade.lines == 1 ? run == 1 : run >= cascade.lines;
            if (!lowerHalf || !matches) return new int[0][];
            int end = lines.size();
            int from = cascade.part.equals("bottom") ? end - 2 : end - cascade.lines;
            int to = cascade.part.equals("top") ? end - 2 : end - 1;
            int[] firstLine = lines.get(from), lastLine = lines.get(to);
            int rowStart = firstLine[0], rowEnd = lastLine[1];
            int columnStart = Math.min(firstLine[2], lastLine[2]), columnEnd = Math.max(firstLine[3], lastLine[3]);
            int ax = x(rowStart, columnStart), ay = y(rowStart, columnStart);
            int bx = x(rowEnd, columnEnd), by = y(rowEnd, columnEnd);
            return new int[][]{{Math.min(ax, bx), Math.min(ay, by), Math.abs(bx - ax) + 1, Math.abs(by - ay) + 1}};
        }
    }
}
