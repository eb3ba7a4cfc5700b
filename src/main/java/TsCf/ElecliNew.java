package TsCf;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import net.htmlparser.jericho.Element;

import uty.Connettore;
import uty.Gerrori;
import uty.IVideo;
import uty.RigaComando;

public class ElecliNew
{
	private static Gerrori err;
	private static Class classe = new ElecliNew().getClass();
	private static IVideo vi;
	private static int tipo=0;
	
    public static void main(String[] args) 
    {
    	// Verifica argomenti in input
    	RigaComando rc = new RigaComando(args,false,classe,"Utilizzo : "+classe.getCanonicalName()
    			+" USER PASSWORD DIR <CDATA=AAAAMMGG> <BYEAR=N> <DELEGANTE=XXXXXXX> <DEBUG> <PROXY=PROXYIP:PROXYPORT>");
        	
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
		// imposta la variabile tipo a 1 oppure ad 0
		tipo=co.tipocassetto;
		
		// Lettura elenco Clienti in automatico
		List acbl=new ArrayList();
		vi.settalabel("Recupero Clienti");
		vi.videolog("Recupero Codici Fiscali...");
		vi.avanza(50);
		// The date window covers rc.backyear years up to rc.gdata and is split whenever the portal
		// reports too many delegations.
		ElecliDateUtil du = new ElecliDateUtil(rc.gdata,rc.backyear,rc.modoelencocf);
		
		String match=" ATTIVE";
		// The match text must follow the requested mode, because the portal message names either
		// active or non-active delegations.
		if (rc.modoelencocf.equals("NATT")) match=" NON ATTIVE";
		String te="";
		
		try
		{
			// Ciclo sugli intervalli di date, fino a coprire l'intero periodo richiesto
			while(true)
			{
				// Invia la request impostando le date;
				vi.videolog("Invio Richiesta limiti : "+du.getStartDate()+" "+du.getEndDate());
				co.generapost(co.clipagenew, du.getPostData());
				if (co.fatal)  System.exit(-1);
				// Controlli Anomalie con relativi temi.
				Element e = co.s.getElementById("errore");
				
				if (e!=null)
				{
					te = e.getTextExtractor().toString().trim().toUpperCase();
					// se trovo più di 300 deleghe, restringo l'intervallo
					if (te.contains("DI 300 DELEGHE"+match))
					{	
						// se l'intervallo è già di un solo giorno, segnalo l'intervallo che aveva sforato !
						if (du.isLast())
						{
							// Error record layout: 8+144+30+8+8 = 198 characters, the same width
							// as a data record.
							acbl.add(String.format("*ERRORE*%-144s%-30s%-8s%-8s","","> 300 DELEGHE",du.getStartDate(),du.getEndDate()));
							// A single-day window still over the limit is recorded and skipped, so
							// the loop always moves forward.
							if (du.isCompleted()) break;
							du.resetdate();
							continue;
						}
						else
						{
							// altrimenti riduco la data fine (indietro)
							du.indietro();
							// The same start date is sent again with a narrower end date.
							continue;
						}
					}
					// se non ci sono deleghe, passo all'intervallo successivo
					else if ((te.startsWith("NON ESISTONO DELEGHE ATTIVE ATTRIBUITE ALL") && !du.isCompleted()) ||
							 (te.startsWith("NON ESISTONO DELEGHE DA ATTIVARE ATTRIBUITE ALL") && !du.isCompleted())
							)
					{
						// An empty window is skipped; on the last window it falls through to the
						// read and completion check.
						du.resetdate();
						continue;
					}
				}
				
				// A questo punto leggo i dati !
				List <Element> tables = co.s.getAllElements("table");
				for (Element t:tables)
				{
					if (t.getAttributeValue("summary")!=null && t.getAttributeValue("summary").equals("La tabella riporta il dettaglio delle deleghe confererite"))
					{
						List<Element> trs = t.getAllElements("tr");
						for (Element tr:trs)
						{
							List<Element> tds = tr.getAllElements("td");
							// Only rows with exactly three cells are data rows; header and other
							// rows are ignored.
							if (tds.size()!=3) continue;
							// Se ci sono tds
							StringBuilder  sb = new StringBuilder();
							sb.append(String.format("%-16s", tds.get(0).getTextExtractor().toString().trim()));
							sb.append(String.format("%-128s", "") );
							// Spaces are removed before parsing dd/MM/yyyy, and the date is
							// written as yyyyMMdd.
							String date = new SimpleDateFormat("yyyyMMdd").format(new SimpleDateFormat("dd/MM/yyyy").parse(tds.get(1).getTextExtractor().toString().trim().replaceAll(" ", "")));
							sb.append(date);
							sb.append(String.format("%-30s", tds.get(2).getTextExtractor().toString().trim()));
							sb.append(du.getStartDate());
							sb.append(du.getEndDate());
							// Data record layout: 16 CF + 128 blanks + 8 date + 30 text + 8 start
							// + 8 end = 198 characters.
							acbl.add(sb.toString());
						}
					}
				}
				
				// The loop ends only when a window reaching the original end date has been
				// processed.
				if (du.isCompleted()) break;
				du.resetdate();
			}
		}
		catch (Throwable t)
		{
			err=new Gerrori(t,classe);
			err.scrivierrore(rc.esito);
			System.exit(-1);
		}
	// scrive l'uscita in formato scrittura in case di successo, altrimenti gerrore ?!
	vi.avanza(100);
	vi.videolog("Procedura Terminata.");
	if (co.fatal)  System.exit(-1);
	co.scriviuscitacassetto(acbl);
	if (co.fatal)  System.exit(-1);
	err=new Gerrori();
	err.seterrore("00|Operazione Completata");
	err.scrivierrore(rc.esito);
	System.exit(0);
    }
}
