/*
 * Command-line credential check: it builds a Connettore from the parsed arguments, authenticates,
 * then calls logoutcatasto and spegni before writing the success status to rc.esito.
 */
package TsAt08;

import uty.Connettore;
import uty.Gerrori;
import uty.IVideo;
import uty.RigaComando;

public class Chkpwd {
    private static Gerrori err;
    private static Class classe=new Chkpwd().getClass();
    private static IVideo vi;

    public static void main(String[] args)  {
        RigaComando rc=new RigaComando(args,false,classe,
            "Utilizzo : "+classe.getCanonicalName()+
            " USER PASSWORD DIR <DELEGANTE=XXXXXX> <HTML> <DEBUG> <PROXY=PROXYIP:PROXYPORT>");
        vi=rc.video;vi.setVisible(true);
        Connettore co=new Connettore(classe,rc,vi);
        vi.settalabel("Autenticazione");vi.avanza(50);
        // A fatal flag after authentication ends the run with exit code -1 before any logout or
        // status write; the bar then moves 25 and 25 to reach 100.
        co.autentica(); if(co.fatal)
            System.exit(-1);
        vi.avanza(25);
        co.logoutcatasto();
        co.spegni();


        vi.avanza(25);
        err=new Gerrori();
        err.seterrore("00|Operazione Completata");
  	    err.scrivierrore(rc.esito);
        System.exit(0);
    }
}
