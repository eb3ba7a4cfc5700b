/*
 * Runs each program's main in a child JVM against one local server started for the whole class,
 * and checks what it leaves in a fresh work directory. Most tests go through esegui, which adds
 * the user, password, directory and PIN, expects exit code 0 and the success line in esito, and
 * returns the lines of acbl. Inputs go into dacbl first. The expected fixed-width records are
 * built with String.format, so each field's width shows in the pattern. The password change and
 * the browser sign-in run their processes by hand, because they need their own server or
 * environment.
 */
package uty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One run per program job of shared/JOBS.md, each against the stand-in over stubs/sito.
 */
class ProgrammiTest {
    /**
     * This is the first line of esito after a successful run.
     */
    static final String OK = "00|Operazione Completata";
    static final String PIN = "PINCODE=1234567890";
    static Portale portale;
    static String base;
    @TempDir
    Path dir;

    @BeforeAll
    static void avvia() throws Exception {
        portale = new Portale(Portale.SITO);
        base = "http://localhost:" + portale.porta;
    }

    @AfterAll
    static void ferma() {
        portale.close();
    }

    /**
     * The four leading arguments are fixed, and the test's own arguments follow them. When a
     * program writes no acbl, the result is an empty list.
     */
    private List<String> esegui(String classe, String... args) throws Exception {
        String[] tutti = new String[args.length + 4];
        tutti[0] = "UTENTE01";
        tutti[1] = "Segreta1";
        tutti[2] = dir.toString();
        tutti[3] = PIN;
        System.arraycopy(args, 0, tutti, 4, args.length);
        // The class name is the assertion message, so a loop over classes shows which run failed.
        assertEquals(0, portale.esegui(classe, tutti), classe);
        assertEquals(OK, Portale.esito(dir), classe);
        Path acbl = dir.resolve("acbl");
        return Files.exists(acbl) ? Portale.righe(acbl) : List.of();
    }

    private void dacbl(String... righe) throws Exception {
        // The input lines are joined with CRLF, and the last line is closed too, as the programs
        // read it.
        Files.writeString(dir.resolve("dacbl"), String.join("\r\n", righe) + "\r\n");
    }

    @Test
    void chkpwdOfEveryPackageSignsInAndOut() throws Exception {
        for (String classe : new String[] {"ZenvaFen.Chkpwd", "TsCf.Chkpwd", "TsAt08.Chkpwd", "GalvaLin.Chkpwd"})
            esegui(classe);
        esegui("ZenvaFen.Chkpwd", "DELEGANTE=DELEG0002");
    }

    @Test
    void cdtestRepeatsTheSignIn() throws Exception {
        esegui("CDtest.Chkpwd", "ITER=3");
    }

    @Test
    void cambioPwdChangesThePassword() throws Exception {
        // Changing the password alters the server's state, so this test uses its own server and
        // leaves the shared one with the old password.
        try (Portale proprio = new Portale(Portale.SITO)) {
            assertEquals(0, proprio.esegui("ZenvaFen.CambioPwd", "UTENTE01", "Segreta1", dir.toString(), PIN, "NEWPWD=Nuova1"));
            assertEquals(OK, Portale.esito(dir));
            assertEquals(0, proprio.esegui("ZenvaFen.Chkpwd", "UTENTE01", "Nuova1", dir.toString(), PIN));
            // After the change, signing in with the old password fails with exit code 255.
            assertEquals(255, proprio.esegui("ZenvaFen.Chkpwd", "UTENTE01", "Segreta1", dir.toString(), PIN));
        }
    }

    @Test
    void recuperaDelegantiListsTheDelegators() throws Exception {
        assertEquals(List.of("DELEG0001|DELEG0001", "DELEG0002|DELEG0002"), esegui("ZenvaFen.RecuperaDeleganti"));
    }

