package net.sf.evvovia.xml;

/**
 * Reads one string a character at a time, with one step of pushback.
 */
public class CharReader {

    private final String s;
    private int index = 0;
    /** set once next() has returned the last character; pushback does not reset it */
    private boolean end = false;

    public CharReader(String s) {
        this.s = s;
    }

    /** position of the next character */
    public int index() { return index; }

    /**
     * The next character, then one step on. Past the end it throws
     * StringIndexOutOfBoundsException.
     */
    public char next() {
        char c = s.charAt(index);
        index++;
        // end is set as soon as the last character is returned, so eof() stays true even after a
        // pushback.
        if (index>=s.length()) end = true;
        return c;
    }

    /** the next character without reading it, 0 at the end */
    public char at() { return index<s.length() ? s.charAt(index) : 0; }
    /**
     * i is an absolute position in the string, not an offset from index.
     */
    public char at(int i) { return s.charAt(i); }
    public String substring(int begin, int end) { return s.substring(begin,end); }
    /**
     * Steps back one character and leaves end as it was.
     */
    public void pushback() { index--; }

    /** c when it is not whitespace, else the next non-whitespace character read */
    public char nextNonspace(char c) {
        while (Character.isWhitespace(c)) c = next();
        return c;
    }

    public boolean eof() {
        // The index test covers the empty string, where next() is never called and end stays
        // false.
        return end||index>=s.length();
    }
}
