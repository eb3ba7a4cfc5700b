/*
 * Drives an HTTP session against the portal rooted at urlbase: form login, optional choice of a
 * delegating user, then page fetches and scraping for land-registry searches, tax-drawer payments
 * and letters, notices, receipts, messages, password change and 730 files. Every request passes
 * through generaget or generapost on one static client, and elaboraentity leaves the outcome in
 * public fields: s for an HTML or JavaScript page, entity for any other unread body, cdfn for the
 * attachment name. Each result must therefore be read before the next request. Most methods reset
 * fatal on entry and set it on failure; some failures exit the process with -1.
 */
package uty;

import Pre730.Precomp730;

import R7304.Comunicazione7304;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Formatter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import net.htmlparser.jericho.Attribute;
import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.MasonTagTypes;
import net.htmlparser.jericho.MicrosoftTagTypes;
import net.htmlparser.jericho.PHPTagTypes;
import net.htmlparser.jericho.Source;
import net.htmlparser.jericho.StartTagType;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Silences warnings for the deprecated HttpClient 4 types used throughout: DefaultHttpClient,
 * SingleClientConnManager, the org.apache.http.conn.ssl SSLSocketFactory and
 * HttpEntity.consumeContent.
 */
@SuppressWarnings("deprecation")
public class Connettore {
    /**
     * Separator used when joining rc.dirtemp and file names, for example a backslash on Windows.
     */
    public String FS=File.separator;
    /**
     * Runtime class of this object, as opposed to classe, which is the class handed in by the
     * caller; the land-registry step errors are reported with this one.
     */
    private Class localclasse=getClass();
    /**
     * Static fields: the client, last response, last GET and POST, settings and last error are
     * shared by every Connettore, so a second three-argument construction replaces them for all
     * instances, and the no-argument constructor relies on whatever an earlier one set.
     */
    private static Gerrori err;
    private static Class classe;
    private static DefaultHttpClient httpclient;
    /**
     * Last response received; elaboraentity reads its headers and entity, eseguimetodopost its
     * status, and recuperacsscassetto its entity directly.
     */
    private static HttpResponse response;
    /**
     * Last GET built; getother01contents reads its query string, which stays the requested URL's
     * query even when the server redirected.
     */
    private static HttpGet httpget;
    private static HttpPost httppost;
    private static RigaComando rc;
    private static Header[] cd;
    /**
     * Per-object execution context passed to every execute call; after a request HttpClient stores
     * in it the target host and request of the final hop, which elaboraentity reads. Cookies live
     * in the static client's store, not here.
     */
    private HttpContext localContext=new BasicHttpContext();
    /**
     * targethost and req describe the last hop of the most recent request, set by elaboraentity.
     */
    public HttpHost targethost;
    public HttpUriRequest req;
    /**
     * Full URL the login landed on, set only by autentica and compared there against pwdscaduta
     * and listdele.
     */
    public String location;
    public HttpEntity entity;
    /**
     * Parsed page of the most recent request, or null when the body was not HTML or JavaScript or
     * there was none; nearly every scraping method reads it right after its own request.
     */
    public Source s;
    public String ct;
    /**
     * Base name of the Content-Disposition filename of the last response, null when absent;
     * recavv, recuperafile730 and recuperafile7304 use it as the saved file's name.
     */
    public String cdfn;
    /**
     * Failure flag: most public methods clear it on entry and set it when a step fails, so callers
     * test it after each call instead of catching exceptions.
     */
    public boolean fatal;
    /**
     * Root of every URL below; the fields are built from it when the object is created, so the
     * urlbase system property has to be set before construction to take effect.
     */
    public String urlbase=System.getProperty("urlbase","https://telematici.agenziaentrate.gov.it");
    public String autpage=urlbase+"/TelentWebLogin/j_security_check";
    public String seldele=urlbase+"/Servizi/Utente/SceltaProfilo/AssociazioneProfilo1.do";
    public String listdele=urlbase+"/Servizi/Utente/SceltaProfilo/CreaListaDeleganti1.do";
    public String chgpwd=urlbase+"/Servizi/Utente/CambioPassword/CambioPassword.do";
    /**
     * Compared with startsWith against the landed URL; the constant ends with the query parameter
     * name, so any value of that parameter matches.
     */
    public String pwdscaduta=urlbase+"/Abilitazione/CambioPassword/ICambioPassword.jsp?userCP";
    /**
     * changepassword appends rc.utente to this, giving the value of the userCP query parameter.
     */
    public String forzachgpwd=urlbase+"/Abilitazione/CambioPassword/CambioPassword.do?userCP=";
    /**
     * Set by autentica when the password-change caller lands on the expired-password page;
     * changepassword then uses the forced form and skips the outcome check.
     */
    public boolean forzapwd=false;
/**    CATASTO    **/
    public String logoutcata=urlbase+"/Servizi/CloseSessions";
    /**
     * resetricercacatasto and ricercaprovincia both GET this page; ricercaprovincia reads the
     * province select from it.
     */
    public String nuovaricercacata=urlbase+"/territorio/Visure/NuovaRicerca.do";
    public String provinciacata=urlbase+"/territorio/Visure/provincia.do";
    public String soggetticata=urlbase+"/territorio/Visure/pfCodFisc.do";
    public String elecomcata=urlbase+"/territorio/Visure/ElencoProvincieImmobili.do";
    public String sodaprocata=urlbase+"/territorio/Visure/SoggettoDaProvincie.do";
    /**
     * Fetched in order by recuperacsscata and inlined into scsscata, so saved land-registry pages
     * embed their styles.
     */
    public String[] csscata={urlbase+"/css/canali.css",
        urlbase+"/css/contenuti_home.css",
        urlbase+"/css/footer.css",
        urlbase+"/css/menu_canali.css",
        urlbase+"/css/menu_principale.css",
        urlbase+"/css/menu_tab.css",
        urlbase+"/css/servizi_telematici.css",
        urlbase+"/css/servizi_telematici_EF.css",
        urlbase+"/css/struttura_sito.css",
        urlbase+"/css/testata.css",
        urlbase+"/css/print.css",
        urlbase+"/territorio/theme/sisterCitizen.css"};
    /**
     * Static, so the land-registry style text fetched by one instance is reused by all; an empty
     * value means it still has to be fetched.
     */
    public static String scsscata="";
    /**
     * Province option values filled by ricercaprovincia; null until it first runs.
     */
    public List recpro;
/**    CASSETTO FISCALE    **/
    public String basecassetto=urlbase+"/Servizi/consultazioneCassetto.jsp";
    /**
     * Links found by controllautenzacassetto: slot 1 holds the personal drawer link, slot 2 the
     * delegated one; slot 0 is not assigned in this class.
     */
    public Element ecassetto[]={null,null,null};
    public String logincassetto=urlbase+"/CassettoFiscale/Cassetto/AccessoCassettoClientiServlet";
    public String logoffcassetto=urlbase+"/CassettoFiscale/ConsultazioneCassetto/CassettoFiscaleServlet?Ric=logoff";
    /**
     * These three are paths relative to urlbase: eseguilogincassetto tests hrefs against them and
     * ricercaanno prefixes them with urlbase.
     */
    public String ricercaf23="/CassettoFiscale/Cassetto/CassettoFiscaleServlet?Ric=F23";
    public String ricercaf24="/CassettoFiscale/Cassetto/CassettoFiscaleServlet?Ric=F24";
    public String ricercaint="/CassettoFiscale/Cassetto/CassettoFiscaleServlet?Ric=IDE";
    /**
     * Indexed by the flag of controllaanni and recuperatabella: 0 F23, 1 F24, 2 intent letters
     * (IDE).
     */
    public String[] ricercaanno={urlbase+ricercaf23,urlbase+ricercaf24,urlbase+ricercaint};
    /**
     * recuperatabella appends the year, so flag 1 with anno "2015" requests a URL ending in
     * Ric=F24&Anno=2015.
     */
    public String[] annosubmit={urlbase+"/CassettoFiscale/Cassetto/CassettoFiscaleServlet?Ric=F23&Anno=",
        urlbase+"/CassettoFiscale/Cassetto/CassettoFiscaleServlet?Ric=F24&Anno=",
        urlbase+"/CassettoFiscale/Cassetto/CassettoFiscaleServlet?Ric=IDE&Anno="};
    /**
     * Relative hrefs whose presence decides whether eseguilogincassetto opens the payments page
     * and the other-declarations page at login.
     */
    public String controlloversamenti="/CassettoFiscale/Cassetto/CassettoFiscaleServlet?Ric=VERS";
    public String controllointento="/CassettoFiscale/Cassetto/CassettoFiscaleServlet?Ric=ALTREDICH";
    /**
     * Set by eseguilogincassetto after login: whether the F23, F24 and intent-letter sections were
     * linked from the pages it opened.
     */
    public boolean cassettof23=false;
    public boolean cassettof24=false;
    public boolean intento=false;
    /**
     * Fetched in order by recuperacsscassetto and inlined into scsscassetto for the saved drawer
     * pages.
     */
    public String[] csscassetto={urlbase+"/css/canali.css",
        urlbase+"/css/contenuti_home.css",
        urlbase+"/css/footer.css",
        urlbase+"/css/menu_canali.css",
        urlbase+"/css/menu_principale.css",
        urlbase+"/css/menu_tab.css",
        urlbase+"/css/servizi_telematici.css",
        urlbase+"/css/servizi_telematici_EF.css",
        urlbase+"/css/struttura_sito.css",
        urlbase+"/css/testata.css",
        urlbase+"/CassettoFiscale/Cassetto/css/cf.css",
        urlbase+"/CassettoFiscale/Cassetto/css/cf_slider.css",
        urlbase+"/CassettoFiscale/Cassetto/css/cf_test.css",
        urlbase+"/CassettoFiscale/Cassetto/css/cf_base.css",
        urlbase+"/CassettoFiscale/Cassetto/css/cf_menu.css",
        urlbase+"/CassettoFiscale/Cassetto/css/cf_tabelle.css",
        urlbase+"/CassettoFiscale/Cassetto/css/cf_datepicker.css",
        urlbase+"/css/style.css",
        urlbase+"/css/print.css"};
    public String clipage=urlbase+"/Servizi/CassettoI/ElencoClientiCassetto.do";
    public String clipagenew=urlbase+"/Servizi/DelegaIntermediari/RicercaDelega/InterrDelegaInterm.do";
    public String ctriva=urlbase+"/CassettoFiscale/ConsultazioneCassetto/CassettoFiscaleServlet?Ric=Comp";
    public String pdiva=urlbase+"/CassettoFiscale/ConsultazioneCassetto/CassettoFiscaleServlet?Ric=PROPres";
    /**
     * Per object, unlike scsscata; empty means recuperapagina or getother01contents still has to
     * fetch the sheets.
     */
    public String scsscassetto="";
    /**
     * User kind found by controllautenzacassetto: 0 none usable, 1 personal link only, 2 personal
     * and delegated links; eseguilogincassetto posts the PIN form only for 2.
     */
    public int tipocassetto=0;
    /**
     * Tax code used for the last page saved by recuperapagina, either passed in or read from the
     * page.
     */
    public String Cfglobal;
    /**
     * Text after "Causale " on the last F23 detail page, reset to empty on every recuperapagina
     * call.
     */
    public String CausVers;
/**    AVVISI    **/
    public String avvirr=urlbase+"/Servizi/Preavvisi/ListaPreavvisi.do?tipoDoc=PTI";
    /**
     * recavv uses avvreg for tipo 0 and avvirr for tipo 1.
     */
    public String avvreg=urlbase+"/Servizi/Preavvisi/ListaPreavvisi.do?tipoDoc=ARI";
/**    RICEVUTE    **/
    public String ricpage=urlbase+"/Ricevute/Servizio/ricevute.do";
/**    Messaggi    **/
    public String messaggi=urlbase+"/Servizi/Messaggi.jsp";
    /**
     * Output sink for progress lines, labels and the progress bar; used by nearly every step.
     */
    private IVideo vi;
/**    730 Precompilati    **/
    public String precompilati730=urlbase+"/Servizi/730Pre/Massivo/richiesta730PreMassivo.do";
/**    730/4    **/
    public String redditi7304=urlbase+"/Servizi/7304/ListaComunicazioni7304.do";
    /**
     * Sets up nothing: the static client, settings and error fields stay as an earlier
     * three-argument construction left them, so such a construction must have happened before this
     * object sends requests, and vi stays null here.
     */
    public Connettore(){
    }
    /**
     * Stores the caller's class, settings and output sink, then builds the shared client: TLS 1.2
     * with the JVM's default trust, browser-style hostname matching, HTTP on 80 and HTTPS on 443
     * over a single connection, plus optional timeouts and proxy from the settings.
     */
    public Connettore(Class c,RigaComando rigacomando,IVideo video){
        /*** Class object ***/
        classe=c;
        // rc is stored statically, so a later instance's settings replace it for every instance.
        rc=rigacomando;
        vi=video;
        /**  Debug **/
        if(rc.debug){
            // Debug mode routes commons-logging to SimpleLog and lowers the org.apache.http level
            // to debug; the properties are set before the client below is created.
            System.setProperty("org.apache.commons.logging.Log","org.apache.commons.logging.impl.SimpleLog");
            System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http","debug");
        }
        /**  I parametri delle  connessioni **/
        HttpParams param=new BasicHttpParams();
        // Lets a redirect chain visit the same URL twice instead of aborting with a
        // circular-redirect error.
        param.setParameter("http.protocol.allow-circular-redirects",true);
        // Every request presents this fixed desktop browser user-agent string.
        param.setParameter("http.useragent","Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/49.0.2623.110 Safari/537.36");
        /** Register https protocol **/
        SSLContext ctx=null;
        /** Impostiamo il provider di security per le connessioni ssl **/
        try{
            // Without TLSv1.2 no HTTPS request could be made, so the error is reported and the
            // process exits with -1; the same happens if the context cannot be initialised below.
            ctx=SSLContext.getInstance("TLSv1.2");
        }catch(NoSuchAlgorithmException ex){
            err=new Gerrori(ex,classe);
            err.scrivierrore(rc.esito);
            System.exit(-1);
        }
        // Null key managers mean no client certificate is offered; null trust managers and random
        // source select the JVM defaults.
        try{
            /** Trust manager di default: il certificato del server viene verificato **/
            ctx.init(null,null,null);
        }catch(KeyManagementException ex){
            err=new Gerrori(ex,classe);
            err.scrivierrore(rc.esito);
            System.exit(-1);
        }
        // Wraps the context for HttpClient's socket layer; BROWSER_COMPATIBLE hostname checking
        // lets a wildcard certificate name match subdomains at any depth.
        SSLSocketFactory ssf=new SSLSocketFactory(ctx);
        /** Impostiamo il metodo per verifica **/
        ssf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        /** Definiamo lo schema per il nostro client **/
        SchemeRegistry sr=new SchemeRegistry();
        /** Aggiungiamo il nostro schema **/
        sr.register(new Scheme("http",PlainSocketFactory.getSocketFactory(),80));
        sr.register(new Scheme("https",ssf,443));
        // SingleClientConnManager holds one connection, so a response body is usable only until
        // the next request on this client; that is why bodies are parsed or consumed right after
        // each call. The client built below retries a failed request up to three times, requests
        // already sent included, so a POST may reach the server twice.
        ClientConnectionManager ccm=new SingleClientConnManager(param,sr);
        /** Definiamo il client **/
        httpclient=new DefaultHttpClient(ccm,param);
        /**Aggiungiamo la gestione per errori in connessione **/
        httpclient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(3,true));
        /**   Impostiamo l'attesa di connessione.    **/
        if(rc.timeout>0){
            // Only positive values are applied; zero or negative settings leave HttpClient's
            // default, which waits without limit.
            settatimeout(rc.timeout);
        }
        /**   Impostiamo l'attesa per ritornare i dati di connessione.    **/
        if(rc.sotimeout>0){
            settasotimeout(rc.sotimeout);
        }
        /** Impostiamo se dichiarato il server proxy  **/
        if(!rc.proxyh.trim().equals("")&&rc.proxyp!=0){
            // A proxy is used only when the host is non-blank and the port non-zero; rc.proxyh
            // must not be null at this point.
            HttpHost hcProxyHost=new HttpHost(rc.proxyh,rc.proxyp);
            httpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,hcProxyHost);
            /** Impostiamo se dichiarato il server proxy richiede userid e password  **/
            if(rc.proxyuser!=null&&rc.proxypwd!=null){
                // Credentials are scoped to that proxy host and port and set only when both user
                // and password are non-null; a 407 answer later still ends the process.
                httpclient.getCredentialsProvider().setCredentials(new AuthScope(rc.proxyh,rc.proxyp),new UsernamePasswordCredentials(rc.proxyuser,rc.proxypwd));
            }
        }
    }
    /**
     * Connect timeout in milliseconds on the shared client's parameters, so it applies to every
     * instance; 0 means no limit.
     */
    public void settatimeout(int msec){
        HttpParams p=httpclient.getParams();
        HttpConnectionParams.setConnectionTimeout(p,msec);
    }
    /**
     * Socket read timeout in milliseconds currently set on the shared client; 0 means no limit.
     */
    public int getsotimeout(){
        return HttpConnectionParams.getSoTimeout(httpclient.getParams());
    }
    /**
     * Read timeout for waiting on data, written to the shared client's parameters and so applied
     * to every instance.
     */
    public void settasotimeout(int msec){
        HttpParams p=httpclient.getParams();
        HttpConnectionParams.setSoTimeout(p,msec);
    }
    /**
     * Looks for a cookie by name, ignoring case, among all cookies in the shared store whatever
     * their domain or path; an empty store gives false at once.
     */
    private boolean trovacookie(String cookie){
        List<Cookie> cookies=httpclient.getCookieStore().getCookies();
        if(cookies.isEmpty()){
            return false;
        }else{
            for(int i=0; i<cookies.size(); i++){
                if(cookies.get(i).getName().equalsIgnoreCase(cookie)){
                    return true;
                }
            }
            return false;
        }
    }
    /**
     * Shuts down the shared connection manager; the static client cannot send further requests
     * afterwards, for this or any other instance.
     */
    public void spegni(){
        httpclient.getConnectionManager().shutdown();
    }
    /**
     * Encodes the pairs as a UTF-8 form body and posts it; through eseguimetodopost a 302 answer
     * is followed with a GET, so on return s and entity describe the final page.
     */
    public void generapost(String Url,List<NameValuePair> nvps) throws IOException{
        httppost=new HttpPost(Url);
        httppost.setEntity(new UrlEncodedFormEntity(nvps,HTTP.UTF_8));
        eseguimetodopost();
    }
    /**
     * Plain GET; HttpClient follows redirects itself, and elaboraentity puts the result in s or
     * entity.
     */
    public void generaget(String Url) throws IOException{
        httpget=new HttpGet(Url);
        eseguimetodoget();
    }
    /**
     * Builds the query by encoding the pairs as a form body and reading it back as text, e.g.
     * tipoDoc with value "A B" becomes ?tipoDoc=A+B; the '?' is added even for an empty list.
     */
    public void generaget(String Url,List<NameValuePair> nvps) throws IOException{
        httpget=new HttpGet(Url+"?"+EntityUtils.toString(new UrlEncodedFormEntity(nvps,HTTP.UTF_8)));
        eseguimetodoget();
    }
    /**
     * HttpClient's default redirect handling follows a 302 only for GET and HEAD, so the POST's
     * redirect is followed here by hand with one GET to the first Location header.
     */
    private void eseguimetodopost() throws IOException{
        response=httpclient.execute(httppost,localContext);
        // A 407 means the proxy refused the credentials; it is reported and the process exits with
        // -1, since no later request could pass.
        if(response.getStatusLine().getStatusCode()==HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED){
            err=new Gerrori(new TsException(TsException.eErrori.PROXY_AUTH_FAIL),classe);
            err.scrivierrore(rc.esito);
            System.exit(-1);
        }
        // Run before the status switch so the 302's own body is already parsed or held in entity
        // when it is discarded below.
        elaboraentity();
        switch(response.getStatusLine().getStatusCode()){
          case HttpStatus.SC_MOVED_TEMPORARILY:
                Header[] locations=response.getHeaders("Location");
                if(entity!=null){
                    // The single connection must be released before the follow-up GET; a parsed
                    // HTML body was already read, leaving entity null.
                    entity.consumeContent();
                }
                // Only the first Location is followed; without the header, s and entity keep the
                // 302 body.
                if(locations.length>0){
                    generaget(locations[0].getValue());
                }
            }
    }
    /**
     * Same 407 handling as the POST path; redirects were already followed by HttpClient, so the
     * result is the final page.
     */
    private void eseguimetodoget() throws IOException{
        response=httpclient.execute(httpget,localContext);
        if(response.getStatusLine().getStatusCode()==HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED){
            err=new Gerrori(new TsException(TsException.eErrori.PROXY_AUTH_FAIL),classe);
            err.scrivierrore(rc.esito);
            System.exit(-1);
        }
        elaboraentity();
    }
    /**
     * Publishes the outcome of the last request into the public fields, in this order: last-hop
     * host and request from the context, the attachment name, then the body either parsed into s
     * or left unread in entity.
     */
    public void elaboraentity() throws IOException{
        /*** Target_host localcontext ***/
        targethost=(HttpHost)localContext.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
        /*** Request attuale  ***/
        req=(HttpUriRequest)localContext.getAttribute(ExecutionContext.HTTP_REQUEST);
        // Cleared first so a method reading s, ct or cdfn never sees values left from a previous
        // response.
        s=null;
        ct=null;
        cdfn=null;
        //Processo l'header content-disposition
        cd=response.getHeaders("Content-Disposition");
        if(cd.length>0){
            // Takes the filename parameter of the first Content-Disposition header, e.g.
            // attachment; filename="a/b.pdf" gives cdfn "b.pdf" through nomebase.
            NameValuePair filename=cd[0].getElements()[0].getParameterByName("filename");
            if(filename!=null){
                cdfn=nomebase(filename.getValue());
            }
        }
        entity=response.getEntity();
        if(entity!=null){
            // Only text/html and application/x-javascript bodies are parsed; a PDF, image or
            // stylesheet stays in entity and s stays null.
            ct=entity.getContentType().getValue();
            if(ct.startsWith("text/html")||ct.startsWith("application/x-javascript")){
                // Source reads the whole stream, and entity is then cleared, so right after this
                // call a non-null entity means an unparsed body.
                s=new Source(entity.getContent());
                entity=null;
            }
        }
    }
    /**
     * Strips any directory part from a server-supplied name by keeping what follows the last '/'
     * or '\'; names that reduce to "." or ".." become "_". E.g. x\..\y.pdf gives y.pdf and ".."
     * gives "_".
     */
    private static String nomebase(String nome){
        if(nome==null){
            return null;
        }
        String base=nome.substring(Math.max(nome.lastIndexOf('/'),nome.lastIndexOf('\\'))+1);
        if(base.equals(".")||base.equals("..")){
            return "_";
        }
        return base;
    }
    /**
     * Returns the id, name, action and method attributes of the element with the given id, keyed
     * by those words in a TreeMap; null when there is no such element, and a key maps to null when
     * its attribute is missing. Needs s from an HTML response.
     */
    public TreeMap recuperaform(String idform){
        TreeMap mdiv=new TreeMap();
        Element ediv=s.getElementById(idform);
        if(ediv==null){
            return null;
        }
        mdiv.put("id",ediv.getAttributeValue("id"));
        mdiv.put("name",ediv.getAttributeValue("name"));
        mdiv.put("action",ediv.getAttributeValue("action"));
        mdiv.put("method",ediv.getAttributeValue("method"));
        return mdiv;
    }
    /**
     * Writes the last response to nomefile after deleting any existing file: the unread entity
     * when there is one, otherwise the parsed page text. Any failure, including having neither, is
     * reported and ends the process with -1.
     */
    public void scrivifile(String nomefile){
        File delfile=new File(nomefile);
        delfile.delete();
        int count=0;
        byte[] bytes=new byte[8192];
        FileOutputStream fout=null;
        BufferedInputStream br=null;
        try{
            fout=new FileOutputStream(nomefile);
            if(entity!=null){
                br=new BufferedInputStream(entity.getContent());
            }else{
                // Without an entity the page text is re-encoded as ISO-8859-1, so characters
                // outside that set are written as '?'.
                br=new BufferedInputStream(new ByteArrayInputStream(s.toString().getBytes("ISO-8859-1")));
            }
            // Copies in 8 KB chunks until read returns -1 at end of stream.
            count=br.read(bytes);
            while(count!=-1&&count<=8192){
                fout.write(bytes,0,count);
                count=br.read(bytes);
            }
            if(count!=-1){
                fout.write(bytes,0,count);
            }
            // Closing the entity stream also releases the single connection for the next request.
            br.close();
            fout.flush();
            fout.close();
        }catch(Throwable t){
            err=new Gerrori(t,classe);
            err.scrivierrore(rc.esito);
            System.exit(-1);
        }
    }
    /**
     * Posts user, password and PIN to the login form, then judges the result by the LtpaToken2
     * cookie and the URL landed on. Without the cookie: for caller class ZenvaFen.CambioPwd an
     * expired-password page sets forzapwd and returns, anything else is AUTHFAIL; for other
     * callers the expired page gives PASSWD_EXPIRED and anything else AUTHFAIL. Failures set fatal
     * and return; on success a delegate is chosen by sceglidelegante.
     */
    public void autentica(){
        List<NameValuePair> nvps=new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("j_username",rc.utente));
        nvps.add(new BasicNameValuePair("j_password",rc.password));
        nvps.add(new BasicNameValuePair("codicepin",rc.pincode));
        fatal=false;
        vi.videolog("Accesso aree riservate Agenzia Entrate");
        try{
            generapost(autpage,nvps);
            // Joins the last hop's host and request URI into a full URL of the same form as the
            // URL constants above, so startsWith can compare them.
            location=targethost.toURI()+req.getURI();
            /*** se il cookie "LtpaToken2" non e' presente l'autenticazione non e' riuscita ***/
            if(!trovacookie("LtpaToken2")){
                /*** ZenvaFen e' chiamato da CambioPwd     ***/
                if (classe.getCanonicalName().equals("ZenvaFen.CambioPwd")) {
                    // Only this caller accepts the expired-password page as an outcome, so it can
                    // go on to the forced password change.
                    if(!location.startsWith(pwdscaduta)){
                        vi.videolog("Autenticazione Fallita.");
                        throw new TsException(TsException.eErrori.AUTHFAIL);
                    }else{
                        // Returns before sceglidelegante, so no delegate is chosen on this path.
                        forzapwd=true;
                        return;
                    }
                      /*** ZenvaFen NON e' chiamato da CambioPwd  ***/
                }else{
                    if(location.startsWith(pwdscaduta)){
                        vi.videolog("Password Scaduta.");
                        throw new TsException(TsException.eErrori.PASSWD_EXPIRED);
                    }else{
                        vi.videolog("Autenticazione Fallita.");
                        throw new TsException(TsException.eErrori.AUTHFAIL);
                    }
                }
            }
        }catch(TsException ts){
            // Login errors are reported with their own code and IO errors as CONNESSIONE_FALLITA;
            // either way fatal is set and no delegate is chosen.
            err=new Gerrori(ts,classe);
            err.scrivierrore(rc.esito);
            fatal=true;
            return;
        }catch(IOException io){
            err=new Gerrori(new TsException(TsException.eErrori.CONNESSIONE_FALLITA),classe);
            err.scrivierrore(rc.esito);
            fatal=true;
            return;
        }
        /*** se la variabile delegante e' empty la acquisisco dai dati di accesso    ***/
        if(location.startsWith(listdele)&&rc.delegante.equals("")){
            // Landing on the delegate list with no delegate configured makes the user their own
            // delegate, so sceglidelegante below selects the user's own workspace instead of doing
            // nothing.
            rc.delegante=rc.utente;
        }
        /*** Scelta Delegante se variabile delegante non empty ***/
        sceglidelegante();
    }
    /**
     * Posts the configured delegate to the profile choice page and checks the reply: the element
     * with id user-info must contain a strong whose text includes the code. No page gives
     * DELE_ERROR_PAGE and no match DELE_NOT_VALID, both setting fatal. With an empty delegate
     * nothing is sent and fatal stays false.
     */
    public void sceglidelegante(){
        List<NameValuePair> nvps=new ArrayList<NameValuePair>();
        fatal=false;
        /*** Scelta Delegante se variabile delegante non empty e soltanto in quel caso ***/
        if(!rc.delegante.equals("")){
            vi.videolog("Scelta utenza di lavoro "+rc.delegante);
            nvps.add(new BasicNameValuePair("sceltaDelegante",rc.delegante));
            try{
                generapost(seldele,nvps);
            }catch(IOException io){
                err=new Gerrori(io,classe);
                err.scrivierrore(rc.esito);
                fatal=true;
                return;
            }
            try{
                if(s!=null){
                    Element divuser=s.getElementById("user-info");
                    if(divuser==null){
                        throw new TsException(TsException.eErrori.DELE_ERROR_PAGE);
                    }else{
                        // Registers Microsoft, PHP and Mason server tag types in Jericho's global
                        // registry and drops PHP short tags, so a stray "<?" in a page is not
                        // taken as PHP code; the same four calls recur before other scans.
                        MicrosoftTagTypes.register();
                        PHPTagTypes.register();
                        PHPTagTypes.PHP_SHORT.deregister();
                        MasonTagTypes.register();
                        List<Element> documento=divuser.getAllElements("strong");
                        int ok=0;
                        for(Element elemento:documento){
                            // Contains, not equals: a strong whose text holds the code anywhere,
                            // such as a name followed by the code, counts as a match.
                            if(elemento.getTextExtractor().toString().contains(rc.delegante)){
                                ok=1;
                                break;
                            }
                        }
                        if(ok==0){
                            throw new TsException(TsException.eErrori.DELE_NOT_VALID);
                        }
                    }
                }else{
                    throw new TsException(TsException.eErrori.DELE_ERROR_PAGE);
                }
            }catch(TsException ts){
                err=new Gerrori(ts,classe);
                err.scrivierrore(rc.esito);
                fatal=true;
            }
        }
    }
