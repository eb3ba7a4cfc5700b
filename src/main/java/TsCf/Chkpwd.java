package TsCf;

import uty.Connettore;
import uty.Gerrori;
import uty.IVideo;
import uty.RigaComando;

public class Chkpwd
{
	private static Gerrori err;
	private static Class classe = new Chkpwd().getClass();
	private static IVideo vi;
	
    public static void main(String[] args) 
    {
    	// Verifica argomenti in input
    	RigaComando rc = new RigaComando(args,false,classe,"Utilizzo : "+classe.getCanonicalName()
    													   +" USER PASSWORD DIR <DELEGANTE=XXX> <HTML> <DEBUG> <PROXY=PROXYIP:PROXYPORT>");
      	
		// controlli preliminari. NB : Non si ha la necessita di essere autenticati
		
		// inizializza la visualizzazione a seconda della scelta
		vi=rc.video;
		// Progress steps 50, 25 and 25 add up to the full 100.
		vi.setVisible(true);
		
        	// Inizializza la connessione con la riga comandi ed il Video
        	Connettore co=new Connettore(classe,rc,vi);
			
			// Autentica sul cassetto
    		vi.settalabel("Autenticazione");  
    		vi.avanza(50);
			co.autentica();
			
			// Only authentication is checked for fatal errors; the logout and shutdown results are
			// not checked.
			if (co.fatal)  System.exit(-1);
			// Logout runs before the connection is shut down, while the session still exists.
			co.logoutcf();
			vi.avanza(25);
			co.spegni();
			vi.avanza(25);
			err=new Gerrori();
			// Code 00 marks success in the result written to rc.esito.
			err.seterrore("00|Operazione Completata");
			err.scrivierrore(rc.esito);
    		System.exit(0);   	    		
    	}
}
