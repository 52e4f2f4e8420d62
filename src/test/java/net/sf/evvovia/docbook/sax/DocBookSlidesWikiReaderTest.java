/*
 * Checks DocBookSlidesWikiReader's output as serialized XML strings, covering groups and foils,
 * lists, figures, notes, code blocks and inline markup. The xml helper is shared with the article
 * and book tests.
 */
package net.sf.evvovia.docbook.sax;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class DocBookSlidesWikiReaderTest {

    /** the XML that reader writes for these lines, without the declaration */
    static String xml(XMLReader reader, String... lines) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter out = new StringWriter();
        InputSource in = new InputSource(new StringReader(String.join("\n", lines)));
        t.transform(new SAXSource(reader, in), new StreamResult(out));
        return out.toString();
    }

    /**
     * Expects '===' to open a foilgroup and '---' a foil within it, and '#id' after either to
     * become an id. Items written '* ' keep their leading space inside simpara, and ';term:text'
     * gives a varlistentry.
     */
    @Test
    public void writesSlides() throws Exception {
        // ";no colon" and a figure without caption write nothing
        assertEquals("<slides><slidesinfo><title>Demo</title></slidesinfo><foilgroup id=\"g1\"><title>First group</title>"
                + "<foil id=\"f1\"><title>Hello</title><para>A para</para><itemizedlist><listitem><simpara> one</simpara></listitem>"
                + "<listitem><simpara> two</simpara></listitem></itemizedlist><variablelist><varlistentry><term>HTTP</term>"
                + "<listitem><simpara>a protocol</simpara></listitem></varlistentry></variablelist></foil>"
                + "<foil><title>Second</title><figure id=\"fig1\"><title>A caption</title><mediaobject><imageobject>"
                + "<imagedata fileref=\"img/a.png\"/></imageobject></mediaobject></figure><note><simpara>Take care</simpara></note>"
                + "<programlisting id=\"ex1\">int x = 1;\n\nx++;\n</programlisting></foil></foilgroup></slides>",
                xml(new DocBookSlidesWikiReader(), "!slidesinfo Demo", "===#g1 First group", "---#f1 Hello", "A para",
                        "* one", "* two", ";HTTP:a protocol", ";no colon", "", "---Second",
                        "!figure#fig1 img/a.png A caption", "!figure img/b.png", "!note Take care", "{{{ex1", "int x = 1;", "", "x++;", "}}}"));
    }

    /**
     * Expects the empty line to end the first itemizedlist so that '* y' starts another one, and
     * '---B' to end the open list and foil.
     */
    @Test
    public void emptyLineAndNewFoilEndTheList() throws Exception {
        assertEquals("<slides><foil><title>A</title><itemizedlist><listitem><simpara> x</simpara></listitem></itemizedlist>"
                + "<itemizedlist><listitem><simpara> y</simpara></listitem></itemizedlist></foil><foil><title>B</title></foil></slides>",
                xml(new DocBookSlidesWikiReader(), "---A", "* x", "", "* y", "---B"));
    }

    @Test
    public void writesInlineMarkup() throws Exception {
        assertEquals("<slides><para>See <ulink url=\"http://x.org\">the site</ulink> and <xref linkend=\"f1\" endterm=\"see\"/>, "
                + "<emphasis role=\"bold\">bold</emphasis> <emphasis>it</emphasis> <ulink url=\"http://z\">zed</ulink> "
                + "<a><b>deep</b></a> <sbr/> <classname>Foo</classname>ok</para></slides>",
                xml(new DocBookSlidesWikiReader(), "See [the site|http://x.org] and [see|>>>f1], **bold** __it__ "
                        + "%ulink url=\"http://z\"{zed} %a%b{deep} %%sbr @class Foo ok"));
    }

    /**
     * Expects markup at the end of a line to close cleanly. A lone '|' and '%*' stay plain text, a
     * bare {group} writes only its text, and a trailing '%' is kept.
     */
    @Test(timeout = 10000) // a '|' in plain text once looped for ever
    public void markupEndsLinesAndPlainPipeOrEscapedPercent() throws Exception {
        assertEquals("<slides><para>Run <command>ls -l</command></para><para>The main class is <classname>Main</classname></para>"
                + "<para>Use <sbr/></para><para>pipe a | b</para><para>a %* b</para><para>group and <a><sbr/></a></para>"
                + "<para><classname>Foo</classname>first</para><para>100%</para></slides>",
                xml(new DocBookSlidesWikiReader(), "Run %command{ls -l}", "The main class is @class Main", "Use %%sbr",
                        "pipe a | b", "a %* b", "{group} and %a%%sbr", "@class Foo first", "100%"));
    }
}
