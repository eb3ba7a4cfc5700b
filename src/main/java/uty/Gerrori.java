package uty;

import java.io.FileOutputStream;

/**
 * Holds the outcome of a program and writes it to the result file (esito) as one CRLF-terminated
 * line "NN|text": "00|Operazione Completata" set by the caller, or "01|" and the throwable's
 * message.
 */
public class Gerrori {
    /**
     * With nothing set, scrivierrore writes a bare CRLF.
     */
    private String errore = "";

    public Gerrori() {
    }

    public Gerrori(Throwable t, Class classe) {
        String motivo = t.getMessage();
        // Exceptions without a message fall back to the class name from toString.
        if (motivo == null)
            motivo = t.toString();
        errore = "01|" + motivo;
        System.err.println(classe.getCanonicalName() + " : " + errore);
    }

    public void seterrore(String errore) {
        this.errore = errore;
    }

    /**
     * Replaces the file with the outcome line; a failure is only printed.
     */
    public void scrivierrore(String fileuscita) {
        // The file is truncated, never appended to.
        try (FileOutputStream fout = new FileOutputStream(fileuscita)) {
            // getBytes() uses the platform default charset.
            fout.write((errore + "\r\n").getBytes());
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
