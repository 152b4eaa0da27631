/*
 * Builds a MutableScript from a file by picking the subclass from the file-name suffix and then
 * loading the file text. The name stored is the bare file name without the directory.
 */
package com.welbezo.bugtale.foundation.smartattach.script;

import com.welbezo.bugtale.foundation.smartattach.SmartAttachLogger;
import com.welbezo.bugtale.foundation.util.FileUtil;

import java.io.File;

public class ScriptFactory{

    public static MutableScript fromFile(String filePath){
        return fromFile(new File(filePath));
    }

    /**
     * Suffix checks are case-sensitive, so "RUN.BAT" is unrecognized. A name with no dot at all is
     * treated as a shell script. For unrecognized types it logs a warning and returns null before
     * reading anything.
     */
    public static MutableScript fromFile(File file){
        MutableScript script;
        if(file.getName().endsWith(".bat"))
            script = new BatScript(file.getName());
        else if(file.getName().endsWith(".xml"))
            script = new XMLScript(file.getName());
        else if(file.getName().endsWith(".sh") || file.getName().endsWith(".conf") ||
                file.getName().indexOf(".") == -1)
            script = new ShellScript(file.getName());
        else{
            SmartAttachLogger.warn("Unrecognized file type - " + file.getName());
            return null;
        }

        // Throws IllegalArgumentException if the file is missing and IllegalStateException if
        // reading fails.
        String content = FileUtil.readFileLines(file);
        script.setContent(content);

        return script;
    }
}