/***   CATASTO     ****/
    public void logoutcatasto(){
        // GET to the session-closing page; an IO error is only printed, so fatal stays false and
        // logout never stops the caller. logoutcf and logoutat reuse it.
        fatal=false;
        try{
            generaget(logoutcata);
        }catch(IOException io){
            io.printStackTrace();
        }
    }
    /**
     * A failure here sets fatal, which recuperaidsogg checks before starting its search.
     */
    public void resetricercacatasto(){
        fatal=false;
        /*** una richiesta get fatta alla seguente pagina azzera tutte le ricerche prima eseguite  ***/
        try{
            generaget(nuovaricercacata);
        }catch(IOException io){
            err=new Gerrori(io,classe);
            err.scrivierrore(rc.esito);
            fatal=true;
        }
    }
    public void recuperacsscata(){
        fatal=false;
        for(String css:csscata){
            try{
                generaget(css);
                if(entity!=null){
                    // EntityUtils reads the whole body as ISO-8859-1 text, which also frees the
                    // connection for the next sheet.
                    scsscata+="<style type=\"text/css\">"+EntityUtils.toString(entity,"ISO-8859-1").replace("\r","")+"</style>";
                }else{
                    throw new TsException(TsException.eErrori.CSS_CATA_FAIL);
                }
            }catch(TsException ts){
                err=new Gerrori(ts,classe);
                err.scrivierrore(rc.esito);
                fatal=true;
                break;
            }catch(IOException io){
                err=new Gerrori(io,classe);
                err.scrivierrore(rc.esito);
                fatal=true;
                break;
            }
        }
        /*** Tolgo la dichiarazione del charset dai fogli di stile  ***/
        scsscata=scsscata.replace("@CHARSET \"ISO-8859-1\";","");
    }
    /**
     * Runs the land-registry search for one tax code: reset, choose the national scope with the
     * subject type, submit the code, read the homonym table, then for each subject its province
     * table, and for each province the result table. Each result row becomes a flat list. Returns
     * all of them, an empty list when any request or file write fails, or fewer rows when pages
     * lack the expected tables.
     */
    public List recuperaidsogg(String codfis,String tiposoggetto,String tipocatasto){
        List ritorno=new ArrayList();
        /*** Prima Query azzera tutte le ricerche prima eseguite  ***/
        resetricercacatasto();
        if(fatal){
            return ritorno;
        }
        /***  Passo 1  Controllo provincia  ***/
        List<NameValuePair> nvps=new ArrayList<NameValuePair>();
        // Step 1 selects the national scope "IT, NAZIONALE", the same option ricercaprovincia
        // leaves out of its list.
        nvps.add(new BasicNameValuePair("provincia","IT, NAZIONALE"));
        nvps.add(new BasicNameValuePair("tipoPersona",tiposoggetto));
        nvps.add(new BasicNameValuePair("Conferma","Conferma"));
        fatal=false;
        try{
            generapost(provinciacata,nvps);
            // Any body counts as an answer: an unparsed one is consumed to free the connection,
            // while no body at all raises the retry error for this step.
            if(s!=null||entity!=null){
                if(entity!=null){
                    entity.consumeContent();
                }
            }else{
                throw new TsException(TsException.eErrori.RETRY_STEP1_IDSOGG);
            }
        }catch(TsException ts){
            // Step errors are reported with this object's class, IO errors with the caller's
            // class; both set fatal and the method returns an empty list.
            err=new Gerrori(ts,localclasse);
            err.scrivierrore(rc.esito);
            fatal=true;
        }catch(IOException io){
            err=new Gerrori(io,classe);
            err.scrivierrore(rc.esito);
            fatal=true;
        }
        if(fatal){
            return ritorno;
        }
        /***  Passo 2  Presentazione per codice fiscale  ***/
        nvps=new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("codFisc",codfis));
        // comune is sent as the literal "$,$,$" together with the tax code and catasto type.
        nvps.add(new BasicNameValuePair("comune","$,$,$"));
        nvps.add(new BasicNameValuePair("tipoCatasto",tipocatasto));
        fatal=false;
        try{
            generapost(soggetticata,nvps);
            if(s!=null||entity!=null){
                if(entity!=null){
                    entity.consumeContent();
                }
            }else{
                throw new TsException(TsException.eErrori.RETRY_STEP2_IDSOGG);
            }
        }catch(TsException ts){
            err=new Gerrori(ts,localclasse);
            err.scrivierrore(rc.esito);
            fatal=true;
        }catch(IOException io){
            err=new Gerrori(io,classe);
            err.scrivierrore(rc.esito);
            fatal=true;
        }
        /*** Se c'e' stato un errore                         ***/
        /*** non posso eseguire la query successiva          ***/
        /*** e ritorno al chiamante la lista vuota           ***/
        if(fatal){
            return ritorno;
        }
        /*** Passo 3  Ricerca Tabella omonimi                ***/
        /*** Se trovo la tabella          ***/
        /*** estraggo id soggetto e eseguo la successiva query          ***/
        List<Element> tabelle=s.getAllElements("table");
        /*** Se non trovo tabella dati  ***/
        /*** ritorno al chiamante        ***/
        if(tabelle.isEmpty()){
            // No table at all means no subject was found; the empty list goes back without setting
            // fatal.
            return ritorno;
        }
        List appoggio=new ArrayList();
        for(Element e:tabelle){
            String tipo=e.getAttributeValue("summary");
            // The homonym table is recognised only by its exact summary text; the first match is
            // used and the scan stops.
            if(tipo!=null&&tipo.equals("Questa tabella elenca i risultati per omonimi.")){
                List<Element> righe=e.getAllElements("tr");
                if(!righe.isEmpty()){
                    for(Element riga:righe){
                        List<Element> colonne=riga.getAllElements("td");
                        if(!colonne.isEmpty()){
                            List soggetto=new ArrayList();
                            for(Element colonna:colonne){
                                // The cell whose headers value starts with header1 holds an input
                                // whose value is the subject id; every other cell adds its text.
                                // The id is read later as element 0, so that cell has to come
                                // first in the row.
                                if(colonna.getAttributeValue("headers").startsWith("header1")){
                                    List<Element> linput=colonna.getAllElements("input");
                                    Element input=linput.get(0);
                                    soggetto.add(input.getAttributeValue("value").toString());
                                    vi.videolog("Recupero id soggetto "+input.getAttributeValue("value").toString());
                                }else{
                                    soggetto.add(colonna.getTextExtractor().toString());
                                }
                            }
                            /*** lista temporanea **/
                            appoggio.add(soggetto);
                        }
                    }
                }
                break;
            }
        }
        // No subject rows means nothing to search; the empty list goes back.
        if(appoggio.isEmpty()){
            return ritorno;
        }
        /*** ciclo recuperando la lista dei comuni in cui sono soggetti i catastali   ***/
        for(int k=0; k<appoggio.size(); k++){
            List lsoggetti=(List)appoggio.get(k);
            // Element 0 of each subject row is the id read from the header1 input.
            String soggettoid=lsoggetti.get(0).toString();
            vi.videolog("Recupero comuni per soggetto : "+soggettoid);
            /*** Passo 4 ricerca Comuni sotto lista id soggetto   ***/
            nvps=new ArrayList<NameValuePair>();
            // Step 4 asks for the provinces of this subject; an error here discards every row
            // already collected.
            nvps.add(new BasicNameValuePair("idSoggSelez",soggettoid));
            fatal=false;
            try{
                generapost(elecomcata,nvps);
                if(s!=null||entity!=null){
                    if(entity!=null){
                        entity.consumeContent();
                    }
                }else{
                    throw new TsException(TsException.eErrori.RETRY_STEP3_IDSOGG);
                }
            }catch(TsException ts){
                err=new Gerrori(ts,localclasse);
                err.scrivierrore(rc.esito);
                fatal=true;
            }catch(IOException io){
                err=new Gerrori(io,classe);
                err.scrivierrore(rc.esito);
                fatal=true;
            }
            if(fatal){
                return new ArrayList();
            }
            /*** Passo 5 Ricerca Tabella provincie                   ***/
            /*** Se trovo la tabella          ***/
            /*** estraggo id Comune                                  ***/
            tabelle=s.getAllElements("table");
            /*** Se trovo la tabella   dati  ***/
            /*** estraggo id Comune e proseguo   ***/
            if(!tabelle.isEmpty()){
                // Province rows are built like subject rows: the header1 input value first, then
                // the text of the other cells.
                List appoggio1=new ArrayList();
                for(Element e:tabelle){
                    String tipo=e.getAttributeValue("summary");
                    if(tipo!=null&&tipo.equals("Questa tabella elenca i risultati per provincie.")){
                        List<Element> righe=e.getAllElements("tr");
                        if(!righe.isEmpty()){
                            for(Element riga:righe){
                                List<Element> colonne=riga.getAllElements("td");
                                if(!colonne.isEmpty()){
                                    List comuni=new ArrayList();
                                    for(Element colonna:colonne){
                                        if(colonna.getAttributeValue("headers").startsWith("header1")){
                                            List<Element> linput=colonna.getAllElements("input");
                                            Element input=linput.get(0);
                                            comuni.add(input.getAttributeValue("value").toString());
                                        }else{
                                            comuni.add(colonna.getTextExtractor().toString());
                                        }
                                    }
                                    appoggio1.add(comuni);
                                }
                            }
                        }
                        break;
                    }
                }
                // A subject with no province rows adds nothing to the result.
                if(!appoggio1.isEmpty()){
                    /*** ciclo recuperando i dati catastali per ogni comune   ***/
                    for(int j=0; j<appoggio1.size(); j++){
                        List lcomune=(List)appoggio1.get(j);
                        String comune=lcomune.get(0).toString();
                        vi.videolog("Recupero dati catastali per comune : "+comune);
                        /*** Passo 6  Scelta Comune   ***/
                        nvps=new ArrayList<NameValuePair>();
                        nvps.add(new BasicNameValuePair("idSoggSelez",soggettoid));
                        // The province value read from the header1 input is sent back as
                        // codProvincia together with the subject id.
                        nvps.add(new BasicNameValuePair("codProvincia",comune));
                        nvps.add(new BasicNameValuePair("submit","Ricerca"));
                        fatal=false;
                        try{
                            generapost(sodaprocata,nvps);
                            if(s!=null||entity!=null){
                                if(entity!=null){
                                    entity.consumeContent();
                                }
                            }else{
                                throw new TsException(TsException.eErrori.RETRY_STEP4_IDSOGG);
                            }
                        }catch(TsException ts){
                            err=new Gerrori(ts,localclasse);
                            err.scrivierrore(rc.esito);
                            fatal=true;
                        }catch(IOException io){
                            err=new Gerrori(io,classe);
                            err.scrivierrore(rc.esito);
                            fatal=true;
                        }
                        if(fatal){
                            return new ArrayList();
                        }
                        /*** Passo 6 Ricerca Tabella visure                   ***/
                        /*** Se trovo la tabella          ***/
                        tabelle=s.getAllElements("table");
                        // A span with class errore_txt, or no table at all, turns this province
                        // into one placeholder row instead of data rows.
                        Element errore=ElementUty.getelement(s,"span","class","errore_txt");
                        if(!tabelle.isEmpty()&&errore==null){
                            for(Element e:tabelle){
                                String tipo=e.getAttributeValue("summary");
                                // Any table whose summary starts with the results prefix is taken,
                                // and only the first such table is read.
                                if(tipo!=null&&tipo.startsWith("Questa tabella elenca i risultati per")){
                                    List<Element> righe=e.getAllElements("tr");
                                    if(righe.isEmpty()){
                                        break;
                                    }
                                    for(Element riga:righe){
                                        List<Element> colonne=riga.getAllElements("td");
                                        if(!colonne.isEmpty()){
                                            // Row layout: catasto type, the subject's cells, two
                                            // blanks when tiposoggetto is G, the province's cells,
                                            // then this row's cells padded with blanks to at least
                                            // ten. E.g. a row with 7 cells gets 3 blanks.
                                            List finale=new ArrayList();
                                            /*** Aggiungo tutti i dati  tipocatasto  +  Lista soggetti   +  comuni       ***/
                                            finale.add(tipocatasto);
                                            finale.addAll(lsoggetti);
                                            if(tiposoggetto.equals("G")){
                                                finale.add("");
                                                finale.add("");
                                            }
                                            finale.addAll(lcomune);
                                            /*** Aggiungo i dati delle colonne della tabella    ***/
                                            int ncol=0;
                                            for(Element colonna:colonne){
                                                finale.add(colonna.getTextExtractor().toString());
                                                ncol++;
                                            }
                                            // Rows with ten or more cells keep their length; only
                                            // shorter ones are padded.
                                            if(ncol<10){
                                                for(;ncol<10; ncol++){
                                                    finale.add("");
                                                }
                                            }
                                            /*** aggiungo lista normale alla lista da ritornare ***/
                                            ritorno.add(finale);
                                        }
                                    }
                                    /*** LA TABELLA NON SARA' PIU' UTILIZZATA ***/
                                    if(rc.html){
                                        // recuperacsscata below makes requests that replace s, so
                                        // the result page is kept in s1 and restored before the
                                        // fieldset is read.
                                        Source s1=s;
                                        // Example: type F, subject 123, code "ABC " and province
                                        // "XY, ONE TWO" give rc.dirtemp, FS and
                                        // F_123_ABC_XY_ONETWO.html: the code is trimmed, commas
                                        // become '_' and spaces are dropped.
                                        String nomefile=rc.dirtemp+FS+tipocatasto+"_"+soggettoid+"_"+codfis.trim()+"_"+comune.replace(",","_").replaceAll(" ","")+".html";
                                        vi.videolog("Recupero HTML : "+nomefile);
                                        /*** Scrivo Html se dichiarato                   ***/
                                        StringBuilder sb=new StringBuilder();
                                        sb.append("<html lang=\"it\"><head><meta content=\"text/html; charset=ISO-8859-1\" http-equiv=\"Content-Type\">");
                                        /*** Recupero fogli di stile se non presenti     ***/
                                        if(scsscata.equals("")){
                                            recuperacsscata();
                                            // When fetching styles fails, scsscata is emptied so
                                            // the next page tries again, and this page is written
                                            // without styles.
                                            if(fatal){
                                                scsscata="";
                                            }
                                        }
                                        sb.append(scsscata);
                                        sb.append("</head><body><div class=\"colonna1\" style=\"margin-left:0em;text-align:left\">");
                                        s=s1;
                                        s1=null;
                                        List<Element> fs=s.getAllElements("fieldset");
                                        // The first fieldset of the result page, when present, is
                                        // written before the table.
                                        if(!fs.isEmpty()){
                                            sb.append(fs.get(0).toString());
                                        }
                                        sb.append(e.toString());
                                        sb.append("</div></body></html>");
                                        fatal=false;
                                        try{
                                            // Written as ISO-8859-1 to match the meta charset
                                            // declared at the top of the page.
                                            OutputStream ffout=new FileOutputStream(nomefile);
                                            OutputStreamWriter fout=new OutputStreamWriter(ffout,"ISO-8859-1");
                                            //Scrivo il file
                                            fout.write(sb.toString());
                                            fout.flush();
                                            fout.close();
                                        }catch(Throwable t){
                                            // A write failure is reported as RETRY_STEP5_IDSOGG
                                            // and, like request failures, discards all rows
                                            // collected so far.
                                            err=new Gerrori(new TsException(TsException.eErrori.RETRY_STEP5_IDSOGG),localclasse);
                                            err.scrivierrore(rc.esito);
                                            fatal=true;
                                        }
                                        if(fatal){
                                            return new ArrayList();
                                        }
                                    }
                                    // Only the first results table of the page is used.
                                    break;
                                }
                            }
                        }else{
                            // Placeholder row for a province with no usable table: same leading
                            // cells, then the message and nine blanks, so it also ends in ten
                            // cells.
                            List finale=new ArrayList();
                            /*** Aggiungo tutti i dati  tipocatasto  + codfis    ***/
                            finale.add(tipocatasto);
                            finale.addAll(lsoggetti);
                            if(tiposoggetto.equals("G")){
                                finale.add("");
                                finale.add("");
                            }
                            finale.addAll(lcomune);
                            // ncol starts at 1 to count the message cell, so the loop adds nine
                            // blanks.
                            int ncol=1;
                            /*** Aggiungo messaggio e righe vuote    ***/
                            finale.add("NESSUNA RISPOSTA DAL SERVER");
                            if(ncol<10){
                                for(;ncol<10; ncol++){
                                    finale.add("");
                                }
                            }
                            /*** aggiungo lista comuni e soggetti   alla lista da ritornare ***/
                            ritorno.add(finale);
                        }
                    }
                }
            }
        }
        return ritorno;
    }
    /**
     * Opens the new-search page and collects into recpro the values of the provincia select,
     * leaving out entries starting with "--" and the national entry starting with "IT". Any error,
     * such as a value shorter than two characters or a select without a name, sets fatal.
     */
    public void ricercaprovincia(){
        fatal=false;
        try{
            generaget(nuovaricercacata);
            recpro=new ArrayList();
            MicrosoftTagTypes.register();
            PHPTagTypes.register();
            PHPTagTypes.PHP_SHORT.deregister();
            MasonTagTypes.register();
            List<Element> documento=s.getAllElements("select");
            /*** Cerco la select delle province e ne raccolgo i valori     ***/
            for(Element elemento:documento){
                if(elemento.getAttributeValue("name").toString().equals("provincia")){
                    List<Element> listprov=elemento.getChildElements();
                    for(Element prov:listprov){
                        if(!prov.getAttributeValue("value").toString().substring(0,2).equals("--")&&!prov.getAttributeValue("value").toString().substring(0,2).equals("IT")){
                            recpro.add(prov.getAttributeValue("value").toString());
                        }
                    }
                }
            }
        }catch(Throwable t){
            err=new Gerrori(t,classe);
            err.scrivierrore(rc.esito);
            fatal=true;
        }
    }
    /**
     * Submits one province and writes a line per option of the comune select to fo, skipping "--"
     * entries. Positions are fixed: the code is characters 0-3 of the value and the name runs from
     * 8 on; the province code is the first two characters of sigpro and its name from 3 on. E.g.
     * sigpro "AB ALFA" and value "ABCD1234 NAME" give ABCD;NAME;AB;ALFA and CRLF.
     */
    public void recuperalistcomu(String sigpro,FileOutputStream fo){
        List<NameValuePair> nvps=new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("provincia",sigpro));
        nvps.add(new BasicNameValuePair("tipoPersona","F"));
        nvps.add(new BasicNameValuePair("Conferma","Conferma"));
        fatal=false;
        String q=null;
        try{
            generapost(provinciacata,nvps);
            MicrosoftTagTypes.register();
            PHPTagTypes.register();
            PHPTagTypes.PHP_SHORT.deregister();
            MasonTagTypes.register();
            List<Element> documento=s.getAllElements("select");
            /*** Cerco la select dei comuni e scrivo una riga per comune     ***/
            for(Element elemento:documento){
                if(elemento.getAttributeValue("name").toString().equals("comune")){
                    List<Element> listprov=elemento.getChildElements();
                    for(Element comu:listprov){
                        if(!comu.getAttributeValue("value").toString().substring(0,2).equals("--")){
                            String riga="";
                            String cod_comu="";
                            String des_comu="";
                            String cod_prov="";
                            String des_prov="";
                            q=comu.getAttributeValue("value").toString();
                            cod_comu=q.substring(0,4);
                            des_comu=q.substring(8).trim();
                            cod_prov=sigpro.substring(0,2);
                            des_prov=sigpro.substring(3).trim();
                            riga=cod_comu+";"+des_comu+";"+cod_prov+";"+des_prov;
                            try{
                                // Bytes use the platform default charset; a write error is
                                // reported but neither stops the loop nor sets fatal.
                                fo.write((riga+"\r\n").getBytes());
                                fo.flush();
                            }catch(Throwable t){
                                err=new Gerrori(t,classe);
                                err.scrivierrore(rc.esito);
                            }
                        }
                    }
                }
            }
        }catch(Throwable t){
            err=new Gerrori(t,classe);
            err.scrivierrore(rc.esito);
            fatal=true;
        }
    }
