/*
 * Parses a program's command-line arguments into public fields that later code reads, using one of
 * two layouts chosen by the constructor. The full constructor takes user, password and temporary
 * directory as its first three arguments and builds the work-file paths inside that directory. It
 * then reads bare-word or KEY=value options, deletes stale output files and runs checks keyed on
 * the caller's canonical class name. The RC constructor takes only the directory and two path
 * options, with extra file checks for one smart-card class. Both pass any TsException to Gerrori
 * with the esito path, print the usage text and exit with status -1.
 */
package uty;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

public class RigaComando {
   public String utente = "";
   public String password = "";
   public String newpwd = ""; 
   public String pincode = "";
   public String delegante = "";
   public String dirtemp = "";
   public String dacbl = "";
   public String acbl = "";
   public String proxyh = "";
   /**
    * These start as bare relative names; the full constructor rebuilds both under dirtemp, while
    * the RC constructor rebuilds only esito and leaves lastrec as "lastrec".
    */
   public String esito = "esito";
   public String lastrec = "lastrec";
   public String filetemp = "";  
   public boolean isScambiCee = false;
   public int proxyp = 0;
   public boolean debug = false;   
   public boolean html = false;
   public int timeout = 0;
   public int sotimeout = 0;
   public String comucsv = "";
   /**
    * Static, so all instances share it; each failing constructor replaces it just before writing
    * the error.
    */
   private static Gerrori err;
   public String avvanno = "";
   public String avvmodo = "";
   private static String FS = File.separator;
   public String dllpath = ""; 
   public String fileprop = "";   
   /**
    * Stays 4 unless a BYEAR= option supplies another integer; the value is not range-checked.
    */
   public int backyear = 4;
   /**
    * Holds the moment of construction until a valid CDATA= option overwrites it with that date at
    * midnight.
    */
   public GregorianCalendar gdata = new GregorianCalendar();
   public String modoelencocf = "ATT";
   /**
    * Null until a NOVIDEO option creates a NoVideo or the full constructor's last step creates a
    * Video; the RC constructor leaves it null.
    */
   public IVideo video = null; 
   /**
    * Unlike the other string options these default to null, so an absent PROXYAUTH= option leaves
    * null while "PROXYAUTH=:" gives two empty strings.
    */
   public String proxyuser = null;
   public String proxypwd = null;
   public boolean tssspa = false;
    
   // CONSTRUTTORE PER TUTTI I TS
 
