/*
 * Logs in to SVP by filling the HTML login form in an HtmlUnit browser. It returns that browser
 * with its session cookies, or null when the resulting page shows a credential error. Proxy
 * settings come from db.properties in the working directory, and the base address comes from the
 * svp.url system property. A private helper writes a one-line error record to a file.
 */
package svp.integracao;

import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.CookieManager;
import com.gargoylesoftware.htmlunit.DefaultCredentialsProvider;
import com.gargoylesoftware.htmlunit.ElementNotFoundException;
import com.gargoylesoftware.htmlunit.FailingHttpStatusCodeException;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.html.DomElement;
import com.gargoylesoftware.htmlunit.html.HtmlAnchor;
import com.gargoylesoftware.htmlunit.html.HtmlForm;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.gargoylesoftware.htmlunit.html.HtmlPasswordInput;
import com.gargoylesoftware.htmlunit.html.HtmlTextInput;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import svp.config.ConfigurationFactory;

public class LoginAntigo {
    
    public WebClient login(String usuario, String password) throws IOException, InterruptedException, Exception {
        //Properties do db.properties
        Properties props = ConfigurationFactory.loadConfiguration();
        
        WebClient retorno = null;
        WebClient webClient = null;
        Logger.getLogger("com.gargoylesoftware.htmlunit").setLevel(Level.OFF);
        
        // A proxy is used only when db.userproxy has two or more characters. In that case db.ip
        // and db.porta must be present, and the port must parse as an int.
        if (props.getProperty("db.userproxy").length() > 1) {
            webClient = new WebClient(BrowserVersion.FIREFOX_45, props.getProperty("db.ip"), Integer.parseInt(props.getProperty("db.porta")));
            DefaultCredentialsProvider credentialsProvider = (DefaultCredentialsProvider) webClient.getCredentialsProvider();
            //Login e senha do proxy
            credentialsProvider.addCredentials(props.getProperty("db.userproxy"), props.getProperty("db.passwordproxy"));
        } else {
            webClient = new WebClient(BrowserVersion.FIREFOX_45);
        }
        
        webClient.getOptions().setThrowExceptionOnFailingStatusCode(false);
        // JavaScript stays off while the form page loads and is switched on just before the click,
        // so the ENTRAR link's script runs.
        webClient.getOptions().setJavaScriptEnabled(false);
        webClient.getOptions().setThrowExceptionOnScriptError(false);
        // A timeout of 0 makes HtmlUnit wait without limit.
        webClient.getOptions().setTimeout(0);
        
        //Habilita os cookies para manter a sessão na navegação
        CookieManager cookie = webClient.getCookieManager();
        cookie.setCookiesEnabled(true);
        webClient.setCookieManager(cookie);
        
        try {
            HtmlPage pagina = webClient.getPage(System.getProperty("svp.url", "https://svp.correios.com.br") + "/core/seguranca/entrar.php");
            // A missing form or field raises ElementNotFoundException, which the catch below
            // wraps.
            HtmlForm formularioLogin = pagina.getHtmlElementById("fm1");
            HtmlTextInput nomeUsuario = formularioLogin.getInputByName("username");
            HtmlPasswordInput senha = formularioLogin.getInputByName("password");
            
            nomeUsuario.setValueAttribute(usuario);
            senha.setValueAttribute(password);
            
            webClient.getOptions().setJavaScriptEnabled(true);
            List<HtmlAnchor> anchors = pagina.getAnchors();
            HtmlAnchor link = null;
            // If several anchors read exactly ENTRAR, the last one is kept.
            for (HtmlAnchor anchor : anchors) {
                if (anchor.asText().equals("ENTRAR")) {
                    link = anchor;
                }
            }

            if (link == null) {
                throw new ElementNotFoundException("a", "text", "ENTRAR");
            }

            //Efetua o login e espera o erro caso exista. Caso o login/senha estiver corretos então ele entra no SVP.
            HtmlPage paginaConferencia = link.click();
            webClient.waitForBackgroundJavaScript(10000);
            // Success is assumed once the page after the click has loaded. Any div with id
            // credential.errors turns the result back to null.
            retorno = webClient;
            
            List<DomElement> divs = paginaConferencia.getElementsByTagName("div");
            
            for (DomElement element : divs) {
                if (element.getAttribute("id").equals("credential.errors")) {
                    retorno = null;
                }
            }
            
            return retorno;
        } catch (IOException | FailingHttpStatusCodeException | ElementNotFoundException ex) {
            // Only these three exception types are wrapped in a plain Exception. Any other
            // exception propagates as thrown.
            throw new Exception(ex);
        } finally {
            //Login recusado: fecha o navegador, que não será devolvido
            if (retorno == null) {
                // This also runs when an exception leaves the try before retorno is set, so the
                // browser is closed in that case as well.
                webClient.close();
            }
        }
    }

    private void gerarArquivo(String erro, String arquivoSaida) throws UnsupportedEncodingException, FileNotFoundException, IOException {
        
        // Overwrites arquivoSaida with a single line, encoded as ISO-8859-1, that starts with code
        // 003 and has no line terminator.
        try (OutputStreamWriter bw = new OutputStreamWriter(new FileOutputStream(arquivoSaida), "ISO-8859-1")) {
            bw.write("003;Erro ao processar arquivo; " + erro);
        }
    }
}