/**    CF      **/
    public void logoutcf(){
        // The drawer uses the same session-closing logout as the land registry.
        logoutcatasto();
    }
    /**
     * Opens the drawer start page and classifies the user by links found in it: both the personal
     * (CAS) and delegated (CAD) links give type 2, the personal link alone type 1. No page, or no
     * personal link, gives ERR_CASSETTO_UTENZA with fatal set. The links found are kept in
     * ecassetto for eseguilogincassetto.
     */
    public void controllautenzacassetto(){
        fatal=false;
        try{
            generaget(basecassetto);
            vi.videolog("Determinazione tipo di utenza.");
            // Reset first so a failed check leaves type 0 rather than an earlier result.
            tipocassetto=0;
            if(s!=null){
                // Each list holds elements whose href matches the pattern, ignoring case; only the
                // first of each is kept.
                List<Element> personale=s.getAllElements("href",Pattern.compile(".+type=D&func=CAS&menu=INT",Pattern.CASE_INSENSITIVE));
                /*** Tento di recuperare un riferimento a delega  ***/
                List<Element> delegato=s.getAllElements("href",Pattern.compile(".+type=D&func=CAD&menu=INT",Pattern.CASE_INSENSITIVE));
                /*** Se esiste sia la delega entratel che quella personale  ***/
                /*** sono utente entratel.                                  ***/
                if(personale.size()>0&&delegato.size()>0){
                    /*** Utenza entratel ***/
                    ecassetto[1]=personale.get(0);
                    ecassetto[2]=delegato.get(0);
                    tipocassetto=2;
                }else if(personale.size()>0){
                    /*** solo delega personale ***/
                    ecassetto[1]=personale.get(0);
                    tipocassetto=1;
                }
            }else{
                throw new TsException(TsException.eErrori.ERR_CASSETTO_UTENZA);
            }
            switch(tipocassetto){
              case 0:
                throw new TsException(TsException.eErrori.ERR_CASSETTO_UTENZA);
              case 1:
                vi.videolog("Utenza Fisconline.");
                break;
              case 2:
                vi.videolog("Utenza Entratel.");
                break;
            }
        }catch(TsException ts){
            err=new Gerrori(ts,classe);
            err.scrivierrore(rc.esito);
            fatal=true;
        }catch(IOException io){
            err=new Gerrori(io,classe);
            err.scrivierrore(rc.esito);
            fatal=true;
        }
    }
    /**
     * Enters the drawer: a type 2 user with a non-empty CF in record posts PINCODE and CF, anyone
     * else follows the personal link found by controllautenzacassetto, which must have run first.
     * An error box on the reply ends the login with fatal set. It then opens the payments and
     * other-declarations pages when linked and sets cassettof23, cassettof24 and intento from the
     * links on them.
     */
    public void eseguilogincassetto(Map record){
        fatal=false;
        // Cleared first so the flags only reflect this login.
        cassettof23=false;
        cassettof24=false;
        intento=false;
        vi.videolog("Eseguo login cassetto fiscale.");
        List<NameValuePair> nvps=new ArrayList<NameValuePair>();
        String tipoerrore="";
        try{
            if(tipocassetto==2){
                // record must hold CF, and PINCODE when CF is non-empty; a missing key raises an
                // exception that is caught below and sets fatal.
                if(record.get("CF").toString().length()>0){
                    nvps.add(new BasicNameValuePair("PINCODE",record.get("PINCODE").toString()));
                    nvps.add(new BasicNameValuePair("CF",record.get("CF").toString()));
                    generapost(logincassetto,nvps);
                }else{
                    generaget(urlbase+ecassetto[1].getAttributeValue("href"));
                }
            }else{
                generaget(urlbase+ecassetto[1].getAttributeValue("href"));
            }
            // The three error classes are checked in this order and the first one present decides
            // the outcome; its text is logged and kept for the message.
            List<Element> div=s.getAllElementsByClass("errore_diagn");
            if(!div.isEmpty()){
                tipoerrore=div.get(0).getTextExtractor().toString();
                vi.videolog(tipoerrore);
                throw new TsException(TsException.eErrori.AUTHFAIL_PIN);
            }
            div=s.getAllElementsByClass("errore_pin");
            if(!div.isEmpty()){
                tipoerrore=div.get(0).getTextExtractor().toString();
                vi.videolog(tipoerrore);
                throw new TsException(TsException.eErrori.AUTHFAIL_PIN);
            }
            div=s.getAllElementsByClass("errore_delegato");
            if(!div.isEmpty()){
                tipoerrore=div.get(0).getTextExtractor().toString();
                vi.videolog(tipoerrore);
                throw new TsException(TsException.eErrori.ERRORE_CASSETTO_DELEGATO);
            }
            // The F23 and F24 links are looked for on the payments page just fetched, not on the
            // drawer home page.
            if(ElementUty.containelement(s,"a","href",controlloversamenti)){
                generaget(urlbase+controlloversamenti);
                if(ElementUty.containelement(s,"a","href",ricercaf23)){
                    cassettof23=true;
                }
                if(ElementUty.containelement(s,"a","href",ricercaf24)){
                    cassettof24=true;
                }
            }
            // Tested on the current page, which is the payments page when that one was opened
            // above, otherwise the page reached at login.
            if(ElementUty.containelement(s,"a","href",controllointento)){
                generaget(urlbase+controllointento);
                if(ElementUty.containelement(s,"a","href",ricercaint)){
                    intento=true;
                }
            }
        }catch(TsException ts){
            if(tipoerrore.trim().length()==0){
                tipoerrore="Sconosciuto in verificapincode";
            }
            // The exception's message is replaced by the error text from the page, or by a fixed
            // text when none was captured.
            ts.smotivo="Verifica Pincode : "+tipoerrore;
            err=new Gerrori(ts,classe);
            err.scrivierrore(rc.esito);
            fatal=true;
            return;
        }catch(Throwable t){
            err=new Gerrori(t,classe);
            err.scrivierrore(rc.esito);
            fatal=true;
            return;
        }
        vi.videolog("Accesso consentito.");
    }
    /**
     * Reloads the section page chosen by flag and looks for anno among the link texts inside the
     * element with id slider. Returns true only on an exact match after trimming; a missing slider
     * or no links returns false with fatal unchanged, and an exception returns false with fatal
     * set.
     */
    public boolean controllaanni(String anno,int flag){
        vi.videolog("Controllo presenza dati cassetto fiscale anno : "+anno);
        /*** refresh della pagina per controllare l'anno fiscale ***/
        try{
            generaget(ricercaanno[flag]);
            Element slider=s.getElementById("slider");
            if(slider==null){
                vi.videolog("Tabella anni non rilevata, record scartato.");
                return false;
            }
            List<Element> as=slider.getAllElements("a");
            if(as.isEmpty()){
                vi.videolog("Tabella anni non rilevata, record scartato.");
                return false;
            }
            for(Element a:as){
                String aanno=a.getTextExtractor().toString().trim();
                if(aanno!=null&&aanno.equals(anno)){
                    vi.videolog("Record presente.");
                    return true;
                }
            }
            vi.videolog("Record non presente. Scartato.");
        }catch(Throwable t){
            err=new Gerrori(t,classe);
            err.scrivierrore(rc.esito);
            vi.videolog("Errore Fatale. Esco.");
            fatal=true;
            return false;
        }
        return false;
    }
    /**
     * IO errors on logoff are only printed; fatal stays false.
     */
    public void eseguilogoffcassetto(){
        vi.videolog("Eseguo logoff cassetto fiscale.");
        fatal=false;
        try{
            generaget(logoffcassetto);
        }catch(IOException io){
            io.printStackTrace();
        }
    }
    /**
     * Replaces rc.acbl with one line per entry, each ended by CRLF in the platform default
     * charset; a failure sets fatal and may leave a partial or missing file.
     */
    public void scriviuscitacassetto(List<String> lista){
        fatal=false;
        vi.videolog("Scrittuta file output "+rc.acbl);
        FileOutputStream fout=null;
        File delfile=new File(rc.acbl);
        delfile.delete();
        try{
            fout=new FileOutputStream(rc.acbl);
            for(String stringa:lista){
                fout.write((stringa+"\r\n").getBytes());
            }
            fout.flush();
            fout.close();
        }catch(IOException io){
            err=new Gerrori(io,classe);
            err.scrivierrore(rc.esito);
            vi.videolog("Errore Apertura file uscita. Esco !!!");
            fatal=true;
        }
    }
    /**
     * Loads the page of one year for section flag (0 F23, 1 F24, 2 intent letters) and turns its
     * rows into results. ultimo is the last index already fetched, -1 for none, and only higher
     * indexes are kept; cosa filters F24 rows by protocol form. F23 and F24 give maps, intent
     * letters fixed-width strings. A missing page part returns an empty list without setting
     * fatal.
     */
    public List<Map> recuperatabella(String anno,int flag,int ultimo,int cosa){
        vi.videolog("Recupero tabella per anno : "+anno);
        List ritorno=new ArrayList();
        /*** refresh della pagina per l'anno fiscale richiesto         ***/
        /*** In caso di errore segnalo record scartato                  ***/
        try{
            // An IO error sets fatal; any other failure, such as a parse error, only drops this
            // year.
            generaget(annosubmit[flag]+anno);
        }catch(IOException io){
            err=new Gerrori(io,classe);
            err.scrivierrore(rc.esito);
            fatal=true;
            return ritorno;
        }catch(Throwable t){
            t.printStackTrace();
            vi.videolog("Errore istanziamento parser jericho. Scarto record.");
            return ritorno;
        }
        /*** Acquisisco l'object che contiene i dati    ***/
        Element colonna1=s.getElementById("colonna1");
        if(colonna1==null){
            vi.videolog("Div \"colonna1\" non trovato. Scarto record.");
            return ritorno;
        }
        Element tabella=null;
        List<Element> trs=new ArrayList();
        // F23 and F24 rows are tr elements of the table with class dati; intent letters are li
        // items of the div with class dati_bordo.
        switch(flag){
          case 0:
          case 1:
            tabella=ElementUty.getelement(colonna1,"table","class","dati");
            if(tabella!=null){
                trs=tabella.getAllElements("tr");
            }
            break;
          case 2:
            tabella=ElementUty.getelement(colonna1,"div","class","dati_bordo");
            if(tabella!=null){
                trs=tabella.getAllElements("li");
            }
            break;
        }
        if(trs.isEmpty()){
            vi.videolog("Righe tabella non trovate. Scarto record.");
            return ritorno;
        }
        switch(flag){
          case 0:
            vi.videolog("Elaborazione F23...");
            // Each F23 row must supply three things: URL with INDICE, DATA, and SALDO with VALUTA;
            // the row is kept only when all three were found, as counted by aggiungi.
            for(Element tr:trs){
                /*** Per ogni riga acquisisco indice e URL, data, saldo e valuta ***/
                List<Element> tds=tr.getAllElements("td");
                if(!tds.isEmpty()){
                    Map elementi=new TreeMap();
                    int aggiungi=0;
                    for(Element td:tds){
                        // Cells without a headers attribute are skipped.
                        String headers=td.getAttributeValue("headers");
                        if(headers==null){
                            continue;
                        }
                        /*** recupero indice      ***/
                        if(headers.equalsIgnoreCase("dettaglio")){
                            Element ariferimento=td.getFirstElement("a");
                            if(ariferimento==null){
                                continue;
                            }
                            String riferimento=ariferimento.getAttributeValue("href").trim();
                            try{
                                // The index is the number after &indice= up to the next &, e.g. a
                                // href ending in &indice=12&x=1 gives 12. A href without &indice=
                                // throws, the error is printed, and the row scan ends.
                                String[] arif=riferimento.split("&indice=");
                                if(arif.length==0){
                                    continue;
                                }
                                String[] aint=arif[1].split("&");
                                if(aint.length==0){
                                    continue;
                                }
                                int indice=Integer.parseInt(aint[0]);
                                // With ultimo 10, index 12 is kept, while index 10 falls through
                                // to the break and drops the row.
                                if(ultimo==-1||indice>ultimo){
                                    elementi.put("URL",urlbase+riferimento.replaceAll("\\s+",""));
                                    elementi.put("INDICE",indice);
                                    aggiungi++;
                                    continue;
                                }
                            }catch(Throwable t){
                                t.printStackTrace();
                            }
                            /*** recupero data      ***/
                        }else if(headers.equalsIgnoreCase("dataversamento")){
                            String[] adata=td.getTextExtractor().toString().trim().split("/");
                            if(adata.length==3){
                                // dd/MM/yyyy becomes yyyyMMdd, e.g. 5/3/2014 gives 20140305.
                                String data=String.format("%04d%02d%02d",Integer.parseInt(adata[2]),Integer.parseInt(adata[1]),Integer.parseInt(adata[0]));
                                elementi.put("DATA",data);
                                aggiungi++;
                                continue;
                            }
                            /*** recupero saldo e valuta      ***/
                        }else{
                            if(!headers.equalsIgnoreCase("saldo")){
                                continue;
                            }
                            // The amount cell must hold exactly two space-separated parts, e.g.
                            // "12,50 EUR" gives SALDO 12,50 and VALUTA EUR.
                            String[] asaldo=td.getTextExtractor().toString().trim().split(" ");
                            if(asaldo.length==2){
                                elementi.put("SALDO",asaldo[0]);
                                elementi.put("VALUTA",asaldo[1]);
                                aggiungi++;
                                continue;
                            }
                        }
                        // Reached when a known cell could not be used or its index was already
                        // fetched: scanning of this row stops, so it never reaches three parts.
                        break;
                    }
                    if(aggiungi==3){
                        ritorno.add(elementi);
                    }
                }
            }
            break;
          case 1:
            /*** INIZIO F24                                      ***/
            vi.videolog("Elaborazione F24...");
            // Rows with more than one payment form are collected here and expanded by piudelegeget
            // after the loop.
            List<Element> piudeleghe=new ArrayList();
            for(Element tr:trs){
                List<Element> tds=tr.getAllElements("td");
                if(!tds.isEmpty()){
                    // F24 cells by position: 0 index and detail link, 1 number of forms, 2 date, 3
                    // amount and currency, 4 protocol, 5 receipt link.
                    if(tds.size()>=6){
                        Map elementi=new TreeMap();
                        /*** Recupero il protocollo                                ***/
                        String protocollo=tds.get(4).getTextExtractor().toString().trim();
                        /*** Filtro i record in base al tipo di protocollo   ***/
                        if(cosa>0){
                            // cosa 1 drops protocols containing '-', cosa 2 those containing '/',
                            // and 0 keeps both.
                            if((protocollo.contains("-")&&cosa==1)||(protocollo.contains("/")&&cosa==2)){
                                continue;
                            }
                        }
                        /*** Recupero il numero di deleghe                         ***/
                        int numerodeleghe=0;
                        // A non-numeric form count drops the row.
                        try{
                            numerodeleghe=Integer.parseInt(tds.get(1).getTextExtractor().toString().trim());
                        }catch(Throwable t){
                            t.printStackTrace();
                            continue;
                        }
                        /*** Recupero indice                       ***/
                        String riferimento=tds.get(0).getFirstElement("a").getAttributeValue("href");
                        if(riferimento==null){
                            continue;
                        }
                        elementi.put("URL",urlbase+riferimento.trim());
                        int indice=0;
                        try{
                            // The shown index is reduced by one, e.g. 8 becomes 7, and the row is
                            // kept only when that value exceeds ultimo.
                            indice=Integer.parseInt(tds.get(0).getTextExtractor().toString().trim());
                            /*** Aggiusto l'indice perche' fatto a coppie : indice,quietanza ***/
                            indice--;
                        }catch(Throwable t){
                            t.printStackTrace();
                            continue;
                        }
                        /*** Se il record e' stato gia' recuperato passo a quello successivo   ***/
                        if(ultimo>=indice){
                            continue;
                        }
                        // The ultimo filter runs before deferring, so multi-form rows already
                        // fetched are not expanded again.
                        if(numerodeleghe>1){
                            piudeleghe.add(tr);
                            continue;
                        }else{
                            elementi.put("INDICE",indice);
                            elementi.put("PROTOCOLLO",protocollo);
                            elementi.put("NUMERODELEGHE",numerodeleghe);
                            /*** Valore uguale al numero di deleghe proprio perche' ne e' presente    ***/
                            /*** solo una.                                                            ***/
                            elementi.put("PROGDELEGA",numerodeleghe);
                            try{
                                /*** recupero data      ***/
                                String[] adata=tds.get(2).getTextExtractor().toString().trim().split("/");
                                // An unusable date or amount drops the row; both are parsed as in
                                // the F23 branch.
                                if(adata.length!=3){
                                    continue;
                                }
                                String data=String.format("%04d%02d%02d",Integer.parseInt(adata[2]),Integer.parseInt(adata[1]),Integer.parseInt(adata[0]));
                                elementi.put("DATA",data);
                                /*** recupero saldo e valuta      ***/
                                String[] asaldo=tds.get(3).getTextExtractor().toString().trim().split(" ");
                                if(asaldo.length!=2){
                                    continue;
                                }
                                elementi.put("SALDO",asaldo[0]);
                                elementi.put("VALUTA",asaldo[1]);
                            }catch(Throwable t){
                                t.printStackTrace();
                                continue;
                            }
                        }
                        /*** Recupero URL per quietanza    ***/
                        Element rifq=tds.get(5).getFirstElement("a");
                        // URLQ is empty when the row has no receipt link.
                        if(rifq!=null){
                            elementi.put("URLQ",urlbase+rifq.getAttributeValue("href").trim().replaceAll("\\s+",""));
                        }else{
                            elementi.put("URLQ","");
                        }
                        ritorno.add(elementi);
                    }
                }
            }
            /*** Chiamo funzione per piu deleghe , concateno liste       ***/
            ritorno.addAll(piudelegeget(piudeleghe));
            // piudelegeget clears fatal on entry and sets it only on an IO error, which here ends
            // the process with -1.
            if(fatal){
                System.exit(-1);
            }
            break;
          /*** FINE F24                                      ***/
          case 2:
            /*** INIZIO INTENTO                                ***/
            vi.videolog("Elaborazione Intento...");
            // Rows without their own progressive number get 9001, 9002 and so on, counting within
            // this call.
            int proginterno=9000;
            for(Element tr:trs){
                int progr=0;
                List<Element> bs=tr.getAllElements("b");
                Element a=ElementUty.getelement(tr,"a","href",null);
                if(a==null){
                    continue;
                }
                String piva=a.getTextExtractor().toString().trim();
                String url=urlbase+a.getAttributeValue("href").trim().replaceAll("\\s+","");
                // At least one bold element is needed; the last one holds protocol, number and
                // date.
                if(bs.size()<1){
                    vi.videolog("Record scartato.");
                    continue;
                }
                int patternpos=bs.size()-1;
                /*** Acquisisco parte iva     ***/
                if(piva.length()==0){
                    vi.videolog("Record scartato. Piva errata");
                    continue;
                }
                /*** recupero url pop up      ***/
                if(url.length()==0){
                    vi.videolog("Record scartato. Url non presente");
                    continue;
                }
                /*** definisco il progressivo del record    ***/
                if(patternpos==0){
                    // A single bold element means the row has no progressive of its own, so the
                    // internal counter supplies it.
                    vi.videolog("Pattern posizone : "+patternpos);
                    proginterno++;
                    progr=proginterno;
                }else{
                    try{
                        // Otherwise the first bold element's digits are the progressive, e.g. "N.
                        // 12" gives 12; no digits drops the row.
                        progr=Integer.parseInt(bs.get(0).getTextExtractor().toString().trim().replaceAll("\\D+",""));
                    }catch(Throwable t){
                        vi.videolog("Record scartato. Progressivo non numerico");
                        continue;
                    }
                }
                /*** Recupero parte centrale       ***/
                String parte=bs.get(patternpos).getTextExtractor().toString().trim();
                // The last bold text must contain 11 digits, " - ", 7 digits, " del " and a
                // d/M/yyyy date.
                Pattern pattern=Pattern.compile("\\d{11} - \\d{7} del \\d{1,2}/\\d{1,2}/\\d{4}");
                Matcher m=pattern.matcher(parte);
                if(!m.find()){
                    vi.videolog("Record Scartato. Identificativo lettera non presenti");
                    continue;
                }
                /*** Definizione Protocollo,Numero,data ***/
                parte=parte.replaceAll(" - ","|").replaceAll(" del ","|");
                // E.g. "12345678901 - 1234567 del 5/3/2014" becomes 12345678901|1234567|5/3/2014,
                // giving protocol, number and date.
                String[] elementi=parte.split("\\|");
                String proto=elementi[0];
                String numero=elementi[1];
                String dataa="";
                String codicefiscale;
                String piva1;
                String piva2;
                /*** Recupero data       ***/
                DateFormat f=new SimpleDateFormat("dd/MM/yyyy");
                // The date is re-rendered as yyMMdd, e.g. 5/3/2014 gives 140305; an unparseable
                // date drops the row.
                try{
                    /*** Converto stringa data in oggetto.date    ***/
                    Date d=f.parse(elementi[2]);
                    /*** La converto in yyMMdd                     ***/
                    dataa=new SimpleDateFormat("yyMMdd").format(d);
                    /*** Inizializzo i codici fiscali collegati    ***/
                    codicefiscale=piva1=piva2="";
                }catch(Throwable t){
                    vi.videolog("Record Scartato. Errore conversione data");
                    continue;
                }
                try{
                    // The popup is fetched per row, replacing s; its help div is upper-cased,
                    // stripped of CR, LF and tabs, and split at each <BR> into lines.
                    generaget(url);
                    Element corpo=ElementUty.getelement(s,"div","class","help");
                    if(corpo==null){
                        vi.videolog("Record Scartato. Recupero dati Pop Up");
                        continue;
                    }
                    String scorpo=corpo.toString().toUpperCase().replaceAll("\\r|\\n|\\t","");
                    scorpo=scorpo.replaceAll("<BR>","\r\n");
                    String[] lines=scorpo.split("\r\n");
                    // Codes accepted are 11 digits or the 16-character letter-digit layout; the
                    // three line patterns below pick the tax code, the first VAT number and the
                    // second.
                    pattern=Pattern.compile("<B>(\\d{11}|[A-Z]{6}\\d{2}[A-Z]\\d{2}[A-Z]\\d{3}[A-Z])</B>");
                    for(String line:lines){
                        if(line.matches("^(<B>.+CODICE FISCALE.+<B>)(\\d{11}|[A-Z]{6}\\d{2}[A-Z]\\d{2}[A-Z]\\d{3}[A-Z])</B>$")){
                            codicefiscale=line.replaceAll("^(<B>.+CODICE FISCALE.+<B>)","");
                            codicefiscale=codicefiscale.replaceAll("</B>","").trim();
                        }else if(line.matches("^(PARTITA IVA).+<B>(\\d{11}|[A-Z]{6}\\d{2}[A-Z]\\d{2}[A-Z]\\d{3}[A-Z])</B>.+ATTRIBUITA IL.+$")){
                            m=pattern.matcher(line);
                            if(m.find()){
                                piva1=m.group(0).replaceAll("<B>|</B>","");
                            }
                        }else if(line.matches("^(STATO).+NELLA PARTITA IVA.+<B>(\\d{11}|[A-Z]{6}\\d{2}[A-Z]\\d{2}[A-Z]\\d{3}[A-Z])</B>.+DAL.+$")){
                            m=pattern.matcher(line);
                            if(m.find()){
                                piva2=m.group(0).replaceAll("<B>|</B>","");
                                System.out.println(piva2);
                            }
                        }
                    }
                    // Fixed-width record: INT, progressive in 4 digits, date 6, protocol 11,
                    // number 7, then VAT number, tax code and the two linked codes in 16 each, and
                    // 804 spaces: 899 characters when no field is longer than its width.
                    ritorno.add(String.format("INT%04d%-6s%-11s%-7s%-16s%-16s%-16s%-16s%804s",progr,dataa,proto,numero,piva,codicefiscale,piva1,piva2,""));
                }catch(IOException io){
                    // An IO error on a popup stops the loop and returns the records built so far,
                    // with fatal set.
                    err=new Gerrori(io,classe);
                    err.scrivierrore(rc.esito);
                    fatal=true;
                    return ritorno;
                }
            }
            /*** FINE INTENTO                                  ***/
            break;
        }
        return ritorno;
    }
    /**
     * Expands each deferred F24 row: opens its detail page and turns every row of the dati table
     * with at least five cells into its own map, carrying the parent's INDICE, PROTOCOLLO and
     * NUMERODELEGHE. A detail page without colonna1, the table or rows stops the whole expansion
     * and returns what was built so far.
     */
    private List<Map> piudelegeget(List<Element> piudeleghe){
        fatal=false;
        ArrayList<Map> ritorno=new ArrayList();
        /*** elaboro deleghe multiple    ***/
        for(Element tr:piudeleghe){
            List<Element> tds=tr.getAllElements("td");
            if(!tds.isEmpty()){
                /*** Controllo che la lista sia completa   ***/
                if(tds.size()>=6){
                    /*** Recupero il protocollo                                ***/
                    String protocollo=tds.get(4).getTextExtractor().toString().trim();
                    /*** Recupero il numero di deleghe                         ***/
                    int numerodeleghe=0;
                    int indice=0;
                    try{
                        // Count and index come from the parent row as in recuperatabella; the
                        // index is again reduced by one.
                        numerodeleghe=Integer.parseInt(tds.get(1).getTextExtractor().toString().trim());
                    }catch(Throwable t){
                        t.printStackTrace();
                        continue;
                    }
                    /*** Recupero indice                       ***/
                    try{
                        indice=Integer.parseInt(tds.get(0).getTextExtractor().toString().trim());
                        /*** Aggiusto indice perche' a coppie : indice,quietanza                ***/
                        indice--;
                    }catch(Throwable t){
                        t.printStackTrace();
                        continue;
                    }
                    String riferimento=tds.get(0).getFirstElement("a").getAttributeValue("href");
                    if(riferimento==null){
                        continue;
                    }
                    /*** Processo tabella deleghe            ***/
                    try{
                        generaget(urlbase+riferimento.trim().replaceAll("\\s+",""));
                    }catch(IOException io){
                        err=new Gerrori(io,classe);
                        err.scrivierrore(rc.esito);
                        fatal=true;
                        return ritorno;
                    }catch(Throwable t){
                        t.printStackTrace();
                        vi.videolog("Errore istanziamento parser jericho. Scarto record.");
                        return ritorno;
                    }
                    Element colonna1=s.getElementById("colonna1");
                    if(colonna1==null){
                        vi.videolog("Div \"colonna1\" non trovato. Scarto record.");
                        return ritorno;
                    }
                    Element tabella=ElementUty.getelement(colonna1,"table","class","dati");
                    if(tabella==null){
                        vi.videolog("Tabella \"dati\" non trovata. Scarto record.");
                        return ritorno;
                    }
                    List<Element> trs=tabella.getAllElements("tr");
                    if(trs.isEmpty()){
                        vi.videolog("Righe tabella non trovate. Scarto record.");
                        return ritorno;
                    }
                    for(Element tr1:trs){
                        List<Element> tds1=tr1.getAllElements("td");
                        if(!tds1.isEmpty()){
                            // Detail cells by position: 0 form number and link, 1 date, 2 amount
                            // and currency, 4 receipt link.
                            if(tds1.size()>=5){
                                Map elementi=new TreeMap();
                                elementi.put("INDICE",indice);
                                elementi.put("PROTOCOLLO",protocollo);
                                elementi.put("NUMERODELEGHE",numerodeleghe);
                                /*** Recupero URL della delega    ***/
                                riferimento=tds1.get(0).getFirstElement("a").getAttributeValue("href");
                                if(riferimento==null){
                                    continue;
                                }
                                elementi.put("URL",urlbase+riferimento.trim().replaceAll("\\s+",""));
                                /*** Recupero il progressivo della delega                  ***/
                                int progdelega=0;
                                try{
                                    // PROGDELEGA is the number shown in the first cell of the
                                    // detail row; a non-numeric one drops the row.
                                    progdelega=Integer.parseInt(tds1.get(0).getTextExtractor().toString().trim());
                                }catch(Throwable t){
                                    t.printStackTrace();
                                    continue;
                                }
                                elementi.put("PROGDELEGA",progdelega);
                                try{
                                    /*** recupero data      ***/
                                    String[] adata=tds1.get(1).getTextExtractor().toString().trim().split("/");
                                    if(adata.length!=3){
                                        continue;
                                    }
                                    String data=String.format("%04d%02d%02d",Integer.parseInt(adata[2]),Integer.parseInt(adata[1]),Integer.parseInt(adata[0]));
                                    elementi.put("DATA",data);
                                    /*** recupero saldo e valuta      ***/
                                    String[] asaldo=tds1.get(2).getTextExtractor().toString().trim().split(" ");
                                    if(asaldo.length!=2){
                                        continue;
                                    }
                                    elementi.put("SALDO",asaldo[0]);
                                    elementi.put("VALUTA",asaldo[1]);
                                }catch(Throwable t){
                                    t.printStackTrace();
                                    continue;
                                }
                                /*** Recupero URL per quietanza    ***/
                                Element rifq=tds1.get(4).getFirstElement("a");
                                if(rifq!=null){
                                    elementi.put("URLQ",urlbase+rifq.getAttributeValue("href").trim().replaceAll("\\s+",""));
                                }else{
                                    elementi.put("URLQ","");
                                }
                                ritorno.add(elementi);
                            }
                        }
                    }
                }
            }
        }
        return ritorno;
    }
    /**
     * Fetches a receipt and saves it as nomefile plus .pdf; only a non-HTML body counts as the
     * file, so an HTML answer returns false. scrivifile ends the process on write errors, so the
     * false branches here cover a missing body.
     */
    public boolean recuperaq(String url,String nomefile){
        vi.videolog("Recupero Quietanza.");
        try{
            generaget(url.replaceAll("\\s+",""));
        }catch(IOException io){
            err=new Gerrori(io,classe);
            err.scrivierrore(rc.esito);
            fatal=true;
            return false;
        }
        try{
            if(entity!=null){
                scrivifile(nomefile+".pdf");
                vi.videolog("Processo file : "+nomefile+".pdf");
                return true;
            }else{
                vi.videolog("Errore Recupero Quietanza.");
                return false;
            }
        }catch(Throwable t){
            t.printStackTrace();
            vi.videolog("Errore Scrittura Quietanza.");
            return false;
        }
    }
    /**
     * Opens one drawer detail page, saves a styled copy as HTML and downloads the form linked with
     * stampa=P as PDF, both named rc.dirtemp, FS and tipo_cf_anno_indice plus extension. Returns
     * that path without extension, e.g. F24, ABC, 2014 and 7 give a path ending in F24_ABC_2014_7,
     * or an empty string on any failure.
     */
    public String recuperapagina(String url,String anno,String cf,String indice,String tipo){
        vi.videolog("Recupero pagina html e file pdf associato.");
        try{
            generaget(url.replaceAll("\\s+",""));
        }catch(IOException io){
            err=new Gerrori(io,classe);
            err.scrivierrore(rc.esito);
            fatal=true;
            return "";
        }
        // Stops when no page came back, a non-HTML body included.
        if(s==null){
            vi.videolog("Errore recupero pagina.");
            return "";
        }
        Element contenitore=s.getElementById("colonna1");
        if(contenitore==null){
            vi.videolog("Errore div \"colonna1\" non trovato. Scarto record.");
            return "";
        }
        Element utente=ElementUty.getelement(contenitore,"div","class","contribuente");
        // A blank cf is read from the second bold element of the contribuente div; sixteen zeros
        // stand in when it cannot be found.
        if(cf.trim().equals("")){
            if(utente==null){
                cf="0000000000000000";
            }else{
                List<Element> codfiscl=utente.getAllElements("b");
                if(codfiscl.isEmpty()){
                    cf="0000000000000000";
                }else{
                    try{
                        cf=codfiscl.get(1).getTextExtractor().toString().trim();
                    }catch(Throwable t){
                        cf="0000000000000000";
                    }
                }
            }
        }
        Cfglobal=cf;
        vi.videolog("Elaborazione record : "+tipo+"_"+cf+"_"+anno+"_"+indice);
        StringBuilder sb=new StringBuilder();
        sb.append("<html lang=\"it\"><head><meta content=\"text/html; charset=ISO-8859-1\" http-equiv=\"Content-Type\">");
        // Drawer stylesheets are fetched once per object, on the first page saved.
        if(scsscassetto.equals("")){
            recuperacsscassetto();
        }
        sb.append(scsscassetto);
        sb.append("</head><body><div id=\"contenuti_due_colonne\">");
        // A page without any bordoDati div is dropped.
        List<Element> bordodati=ElementUty.getallelements(contenitore,"div","class","bordoDati");
        if(bordodati.isEmpty()){
            vi.videolog("Errore div class bordoDati non trovate. Scarto record.");
            return "";
        }
        CausVers="";
        if(tipo.equals("F23")){
            // For F23 the first child of the first bordoDati div is flattened: line breaks become
            // @, tags are removed, spaces after each @ trimmed, and the part starting with CAUSALE
            // in any case gives CausVers, e.g. "Causale ABC" gives ABC.
            String p=bordodati.get(0).getFirstElement().toString().replaceAll("\r\n","@");
            p=p.replaceAll("\\<.*?\\>","");
            p=p.replaceAll("@\\s+","@");
            String[] ele=p.split("@");
            for(String a:ele){
                if(a.toUpperCase().startsWith("CAUSALE")){
                    CausVers=a.replaceFirst("Causale ","");
                    break;
                }
            }
        }
        /*** recupero link delega ***/
        List<Element> alink=contenitore.getAllElements("a");
        String pdf=null;
        for(Element link:alink){
            if(link.getAttributeValue("href")!=null){
                // The first link whose href contains stampa=P is the form download; without it the
                // record is dropped before anything is written.
                if(link.getAttributeValue("href").contains("stampa=P")){
                    String slink=link.getAttributeValue("href").trim();
                    pdf=urlbase+slink.replaceAll("\\s+","");
                    break;
                }
            }
        }
        if(pdf==null){
            vi.videolog("Errore recupero link delega. Scarto record.");
            return "";
        }
        Element dati_contenuto=ElementUty.getelement(contenitore,"div","class","dati_bordo");
        if(dati_contenuto==null){
            vi.videolog("Errore recupero pagina web. Scarto record.");
            return "";
        }
        // The dati_bordo div is copied with images and anchor tags removed, keeping link texts,
        // and " stampa" replaced by a non-breaking space.
        String uscita=dati_contenuto.toString().replace("\r","");
        //Togliamo i link
        uscita=uscita.replaceAll("<img[^>]+>","");
        uscita=uscita.replaceAll("\\<a href[^>]+>","");
        uscita=uscita.replaceAll("\\<a name[^>]+>","");
        uscita=uscita.replaceAll("</a>","");
        uscita=uscita.replaceAll(" stampa","&nbsp;");
        if(utente!=null){
            sb.append(utente.toString());
        }
        sb.append(uscita);
        sb.append("</div></body></html>");
        /*** Scrivo pagina html                                           ***/
        try{
            vi.videolog("Scrivo file : "+rc.dirtemp+FS+tipo+"_"+cf+"_"+anno+"_"+indice+".html");
            vi.videolog("Processo file : "+rc.dirtemp+FS+tipo+"_"+cf+"_"+anno+"_"+indice+".html");
            // Written as ISO-8859-1 to match the meta charset; characters outside it become '?'.
            OutputStream ffout=new FileOutputStream(rc.dirtemp+FS+tipo+"_"+cf+"_"+anno+"_"+indice+".html");
            OutputStreamWriter fout=new OutputStreamWriter(ffout,"ISO-8859-1");
            //Scrivo il file
            fout.write(sb.toString());
            fout.flush();
            fout.close();
        }catch(Throwable t){
            t.printStackTrace();
            vi.videolog("Errore scrittuta pagina html. Scarto record.");
            return "";
        }
        /*** Scarico file associato alla delega   ***/
        vi.videolog("Eseguo richiesta download delega.");
        try{
            // This request replaces s and entity; scrivifile then writes the body, or the page
            // text if the server answered with HTML.
            generaget(pdf);
        }catch(IOException io){
            err=new Gerrori(io,classe);
            err.scrivierrore(rc.esito);
            fatal=true;
            return "";
        }
        try{
            scrivifile(rc.dirtemp+FS+tipo+"_"+cf+"_"+anno+"_"+indice+".pdf");
            vi.videolog("Processo file : "+rc.dirtemp+FS+tipo+"_"+cf+"_"+anno+"_"+indice+".pdf");
        }catch(Throwable t){
            t.printStackTrace();
            vi.videolog("Errore scrittura file pdf. Scarto record.");
            return "";
        }
        vi.videolog("Fine Recupero pagina html e file pdf associato.");
        return rc.dirtemp+FS+tipo+"_"+cf+"_"+anno+"_"+indice;
    }
    /**
     * Fetches each drawer stylesheet and appends it to scsscassetto as a <style> block with CRs
     * removed. The body is read from the response itself rather than entity. A failing sheet is
     * logged and skipped; fatal is not touched.
     */
    private void recuperacsscassetto(){
        vi.videolog("Recupero fogli di stile.");
        for(String css:csscassetto){
            try{
                generaget(css);
                scsscassetto+="<style type=\"text/css\">"+EntityUtils.toString(response.getEntity(),"ISO-8859-1").replace("\r","")+"</style>";
            }catch(Throwable t){
                t.printStackTrace();
                vi.videolog("Errore recupero foglio di stile");
            }
        }
    }
    /**
     * Reads the current page, which the caller must have loaded: for each element with class
     * livello2 inside the element with id core_menu, the href of its first link, skipping blank
     * ones. Returns an empty list when the menu or the class is missing.
     */
    public ArrayList<String> getother01links(){
        ArrayList<String> ritorno=new ArrayList<String>();
        MicrosoftTagTypes.register();
        PHPTagTypes.register();
        PHPTagTypes.PHP_SHORT.deregister();
        MasonTagTypes.register();
        Element coremenu=Getelementbyid("core_menu");
        if(coremenu==null){
            return ritorno;
        }
        List<Element> livello2=coremenu.getAllElementsByClass("livello2");
        /*** Se non esiste la classe livello2                ***/
        if(livello2.isEmpty()){
            return ritorno;
        }
        List<Element> href=null;
        for(Element elemento:livello2){
            href=elemento.getAllElements("a");
            if(!href.isEmpty()){
                if(!(href.get(0).getAttributeValue("href")==null||href.get(0).getAttributeValue("href").trim().equals(""))){
                    ritorno.add(href.get(0).getAttributeValue("href"));
                }
            }
        }
        return ritorno;
    }
    /**
     * Opens a drawer page by its relative link, derives the record type from the query, downloads
     * the PDF linked with stampa=S, then saves the page and every other link it contains as HTML.
     * Returns one index line per file written; a failure after the first download returns an empty
     * list, dropping lines already built.
     */
    public ArrayList<String> getother01contents(Map record,String link){
        fatal=false;
        String cf=record.get("CF").toString();
        ArrayList<String> ritorno=new ArrayList<String>();
        try{
            generaget(urlbase+link);
        }catch(IOException io){
            err=new Gerrori(io,classe);
            err.scrivierrore(rc.esito);
            fatal=true;
            return ritorno;
        }catch(Throwable t){
            t.printStackTrace();
            vi.videolog("Errore istanziamento parser jericho. Scarto record.");
            return ritorno;
        }
        // The query of the link just requested; the type is the text after the first '=' up to the
        // next '=', e.g. Ric=DICH gives DICH.
        String richiesta=httpget.getURI().getQuery();
        String[] atr=richiesta.split("=");
        if(atr.length<2){
            vi.videolog("Impossibile determinare tipo record");
            return ritorno;
        }
        String tr=atr[1].trim();
        List<Element> divcontenuto=s.getAllElementsByClass("centrato");
        if(divcontenuto.isEmpty()){
            vi.videolog("Errore div \"centrato\" non trovato. Scarto record.");
            return ritorno;
        }
        if(cf.trim().equals("")){
            // With a blank CF, the tax code is the first strong in the first element of class
            // primo, or sixteen zeros.
            Element utente=s.getAllElementsByClass("primo").get(0);
            Element codfisc=utente.getFirstElement("strong");
            if(codfisc==null){
                cf="0000000000000000";
            }else{
                cf=codfisc.getTextExtractor().toString().trim();
            }
        }
        vi.videolog("Elaborazione record : "+tr+" - "+cf);
        if(scsscassetto.equals("")){
            recuperacsscassetto();
        }
        Element contenitore=divcontenuto.get(0);
        if(contenitore==null){
            vi.videolog("Errore elaborazione pagina. Scarto record.");
            return ritorno;
        }
        List<Element> alink=contenitore.getAllElements("a");
        String pdf=null;
        ArrayList<String> acf=new ArrayList<String>();
        ArrayList<String> acflink=new ArrayList<String>();
        String slink="";
        // Links with stampa=S give the PDF URL, the last one winning; every other link's text and
        // absolute URL are kept, in page order, for the loop below.
        for(Element linka:alink){
            if(linka.getAttributeValue("href")!=null){
                if(linka.getAttributeValue("href").contains("stampa=S")){
                    slink=linka.getAttributeValue("href").trim();
                    pdf=urlbase+slink.replaceAll("\\s+","");
                }else{
                    acf.add(linka.getTextExtractor().toString().trim());
                    slink=linka.getAttributeValue("href").trim();
                    acflink.add(urlbase+slink.replaceAll("\\s+",""));
                }
            }
        }
        String nomefile=rc.dirtemp+FS+tr+"_"+cf+".pdf";
        if(pdf!=null){
            //Scarico delega
            vi.videolog("Scarico Pdf ...");
            try{
                generaget(pdf);
            }catch(IOException io){
                err=new Gerrori(io,classe);
                err.scrivierrore(rc.esito);
                fatal=true;
                return ritorno;
            }
            vi.videolog("Scrivo file : "+nomefile);
            scrivifile(nomefile);
            // Index line: type in 20, tax code in 16, 16 blanks, flag 1 for a PDF, path in 256;
            // 309 characters for paths that fit.
            ritorno.add(String.format("%-20s%-16s%-16s1%-256s",tr,cf,"",nomefile));
        }
        /*** recupero dichiarazione                ***/
        int k=0;
        // The page itself is saved first as tr_cf.html; the k-th other link is saved as
        // tr_cf_text_00k.html, with the link text in the third column of its index line and flag
        // 0.
        nomefile=rc.dirtemp+FS+tr+"_"+cf+".html";
        String subcf="";
        while(true){
            String uscita=contenitore.toString().replace("\r","");
            //Togliamo i link
            uscita=uscita.replaceAll("<img[^>]+>","");
            uscita=uscita.replaceAll("<a href[^>]+>","");
            uscita=uscita.replaceAll("</a>","");
            uscita=uscita.replaceAll(" stampa","&nbsp;");
            StringBuilder sb=new StringBuilder();
            sb.append("<html lang=\"it\"><head><meta content=\"text/html; charset=ISO-8859-1\" http-equiv=\"Content-Type\">");
            sb.append(scsscassetto);
            sb.append("</head><body>");
            sb.append(uscita);
            sb.append("</div></body></html>");
            /*** Scrivo pagina html      ***/
            try{
                vi.videolog("Scrivo file : "+nomefile);
                OutputStream ffout=new FileOutputStream(nomefile);
                OutputStreamWriter fout=new OutputStreamWriter(ffout,"ISO-8859-1");
                //Scrivo il file
                fout.write(sb.toString());
                fout.flush();
                fout.close();
                //Aggiungo record per index
                ritorno.add(String.format("%-20s%-16s%-16s0%-256s",tr,cf,subcf,nomefile));
            }catch(Throwable t){
                t.printStackTrace();
                vi.videolog("Errore scrittuta pagina html. Scarto record.");
                return new ArrayList();
            }
            // The loop ends after the page for the last collected link has been written; with no
            // other links only the main page is saved.
            if(k==acf.size()){
                break;
            }
            try{
                // Each follow-up request replaces s; the next pass writes the container of that
                // new page.
                generaget(acflink.get(k));
            }catch(IOException io){
                err=new Gerrori(io,classe);
                err.scrivierrore(rc.esito);
                fatal=true;
                return new ArrayList();
            }catch(Throwable t){
                t.printStackTrace();
                vi.videolog("Errore istanziamento parser jericho. Scarto record.");
                return new ArrayList();
            }
            divcontenuto=s.getAllElementsByClass("centrato");
            if(divcontenuto.isEmpty()){
                vi.videolog("Errore div \"centrato\" non trovato. Scarto record.");
                return new ArrayList();
            }
            contenitore=divcontenuto.get(0);
            if(contenitore==null){
                vi.videolog("Errore elaborazione pagina. Scarto record.");
                return new ArrayList();
            }
            subcf=acf.get(k);
            // E.g. the third other link, with text X, under type T and code C gives
            // T_C_X_002.html.
            nomefile=rc.dirtemp+FS+tr+"_"+cf+"_"+subcf+"_"+String.format("%03d",k)+".html";
            k++;
        }
        return ritorno;
    }
    /**
     * Scans every element of the current page in document order and returns the first whose id
     * equals the argument and is not blank; null when none.
     */
    private Element Getelementbyid(String id){
        MicrosoftTagTypes.register();
        PHPTagTypes.register();
        PHPTagTypes.PHP_SHORT.deregister();
        MasonTagTypes.register();
        List<Element> elementi=s.getAllElements();
        for(Element elemento:elementi){
            if(elemento.getAttributeValue("id")!=null &&
               elemento.getAttributeValue("id").equals(id) &&
               !elemento.getAttributeValue("id").trim().equals("")){
                return elemento;
            }
        }
        return null;
    }