   public RigaComando(String[] argomenti, boolean testdacbl, Class classe, String utilizzo) {
   
      // The first three arguments are positional and every later one is an option; testdacbl
      // decides whether dirtemp/dacbl must already exist, and classe selects the per-program
      // checks at the end.
      int k;      
      
      try {
      
         // A failure here or at the directory test happens before esito is rebuilt, so those
         // errors are written to the relative name "esito".
         if (argomenti.length < 3)
            throw new TsException(TsException.eErrori.ARGNV);
                         
         // I PRIMI 3 ARGOMENTI SONO OBBLIGATORI
      
         utente = argomenti[0];
         password = argomenti[1];
         dirtemp = argomenti[2];
         
         // direttorio temporaneo
         
         File testdir = new File(dirtemp);
         // isDirectory is false both for a missing path and for a plain file, and both give
         // INVALID_DIR.
         if (!testdir.isDirectory())
            throw new TsException(TsException.eErrori.INVALID_DIR);
                       
         // Paths are joined with the platform separator, so dirtemp "/tmp/w" gives "/tmp/w/dacbl"
         // on Unix.
         dacbl = dirtemp + FS + "dacbl";
         acbl = dirtemp + FS + "acbl";
         filetemp = dirtemp + FS + "filetemp";
         
         // Set before the dacbl check and option parsing, so their errors are written into the
         // temp directory and not to the bare default name.
         esito = dirtemp + FS + "esito";
         lastrec = dirtemp + FS + "lastrec";
         comucsv = dirtemp + FS + "comucsv";
         
         // file dacbl
         
         if (testdacbl) {
            // exists() is used here, so a directory named dacbl passes as well as a file.
            testdir = new File(dacbl);
            if (!testdir.exists())
               throw new TsException(TsException.eErrori.INVALID_DACBL);
         }

         
         // ALTRI PARAMETRI
        
         int indiceuguale;
         int indiceduepunti;
   
         String sproxyhost;
         String sproxyport;
         String daprocessare;
         
         // Options start at index 3; an argument that matches no branch is silently ignored.
         for (k = 3; k < argomenti.length; k++) {
         
            // Matching is case-insensitive; bare words must equal the keyword after trimming,
            // while keyed options only need to start with it and contain the separator.
            daprocessare = argomenti[k].trim();
            
            // Both indexes are of the first occurrence, so only the first '=' or ':' splits and
            // any later ones stay in the value.
            indiceuguale = daprocessare.indexOf("=");
            indiceduepunti = daprocessare.indexOf(":");
                    
            if (daprocessare.equalsIgnoreCase("DEBUG"))
               debug = true;
               
            else if (daprocessare.equalsIgnoreCase("NOVIDEO"))    
               video = new NoVideo(this);            

            else if (daprocessare.equalsIgnoreCase("HTML"))
               html = true;
               
            else if (daprocessare.equalsIgnoreCase("TSSSPA"))
               tssspa = true;
                  
            else if ((daprocessare.toUpperCase().startsWith("PROXY=")) && (indiceduepunti != -1)) {

               // The host lies between the first '=' and the first ':' and the port is the rest:
               // "PROXY=host:8080" has '=' at 5 and ':' at 10, giving "host" and "8080".
               sproxyhost = daprocessare.substring(indiceuguale + 1, indiceduepunti);
               sproxyport = daprocessare.substring(indiceduepunti + 1);
               
               try {
                  // The port is parsed before the host is tested, so "PROXY=:x" reports
                  // INVALID_PPORT rather than INVALID_PHOST.
                  proxyp = Integer.parseInt(sproxyport.trim());
               }
               catch (Exception t) {
                  throw new TsException(TsException.eErrori.INVALID_PPORT);
               }
                  
               if (sproxyhost.length() == 0)
                  throw new TsException(TsException.eErrori.INVALID_PHOST);
                  
               proxyh = sproxyhost.trim();
               
            }
            else if ((daprocessare.toUpperCase().startsWith("PROXYAUTH=")) && (indiceduepunti != -1)) {
            
               // Neither part is trimmed or checked; "PROXYAUTH=u:p" gives user "u" and password
               // "p", and any further colons remain in the password.
               proxyuser = daprocessare.substring(indiceuguale + 1, indiceduepunti);
               proxypwd = daprocessare.substring(indiceduepunti + 1);   
               
            }
            else if (daprocessare.toUpperCase().startsWith("DELEGANTE") && (indiceuguale != -1)) {
               // The value is the raw text after the first '=', so "DELEGANTE=" leaves an empty
               // string, the same as omitting the option; the same holds for the four options
               // below.
               delegante = daprocessare.substring(indiceuguale + 1);   
            }
             
            else if (daprocessare.toUpperCase().startsWith("PINCODE") && (indiceuguale != -1)) {            
               pincode = daprocessare.substring(indiceuguale + 1);
            }
            
            else if (daprocessare.toUpperCase().startsWith("MODO") && (indiceuguale != -1)) {            
               avvmodo = daprocessare.substring(indiceuguale + 1);
            }
            
            else if (daprocessare.toUpperCase().startsWith("ANNO") && (indiceuguale != -1)) {            
               avvanno = daprocessare.substring(indiceuguale + 1);
            }
               
            else if (daprocessare.toUpperCase().startsWith("NEWPWD") && (indiceuguale != -1)) {            
               newpwd = daprocessare.substring(indiceuguale + 1);
            }
               
            else if (daprocessare.toUpperCase().startsWith("TIMEOUT") && (indiceuguale != -1)) {
               try {
                  // The argument was trimmed only at its ends, so "TIMEOUT= 5" keeps the space and
                  // parseInt rejects it.
                  timeout = Integer.parseInt(daprocessare.substring(indiceuguale + 1));
               }
               catch (Exception t) { 
                  throw new TsException(TsException.eErrori.TIMEOUT_NOT_NUMERIC); 
               }
            }
            
            else if (daprocessare.toUpperCase().startsWith("SOTIMEOUT") && (indiceuguale != -1)) {
               try {
                  sotimeout = Integer.parseInt(daprocessare.substring(indiceuguale + 1));
               }
               catch (Exception t) { 
                  throw new TsException(TsException.eErrori.TIMEOUT_NOT_NUMERIC); 
               }
            }
            
            else if (daprocessare.toUpperCase().startsWith("BYEAR") && (indiceuguale != -1)) {
            
               try {
                  backyear = Integer.parseInt(daprocessare.substring(indiceuguale + 1));  
               }
               catch (Exception t) {
                  throw new TsException(TsException.eErrori.BYEAR_NOT_NUMERIC); 
               }
               
            }
            
            else if (daprocessare.toUpperCase().startsWith("CDATA") && (indiceuguale != -1)) {
               
               try {    
                  // The pattern expects a four-digit year, then month and day with no separators;
                  // only ParseException is mapped to INVALID_DATE_FORMAT.
                  SimpleDateFormat formato = new SimpleDateFormat("yyyyMMdd");            
                  gdata.setTime(formato.parse(daprocessare.substring(indiceuguale + 1)));   
               }
               catch (ParseException ex) {
                  throw new TsException(TsException.eErrori.INVALID_DATE_FORMAT); 
               }
                
            }
            
            else if (daprocessare.toUpperCase().startsWith("ELEMODE") && (indiceuguale != -1))               
               modoelencocf = daprocessare.substring(indiceuguale + 1); 
              
         }
            
         // elimina i files di lavoro
         
         testdir = new File(acbl);
         // Stale outputs are removed after parsing and before the class checks; delete() just
         // returns false when a file is missing, and dacbl and lastrec are not deleted here.
         testdir.delete();
         
         testdir = new File(filetemp);
         testdir.delete();
   
         testdir = new File(esito);
         testdir.delete();
   
         testdir = new File(comucsv);
         testdir.delete();
         
         // controllo informazioni specifiche per verificare ts
          
         if (!classe.getCanonicalName().equals("TsIntra.TestIntra") && 
             !classe.getCanonicalName().equals("ZenvaFen.CertificatoVal"))
            if (pincode.equals(""))
               throw new TsException(TsException.eErrori.RC_NO_PINCODE);
         
         // Class checks compare canonical names such as "TsAt08.GetAvv"; the pincode rule just
         // above applies to every class except TsIntra.TestIntra and ZenvaFen.CertificatoVal.
         if (classe.getCanonicalName().equals("TsAt08.GetAvv")) 
            if (avvanno.equals("") || avvmodo.equals(""))
               throw new TsException(TsException.eErrori.RC_NO_AVVPAR);   
               
         // Only the presence of ANNO= is checked here, not its value.
         if (classe.getCanonicalName().equals("R7304.Get7304")) 
            if (avvanno.equals(""))
               throw new TsException(TsException.eErrori.ANNO7304_NONSPECIFICATO);   
                  
         if (classe.getCanonicalName().equals("ZenvaFen.CambioPwd"))            
            if (newpwd.equals(""))
               throw new TsException(TsException.eErrori.NEW_PWD_NOT_VALID);
               
         // For this class the password argument is a numeric flag, with 1 setting isScambiCee, and
         // utente must name an existing path.
         if (classe.getCanonicalName().equals("TsIntra.TestIntra")) {
                      
            try {
               // Any other integer leaves isScambiCee false; a non-integer password fails with
               // ARGNV.
               if (Integer.parseInt(password.trim()) == 1)
                  isScambiCee = true;
            }
            catch (Exception exc) {
               throw new TsException(TsException.eErrori.ARGNV);                 
            }   
         
            testdir = new File(utente);
            if (!testdir.exists())
               throw new TsException(TsException.eErrori.INTRA_INFILE_NOT_FOUND);           
         }   
             
         if (classe.getCanonicalName().equals("ZenvaFen.CertificatoVal")) {
            
            // Here utente must be a directory that holds a file named UTENTE.KS.
            testdir = new File(utente);
            if (!testdir.isDirectory())
               throw new TsException(TsException.eErrori.DIRKEYERROR);
               
            testdir = new File(utente + FS + "UTENTE.KS");
            if (!testdir.exists())
               throw new TsException(TsException.eErrori.KEYNOTFOUND);
                 
         }
                          
         // Created last, so Video is handed an object whose options are all parsed, whereas
         // NoVideo is created mid-loop with only the fields set so far.
         if (video == null)
            video = new Video(this);
              
      }
      
      catch (TsException t) {
      
         // Any TsException from the steps above lands here: the error goes to the current esito
         // path, the usage text goes to standard output and the process exits with status -1, so
         // the constructor returns normally only when no TsException occurred.
         err = new Gerrori(t, classe);         
         err.scrivierrore(esito);
               
         System.out.println(utilizzo);
         System.exit(-1);
      }
   }
   
