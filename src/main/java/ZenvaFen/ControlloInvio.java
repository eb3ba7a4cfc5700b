/*
 * Checks sent and received items for each selection in the rc.dacbl input file: popolainput turns
 * each 70-character line into one or more search maps, and main posts each search to co.ricpage,
 * reads back the result rows and, depending on mode and one-letter action, downloads the receipt
 * and its attachment into rc.dirtemp. Every kept row, padded with the two saved file names, is
 * keyed by its MD5 hex string in a TreeMap, so rows found by several searches are stored once, and
 * the map is written with scriviuscitacontrollo. Date searches that time out are replaced by one
 * search per day, appended to the list being iterated.
 */
package ZenvaFen;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import uty.Connettore;
import uty.Gerrori;
import uty.IVideo;
import uty.RigaComando;
import uty.TsException;

public class ControlloInvio {

    private static Gerrori err;
    /**
     * Creating an instance here runs the constructor during class initialisation, which is what
     * sets FS before main runs; FS has no initializer of its own, so that value is not overwritten
     * afterwards.
     */
    private static Class classe=new ControlloInvio().getClass();
    private static IVideo vi;
    private static String UrlRicevuta;
    /**
     * Scratch state filled by popolainput for the current line and copied by creamappa; it is only
     * meaningful between those two steps.
     */
    private static String sprotocollo,sdatada,sdataa,scosafaccio,snomefile;
    private static int smodo;
    /**
     * Dates arrive as yyyyMMdd in the input file and are sent to the server as dd/MM/yyyy.
     */
    private static SimpleDateFormat sdfdatain=new SimpleDateFormat("yyyyMMdd");
    private static SimpleDateFormat sdfdataout=new SimpleDateFormat("dd/MM/yyyy");
    private static String FS;