/****** AVVISI ******/
    public List<Map> recavv(int tipo,int modo,int anno){
        // Opens the regular (tipo 0) or irregular (tipo 1) notice list and returns one map per row
        // of the ricevute table whose file name encodes year anno, downloading each kept file.
        // modo 0 keeps every row, 1 only those already marked downloaded, 2 only those not yet
        // downloaded. An IO error sets fatal; a download error also discards rows already built.
        fatal=false;
        List ritorno=new ArrayList();
        try{
            // Any other tipo sends no request and works on the page already in s.
            switch(tipo)
            {
              case 0:
                generaget(avvreg);
                vi.settalabel("Avv. Reg.");
                break;
              case 1:
                generaget(avvirr);
                vi.settalabel("Avv. Irreg.");
                break;
            }
        }catch(IOException io){
            err=new Gerrori(io,classe);
            err.scrivierrore(rc.esito);
            fatal=true;
            return ritorno;
        }
        Element tabella=s.getFirstElementByClass("ricevute");
        if(tabella==null){
            return ritorno;
        }
        List<Element> righe=tabella.getAllElements("tr");
        if(righe.isEmpty()){
            return ritorno;
        }
        float incremento=100;
        if(righe.size()!=0){
            // Progress step per row, e.g. 4 rows give 25.0, passed with the row number to
            // vi.avanza.
            incremento=(float)100/righe.size();
        }
        int attuale=0;
        for(Element riga:righe){
            attuale++;
            vi.avanza(attuale,incremento);
            List<Element> colonne=riga.getAllElements("td");
            if(colonne.isEmpty()){
                continue;
            }
            int iAnnook=0;
            String sAnnook="";
            for(Element colonna:colonne){
                Attribute a=colonna.getAttributes().get("headers");
                if(a.hasValue()){
                    if(a.getValue().trim().equals("nomefile")){
                        sAnnook=colonna.getTextExtractor().toString().trim();
                        try{
                            // The year is characters 3-4 of the nomefile cell plus 2000, e.g.
                            // ABC14XYZ gives 2014; an unparseable name counts as 0, i.e. year
                            // 2000.
                            iAnnook=Integer.parseInt(sAnnook.substring(3,5));
                        }catch(Throwable t){
                            t.printStackTrace();
                            iAnnook=0;
                        }
                        break;
                    }
                }
            }
            if(iAnnook+2000!=anno){
                continue;
            }
            // Each cell with a headers value becomes a map entry keyed by that value; the elenco
            // cell holds the link and triggers the download.
            TreeMap r=new TreeMap();
            for(Element colonna:colonne){
                Attribute a=colonna.getAttributes().get("headers");
                if(!a.hasValue()){
                    continue;
                }
                String valore=a.getValue().trim();
                if(!valore.equals("elenco")){
                    r.put(valore,colonna.getTextExtractor().toString().trim());
                }else{
                    List<Element> linput=colonna.getAllElements("a");
                    Element href=linput.get(0);
                    r.put(valore,urlbase+href.getAttributeValue("href"));
                    List<Element> limg=href.getAllElements("img");
                    Element img=limg.get(0);
                    int Scaricata=0;
                    // The download icon tells whether the notice was already fetched.
                    if(img.getAttributeValue("src").contains("downlded.gif")){
                        Scaricata=1;
                    }
                    // A filtered-out row is replaced by an empty map and the cell loop is left;
                    // empty maps are not returned.
                    if(modo!=0&&((modo==1&&Scaricata==0)||(modo==2&&Scaricata==1))){
                        r=new TreeMap();
                        break;
                    }else{
                        try{
                            // The download replaces s and entity, but the Element objects of this
                            // row stay readable; the file is saved under the Content-Disposition
                            // name in rc.dirtemp and its path stored as nomedown.
                            generaget(r.get("elenco").toString());
                            vi.videolog("Elaboro file : "+rc.dirtemp+FS+cdfn);
                            scrivifile(rc.dirtemp+FS+cdfn);
                        }catch(IOException io){
                            err=new Gerrori(io,classe);
                            err.scrivierrore(rc.esito);
                            fatal=true;
                            return new ArrayList();
                        }
                        r.put("nomedown",rc.dirtemp+FS+cdfn);
                    }
                }
            }
            if(!r.isEmpty()){
                ritorno.add(r);
            }
        }
        return ritorno;
    }
