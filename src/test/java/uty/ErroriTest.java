package uty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The error paths and rules that the program jobs rest on, against the stand-in.
 */
class ErroriTest {
    static final String PIN = "PINCODE=1234567890";
    static Portale portale;
    @TempDir
    Path dir;

    @BeforeAll
    static void avvia() throws Exception {
        // One server is shared by the read-only tests. Tests that change site state start their
        // own.
        portale = new Portale(Portale.SITO);
    }

    @AfterAll
    static void ferma() {
        portale.close();
    }

    private String esegui(Portale p, int codice, String classe, String utente, String password, String... altri) throws Exception {
        // Argument order is user, password, directory, then the options.
        String[] args = new String[altri.length + 3];
        args[0] = utente;
        args[1] = password;
        args[2] = dir.toString();
        System.arraycopy(altri, 0, args, 3, altri.length);
        // The class name is the assertion message, so a mismatch shows which program failed.
        assertEquals(codice, p.esegui(classe, args), classe);
        return Portale.esito(dir);
    }

    private String esegui(int codice, String classe, String... altri) throws Exception {
        return esegui(portale, codice, classe, "UTENTE01", "Segreta1", altri);
    }

    private static String finestra(String da, String a) {
        return "Servizi/DelegaIntermediari/RicercaDelega/InterrDelegaInterm.do_servizio_CASS_tipoServizio_99999_tipologia_ATT_ricerca_ricercadt_codFisc__dataInizio_"
            + da.replace('/', '_') + "_dataFine_" + a.replace('/', '_') + "_ordinamento_CF.html";
    }

    @Test
    void signInFailures() throws Exception {
        assertEquals("01|Autenticazione Fallita", esegui(portale, 255, "TsCf.Chkpwd", "UTENTE01", "Sbagliata", PIN));
        // A wrong PIN gives the same message as a wrong password.
        assertEquals("01|Autenticazione Fallita", esegui(portale, 255, "TsCf.Chkpwd", "UTENTE01", "Segreta1", "PINCODE=999"));
        assertEquals("01|Password scaduta", esegui(portale, 255, "ZenvaFen.Chkpwd", "SCADUTO1", "Vecchia1", "PINCODE=1111111111"));
        assertEquals("01|Delegante non valido", esegui(255, "TsAt08.Chkpwd", PIN, "DELEGANTE=ALTRO0001"));
        // CambioPwd stops at the first sign-in when the password is wrong.
        assertEquals("01|Autenticazione Fallita", esegui(portale, 255, "ZenvaFen.CambioPwd", "UTENTE01", "Sbagliata", PIN, "NEWPWD=Nuova1"));
    }

    @Test
    void passwordChanges() throws Exception {
        // A separate server is used because password changes persist for the life of a server.
        try (Portale proprio = new Portale(Portale.SITO)) {
            // expired: the forced change, then the second sign-in with the new password
            assertEquals("00|Operazione Completata", esegui(proprio, 0, "ZenvaFen.CambioPwd", "SCADUTO1", "Vecchia1", "PINCODE=1111111111", "NEWPWD=Nuova1"));
            assertEquals("00|Operazione Completata", esegui(proprio, 0, "ZenvaFen.Chkpwd", "SCADUTO1", "Nuova1", "PINCODE=1111111111"));
            // the site's reason for a rejected password reaches esito
            assertEquals("01|La nuova password deve essere diversa dalla precedente",
                esegui(proprio, 255, "ZenvaFen.CambioPwd", "UTENTE01", "Segreta1", PIN, "NEWPWD=Segreta1"));
            // A rejected change leaves the old password valid.
            assertEquals("00|Operazione Completata", esegui(proprio, 0, "ZenvaFen.Chkpwd", "UTENTE01", "Segreta1", PIN));
        }
    }

    @Test
    void nothingToDo() throws Exception {
        String notodo = "01|Nessuna operazione da eseguire";
        // An empty dacbl gives "nothing to do" with exit code 255, not success.
        Files.writeString(dir.resolve("dacbl"), "");
        assertEquals(notodo, esegui(255, "ZenvaFen.ControlloInvio", PIN));
        assertEquals(notodo, esegui(255, "GalvaLin.GetCata", PIN));
        // lines of the wrong length, or with no valid selection, are all discarded
        Files.writeString(dir.resolve("dacbl"), "corta\r\n" + String.format("%-69sT", "") + "\r\nXFRSSMRA80A01H501U\r\n");
        assertEquals(notodo, esegui(255, "ZenvaFen.ControlloInvio", PIN));
        assertEquals(notodo, esegui(255, "GalvaLin.GetCata", PIN));
        assertEquals(notodo, esegui(255, "TsCf.GetCfOther01", PIN));
    }