    public ControlloInvio(){
        FS=File.separator;
    }
    public static void main(String[] args)  {
        RigaComando rc=new RigaComando(args,true,classe,
            "Utilizzo : "+classe.getCanonicalName()+ " USERNAME PASSWORD DIRETTORIO"+
            " <PINCODE=XXXXXX> <DELEGANTE=<XXXXXXXX>"+
            " <DEBUG> <\"PROXY=PROXYHOST:PROXYPORT\">"
            );
        vi=rc.video;vi.setVisible(true);
        Connettore co=new Connettore(classe,rc,vi);
        vi.settalabel("Autenticazione");
        co.autentica();	if(co.fatal)	
            System.exit(-1);
        //La funzione popolainput ritorna un arraylist contenente una map per ogni ricerca
        ArrayList input= popolainput(rc.dacbl,vi);
        // A null list means the file could not be read or a line could not be parsed; both that
        // and a file with no valid lines end with NOTODO.
        if (input==null || input.size()==0)
        {
            err=new Gerrori(new TsException(TsException.eErrori.NOTODO),classe);
            err.scrivierrore(rc.esito);	System.exit(-1);
        }
        // Keys are lowercase hex MD5 strings of the output records, so duplicates collapse to one
        // entry and output comes out in hash order rather than search order.
        Map univoco=new TreeMap();
        MessageDigest digest=null;
        try{
            digest=MessageDigest.getInstance("MD5");
        }
        catch (Throwable t) {
            err=new Gerrori(t, classe);
            err.scrivierrore(rc.esito);	System.exit(-1);
        }

        vi.settalabel("Controllo Ricevute");
        // Each search advances the bar by an equal share, for example 25 for four searches; the
        // share is recomputed whenever timeouts add searches.
        float inc=100/(float)input.size();
        // input.size() is reread on every pass, so searches appended by accodaricerche during the
        // loop are processed by this same loop.
        for (int i=0;i<input.size();i++)
        {
            List<NameValuePair> nvps=new ArrayList <NameValuePair>();
            ArrayList davettori=null;
            Map elemento=(TreeMap)input.get(i);
            int modo=Integer.parseInt(elemento.get("modo").toString());

            String cosafaccio=elemento.get("cosafaccio").toString();
            // Every search sends dataRice=0 and mode=L; modes 1, 2 and 3 add protocol and date
            // range, and popolainput and accodaricerche produce no other mode.
            nvps.add(new BasicNameValuePair("dataRice", "0"));
            nvps.add(new BasicNameValuePair("mode", "L"));
            switch (modo){
            case 1: //Singolo protocollo
                nvps.add(new BasicNameValuePair("protocollo", elemento.get("protocollo").toString().trim()));
                nvps.add(new BasicNameValuePair("dataInizio", ""));
                nvps.add(new BasicNameValuePair("dataFine", ""));
                break;
            case 2: //Ricerca per nome file tra date
            case 3: //Ricerca tra date
                try{
                    // Mode 2 and 3 dates are converted from yyyyMMdd to dd/MM/yyyy; an unparsable
                    // date ends the run.
                    nvps.add(new BasicNameValuePair("dataInizio",sdfdataout.format( sdfdatain.parse( elemento.get("datada").toString().trim() ))));
                    nvps.add(new BasicNameValuePair("dataFine",sdfdataout.format( sdfdatain.parse( elemento.get("dataa").toString().trim() ))));
                }
                catch (ParseException ex) {
                    err=new Gerrori(ex, classe);
                    err.scrivierrore(rc.esito);	System.exit(-1);
                }

                nvps.add(new BasicNameValuePair("protocollo", ""));
                break;
            }        //switch
            // The current socket timeout is saved so it can be restored after the longer list
            // timeout, both on success and on a handled timeout.
            int to=co.getsotimeout();
            try{
                if((modo==2) || (modo==3))
                {
                    co.settasotimeout(30000); //Setto timeout a 30 secondi per liste
                }

                co.generapost(co.ricpage,nvps);
            }
            catch ( SocketTimeoutException soex ) {
        /*
        Se vado in timeout in modo 2 o 3, accodo all'input una ricerca
        per ogni giorno del periodo e passo all'elemento successivo
         */
                if((modo==2) || (modo==3))
                {
                    // A timed-out date search is not retried as is: it is split into single days
                    // appended to input, while a single-day search that times out is dropped
                    // because accodaricerche adds nothing for it. Example: a 31-day period adds 31
                    // searches, so four initial searches become 35 and the share drops to about
                    // 2.86.
                    accodaricerche( elemento,input);
                    co.settasotimeout(to);
                    inc=100/(float)input.size();
                    vi.avanza(i+1,inc);
                    continue;
                }
                else
                {
                    err=new Gerrori(soex, classe);
                    err.scrivierrore(rc.esito);
                    System.exit(-1);
                }
            }
            catch ( IOException io ) {
                err=new Gerrori(io, classe);
                err.scrivierrore(rc.esito);
                System.exit(-1);
            }

            co.settasotimeout(to);

            // A null result means no rows and is only logged; null entries inside the list are
            // skipped in both branches.
            davettori=co.recuperavettori();
            String ricfilename="";
            String allegatoname="";
            if(davettori!=null)
            {
                // Mode 2 (file name within dates) downloads nothing: it keeps only rows whose
                // nomefile matches the requested name, ignoring case and surrounding spaces, with
                // both saved-file columns blank.
                if((modo!=1) && (modo!=3))
                {
                    for (int k=0;k<davettori.size();k++)
                    {
                        Map e=(Map)davettori.get(k);
                        if (e==null) continue;
                        if( e.get("nomefile").toString().trim().equalsIgnoreCase(elemento.get("nomefile").toString().trim()))
                        {
                            String tmprecord=e.get("record").toString()+String.format("%-36s%-36s",ricfilename,allegatoname);
                            // digest() resets the MessageDigest after hashing, so each record's
                            // hash does not depend on earlier records.
                            digest.update(tmprecord.getBytes());
                            byte[] hash=digest.digest();
                            univoco.put(HexToString(hash), tmprecord);
                        }
                    }
                }
                else
                {
                    for (int k=0;k<davettori.size();k++){
                        Map e=(Map)davettori.get(k);
                        // File names are reset per row so a row that is not downloaded never
                        // carries names from the previous one.
                        int scaricata=0;
                        int presa=0;
                        ricfilename="";
                        allegatoname="";
                        if (e!=null)
                        {
                            UrlRicevuta=e.get("url").toString();
                            scaricata=Integer.parseInt(e.get("scaricata").toString());
                            // A row is downloaded when the action is N and scaricata is 0, S and
                            // scaricata is 1, or T, and also whenever scaricata is 2; so action C
                            // downloads only rows with scaricata 2.
                            if(((scaricata==0) && (cosafaccio.equals("N"))) ||
                                ((scaricata==1) && (cosafaccio.equals("S"))) ||
                                ((cosafaccio.equals("T"))) ||
                                (scaricata==2) )
                            {
                                vi.videolog("Elaborazione : "+co.urlbase+UrlRicevuta);
                                try{
                                    co.generaget(co.urlbase+UrlRicevuta);
                                }
                                catch ( IOException io ) {
                                    err=new Gerrori(io, classe);
                                    err.scrivierrore(rc.esito);
                                    System.exit(-1);
                                }
                                // The name left in co.cdfn by the preceding generaget is used;
                                // when it is null the receipt is saved as the trimmed protocol
                                // plus .html.
                                String nomefile=co.cdfn;
                                if(nomefile==null) //Senza nome file dal server
                                    //uso il protocollo senza spazi+.html
                                    nomefile=e.get("protocollo").toString().trim()+".html";
                                ricfilename=nomefile;
                                // The name must resolve to a file directly inside rc.dirtemp; any
                                // other name ends the run before that file is written.
                                if(!nomeindirettorio(rc.dirtemp,nomefile))
                                {
                                    TsException te=new TsException(TsException.eErrori.GENERICO);
                                    te.smotivo="Nome file non valido : "+nomefile;
                                    err=new Gerrori(te, classe);
                                    err.scrivierrore(rc.esito);
                                    System.exit(-1);
                                }
                                co.scrivifile(rc.dirtemp+FS+nomefile);
                                UrlRicevuta=e.get("urlallegato").toString().trim();
                                if(UrlRicevuta.length()>0)
                                {
                                    try{
                                        co.generaget(co.urlbase+UrlRicevuta);
                                    }
                                    catch ( IOException io ) {
                                        err=new Gerrori(io, classe);
                                        err.scrivierrore(rc.esito);	System.exit(-1);
                                    }
                                    allegatoname=co.cdfn;
                                    //NON TUTTI I PROTOCOLLI HANNO GLI ALLEGATI
                                    //Se allegatoname è nullo , non c'era nessun allegato
                                    if(allegatoname!=null)
                                    {
                                        if(!nomeindirettorio(rc.dirtemp,allegatoname))
                                        {
                                            TsException te=new TsException(TsException.eErrori.GENERICO);
                                            te.smotivo="Nome file non valido : "+allegatoname;
                                            err=new Gerrori(te, classe);
                                            err.scrivierrore(rc.esito);
                                            System.exit(-1);
                                        }
                                        co.scrivifile(rc.dirtemp+FS+allegatoname);
                                    }
                                }
                                // co.fatal is checked once, after the receipt and any attachment
                                // have both been written.
                                if(co.fatal)
                                    System.exit(-1);
                                presa=1;
                            }
                            // Rows are kept when they were downloaded or when the action is C,
                            // which records every returned row.
                            if(presa==1 || cosafaccio.equals("C"))
                            {
                                String tmprecord=e.get("record").toString()+String.format("%-36s%-36s",ricfilename,allegatoname);
                                digest.update(tmprecord.getBytes());
                                byte[] hash=digest.digest();
                                univoco.put(HexToString(hash), tmprecord);
                            }
                        }
                    } // for  degli elementi
                }
            } //davettori!=null
            else
            {
                vi.videolog("Nessun record da elaborare.");
            }
            vi.avanza(i+1,inc);
        } //input
        // The connector is shut down once all searches are done; an empty map then ends with
        // NO_RECORD_OUT instead of writing output.
        co.spegni();
        if (univoco.isEmpty())
        {
            err=new Gerrori(new TsException(TsException.eErrori.NO_RECORD_OUT),classe);
            err.scrivierrore(rc.esito);	
            System.exit(-1);
        }
        co.scriviuscitacontrollo(univoco);
        if(co.fatal)	System.exit(-1);
        err=new Gerrori();
        err.seterrore("00|Operazione Completata");
        err.scrivierrore(rc.esito);	
        System.exit(0);
    }