    @Test
    void controlloInvioDownloadsEachReceiptOnce() throws Exception {
        // Each input record is a 17-character protocol, three blank padded fields of 36, 8 and 8,
        // and a trailing T, so it is 70 characters long.
        String riga1 = String.format("%-17s%-36s%-8s%-8sT", "25010112345678901", "", "", "");
        // The first protocol appears twice in the input, yet only two records come out, one per
        // receipt.
        dacbl(riga1, riga1.replace("25010112345678901", "25020212345678902"), riga1);
        List<String> acbl = esegui("ZenvaFen.ControlloInvio");
        // The output record holds the protocol, the type, the download URL, a status flag and
        // text, the sent file name, the date, counters, and the names of the receipt and its
        // attachment. A receipt without an attachment leaves that last field blank.
        String r1 = String.format("%17s%5s%-128s%s%-20s%-36s%s%-72s%2s%3s%3s%3s%-36s%-36s", "25010112345678901", "730",
            base + "/Ricevute/Servizio/file/R0001.pdf", "0", "Acquisito", "INVIO0001.TXT", "20250115", "", "00", "12", "12", "0", "R0001.pdf", "A0001.zip");
        String r2 = String.format("%17s%5s%-128s%s%-20s%-36s%s%-72s%2s%3s%3s%3s%-36s%-36s", "25020212345678902", "770S1",
            base + "/Ricevute/Servizio/file/R0002.pdf", "1", "Scartato", "INVIO0002.TXT", "20250202", "", "11", "3", "1", "2", "R0002.pdf", "");
        assertEquals(2, acbl.size());
        assertTrue(acbl.containsAll(List.of(r1, r2)));
        // Both records have the same fixed width, whatever their content.
        assertEquals(acbl.get(0).length(), acbl.get(1).length());
        assertEquals("%PDF-1.4 ricevuta 25010112345678901\n", Files.readString(dir.resolve("R0001.pdf")));
        assertEquals("allegato della ricevuta 25010112345678901\n", Files.readString(dir.resolve("A0001.zip")));
        assertTrue(Files.exists(dir.resolve("R0002.pdf")));
    }

    @Test
    void webloginWritesThePagesAndOpensTheBrowser() throws Exception {
        Path log = dir.resolve("browser");
        // This process is built by hand because it needs its own PATH and BROWSER_LOG. It also
        // gets no NOVIDEO and no urlbase property.
        ProcessBuilder pb = new ProcessBuilder(Portale.java(), "-cp", System.getProperty("java.class.path"), "ZenvaFen.weblogin1",
            "UTENTE01", "Segreta1", dir.toString(), PIN, "DELEGANTE=DELEG0001");
        // The commands in stubs/bin are found before the system's. The browser command writes what
        // it was given into the file named by BROWSER_LOG.
        pb.environment().put("PATH", Path.of("stubs", "bin").toAbsolutePath() + ":" + System.getenv("PATH"));
        pb.environment().put("BROWSER_LOG", log.toString());
        Process weblogin = pb.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // The test waits up to 50 × 100 ms = 5 s for the browser command to write its log, while
        // the program is still running.
        for (int k = 0; k < 50 && !Files.exists(log); k++)
            Thread.sleep(100);
        assertEquals("file:" + dir.resolve("weblogin.htm") + "\n", Files.readString(log));
        String frameset = Files.readString(dir.resolve("weblogin.htm"));
        assertTrue(frameset.contains("sceltaDelegante=DELEG0001"));
        List<Path> altri;
        try (var files = Files.list(dir)) {
            // These are the files the program wrote, other than the frameset and the browser log.
            // There should be exactly two.
            altri = files.filter(p -> !p.getFileName().toString().matches("weblogin.htm|browser")).toList();
        }
        assertEquals(2, altri.size());
        for (Path p : altri) {
            String testo = Files.readString(p);
            // The .htm file holds the login form with the password as a field value. The other
            // file is a script, and the frameset refers to both.
            assertTrue(p.toString().endsWith(".htm") ? testo.contains("value=\"Segreta1\"") : testo.contains("jQuery"));
            assertTrue(frameset.contains("file://" + p));
        }
        assertEquals(0, weblogin.waitFor());
        // the login form page, with the password in clear text, does not outlive the program
        for (Path p : altri)
            assertEquals(!p.toString().endsWith(".htm"), Files.exists(p));
    }

