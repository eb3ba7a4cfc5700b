/*
 * Downloads the 730/4 files for a given tax year and writes a fixed-width summary of them. The
 * ANNO argument is validated and turned into a service code such as R7318 or M7318, chosen by
 * rc.tssspa. That code is printed and, after authentication, used to request the list of
 * Comunicazione7304 rows. Rows with statoric 0, or with 1 when ALL is given, have their file
 * fetched and each becomes one 485-character line for scriviuscitacassetto. A bad year, a fatal
 * connector state or nothing to report ends the run with -1; otherwise the success result is
 * written and the process exits 0.
 */
package R7304;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.htmlparser.jericho.Element;

import uty.Connettore;
import uty.Gerrori;
import uty.IVideo;
import uty.RigaComando;
import uty.TsException;

/**
 *
 * Gestione del rec730/4
 */
public class Get7304 {

    private static Gerrori err;
    private static Class classe = new Get7304().getClass();
    private static IVideo vi;

    private static SimpleDateFormat dateformat = new SimpleDateFormat("yyMMdd");
    /**
     * Tax year as two digits after subtracting 2000, set in main before the connection starts.
     */
    private static int anno;

    public static void main(String[] args) {
        RigaComando rc = new RigaComando(args, false, classe, "Utilizzo : " + classe.getCanonicalName() + " USERNAME PASSWORD DIRETTORIO PINCODE=xxxxx ANNO=Numeric <DELEGANTE=xxxxx> <DEBUG> <\"PROXY=PROXYHOST:PROXYPORT\">");
        try {
            // controllo il richiesto anno di imposta e se valido lo esco come 2 cifre
            anno = Integer.parseInt(rc.avvanno);
            // il 17 dovrebbe essere l'anno min
            anno -= 2000;
            if (anno < 17) {
                throw new NumberFormatException("Anno inferiore a 2017");
            }
        } catch (NumberFormatException nfe) {
                err = new Gerrori(new TsException(TsException.eErrori.ANNO7304_NONVALIDO), classe);
                err.scrivierrore(rc.esito);
                System.exit(-1);
        }
        // The code is R or M, then 73, then the year zero-padded to two digits, e.g. anno 18 with
        // tssspa true gives R7318.
        System.out.println(String.format("%s73%02d", rc.tssspa ? "R" : "M", anno));
        vi = rc.video;
        vi.setVisible(true);
        Connettore co = new Connettore(classe, rc, vi);
        vi.settalabel("Autenticazione");
        vi.avanza(25);
        co.autentica();
        if (co.fatal) {
            System.exit(-1);
        } else {
            vi.settalabel("Controllo Deleganti");
            vi.avanza(50);
            vi.settalabel("Recupero elenco 730/4");
            List<Comunicazione7304> r7304 = co.recupera7304(String.format("%s73%02d", rc.tssspa ? "R" : "M", anno));
            if (co.fatal) {
                System.exit(-1);
            }
            List<String> acbl = new ArrayList<String>();
            if (r7304.isEmpty()) {
                // When the list is empty, the service's own message in a strong element starting
                // with that text, if one is present, is set as the error's motive.
                TsException te = new TsException(TsException.eErrori.NOTODO);
                List<Element> li = co.s.getAllElements("strong");
                for (Element e : li) {
                    if (
                        e.getTextExtractor().toString().trim().toLowerCase().startsWith("non risultano dati disponibili per l")
                    ) {
                        te.setSmotivo(e.getTextExtractor().toString().trim());
                        break;
                    }
                }
                err = new Gerrori(te, classe);
                err.scrivierrore(rc.esito);
                System.exit(-1);
            }
            boolean all = Arrays.asList(args).contains("ALL");
            vi.settalabel("Recupero file 730/4");
            for (Comunicazione7304 p7 : r7304) {
                // File pronto o gia' scaricato, da rileggere solo se pronto o in modo ALL
                if (p7.get("statoric") != null && !p7.get("statoric").equals("-1") && !p7.get("statoric").equals("2")
                        && (all || p7.get("statoric").equals("0"))) {
                    // leggere il file
                    co.recuperafile7304(p7);
                    String df = null;
                    try {
                        // datafornitura is read as dd/MM/yy, e.g. 15/03/19 becomes 190315. A
                        // missing or unparsable date leaves df null, which gives six blanks.
                        df = formatString(new SimpleDateFormat("dd/MM/yy").parse(p7.get("datafornitura").trim()), 6);
                    } catch (Throwable t) {
                        // non fa niente
                    }
                    // Widths 30+50+6+5+5+5+128+256 make each record 485 characters.
                    acbl.add(formatString(p7.get("protocollo"), 30) + formatString(p7.get("nomefile"), 50) + formatString(df, 6) + formatString(p7.get("documenti"), 5) + formatString(p7.get("documentiOk"), 5) + formatString(p7.get("documentiKo"), 5) +  formatString(p7.get("file"), 128) + formatString(p7.get("error"), 256));
                }
            }
            if (acbl.isEmpty()) {
                err = new Gerrori(new TsException(TsException.eErrori.NOTODO), classe);
                err.scrivierrore(rc.esito);
                System.exit(-1);
            }
            co.scriviuscitacassetto(acbl);
            if (co.fatal) {
                System.exit(-1);
            }
            vi.avanza(100);
            co.spegni();        
        }
        // esco con OK
        err = new Gerrori();
        err.seterrore("00|Operazione Completata");
        err.scrivierrore(rc.esito);
        System.exit(0);
    }

    /**
     * Same padding rules as Get730.formatString: strings are trimmed, cut to len and
     * left-justified, Integers are zero-padded, Dates become yyMMdd, and null becomes len spaces.
     */
    public static String formatString(final Object in, final int len) {
        Object out = in;
        String format = "s";
        if (out == null) {
            out = "";
        }
        if (out instanceof String) {
            out = ((String) out).trim();
            if (((String) out).length() > len) {
                out = ((String) out).substring(0, len);
            }
            format = "%-" + len + "s";
            
        } else if (out instanceof Integer) {
            format = "%0" + len + "d";
        } else if (out instanceof Date) {
            out = dateformat.format((Date) out);
            format = "%-" + len + "s";
        }
        return String.format(format, out);
    }

}
