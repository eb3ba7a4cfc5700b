/*
 * Turns one table row of the 730/4 listing into a string map keyed by each cell's headers
 * attribute. Get7304 uses it to pick rows, and the connector uses it to fetch their files. The
 * elenco cell supplies the link target as url and a numeric statoric from its status icon. Other
 * headed cells store their trimmed text, and a later cell with the same header replaces an earlier
 * one.
 */
package R7304;

import java.util.List;
import java.util.TreeMap;

import net.htmlparser.jericho.Element;

/**
 * Trasforma una riga <tr> dell'elenco 730/4 in una mappa header -> valore;
 * la colonna "elenco" fornisce url e stato del file (statoric).
 */

public class Comunicazione7304 {

    private TreeMap<String, String> r7304 = new TreeMap<String, String>();

    public Comunicazione7304(Element e) {

        List<Element> tds = e.getAllElements("td");
        for (Element td : tds) {
            if (td.getAttributeValue("headers") != null) {
                if (td.getAttributeValue("headers").equalsIgnoreCase("elenco")) {
                    Element a = td.getFirstElement("a");
                    if (a != null && a.getAttributeValue("href") != null) {
                        r7304.put("url", a.getAttributeValue("href"));
                    }
                    Element img = td.getFirstElement("img");     
                    // Icon to status: ready.gif gives 0, downlded.gif 1, notready.gif 2, and
                    // anything else -1. Only the elenco header is matched case-insensitively;
                    // other header names become case-sensitive map keys.
                    if (img == null) {
                        r7304.put("statoric", "-1");
                    } else {
                        String imgs = img.getAttributeValue("src");
                        if (imgs == null) {
                            r7304.put("statoric", "-1");
                        } else if (imgs.equalsIgnoreCase("/img/ready.gif")) {
                            r7304.put("statoric", "0");
                        } else if (imgs.equalsIgnoreCase("/img/downlded.gif")) {
                            r7304.put("statoric", "1");
                        } else if (imgs.equalsIgnoreCase("/img/notready.gif")) {
                            r7304.put("statoric", "2");
                        } else {
                            r7304.put("statoric", "-1");
                        }
                    }
                } else {
                    r7304.put(td.getAttributeValue("headers"), td.getTextExtractor().toString().trim());
                }
            }
        }
    }

    public TreeMap<String, String> getR7304() {
        return r7304;
    }

    public String get(String attr) {
        return r7304.get(attr);
    }

    /**
     * Lets callers attach extra fields to the row alongside the parsed columns.
     */
    public void set(String att, String value) {
        r7304.put(att, value);
    }

}
