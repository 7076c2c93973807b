/*
 * Small file helpers that write or read a whole file as text and delete a file tree, logging
 * failures and returning a flag or an empty result instead of throwing.
 */
package tenet.lib.base.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Objects;

import tenet.lib.base.MyLog;

public class FileUtils{
    public static boolean writeToFile(String data, File file){
        // Uses the platform default charset and replaces any existing content.
        try(OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file))){
            out.write(data);
            return true;
        }catch(Throwable e){
            MyLog.err(e);
        }
        return false;
    }

    public static String readFromFile(File file){
        try(InputStream in = new FileInputStream(file)){
            InputStreamReader reader = new InputStreamReader(in);
            BufferedReader rd = new BufferedReader(reader);
            StringBuilder sb = new StringBuilder();
            String s;
            while ((s = rd.readLine()) != null) {
                // A newline is put before each line, so a file with lines "a" and "b" reads back
                // as "\na\nb".
                sb.append("\n").append(s);
            }
            return sb.toString();
        }catch(Throwable e){
            MyLog.err(e);
            return "";
        }
    }

    public static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory!=null && fileOrDirectory.isDirectory()){
            // requireNonNull throws if the directory cannot be listed, and the first child that
            // fails to delete stops the walk and returns false.
            for (File child : Objects.requireNonNull(fileOrDirectory.listFiles()))
                if(!deleteRecursive(child)){
                    return false;
                }
            return fileOrDirectory.delete();
        }else if(fileOrDirectory!=null && fileOrDirectory.isFile()){
            return fileOrDirectory.delete();
        }else{
            return false;
        }
    }

}
