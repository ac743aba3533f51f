/*
 * Prints a histogram of a million values from Util, one line per value from min to max, then the
 * hash codes of two equal strings, which always match.
 */
package pt.ist.dap.util;

public class TestHistogram {
    public static void main(String[] args) {
        int min = 1;
        int max = 12;
        int mod = 11;
        int size = 1000000;

        int[] in = Util.genRandTriangularDist2(min, max, mod, size);

        int[] hist = Util.genHistogram(in, min, max);
        System.out.println("\n\n");
        for (int i = 0; i < hist.length; i++) {
            System.out.println((i + min) + ", " + hist[i]);
        }

        String a = "qwertyu......qwerqwascqw";
        String b = "qwertyu......qwerqwascqw";
        System.out.println("a.hash=" + a.hashCode() + " b.hash=" + b.hashCode() + " equal=" + (a.hashCode() == b.hashCode()));
    }

}