/****** Routines similari per piu funzioni ******/
    public void logoutat(){
        logoutcatasto();
    }
    /**
     * Same writer as the drawer, to rc.acbl.
     */
    public void scriviuscitaat(List<String> lista){
        scriviuscitacassetto(lista);
    }
    /**
     * Writes the map's values, in the map's own iteration order, one per CRLF line to rc.acbl
     * after deleting it; keys are not written.
     */
    public void scriviuscitacontrollo(Map univoco){
        fatal=false;
        vi.videolog("Scrittuta file output "+rc.acbl);
        FileOutputStream fout=null;
        File delfile=new File(rc.acbl);
        delfile.delete();
        Collection collezione=univoco.values();
        Iterator it=collezione.iterator();
        try{
            fout=new FileOutputStream(rc.acbl);
            while(it.hasNext()){
                fout.write((it.next().toString()+"\r\n").getBytes());
            }
            fout.flush();
            fout.close();
        }catch(IOException io){
            err=new Gerrori(io,classe);
            err.scrivierrore(rc.esito);
            vi.videolog("Errore Apertura file uscita. Esco !!!");
            fatal=true;
        }
    }
    /**
     * Scans every td of the current page in document order and builds one fixed-width record per
     * notice from cells identified by their headers value; a record is closed when the allegato
     * cell is reached, so each notice's cells must end with that one. Each map holds the record
     * plus scaricata, url, urlallegato, nomefile and protocollo.
     */
    public ArrayList recuperavettori(){
        MicrosoftTagTypes.register();
        PHPTagTypes.register();
        PHPTagTypes.PHP_SHORT.deregister();
        MasonTagTypes.register();
        ArrayList filetracciato=new ArrayList();
        String uscita="";
        String chiavefile="";
        String chiaveurl="";
        String chiaveurlallegato="";
        String protocollo="";
        int scaricata=0;
        List<Element> documento=s.getAllElements("td");
        for(Element elemento:documento){
            Map tracciato=new TreeMap();
            // A fresh Formatter per cell, since a Formatter's toString returns everything
            // formatted on it so far.
            Formatter f=new Formatter();
            /***  Estraggo tutti gli elementi della pagina taggati come "td"  ***/
            /*** Ed elaboro ogni singola riga                                  ***/
            String attributo=elemento.getAttributeValue("headers");
            if(attributo==null){
                continue;
            }
            if(attributo.equals("protocollo")){
                protocollo=elemento.getTextExtractor().toString().trim();
                // Protocol right-aligned in 17 characters; the map keeps the trimmed text.
                uscita+=f.format("%17s",elemento.getTextExtractor()).toString();
                continue;
            }
            if(attributo.equals("tipodoc")){
                uscita+=f.format("%5s",elemento.getTextExtractor().toString().trim());
                continue;
            }
            // Receipt cell: the link as urlbase plus href in 128, or 128 blanks, then one status
            // digit from the icon: 0 ready, 1 downloaded, 2 not ready, 3 no icon, 9 blank src.
            if(attributo.equals("ricevuta")){
                List<Element> dhref=elemento.getAllElements("a");
                List<Element> dimgs=elemento.getAllElements("img");
                if(dhref.size()==0){
                    uscita+=f.format("%-128s","");
                    chiaveurl="";
                }
                for(Element href:dhref){
                    if(href.getAttributeValue("href")!=null){
                        if(!href.getAttributeValue("href").toString().equals(" ")){
                            uscita+=f.format("%-128s",urlbase+href.getAttributeValue("href"));
                            chiaveurl=href.getAttributeValue("href");
                        }else{
                            uscita+=f.format("%-128s","");
                            chiaveurl="";
                        }
                    }else{
                        uscita+=f.format("%-128s","");
                        chiaveurl="";
                        continue;
                    }
                }
                if(dimgs.size()==0){
                    uscita+="3";
                    scaricata=3;
                }
                for(Element img:dimgs){
                    if(img.getAttributeValue("src").equals("/img/ready.gif")){
                        uscita+="0";
                        scaricata=0;
                    }
                    if(img.getAttributeValue("src").equals("/img/downlded.gif")){
                        uscita+="1";
                        scaricata=1;
                    }
                    if(img.getAttributeValue("src").equals("/img/notready.gif")){
                        uscita+="2";
                        scaricata=2;
                    }
                    if(img.getAttributeValue("src")==null||img.getAttributeValue("src").toString().equals(" ")){
                        uscita+="9";
                        scaricata=9;
                    }
                }
                continue;
            }
            if(attributo.equals("stato")){
                uscita+=f.format("%-20s",elemento.getTextExtractor().toString().trim());
                continue;
            }
            if(attributo.equals("nomefile")){
                uscita+=f.format("%-36s",elemento.getTextExtractor().toString().trim());
                chiavefile=elemento.getTextExtractor().toString();
                continue;
            }
            if(attributo.equals("datainvio")){
                // dd/MM/yyyy is rearranged as yyyyMMdd and followed by 72 blanks, e.g. 05/03/2014
                // gives 20140305.
                uscita+=f.format("%4s%2s%2s%-72s",elemento.getTextExtractor().toString().substring(6,10),elemento.getTextExtractor().toString().substring(3,5),elemento.getTextExtractor().toString().substring(0,2),"");
                continue;
            }
            if(attributo.equals("motivoscarto")){
                uscita+=f.format("%2s",elemento.getTextExtractor().toString().trim());
                continue;
            }
            if(attributo.equals("documenti totale")){
                uscita+=f.format("%3s",elemento.getTextExtractor().toString().trim());
                continue;
            }
            if(attributo.equals("documenti acquisiti")){
                uscita+=f.format("%3s",elemento.getTextExtractor().toString().trim());
                continue;
            }
            if(attributo.equals("documenti scartati")){
                uscita+=f.format("%3s",elemento.getTextExtractor().toString().trim());
                continue;
            }
            if(attributo.equals("allegato")){
                List<Element> dhref=elemento.getAllElements("a");
                if(dhref.size()==0){
                    chiaveurlallegato="";
                }
                for(Element href:dhref){
                    if(href.getAttributeValue("href")!=null){
                        if(!href.getAttributeValue("href").toString().equals(" ")){
                            chiaveurlallegato=href.getAttributeValue("href");
                        }else{
                            chiaveurlallegato="";
                        }
                    }else{
                        chiaveurlallegato="";
                        continue;
                    }
                }
                // An allegato cell with nothing collected before it adds no record; after a record
                // the collected values are cleared for the next notice.
                if(uscita.length()>0){
                    tracciato.put("scaricata",scaricata);
                    tracciato.put("url",chiaveurl);
                    tracciato.put("urlallegato",chiaveurlallegato);
                    tracciato.put("nomefile",chiavefile);
                    tracciato.put("record",uscita);
                    tracciato.put("protocollo",protocollo);
                    filetracciato.add(tracciato);
                    //Azzero i valori per il prossimo avviso
                    scaricata=0;
                    chiavefile="";
                    chiaveurl="";
                    chiaveurlallegato="";
                    protocollo="";
                    uscita="";
                }
            }
        }
        return filetracciato;
    }
    /**
     * Opens the delegate list and writes one value|text line per option to rc.acbl, skipping the
     * user's own code and blank values; no delegates gives NO_DELE_FOUND with fatal set.
     */
    public void ScaricaDeleganti(){
        fatal=false;
        try{
            generaget(listdele);
        }catch(IOException io){
            err=new Gerrori(io,classe);
            err.scrivierrore(rc.esito);
            fatal=true;
            return;
        }
        ArrayList Records=new ArrayList();
        MicrosoftTagTypes.register();
        PHPTagTypes.register();
        PHPTagTypes.PHP_SHORT.deregister();
        MasonTagTypes.register();
        /*** Raccolgo i deleganti dalle option della pagina ***/
        List<Element> documento=s.getAllElements("option");
        for(Element elemento:documento){
            String valore=elemento.getAttributeValue("value").toString();
            if(!valore.equals(rc.utente)&&!valore.trim().equals("")){
                Records.add(valore+"|"+elemento.getTextExtractor().toString());
            }
        }
        if(Records.size()==0){
            err=new Gerrori(new TsException(TsException.eErrori.NO_DELE_FOUND),classe);
            err.scrivierrore(rc.esito);
            fatal=true;
        }else{
            scriviuscitaat(Records);
        }
    }
    /**
     * Converts the receipt page already in s into text for TsPdf and writes it as nomefile. Type 1
     * when any element has class ricevtxt, else 0, each with its own cleanup. The content is the
     * first non-comment element after the one with id contenuto in document order, which may be
     * nested inside it. Returns 1 on success, 0 otherwise; only unexpected errors set fatal.
     */
    public int elaboraricevutapdf(String nomefile){
        fatal=false;
        int tipo=1;
        String buffer="";
        try{
            if(s==null){
                throw new TsException(TsException.eErrori.SOURCE_PDF_NULL);
            }
            List<Element> e=s.getAllElements();
            /*** Se la pagina non contiene la classe "ricevtxt" la ricevuta e' di tipo 0
             * Il contenuto da stampare e' il primo elemento non commento che segue
             * quello con id "contenuto"; le immagini vengono scaricate nella
             * directory temporanea se non gia' presenti
             */
            if(s.getAllElementsByClass("ricevtxt").isEmpty()){
                tipo=0;
            }
            boolean trovato=false;
            Element contenuto=null;
            for(int k=0; k<e.size(); k++){
                Element es=e.get(k);
                if(!trovato){
                    String av=es.getAttributeValue("id");
                    if(av!=null&&av.equalsIgnoreCase("contenuto")){
                        trovato=true;
                    }
                }else{
                    if(!es.getStartTag().getStartTagType().equals(StartTagType.COMMENT)){
                        contenuto=es;
                        break;
                    }
                }
            }
            if(!trovato){
                vi.videolog("Ricevuta non elborabile");
                return 0;
            }
            /*** Scarico tutte immagini                                     ***/
            List<Element> imgs=contenuto.getAllElements("img");
            for(int k=0; k<imgs.size(); k++){
                Element img=imgs.get(k);
                String nomeimg=img.getAttributeValue("src");
                if(nomeimg!=null){
                    // Images are fetched from urlbase plus src and saved in rc.dirtemp under their
                    // base name, unless a file already exists at rc.dirtemp followed directly by
                    // src.
                    File down=new File(rc.dirtemp+nomeimg);
                    String filename=down.getName();
                    if(!down.exists()){
                        generaget(urlbase+nomeimg);
                        vi.videolog("Elaboro immagine : "+rc.dirtemp+filename);
                        scrivifile(rc.dirtemp+FS+filename);
                    }
                }
            }
            buffer=contenuto.getContent().toString();
            if(tipo==1){
                // Type 1: CRLFs are dropped first, so only the <br> tags decide the line breaks
                // the later patterns work on.
                buffer=buffer.replaceAll("\r\n","");
                // Greedy: removes from the first tag mentioning destra to the last </div> after it
                // on the same line.
                buffer=buffer.replaceAll("<.+destra.+</div>","");
                buffer=buffer.replaceAll("<br>","\r\n");
                buffer=buffer.replaceAll("<BR>","\r\n");
                // Bold is turned into the markers ~2 and ~1 so it survives the tag removal below.
                buffer=buffer.replaceAll("<strong>","~2");
                buffer=buffer.replaceAll("</strong>","~1");
                buffer=buffer.replaceAll("<STRONG>","~2");
                buffer=buffer.replaceAll("</STRONG>","~1");
                // Images are moved to their own lines and disguised as @img: the greedy <.+>
                // removal takes everything from a line's first < to its last >, and an @img line
                // has no <, so the image tag survives and is restored next.
                buffer=buffer.replaceAll("<img","\r\n@img");
                buffer=buffer.replaceAll("<.+>","");
                buffer=buffer.replaceAll("@img","<img");
                /*** Unisco i grassetti consecutivi e vado a capo prima dei grassetti con testo     ***/
                buffer=buffer.replaceAll("~1~2","");
                // Removing ~1~2 joins adjacent bold runs, e.g. ~2A~1~2B~1 becomes ~2AB~1; a bold
                // run of only spaces keeps just the spaces.
                buffer=buffer.replaceAll("~2(\\x20+)?~1","$1");
                // A bold run starting with a space, or an empty one, is put on a new line and
                // preceded by @&, e.g. "Name: ~2 X~1" becomes "Name: @&", CRLF, "~2 X~1"; a run
                // starting with another character is left alone.
                buffer=buffer.replaceAll("~2(\\x20+.+)?~1","@&\r\n~2$1~1");
                buffer=buffer.replaceAll("&nbsp;","");
            }else{
                // Type 0: markers as in type 1, all line breaks dropped, every <br> with its
                // following spaces becomes CRLF, runs of spaces shrink to one, NUL characters go,
                // and the remaining tags are removed line by line.
                buffer=buffer.replaceAll("<strong>","~2");
                buffer=buffer.replaceAll("</strong>","~1");
                buffer=buffer.replaceAll("<STRONG>","~2");
                buffer=buffer.replaceAll("</STRONG>","~1");
                buffer=buffer.replaceAll("\r","");
                buffer=buffer.replaceAll("\n","");
                buffer=buffer.replaceAll("<br>\\x20+","<BR>");
                buffer=buffer.replaceAll("<BR>\\x20+","<BR>");
                buffer=buffer.replaceAll("<BR>","\r\n");
                buffer=buffer.replaceAll("<br>","\r\n");
                buffer=buffer.replaceAll("\\x20\\x20+"," ");
                //Tolgo carattere strano
                buffer=buffer.replaceAll("\\x00","");
                buffer=buffer.replaceAll("<.+>","");
            }
            // TsPdf receives the text with its ~1, ~2 and @& markers and the target name.
            TsPdf tspdf=new TsPdf(rc);
            tspdf.go(buffer,nomefile);
            return 1;
        }catch(TsException ts){
            // A TsException, such as no page in s, returns 0 without setting fatal; any other
            // error sets fatal.
            err=new Gerrori(ts,classe);
            err.scrivierrore(rc.esito);
            vi.videolog(ts.smotivo);
            return 0;
        }catch(Throwable t){
            err=new Gerrori(t,classe);
            err.scrivierrore(rc.esito);
            fatal=true;
        }
        return 0;
    }
    /**
     * Opens the messages page and summarises it as one fixed string: working user in 16, security
     * environment date in 8, password expiry as ddMMyyyy in 8, then counts of regular notices,
     * irregular notices and receipts in 4 digits each, 44 characters when fields fit. Values not
     * found stay zero.
     */
    public String recuperainformazioni(){
        fatal=false;
        try{
            generaget(messaggi);
        }catch(IOException io){
            err=new Gerrori(io,classe);
            err.scrivierrore(rc.esito);
            fatal=true;
            return "";
        }
        MicrosoftTagTypes.register();
        PHPTagTypes.register();
        PHPTagTypes.PHP_SHORT.deregister();
        MasonTagTypes.register();
        int giorni=0;
        String ambsca="00000000";
        int regolari=0;
        int irregolari=0;
        int ricevute=0;
        String tmpscad="";
        /*** Cerco le caratteristiche                                       ***/
        List<Element> documento=s.getAllElements("strong");
        for(Element elemento:documento){
            tmpscad=elemento.getTextExtractor().setConvertNonBreakingSpaces(true).toString();
            if(tmpscad.startsWith("Scadenza password fra")){
                // All non-digits are removed, e.g. "Scadenza password fra 15 giorni" gives 15; a
                // parse failure leaves 0.
                tmpscad=tmpscad.replaceAll("[^0-9]","").trim();
                try{
                    giorni=Integer.parseInt(tmpscad);
                }catch(Exception e){
                    //Errore Irrilevante
                }
            }else if(tmpscad.startsWith("L'ambiente di sicurezza \u00e8 disponibile con periodo di validit\u00e0 ")){
                ambsca=tmpscad.replaceAll("[^0-9]","").trim();
                // When the text holds exactly 24 digits, digits 12 to 19 are kept; any other count
                // keeps all digits.
                if(ambsca.length()==24){
                    ambsca=ambsca.substring(12,20);
                }
            }
        }
        /*** Cerco gli alert                                       ***/
        documento=s.getAllElements("a");
        for(Element elemento:documento){
            String riferimento=elemento.getAttributeValue("href");
            if(riferimento==null){
                continue;
            }
            tmpscad=elemento.getTextExtractor().setConvertNonBreakingSpaces(true).toString();
            // Counts come from the text of links chosen by their target, digits only, e.g. a link
            // text holding 3 gives 3.
            if(riferimento.startsWith("/Servizi/AvvisiReg/ListaAvvisiReg.do?tipoDoc=ARI")){
                tmpscad=tmpscad.replaceAll("[^0-9]","").trim();
                try{
                    regolari=Integer.parseInt(tmpscad);
                }catch(Exception e){
                    //Errore Irrilevante
                }
            }else if(riferimento.startsWith("/Servizi/Preavvisi/ListaPreavvisi.do?tipoDoc=PTI")){
                tmpscad=tmpscad.replaceAll("[^0-9]","").trim();
                try{
                    irregolari=Integer.parseInt(tmpscad);
                }catch(Exception e){
                    //Errore Irrilevante
                }
            }else if(riferimento.startsWith("/Ricevute/Dispatcher?type=I&func=RNL")){
                tmpscad=tmpscad.replaceAll("[^0-9]","").trim();
                try{
                    ricevute=Integer.parseInt(tmpscad);
                }catch(Exception e){
                    //Errore Irrilevante
                }
            }
        }
        String pwdscad="00000000";
        String utentefinale="";
        // Expiry is today plus the days, e.g. 15 days after the 20th of a 30-day month gives the
        // 5th of the next month, formatted as ddMMyyyy; with no days the field stays 00000000.
        if(giorni>0){
            Calendar d1=Calendar.getInstance();
            d1.add(Calendar.DAY_OF_MONTH,giorni);
            pwdscad=String.format("%02d%02d%04d",d1.get(Calendar.DAY_OF_MONTH),(d1.get(Calendar.MONTH)+1),d1.get(Calendar.YEAR));
        }
        // The delegate, when set, is reported instead of the login user.
        if(!rc.delegante.equals("")){
            utentefinale=rc.delegante;
        }else{
            utentefinale=rc.utente;
        }
        return String.format("%-16s%-8s%-8s%04d%04d%04d",utentefinale,ambsca,pwdscad,regolari,irregolari,ricevute);
    }
    /**
     * Posts the old password and the new one twice. After a forced login (forzapwd) it goes to the
     * expired-password form with the user id in the URL and body and does not check the reply;
     * otherwise it posts to the normal form and requires an element with id esito_positivo.
     * Without it, the first non-blank list item under id errore, or a generic text, becomes the
     * CHGPWD_ERROR message and fatal is set.
     */
    public void changepassword(){
        List<NameValuePair> nvps=new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("oldpw",rc.password));
        nvps.add(new BasicNameValuePair("newpw",rc.newpwd));
        nvps.add(new BasicNameValuePair("newpwf",rc.newpwd));
        fatal=false;
        try{
            if(forzapwd){
                vi.videolog("Cambio password forzato in corso...");
                nvps.add(new BasicNameValuePair("user",rc.utente));
                generapost(forzachgpwd+rc.utente,nvps);
            }else{
                vi.videolog("Cambio password in corso...");
                nvps.add(new BasicNameValuePair("first","0"));
                generapost(chgpwd,nvps);
            }
        }catch(IOException io){
            err=new Gerrori(io,classe);
            err.scrivierrore(rc.esito);
            fatal=true;
            return;
        }
        MicrosoftTagTypes.register();
        PHPTagTypes.register();
        PHPTagTypes.PHP_SHORT.deregister();
        MasonTagTypes.register();
        String sstrong="";
        boolean ok=false;
        if(!forzapwd){
            String errore="Errore generico";
            String appo="";
            Element esito=s.getElementById("esito_positivo");
            ok=esito!=null;
            if(!ok){
                esito=s.getElementById("errore");
                List<Element> lis=esito==null?new ArrayList<Element>():esito.getContent().getAllElements("li");
                Element li;
                for(Iterator iterator=lis.iterator();
                    iterator.hasNext();
                    ){
                    li=(Element)iterator.next();
                    appo=li.getTextExtractor().toString().trim();
                    if(appo.length()>0){
                        errore=appo;
                        break;
                    }
                }
            }
            if(!ok){
                vi.videolog("Errore cambio password !");
                TsException te=new TsException(TsException.eErrori.CHGPWD_ERROR);
                te.smotivo=errore;
                err=new Gerrori(te,classe);
                err.scrivierrore(rc.esito);
                fatal=true;
            }
        }
    }
    /*** TS OPZIONALI         ***/