        /**
         * Reads the input file line by line and returns the search maps built from it, or null if
         * anything throws, including a non-numeric date reaching Integer.parseInt; the reader is
         * closed on both paths.
         */
        private static ArrayList popolainput(String nomefilein,IVideo vi){
        String linea;
        ArrayList Records=new ArrayList();
        BufferedReader bufferedreader=null;
        try
        {
            bufferedreader=new BufferedReader(new FileReader(nomefilein));
            linea=bufferedreader.readLine();
            while (linea!=null){
                // Only lines of exactly 70 characters are parsed, as protocol 0-17, file name
                // 17-53, start date 53-61, end date 61-69 and action at 69; other lengths are
                // logged with their length and skipped.
                if(linea.length()!=70){
                    vi.videolog("Record Scartato : "+linea.length());
                }
                else
                {
                    //Protocollo+Nomefile+Da Data+A Data+Cosa c'è da fare
                    sprotocollo=linea.substring(0,17).trim();
                    snomefile=linea.substring(17,53).trim();
                    sdatada=linea.substring(53,61).trim();
                    sdataa=linea.substring(61,69).trim();
                    scosafaccio=linea.substring(69,70).trim();
                    smodo=0;
                    // Rules are tried in order and the first match wins: blank protocol, file name
                    // and start date is rejected; a protocol with action S, N, T or C gives mode 1
                    // whatever the dates; otherwise dates are compared as yyyyMMdd numbers, so the
                    // start must not be later than the end.
                    if(sprotocollo.trim().equals("") && snomefile.trim().equals("") && sdatada.trim().equals("") )
                        //Protocollo, nome file e data iniziale vuoti
                        vi.videolog("Record Scartato - Selezione non valida");
                     else if ( !sprotocollo.trim().equals("") && (scosafaccio.trim().equals("S") ||
                        scosafaccio.trim().equals("N") ||scosafaccio.trim().equals("T")||scosafaccio.trim().equals("C")) ) {
                        //Protocollo valido
                        smodo=1; // Solo un protocollo
                        Records.add(creamappa());
                    }
                    else if( !snomefile.trim().equals("") &&
                        !sdatada.trim().equals("") && !sdataa.trim().equals("") && Integer.parseInt(sdatada)<=Integer.parseInt(sdataa)){
                        // Mode 2 lines are split into monthly periods, each becoming its own
                        // search with action C; a date with an impossible day yields no periods
                        // and so no searches.
                        ArrayList date =splittadate(sdatada,sdataa,vi);
                        //Tutti  i protocolli da/a tra date inviati
                        smodo=2;
                        scosafaccio="C";
                        for (int k=0;k<date.size();k++)
                        {
                            String tmp=date.get(k).toString();
                            // Each period has the form start-end and is split at the last hyphen
                            // back into the static date fields before creamappa copies them.
                            sdatada=tmp.substring(0,tmp.lastIndexOf("-"));
                            sdataa=tmp.substring(tmp.lastIndexOf("-")+1);
                            Records.add(creamappa());
                        }
                    }
                    else
                        if(!sdatada.trim().equals("") && !sdataa.trim().equals("") &&
                            (scosafaccio.trim().equals("S") ||scosafaccio.trim().equals("N") ||scosafaccio.trim().equals("T")||scosafaccio.trim().equals("C")) &&
                            Integer.parseInt(sdatada)<=Integer.parseInt(sdataa)){
                            ArrayList date =splittadate(sdatada,sdataa,vi);
                            // Tutti  i protocolli da/a tra date Ricevuti
                            smodo=3;
                            for (int k=0;k<date.size();k++)
                            {
                                String tmp=date.get(k).toString();
                                sdatada=tmp.substring(0,tmp.lastIndexOf("-"));
                                sdataa=tmp.substring(tmp.lastIndexOf("-")+1);
                                Records.add(creamappa());
                            }
                        }
                        else if(smodo==0)
                            vi.videolog("Record Scartato");
                }
                linea=bufferedreader.readLine();
            }
            bufferedreader.close();
        }
        catch (Throwable throwable){
            throwable.printStackTrace();
            try{ if(bufferedreader!=null) bufferedreader.close(); }catch(IOException io){}
            return null;
        }
        return Records;
    }

