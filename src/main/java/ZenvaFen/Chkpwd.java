/*
 * Command-line credential check: authenticate through a Connettore built from the arguments, exit
 * -1 if that leaves it fatal, then call logoutcf and spegni and write the 00 success status to
 * rc.esito.
 */
package ZenvaFen;

import uty.Connettore;
import uty.Gerrori;
import uty.IVideo;
import uty.RigaComando;

public class Chkpwd {
    private static Gerrori err;
    private static Class classe=new Chkpwd().getClass();
    private static IVideo vi;
    
    public static void main(String[] args) {

        RigaComando rc=new RigaComando(args,false,classe,
            "Utilizzo : "+classe.getCanonicalName()+
            " USER PASSWORD DIR <DELEGANTE=XXX> <HTML> <DEBUG> <PROXY=PROXYIP:PROXYPORT>");
        vi=rc.video;vi.setVisible(true);
        Connettore co=new Connettore(classe,rc,vi);
        vi.settalabel("Autenticazione");vi.avanza(50);
        co.autentica(); 	if(co.fatal)	
            System.exit(-1);
        // The progress bar totals 100: 50 before login, then 25 after logout and 25 after
        // shutdown.
        co.logoutcf();
        vi.avanza(25);	co.spegni();
        vi.avanza(25);
        err=new Gerrori();
        err.seterrore("00|Operazione Completata");
        err.scrivierrore(rc.esito);
        System.exit(0);
    }

}