/*** Precompilati 730 ***/
    public List<Precomp730> recupera730(){
        // Opens the 730 download page; when a d_tabella block's first table has the expected
        // summary, every tr of the whole page, header rows included, becomes a Precomp730. Without
        // that table the list is empty; no page sets fatal.
        List<Precomp730> p730=new ArrayList<Precomp730>();
        vi.videolog("Recupero pagina scarico 730 Precompilati.");
        MicrosoftTagTypes.register();
        PHPTagTypes.register();
        PHPTagTypes.PHP_SHORT.deregister();
        MasonTagTypes.register();
        try{
            generaget(precompilati730);
        }catch(IOException io){
            err=new Gerrori(io,classe);
            err.scrivierrore(rc.esito);
            fatal=true;
            return p730;
        }
        if(s==null){
            vi.videolog("Errore recupero pagina.");
            err=new Gerrori(new TsException(TsException.eErrori.ELE_NOT_FOUND),classe);
            err.scrivierrore(rc.esito);
            fatal=true;
            return p730;
        }
        List<Element> dtabella=s.getAllElementsByClass("d_tabella");
        List<Element> trs=new ArrayList<Element>();
        for(Element dt:dtabella){
            Element t=dt.getFirstElement("table");
            if(t!=null&&(t.getAttributeValue("summary")!=null&&t.getAttributeValue("summary").equalsIgnoreCase("La tabella riporta il dettaglio dei dati degli incaricati"))){
                trs=s.getAllElements("tr");
                break;
            }
        }
        for(Element tr:trs){
            p730.add(new Precomp730(tr));
        }
        return p730;
    }
    public void recuperafile730(Precomp730 p7){
        // Entries whose get("url") is null are skipped. Otherwise the file is saved in rc.dirtemp
        // under the Content-Disposition name and its path stored as file; an IO error is stored as
        // error instead of setting fatal, while scrivifile exits on write failures.
        if(p7.get("url")==null){
            return;
        }
        try{
            generaget(urlbase+p7.get("url"));
            vi.videolog("Elaboro file : "+rc.dirtemp+FS+cdfn);
            scrivifile(rc.dirtemp+FS+cdfn);
            p7.set("file",rc.dirtemp+FS+cdfn);
        }catch(IOException io){
            p7.set("error",io.getMessage());
        }
    }
     /*** 730/4 ***/
    public List<Comunicazione7304> recupera7304(String tipodoc){
        // Same as recupera730 for 730/4 notices, with the document type sent as the tipoDoc query
        // parameter and a different table summary.
        List<Comunicazione7304> r7304=new ArrayList<Comunicazione7304>();
        vi.videolog("Recupero pagina scarico 730/4.");
        MicrosoftTagTypes.register();
        PHPTagTypes.register();
        PHPTagTypes.PHP_SHORT.deregister();
        MasonTagTypes.register();
        try{
            List<NameValuePair> nvps=new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("tipoDoc",tipodoc));
            generaget(redditi7304,nvps);
        }catch(IOException io){
            err=new Gerrori(io,classe);
            err.scrivierrore(rc.esito);
            fatal=true;
            return r7304;
        }
        if(s==null){
            vi.videolog("Errore recupero pagina.");
            err=new Gerrori(new TsException(TsException.eErrori.ELE_NOT_FOUND),classe);
            err.scrivierrore(rc.esito);
            fatal=true;
            return r7304;
        }
        List<Element> dtabella=s.getAllElementsByClass("d_tabella");
        List<Element> trs=new ArrayList<Element>();
        for(Element dt:dtabella){
            Element t=dt.getFirstElement("table");
            if(t!=null&&(t.getAttributeValue("summary")!=null&&t.getAttributeValue("summary").equalsIgnoreCase("La tabella riporta il dettaglio dei principali dati delle comunicazioni"))){
                trs=s.getAllElements("tr");
                break;
            }
        }
        for(Element tr:trs){
            r7304.add(new Comunicazione7304(tr));
        }
        return r7304;
    }
    /**
     * Same download flow as recuperafile730, storing file or error on the notice.
     */
    public void recuperafile7304(Comunicazione7304 p7){
        if(p7.get("url")==null){
            return;
        }
        try{
            generaget(urlbase+p7.get("url"));
            vi.videolog("Elaboro file : "+rc.dirtemp+FS+cdfn);
            scrivifile(rc.dirtemp+FS+cdfn);
            p7.set("file",rc.dirtemp+FS+cdfn);
        }catch(IOException io){
            p7.set("error",io.getMessage());
        }
    }
}