    @Test
    void downloadRulesOfTheNoticesAnd730() throws Exception {
        esegui(0, "TsAt08.GetAvv", PIN, "MODO=1", "ANNO=2025");
        List<String> acbl = Portale.righe(dir.resolve("acbl"));
        // Each run rewrites acbl, so the next run's count does not include this run's lines.
        assertEquals(1, acbl.size());
        assertTrue(acbl.get(0).startsWith("025031112000022      ARI25000002"));
        esegui(0, "TsAt08.GetAvv", PIN, "MODO=2", "ANNO=2025");
        acbl = Portale.righe(dir.resolve("acbl"));
        assertEquals(2, acbl.size());
        assertTrue(acbl.get(0).startsWith("025031012000021") && acbl.get(1).startsWith("125052012000031"));
        // A year with no notices is a failure, exit code 255.
        assertEquals("01|Nessun Record in Uscita", esegui(255, "TsAt08.GetAvv", PIN, "MODO=0", "ANNO=2023"));
        // without ALL only the ready 730/4 files are taken
        esegui(0, "R7304.Get7304", PIN, "ANNO=2025");
        acbl = Portale.righe(dir.resolve("acbl"));
        assertEquals(2, acbl.size());
        assertTrue(acbl.get(1).startsWith("25070212000012"));
        // The file that is not ready is never downloaded.
        assertTrue(!Files.exists(dir.resolve("M7325_0003.zip")));
        assertEquals("01|Non risultano dati disponibili per l'anno 2024", esegui(255, "R7304.Get7304", PIN, "ANNO=2024"));
        assertEquals("01|Nessuna operazione da eseguire", esegui(255, "R7304.Get7304", PIN, "ANNO=2025", "TSSSPA"));
    }

    @Test
    void elecliNewNarrowsTheWindowOverThreeHundred() throws Exception {
        // Overrides go in a private copy of the site so other tests keep the original pages.
        Path sito = Portale.copia(dir.resolve("sito"));
        String troppe = "<html><body><div id=\"errore\">La ricerca ha trovato piu' di 300 deleghe attive: restringere il periodo</div></body></html>";
        // An over-limit full window must be split. The half that reports no delegations counts as
        // empty, not as an error.
        Files.writeString(sito.resolve(finestra("30/06/2024", "30/06/2025")), troppe);
        Files.writeString(sito.resolve(finestra("30/06/2024", "31/12/2024")), Files.readString(Portale.SITO.resolve(finestra("30/06/2024", "30/06/2025"))));
        Files.writeString(sito.resolve(finestra("01/01/2025", "30/06/2025")), "<html><body><div id=\"errore\">Non esistono deleghe attive attribuite all'utente</div></body></html>");
        Files.writeString(sito.resolve(finestra("03/01/2025", "03/01/2025")), troppe);
        Files.writeString(sito.resolve(finestra("04/01/2025", "04/01/2025")),
            "<html><body><table summary=\"La tabella riporta il dettaglio delle deleghe confererite\"><tr><td>RSSMRA80A01H501U</td><td>da definire</td><td>ATTIVA</td></tr></table></body></html>");
        Path out = Files.createDirectory(dir.resolve("out"));
        try (Portale proprio = new Portale(sito)) {
            assertEquals(0, proprio.esegui("TsCf.ElecliNew", "UTENTE01", "Segreta1", out.toString(), PIN, "CDATA=20250630", "BYEAR=1"));
            // Each record is 16+128+8+30+16 = 198 characters. The last 16 are the start and end of
            // the window the row came from.
            assertEquals(List.of(
                String.format("%-16s%-128s%s%-30s%s", "RSSMRA80A01H501U", "", "20240912", "ATTIVA", "2024063020241231"),
                String.format("%-16s%-128s%s%-30s%s", "VRDLGU75B02F205X", "", "20250203", "ATTIVA", "2024063020241231")),
                Portale.righe(out.resolve("acbl")));
            // a single day still over the limit is recorded as an error record
            assertEquals(0, proprio.esegui("TsCf.ElecliNew", "UTENTE01", "Segreta1", out.toString(), PIN, "CDATA=20250103", "BYEAR=0"));
            // "*ERRORE*" plus 144 spaces is 152 characters, the width of 16+128+8, so the reason
            // and window stay in their columns.
            assertEquals(List.of(String.format("*ERRORE*%-144s%-30s%s", "", "> 300 DELEGHE", "2025010320250103")), Portale.righe(out.resolve("acbl")));
            // a row that can't be read ends the run with its reason, not with a silent success
            assertEquals(255, proprio.esegui("TsCf.ElecliNew", "UTENTE01", "Segreta1", out.toString(), PIN, "CDATA=20250104", "BYEAR=0"));
            // The parse exception's message reaches esito unchanged.
            assertEquals("01|Unparseable date: \"dadefinire\"", Portale.esito(out));
        }
    }

