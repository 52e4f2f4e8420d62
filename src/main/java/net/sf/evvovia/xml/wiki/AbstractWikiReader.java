/*
 * Turns line-based wiki text into SAX events for a ContentHandler. parse reads the input one line
 * at a time and hands each line to process, which writes elements through the protected helpers.
 * Open element names sit on a stack that top mirrors. startElement first ends whatever
 * isDeeperThan says cannot hold the new element. Inline markup is written through Element objects
 * kept on an EStack, and closeNesting unwinds them on a closing brace or after an empty element in
 * a chain.
 */
package net.sf.evvovia.xml.wiki;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayDeque;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * SAX reader of a line based wiki text: each line is handed to process, which writes elements
 * through startElement and endElement. Open elements are kept on a stack whose innermost name is
 * top.
 */
public abstract class AbstractWikiReader implements XMLReader {

    protected static final AttributesImpl EMPTY_ATTRS = new AttributesImpl();

    /** name of the innermost open element, null when none */
    protected String top = null;
    /**
     * Stack of open element names, innermost first; top is kept equal to open.peek(), so
     * startElement and endElement change both together.
     */
    private final ArrayDeque<String> open = new ArrayDeque<String>();

    /**
     * parse uses only the content handler, and it calls the handler without a null check, so the
     * handler must be set before parsing.
     */
    private ContentHandler contentHandler;
    private DTDHandler dtdHandler;
    private EntityResolver entityResolver;
    private ErrorHandler errorHandler;

    protected abstract String rootElement() throws SAXException;
    /**
     * Receives each line in order, as readLine returns it without its terminator, so an empty line
     * arrives as an empty string.
     */
    protected abstract void process(String line) throws SAXException;
    public abstract void setParameter(String key, Object value);

    /**
     * A character stream is preferred over a byte stream, and a byte stream over the system id.
     * Bytes are decoded with the source's encoding, or UTF-8 when none is set. With neither
     * stream, the system id must be an absolute URL because it is opened directly.
     */
    public void parse(InputSource input) throws IOException, SAXException {
        Reader in = input.getCharacterStream();
        if (in==null) {
            InputStream bytes = input.getByteStream();
            if (bytes==null) bytes = new URL(input.getSystemId()).openStream();
            String encoding = input.getEncoding();
            in = new InputStreamReader(bytes, encoding==null ? "UTF-8" : encoding);
        }
        // try-with-resources closes the input even when a handler or process throws; in that case
        // endDocument is not sent.
        try (BufferedReader lines = new BufferedReader(in)) {
            contentHandler.startDocument();
            startElement(rootElement());
            for (String line = lines.readLine(); line!=null; line = lines.readLine()) process(line);
            while (top!=null) endElement();
            contentHandler.endDocument();
        }
    }

    public void parse(String systemId) throws IOException, SAXException {
        parse(new InputSource(systemId));
    }

    /**
     * True when elt1 may hold elt2. Without levels, elements nest.
     */
    protected boolean isDeeperThan(String elt1, String elt2) {
        // With true, startElement nests the new element inside everything open. Where an override
        // returns false, startElement ends elements until it reaches one that may hold the new
        // element.
        return true;
    }

    protected void startElement(String name) throws SAXException {
        startElement(name,null);
    }

    /** Ends open elements that may not hold name, then opens it. */
    protected void startElement(String name, Attributes atts) throws SAXException {
        while (top!=null&&!isDeeperThan(top,name)) endElement();
        // Events carry an empty namespace URI and use the name as both local and qualified name.
        contentHandler.startElement("",name,name,atts==null ? EMPTY_ATTRS : atts);
        open.push(name);
        top = name;
    }

    protected void endElement() throws SAXException {
        contentHandler.endElement("",top,top);
        open.pop();
        // peek gives null on an empty stack, and that null is what stops the unwinding loops in
        // parse and startElement.
        top = open.peek();
    }

    protected void characters(String s) throws SAXException {
        contentHandler.characters(s.toCharArray(),0,s.length());
    }

    protected void text(String s) throws SAXException {
        characters(s);
    }

    /** an element holding plain text */
    protected void textElement(String element, String text) throws SAXException {
        startElement(element);
        text(text);
        endElement();
    }

