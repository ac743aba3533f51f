package pt.ist.dap.util;

import java.io.File;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class Util {

    //Turns a class file path into a dotted class name
    public static String fileToClass(String filename) {
        return filename.replace("/", ".").replace(".class", "");
    }

    public static String capitalize(String s){
        return s.substring(0,1).toUpperCase() + s.substring(1, s.length()) ;
    }

    public static NodeList getXmlElement(String path, String elementName) {
        try {
            File file = new File(path);
            if (file.exists()) {
                DOMParser parser = new DOMParser();
                // keep external entities and DTDs from being resolved
                parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
                parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                parser.parse(path);
                Document doc = parser.getDocument();
                /*
                 * * Enter element tag name that need to count * * */
                System.out.print("Enter element that have to count: ");

                NodeList list = doc.getElementsByTagName(elementName);
                return list;
            } else {
                System.out.println("File not found!");
                return null;
            }
        } catch (Exception e) {
            e.getMessage();
            return null;
        }
    }

    /**
     * genRandInt
     * Generate a random integer value with given interval
     *
     * @param min the minimum possible value
     * @param max the maximum possible value
     * @return a random value truncated to an integer
     */
    public static int genRandInt(int min, int max) {
        int minR = Math.min(min, max);
        int delta = Math.abs(max - min);

        return (minR + (int) (delta * Math.random()));
    }

    public static int[] genRandTriangularDist2(int min, int max, int mod, int size) {
        double[] init = new double[size];
        int[] res = new int[size];

        for (int i = 0; i < size; i++) {
            init[i] = Math.random();

            double u = init[i];

            if (u <= (double) (mod - min) / (max - min)) {
                res[i] = (int) (min + Math.sqrt(u * (max - min) * (mod - min)));
            } else {
                res[i] = (int) (max - Math.sqrt((1 - u) * (max - min) * (max - mod)));
            }
        }
        return res;
    }

    public static int[] genRandTriangularDist(int min, int max, int mod, int size) {
        int[] res = new int[size];

        for (int i = 0; i < 20000; i++) {

            double u = Math.random();

            if (u <= (double) (mod - min) / (max - min)) {
                int a = (int) (min + Math.sqrt(u * (max - min) * (mod - min)));
                ++res[a-1];
            } else {
                int a = (int) (max - Math.sqrt((1 - u) * (max - min) * (max - mod)));
                ++res[a-1];
            }
        }

        for (int i = 0; i < size; i++)
            res[i] = res[i] / 100;

        return res;
    }

    public static int[] genHistogram(int[] in, int min, int max) {
        // assert min max into in

        int[] res = new int[max - min];

        for (int i = 0; i < in.length; i++)
            ++res[in[i] - min];

        return res;
    }

    public static int[] genUniformVector(int val, int size) {
        int[] res = new int[size];
        for (int i = 0; i < size; i++) {
            res[i] = val;
        }
        return res;
    }
}
