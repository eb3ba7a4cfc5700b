/*
 * Launches each program class with a base URL where nothing listens, and checks the exit status
 * and the esito line written for bad command lines and for a refused connection.
 */
package uty;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command-line rules that end a program before any connection: exit code -1 and the reason in
 * esito. Nothing listens on the address given.
 */
class RigaComandoTest {
    @TempDir
    Path dir;

    private void ferma(String atteso, Path esito, String classe, String... args) throws Exception {
        // 255 is exit code -1 as Unix-like systems report it, keeping only the low eight bits.
        assertEquals(255, Portale.lancia(dir.toFile(), "-Durlbase=http://localhost:1", classe, args), classe);
        assertEquals(atteso, Portale.esito(esito), classe);
    }

    @Test
    void rulesThatStopTheProgram() throws Exception {
        // Before DIR is known, esito goes to the working directory.
        ferma("01|Numero di argomenti non valido", dir, "ZenvaFen.Chkpwd", "u");
        // The directory argument names a path that is never created, so it is rejected and esito
        // still goes to dir.
        ferma("01|Direttorio Temporaneo non valido", dir, "ZenvaFen.Chkpwd", "u", "p", dir.resolve("manca").toString(), "PINCODE=1");
        Path d = Files.createDirectory(dir.resolve("d"));
        // From here on DIR/esito, replacing an earlier run's.
        Files.writeString(d.resolve("esito"), "00|Operazione Completata\r\n");
        ferma("01|File \"dacbl\" non trovato", d, "ZenvaFen.ControlloInvio", "u", "p", d.toString(), "PINCODE=1");
        String[][] casi = {
            {"01|Pincode non specificato", "ZenvaFen.Chkpwd"},
            {"01|Riga Comando Avvisi Telematici non completa (Anno / Modo)", "TsAt08.GetAvv", "PINCODE=1", "ANNO=2025"},
            {"01|Anno di riferimento 730/4 non specificato (ANNO=20xx)", "R7304.Get7304", "PINCODE=1"},
            {"01|Anno di riferimento 730/4 non valido (ANNO >= 2017)", "R7304.Get7304", "PINCODE=1", "ANNO=2016"},
            {"01|Non e' stata specificata la nuova password", "ZenvaFen.CambioPwd", "PINCODE=1"},
            {"01|Formato timeout non valido (Intero)", "ZenvaFen.Chkpwd", "PINCODE=1", "TIMEOUT=30s"},
        };
        for (String[] caso : casi) {
            // Three fixed arguments plus the extras after the message and the class: the first
            // Chkpwd row gives only u p d, so there is no PINCODE, while the TIMEOUT row gives u p
            // d PINCODE=1 TIMEOUT=30s.
            String[] args = new String[caso.length + 1];
            args[0] = "u";
            args[1] = "p";
            args[2] = d.toString();
            System.arraycopy(caso, 2, args, 3, caso.length - 2);
            ferma(caso[0], d, caso[1], args);
        }
    }

    @Test
    void failedConnectionIsReported() throws Exception {
        // Every argument is valid and DIR is dir, so only the connection attempt can fail.
        assertEquals(255, Portale.lancia(dir.toFile(), "-Durlbase=http://localhost:1", "ZenvaFen.Chkpwd", "u", "p", dir.toString(), "PINCODE=1"));
        assertEquals("01|Tentativo di connessione ad Entratel FALLITO.\nSi prega di riprovare.", Portale.esito(dir));
    }
}