    /**
     * Copies the current static selection fields into a new map, so it must run after popolainput
     * has set them; modo is stored as an Integer and read back in main through toString.
     */
    private static Map creamappa(){
        Map Mappa=new TreeMap();
        Mappa.put("protocollo",sprotocollo);
        Mappa.put("datada",sdatada);
        Mappa.put("dataa",sdataa);
        Mappa.put("nomefile",snomefile);
        Mappa.put("cosafaccio",scosafaccio);
        Mappa.put("modo",smodo);
        return Mappa;
    }

    //La funzione splittadate prende due date es: 20071215 e 20080110
    //e ritorna un arraylist di periodi mensili così composto :
    //20071215-20071231
    //20080101-20080110
    private static ArrayList splittadate(String inizio,String fine,IVideo vi){
        int ai=Integer.parseInt(inizio.substring(0,4));
        int mi=Integer.parseInt(inizio.substring(4,6));
        int gi=Integer.parseInt(inizio.substring(6,8));
        int af=Integer.parseInt(fine.substring(0,4));
        int mf=Integer.parseInt(fine.substring(4,6));
        int gf=Integer.parseInt(fine.substring(6,8));
        ArrayList date=new ArrayList();
        Calendar d1=new GregorianCalendar(ai,mi-1,gi);
        // A day beyond the length of its month, such as 31 in a 30-day month, is rejected with a
        // logged message and an empty list.
        if (gi>new GregorianCalendar(ai,mi-1,1).getActualMaximum(Calendar.DATE))
        {
            //Il giorno di partenza non esiste nel mese
            vi.videolog("Data Inizio Errata");
            return date;
        }

        Calendar d2=new GregorianCalendar(af,mf-1,gf);
        if (gf>new GregorianCalendar(af,mf-1,1).getActualMaximum(Calendar.DATE))
        {
            //Il giorno di fine non esiste nel mese
            vi.videolog("Data Fine Errata");
            return date;
        }

        // Each pass adds one month: when the start is in the end's year and month it adds start
        // day to end day and stops, otherwise it adds start day to month end, moves to day 1 of
        // the next month and wraps December into January of the next year. A start after the end
        // returns an empty list.
        while (d2.after(d1)  || d2.equals(d1))
        {
            Formatter f=new Formatter();
            if (ai==af && mi==mf){
                date.add(f.format("%4d%02d%02d-%4d%02d%02d",ai,mi,gi,af,mf,gf).toString());
                break;////Concludo qui
            }
            // d1 was set to the current year and month, so getActualMaximum gives that month's
            // length, including 29 for a leap February.
            date.add(f.format("%4d%02d%02d-%4d%02d%02d",ai,mi,gi,ai,mi,d1.getActualMaximum(Calendar.DATE)).toString());
            mi++;gi=1;
            if(mi>12)
            {
                ai++;mi=1;
            }
            d1.set(ai,mi-1,gi);
        }
        return date;
    }