    @Test
    void getComuWritesEveryMunicipality() throws Exception {
        esegui("GalvaLin.GetComu");
        // The comucsv file starts with a title line and a header line, followed by one line per
        // municipality.
        assertEquals(List.of("COMUNI DATI CATASTALI", "codice provincia; descrizione provincia; codice comune; descrizione comune;",
            "A089;AGRIGENTO;AG;AGRIGENTO", "A181;ALESSANDRIA DELLA ROCCA;AG;AGRIGENTO", "A944;BOLOGNA;BO;BOLOGNA",
            "B044;BORGO TOSSIGNANO;BO;BOLOGNA"), Portale.righe(dir.resolve("comucsv")));
    }

    @Test
    void getCataWritesTheLandRegistryRecords() throws Exception {
        // The four input lines include one too short for a record.
        dacbl("EFRSSMRA80A01H501U", "TG01234567890     ", "XFRSSMRA80A01H501U", "corta");
        List<String> acbl = esegui("GalvaLin.GetCata", "HTML");
        // The run produces six records from these inputs.
        assertEquals(6, acbl.size());
        // The person part adds up to 16 + 20 + 50 + 50 + 100 + 10 + 16 + 110 + 100 + 5 + 22 = 499
        // characters. The company part drops one 50-character name field and uses 100 for the
        // other, so it also comes to 499.
        String persona = String.format("%-16s%-20s%-50s%-50s%-100s%-10s%-16s%-110s%-100s%05d%-22s", "RSSMRA80A01H501U", "S0000001",
            "ROSSI", "MARIO", "ROMA (RM)", "01/01/1980", "RSSMRA80A01H501U", "BO,BOLOGNA", "BOLOGNA Territorio", 2, "");
        String societa = String.format("%-16s%-20s%-100s%-100s%-10s%-16s%-110s%-100s%05d%-22s", "01234567890", "S0000002",
            "ALFA COSTRUZIONI SRL", "BOLOGNA (BO)", "", "01234567890", "BO,BOLOGNA", "BOLOGNA Territorio", 2, "");
        String immobile = String.format("%-100s%-100s%-20s%-20s%-20s%-100s", "BOLOGNA", "A", "12", "345", "6", "VIA INDIPENDENZA 1");
        // The record is built as 1 + 499 + 360 for the property + 290 for the tail, which makes
        // 1150.
        assertEquals("F" + persona + immobile + String.format("%-50s%-20s%-50s%-100s%-70s", "A/2", "5 vani", "Euro 800,00", "Proprieta 1/1", ""), acbl.get(0));
        assertTrue(acbl.get(2).startsWith("T" + persona + immobile + String.format("%-20s%-50s", "A/2", "5 vani")));
        assertTrue(acbl.get(5).startsWith("T" + societa));
        for (String r : acbl)
            assertEquals(1150, r.length());
        String pagina = Files.readString(dir.resolve("T_S0000002_01234567890_BO_BOLOGNA.html"));
        assertTrue(pagina.contains(".sister { margin: 0; }") && pagina.contains("VIA INDIPENDENZA 3") && pagina.contains("Provincia di BOLOGNA"));
        assertTrue(Files.exists(dir.resolve("F_S0000001_RSSMRA80A01H501U_BO_BOLOGNA.html")));
        // No lastrec file remains after a successful run.
        assertTrue(!Files.exists(dir.resolve("lastrec")));
    }

    @Test
    void get730DownloadsTheReadyFiles() throws Exception {
        List<String> acbl = esegui("Pre730.Get730");
        // The row widths add up to 30 + 50 + 6 + 5 + 128 + 256 = 475. The second row has a blank
        // path, and its file is not downloaded.
        assertEquals(List.of(
            String.format("%-30s%-50s%-6s%-5s%-128s%-256s", "25041512000001", "PRE730_0001", "250415", "25", dir.resolve("PRE730_0001.zip"), ""),
            String.format("%-30s%-50s%-6s%-5s%-128s%-256s", "25041612000002", "PRE730_0002", "250416", "7", "", "")), acbl);
        assertEquals("fornitura 730 PRE730_0001\n", Files.readString(dir.resolve("PRE730_0001.zip")));
        assertTrue(!Files.exists(dir.resolve("PRE730_0002.zip")));
    }

