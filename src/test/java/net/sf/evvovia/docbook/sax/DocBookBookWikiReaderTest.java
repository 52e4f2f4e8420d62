/*
 * Checks the XML that DocBookBookWikiReader writes for a short book.
 */
package net.sf.evvovia.docbook.sax;

import static net.sf.evvovia.docbook.sax.DocBookSlidesWikiReaderTest.xml;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DocBookBookWikiReaderTest {

    @Test
    public void writesBook() throws Exception {
        // Expects '===' to give chapters and '---' a sect1 within one, and '[[[ ]]]' to give a
        // screen block that keeps its blank line.
        assertEquals("<book><bookinfo><title>Guide</title></bookinfo><chapter id=\"c1\"><title>One</title><para>Text</para>"
                + "<sect1><title>Part</title><screen>$ ls\n\n$ pwd\n</screen></sect1></chapter><chapter><title>Two</title></chapter></book>",
                xml(new DocBookBookWikiReader(), "!bookinfo Guide", "===#c1 One", "Text", "---Part", "[[[", "$ ls", "", "$ pwd", "]]]", "===Two"));
    }
}
