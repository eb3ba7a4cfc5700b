/*
 * Turns one table row of the 730 listing into a string map keyed by each cell's headers attribute.
 * Get730 reads this map and passes the row back to the connector to fetch its file. The ricevuta
 * cell contributes the link target as url and a numeric statoric derived from its status icon;
 * every other headed cell stores its trimmed text.
 */
package Pre730;

import java.util.List;
import java.util.TreeMap;

import net.htmlparser.jericho.Element;

/**
 * Trasforma una riga <tr> dell'elenco 730 in una mappa header -> valore;
 * la colonna "ricevuta" fornisce url e stato della ricevuta (statoric).
 */

public class Precomp730 {

    private TreeMap<String, String> p730 = new TreeMap<String, String>();

    public Precomp730(Element e) {

        List<Element> tds = e.getAllElements("td");
        // getAllElements also returns nested cells, and a later cell with the same header
        // overwrites the earlier value.
        for (Element td : tds) {
            if (td.getAttributeValue("headers") != null) {
                if (td.getAttributeValue("headers").equalsIgnoreCase("ricevuta")) {
                    Element a = td.getFirstElement("a");
                    if (a != null && a.getAttributeValue("href") != null) {
                        p730.put("url", a.getAttributeValue("href"));
                    }
                    Element img = td.getFirstElement("img");
                     
                    // Icon to status: ready.gif gives 0, downlded.gif 1, notready.gif 2, and any
                    // other image or no image -1. Get730 keeps only rows with 0 or 1.
                    if (img == null) {
                        p730.put("statoric", "-1");
                    } else {
                        String imgs = img.getAttributeValue("src");
                        if (imgs == null) {
                            p730.put("statoric", "-1");
                        } else if (imgs.equalsIgnoreCase("/img/ready.gif")) {
                            p730.put("statoric", "0");
                        } else if (imgs.equalsIgnoreCase("/img/downlded.gif")) {
                            p730.put("statoric", "1");
                        } else if (imgs.equalsIgnoreCase("/img/notready.gif")) {
                            p730.put("statoric", "2");
                        } else {
                            p730.put("statoric", "-1");
                        }
                    }
                } else {
                    p730.put(td.getAttributeValue("headers"), td.getTextExtractor().toString().trim());
                }
            }
        }

    }

    /**
     * Returns the live map, so changes made through it are seen by get.
     */
    public TreeMap<String, String> getP730() {
        return p730;
    }

    public String get(String attr) {
        return p730.get(attr);
    }

    public void set(String att, String value) {
        p730.put(att, value);
    }

}
