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

    @Test
    public void writesSlides() throws Exception {
        // ";no colon" and a figure without caption write nothing
        assertEquals("<slides><slidesinfo><title>Demo</title></slidesinfo><foilgroup id=\"g1\"><title>First group</title>"
                + "<foil id=\"f1\"><title>Hello</title><para>A para</para><itemizedlist><listitem><simpara> one</simpara></listitem>"
                + "<listitem><simpara> two</simpara></listitem></itemizedlist><variablelist><varlistentry><term>HTTP</term>"
                + "<listitem><simpara>a protocol</simpara></listitem></varlistentry></variablelist></foil>"
                + "<foil><title>Second</title><figure id=\"fig1\"><title>A caption</title><mediaobject><imageobject>"
                + "<imagedata fileref=\"img/a.png\"/></imageobject></mediaobject></figure><note><simpara>Take care</simpara></note>"
                + "<programlisting id=\"ex1\">int x = 1;\n</programlisting></foil></foilgroup></slides>",
                xml(new DocBookSlidesWikiReader(), "!slidesinfo Demo", "===#g1 First group", "---#f1 Hello", "A para",
                        "* one", "* two", ";HTTP:a protocol", ";no colon", "", "---Second",
                        "!figure#fig1 img/a.png A caption", "!figure img/b.png", "!note Take care", "{{{ex1", "int x = 1;", "}}}"));
    }

    @Test
    public void emptyLineAndNewFoilEndTheList() throws Exception {
        assertEquals("<slides><foil><title>A</title><itemizedlist><listitem><simpara> x</simpara></listitem></itemizedlist>"
                + "<itemizedlist><listitem><simpara> y</simpara></listitem></itemizedlist></foil><foil><title>B</title></foil></slides>",
                xml(new DocBookSlidesWikiReader(), "---A", "* x", "", "* y", "---B"));
    }
}
