/*
 * Logs the user in to the Agenzia delle Entrate telematici site through the system browser.
 * controlloparametri turns the arguments into a map. main writes a page whose form posts user,
 * password and PIN on load, and copies the bundled jquery.min.js next to it. It then writes
 * weblogin.htm, a frameset whose visible frame loads that page and whose script walks on to the
 * delegante choice and the services page. All files are written through scrivierrore and
 * scriviuscita.
 */
package ZenvaFen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.swing.JOptionPane;

public class weblogin1 {
    private static String FS = File.separator;
    private static final String errMsg = "Errore nel lanciare il Browser";

    /**
     * Writes the page that auto-posts the login form, plus a frameset page around it. It then
     * opens the frameset in the system browser, removes the login form page once the browser has
     * had the time to load it, and always exits with status 0 once the parameters are valid.
     */
    public static void main(String[] args) {
        // Creo i file
        Map rigacomando = controlloparametri(args, "Utilizzo : weblogin USERNAME PASSWORD DIRETTORIO <DELEGANTE=FOO>");
        // A null map means the arguments were refused and the reason was already printed; 01 goes
        // to a file named esito in the working directory.
        if (rigacomando == null)
        {
            scrivierrore("01|Errore parametri riga di comando", "esito");
            System.exit(1);
        } 
        String dirtemp = rigacomando.get("DIR").toString() ;
        // weblogin.htm has a fixed name, while the form page and the script copy get random UUID
        // names in the same directory, so each run writes new files for them.
        String openlogin = dirtemp + FS + "weblogin.htm";
        String inner = dirtemp + FS + UUID.randomUUID().toString() + ".htm" ;
        String jquery = dirtemp + FS + UUID.randomUUID().toString() ;
        // Scrittura del contenuto del file
        String out = String.format("<!DOCTYPE html>\n" +
                                    "<html>\n" +
                                    "<head></head>\n" +
                                    "<body onload=\"document.forms['logonForm'].submit()\">\n" +
                                    "<form name=\"logonForm\" method=\"post\" action=\"https://telematici.agenziaentrate.gov.it/TelentWebLogin/j_security_check\">\n" + 
                                    "        <input type=\"hidden\" name=\"j_username\" value=\"%s\">\n" + 
                                    "        <input type=\"hidden\" name=\"j_password\" value=\"%s\"> \n" +
                                    "        <input type=\"hidden\" name=\"codicepin\" value=\"%s\"> \n" + 
                                    "</form>\n" + 
                                    "</body>\n" + 
                                    "</html>",
                                    escapehtml(rigacomando.get("USER").toString()) ,
                                    escapehtml(rigacomando.get("PASSWORD").toString()) ,
                                    escapehtml(rigacomando.get("PINCODE").toString()) );
        
        
        // Any exception in this block is dropped, and the frameset is still written.
        try {
            PrintStream ps = new PrintStream(new File(inner));
            ps.print(out);
            ps.flush();
            ps.close();
            // getResourceAsStream looks up jquery.min.js next to the weblogin1 class on the class
            // path.
            InputStream is = new weblogin1().getClass().getResourceAsStream("jquery.min.js");
            scriviuscita(is, jquery);
            }catch(Exception e){
        }
       
        List uscita = new ArrayList() ;
        uscita.add("<!-- saved from url=(0041)https://telematici.agenziaentrate.gov.it/ -->");
        uscita.add("<!DOCTYPE html>");
        uscita.add("<html>");
        uscita.add("<head>");
        // Definiti i Javascript che faranno tutto il lavoro sporco
        uscita.add(String.format("<script src=\"file://%s\"></script>",jquery.replaceAll("\\\\","/")));
        // fatto counts the handled load events of the pieno frame. The first sets it to 0 when a
        // delegante is given and to 1 otherwise. From 0, the next load moves it to 1 and opens the
        // delegante choice. From 1, a load moves it to 2 and opens the services page, and later
        // loads do nothing. Without a delegante, the services page thus follows the first load
        // after the start.
        uscita.add(String.format("<script type=\"text/javascript\">\n" + 
                                    "    var fatto = -1;\n" +
                                    "\t$(document).ready( function(){\n" +
                                    "  \t  $('#pieno').on(\"load\", function() {\n" +
                                    "\t\t    url = '';\n" +
                                    "\t\t    switch(fatto) {\n" +
                                    "\t\t\t\tcase -1:\n" +
                                    "\t\t\t\t  fatto = %d;\n" + 
                                    "\t\t\t\t  break;\n" + 
                                    "\t\t\t\tcase 0:\n" +
                                    "   \t\t          fatto++;\n" + 
                                    "  \t\t          $(this).attr(\"src\", \"https://telematici.agenziaentrate.gov.it/Servizi/Utente/SceltaProfilo/AssociazioneProfilo1.do?sceltaDelegante=%s\"); // scelta delegante\n" +
                                    " \t\t\t\t  break;\n" + 
                                    "\t\t\t\tcase 1:\n" +
                                    "   \t\t          fatto++;\n" + 
                                    "  \t\t          $(this).attr(\"src\", \"https://telematici.agenziaentrate.gov.it/Servizi\"); // pagina servizi\n" +
                                    "\t\t\t\t  break;\n" + 
                                    "\t\t\t\tdefault:\n" +
                                    "\t\t\t\t break;\n" +
                                    "\t\t\t}\n" +
                                    "\t  });\t  \n" +
                                    "\t});\n" +
                                    "</script>" , ((rigacomando.get("DELEGANTE").toString().equals(""))? 1:0), rigacomando.get("DELEGANTE").toString()));

        uscita.add("</head>");
        // rows="0,*" gives the vuoto frame no height and the whole window to pieno, which starts
        // on the form page.
        uscita.add("<frameset rows=\"0,*\" border=\"0\">");
        uscita.add(" <frame id=\"vuoto\" name=\"vuoto\">");
        uscita.add(" <frame id=\"pieno\" name=\"pieno\" src=\"file://" + inner.replaceAll("\\\\","/") + "\">" );
        uscita.add("</frameset>");
        uscita.add("</html>"); 
        scriviuscita(uscita, openlogin);
        String starturl = "file:" + openlogin.replaceAll("\\\\","/") ;

        String osName = System.getProperty("os.name");
        
        try {
            // On Mac OS nothing is opened: the message is printed, and the program still waits and
            // deletes the form page.
            if (osName.startsWith("Mac OS")) {
                System.out.println("Sistema non supportato");
              } else if (osName.startsWith("Windows")) {
                 Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + starturl);
                } else { //assume Unix or Linux
                    // which is run for each name in this order. The first name with exit status 0
                    // is taken, and the loop condition stops the search there.
                    String[] browsers = { "firefox", "opera", "konqueror", "epiphany", "mozilla", "netscape" };
                    String browser = null;
                    for (int count = 0; count < browsers.length && browser == null; count++)
                        if (Runtime.getRuntime().exec(
                                new String[] { "which", browsers[count] }).waitFor() == 0)
                            browser = browsers[count];
                    if (browser == null)
                        throw new Exception("Non riesco a trovare un Browser");
                    else
                        Runtime.getRuntime().exec(new String[] { browser, starturl });
                    }
            }catch(Exception e){
                // Launch failures, a browser not found included, are shown in a dialog instead of
                // ending the run.
                JOptionPane.showMessageDialog(null, errMsg + ":\n" + e.getLocalizedMessage());
            }
        // The login form page holds user, password and PIN in clear text: it is deleted once the
        // browser, started above, has had the time to read it.
        try {
            Thread.sleep(30000);
            }catch(InterruptedException e){
        }
        new File(inner).delete();
        System.exit(0);
    }

    // Rende sicuro un valore da inserire in un attributo HTML
    private static String escapehtml(String valore) {
        // The ampersand must be replaced first. Otherwise the "&" in the entities added by the
        // later replacements would be escaped again, so for example "<" would become "&amp;lt;".
        return valore.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Returns null, after printing why, when there are fewer than 3 arguments, when the third is
     * not an existing directory, or when no PINCODE value is given. Otherwise the map holds USER,
     * PASSWORD, DIR, DELEGANTE and PINCODE, all trimmed, with DELEGANTE empty by default.
     */
    public static Map controlloparametri(String[] args, String utilizzo) {
        Map ritorno = new TreeMap() ;
        if (args.length < 3)
        {
            System.out.println(utilizzo);
            return null; 
        }
        File chkdir = new File(args[2].trim()) ;
        if (! chkdir.isDirectory())
        {
            System.out.println("Direttorio di destinazione non valido");
            return null ;
        }
        ritorno.put("USER", args[0].trim());
        ritorno.put("PASSWORD", args[1].trim());
        ritorno.put("DIR", args[2].trim());
        ritorno.put("DELEGANTE", "" );
        ritorno.put("PINCODE", "");
        for (int k = 3 ; k < args.length ; k++)
        {
            String daprocessare = args[k].trim() ;
            // For "PINCODE=123" the value is "123". Without "=" the index is -1, so the whole
            // argument becomes the value.
            int indiceuguale = daprocessare.indexOf("=") ;
            // Option names match case-insensitively by prefix, other arguments are ignored, and a
            // later occurrence replaces an earlier one. For example "pincode=12345678" gives
            // PINCODE 12345678, while "PINCODE" alone gives the value PINCODE and passes the check
            // below.
            if(daprocessare.toUpperCase().startsWith("DELEGANTE"))
            {
                ritorno.put("DELEGANTE", daprocessare.substring(indiceuguale + 1)) ;
            }
            else if(daprocessare.toUpperCase().startsWith("PINCODE"))
            {
                ritorno.put("PINCODE", daprocessare.substring(indiceuguale + 1)) ;
            }
        }
        if(ritorno.get("PINCODE").equals(""))
        {
            System.out.println("PinCode non specificato");
            return null ;
        }
        return ritorno ;
    }
    /**
     * Replaces fileuscita with a file holding stringa and CRLF. Returns false, after printing the
     * stack trace, if opening, writing or closing fails.
     */
    public static boolean scrivierrore(String stringa, String fileuscita) {
        File delfile = new File(fileuscita);
        delfile.delete();
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(fileuscita);
            }catch (Throwable t) {
                t.printStackTrace() ;
                System.out.println("Errore Apertura file uscita. Esco !!!");
                return false ;
        }
        try {
            fout.write((stringa + "\r\n").getBytes());
            }catch (Throwable t) {
                t.printStackTrace() ;
                return false ;
        }
        try {
            fout.flush();
            fout.close();
            }catch (Throwable t) {
                t.printStackTrace() ;
                return false ;
        }    
        return true ;
    }
    /**
     * Each string becomes one CRLF-terminated line, in list order; the first failed write ends the
     * method with false.
     */
    public static boolean scriviuscita(List<String> lista, String fileuscita) {
        File delfile = new File(fileuscita);
        delfile.delete();
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(fileuscita);
            }catch (Throwable t) {
                t.printStackTrace() ;
                System.out.println("Errore Apertura file uscita. Esco !!!");
                return false ;
        }
        for(String stringa : lista)
        {
        try {
            fout.write((stringa + "\r\n").getBytes());
            }catch (Throwable t) {
                t.printStackTrace() ;
                return false ;
        }
        }
        try {
            fout.flush();
            fout.close();
            }catch (Throwable t) {
                t.printStackTrace() ;
                return false ;
        }    
        return true ;
    }
    /**
     * Copies the whole stream in 8 KB blocks and closes both streams, on failure too. read never
     * returns more than the buffer length, so the loop ends only at -1.
     */
    public static boolean scriviuscita(InputStream is, String fileuscita) {
        File delfile = new File(fileuscita);
        delfile.delete();
        int count = 0 ;
        byte[] bytes = new byte[8192] ;
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(fileuscita);
            }catch (Throwable t) {
                t.printStackTrace() ;
                System.out.println("Errore Apertura file uscita. Esco !!!");
                return false ;    
            }
        try {
                // When getResourceAsStream found no resource, is is null. This read then throws,
                // and the catch closes the output file, which is left empty, and returns false.
                count = is.read(bytes) ;
            while (count != -1 && count <= 8192)
            {
                fout.write( bytes, 0, count);
                count = is.read(bytes) ;
            }
            if(count != -1)
            {
                fout.write( bytes, 0, count );
            }
            is.close() ;
            fout.flush() ;    
            fout.close() ;
            }catch (Throwable t) {
                t.printStackTrace() ;
                try { fout.close() ; if (is != null) is.close() ; } catch (Throwable c) {}
                return false ;
        }    
        return true ;
    }

}
