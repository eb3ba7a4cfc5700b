package TsCf;

import java.util.ArrayList;
import java.util.List;

import net.htmlparser.jericho.Element;

import uty.Connettore;
import uty.Gerrori;
import uty.IVideo;
import uty.RigaComando;

public class Elecli
{
	private static Gerrori err;
	private static Class classe = new Elecli().getClass();
	private static IVideo vi;
	private static int tipo=0;
	
    public static void main(String[] args) 
    {
    	// Verifica argomenti in input
    	RigaComando rc = new RigaComando(args,false,classe,"Utilizzo : "+classe.getCanonicalName()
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
		tipo=co.tipocassetto;
	// Lettura elenco Clienti in automatico
	List acbl=new ArrayList();
	vi.settalabel("Recupero Clienti");
	vi.videolog("Recupero Codici Fiscali...");
	vi.avanza(50);
	// Richiede la pagina dei clienti
	try 
	{
		// Exceptions from the request are swallowed here; a failure shows up only through co.fatal
		// or a null co.s below.
		co.generaget(co.clipage);
	}
	catch (Throwable t) {};
	if (co.fatal)  System.exit(-1);
	// Legge la tabella dei clienti
	if (co.s!=null)
	{
		// Only the first table with class "ricevute" is read; with none the list stays empty and
		// an empty output is still written.
		List<Element> tables = co.s.getAllElementsByClass("ricevute");	
		if (tables.size()>0)
		{
			Element table = tables.get(0);	              
			List<Element> tds = table.getAllElements("td");
			vi.avanza(75);
				for (Element td : tds)
				{
					// Only the cells whose headers attribute is codFisCli, the client's fiscal
					// code, are read; each cell text becomes one record.
					if (td.getAttributeValue("headers")==null || !td.getAttributeValue("headers").trim().equals("codFisCli")) continue;
					// Each value is left-aligned and space-padded to at least 16 characters.
					acbl.add(String.format("%-16s", td.getTextExtractor().toString().trim()));
				}
		}			
	}
	vi.avanza(100);
	vi.videolog("Procedura Terminata.");
	if (co.fatal)  System.exit(-1);
	// The list is written even when empty.
	co.scriviuscitacassetto(acbl);
	if (co.fatal)  System.exit(-1);
	err=new Gerrori();
	err.seterrore("00|Operazione Completata");
	err.scrivierrore(rc.esito);
	System.exit(0);
    }	
}
