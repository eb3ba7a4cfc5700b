/*
 * Downloads the prepared 730 returns listed for the logged-in account and writes a fixed-width
 * summary of them. After authentication Connettore fetches the list as Precomp730 rows, and rows
 * whose statoric is 0 or 1 are kept. A kept row's file is fetched when it is ready (0) or when ALL
 * is given, and each kept row becomes one 475-character line passed to scriviuscitacassetto. A
 * fatal connector state, an empty list or no kept rows ends the run with -1; otherwise the success
 * result is written and the process exits 0.
 */
package Pre730;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import uty.Connettore;
import uty.Gerrori;
import uty.IVideo;
import uty.RigaComando;
import uty.TsException;

public class Get730 {

    private static Gerrori err;
    private static Class classe = new Get730().getClass();
    private static IVideo vi;

    /**
     * Used by formatString to render Date values as six characters, e.g. 15 March 2019 becomes
     * "190315".
     */
    private static SimpleDateFormat dateformat = new SimpleDateFormat("yyMMdd");

    public static void main(String[] args) {
        RigaComando rc = new RigaComando(args, false, classe, "Utilizzo : " + classe.getCanonicalName() + " USERNAME PASSWORD DIRETTORIO <DEBUG> <\"PROXY=PROXYHOST:PROXYPORT\">");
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
            vi.settalabel("Recupero elenco 730");
            List<Precomp730> p730 = co.recupera730();
            if (co.fatal) {
                System.exit(-1);
            }
            List<String> acbl = new ArrayList<String>();
            if (p730.isEmpty()) {
                err = new Gerrori(new TsException(TsException.eErrori.NOTODO), classe);
                err.scrivierrore(rc.esito);
                System.exit(-1);
            }
            // ALL also re-downloads files already marked as downloaded (statoric 1), not only the
            // ready ones.
            boolean all = Arrays.asList(args).contains("ALL");
            vi.settalabel("Recupero file 730");
            for (Precomp730 p7 : p730) {
                // File pronto o gia' scaricato
                if (p7.get("statoric") != null && !p7.get("statoric").equals("-1") && !p7.get("statoric").equals("2")) {
                    // Controllo se rileggere il file o no
                    if (all || p7.get("statoric").equals("0")) {
                        // leggere il file
                        co.recuperafile730(p7);
                    }
                    // datafornitura is read as dd/MM/yy. If it is missing or unparsable the
                    // exception is swallowed and df stays null, which gives six blanks.
                    String df = null;
                    try {
                        df = formatString(new SimpleDateFormat("dd/MM/yy").parse(p7.get("datafornitura").trim()), 6);
                    } catch (Throwable t) {
                        // non fa niente
                    }
                    // Widths 30+50+6+5+128+256 give a 475-character record. Rows with statoric 1
                    // are listed outside ALL mode too, even though no file is fetched for them in
                    // this run.
                    acbl.add(formatString(p7.get("protocollo"), 30) + formatString(p7.get("nomefile"), 50) + formatString(df, 6) + formatString(p7.get("documenti"), 5) + formatString(p7.get("file"), 128) + formatString(p7.get("error"), 256));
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
     * Pads a value to exactly len characters. Strings are trimmed, cut to len and left-justified,
     * Integers are zero-padded, and Dates become yyMMdd, left-justified. Null counts as an empty
     * string, so formatString(null, 3) gives three spaces and formatString(" abc ", 5) gives "abc
     * ".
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
