/*
 * Turns wiki-lite text into SAX events for a DocBook slides document, and serves as the base class
 * for the article and book readers. process sorts each line by its leading marker into headings,
 * lists, code blocks, '!' element lines or paragraphs. processInline turns a paragraph's inline
 * markup into nested elements, using a stack that is emptied at the end of each call. inList and
 * inProgramlisting carry state from one line to the next. The static depth table ranks element
 * names for isDeeperThan, and subclasses add their own entries to it.
 */
package net.sf.evvovia.docbook.sax;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.evvovia.xml.CharReader;
import net.sf.evvovia.xml.wiki.AbstractWikiReader;
import net.sf.evvovia.xml.wiki.AbstractWikiReader.Brackets;
import net.sf.evvovia.xml.wiki.AbstractWikiReader.EStack;
import net.sf.evvovia.xml.wiki.AbstractWikiReader.Element;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Read wiki-lite
 * <p>
 * Note : because docbook is a structure XML format, elements opening can be hidden by wiki-lite markups.. 
 * In order to close elements before real title markup, we have to manage element levels.
 */


public class DocBookSlidesWikiReader extends AbstractWikiReader {

    /**
     * Kind of list now open: 'itemized', 'ordered', 'variablelist' or null after an empty line. A
     * list line of a different kind opens a new list element.
     */
    private String inList = null ;
    /**
     * Set between a '{{{' or '[[[' line and its closing line. While set, plain lines are copied
     * verbatim with a newline, and empty lines are not treated as breaks.
     */
    protected boolean inProgramlisting = false ;

	/** elements may be closed and levels regarded in structured mode **/
    private static Map ELEMENTS = new HashMap() ;
	/**
	 * Short names for which @ markup appends 'name'; see getEltname.
	 */
	private static Set NAMES = new HashSet();
    /**
     * Smaller numbers mean outer elements. The map is static, so calls from any subclass share it,
     * and a later call for the same name replaces the earlier value.
     */
    protected static void depth(String elt, int depth) {
        ELEMENTS.put(elt,new Integer(depth));
    }
    protected static void name(String name) { NAMES.add(name); }
    protected static boolean isName(String name) { return NAMES.contains(name); }

    /**
     * Returns -1 for a name missing from the table, which isDeeperThan takes as a cue to defer to
     * the superclass.
     */
    protected int getDepth(String elt) {
        Integer depth = (Integer)ELEMENTS.get(elt);
        if (depth==null) return -1;
        else return depth.intValue();
    }

    /**
     * True when elt1 has a smaller depth number than elt2, e.g. foil (2) against para (8). A null
     * or unknown name is decided by the superclass.
     */
    protected boolean isDeeperThan(String elt1, String elt2) {
    	if ((elt1==null)||(elt2==null)) return super.isDeeperThan(elt1,elt2);
    	// With a foilgroup on top, a foil is not ranked above a title, though depths 2 and 3 would
    	// make it so.
    	if (top.equals("foilgroup")&&elt1.equals("foil")&&elt2.equals("title")) return false; //Titre le plus superficiel
    	// Figure and title both have depth 3, which alone gives false, so this case is forced to
    	// true.
    	if (elt1.equals("figure")&&elt2.equals("title")) return true; //Titre le plus superficiel
    	int depth1 = getDepth(elt1);
    	int depth2 = getDepth(elt2);
    	if ((depth1==-1)||(depth2==-1)) return super.isDeeperThan(elt1,elt2);
    	if (depth1<depth2) return true;
    	return false;
    }
    
