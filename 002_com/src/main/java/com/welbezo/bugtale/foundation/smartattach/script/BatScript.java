/*
 * Batch-file script whose comment lines start with ":: ", so "x" becomes ":: x".
 */
package com.welbezo.bugtale.foundation.smartattach.script;

public class BatScript extends MutableScript{

    public BatScript(String name){
        super(name);
    }

    public BatScript(String name, String content){
        super(name, content);
    }

    @Override
    public String createCommentedLine(String s){
        return ":: " + s;
    }
}
