package svp.integracao;

import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.CookieManager;
import com.gargoylesoftware.htmlunit.DefaultCredentialsProvider;
import com.gargoylesoftware.htmlunit.ElementNotFoundException;
import com.gargoylesoftware.htmlunit.FailingHttpStatusCodeException;
import com.gargoylesoftware.htmlunit.HttpMethod;
import com.gargoylesoftware.htmlunit.Page;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.WebRequest;
import com.gargoylesoftware.htmlunit.util.NameValuePair;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import svp.config.ConfigurationFactory;

/**
 * Classe Login.java
 *
 * Efetua o login do usuário no SVP através de usuário e senha.
 *
 */
public class Login {

    /**
     * Método Login - Efetua o login através do usuário e senha. Recebe como
     * parâmetros o usuário e senha do integrador e retorna o objeto WebClient
     * logado ou null.
     *
     * @param usuario usuário do integrador
     * @param senha senha do integrador
     * @return WebClient logado ou null
     * @throws java.io.IOException
     * @throws java.lang.InterruptedException
     */
    public WebClient login(String usuario, String senha) throws IOException, InterruptedException, Exception {
        //Properties do db.properties
        Properties props = ConfigurationFactory.loadConfiguration();

        WebClient retorno = null;
        WebClient webClient = null;
        Logger.getLogger("com.gargoylesoftware.htmlunit").setLevel(Level.OFF);

        // db.userproxy must be present or this throws NullPointerException. A one-character value
        // counts as no proxy.
        if (props.getProperty("db.userproxy").length() > 1) {
            // With a proxy, db.ip and db.porta are required, and db.porta must parse as an int.
            webClient = new WebClient(BrowserVersion.FIREFOX_45, props.getProperty("db.ip"), Integer.parseInt(props.getProperty("db.porta")));
            DefaultCredentialsProvider credentialsProvider = (DefaultCredentialsProvider) webClient.getCredentialsProvider();
            //Login e senha do proxy
            credentialsProvider.addCredentials(props.getProperty("db.userproxy"), props.getProperty("db.passwordproxy"));
        } else {
            webClient = new WebClient(BrowserVersion.FIREFOX_45);
        }

        // Non-2xx answers do not throw here; the status check after the POST handles them and
        // leaves retorno null.
        webClient.getOptions().setThrowExceptionOnFailingStatusCode(false);
        webClient.getOptions().setJavaScriptEnabled(true);
        webClient.getOptions().setThrowExceptionOnScriptError(false);
        // In HtmlUnit a timeout of 0 means no timeout, so a silent server blocks this call
        // indefinitely.
        webClient.getOptions().setTimeout(0);

        //Habilita os cookies para manter a sessão na navegação
        CookieManager cookie = webClient.getCookieManager();
        cookie.setCookiesEnabled(true);
        webClient.setCookieManager(cookie);

        try {
            //Logar usuário.
            String url = System.getProperty("svp.url", "https://svp.correios.com.br") + "/api/autentica.php";
            WebRequest request = new WebRequest(new URL(url), HttpMethod.POST);
            // Gives the request a mutable empty list so the two add calls below have something to
            // append to.
            request.setRequestParameters(new ArrayList<>());
            request.getRequestParameters().add(new NameValuePair("usuario", usuario));
            request.getRequestParameters().add(new NameValuePair("senha", senha));
            Page infoPage = webClient.getPage(request);

            //Código de sucesso
            final int HTTP_RESPONSE_OK = 200;

            //Verifica se o login e senha estão corretos (Retorno tem que ser 200).
            if (infoPage.getWebResponse().getStatusCode() == HTTP_RESPONSE_OK) {
                //Contedo da página
                String conteudo = infoPage.getWebResponse().getContentAsString();

                //Classe para montar o JSON
                JSONParser parser = new JSONParser();

                //Faz o parse do JSON a partir de um objeto
                Object obj = parser.parse(conteudo);

                // The body must be a JSON object. Any other JSON value throws ClassCastException,
                // and malformed JSON throws ParseException; neither is wrapped by the catch below.
                JSONObject resposta = (JSONObject) obj;

                // When "erro" is present it decides alone: only boolean false accepts the login,
                // and anything else returns null. A non-200 status, or neither key, also returns
                // null.
                if (resposta.get("erro") != null) {
                    //Verifica se a resposta do servidor é falsa ou verdadeira.
                    if (resposta.get("erro").equals(false)) {
                        retorno = webClient;
                    }
                } else if (resposta.get("sucesso") != null && resposta.get("sucesso").equals(false)) {
                    retorno = null;
                    // A refusal reported through "sucesso" false is thrown with the server's JSON
                    // as message. The finally block still closes the client.
                    throw new RuntimeException(resposta.toJSONString());
                }
            }

            return retorno;
        } catch (IOException | FailingHttpStatusCodeException | ElementNotFoundException ex) {
            // Only these three types are wrapped; other exceptions propagate unchanged.
            throw new Exception(ex);
        } finally {
            //Login recusado: fecha o navegador, que não será devolvido
            if (retorno == null) {
                // This runs on return and on throw. A client handed to the caller is not closed
                // here, so the caller must close it.
                webClient.close();
            }
        }
    }
}
