/*
 * Checks the XML that DocBookArticleWikiReader writes for a short article.
 */
package net.sf.evvovia.docbook.sax;

import static net.sf.evvovia.docbook.sax.DocBookSlidesWikiReaderTest.xml;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DocBookArticleWikiReaderTest {

    @Test
    public void writesArticle() throws Exception {
        // Expects '===' to open a sect1 and '---' a sect2 inside it, '#s1' to become an id, and
        // the blank line inside {{{ }}} to be kept.
        assertEquals("<article><articleinfo><title>Notes</title></articleinfo><sect1 id=\"s1\"><title>Start</title>"
                + "<para>Text</para><sect2><title>Detail</title><para>More</para>"
                + "<programlisting>a\n\nb\n</programlisting></sect2></sect1>"
                + "<sect1><title>End</title></sect1></article>",
                xml(new DocBookArticleWikiReader(), "!articleinfo Notes", "===#s1 Start", "Text", "---Detail", "More",
                        "{{{", "a", "", "b", "}}}", "===End"));
    }
}
