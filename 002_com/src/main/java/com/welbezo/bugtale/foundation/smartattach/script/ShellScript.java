package com.welbezo.bugtale.foundation.smartattach.script;

/**
 * Helper class to hold data about shell scripts.
 */
public class ShellScript extends MutableScript{

    public ShellScript(String name){
        super(name);
    }

    public ShellScript(String name, String content){
        super(name, content);
    }

    /**
     * Only the first line of a multi-line s ends up commented.
     */
    @Override
    public String createCommentedLine(String s){
        return "# " + s;
    }
}
