/*
 * Drives a signed-in Connettore against a local HTTP server that serves a copied site folder, and
 * checks what each call returns or writes into the per-test work directory. Before any test runs,
 * the class-wide setup copies the site, adds an image and points the urlbase property at the
 * server. Every test then builds a fresh RigaComando and Connettore and signs in. The drawer tests
 * also go through cassetto, which sets the drawer flags that recuperatabella, controllaanni and
 * the page downloads rely on.
 */
package uty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

/**
 * The public calls of Connettore and RigaComando that no program of this commit makes, made as
 * their caller does: RigaComando from a command line, a Connettore, autentica, then the call.
 */
class ConnettoreTest {
    /**
     * This fiscal code is sent at the drawer sign-in and is expected inside the saved file names
     * and letter records.
     */
    static final String CF = "RSSMRA80A01H501U";
    static Portale portale;
    static String base;
    /**
     * The class-wide folder that the server serves. It is filled once in avvia and is shared by
     * all the tests.
     */
    @TempDir
    static Path sito;
    @TempDir
    Path dir;
    RigaComando rc;
    Connettore co;

    @BeforeAll
    static void avvia() throws Exception {
        // The inner copia runs first and puts the sample site into sito. The outer copia then lays
        // src/test/sito over it, so those pages add to the shared ones or replace them.
        Portale.copia(Path.of("src", "test", "sito"), Portale.copia(sito));
        Files.createDirectories(sito.resolve("img"));
        // Receipt pages refer to this image. The receipt test expects it to be saved into the work
        // directory.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", sito.resolve("img/logo_ae.png").toFile());
        portale = new Portale(sito);
        base = "http://localhost:" + portale.porta;
        // This must be set before any Connettore is built in this JVM, because that is how the
        // Connettore reaches the local server instead of another address.
        System.setProperty("urlbase", base);
    }

    @AfterAll
    static void ferma() {
        portale.close();
    }

    @BeforeEach
    void autentica() {
        // The arguments are user, password, work directory, PIN and NOVIDEO, so rc.video writes
        // its log to standard output.
        rc = new RigaComando(new String[] {"UTENTE01", "Segreta1", dir.toString(), "PINCODE=1234567890", "NOVIDEO"}, false, ConnettoreTest.class, "uso");
        co = new Connettore(ConnettoreTest.class, rc, rc.video);
        co.autentica();
        // Each test starts from a successful sign-in. A fatal flag set here would fail the test
        // before its own checks.
        assertFalse(co.fatal);
    }

    private void cassetto() {
        co.controllautenzacassetto();
        assertEquals(2, co.tipocassetto);
        // The map is a TreeMap copy, because Map.of itself returns a map that cannot be changed.
        Map<String, String> record = new TreeMap<>(Map.of("CF", CF, "PINCODE", "1234567890"));
        co.eseguilogincassetto(record);
        assertFalse(co.fatal);
        // The message prints the three flags, so a failure shows which of them stayed false.
        assertTrue(co.cassettof23 && co.cassettof24 && co.intento, co.cassettof23 + " " + co.cassettof24 + " " + co.intento);
    }

    @Test
    void controllaanniFindsTheYearInTheSlider() {
        cassetto();
        // The second argument picks the page: 0 for F23 and 1 for F24. Only the F23 page has a
        // year slider, so asking the F24 page for 2024 gives false.
        assertTrue(co.controllaanni("2024", 0));
        assertFalse(co.controllaanni("2019", 0));
        assertFalse(co.controllaanni("2024", 1));   // no slider on the F24 page
        assertFalse(co.fatal);
    }