    //Verifica che il nome indichi un file direttamente contenuto nel direttorio
    private static boolean nomeindirettorio(String direttorio,String nome)
    {
        try{
            // Both paths are canonicalised, so a name such as ../x or sub/x resolves to a
            // different parent and is refused; a resolution error also returns false.
            File dir=new File(direttorio).getCanonicalFile();
            File f=new File(dir,nome).getCanonicalFile();
            return dir.equals(f.getParentFile());
        }
        catch (IOException io) {
            return false;
        }
    }

    /*HexToString funzione ausiliaria che prende un array di byte e
    lo trasforma in formato stringa esadecimale
     */
    private static String HexToString(byte[] data)
    {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            // Each byte yields two lowercase hex digits, high nibble first, so byte 0xA5 gives a5
            // and a 16-byte MD5 hash gives 32 characters; the do-while runs exactly twice per byte
            // as two_halfs goes from 0 to 1.
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = data[i] & 0x0F;
            } while(two_halfs++ < 1);
        }
        return buf.toString();
    }

    /*
    La funzione accodaricerche gestisce i timeout di ricerca in modo 2 o 3.
    Se il periodo datada/dataa è di un solo giorno non fa nulla,
    altrimenti accoda alla lista di input un elemento per ogni giorno del periodo.
     */
    private static void accodaricerche(Map elemento,List input){
        DateTimeFormatter sdf=DateTimeFormat.forPattern("yyyyMMdd");
        LocalDate inizio=new LocalDate(sdf.parseDateTime((String)elemento.get("datada")));
        LocalDate fine=new LocalDate(sdf.parseDateTime((String)elemento.get("dataa")));

        // daysBetween counts whole days from start to end, so a period of n days has daydiff n-1
        // and gets n new searches: the start day and each following day.
        int daydiff=Days.daysBetween(inizio,fine).getDays();
        if(daydiff==0)
            return;
        //creo un elemento per ogni giorno del periodo
        Map mappa=new TreeMap(elemento);
        mappa.put("datada",new SimpleDateFormat("yyyyMMdd").format(inizio.toDate()));
        mappa.put("dataa",new SimpleDateFormat("yyyyMMdd").format(inizio.toDate()));
        input.add(mappa);
        for(int k=0;k<daydiff;k++)
        {
            mappa=new TreeMap(elemento);
            inizio=inizio.plusDays(1);
            mappa.put("datada",new SimpleDateFormat("yyyyMMdd").format(inizio.toDate()));
            mappa.put("dataa",new SimpleDateFormat("yyyyMMdd").format(inizio.toDate()));
            input.add(mappa);
        }
    }

}
