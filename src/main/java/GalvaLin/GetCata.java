/*
 * Reads a fixed-width list of tax codes, queries the catasto data for each one through a
 * Connettore and writes one fixed-width line per returned property to the acbl file. popolainput
 * fills the shared static records list first, and main then walks it by index. When a query comes
 * back empty with the fatal flag set, main opens a new authenticated connection and repeats the
 * same record. The lastrec file is deleted at start and is written, by scrivilastrecord, only when
 * the run stops early. On success "00|Operazione Completata" goes to the esito file.
 */
package GalvaLin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import uty.Connettore;
import uty.Gerrori;
import uty.IVideo;
import uty.RigaComando;
import uty.TsException;

public class GetCata {
    private static Gerrori err;
    private static Class classe = new GetCata().getClass();
    /**
     * Filled only by popolainput. Each entry is a Map with the keys tipocata (F or T), tiposogg (F
     * or G) and codfis.
     */
    private static List records ;
    private static Connettore co;
    private static IVideo vi ;
    
    private static RigaComando rc ;

    public static void main(String[] args) {
        rc = new RigaComando(args,true,classe,"Utilizzo : " + classe.getCanonicalName() + " USER PASSWORD DIR PINCODE=XXXXXXXX <DELEGANTE=XXX> <HTML> <DEBUG> <PROXY=PROXYIP:PROXYPORT>") ;
        vi = rc.video ;
        vi.settalabel("Inizializzazione");
        vi.setVisible(true);

        // Popolamento lista
        popolainput(rc) ;
        
        File delfile = new File(rc.lastrec);
        delfile.delete();
        delfile = new File(rc.acbl);
        delfile.delete();
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(rc.acbl);
           }
           catch(IOException io)
           {
                err = new Gerrori(new TsException(TsException.eErrori.INVALIDOPEN_ACBL),classe) ;
                err.scrivierrore(rc.esito) ;
                System.exit(-1);
           }
        // inizializzo variabili indice
        boolean riconnetti = true ;
        String tiposoggetto = "" ;
        String tipocatasto = "" ;
        String codfisin = "" ;
        