    protected boolean markup(char c) {
        return c=='%'||c=='{'||c=='}'||c=='*'||c=='_'||c=='[';
    }
    protected boolean notMarkup(char c) { return !markup(c); }
    protected boolean isNamechar(char c) { return Character.isLetterOrDigit(c); }
    protected boolean isWhitespace(char c) { return Character.isWhitespace(c); }
    protected boolean isQuote(char c) { return c=='\''||c=='"'; }

    /** On '}': ends elements until one of depth 0, the start of the group, has been ended. */
    protected void closeNesting(EStack es) throws SAXException {
        // For %a%b{deep} the stack holds b (depth 1) above a (depth 0). On '}' this loop ends b,
        // then a, and stops. A Brackets group has depth 0, so only the group is popped, and it
        // writes no tag.
        while (!es.isEmpty()) {
            Element e = es.pop();
            e.endTag();
            if (e.depth()==0) break;
        }
    }

    /** After an empty element at chain depth n: ends the n chain elements above it. */
    protected void closeNesting(EStack es, int n) throws SAXException {
        // For %a%%sbr the empty sbr comes at depth 1, so one element, a, is popped and ended,
        // giving <a><sbr/></a>.
        for (int i = 0; i<n; i++) es.pop().endTag();
    }

    public ContentHandler getContentHandler() { return contentHandler; }
    public void setContentHandler(ContentHandler handler) { contentHandler = handler; }
    public DTDHandler getDTDHandler() { return dtdHandler; }
    public void setDTDHandler(DTDHandler handler) { dtdHandler = handler; }
    public EntityResolver getEntityResolver() { return entityResolver; }
    public void setEntityResolver(EntityResolver resolver) { entityResolver = resolver; }
    public ErrorHandler getErrorHandler() { return errorHandler; }
    public void setErrorHandler(ErrorHandler handler) { errorHandler = handler; }

    public boolean getFeature(String name) throws SAXNotRecognizedException {
        throw new SAXNotRecognizedException(name);
    }
    public void setFeature(String name, boolean value) throws SAXNotRecognizedException {
        throw new SAXNotRecognizedException(name);
    }
    public Object getProperty(String name) throws SAXNotRecognizedException {
        throw new SAXNotRecognizedException(name);
    }
    public void setProperty(String name, Object value) throws SAXNotRecognizedException {
        throw new SAXNotRecognizedException(name);
    }

    /**
     * An element of inline markup, written through its reader. depth is its place in a chain
     * such as "%a%b{", 0 for the first.
     */
    public static class Element {
        private final AbstractWikiReader reader;
        private final String name;
        private final int depth;
        private final AttributesImpl atts = new AttributesImpl();
        /**
         * Holds a name until its value arrives. newAttrName must come before each newAttrValue,
         * and a later name replaces the held one.
         */
        private String attrName;

        public Element(AbstractWikiReader reader, String name) {
            this(reader,name,0);
        }

        public Element(AbstractWikiReader reader, String name, int depth) {
            this.reader = reader;
            this.name = name;
            this.depth = depth;
        }

        public String getName() { return name; }
        public Attributes getAttributes() { return atts; }
        public int depth() { return depth; }
        public void newAttrName(String name) { attrName = name; }
        public void newAttrValue(String value) { atts.addAttribute("",attrName,attrName,"CDATA",value); }
        /**
         * Goes through the reader's startElement, so isDeeperThan may end open elements before
         * this one starts.
         */
        public void startTag() throws SAXException { reader.startElement(name,atts); }
        /**
         * Ends the reader's innermost element whatever its name, so elements must be ended in
         * reverse order of starting.
         */
        public void endTag() throws SAXException { reader.endElement(); }
        public void emptyTag() throws SAXException { startTag(); endTag(); }
    }

    /** A bare '{' group: it nests like an element but writes no tag. */
    public static class Brackets extends Element {
        public Brackets(AbstractWikiReader reader) { super(reader,"{"); }
        /**
         * Sends no event and pushes nothing, so the reader's innermost element stays as it was.
         */
        public void startTag() {}
        public void endTag() {}
    }

    public static class EStack extends ArrayDeque<Element> {
        public EStack(AbstractWikiReader reader) {}
        public Element top() { return peek(); }
    }
}
