package TsCf;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import uty.Connettore;
import uty.Gerrori;
import uty.IVideo;
import uty.RigaComando;
import uty.TsException;

public class GetCfOther01
{
	// Lista dei record da elaborare
	private static ArrayList Records;
	private static Gerrori err;
	private static Class classe = new GetCfOther01().getClass();
	private static IVideo vi;
	private static int tipo=0;
	public static void main(String[] args) 
	{
    	// Verifica if no arguments
    	RigaComando rc = new RigaComando(args,true,classe,"Utilizzo : "+classe.getCanonicalName()
    			+" USER PASSWORD DIR <DELEGANTE=XXXXXXX> <DEBUG> <PROXY=PROXYIP:PROXYPORT>");
        	
		// inizializza la visualizzazione a seconda della scelta
		vi=rc.video;
		vi.setVisible(true);
        	
        // Inizializza la connessione con la riga comandi ed il Video
		Connettore co=new Connettore(classe,rc,vi);
		// Autentica l'utente al portale
		vi.settalabel("Autenticazione");  
		co.autentica();
		if (co.fatal)  System.exit(-1);
		// Controlla il cassetto  ed il tipo di abilitazione dello stesso
		co.controllautenzacassetto();
		if (co.fatal)  System.exit(-1);
		// imposta la variabile tipo a 1 oppure ad 0.
		tipo=co.tipocassetto;
		// popola Records()
		popolainput(rc);	
		List acbl=new ArrayList();
		// Each record logs in to its own cassetto, collects every link, then logs off before the
		// next one.
		for (Map record:(ArrayList<Map>) Records)
		{
			vi.avanza(0, 0.0F);
			// Ricavo il Contenuto della pagina
			vi.settalabel("Recupero Dati");
			co.eseguilogincassetto(record);
			if (co.fatal)  System.exit(-1);
			ArrayList<String> vettorelinks=co.getother01links();
			float inc=0;
			int numrec=0;	
			try
			{
				// Integer division: 3 links give 33 per step; with no links the exception is
				// caught and inc stays 0.
				inc=100/vettorelinks.size();
			} 
			catch(Throwable t)
			{
				t.printStackTrace();
			}
			for (String link:vettorelinks)
			{	
				numrec++;
				acbl.addAll(co.getother01contents(record,link));
				if (co.fatal)  System.exit(-1);
				vi.avanza(numrec,inc);
			}
			vi.avanza(100);
			co.eseguilogoffcassetto();
			if (co.fatal)  System.exit(-1);
		}
		vi.avanza(0);
		// Logoff Cassetto
		vi.settalabel("Chiusura");
		co.logoutcf();
		if (co.fatal)  System.exit(-1);
		vi.avanza(100);
		co.spegni();
		if (co.fatal)  System.exit(-1);
		// scrive l'uscita in formato scrittura in case di successo, altrimenti gerrore ?!
		co.scriviuscitacassetto(acbl);
		if (co.fatal)  System.exit(-1);
		err=new Gerrori();
		err.seterrore("00|Operazione Completata");
		err.scrivierrore(rc.esito);
		System.exit(0);
	}
    private static void popolainput(RigaComando rc)
    {
    	Records = new ArrayList();
    	BufferedReader bufferedreader = null;
 		// Ogni riga è costituita da CF con PINCODE 
 		try 
 		{
 			bufferedreader = new BufferedReader(new FileReader(rc.dacbl));
 	        for(String linea = bufferedreader.readLine(); linea != null; linea = bufferedreader.readLine()) 
 	    	{
 	    		// A valid line is exactly 26 characters: 16 for CF and 10 for PINCODE.
 	    		if (linea.length()!=26)
 	    		{
 	    			vi.videolog("Record Scartato : "+linea.length());
 	    			continue;
 	    		}
 	    		Map Mappa=new TreeMap();
 	    		// With tipo 1 the CF part must be blank, since only the PINCODE is accepted.
 	    		if (GetCfOther01.tipo==1 && !linea.substring(0, 16).trim().equals(""))
 	    		{
 	    			vi.videolog("Record Scartato. Il tipo di utenza prevede solo il post del PINCODE !");
 	    			continue;
 	    		}
 	    		Mappa.put("CF"      ,linea.substring(0,16).trim());
 	    		Mappa.put("PINCODE" ,linea.substring(16,26).trim());
 	    		Records.add(Mappa);
 	    	}
 			bufferedreader.close();
 		}
 		catch(Throwable throwable) 
 		{
 			throwable.printStackTrace();
 			// Any read failure discards every record read so far, which leads to the NOTODO error
 			// below.
 			Records = new ArrayList();
 		}
 		try
 		{ 
 			// No valid record, whether from an empty file, only rejected lines or a read error,
 			// ends the run with code -1.
 			if (Records.isEmpty())
 			{
 				throw new TsException(TsException.eErrori.NOTODO);
 			}
 		}
 		catch (TsException ts)
 		{
 			err=new Gerrori(ts,classe);
 			err.scrivierrore(rc.esito);
 			System.exit(-1);   	    		
 		}
	} 
}
