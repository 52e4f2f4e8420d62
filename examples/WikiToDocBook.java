/*
 * Command-line converter. The first argument picks one of three reader classes, and the second
 * names the input file. An identity Transformer pulls the reader's SAX events and writes them as
 * XML to the file named by the third argument.
 */
import java.io.File;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.evvovia.docbook.sax.DocBookArticleWikiReader;
import net.sf.evvovia.docbook.sax.DocBookBookWikiReader;
import net.sf.evvovia.docbook.sax.DocBookSlidesWikiReader;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** Writes the DocBook of a wiki-lite file: WikiToDocBook slides|article|book IN OUT */
public class WikiToDocBook {
    public static void main(String[] args) throws Exception {
        XMLReader reader;
        switch (args[0]) {
            case "slides": reader = new DocBookSlidesWikiReader(); break;
            case "article": reader = new DocBookArticleWikiReader(); break;
            case "book": reader = new DocBookBookWikiReader(); break;
            default: throw new IllegalArgumentException("slides, article or book: "+args[0]);
        }
        // The input is given only as an absolute file URI system id, which leaves the reader to
        // open the file itself.
        InputSource in = new InputSource(new File(args[1]).toURI().toString());
        TransformerFactory.newInstance().newTransformer()
            .transform(new SAXSource(reader,in),new StreamResult(new File(args[2])));
    }
}
