/*
 * Writes the comuni of every province to the comucsv file. After authenticating, it writes two
 * header lines and asks the Connettore for the provinces, which land in its recpro list. For each
 * province it resets the catasto search and passes the open stream to recuperalistcomu, which
 * writes the rows. A set fatal flag ends the process with -1, with a logout first once the
 * province loop has started. On success "00|Operazione Completata" goes to the esito file.
 */
package GalvaLin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import uty.Connettore;
import uty.Gerrori;
import uty.IVideo;
import uty.RigaComando;
import uty.TsException;

public class GetComu {
    private static Gerrori err;
    private static Class classe = new GetComu().getClass();
    private static List records ;
    private static Connettore co ;
    private static IVideo vi ;
    private static RigaComando rc ;
    public static  List reccbl ;

    public static void main(String[] args) {
        rc = new RigaComando(args,false,classe,"Utilizzo : " + classe.getCanonicalName() + " USER PASSWORD DIR PINCODE=XXXXXXXX <DELEGANTE=XXX> <HTML> <DEBUG> <PROXY=PROXYIP:PROXYPORT>") ;
        vi = rc.video ;
        vi.settalabel("Inizializzazione");
        vi.setVisible(true);
        // inizializzazione oggetto connessione
        co = new Connettore(classe, rc, vi) ;
        co.autentica() ;
        if(co.fatal) System.exit(-1) ;
        vi.videolog("Apertura File Lista Comuni" + rc.comucsv);
        // Apertura file lista comuni
        File delfile = new File(rc.comucsv);
        delfile.delete();
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(rc.comucsv);
            }catch (IOException io){
                err = new Gerrori(new TsException(TsException.eErrori.INVALIDOPEN_COMUCSV), classe);
                err.scrivierrore(rc.esito);
                System.exit(-1);
        }
        try {
            fout.write("COMUNI DATI CATASTALI\r\n".getBytes());
            fout.flush();
            fout.write("codice provincia; descrizione provincia; codice comune; descrizione comune;\r\n".getBytes());
            fout.flush();
            }catch (Throwable t) {
                err = new Gerrori(new TsException(TsException.eErrori.WRITECSV), classe);
                err.scrivierrore(rc.esito);
                System.exit(-1);
        }
        vi.videolog("Recupero lista province");
        co.ricercaprovincia();
        if(co.fatal) System.exit(-1) ;
        // With 20 provinces, each one advances the progress by 5.0.
        float inc = 100.0F / co.recpro.size() ;
        vi.settalabel("Prelievo lista comuni");
        for(int j = 0; j < co.recpro.size(); j++) {
            vi.avanza(j,inc) ;
            // Logs the first two characters of the province entry as its code and the text from
            // index 3 on as its name, skipping index 2.
            vi.videolog("Recupero lista comuni della provincia di  " + co.recpro.get(j).toString().substring(0, 2) + " - " + co.recpro.get(j).toString().substring(3));
            // Runs once per province, the first one included, before that province's
            // recuperalistcomu.
            co.resetricercacatasto() ;
            if(co.fatal) { co.logoutcatasto();  System.exit(-1) ; }
            co.recuperalistcomu(co.recpro.get(j).toString() , fout) ;
            if(co.fatal) { co.logoutcatasto(); System.exit(-1) ; }
        }
        co.logoutcatasto();
        try
        {
            fout.flush();
            fout.close();
        } catch (Throwable t) {
            err = new Gerrori(new TsException(TsException.eErrori.CLOSECSV),classe) ;
            err.scrivierrore(rc.esito) ;
            System.exit(-1);
        } 
        err = new Gerrori() ;
        err.seterrore("00|Operazione Completata");
        err.scrivierrore(rc.esito);
        System.exit(0);
    }
}
