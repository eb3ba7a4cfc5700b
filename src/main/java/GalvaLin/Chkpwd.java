/*
 * Checks that the command-line credentials can log in. It parses the arguments, authenticates
 * through a Connettore, logs out of the catasto session and shuts the connection down, then writes
 * the line "00|Operazione Completata" to the file named by the esito field.
 */
package GalvaLin;

import uty.Connettore;
import uty.Gerrori;
import uty.IVideo;
import uty.RigaComando;

public class Chkpwd {
    private static Gerrori err;
    private static Class classe = new Chkpwd().getClass();
    private static IVideo vi ;

    public static void main(String[] args) {
        RigaComando rc = new RigaComando(args,false,classe,"Utilizzo : " + classe.getCanonicalName() + " USER PASSWORD DIR PINCODE=XXXXXXXX <DELEGANTE=XXX> <HTML> <DEBUG> <PROXY=PROXYIP:PROXYPORT>") ;
        vi = rc.video ;
        vi.setVisible(true);
        Connettore co = new Connettore(classe, rc, vi) ; 
        // inizializzazione oggetto connessione
        vi.settalabel("Autenticazione") ;
        vi.avanza(50);
        co.autentica() ;
        // After a fatal authentication the process ends with -1 before logout, so no success line
        // is written.
        if(co.fatal) System.exit(-1) ;
        vi.avanza(25);
        co.logoutcatasto();
        co.spegni();
        vi.avanza(25);
        // Stato uscita
        err = new Gerrori() ;
        err.seterrore("00|Operazione Completata");
        err.scrivierrore(rc.esito);
        System.exit(0);
    }
}
