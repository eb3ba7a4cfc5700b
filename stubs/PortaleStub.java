/*
 * Stand-in for the tax agency's reserved-area web site, which can't be reached here. It is not
 * the site: it signs users in from SITEDIR/utenti, keeps their sessions, lets them choose a
 * delegator and change the password, and answers every other page from the files in SITEDIR.
 *
 * Start: java stubs/PortaleStub.java SITEDIR PORT (listens on the loopback address only).
 *
 * SITEDIR/utenti: one line per user, user|password|pincode|S or N (expired)|delegante,delegante
 * A request is answered from SITEDIR + path + "_" + its query or form body (decoded, every
 * character outside letters, digits, '.' and '-' turned into '_'), else from SITEDIR + path;
 * the file is taken as named or with one extension added (.html, .pdf, ...); 404 otherwise.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PortaleStub {
    static File sito;
    /** user -> {password, pincode, expired S/N, delegators} */
    static Map<String, String[]> utenti = new LinkedHashMap<>();
    /** session token -> user */
    static Map<String, String> sessioni = new HashMap<>();

    public static void main(String[] args) throws IOException {
        sito = new File(args[0]);
        for (String riga : Files.readAllLines(new File(sito, "utenti").toPath())) {
            String[] c = (riga + "| ").split("\\|");
            if (c.length >= 4)
                utenti.put(c[0], new String[] {c[1], c[2], c[3], c.length > 4 ? c[4].trim() : ""});
        }
        // Each response is sent at once, not held back waiting for the client's acknowledgement.
        System.setProperty("sun.net.httpserver.nodelay", "true");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[1])), 0);
        server.createContext("/", PortaleStub::gestisci);
        server.start();
        System.out.println("PortaleStub in ascolto sulla porta " + args[1]);
    }

    static synchronized void gestisci(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            String corpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            Map<String, String> form = parametri(query);
            form.putAll(parametri(corpo));
            String utente = sessioni.get(cookie(ex));
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + (corpo.isEmpty() ? "" : " " + corpo));
            if (path.equals("/TelentWebLogin/j_security_check")) {
                String[] u = utenti.get(form.getOrDefault("j_username", ""));
                if (u == null || !u[0].equals(form.get("j_password")) || !u[1].equals(form.get("codicepin"))) {
                    redirect(ex, "/TelentWebLogin/errore.jsp");
                } else if (u[2].equals("S")) {
                    redirect(ex, "/Abilitazione/CambioPassword/ICambioPassword.jsp?userCP=" + form.get("j_username"));
                } else {
                    String token = UUID.randomUUID().toString();
                    sessioni.put(token, form.get("j_username"));
                    ex.getResponseHeaders().add("Set-Cookie", "LtpaToken2=" + token + "; Path=/");
                    redirect(ex, "/Servizi/Utente/SceltaProfilo/CreaListaDeleganti1.do");
                }
            } else if (path.equals("/Abilitazione/CambioPassword/CambioPassword.do")) {
                cambiapassword(ex, form.get("userCP"), form);
            } else if (utente == null && !path.startsWith("/TelentWebLogin/") && !path.startsWith("/Abilitazione/")) {
                pagina(ex, 403, "<p>Sessione non valida</p>");
            } else if (path.equals("/Servizi/Utente/SceltaProfilo/CreaListaDeleganti1.do")) {
                StringBuilder sb = new StringBuilder("<form><select name=\"sceltaDelegante\">");
                for (String codice : codici(utente))
                    sb.append("<option value=\"").append(codice).append("\">").append(codice).append("</option>");
                pagina(ex, 200, sb.append("</select></form>").toString());
            } else if (path.equals("/Servizi/Utente/SceltaProfilo/AssociazioneProfilo1.do")) {
                String scelto = form.getOrDefault("sceltaDelegante", "");
                String profilo = codici(utente).contains(scelto) ? scelto : utente;
                pagina(ex, 200, "<div id=\"user-info\">Profilo di lavoro: <strong>" + profilo + "</strong></div>");
            } else if (path.equals("/Servizi/Utente/CambioPassword/CambioPassword.do")) {
                cambiapassword(ex, utente, form);
            } else if (path.equals("/Servizi/CloseSessions")) {
                sessioni.remove(cookie(ex));
                pagina(ex, 200, "<p>Sessione chiusa</p>");
            } else {
                File f = null;
                String chiave = query != null ? query : corpo;
                if (!chiave.isEmpty())
                    f = trova(path + "_" + URLDecoder.decode(chiave, StandardCharsets.UTF_8).replaceAll("[^A-Za-z0-9.-]", "_"));
                if (f == null)
                    f = trova(path);
                if (f == null) {
                    pagina(ex, 404, "<p>Pagina non trovata</p>");
                    return;
                }
                String nome = f.getName();
                String tipo = nome.endsWith(".html") ? "text/html" : nome.endsWith(".css") ? "text/css"
                    : nome.endsWith(".pdf") ? "application/pdf" : "application/octet-stream";
                if (!tipo.equals("text/html"))
                    ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + nome + "\"");
                invia(ex, 200, tipo, Files.readAllBytes(f.toPath()));
            }
        } finally {
            ex.close();
        }
    }

    /** The user followed by its delegators. */
    static List<String> codici(String utente) {
        String dele = utenti.get(utente)[3];
        List<String> ritorno = new java.util.ArrayList<>(List.of(utente));
        if (!dele.isEmpty())
            ritorno.addAll(Arrays.asList(dele.split(",")));
        return ritorno;
    }

    static void cambiapassword(HttpExchange ex, String utente, Map<String, String> form) throws IOException {
        String[] u = utente == null ? null : utenti.get(utente);
        String nuova = form.getOrDefault("newpw", "");
        String motivo = null;
        if (u == null || !u[0].equals(form.get("oldpw")))
            motivo = "La password attuale non e' corretta";
        else if (nuova.isEmpty() || !nuova.equals(form.get("newpwf")))
            motivo = "Le due nuove password non coincidono";
        else if (nuova.equals(u[0]))
            motivo = "La nuova password deve essere diversa dalla precedente";
        if (motivo != null) {
            pagina(ex, 200, "<div id=\"errore\"><ul><li></li><li>" + motivo + "</li></ul></div>");
            return;
        }
        u[0] = nuova;
        u[2] = "N";
        pagina(ex, 200, "<div id=\"esito_positivo\">Password cambiata</div>");
    }

    /** The file named so, or the one file whose name is it plus one extension. */
    static File trova(String nome) {
        File f = new File(sito, nome);
        if (f.isFile())
            return f;
        File[] altri = f.getParentFile().listFiles((d, n) -> n.startsWith(f.getName() + ".") && n.indexOf('.', f.getName().length() + 1) < 0);
        if (altri == null || altri.length == 0)
            return null;
        Arrays.sort(altri);
        return altri[0];
    }

    static Map<String, String> parametri(String testo) {
        Map<String, String> ritorno = new HashMap<>();
        if (testo != null && !testo.isEmpty())
            for (String coppia : testo.split("&")) {
                String[] kv = coppia.split("=", 2);
                ritorno.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        return ritorno;
    }

    static String cookie(HttpExchange ex) {
        for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String c : h.split(";"))
                if (c.trim().startsWith("LtpaToken2="))
                    return c.trim().substring("LtpaToken2=".length());
        return "";
    }

    static void redirect(HttpExchange ex, String dove) throws IOException {
        ex.getResponseHeaders().add("Location", "http://" + ex.getRequestHeaders().getFirst("Host") + dove);
        invia(ex, 302, "text/html", new byte[0]);
    }

    static void pagina(HttpExchange ex, int stato, String corpo) throws IOException {
        invia(ex, stato, "text/html", ("<html><body>" + corpo + "</body></html>").getBytes(StandardCharsets.ISO_8859_1));
    }

    static void invia(HttpExchange ex, int stato, String tipo, byte[] dati) throws IOException {
        ex.getResponseHeaders().add("Content-Type", tipo);
        ex.sendResponseHeaders(stato, dati.length == 0 ? -1 : dati.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(dati);
        }
    }
}