        int j = 0 ;
        // Reconnections left for the current record. It drops by one on each empty result with the
        // fatal flag set and goes back to 3 on any other result. After three such results in a
        // row, the next empty result ends the run.
        int retry = 3 ;
        // popolainput has already exited on an empty list, so the divisor is at least 1; with 4
        // records each one is worth 25.0.
        float inc = 100.0F / records.size() ;
        // j advances only at the end of a pass, so the continue below repeats the same record on
        // the new connection.
        while(j != records.size())
        {
            if(riconnetti)
            {
            // inizializzazione oggetto connessione
            co = new Connettore(classe, rc, vi) ;
            co.autentica() ;
            if(co.fatal) 
                {
                    scrivilastrecord(tiposoggetto, tipocatasto, codfisin);
                    System.exit(-1) ;
                }
            riconnetti = false ;
            }
            tiposoggetto = ((Map)records.get(j)).get("tiposogg").toString() ;
            tipocatasto = ((Map)records.get(j)).get("tipocata").toString() ;
            codfisin = ((Map)records.get(j)).get("codfis").toString() ;
            vi.avanza(j + 1, inc);
            vi.settalabel("CF:  "+ codfisin.trim())  ;
            vi.videolog("Processo dati catastali (" + tipocatasto + ") :" + codfisin.trim());
            List ritorno = co.recuperaidsogg(codfisin, tiposoggetto , tipocatasto) ;
            if(ritorno.isEmpty() && retry == 0)
            {
                scrivilastrecord(tiposoggetto, tipocatasto, codfisin);
                System.exit(-1) ;
            }
            else if(ritorno.isEmpty() && co.fatal) 
                {
                    vi.videolog("Riconnessione in corso");
                    retry-- ;
                    co.logoutcatasto();
                    co.spegni();                    // spengo la connessione 
                    riconnetti = true ;
                    continue ;
                }
            else retry = 3 ;
            for(int i = 0;  i < ritorno.size(); i++)
            {
            List record = (List)ritorno.get(i) ;
            String finale = tipocatasto;
            // Line starts with the catasto type (1 character), the tax code padded to 16 and item
            // 1 padded to 20; item 0 is not written.
            finale += String.format("%-16s%-20s", codfisin,record.get(1).toString());
            // The subject part is 226 characters in both branches: 100+100+10 blanks+16 for G,
            // 50+50+100+10+16 otherwise. This keeps the later fields at the same offsets.
            if(tiposoggetto.equals("G"))
            {
            // snprintf cuts these names to the field width, while the other %-Ns fields pad to N
            // but keep longer values whole.
            finale += String.format("%-100s"  , snprintf(100,record.get(2).toString()));
            finale += String.format("%-100s"  , snprintf(100,record.get(3).toString()));
            finale += String.format("%-10s%-16s" , "" , record.get(4).toString());
            }
            else
            {
            finale += String.format("%-50s"  , snprintf(50,record.get(2).toString()));
            finale += String.format("%-50s"  , snprintf(50,record.get(3).toString()));
            finale += String.format("%-100s%-10s%-16s" ,record.get(4).toString() , record.get(5).toString() , record.get(6).toString());
            }
            finale += String.format("%-110s%-100s"  , record.get(7).toString(),record.get(8).toString());
            // Item 9 must be integer text; for example 42 becomes 00042, followed by 22 blanks.
            finale += String.format("%05d%-22s"  , Integer.parseInt(record.get(9).toString())     , "");
            // dettaglio dell'immobile, tracciato diverso per tipo catasto
            if(tipocatasto.equals("F"))
            {
                finale  += String.format("%-100s%-100s%-20s%-20s%-20s%-100s%-50s%-20s%-50s%-100s%-70s",
                               record.get(10).toString().trim(),
                               record.get(11).toString().trim(),
                               record.get(12).toString().trim(),
                               record.get(13).toString().trim(),
                               record.get(14).toString().trim(),
                               record.get(15).toString().trim(),
                               record.get(16).toString().trim(),
                               record.get(17).toString().trim(),
                               record.get(18).toString().trim(),
                               record.get(19).toString().trim(),
                               "");
            }
            else
            {
                finale  += String.format("%-100s%-100s%-20s%-20s%-20s%-100s%-20s%-50s%-100s%-100s%-20s",
                               record.get(10).toString().trim(),
                               record.get(11).toString().trim(),
                               record.get(12).toString().trim(),
                               record.get(13).toString().trim(),
                               record.get(14).toString().trim(),
                               record.get(15).toString().trim(),
                               record.get(16).toString().trim(),
                               record.get(17).toString().trim(),
                               record.get(18).toString().trim(),
                               record.get(19).toString().trim(),
                               "");
            }
            try {
                // Each line is flushed at once, so the file keeps every line written before a
                // failure.
                fout.write((finale + "\r\n").getBytes());
                fout.flush();
               }
               catch(Throwable t) {
                    err = new Gerrori(new TsException(TsException.eErrori.WRITEOUT),classe) ;
                    err.scrivierrore(rc.esito) ;
                    scrivilastrecord(tiposoggetto, tipocatasto, codfisin);
                    System.exit(-1);
               }
            }
            j++ ;
        }
        co.logoutcatasto();
        co.spegni();
        // Sulla chiusura del file
        try
        {
            fout.flush();
            fout.close();
        } catch (Throwable t) {
            err = new Gerrori(new TsException(TsException.eErrori.CLOSEOUT),classe) ;
            err.scrivierrore(rc.esito) ;
            System.exit(-1);
        } 
        err = new Gerrori() ;
        err.seterrore("00|Operazione Completata");
        err.scrivierrore(rc.esito);
        System.exit(0);
    }

    /**
     * Accepts only lines of exactly 18 characters: the catasto type (E, T or F), the subject type
     * (F or G), then the tax code, trimmed. An E line adds two entries, F first and then T; for
     * example "EF" plus a code queries both catasti for that code. Any other line is logged with
     * its length and skipped.
     */
    private static void popolainput(RigaComando rc) {
        records = new ArrayList() ;
        BufferedReader bufferedreader = null;
         try {
             bufferedreader = new BufferedReader(new FileReader(rc.dacbl));
             String linea = bufferedreader.readLine();
             while(linea != null)
             {
                    if (linea.length() != 18)
                    {
                        vi.videolog("Record Scartato : " + linea.length());
                        linea = bufferedreader.readLine();
                        continue ;
                    }
                    String tipocata = linea.substring(0,1) ;
                    String tiposogg = linea.substring(1,2) ;
                    String codfis =   linea.substring(2,18).trim();
                    if(! (tipocata.equals("E") || tipocata.equals("T") || tipocata.equals("F")) || ! (tiposogg.equals("F") || tiposogg.equals("G")) )
                    {
                        vi.videolog("Record Scartato : " + linea.length());
                        linea = bufferedreader.readLine();
                        continue ;
                    }
                    if(tipocata.equals("F") || tipocata.equals("E"))
                    {
                        Map Mappa = new TreeMap();
                        Mappa.put("tipocata" , "F");
                        Mappa.put("tiposogg" , tiposogg);
                        Mappa.put("codfis" , codfis);
                        records.add(Mappa);
                    }
                    if(tipocata.equals("T") || tipocata.equals("E"))
                    {
                        Map Mappa = new TreeMap();
                        Mappa.put("tipocata" , "T");
                        Mappa.put("tiposogg" , tiposogg);
                        Mappa.put("codfis" , codfis);
                        records.add(Mappa);
                    }
                    linea = bufferedreader.readLine();
                }
            bufferedreader.close();
            // An input with no valid line ends here. Like an unreadable file, it is caught below
            // and written to esito, and the process exits with -1.
            if (records.isEmpty()) throw new TsException(TsException.eErrori.NOTODO) ;
           }
           catch(Throwable t)
           {
                err = new Gerrori(t,classe);
                err.scrivierrore(rc.esito);
                System.exit(-1);
           }
    }
    /**
     * Writes catasto type, subject type and tax code as one 18-character line in the input layout.
     * For a record from an E line it holds F or T, not E. If the file cannot be opened, the
     * process exits with 91.
     */
    private static void scrivilastrecord(String tiposoggetto, String tipocatasto, String codfisin)
    {
        String uscita = "" ;
        if(tiposoggetto.equals("") || tipocatasto.equals("") || codfisin.equals("") )
            uscita = "Non Definito" ;
        else
            uscita = String.format("%1s%1s%-16s" , tipocatasto, tiposoggetto, codfisin) ;

        File lastrec = new File(rc.lastrec); // Crea o sovrascrive il file
        PrintStream ls = null ;
        try
        { 
            ls = new PrintStream(lastrec);
        } catch(Throwable t){
            t.printStackTrace();
            System.exit(91);
        }
        ls.print(uscita);
        ls.flush();
        ls.close();
    }
    /**
     * Trims the value and keeps at most size characters: with size 50, a 60-character name is cut
     * to its first 50. Shorter values are not padded.
     */
    public static String snprintf(int size, String passata)
    {
        if(passata.trim().length() > size)
        { 
            return passata.trim().substring(0, size) ;
        }
        else
            return passata.trim() ;
    }
}