    static {
        // Levels run from 0 for the root, through 1 to 2 for groups and slides, 3 for titles and
        // figures, 5 to 7 for blocks and list parts and 8 to 9 for paragraphs, to 20 to 21 for
        // inline elements. Superclass static code runs before a subclass's, so subclass entries
        // for the same name override these.
        depth("slides",0); 
        depth("slidesinfo",1);
        depth("foilgroup",1);
        depth("foil",2); 
                        
        depth("title",3);
                
        depth("programlisting",5);
        depth("screen",5);
                        
        depth("itemizedlist",5);
        depth("orderedlist",5);
        depth("variablelist",5);
        depth("varlistentry",6);
        depth("term",7);
        depth("listitem",7);
        
        depth("tip",5);
        depth("warning",5);
        depth("note",5);
        depth("caution",5);
        depth("important",5);
        depth("sidebar",5);
        depth("abstract",5);
        depth("footnote",5);
        
        depth("author",5);
        depth("firstname",6);
        depth("surname",6);

        depth("para",8);
        depth("simpara",9);
        depth("figure",3);
        depth("mediaobject",4);
        depth("caption",5);
        depth("imageobject",5);
        depth("imagedata",6);
        depth("ulink",20); 
        depth("xref",20);
        depth("emphasis",20);
        depth("filename",21);
        depth("classname",21);
        depth("packagename",21);
        depth("methodname",21);
        depth("application",21); 
        depth("command",21);
        depth("sgmltag",21);
        
        // With these, '@class Foo' yields a classname element and '@file a.txt' a filename
        // element.
        name("class");
        name("package");
        name("method");
        name("exception");
        name("error");
        name("var");
        name("first");
        name("sur");
        name("other");
        name("file");
        name("product");
    }
    
    /** a variablelist item puts seqence terms : definition **/
    protected static final Pattern VARLIST_ITEM = Pattern.compile("^\\;([^\\:]+)\\:(.*)");
    /** a tag line may have some overriden title **/
    protected static final String ID_TITLE = "\\s*(\\#(\\S*))?\\s*(.*)" ;

   /** general element line  */
    protected static final String ELEMENT_ID_TITLE = "\\!(\\w+)\\s*(\\#(\\S*))?\\s*(.*)" ;
    
    /**
     * Example: '!note #n1 Watch out' matches with element note, id n1 and title 'Watch out'.
     * Without a '#', group 3 is null.
     */
    protected static final Pattern P_ELEMENT_ID_TITLE = Pattern.compile(ELEMENT_ID_TITLE);
    /** figures and other file mms **/
    protected static final String ELEMENT_ID_FILE_TITLE = "\\!(\\w+)(\\#(\\S*))?\\s*(\\S+)\\s+(.*)";
    /**
     * Example: '!figure#f1 img/a.png A cat' gives figure, f1, img/a.png and 'A cat'. The '#' must
     * follow the name with no space, or it is read as the file. Text after the file must be
     * preceded by whitespace, or the line does not match.
     */
    protected static final Pattern P_ELEMENT_ID_FILE_TITLE = Pattern.compile(ELEMENT_ID_FILE_TITLE);
 
    
    /**
     * Accepts and ignores every parameter.
     */
    public void setParameter(String key, Object value) {}
    
	/**
	 * {@inheritDoc}
	 */
    protected String rootElement() throws SAXException  {
    	return "slides";
    }

    /**
     * The order of the tests matters. '!mediaobject' and '!figure' must be tried before the
     * general '!' case so they reach the file-aware parser. Inside a code block, a line starting
     * with a marker is still handled as that marker.
     */
    protected void process(String line) throws SAXException {
        if (line.startsWith("===")) {
            startTitledElement("!foilgroup "+line.substring(3));
        } else if (line.startsWith("---")) {
            startTitledElement("!foil "+line.substring(3));
        } else if (line.startsWith("*")) {
            itemizedlistItem(line);
        } else if (line.startsWith("#")) {
            orderedlistItem(line);
        } else if (line.startsWith("!mediaobject") || line.startsWith("!figure")) {
            startTitledFiledElement(line);
        } else if (line.startsWith("!")) {
            startTitledElement(line);
        } else if (line.startsWith("{{{") || line.startsWith("[[[")) {
            // Example: '{{{ex1' opens a programlisting with id ex1, and '[[[' alone opens a screen
            // with no attributes.
            inProgramlisting = true ;
            AttributesImpl atts = new AttributesImpl();
            if (line.length()>3) atts.addAttribute("","id","id","CDATA",line.substring(3));
            if (line.startsWith("{{{")) { startElement("programlisting",atts); }
            else { startElement("screen",atts); }
        } else if (line.startsWith("}}}") || line.startsWith("]]]")) {
            endElement();
            inProgramlisting = false;
        } else if (line.startsWith(";")) {
            variableListItem(line);      
        } else {
            // Inside a code block, an empty line becomes just a newline character.
            if (line.equals("")&&!inProgramlisting) { emptyLine(); }
            else {
                if (inProgramlisting) { characters(line+"\n"); }
                else { processedTextElement("para",line); }
            }
        }
    }

