/*
 * Retrieves the delegating accounts for a user: it authenticates through Connettore, calls
 * ScaricaDeleganti, shuts the connector down and writes the 00 success status; a fatal state after
 * either connector step ends the run with exit code -1.
 */
package ZenvaFen;

import uty.Connettore;
import uty.Gerrori;
import uty.IVideo;
import uty.RigaComando;

public class RecuperaDeleganti {
    private static Gerrori err;
    private static Class classe=new RecuperaDeleganti().getClass();
    private static IVideo vi;
    public static void main(String[] args)  {

        RigaComando rc=new RigaComando(args,false,classe,
            "Utilizzo : "+classe.getCanonicalName()+
            " USERNAME"+
            " PASSWORD"+
            " DIRETTORIO"+
            " <DEBUG>"+
            " <\"PROXY=PROXYHOST:PROXYPORT\">");
        vi=rc.video;vi.setVisible(true);
        // Any DELEGANTE value is blanked before rc is handed to the Connettore constructor, so the
        // connector is built from arguments with no delegate.
        if(!rc.delegante.equals(""))	
           rc.delegante=""; 
        Connettore co=new Connettore(classe,rc,vi);
        vi.settalabel("Autenticazione");vi.avanza(25);
        co.autentica();	if(co.fatal)	
            System.exit(-1);
        vi.settalabel("Controllo Deleganti");
        vi.avanza(50);
        co.ScaricaDeleganti();
        if(co.fatal)	System.exit(-1);
        vi.avanza(100);
        co.spegni();
        err=new Gerrori();
        err.seterrore("00|Operazione Completata");
        err.scrivierrore(rc.esito);	
        System.exit(0);
    }
}
