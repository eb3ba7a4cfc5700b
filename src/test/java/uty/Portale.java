/*
 * Starts PortaleStub.java as a child java process that serves a site folder on a free local port,
 * and runs the programs as their users do, as child JVMs with NOVIDEO appended. It also reads the
 * files they write. An instance owns the server process until close. The static helpers copy site
 * folders and launch programs, and they read output as ISO-8859-1 text split on CRLF.
 */
package uty;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/**
 * Test helper: starts stubs/PortaleStub.java on a free port over a site folder and runs the
 * programs as their users do, as child java processes with NOVIDEO.
 */
public class Portale implements AutoCloseable {
    public static final Path SITO = Path.of("stubs", "sito");
    public final Path sito;
    public final int porta;
    private final Process stub;

    public Portale(Path sito) throws IOException {
        this.sito = sito;
        // Binding port 0 gets a free port from the system. The socket is closed before the child
        // starts, so that the child can bind that port.
        try (ServerSocket ss = new ServerSocket(0)) {
            porta = ss.getLocalPort();
        }
        // Java runs the .java file directly from source. Its arguments are the folder to serve and
        // the port.
        stub = new ProcessBuilder(java(), "stubs/PortaleStub.java", sito.toString(), "" + porta).redirectErrorStream(true).start();
        BufferedReader br = new BufferedReader(new InputStreamReader(stub.getInputStream()));
        String riga = br.readLine();
        // The constructor blocks until the first output line. If the child ends or prints anything
        // without "in ascolto", it fails.
        if (riga == null || !riga.contains("in ascolto"))
            throw new IOException("stub non avviato: " + riga);
        // A daemon thread keeps reading the child's output, so a full pipe never stalls the
        // server. Being a daemon, it does not keep the JVM alive.
        Thread t = new Thread(() -> {
            try {
                while (br.readLine() != null) {
                }
            } catch (IOException e) {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** The sample site copied into dest, so that a test can add or change pages. */
    public static Path copia(Path dest) throws IOException {
        return copia(SITO, dest);
    }

    /** The files of sito copied into dest, over those already there. */
    public static Path copia(Path sito, Path dest) throws IOException {
        try (Stream<Path> files = Files.walk(sito)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                // Going through a relative string lets the walked path resolve under dest even
                // when the two paths belong to different file systems, such as a temporary folder.
                Path q = dest.resolve(sito.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(q);
                else
                    Files.copy(p, q, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return dest;
    }

    public static String java() {
        return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    }

    /** Runs PACKAGE.CLASS with the given arguments and NOVIDEO against this stub. */
    public int esegui(String classe, String... args) throws Exception {
        return lancia(new File("."), "-Durlbase=http://localhost:" + porta, classe, args);
    }

    public static int lancia(File cwd, String proprieta, String classe, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(java(), proprieta, "-cp", System.getProperty("java.class.path"), classe));
        cmd.addAll(Arrays.asList(args));
        // NOVIDEO always comes last, after the caller's arguments.
        cmd.add("NOVIDEO");
        // The output is discarded. Only the exit code and the files the program writes are
        // checked.
        Process p = new ProcessBuilder(cmd).directory(cwd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        return p.waitFor();
    }

    public static String leggi(Path file) throws IOException {
        // ISO-8859-1 maps every byte to one character, so the lengths match the byte counts of the
        // fixed-width records.
        return new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
    }

    /** The CRLF-terminated lines of a file. */
    public static List<String> righe(Path file) throws IOException {
        String testo = leggi(file);
        // A file whose last line lacks CRLF counts as an error, not as a shorter list.
        if (!testo.endsWith("\r\n"))
            throw new IOException("righe non chiuse da CRLF in " + file);
        // The final CRLF is cut first. The -1 then keeps empty lines, so "a\r\n\r\n" gives "a" and
        // "".
        return Arrays.asList(testo.substring(0, testo.length() - 2).split("\r\n", -1));
    }

    public static String esito(Path dir) throws IOException {
        // The outcome is the first line of the esito file in the given directory.
        return righe(dir.resolve("esito")).get(0);
    }

    public void close() {
        stub.destroy();
    }
}
