/*
 * Static helpers for file paths, class-file discovery, XML element lookup, and random integer and
 * histogram generation.
 */
package pt.ist.dap.util;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class Util {
    /**
     * Creates the parent directories of the absolute path, not the file itself, and returns the
     * File for that path.
     */
    public static File ensureDirs(String filePathname) {
        File f = new File(filePathname);
        f.getAbsoluteFile().getParentFile().mkdirs();
        return f;
    }

    public static String fileToClass(String filename) {        
        // Every "/" and every ".class" occurrence is replaced, so "pkg/X.class" becomes "pkg.X".
        return filename.replace("/", ".").replace(".class", "");
    }

    public static String capitalize(String s) {
        // Needs a non-empty string, since substring(0,1) on "" throws.
        return s.substring(0,1).toUpperCase() + s.substring(1, s.length());
    }

    public static List<String> getClassesInFolder(String fld) {
        File folder=new File(fld); 
        List<String> temp=getFolderContents(new File(fld),true); 
        List<String> res=new LinkedList<String>();
        for (String s : temp)
            if (s.endsWith(".class")) res.add(folder.getName()+"."+fileToClass(s.substring(folder.getAbsolutePath().length()+1)));
        return res;
    }

    /**
     * Returns absolute paths of files only, and an empty list when fld is not a directory.
     */
    public static List<String> getFolderContents(File fld, boolean recursive) {
        List<String> res=new LinkedList<String>();
        if (fld.isDirectory()) {
            for (File f : fld.listFiles()) {
                if (f.isFile()) res.add(f.getAbsolutePath());
                if (recursive && f.isDirectory())
                    res.addAll(getFolderContents(f,true));
            }
        }

        return res;
    }

    public static NodeList getXmlElement(String path,String elementName) {
        try {
            File file=new File(path);
            if (file.exists()){
                DOMParser parser=new DOMParser();
                // Do not resolve external entities or DTDs
                parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
                parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                parser.parse(path);
                Document doc=parser.getDocument();

                System.out.print("Enter element that have to count: ");
                NodeList list = doc.getElementsByTagName(elementName);
                
                return list;
            } 
            else System.out.println("File not found!");    
        } 
        catch (Exception e) { 
            // Any parse or I/O failure is logged, and the method then returns null, the same as
            // for a missing file.
            Log.exception(e, "Util::getXmlElement");
        }
        return null;
    }

    public static int genRandInt(int min, int max){
        // Result is in [lower, lower+|max-min|). For min 3 and max 7 that is 3 to 6, because int
        // truncation never reaches delta.
        int minR =(min < max?min:max);
        int delta = Math.abs(max-min);
        return minR + (int)(delta*Math.random());
    }

    public static int[] genRandTriangularDist2(int min,int max,int mod,int size){
        double[] init=new double[size];
        int[] res=new int[size];
        for(int i=0;i < size;i++) {
            init[i]=Math.random();
            double u=init[i];
            // Inverse-CDF sampling of a triangular distribution, truncated to int. For min 0, max
            // 10 and mod 5, the split is at u=0.5, and u=0.5 gives sqrt(0.5*10*5)=5.
            if(u <= (double)(mod-min)/(max-min)) res[i]=(int)(min+Math.sqrt(u*(max-min)*(mod-min)));
            else res[i]=(int)(max-Math.sqrt((1-u)*(max-min)*(max-mod)));
        }
        return res;
    }

    public static int[] genRandTriangularDist(int min,int max,int mod,int size){
        int[] res=new int[size];
        // Draws 20000 triangular samples regardless of size, each incrementing bin a-1.
        for(int i=0;i < 20000; i++) {
            double u=Math.random();
            if(u <= (double)(mod-min)/(max-min)) {int a=(int)(min+Math.sqrt(u*(max-min)*(mod-min))); res[a-1]=res[a-1]+1;}
            else {int a=(int)(max-Math.sqrt((1-u)*(max-min)*(max-mod))); res[a-1]=res[a-1]+1;}
        }
        // Integer division by 100 scales the 20000 samples to roughly percentages, truncating.
        for (int i=0; i < size;i++) res[i]=res[i]/100;
        return res;
    }

    public static int[] genHistogram(int[] in,int min,int max){
        // Bins have width 1, so each input value must lie in [min, max).
        int[] res=new int[max-min];
        for (int i=0;i<in.length;i++){
            res[in[i]-min]=res[in[i]-min]+1;
        }
        return res;
    }

    public static int[] genUniformVector(int val,int size){
        int[] res=new int[size];
        for (int i=0;i<size;i++){
            res[i]=val;
        }
        return res;
    }

}