    @Test
    void recuperatabellaReadsF23AndF24Rows() {
        cassetto();
        // An ultimo of -1 returns every row. Each F23 row maps to its detail URL, its 1-based
        // index, a yyyyMMdd date, the amount and the currency.
        List<Map> f23 = co.recuperatabella("2024", 0, -1, 0);
        assertEquals(2, f23.size());
        assertEquals(Map.of("URL", base + "/CassettoFiscale/Cassetto/CassettoFiscaleServlet?Ric=F23DET&indice=1&Anno=2024", "INDICE", 1,
            "DATA", "20240305", "SALDO", "150,00", "VALUTA", "EUR"), f23.get(0));
        // With ultimo set to 1, only the rows after index 1 come back, which here is index 2
        // alone.
        assertEquals(List.of(2), co.recuperatabella("2024", 0, 1, 0).stream().map(m -> m.get("INDICE")).toList());

        List<Map> f24 = co.recuperatabella("2024", 1, -1, 0);
        assertEquals(3, f24.size());
        assertEquals(Map.of("URL", base + "/CassettoFiscale/Cassetto/CassettoFiscaleServlet?Ric=F24DET&indice=2", "INDICE", 1,
            "PROTOCOLLO", "PROT-0001", "NUMERODELEGHE", 1, "PROGDELEGA", 1, "DATA", "20240116", "SALDO", "300,00", "VALUTA", "EUR",
            "URLQ", base + "/CassettoFiscale/Cassetto/CassettoFiscaleServlet?Ric=F24Q&indice=2"), f24.get(0));
        // the row with two delegations is expanded through its detail page
        assertEquals(Map.of("URL", base + "/CassettoFiscale/Cassetto/CassettoFiscaleServlet?Ric=F24DET&indice=4&prog=2", "INDICE", 3,
            "PROTOCOLLO", "PROT/0002", "NUMERODELEGHE", 2, "PROGDELEGA", 2, "DATA", "20240217", "SALDO", "30,00", "VALUTA", "EUR",
            "URLQ", ""), f24.get(2));
        assertEquals("20240216", f24.get(1).get("DATA"));
        // cosa 1 drops protocols with '-', cosa 2 those with '/'; ultimo skips rows already fetched
        assertEquals(List.of(1, 2), co.recuperatabella("2024", 1, -1, 1).stream().map(m -> m.get("PROGDELEGA")).toList());
        assertEquals(List.of("PROT-0001"), co.recuperatabella("2024", 1, -1, 2).stream().map(m -> m.get("PROTOCOLLO")).toList());
        assertEquals(2, co.recuperatabella("2024", 1, 1, 0).size());
        assertTrue(co.recuperatabella("2023", 0, -1, 0).isEmpty());   // no page for the year
    }

    @Test
    void recuperatabellaReadsTheLettersOfIntent() {
        cassetto();
        List<Map> lettere = co.recuperatabella("2024", 2, -1, 0);
        // Kind 2 returns each letter of intent as one fixed-width string. That string is a
        // 31-character header, four 16-character fields and 804 blanks, so 31 + 64 + 804 = 899.
        assertEquals(List.of(
            String.format("INT0012240305240101123450000012%-16s%-16s%-16s%-16s%804s", "01234567890", CF, "01234567890", "01234567891", ""),
            String.format("INT9001240410240202123450000034%-16s%-16s%-16s%-16s%804s", "09876543210", "", "09876543210", "", "")), lettere);
        // The list is typed as List<Map>, but its elements are Strings. Casting to Object avoids
        // the cast to Map that calling get(0).toString() directly would bring, and toString then
        // returns the string itself.
        assertEquals(899, ((Object) lettere.get(0)).toString().length());
    }

    @Test
    void paymentPagesReceiptsAndRecords() throws Exception {
        cassetto();
        Map f23 = co.recuperatabella("2024", 0, -1, 0).get(0);
        // The call returns the path without an extension, where it writes the .html page and the
        // .pdf. It also sets CausVers from the page.
        String nome = co.recuperapagina(f23.get("URL").toString(), "2024", "", f23.get("INDICE").toString(), "F23");
        assertEquals(dir.resolve("F23_" + CF + "_2024_1").toString(), nome);
        assertEquals("RP", co.CausVers);
        String pagina = Files.readString(Path.of(nome + ".html"));
        assertTrue(pagina.contains(".cf_tabelle { margin: 0; }") && pagina.contains("<b>ROSSI MARIO</b>") && pagina.contains("Importo versato"));
        // Images and the print links are removed from the saved page.
        assertFalse(pagina.contains("<img") || pagina.contains("stampa=P"));
        assertEquals("%PDF-1.4 delega F23 1\n", Files.readString(Path.of(nome + ".pdf")));
        // a page without the payment's parts is dropped
        assertEquals("", co.recuperapagina(base + "/CassettoFiscale/Cassetto/CassettoFiscaleServlet?Ric=VERS", "2024", CF, "9", "F24"));

        Map f24 = co.recuperatabella("2024", 1, -1, 0).get(0);
        // The call returns true when the receipt has been saved as the given path plus ".pdf". It
        // returns false for a page that holds no receipt.
        assertTrue(co.recuperaq(f24.get("URLQ").toString(), dir.resolve("Q_1").toString()));
        assertEquals("%PDF-1.4 quietanza F24 2\n", Files.readString(dir.resolve("Q_1.pdf")));
        assertFalse(co.recuperaq(base + "/CassettoFiscale/Cassetto/CassettoFiscaleServlet?Ric=VERS", dir.resolve("Q_2").toString()));

        // Each string becomes one CRLF-terminated line of acbl.
        co.scriviuscitacassetto(List.of("F23 1", "F24 1"));
        assertEquals(List.of("F23 1", "F24 1"), Portale.righe(dir.resolve("acbl")));
    }

