/*
 * XML script whose comments wrap the text in "<!-- " and " -->", so "x" becomes "<!-- x -->".
 */
package com.welbezo.bugtale.foundation.smartattach.script;

public class XMLScript extends MutableScript{

    public XMLScript(String name){
        super(name);
    }

    public XMLScript(String name, String content){
        super(name, content);
    }

    @Override
    public String createCommentedLine(String s){
        return "<!-- " + s + " -->";
    }
}
