/*
 * Holds a named script's text in memory and edits it in place through regular-expression markers.
 * Each lookup compiles the given pattern on every call and acts only on its first match in the
 * current content. With the multiline flag, ^ and $ match at line boundaries. Insertions and
 * removals splice substrings around the located offsets and replace the whole content string.
 * Subclasses supply only the comment syntax through createCommentedLine.
 */
package com.welbezo.bugtale.foundation.smartattach.script;

import com.welbezo.bugtale.foundation.util.FileUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class MutableScript{

    private final String name;
    private       String content;

    public MutableScript(String name){
        this(name, "");
    }

    public MutableScript(String name, String content){
        this.name = name;
        this.content = content;
    }

    public String getName(){
        return name;
    }

    public String getContent(){
        return content;
    }

    /**
     * Package-private so ScriptFactory can fill in file text after choosing the subclass.
     */
    void setContent(String content){
        this.content = content;
    }

    public boolean contains(String s){
        return contains(s, true);
    }

    public boolean contains(String s, boolean multiline){
        return locate(s, multiline).valid();
    }

    public String find(String s){
        return find(s, true);
    }

    /**
     * Returns the text of the first match, or null when nothing matches.
     */
    public String find(String s, boolean multiline){
        Pattern p = Pattern.compile(s, multiline ? Pattern.MULTILINE : 0);
        Matcher m = p.matcher(content);
        if(m.find())
            return m.group();
        else
            return null;
    }

    /**
     * Gives the start and end offsets of the first match, or NOT_FOUND; contains and the insert
     * and remove methods all rely on it.
     */
    private MatchLoc locate(String s, boolean multiline){
        Pattern p = Pattern.compile(s, multiline ? Pattern.MULTILINE : 0);
        Matcher m = p.matcher(content);
        if(m.find())
            return new MatchLoc(m.start(), m.end());
        else
            return MatchLoc.NOT_FOUND;
    }

    /**
     * Only the first match is replaced, and other is a Matcher replacement string, so "$" and "\"
     * in it are interpreted. Nothing changes when there is no match.
     */
    public void replace(String orig, String other, boolean multiline){
        Pattern p = Pattern.compile(orig, multiline ? Pattern.MULTILINE : 0);
        content = p.matcher(content).replaceFirst(other);
    }

    public boolean insertAtMarker(String marker, String other){
        return insertAtMarker(marker, other, true, true);
    }

    /**
     * Inserts before the match, so the marker follows the new text. Example: content "a" +
     * LINE_SEP + "b", marker "^b", other "x" gives "a", "x", "b" on separate lines. Returns false
     * and leaves content unchanged when the marker is absent.
     */
    public boolean insertAtMarker(String marker, String other, boolean addNewline, boolean multiline){
        MatchLoc loc = locate(marker, multiline);
        if(loc.valid()){
            insertAt(addNewline ? other + FileUtil.LINE_SEP : other, loc.start);
            return true;
        }
        return false;
    }

    public boolean insertAfterMarker(String marker, String other){
        return insertAfterMarker(marker, other, true, true);
    }

    /**
     * Inserts at the match end, putting the separator before other so the new text starts on its
     * own line after the marker.
     */
    public boolean insertAfterMarker(String marker, String other, boolean addNewline, boolean multiline){
        MatchLoc loc = locate(marker, multiline);
        if(loc.valid()){
            insertAt(addNewline ? FileUtil.LINE_SEP + other : other, loc.end);
            return true;
        }
        return false;
    }

    public void insertAtBegining(String s){
        insertAtBegining(s, true);
    }

    public void insertAtBegining(String s, boolean addNewline){
        insertAt(addNewline ? s + FileUtil.LINE_SEP : s, 0);
    }

    public void insertAtEnd(String s){
        insertAtEnd(s, true);
    }

    /**
     * The separator goes before s, so s starts a new line after the existing text.
     */
    public void insertAtEnd(String s, boolean addNewline){
        insertAt(addNewline ? FileUtil.LINE_SEP + s : s, content.length());
    }

    /**
     * loc must lie within 0 to content.length(), or substring throws.
     */
    private void insertAt(String s, int loc){
        StringBuilder builder = new StringBuilder();
        builder.append(content.substring(0, loc));
        builder.append(s);
        builder.append(content.substring(loc, content.length()));
        content = builder.toString();
    }

    public boolean removeBetweenMarkers(String marker1, String marker2){
        return removeBetweenMarkers(marker1, marker2, true);
    }

    public boolean removeBetweenMarkers(String marker1, String marker2, boolean removeMarkers){
        return removeBetweenMarkers(marker1, marker2, removeMarkers, true);
    }

    /**
     * Each marker is located separately by its first match in the whole content. Example with
     * content "<s>mid<e>", markers "<s>" and "<e>": removeMarkers true leaves "", false leaves
     * "<s><e>". Returns false without change if either marker is missing.
     */
    public boolean removeBetweenMarkers(String marker1, String marker2, boolean removeMarkers, boolean multiline){
        MatchLoc loc1 = locate(marker1, multiline);
        MatchLoc loc2 = locate(marker2, multiline);
        if(loc1.valid() && loc2.valid()){
            if(removeMarkers)
                removeBetween(loc1.start, loc2.end);
            else
                removeBetween(loc1.end, loc2.start);
            return true;
        }
        return false;
    }

    /**
     * Keeps the text before start and from end onward and drops everything between.
     */
    private void removeBetween(int start, int end){
        StringBuilder builder = new StringBuilder();
        builder.append(content.substring(0, start));
        builder.append(content.substring(end, content.length()));
        content = builder.toString();
    }

    /**
     * Wraps s in the target language's comment syntax so callers can add lines that the script
     * itself ignores.
     */
    public abstract String createCommentedLine(String s);

    @Override
    public String toString(){
        return content;
    }

    /**
     * Offsets of one match as Matcher reports them, with end exclusive. An empty match has start
     * equal to end and still counts as valid.
     */
    protected static class MatchLoc{

        /**
         * Sentinel with both offsets at -1, which valid() rejects.
         */
        protected static final MatchLoc NOT_FOUND = new MatchLoc(-1, -1);
        protected final int start;
        protected final int end;

        protected MatchLoc(int start, int end){
            this.start = start;
            this.end = end;
        }

        protected boolean valid(){
            return start != -1 && end != -1;
        }
    }
}
