/*
 * Carries a coded error from the eErrori enum plus an Italian message chosen for that code in the
 * constructor. getMessage returns that message in place of the standard Exception message.
 * RigaComando throws it for each failed command-line check and hands it to Gerrori when
 * construction fails. The public smotivo field and setSmotivo let the text be replaced after
 * construction.
 */
package uty;

public class TsException extends Exception {

   /**
    * Public and set by the constructor from the code, so getMessage reflects any later assignment
    * made here or through setSmotivo.
    */
   public String smotivo;
   /**
    * Set in the constructor and read back through getErrore; being public, it can also be
    * reassigned directly.
    */
   public eErrori errore;
   
   /**
    * Every constant has a case in the constructor's switch; a constant added without one gets a
    * null message.
    */
   public enum eErrori { GENERICO, ARGNV, INVALID_DIR, INVALID_DACBL, 
       INVALID_PHOST, INVALID_PPORT, AUTHFAIL, NOFORM, NOSCRIPT, NOLINK, 
       NOTODO, INVALIDOPEN_ACBL, AUTHFAIL_PIN, CSS_CATA_FAIL, RETRY_STEP1_IDSOGG, 
       RETRY_STEP2_IDSOGG, RETRY_STEP3_IDSOGG, RETRY_STEP4_IDSOGG, RETRY_STEP5_IDSOGG, 
       WRITEOUT, CLOSEOUT, INVALID_DELEGANTE, INVALIDOPEN_COMUCSV, WRITECSV, CLOSECSV, 
       DELE_NOT_VALID, DELE_ERROR_PAGE, RC_NO_PINCODE, ERR_CASSETTO_UTENZA, RC_NO_AVVPAR, 
       NO_RECORD_OUT, NO_DELE_FOUND, INTRA_INFILE_NOT_FOUND, NEW_PWD_NOT_VALID, CHGPWD_ERROR, 
       AVV_INV_DIR_APP, AVV_ALLFILEDISCARD, DIRKEYERROR, KEYNOTFOUND, NOINPUTFILE, FILEOUTFOUND, 
       ERRORINITAMB, FILENONAUTENTICABILE, FILENONCONTROLLATO, FILENONGESTITO, NORISCONTRO, 
       EOFERR, BBANNOTFOUND, IBANNOTFOUND, BBANERRATO, ERRCONBBAN, ERRCONIBAN, CINERRATO, 
       IBANERRATO, ERROREAUTENTICA, DLLPATHERROR, FILEPROPERROR, DLLNOTFOUND, NOCARDFOUND, 
       NOCERTFOUND, PASSWD_EXPIRED, SOURCE_PDF_NULL, TIMEOUT_NOT_NUMERIC, BYEAR_NOT_NUMERIC,
       INVALID_DATE_FORMAT, CONNESSIONE_FALLITA, SISTER_SESSION_LOCKED, SISTER_NO_MENU,
       SISTER_NO_MENU_CONSULTAZIONI, NORMALIZE_ERROR, SISTER_NO_MENU_INFORMATIVA, PROXY_AUTH_FAIL,
       ELE_NOT_FOUND, ERRORE_CASSETTO_DELEGATO, ANNO7304_NONSPECIFICATO, ANNO7304_NONVALIDO};

