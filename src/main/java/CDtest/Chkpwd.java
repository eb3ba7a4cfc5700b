/*
 * Checks a user's credentials by logging in and out one or more times, then reports success.
 * RigaComando reads the command line and supplies the progress display and the result destination.
 * Each pass builds a fresh Connettore and authenticates; on a fatal result the process exits with
 * -1, otherwise it logs out and shuts the connection down.
 */
package CDtest;

import uty.Connettore;
import uty.Gerrori;
import uty.IVideo;
import uty.RigaComando;

public class Chkpwd {
    
    private static Gerrori err;
    private static Class classe = new Chkpwd().getClass();
    private static IVideo vi;
        
    public static void main(String[] args) {
        
        RigaComando rc = new RigaComando(args, false, classe, "Utilizzo : " + classe.getCanonicalName() + " USER PASSWORD DIR <DELEGANTE=XXX> <HTML> <DEBUG> <PROXY=PROXYIP:PROXYPORT>");
        
        // Number of login passes. Only the first ITER= argument counts, and a missing or
        // non-numeric value such as "ITER=" or "ITER=x" keeps 1.
        int iter = 1;
        
        for (String param : args) {
            if (param.startsWith("ITER=")) {
                try {
                    iter = Integer.parseInt(param.split("=", -1)[1]);
                } catch (NumberFormatException e) {
                    // valore non numerico, resta il default
                }
                break;
            }
        }
        
        vi = rc.video;
        vi.setVisible(true);
        
        // With ITER=0 or a negative value no pass runs, yet the success result is still written.
        while (iter > 0) {
            System.err.println("******* Iterazione      : " + iter);
            Connettore co = new Connettore(classe, rc, vi);
            vi.settalabel("Autenticazione");
            vi.avanza(50);
            co.autentica();
            if (co.fatal) {
                System.exit(-1);
            } else {
                co.logoutcf();
                vi.avanza(25);
                co.spegni();                
            }
            System.err.println("******* Fine Iterazione : " + iter);
            --iter; 
        }
        vi.avanza(25);
        err = new Gerrori();
        err.seterrore("00|Operazione Completata");
        err.scrivierrore(rc.esito);
        System.exit(0);
        
    }   
    
}
