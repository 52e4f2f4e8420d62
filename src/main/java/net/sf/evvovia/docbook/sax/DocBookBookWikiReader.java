/*
 * Reads wiki-lite text as a DocBook book, reusing the slides reader's line and inline handling. A
 * '===' line opens a chapter and a '---' line opens a sect1. The depth table is extended with book
 * levels, and chapter, sect1 and bookinfo take a plain title. Lists, code blocks and '!' element
 * lines are processed as in the parent class.
 */
package net.sf.evvovia.docbook.sax;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Read wiki-lite 
 */

public class DocBookBookWikiReader extends DocBookSlidesWikiReader {

    static {
    	// The table is static and shared, so sect1 depth 2 here and depth 1 in the article reader
    	// overwrite each other, and the class initialized last wins.
    	depth("book",0); 
    	depth("bookinfo",1);
    	depth("chapter",1);
    	depth("sect1",2);
    }

    /**
     * True when elt1 has a smaller depth number than elt2, e.g. chapter (1) against sect1 (2).
     * Null or unknown names go to the superclass.
     */
    protected boolean isDeeperThan(String elt1, String elt2) {
    	if ((elt1==null)||(elt2==null)) return super.isDeeperThan(elt1,elt2);
    	// With a chapter on top, a sect1 is not ranked above a title, although depths 2 and 3
    	// would say it is.
    	if (top.equals("chapter")&&elt1.equals("sect1")&&elt2.equals("title")) return false; //Titre le plus superficiel
    	// Figure and title share depth 3, so this rule is the only way a figure ranks above a
    	// title.
    	if (elt1.equals("figure")&&elt2.equals("title")) return true; //Titre le plus superficiel
    	int depth1 = getDepth(elt1);
    	int depth2 = getDepth(elt2);
    	if ((depth1==-1)||(depth2==-1)) return super.isDeeperThan(elt1,elt2);
    	if (depth1<depth2) return true;
    	return false;
    }

    protected void process(String line) throws SAXException {
    	
    	if (line.startsWith("===")) {
    		// Example: '===#ch1 Basics' becomes '!chapter #ch1 Basics', which gives a chapter with
    		// id ch1 and title Basics.
    		startTitledElement("!chapter "+line.substring(3));
    	} else if (line.startsWith("---")) {
    		startTitledElement("!sect1 "+line.substring(3));
    	} else if (line.startsWith("*")) {
    		itemizedlistItem(line);
    	} else if (line.startsWith("#")) {
    		orderedlistItem(line);
    	} else if (line.startsWith("!mediaobject") || line.startsWith("!figure")) {
    		startTitledFiledElement(line);
    	} else if (line.startsWith("!")) {
    		startTitledElement(line);
    	} else if (line.startsWith("{{{") || line.startsWith("[[[")) {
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
    		if (line.equals("")&&!inProgramlisting) { emptyLine(); }
    		else {
    			if (inProgramlisting) { characters(line+"\n"); }
    			else { processedTextElement("para",line); }
    		}
    	}
    }

    protected void startTitledElement(String element, String id, String title) throws SAXException {
    	// Prints a trace line to standard output on every call, in addition to emitting the SAX
    	// events.
    	System.out.println("startTitledElement "+element+" id="+id+" title="+title);
    	startElement(element,getAttributesWithId(id));
    	// Chapter, sect1 and bookinfo take a title element. Other elements get a simpara with
    	// inline markup, and footnote and abstract close right after it.
    	if (element.equals("chapter")||element.equals("sect1")||element.equals("bookinfo")) 
    		{ textElement("title",title); }
    	else { processedTextElement("simpara",title); }
    	if (element.equals("footnote") || element.equals("abstract")) { endElement(); }
    }

	protected String rootElement() throws SAXException {
		return "book";
	}
}