	/** 
	 * Manage list element inclusion
	 */
	protected void emptyLine() throws SAXException {
	    // Ends the current list, then closes open elements while top ends with para, entry, item
	    // or list. That covers para, simpara, listitem, varlistentry and the list elements, and it
	    // stops at the first other element, such as a foil.
	    inList = null;
	    while (top!=null&&(top.endsWith("para")||top.endsWith("entry")||top.endsWith("item")||top.endsWith("list"))) endElement();
	}
	    
	/**
	 * Definition line or simple term place holders 
	 */
    protected void variableListItem(String line) throws SAXException {
        // Example: ';JVM:virtual machine' gives term 'JVM' and definition 'virtual machine'. The
        // term stops at the first colon. A line with no colon does not match and produces nothing.
        Matcher m = VARLIST_ITEM.matcher(line);
        if (m.matches()) {
            if (!"variablelist".equals(inList)) { startElement((inList="variablelist")); }
            String terms = m.group(1);
            String definition = m.group(2);
            // varlistentry and listitem are left open. Their names end in entry and item, so
            // emptyLine can close them.
            startElement("varlistentry");
            processedTextElement("term",terms);
            startElement("listitem");
            processedTextElement("simpara",definition);
        }
    }
    
    /**
     * listType is 'itemized' or 'ordered'. 'list' is appended to form the element name, and the
     * short form is kept in inList.
     */
    protected void listItem(String listType, String line) throws SAXException {
        if (!listType.equals(inList)) {
            startElement(listType+"list");
            inList = listType;
        }
        startElement("listitem");
        // Only the first marker character is dropped, so '*Milk' gives 'Milk' and '**x' gives
        // '*x'.
        processedTextElement("simpara",line.substring(1));
    }
    
	/**
	 * Itemized list and sublist place holders
	 */
    protected void itemizedlistItem(String line) throws SAXException {
        listItem("itemized",line);
    }

	/**
	 * Ordered list and sublist place holder
	 */
	protected void orderedlistItem(String line) throws SAXException {
	    listItem("ordered",line);
	}
	    
	/**
	 * Single line element, like !foil #id title.
	 */
    protected void startTitledElement(String line) throws SAXException {
        // A line that does not match, such as '!' alone or '!-x', produces no output.
        Matcher m = P_ELEMENT_ID_TITLE.matcher(line);
        if (m.matches()) {
            String element = m.group(1);
            String id = m.group(3);
            String title = m.group(4);
            startTitledElement(element,id,title);
        }
    }
    
    /**
     * A element with file on same line, as !mediaobject#id file title
     */
    protected void startTitledFiledElement(String line) throws SAXException {
        // A line that does not match produces no output; see P_ELEMENT_ID_FILE_TITLE for the
        // required layout.
        Matcher m = P_ELEMENT_ID_FILE_TITLE.matcher(line);
        if (m.matches()) {
            String element = m.group(1);
            String id = m.group(3);
            String file = m.group(4);
            String title = m.group(5);    
            startTitledFiledElement(element,id,title,file);
        }   
    }

    /**
     * Prepare attributes element with id
     */
    protected AttributesImpl getAttributesWithId(String id) {
        // A null or empty id, e.g. from '!note # text', yields EMPTY_ATTRS and so no id attribute.
        if (id==null||id.length()<=0) return EMPTY_ATTRS;
        AttributesImpl atts = new AttributesImpl();
        atts.addAttribute("","id","id","CDATA",id);
        return atts;
    }
    
    /**
	 * Open a titled element.
	 * This method is the good one for all element which a monoline title.
	 */
	protected void startTitledElement(String element, String id, String title) throws SAXException {
		startElement(element,getAttributesWithId(id));
		// foilgroup, foil and slidesinfo get their heading as a title element. Any other element
		// gets it as a simpara through the inline parser. footnote and abstract are closed at
		// once, while other elements stay open.
		if (element.equals("foilgroup")||element.equals("foil")||element.equals("slidesinfo")) 
			{ textElement("title",title); }
		else { processedTextElement("simpara",title); }
		if (element.equals("footnote") || element.equals("abstract")) { endElement(); }
	}
    