    @Test
    void recuperaDelegantiReportsTheListItCouldNotFetch() throws Exception {
        // a site that signs in and takes the choice, then drops every request for the list
        String lista = "/Servizi/Utente/SceltaProfilo/CreaListaDeleganti1.do";
        // An array, so the handler lambda can update the counter.
        int[] liste = {0};
        HttpServer sito = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        sito.createContext("/", ex -> {
            // The request body is drained before replying.
            ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            ex.getResponseHeaders().add("Content-Type", "text/html");
            if (path.endsWith("j_security_check")) {
                ex.getResponseHeaders().add("Set-Cookie", "LtpaToken2=x; Path=/");
                // The sign-in answers with a cookie and a redirect to the list, as the client
                // expects.
                ex.getResponseHeaders().add("Location", "http://localhost:" + sito.getAddress().getPort() + lista);
                ex.sendResponseHeaders(302, -1);
            } else if (!path.equals(lista) || liste[0]++ == 0) {
                byte[] pagina = ("<html><body><div id=\"user-info\"><strong>UTENTE01</strong></div>"
                    + "<select><option value=\"DELEG0001\">DELEG0001</option></select></body></html>").getBytes();
                ex.sendResponseHeaders(200, pagina.length);
                ex.getResponseBody().write(pagina);
            }
            ex.close();
        });
        sito.start();
        try {
            // A child JVM is used because the program exits. urlbase points it at this server.
            assertEquals(255, Portale.lancia(dir.toFile(), "-Durlbase=http://localhost:" + sito.getAddress().getPort(),
                "ZenvaFen.RecuperaDeleganti", "UTENTE01", "Segreta1", dir.toString(), PIN));
            assertTrue(Portale.esito(dir).endsWith("failed to respond"), Portale.esito(dir));
            // A failed list fetch must leave no acbl behind.
            assertTrue(!Files.exists(dir.resolve("acbl")));
        } finally {
            sito.stop(0);
        }
    }

    @Test
    void getCataSavesTheRecordInProgressWhenItStops() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < 200; k++)
            sb.append("EFRSSMRA80A01H501U\r\n");
        Files.writeString(dir.resolve("dacbl"), sb.toString());
        assertEquals("01|Autenticazione Fallita", esegui(portale, 255, "GalvaLin.GetCata", "UTENTE01", "Sbagliata", PIN));
        // When sign-in fails before any record is read, lastrec holds "Non Definito".
        assertEquals("Non Definito", Files.readString(dir.resolve("lastrec")));
        // the site goes away in the middle: the program reconnects, fails and keeps its place
        Path acbl = dir.resolve("acbl");
        Files.deleteIfExists(acbl);
        try (Portale proprio = new Portale(Portale.SITO)) {
            Process p = new ProcessBuilder(Portale.java(), "-Durlbase=http://localhost:" + proprio.porta, "-cp", System.getProperty("java.class.path"),
                "GalvaLin.GetCata", "UTENTE01", "Segreta1", dir.toString(), PIN, "NOVIDEO").redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // Waits up to 2000×5 ms = 10 s for the first output line, then pulls the server away
            // mid-run.
            for (int k = 0; k < 2000 && (!Files.exists(acbl) || Files.size(acbl) == 0); k++)
                Thread.sleep(5);
            proprio.close();
            assertEquals(255, p.waitFor());
        }
        assertEquals("01|Tentativo di connessione ad Entratel FALLITO.\nSi prega di riprovare.", Portale.esito(dir));
        String lastrec = Files.readString(dir.resolve("lastrec"));
        // lastrec holds the record that was in progress, starting with F or T.
        assertTrue(lastrec.equals("FFRSSMRA80A01H501U") || lastrec.equals("TFRSSMRA80A01H501U"), lastrec);
        int scritti = Portale.righe(acbl).size();
        // Some output was written, but not all of it.
        assertTrue(scritti > 0 && scritti < 800, "" + scritti);
    }
}