    @Test
    void get7304DownloadsTheYearsFiles() throws Exception {
        List<String> acbl = esegui("R7304.Get7304", "ANNO=2025", "ALL");
        assertEquals(3, acbl.size());
        // With two extra 5-character fields, each row adds up to 485 characters.
        assertEquals(String.format("%-30s%-50s%-6s%-5s%-5s%-5s%-128s%-256s", "25070112000011", "M7325_0001", "250701", "10", "9", "1",
            dir.resolve("M7325_0001.zip"), ""), acbl.get(0));
        for (String r : acbl)
            assertEquals(485, r.length());
        assertEquals("comunicazioni 730/4 M7325_0003\n", Files.readString(dir.resolve("M7325_0003.zip")));
    }

    @Test
    void getAvvListsTheNoticesOfTheYear() throws Exception {
        List<String> acbl = esegui("TsAt08.GetAvv", "MODO=0", "ANNO=2025");
        // The leading 0 or 1 tells the two kinds of notice apart. Each row adds up to 1 + 20 + 20
        // + 8 + 3 + 64 = 116 characters.
        assertEquals(List.of(
            String.format("0%-20s%-20s%s%s%-64s", "25031012000021", "ARI25000001", "20250310", "005", dir.resolve("ARI25000001.zip")),
            String.format("0%-20s%-20s%s%s%-64s", "25031112000022", "ARI25000002", "20250311", "002", dir.resolve("ARI25000002.zip")),
            String.format("1%-20s%-20s%s%s%-64s", "25052012000031", "PTI25000001", "20250520", "004", dir.resolve("PTI25000001.zip"))), acbl);
        assertEquals("avvisi PTI25000001\n", Files.readString(dir.resolve("PTI25000001.zip")));
        // The file of the 2024 notice is not downloaded when ANNO=2025 is given.
        assertTrue(!Files.exists(dir.resolve("ARI24000003.zip")));
    }

    @Test
    void elecliListsTheClients() throws Exception {
        assertEquals(List.of("RSSMRA80A01H501U", "VRSNPI70P61S160M"), esegui("TsCf.Elecli"));
    }

    @Test
    void elecliNewListsTheDelegationsOfTheWindow() throws Exception {
        assertEquals(List.of(
            String.format("%-16s%-128s%s%-30s%s", "RSSMRA80A01H501U", "", "20240912", "ATTIVA", "2024063020250630"),
            String.format("%-16s%-128s%s%-30s%s", "VRSNPI70P61S160M", "", "20250203", "ATTIVA", "2024063020250630")),
            esegui("TsCf.ElecliNew", "CDATA=20250630", "BYEAR=1"));
    }

    @Test
    void getCfOther01SavesEachSectionOfEachDrawer() throws Exception {
        // Two records of 26 characters each pair a fiscal code with a PIN. The third line is too
        // short to be a record.
        dacbl("RSSMRA80A01H501U1234567890", "VRCLBU83X24I879D6224584144", "corta");
        List<String> acbl = esegui("TsCf.GetCfOther01");
        assertEquals(8, acbl.size());
        String cf = "VRSNPI70P61S160M";
        assertEquals(List.of(
            String.format("%-20s%-16s%-16s1%-256s", "DICH", cf, "", dir.resolve("DICH_" + cf + ".pdf")),
            String.format("%-20s%-16s%-16s0%-256s", "DICH", cf, "", dir.resolve("DICH_" + cf + ".html")),
            String.format("%-20s%-16s%-16s0%-256s", "DICH", cf, "UNICO2024", dir.resolve("DICH_" + cf + "_UNICO2024_000.html")),
            String.format("%-20s%-16s%-16s0%-256s", "ANAG", cf, "", dir.resolve("ANAG_" + cf + ".html"))), acbl.subList(4, 8));
        assertEquals("%PDF-1.4 dichiarazioni\n", Files.readString(dir.resolve("DICH_" + cf + ".pdf")));
        String pagina = Files.readString(dir.resolve("DICH_" + cf + "_UNICO2024_000.html"));
        assertTrue(pagina.contains("Dettaglio dichiarazione 2024") && pagina.contains(".cf_tabelle { margin: 0; }"));
        assertTrue(Files.readString(dir.resolve("ANAG_" + cf + ".html")).contains("Dati anagrafici"));
    }
}
