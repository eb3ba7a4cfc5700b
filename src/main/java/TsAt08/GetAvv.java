/*
 * Fetches two lists through Connettore.recavv, one with first argument 0 and one with 1, both
 * filtered by the MODO and ANNO arguments, and turns every returned map into a fixed-width text
 * line prefixed with that 0 or 1. Lines from both lists collect in one list, which scriviuscitaat
 * writes after logout and shutdown. A formatting failure, a fatal connector state or an empty
 * combined list ends the run with exit code -1; success writes the 00 status to rc.esito.
 */
package TsAt08;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import uty.Connettore;
import uty.Gerrori;
import uty.IVideo;
import uty.RigaComando;
import uty.TsException;

public class GetAvv{

    private static Gerrori err;
    private static Class classe=new GetAvv().getClass();
    private static IVideo vi;
    
    public static void main(String args[])  {
        
        RigaComando rc=new RigaComando(args,false,classe,
            "Utilizzo : "+classe.getCanonicalName()+" USERNAME PASSWORD DIRETTORIO"+
            " MODO=0|1|2 ANNO=XXXX <DELEGANTE=<XXXX>"+
            " <DEBUG> <\"PROXY=PROXYHOST:PROXYPORT\">");
        vi=rc.video;vi.setVisible(true);
        Connettore co=new Connettore(classe,rc,vi);
        vi.settalabel("Autenticazione");
        co.autentica();	if(co.fatal)
            System.exit(-1);
        
        List<String> uscita=new ArrayList<String>();
        List<Map> ritorno=co.recavv(0,Integer.parseInt(rc.avvmodo),Integer.parseInt(rc.avvanno));
        if(co.fatal)
            System.exit(-1);
        try{
            for(Map elemento:ritorno){
                // datafornitura is split on '/' and its parts are emitted in reverse order, so
                // day/month/year becomes year, month, day; %02d is only a minimum width, so a
                // four-digit year stays four digits and a line is 116 characters when no field
                // exceeds its width.
                String data[]=elemento.get("datafornitura").toString().split("/");
                uscita.add(String.format("0%-20s%-20s%02d%02d%02d%03d%-64s",
                    elemento.get("protocollo"),
                    elemento.get("nomefile"),
                    Integer.parseInt(data[2]),
                    Integer.parseInt(data[1]),
                    Integer.parseInt(data[0]),
                    Integer.parseInt(elemento.get("documenti").toString()),
                    elemento.get("nomedown")));
            }
        }
        catch (Throwable t) {
            // Any Throwable here, such as a missing key or a non-numeric documenti or date part,
            // aborts the whole run before scriviuscitaat, so nothing from the first list is
            // written either.
            err=new Gerrori(t, classe);
            err.scrivierrore(rc.esito);
            System.exit(-1);
        }
        
        ritorno=co.recavv(1,Integer.parseInt(rc.avvmodo),Integer.parseInt(rc.avvanno));
        if(co.fatal)
            System.exit(-1);
        try{
            for(Map elemento:ritorno){
                String data[]=elemento.get("datafornitura").toString().split("/");
                uscita.add(String.format("1%-20s%-20s%02d%02d%02d%03d%-64s",
                    elemento.get("protocollo"),
                    elemento.get("nomefile"),
                    Integer.parseInt(data[2]),
                    Integer.parseInt(data[1]),
                    Integer.parseInt(data[0]),
                    Integer.parseInt(elemento.get("documenti").toString()),
                    elemento.get("nomedown")));
            }
        }
        catch (Throwable t) {
            err=new Gerrori(t, classe);
            err.scrivierrore(rc.esito);
            System.exit(-1);
        }
        // Reached only after both lists were read; when neither produced a line, the result is
        // NO_RECORD_OUT rather than an empty output.
        if(uscita.isEmpty())
        {
            err=new Gerrori(new TsException(TsException.eErrori.NO_RECORD_OUT),classe);
            err.scrivierrore(rc.esito);
            System.exit(-1);
        }
        
        co.logoutat();	co.spegni();
        co.scriviuscitaat(uscita);	if(co.fatal)
            System.exit(-1);
        err=new Gerrori();
        err.seterrore("00|Operazione Completata");
        err.scrivierrore(rc.esito);	System.exit(0);
    }

}