   /**
    * The superclass is built without a message, so the text exists only in smotivo; a null errore
    * is stored and then makes the switch throw NullPointerException before smotivo is set.
    */
   public TsException(eErrori errore) {
      
      this.errore = errore;
      
      // Each case assigns one fixed Italian sentence and breaks, so exactly one text is chosen per
      // code.
      switch (errore) {
         
         case GENERICO :
            smotivo = "Errore generico";      
            break;

         // Thrown by RigaComando for too few arguments and also when the TestIntra password is not
         // an integer.
         case ARGNV :
            smotivo = "Numero di argomenti non valido";
            break;
              
         // RigaComando raises it when the temporary directory argument is not an existing
         // directory.
         case INVALID_DIR :
            smotivo = "Direttorio Temporaneo non valido";
            break;
            
         // Raised by RigaComando when testdacbl is true and dirtemp/dacbl does not exist.
         case INVALID_DACBL :
            smotivo = "File \"dacbl\" non trovato"; 
            break;
            
         // RigaComando raises INVALID_PHOST only after the port has parsed, so a proxy option that
         // is bad in both reports INVALID_PPORT below.
         case INVALID_PHOST :
            smotivo = "Proxy Host non valido";
            break;
            
         case INVALID_PPORT :
            smotivo = "Proxy Port non valida";
            break;
                        
         case AUTHFAIL :
            smotivo = "Autenticazione Fallita";
            break;
          
         case NOFORM :
            smotivo = "Impossibile recuperare form";
            break;
                        
         case NOSCRIPT :
            smotivo = "Impossibile continuare recupero documenti. Javascript non trovati !";
            break;
              
         case NOLINK :
            smotivo = "Impossibile continuare recupero documenti. Link documento non trovato !";
            break; 
                        
         case NOTODO :
            smotivo = "Nessuna operazione da eseguire";            
            break;
                   
         // The escaped quotes put the file name between double quotes in the text.
         case INVALIDOPEN_ACBL :
            smotivo = "Impossibile aprire file di uscita \"acbl\"";            
            break;
              
         case AUTHFAIL_PIN :
            smotivo = "Autenticazione Pincode Fallita";
            break;
              
         case CSS_CATA_FAIL :
            smotivo = "Errore recupero fogli di stile";
            break;
          
         // The five retry steps differ only in the step number shown in the text.
         case RETRY_STEP1_IDSOGG :
            smotivo = "Errore Retry Step 1 IdSogg";
            break;
            
         case RETRY_STEP2_IDSOGG :
            smotivo = "Errore Retry Step 2 IdSogg"; 
            break;
            
         case RETRY_STEP3_IDSOGG :
            smotivo = "Errore Retry Step 3 IdSogg";
            break;
            
         case RETRY_STEP4_IDSOGG :
            smotivo = "Errore Retry Step 4 IdSogg";
            break;
              
         case RETRY_STEP5_IDSOGG :
            smotivo = "Errore Retry Step 5 IdSogg";
            break;

         case WRITEOUT :
            smotivo = "Errore scrittura file uscita \"acbl\"";
            break;     
              
         case CLOSEOUT :
            smotivo = "Errore Chiusura file uscita \"acbl\"";
            break;            
                    
         // Unlike DELE_NOT_VALID below, this text marks the delegate as coming from the command
         // line.
         case INVALID_DELEGANTE :
            smotivo = "Delegante non valido - Riga Comando -";
            break;            
                                 
         case DELE_NOT_VALID :
            smotivo = "Delegante non valido";
            break; 
            
         case DELE_ERROR_PAGE :
            smotivo = "Errore recupero pagina scelta  delegante";
            break;
         
         // RigaComando raises it when PINCODE= is missing or empty for any class other than
         // TestIntra and CertificatoVal.
         case RC_NO_PINCODE :
            smotivo = "Pincode non specificato";
            break;
            
         case INVALIDOPEN_COMUCSV :
            smotivo = "Impossibile aprire file di uscita \"comucsv\"";            
            break;

         case WRITECSV :
            smotivo = "Errore scrittura file di uscita \"comucsv\"";
            break;     
              
         case CLOSECSV :
            smotivo = "Errore chiusura file di uscita \"comucsv\"";
            break;
            
         case ERR_CASSETTO_UTENZA :
            smotivo = "Impossibile determinare tipo utenza";
            break;
          
         // Raised by RigaComando for TsAt08.GetAvv when ANNO= or MODO= is absent or empty.
         case RC_NO_AVVPAR :
            smotivo = "Riga Comando Avvisi Telematici non completa (Anno / Modo)";
            break;
            
         case NO_RECORD_OUT :            
            smotivo = "Nessun Record in Uscita";
            break;

         case NO_DELE_FOUND :           
            smotivo = "Nessun Delegante Trovato";
            break;

         // Raised when the path named by the user argument does not exist for TestIntra.
         case INTRA_INFILE_NOT_FOUND :
            smotivo = "File Intra non trovato";
            break;
            
         // Raised for ZenvaFen.CambioPwd when NEWPWD= is missing or empty.
         case NEW_PWD_NOT_VALID:
            smotivo = "Non e' stata specificata la nuova password";
            break;

         case CHGPWD_ERROR:
            smotivo = "Errore cambio password";
            break;

         case PASSWD_EXPIRED:
            smotivo = "Password scaduta";
            break;
      
         case AVV_INV_DIR_APP :      
            smotivo = "Attenzione direttorio appoggio esistente impossibile proseguire";
            break;
            
         case AVV_ALLFILEDISCARD :
            smotivo = "Tutti i file scartati";
            break;
            
         // Raised when the CertificatoVal key path is not a directory; KEYNOTFOUND below is raised
         // when UTENTE.KS is missing from it.
         case DIRKEYERROR :            
            smotivo = "Direttorio Chiavi errato";
            break;
            
         case KEYNOTFOUND :           
            smotivo = "Chiave non trovata (UTENTE.KS)";
            break;                

         case NOINPUTFILE :
            smotivo = "File in ingresso non trovato";
            break;
         
         case FILEOUTFOUND :              
            smotivo = "File destinazione esistente";
            break;

         case ERRORINITAMB :
            smotivo = "Errore inizializzazione ambiente";
            break;

         case FILENONAUTENTICABILE :
            smotivo = "File non autenticabile";
            break;
            
         case FILENONCONTROLLATO :
            smotivo = "File non controllato";
            break;
            
         case FILENONGESTITO :
            smotivo = "File non gestito dalla versione corrente di Entratel";
            break;
            
         case NORISCONTRO :
            smotivo = "Impossibile calcolare il codice di riscontro";
            break; 
            
         case EOFERR :
            smotivo = "Caratteristiche fine record errate";
            break;  
           
         // The \n splits the message over two lines when it is printed as-is; IBANNOTFOUND and
         // CONNESSIONE_FALLITA do the same.
         case BBANNOTFOUND :
            smotivo = "La fornitura richiede il codice BBAN.\nImpossibile proseguire !";
            break;
            
         case IBANNOTFOUND :
            smotivo = "La fornitura richiede il codice IBAN.\nImpossibile proseguire !";
            break; 
            
         case BBANERRATO:
            smotivo = "Codice BBAN Errato"; 
            break;  
            
         case ERRCONBBAN : 
            smotivo = "Errore controllo BBAN";
            break;
            
         case ERRCONIBAN :
                smotivo = "Errore controllo IBAN";
            break;
          
         case CINERRATO :
            smotivo = "Codice CIN Errato";
            break;
            
         case IBANERRATO :
            smotivo = "Codice IBAN Errato";
            break;
            
         case ERROREAUTENTICA :
            smotivo = "Errore Autenticazione File";
            break;
            
         // These three come from the PCSCHelper checks: a bad DLLPATH directory, a missing
         // property file, and OCFPCSC1.dll absent from the chosen folder.
         case DLLPATHERROR:
            smotivo = "Path Dll non trovata";
            break;
               
         case FILEPROPERROR :
            smotivo = "File propriet\u00e0 SmartCard non trovato";
            break;

         case DLLNOTFOUND :
            smotivo = "DLL non Trovata";
            break;            

         case NOCARDFOUND :
            smotivo = "Nessuna Smart Card rilevata";
            break;
               
         case NOCERTFOUND :
            smotivo = "Nessun Certificato Trovato";
            break;
            
         case SOURCE_PDF_NULL :
            smotivo = "Dati sorgente per conversione ricevute pdf nulli";            
            break;
            
         // Shared by the TIMEOUT= and SOTIMEOUT= options, both of which must parse as int.
         case TIMEOUT_NOT_NUMERIC :
            smotivo = "Formato timeout non valido (Intero)"; 
            break; 

         case BYEAR_NOT_NUMERIC :
            smotivo = "Anni indietro non numerico (Intero)";  
            break;
            
         // AAAAMMDD is the Italian spelling of the yyyyMMdd pattern that RigaComando uses to parse
         // CDATA=.
         case INVALID_DATE_FORMAT :
            smotivo = "Formato data non coerente (AAAAMMDD)"; 
            break;
            
         case CONNESSIONE_FALLITA :
            // Concatenated at compile time into one string, with a line break before the second
            // sentence.
            smotivo = "Tentativo di connessione ad Entratel FALLITO." + 
                      "\nSi prega di riprovare."; 
            break;
           
         case SISTER_SESSION_LOCKED :
            smotivo = "Utente collegato da altra postazione";
            break;
            
         case SISTER_NO_MENU :
            smotivo = "Menu Selezione operazioni non rilevato";
            break;
            
         case SISTER_NO_MENU_CONSULTAZIONI :
            smotivo = "Link Consultazioni non Disponibile";
            break;
           
         case NORMALIZE_ERROR :
            smotivo = "Errore Normalizzazione Richiesta";
            break;
            
         case SISTER_NO_MENU_INFORMATIVA :
            smotivo = "Link Informativa non Disponibile";
            break;
            
         case PROXY_AUTH_FAIL :
            smotivo = "Autenticazione Proxy Fallita";
            break;
           
         case ELE_NOT_FOUND :
            smotivo = "Elemento tabella 730 non trovato";
            break;
            
         case ERRORE_CASSETTO_DELEGATO :
            smotivo = "Errore delega cassetto fiscale";
            break;
           
         // The text shows the expected option form, ANNO= with a year; RigaComando raises it for
         // R7304.Get7304 when ANNO= is absent or empty.
         case ANNO7304_NONSPECIFICATO :
            smotivo = "Anno di riferimento 730/4 non specificato (ANNO=20xx)";
            break;   
          
         // Its text states 2017 as the lowest accepted year.
         case ANNO7304_NONVALIDO :
            smotivo = "Anno di riferimento 730/4 non valido (ANNO >= 2017)";
            break;   

         // No current constant reaches this branch, since all have cases; it would leave smotivo
         // null.
         default :
            break;
   
      }
   }

  
   /**
    * Returns the code-specific text instead of the null that the message-less superclass holds, so
    * any getMessage caller, including Throwable.toString, sees the Italian sentence.
    */
   @Override
   public String getMessage() {
      return smotivo;
   }
   
   /**
    * Returns the code given to the constructor, or whatever was later assigned to the public
    * field.
    */
   public TsException.eErrori getErrore() {
      return errore;
   }
   
   
   /**
    * Replaces the text without changing the code, so the message no longer has to match the
    * default for getErrore's value.
    */
   public void setSmotivo(String smotivo) {
      this.smotivo = smotivo;
   }
}