   // CONSTRUTTORE PER RC
  
   public RigaComando(String[] argomenti, Class classe, String utilizzo) {
   
      // Argument 0 is the temporary directory and later ones are DLLPATH= or FILEPROP= options;
      // only acbl and esito are derived, and the other path fields keep their defaults.
      int k;
      int indiceuguale;
      
      String daprocessare;
      
      try {
      
         // With no arguments, esito is still the relative name "esito" when the error is written.
         if (argomenti.length < 1)
            throw new TsException(TsException.eErrori.ARGNV);
                         
         dirtemp = argomenti[0];
         File testdir = new File(dirtemp);
         if (!testdir.isDirectory())
            throw new TsException(TsException.eErrori.INVALID_DIR);
                        
         acbl = dirtemp + FS + "acbl";
         esito = dirtemp + FS + "esito";
         
         for (k = 1; k < argomenti.length; k++) {
         
            daprocessare = argomenti[k].trim();
            indiceuguale = daprocessare.indexOf("=");
         
            // Same prefix rule as the full constructor; unmatched arguments are ignored.
            if (daprocessare.toUpperCase().startsWith("DLLPATH") && (indiceuguale != -1))
               dllpath = daprocessare.substring(indiceuguale + 1);
               
            else if (daprocessare.toUpperCase().startsWith("FILEPROP") && (indiceuguale != -1))
               fileprop = daprocessare.substring(indiceuguale + 1);               
                               
         }
         
         testdir = new File(acbl);
         testdir.delete();
         
         testdir = new File(esito);
         testdir.delete();
         
         if (classe.getCanonicalName().equals("TsSmartCard.PCSCHelper")) {
            
            // With DLLPATH given, that directory must exist and contain OCFPCSC1.dll; otherwise
            // the file is looked for under a DLL folder in the working directory.
            if (!dllpath.equals("")) {
               
               testdir = new File(dllpath);
               if (!testdir.isDirectory())
                 throw new TsException(TsException.eErrori.DLLPATHERROR);
                 
               testdir = new File(dllpath + FS + "OCFPCSC1.dll");
               if (!testdir.exists())
                  throw new TsException(TsException.eErrori.DLLNOTFOUND); 
                                
            }
            else {
               // user.dir is the JVM's working directory, so "/app" gives "/app/DLL/OCFPCSC1.dll".
               testdir = new File(System.getProperty("user.dir") + FS + "DLL" + FS + "OCFPCSC1.dll");
               if (!testdir.exists())
                  throw new TsException(TsException.eErrori.DLLNOTFOUND);                   
            } 
            
             // FILEPROP is optional; when given, it must name an existing path, either file or
             // directory.
             if (!fileprop.equals("")) {
               
               testdir = new File(fileprop);
               if (!testdir.exists())
                 throw new TsException(TsException.eErrori.FILEPROPERROR);              
             
            }            
                  
         }
                         
      }
      
      catch (TsException t) {
      
         // Failures are handled as in the full constructor: written to esito, usage printed, exit
         // status -1.
         err = new Gerrori(t, classe);         
         err.scrivierrore(esito);
               
         System.out.println(utilizzo);
         System.exit(-1);
      }
   }
}