    /**
     * Start a element with single line file/image
     * 
     * @param element element name, figure or mediaobject.
     * @param id optional id or null.
     */
    protected void startTitledFiledElement(String element, String id, String title, String file) throws SAXException {
        // Emits figure > title, mediaobject > imageobject > imagedata with fileref. The four
        // endElement calls close imagedata, imageobject, mediaobject and figure, so nothing stays
        // open. Names other than figure and mediaobject emit nothing.
        if (element.equals("figure")) {
            startElement("figure",getAttributesWithId(id)); 
            textElement("title",title); 
            startElement("mediaobject");
            AttributesImpl imageAtts = new AttributesImpl();
            imageAtts.addAttribute("","fileref","fileref","CDATA",file);
            startElement("imageobject");
            startElement("imagedata",imageAtts);
            endElement();     
            endElement();
            endElement();
            endElement();
        } else if (element.equals("mediaobject")) {
            // The id goes on the mediaobject. The title becomes a para inside a caption, placed
            // before the imageobject. The three closing calls end imagedata, imageobject and
            // mediaobject.
            startElement("mediaobject",getAttributesWithId(id));
            AttributesImpl imageAtts = new AttributesImpl();
            imageAtts.addAttribute("","fileref","fileref","CDATA",file);
            startElement("caption");
            // The caption text goes through textElement, not through processedTextElement.
            textElement("para",title);
            endElement();
            startElement("imageobject");
            startElement("imagedata",imageAtts);
            endElement();     
            endElement();
            endElement();
        }
    }
    
	/**
	 * Opens the element, converts the text's inline markup into child events, then closes the
	 * element.
	 */
	protected void processedTextElement(String element, String text, Attributes atts) throws SAXException {
		startElement(element,atts);
		processInline(text);
		endElement();
	}
    
    protected void processedTextElement(String element, String text) throws SAXException {
        processedTextElement(element,text,null);
    }
    
	/** count the leading * and # list markers of a line **/
    protected int listDepth(String line) {
        // Example: '**#a' gives 3, while 'a*' gives 0 because only leading markers count.
        if (!line.startsWith("*")&&!line.startsWith("#")) return 0;
        return 1 + listDepth(line.substring(1));
    }
    

    protected static String getEltname(String n) { 
        // Example: 'class' becomes 'classname'. A name outside NAMES, such as 'emphasis', is
        // returned as is.
        if (isName(n)) return n+"name";
        else return n;
    }

