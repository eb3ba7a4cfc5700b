/*
 * Changes the account password: after authenticating it calls changepassword, logs out and shuts
 * the connector down. When the connector then reports forzapwd, it logs in again on a fresh
 * Connettore with the new password as a check, and a failed second login is reported as a GENERICO
 * error with exit code -1.
 */
package ZenvaFen;

import uty.Connettore;
import uty.Gerrori;
import uty.IVideo;
import uty.RigaComando;
import uty.TsException;

public class CambioPwd  {

    private static Gerrori err;
    private static Class classe=new CambioPwd().getClass();
    private static IVideo vi;

    public static void main(String[] args)  {

        RigaComando rc=new RigaComando(args,false,classe,
            "Utilizzo : "+classe.getCanonicalName()+
            " USERNAME PASSWORD DIRETTORIO NEWPWD=NEWPASSWORD"+
            " <DEBUG> <\"PROXY=PROXYHOST:PROXYPORT\">");
        vi=rc.video;vi.setVisible(true);
        Connettore co=new Connettore(classe,rc,vi);
        vi.settalabel("Autenticazione");vi.avanza(50);
        co.autentica(); if(co.fatal)    System.exit(-1);
        vi.settalabel("Cambio Password");
        vi.avanza(25);
        // A fatal state from changepassword exits before logout, so the forced-password check
        // never runs.
        co.changepassword();	if(co.fatal)    System.exit(-1);
        vi.avanza(25);
        vi.settalabel("Logout");
        co.logoutat();
        co.spegni();

        if(co.forzapwd){
            vi.videolog("Password forzata.\nEseguo controllo aggiuntivo !");
            // The second login must use NEWPWD, so rc.password is overwritten before the new
            // Connettore is constructed from rc.
            rc.password=rc.newpwd;
            co=new Connettore(UserData.class.getClass(),rc,vi);

            vi.avanza(0,0.0F);//azzera la barra di avanzamento
            vi.settalabel("Autenticazione");vi.avanza(50);
            co.autentica(); 
            //Autenticazione con la nuova password fallita
            if(co.fatal)    {
                TsException te=new TsException(TsException.eErrori.GENERICO);
                te.smotivo="Errore in fase controllo cambio password forzato."+
                    "Autenticazione fallita";
                err=new Gerrori(te, classe);
                err.scrivierrore(rc.esito);
                System.exit(-1);
            }
            vi.avanza(25);	vi.settalabel("Logout");
            co.logoutat();
            co.spegni();
        }
        err=new Gerrori();
        err.seterrore("00|Operazione Completata");
        err.scrivierrore(rc.esito);
        System.exit(0);
    }
}
