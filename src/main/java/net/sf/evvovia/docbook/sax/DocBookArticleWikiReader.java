/*
 * Reads wiki-lite text as a DocBook article by reusing the slides reader's line and inline
 * handling. Only three things change: which elements the heading markers open, the depths those
 * elements get, and which elements take a plain title. A '===' line opens a sect1 and a '---' line
 * opens a sect2. Every other line kind (lists, code blocks, '!' elements, paragraphs) is processed
 * exactly as in the parent class.
 */
package net.sf.evvovia.docbook.sax;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class DocBookArticleWikiReader extends DocBookSlidesWikiReader {

    static {
        // These entries go into the static table shared with the slides reader and its other
        // subclasses. A name set by several subclasses, such as sect1, keeps the depth of
        // whichever class was initialized last.
        depth("article", 0);
        depth("articleinfo", 1);
        depth("sect1", 1);
        depth("sect2", 2); 
    }

    /**
     * Returns true when elt1 has a smaller depth number than elt2. For example, sect1 (1) against
     * title (3) gives true and sect2 against sect1 gives false. Null or unknown names go to the
     * superclass.
     */
    protected boolean isDeeperThan(String elt1, String elt2) {
        if ((elt1==null)||(elt2==null)) return super.isDeeperThan(elt1,elt2);
        // With a sect1 on top, a sect2 is not ranked above a title, although the table's depths 2
        // and 3 alone would give true.
        if (top.equals("sect1")&&elt1.equals("sect2")&&elt2.equals("title")) return false; //Titre le plus superficiel
        // Both names have depth 3 in the table, which would give false, so a figure is forced to
        // rank above a title here.
        if (elt1.equals("figure")&&elt2.equals("title")) return true; //Titre le plus superficiel
        int depth1 = getDepth(elt1);
        int depth2 = getDepth(elt2);
        if ((depth1==-1)||(depth2==-1)) return super.isDeeperThan(elt1,elt2);
        if (depth1<depth2) return true;
        return false;
    }

    protected void process(String line) throws SAXException {
    	//    ===title -> sect1 title
    	//    ---title -> sect2 title
    	if (line.startsWith("===")) {
            // Example: '===#intro Introduction' becomes '!sect1 #intro Introduction', which gives
            // a sect1 with id intro and title Introduction.
            startTitledElement("!sect1 "+line.substring(3));
        } else if (line.startsWith("---")) {
            startTitledElement("!sect2 "+line.substring(3));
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

    /**
     * Sections and articleinfo get their heading as a title element. Any other element gets it as
     * a simpara run through inline markup. Footnote and abstract are closed at once, so their
     * content is only that line; other elements stay open.
     */
    protected void startTitledElement(String element, String id, String title) throws SAXException {
		startElement(element,getAttributesWithId(id));
		if (element.equals("sect1")||element.equals("sect2")||element.equals("articleinfo")) 
			{ textElement("title",title); }
		else { processedTextElement("simpara",title); }
		if (element.equals("footnote") || element.equals("abstract")) { endElement(); }
	}
    
	protected String rootElement() throws SAXException  {
    	return "article";
    }
}
