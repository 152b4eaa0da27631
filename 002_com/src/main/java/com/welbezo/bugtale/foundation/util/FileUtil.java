/*
 * Reads and writes whole text files, and splits a filename at its last dot. The string overload of
 * readFileLines rejects a null or empty path and then hands off to the File overload. That
 * overload rebuilds the content line by line and ends each line with the platform separator, so
 * line endings are normalized. writeToFile reports any failure as false rather than throwing.
 */
package com.welbezo.bugtale.foundation.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtil{

    public static final String LINE_SEP = System.getProperty("line.separator");

    public static Pair<String, String> getFilenameAndExtension(File file){
        return getFilenameAndExtension(file.getName());
    }

    public static Pair<String, String> getFilenameAndExtension(String filename){
        // Only the final dot splits the name: "archive.tar.gz" gives ("archive.tar", "gz"),
        // "README" gives ("README", ""), and ".bashrc" gives ("", "bashrc").
        int index = filename.lastIndexOf('.');
        if(index == -1)
            return Pair.of(filename, "");
        return Pair.of(filename.substring(0, index), filename.substring(index + 1));
    }

    public static String readFileLines(String filePath){
        if(filePath == null || filePath.isEmpty()){
            throw new IllegalArgumentException("Empty arg");
        }
        return readFileLines(new File(filePath));
    }

    public static boolean writeToFile(String content, File file){
        BufferedWriter buf = null;
        try{
            // FileWriter truncates an existing file and uses the platform default charset; any
            // exception from opening or writing makes the method return false.
            buf = new BufferedWriter(new FileWriter(file));
            buf.write(content);
            buf.flush();
        }catch(Exception e){
            return false;
        }finally{
            if(buf != null){
                try{
                    // A failure while closing is swallowed, so a completed write still reports
                    // true.
                    buf.close();
                }catch(IOException e){
                }
            }
        }
        return true;
    }

    public static String readFileLines(File file){

        // Missing paths and directories are rejected before anything is opened.
        if(!file.exists() || !file.isFile()){
            throw new IllegalArgumentException("File not found - " + file.getAbsolutePath());
        }

        StringBuilder sb = new StringBuilder();
        BufferedReader buf = null;
        try{
            buf = new BufferedReader(new FileReader(file));

            String curLine;
            while((curLine = buf.readLine()) != null){
                sb.append(curLine);
                // Every line, the last included, gets LINE_SEP, so "a\r\nb" read where the
                // separator is "\n" returns "a\nb\n"; an empty file returns "".
                sb.append(LINE_SEP);
            }
        }catch(Exception e){
            throw new IllegalStateException("Failed to read file " +
                                            file.getAbsolutePath(), e);
        }finally{
            if(buf != null){
                try{
                    buf.close();
                }catch(IOException e){
                }
            }
        }

        return sb.toString();

    }
}