    /**
     * Extracts the text of the first page, so the tests can check content instead of bytes.
     */
    private String testopdf(Path pdf) throws Exception {
        PdfReader reader = new PdfReader(pdf.toString());
        return new PdfTextExtractor(reader).getTextFromPage(1);
    }

    @Test
    void elaboraricevutapdfWritesTheReceiptAsPdf() throws Exception {
        // The loaded page becomes the last response, which is what elaboraricevutapdf parses.
        co.generaget(base + "/Ricevute/Servizio/ricevuta1.html");
        Path pdf = dir.resolve("ricevuta1.pdf");
        // The call returns 1 when the PDF is written and 0 otherwise. A 0 leaves its reason in the
        // esito file.
        assertEquals(1, co.elaboraricevutapdf(pdf.toString()));
        assertTrue(Files.exists(dir.resolve("logo_ae.png")));
        String testo = testopdf(pdf);
        assertTrue(testo.contains("RICEVUTA DI PRESENTAZIONE") && testo.contains("25010112345678901") && testo.contains("Ricevuta il 15/01/2025"), testo);
        // Neither the page footer nor the bold markers reach the PDF text.
        assertFalse(testo.contains("Pag. 1") || testo.contains("~"), testo);

        co.generaget(base + "/Ricevute/Servizio/ricevuta0.html");
        pdf = dir.resolve("ricevuta0.pdf");
        assertEquals(1, co.elaboraricevutapdf(pdf.toString()));
        testo = testopdf(pdf);
        assertTrue(testo.contains("COMUNICAZIONE DI SCARTO") && testo.contains("Protocollo 25020212345678902") && testo.contains("Motivo: file non conforme"), testo);

        // no page parsed: a PDF was the last response
        co.generaget(base + "/Ricevute/Servizio/file/R0001.pdf");
        assertEquals(0, co.elaboraricevutapdf(dir.resolve("nulla.pdf").toString()));
        assertEquals("01|Dati sorgente per conversione ricevute pdf nulli", Portale.esito(dir));
        co.scrivifile(dir.resolve("R0001.pdf").toString());
        // a page without the content element is not a receipt
        co.generaget(base + "/Servizi/Messaggi.jsp");
        assertEquals(0, co.elaboraricevutapdf(dir.resolve("nulla.pdf").toString()));
    }

    @Test
    void recuperainformazioniSummarisesTheAccount() {
        // The expiry date is ten days from today, so the expected value is formatted at run time
        // as ddMMyyyy.
        Calendar scade = Calendar.getInstance();
        scade.add(Calendar.DAY_OF_MONTH, 10);
        String data = String.format("%1$td%1$tm%1$tY", scade);
        // The summary is a 16-character user, two 8-character ddMMyyyy dates and three 4-digit
        // counters.
        assertEquals(String.format("%-16s%-8s%-8s%04d%04d%04d", "UTENTE01", "31122026", data, 3, 1, 12), co.recuperainformazioni());
    }

    @Test
    void recuperaformReadsTheFormAttributes() throws Exception {
        co.generaget(base + "/Servizi/Messaggi.jsp");
        // The call returns the attributes of the form with the given id as a map, or null when the
        // page has no such form.
        assertEquals(Map.of("id", "ricerca", "name", "cerca", "action", "/Servizi/Cerca.do", "method", "post"), co.recuperaform("ricerca"));
        assertNull(co.recuperaform("manca"));
    }

    @Test
    void secondRigaComandoReadsDirDllpathAndFileprop() throws Exception {
        Files.writeString(dir.resolve("acbl"), "vecchio");
        // This constructor takes no user or password, and its first argument is the work
        // directory. The esito path is derived from that directory.
        RigaComando r = new RigaComando(new String[] {dir.toString(), "DLLPATH=/opt/dll", " FILEPROP=/opt/card.properties"}, ConnettoreTest.class, "uso");
        assertEquals(dir.toString(), r.dirtemp);
        assertEquals("/opt/dll", r.dllpath);
        assertEquals(dir.resolve("esito").toString(), r.esito);
        // Building the RigaComando deletes an acbl left in the work directory.
        assertFalse(Files.exists(dir.resolve("acbl")));
        Path cwd = Files.createDirectory(dir.resolve("cwd"));
        // This runs in a child JVM inside an empty working directory, with a directory that does
        // not exist. The child exits with 255 and writes its esito into the working directory. The
        // -Dx=y property only fills the slot that lancia requires.
        assertEquals(255, Portale.lancia(cwd.toFile(), "-Dx=y", Secondo.class.getName(), dir.resolve("manca").toString()));
        assertEquals("01|Direttorio Temporaneo non valido", Portale.esito(cwd));
    }

    /** A caller of the second constructor, run as a child process. */
    public static class Secondo {
        public static void main(String[] args) {
            new RigaComando(args, Secondo.class, "uso");
        }
    }
}
