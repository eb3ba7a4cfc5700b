package uty;

import java.util.ArrayList;
import java.util.List;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Segment;

/**
 * Searches on jericho segments (a Source or an Element) by tag and attribute value.
 */
public class ElementUty {

    /**
     * Every element named tag whose attribute equals value; with value null, every one that has
     * the attribute.
     */
    public static List<Element> getallelements(Segment seg, String tag, String attributo, String valore) {
        List<Element> ritorno = new ArrayList<Element>();
        // Nested elements with the tag are included, in document order.
        for (Element e : seg.getAllElements(tag)) {
            String av = e.getAttributeValue(attributo);
            // The match is exact and case-sensitive. An attribute present with an empty value
            // matches only an empty valore.
            if (av != null && (valore == null || av.equals(valore)))
                ritorno.add(e);
        }
        return ritorno;
    }

    public static Element getelement(Segment seg, String tag, String attributo, String valore) {
        List<Element> ritorno = getallelements(seg, tag, attributo, valore);
        // Gives the first match in document order, or null when there is none.
        return ritorno.isEmpty() ? null : ritorno.get(0);
    }

    public static boolean containelement(Segment seg, String tag, String attributo, String valore) {
        return getelement(seg, tag, attributo, valore) != null;
    }
}