	protected void processInline(String s) throws SAXException {
	    CharReader r = new CharReader(s);
	    // Holds the inline elements opened so far. Each '}' or toggle closes from the top, and
	    // anything still open when the input ends is closed.
	    EStack es = new EStack(this);
	    Element e = null ;
	    boolean emptyElt = false, isInText = true;
	    // depth counts elements chained as '%a%b{'. It is passed to each Element, and it is reset
	    // to 0 after the chain.
	    int depth = 0,textBegin = r.index(), afterName = 0;
	    // If reading runs past the end of the string, the exception is caught and the open
	    // elements are still closed, so every start event gets its end event.
	    try {
		    for (;!r.eof();) {
		    	textBegin = r.index();
		    	char c = r.next();
		    /* New abstract element processing */
		    	if (c=='%'&&(isNamechar(r.at())||r.at()=='%')) {
		    		while (true) {
			    		int afterPercent = r.index(); // pos after 1st%
			    		if (isInText&&afterPercent-1>textBegin) {
			    			text(r.substring(textBegin,afterPercent-1));
			    		}
			    		isInText = false;
			    		c = r.next();
			    		if (c=='%') {
			    			emptyElt  = true;
			    			// '%%' introduces an empty element: its name is read up to the first
			    			// non-name character, and no content follows.
			    			for (c=r.next();!r.eof()&&isNamechar(c);c=r.next());
			    			// When the name runs to the end of the input, its last character has
			    			// already been read, so the end is shifted by one to keep that
			    			// character in the substring.
			    			afterName = r.eof() ? r.index()+1 : r.index() ;
			    			e = new Element(this,r.substring(afterPercent+1,afterName-1),depth);
			    			e.emptyTag();
			    			r.pushback();
			    			closeNesting(es,e.depth());
			    			if (markup(r.at())) { if (r.at()=='{') isInText = true; }
			    			else isInText = true;
				    		if (isInText) textBegin = r.index();
				    		break;
				    	} else if (isNamechar(c)) {
				    		// The name is read up to the first non-name character, and the element
				    		// is pushed before its attributes are read.
				    		for (c=r.next();!r.eof()&&isNamechar(c);c=r.next());
				    		afterName = r.eof() ? r.index()+1 : r.index() ;
				    		e = new Element(this,r.substring(afterPercent,afterName-1),depth);
				    		es.push(e);
				    		depth++;
				    		// After spaces, '{' or '%' starts the tag at once without attributes.
				    		// Otherwise pairs such as url="x" are read until '{' or '%' appears.
				    		if ((c = r.nextNonspace(c))=='{'||c=='%') {
				    			e.startTag();
				    		} else {
				    			// read attribute names and quoted values
				    			for (;!r.eof()&&c!='{'&&c!='%';c=r.nextNonspace(r.next())) {
				    				// The attribute name runs up to '=' or whitespace. The value
				    				// is taken between the next quote character and the same quote
				    				// again.
				    				int anBegin = r.index() - 1 ;
				    				for (;!r.eof()&&c!='='&&!isWhitespace(c);c = r.next());
				    				e.newAttrName(r.substring(anBegin,r.index()-1));
				    				for (;!r.eof()&&!isQuote(c); c = r.next());
				    				r.pushback();
				    				char quote = r.next();
				    				for (c=' ', anBegin = r.index();!r.eof()&&c!=quote;c = r.next());
				    				e.newAttrValue(r.substring(anBegin,r.index()-1));
				    			}
				    			e.startTag();
				    		}
				    	} else { isInText = true; }
				    	// A '%' right after a start tag continues the chain with a nested element,
				    	// e.g. '%a%b{x}'. Any other character ends the chain.
				    	if (c!='%'||r.eof()) break;
				    }
				    depth = 0;
		    /* Open a block that will eventually receive internal elements */
			    } else if (c=='{') {
				    // A bare '{' opens an unnamed group whose end is the next '}'.
				    e = new Brackets(this);
				    es.push(e); 
				    e.startTag();
		    	} else if (c=='}') { 
			    // A '}' closes the innermost open group, and text reading resumes after it.
			    closeNesting(es); isInText = true;
		    /* Manage different emphasis */
			    } else if (c=='*') {
				    // '**' closes the top element if it is bold emphasis; otherwise it opens a new
				    // one. A single '*' stays text.
				    if (r.at()=='*') {
				    	if (es.isEmpty()||!isEmphasisBold(es.top())) {
				    		e = new Element(this,"emphasis");
				    		e.newAttrName("role");
				    		e.newAttrValue("bold");
				    		es.push(e);
				    		e.startTag();
				    	} else { es.pop().endTag(); }
				    	c = r.next(); //skip second *
				    } else { text("*"); }
			    } else if (c=='_') {
				    if (r.at()=='_') {
				    	// '__' closes the top element only if it is non-bold emphasis; otherwise
				    	// it opens a new one.
				    	if (es.isEmpty()||!isEmphasis(es.top())) { 
				    		e = new Element(this,"emphasis");
				    		es.push(e);
				    		e.startTag();
				    	} else { es.pop().endTag(); }
				    	c = r.next(); //skip second _
				    } else { text("_"); }
			    } else if (c=='[') {
				    // '[[' yields a literal '['.
				    if (r.at()=='[') { text("["); c = r.next(); }
				    else {
					    c = r.next();
					    boolean xref = false ;
					    String text = "" ;
					    int textStart = r.index();
					    // Link text runs up to '|' or ']'; with '|', the target runs on to ']'.
					    for (;!r.eof()&&c!='|'&&c!=']';c = r.next());
					    int textEnd = r.index();
					    text = r.substring(textStart-1,textEnd-1);
					    if (c=='|') {
					    	for (;!r.eof()&&c!=']';c = r.next());
					    	int urlEnd = r.index();
					    	String url = r.substring(textEnd,urlEnd-1);
					    	// A target starting with '>>>' is an internal reference:
					    	// '[Intro|>>>sec1]' gives an xref with linkend sec1 and endterm Intro.
					    	xref = url.startsWith(">>>");
					    	if (xref) {
					    		e = new Element(this,"xref");
					    		e.newAttrName("linkend");
					    		e.newAttrValue(url.substring(3));
					    		e.newAttrName("endterm");
					    		e.newAttrValue(text);
					    	} else {
							    e = new Element(this,"ulink");
							    e.newAttrName("url");
							    e.newAttrValue(url);
					    	}
				    		es.push(e);
				    	} else {
					    	xref = text.startsWith(">>>");
					    	if (xref) {
					    		e = new Element(this,"xref");
					    		e.newAttrName("linkend");
					    		e.newAttrValue(text.substring(3));
					    	} else {
							    e = new Element(this,"ulink");
							    e.newAttrName("url");
							    e.newAttrValue(text);
					    	}
					    	es.push(e);
					    }
					    e.startTag();
					    // An xref gets no text content, while a ulink contains the link text.
					    if (!xref) text(text);
					    es.pop().endTag();
				    }
			    } else if (c=='@') {
				    // '@' starts an element only at the start or after whitespace, and before a name
				    // character, so "a@b" stays text.
				    if ((r.index()<2||isWhitespace(r.at(r.index()-2)))&&isNamechar(r.at())) {
				    	// The element kind runs to the next whitespace. The following word, after
				    	// skipping spaces, becomes the content. Example: '@method run' gives a
				    	// methodname containing run.
				    	c = r.next(); // first char of name 
				    	int eltnameStart = r.index();
				    	for (;!r.eof()&&!isWhitespace(c);c = r.next());
				    	int eltnameEnd = r.index();
				    	String eltname = r.substring(eltnameStart-1,eltnameEnd-1);
				    	for (;!r.eof()&&isWhitespace(c); c = r.next()); //position to begin trimmed name
				    	int nameStart = r.index() - 1 ;
				    	for (;!r.eof()&&!isWhitespace(c);c = r.next()); //move to end of trimmed name
				    	int nameEnd = r.eof() ? r.index()+1 : r.index() ;
				    	// Single quotes in the name become spaces.
				    	String name = r.substring(nameStart,nameEnd-1).replace('\'',' '); // now trim is done
				    	e = new Element(this,getEltname(eltname));
				    	es.push(e);
				    	e.startTag();
				    	text(name);
				    	es.pop().endTag();
				    } else { text("@"+(c=r.next())); };
			    } else {
				    // Example: '%{' is emitted as the text '%{' and does not open a group.
				    if (c=='%'&&!r.eof()) c = r.next(); //escaped %
				    // The run takes the character it started on, then all up to the next markup.
				    while (!r.eof()&&notMarkup(r.at())) r.next();
				    text(r.substring(textBegin,r.index()));
			    }
		    }
		    while (!es.isEmpty()) es.pop().endTag();
	   } catch (java.lang.StringIndexOutOfBoundsException pastEnd) { while (!es.isEmpty()) es.pop().endTag(); }
	}
	
	/**
	 * Used so '**' closes only a bold emphasis on top of the stack.
	 */
	protected static boolean isEmphasisBold(Element e) {
	    if (e.getName().equals("emphasis")&&"bold".equals(e.getAttributes().getValue("role")))
	        return true;
	    return false;
	}
	
	/**
	 * Distinguishes plain emphasis from bold, so '__' never closes a bold span.
	 */
	protected static boolean isEmphasis(Element e) {
	    if (e.getName().equals("emphasis")&&!"bold".equals(e.getAttributes().getValue("role")))
	        return true;
	    return false;
	}
	
	/**
	 * Adds '|' and '@' to the markup characters the superclass accepts.
	 */
	protected boolean markup(char c) {
		if ((c!='|')&&(c!='@')&&!(super.markup(c))) return false;
	    return true;
	}
}
