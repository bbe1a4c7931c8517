/*
 * Runs a timed integration between a local folder of semicolon-separated files and the SVP web
 * API, and logs progress in three text areas. Every 5 seconds a timer pass calls integra for files
 * ending in ".in" and then integraSvp for files ending in ".SVP". Each of these splits its files
 * among up to three ThreadIntegra workers and joins them. A worker parses a file into a Plp,
 * checks its security code, calls conferir, validar and deletar against the API, writes a ".out"
 * result and deletes the input. After the workers join, each distinct PLP number they gathered in
 * todasPlps is closed with one request; the WebClient, props and todasPlps fields are shared by
 * all workers.
 */
package svp.telas;

import com.gargoylesoftware.htmlunit.HttpMethod;
import com.gargoylesoftware.htmlunit.Page;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.WebRequest;
import com.gargoylesoftware.htmlunit.util.NameValuePair;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import svp.config.ConfigurationFactory;
import svp.config.Seguranca;
import svp.integracao.Login;
import svp.model.Deletar;
import svp.model.Objeto;
import svp.model.Plp;

/**
 * Window that runs the integration while telaPrincipal waits; closeForm stops the timer and shows
 * telaPrincipal again.
 */
public class TelaIntegracao extends javax.swing.JFrame {

    private JFrame telaPrincipal;
    /**
     * Session used for every API call; conferirLogin may replace it after a new login, and each
     * worker reads the field again once its own probe ends.
     */
    private WebClient webClient;
    /**
     * Last configuration loaded; buscaArquivos and conferirLogin reload it, and workers read
     * "db.dir" from it to place their output files.
     */
    private Properties props = null;
    private File f = null;
    /**
     * Created by controle and cancelled together with tarefa in closeForm.
     */
    private Timer timer = null;
    private TimerTask tarefa = null;
    private TimerTask tarefa1 = null;
    private Login login = new Login();
    /**
     * Counts the passes that reach integra; every 60th pass, nominally once each 300 seconds at
     * the 5-second rate, probes the login first.
     */
    private int contador = 0;
    /**
     * Distinct PLP numbers gathered by the workers of one pass through addPlp; it is replaced by a
     * new list at the start of each pass.
     */
    private ArrayList<String> todasPlps = new ArrayList<String>();
    /**
     * Endereço do servidor SVP; a propriedade de sistema "svp.url" o substitui.
     */
    private String svpUrl = System.getProperty("svp.url", "https://svp.correios.com.br");

    /**
     * Builds the form, keeps the session and the main window, shows itself and starts the timer at
     * once.
     */
    public TelaIntegracao(JFrame telaPrincipal, WebClient webClient) {
        initComponents();
        this.webClient = webClient;
        this.telaPrincipal = telaPrincipal;

        // Replaces the DISPOSE_ON_CLOSE set in initComponents, so the window closes only when
        // closeForm's confirm dialog is answered yes.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                closeForm();
            }
        });
        setVisible(true);
        controle();
    }

    private void closeForm() {
        //Close the form
        int resposta = JOptionPane.showConfirmDialog(null, "Deseja finalizar a Integração SVP?", "Finalizar", JOptionPane.YES_NO_OPTION);
        if (resposta == JOptionPane.YES_OPTION) {
            // On a scheduled repeating task the first cancel returns true, so the loop normally
            // ends at once. Cancelling stops later runs but does not interrupt one already in
            // progress; the timer's thread ends after it.
            while (!tarefa.cancel()) {
            }
            // With the task cancelled, this ends the timer thread; the main window is shown again
            // before this one is disposed.
            timer.cancel();
            this.setVisible(false);
            this.telaPrincipal.setVisible(true);
            this.dispose();
        }
    }

    /**
     * Runs on the Swing thread from the "Finalizar" button and logs to area 0; failures go to the
     * logger, not to the window.
     */
    private void bfinaliza() {
        try {
            fechar(webClient, 0);
        } catch (Exception ex) {
            Logger.getLogger(TelaIntegracao.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Schedules the integration passes: the first starts 5000 ms after this call, the next ones
     * every 5000 ms.
     */
    public void controle() {
        long time = 5000;
        timer = new Timer();
        tarefa = new TimerTask() {
            @Override
            public void run() {
                // Each pass runs on a thread of its own, and the timer thread waits on join; a
                // Timer runs its tasks on one thread, so passes never overlap, and a pass longer
                // than 5 s makes the late runs follow one another with no pause.
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        // The ".in" files are done before the ".SVP" files, each group with its
                        // own workers and closing step.
                        integra();
                        integraSvp();
                    }
                });
                try {
                    t.start();
                    t.join();
                } catch (InterruptedException ex) {
                    Logger.getLogger(TelaIntegracao.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        };
        timer.scheduleAtFixedRate(tarefa, time, time);
    }

    /**
     * Appends one line to the log area chosen by the worker index. Index 0 and the single-worker
     * case share textPane. Workers call it from their own threads, so the area is changed on the
     * Swing thread.
     */
    private void escreverString(String texto, int thread) {
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                if (thread == 0) {
                    textPane.append(texto);
                    textPane.append("\n");
                } else if (thread == 1) {
                    textPane1.append(texto);
                    textPane1.append("\n");
                } else {
                    textPane2.append(texto);
                    textPane2.append("\n");
                }
            }
        });
    }

    /**
     * Scrolls the chosen log area to its end so the newest output stays visible, on the Swing
     * thread.
     */
    private void posiciona(int thread) {
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                if (thread == 0) {
                    textPane.setCaretPosition(textPane.getDocument().getLength());
                } else if (thread == 1) {
                    textPane1.setCaretPosition(textPane1.getDocument().getLength());
                } else {
                    textPane2.setCaretPosition(textPane2.getDocument().getLength());
                }
            }
        });
    }

    /**
     * Handles the ".in" files of the configured folder, then closes the PLP numbers they named;
     * every error ends up as one "erro:" line in area 0.
     */
    public void integra() {
        try {

            contador++;
            // With contador at 60, 120, 180 and so on the probe runs; a login it makes changes the
            // webClient that the workers below start from.
            if (contador % 60 == 0) {
                conferirLogin(webClient, 0);
            }

            File[] files = buscaArquivos(".in");
            // Reset before the workers start, so the closing step below only sees numbers read in
            // this pass.
            todasPlps = new ArrayList<String>();

            // More than three files: three workers, each taking every third file from its own
            // index; with 7 files, worker 0 takes 0, 3, 6, worker 1 takes 1, 4 and worker 2 takes
            // 2, 5.
            if (files.length > 3) {
                ThreadIntegra[] tIntegra = new ThreadIntegra[3];
                for (int i = 0; i < 3; i++) {
                    tIntegra[i] = new ThreadIntegra(webClient, files, i);
                }
                for (int i = 0; i < 3; i++) {
                    tIntegra[i].start();
                    escreverString("Integrando", i);
                }
                for (int i = 0; i < 3; i++) {
                    tIntegra[i].join();
                }
            } else {
                // Any index above 3 puts the worker in single mode: area 0, step 1 and the shared
                // session with no copy.
                ThreadIntegra integra = new ThreadIntegra(webClient, files, 4);
                integra.start();
                integra.join();
            }
            // Called only after every join, so todasPlps holds the numbers from all workers; its
            // log goes to area 0.
            fecharPlp(todasPlps, webClient, 0);
        } catch (Exception ex) {
            // Files a worker did not finish are not deleted, so buscaArquivos lists them again on
            // the next pass.
            escreverString("erro: " + ex, 0);
        }
    }

    /**
     * Sends one GET to finaliza_conferencia.php per PLP number, logging the URL and the response
     * in area t.
     */
    public void fecharPlp(ArrayList<String> plp, WebClient web, int t) throws MalformedURLException, IOException, ParseException {
        for (String plps : plp) {
            String url = svpUrl + "/api/finaliza_conferencia.php?plp="+plps;
            WebRequest request = null;
            JSONObject resposta = null;
            Page infoPage = null;
            String conteudo = null;
            Object obj = null;
            JSONParser parser = null;
            int HTTP_RESPONSE_OK = 200;
            request = new WebRequest(new URL(url), HttpMethod.GET);
            infoPage = web.getPage(request);

            escreverString(url, t);

            // On any other status only the URL is logged for this number, and the loop goes on.
            if (infoPage.getWebResponse().getStatusCode() == HTTP_RESPONSE_OK) {
                conteudo = infoPage.getWebResponse().getContentAsString();
                escreverString(conteudo, t);
                posiciona(t);
                //Converte json para formato Object
                parser = new JSONParser();
                // A body that is not JSON throws ParseException, which ends the loop for the
                // remaining numbers and reaches the caller's catch.
                obj = parser.parse(conteudo);
                resposta = (JSONObject) obj;
            }
        }
    }

    /**
     * Same steps as integra for files ending in ".SVP", with no login probe and no change to
     * contador.
     */
    public void integraSvp() {
        try {
            File[] files = buscaArquivos(".SVP");
            todasPlps = new ArrayList<String>();

            if (files.length > 3) {
                ThreadIntegra[] tIntegra = new ThreadIntegra[3];
                for (int i = 0; i < 3; i++) {
                    tIntegra[i] = new ThreadIntegra(webClient, files, i);
                }
                for (int i = 0; i < 3; i++) {
                    tIntegra[i].start();
                    escreverString("Integrando", i);
                }
                for (int i = 0; i < 3; i++) {
                    tIntegra[i].join();
                }
            } else {
                ThreadIntegra integra = new ThreadIntegra(webClient, files, 4);
                integra.start();
                integra.join();
            }
            fecharPlp(todasPlps, webClient, 0);

        } catch (Exception ex) {
            escreverString("erro: " + ex, 0);
        }

    }

    /**
     * Lists the files of the "db.dir" folder whose names end in ext; the match is case-sensitive,
     * so ".in" does not match ".IN".
     */
    private File[] buscaArquivos(String ext) throws IOException {

        FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getName().endsWith(ext);
            }
        };

        // Reloads the configuration on each call and stores it in the shared props field that
        // workers read.
        props = ConfigurationFactory.loadConfiguration();
        File dir = new File(props.getProperty("db.dir"));

        // listFiles returns null when the path is not a readable directory; the caller's length
        // check then throws and its catch logs it.
        File[] files = dir.listFiles(filter);
        return files;

    }

    /**
     * The result of delete is ignored; a file that stays in place is listed again on the next
     * pass.
     */
    private void excluirArquivo(File file) {
        file.delete();
    }

    /**
     * Overwrites arquivoSaida with one "003" error line in ISO-8859-1, in the same folder and name
     * as a normal result.
     */
    private void gerarArquivo(String erro, String arquivoSaida) throws UnsupportedEncodingException, FileNotFoundException, IOException {
        try (OutputStreamWriter bw = new OutputStreamWriter(new FileOutputStream(arquivoSaida), "ISO-8859-1")) {
            bw.write("003;Erro ao processar arquivo; " + erro);
        }
    }

    /**
     * Reads a file line by line: type "1" starts a new Plp, type "2" adds an object, type "3" adds
     * a deletion, and any other type sets the Plp error. Without a type "1" line, lines go into
     * the Plp passed in.
     */
    private Plp abrirArquivo(String arquivo, Plp plp) throws UnsupportedEncodingException, FileNotFoundException, IOException {

        String line = "";
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(arquivo), "ISO-8859-1"));

        try {
            // i counts conference entries added to the Plp; conti counts every line read, from 0.
            int i = 0;
            int conti = 0;
            while ((line = br.readLine()) != null) {

                // String.split drops trailing empty fields, so an object line whose last fields
                // are empty has fewer than 10 entries and takes the else branch below.
                String[] row = line.split(";");

                if (row[0].equals("1")) {
                    plp = new Plp(row[1], row[2], row[3], row[4]);
                } else if (row[0].equals("2")) {
                    // Exactly 10 fields means row[9] is the object's PLP number.
                    if (row.length == 10) {
                        Objeto objeto = new Objeto(row[1], row[2], row[3], row[4],
                                row[5], row[6], row[7], row[8], row[9]);

                        // The toggle is read from this worker thread; only objects with all three
                        // sizes "0" change, to 2x11x16, and package type "001" then becomes "002".
                        if (converter.isSelected() == true) {
                            if ((objeto.getAltura().equals("0")) && (objeto.getLargura().equals("0")) && (objeto.getComprimento().equals("0"))) {
                                objeto.setAltura("2");
                                objeto.setLargura("11");
                                objeto.setComprimento("16");
                                if (objeto.getTEmbalagem().equals("001")) {
                                    objeto.setTEmbalagem("002");
                                }
                            }
                        }

                        plp.setObjetos(objeto);

                        // registra cada plp apenas uma vez para conferência
                        if (plp.getConferencia().size() == 0) {
                            plp.setConferencia(row[1], i);
                            plp.setPlps(row[9], i);
                            addPlp(row[9]);
                            i++;
                        } else {
                            String test = null;
                            // Scans the numbers already registered in this Plp; a match leaves the
                            // entry out, so each PLP number gets one entry whose label is the
                            // first object seen with it.
                            for (int j = 0; j < plp.getConferencia().size(); j++) {
                                if (row[9].equals(plp.getPlpsIndex(j))) {
                                    test = "sair";
                                }
                            }
                            if (test == null) {
                                plp.setConferencia(row[1], i);
                                plp.setPlps(row[9], i);
                                addPlp(row[9]);

                                i++;
                            }
                        }
                    } else {
                        // Lines without exactly 10 fields get a made-up PLP number from the line
                        // index: on line index 4 it is "9999999994". Each such object gets its own
                        // conference entry, and addPlp is not called.
                        String plpn = "999999999" + conti;
                        Objeto objeto = new Objeto(row[1], row[2], row[3], row[4],
                                row[5], row[6], row[7], row[8], plpn);

                        plp.setObjetos(objeto);
                        plp.setConferencia(row[1], i);
                        plp.setPlps(plpn, i);
                        i++;
                    }
                } else if (row[0].equals("3")) {
                    // A type "3" line names one object to delete; deletar sends it later if any
                    // were read.
                    plp.setDeletarObjeto(new Deletar(row[1]));
                } else {
                    plp.setErro("Erro ao ler o arquivo");
                }
                conti++;
            }
        } catch (IOException ex) {
            // Only read errors are caught; a line with too few fields or an object line with no
            // Plp yet throws out to the worker.
            plp.setErro("Erro ao ler o arquivo");
        } finally {
            br.close();
        }
        return plp;
    }

    /**
     * Adds a PLP number to todasPlps unless it is already there. Synchronized, because it may be
     * called from three workers at the same time.
     */
    private synchronized void addPlp(String plp) {
        boolean test = true;
        if (todasPlps.size() == 0) {
            todasPlps.add(plp);
        } else {
            for (String plps : todasPlps) {
                if (plp.equals(plps)) {
                    test = false;
                }
            }
            if (test == true) {
                todasPlps.add(plp);
            }
        }

    }

    /**
     * Sends one GET to plp.php per conference entry, using its label. On "sucesso": false it
     * stores the response at index i and marks each object of that PLP number with i, which
     * validar then reads.
     */
    private void conferir(Plp plp, WebClient web, int t) {
        String url = null;
        JSONObject resposta = null;
        for (int i = 0; i < plp.getConferencia().size(); i++) {
            String objeto = plp.getConferenciaIndex(i);
            String nplp = plp.getPlpsIndex(i);
            url = svpUrl + "/api/plp.php/" + objeto;

            escreverString(url, t);

            try {
                //Executa uma requisição sem parâmetros
                //Informa qual tipo de requisição: get, post, delete, put
                WebRequest request = new WebRequest(new URL(url), HttpMethod.GET);
                Page infoPage = web.getPage(request);
                int HTTP_RESPONSE_OK = 200;
                if (infoPage.getWebResponse().getStatusCode() == HTTP_RESPONSE_OK) {
                    String conteudo = infoPage.getWebResponse().getContentAsString();

                    escreverString(conteudo, t);
                    posiciona(t);
                    //Converte json para formato Object
                    JSONParser parser = new JSONParser();
                    Object obj = parser.parse(conteudo);
                    resposta = (JSONObject) obj;
                    //verifica se tem status na resposta do json -> ja enviado?
                    if (resposta.get("sucesso") != null) {
                        // json-simple parses JSON booleans as Boolean, so equals(false) matches
                        // only a literal false.
                        if (resposta.get("sucesso").equals(false)) {
                            plp.setErroPlp(resposta.toJSONString(), i);
                            //marca os objetos desta plp com o indice do erro
                            for (Objeto objeto1 : plp.getObjetos()) {
                                if (nplp.equals(objeto1.getPlp()) == true) {
                                    objeto1.setStatusPlp(i);
                                }
                            }
                        }
                    }
                }
            } catch (IOException | ParseException ex) {
                // An error on one entry is logged and the loop goes on with the next entry.
                escreverString("erro: " + ex, t);
            }
        }
    }

    /**
     * Sends one DELETE to objeto.php per deletion read from the file and records "true" or "false"
     * as its status; finalizar writes that status.
     */
    private void deletar(Plp plp, WebClient web, int t) {
        String url = null;
        JSONObject resposta = null;
        for (int i = 0; i < plp.getDeletar().size(); i++) {
            String objeto = plp.getDeletarIndex(i).getObjeto();
            url = svpUrl + "/api/objeto.php/" + objeto;

            escreverString("Deletar Conferência: " + url, t);
            try {
                //Executa uma requisição sem parâmetros
                //Informa qual tipo de requisição: get, post, delete, put
                WebRequest request = new WebRequest(new URL(url), HttpMethod.DELETE);
                Page infoPage = web.getPage(request);
                int HTTP_RESPONSE_OK = 200;
                if (infoPage.getWebResponse().getStatusCode() == HTTP_RESPONSE_OK) {
                    String conteudo = infoPage.getWebResponse().getContentAsString();
                    // The body may carry text before the JSON, so only the last line starting with
                    // "{" is parsed.
                    String semAlerta = limparString(conteudo);

                    //Converte json para formato Object
                    JSONParser parser = new JSONParser();
                    Object obj = parser.parse(semAlerta);
                    resposta = (JSONObject) obj;
                    if (resposta.get("sucesso") != null) {
                        if (resposta.get("sucesso").equals(false)) {
                            // Status stays unset when "sucesso" is neither true nor false or is
                            // missing.
                            plp.setDeletarStatus(i, "false");
                            escreverString("{\"sucesso\": false}", t);
                        }
                        if (resposta.get("sucesso").equals(true)) {
                            plp.setDeletarStatus(i, "true");
                            escreverString("{\"sucesso\": true}", t);
                        }
                        posiciona(t);
                    }

                }
            } catch (IOException | ParseException ex) {
                escreverString("erro: " + ex, t);
            }
        }
    }

    /**
     * Probes the session with one GET to plp.php; only a false "sucesso" whose message mentions
     * "autenticado" or "Usuário" makes a new login with the configured user and password.
     */
    private void conferirLogin(WebClient web, int t) throws Exception {
        String url = null;
        JSONObject resposta = null;
        props = ConfigurationFactory.loadConfiguration();
        url = svpUrl + "/api/plp.php/";

        try {
            //Executa uma requisição sem parâmetros
            //Informa qual tipo de requisição: get, post, delete, put
            WebRequest request = new WebRequest(new URL(url), HttpMethod.GET);
            Page infoPage = web.getPage(request);
            int HTTP_RESPONSE_OK = 200;
            if (infoPage.getWebResponse().getStatusCode() == HTTP_RESPONSE_OK) {
                String conteudo = infoPage.getWebResponse().getContentAsString();

                //Converte json para formato Object
                JSONParser parser = new JSONParser();
                Object obj = parser.parse(conteudo);
                resposta = (JSONObject) obj;
                //verifica se tem status na resposta do json
                if (resposta.get("sucesso") != null) {
                    if (resposta.get("sucesso").equals(false)) {
                        String mensagem = resposta.get("mensagem").toString();
                        if (mensagem.contains("autenticado") || mensagem.contains("Usuário")) {
                            // The field is replaced; a worker takes it after its own probe.
                            webClient = login.login(props.getProperty("db.username"), props.getProperty("db.password"));
                        }
                    }
                }

            }
        } catch (IOException | ParseException ex) {
            // Read and parse errors are logged in area t; other exceptions go to the caller.
            escreverString("erro: " + ex, t);
        }

    }

    /**
     * Opens a WebClient on the same SVP session as web: the same browser, proxy, credentials,
     * options and cookies, with a window of its own.
     */
    private WebClient copiarSessao(WebClient web) {
        // The cookie manager object is shared, not copied, so cookies set by either client are
        // seen by both.
        WebClient copia = new WebClient(web.getBrowserVersion());
        copia.getOptions().setProxyConfig(web.getOptions().getProxyConfig());
        copia.setCredentialsProvider(web.getCredentialsProvider());
        copia.getOptions().setThrowExceptionOnFailingStatusCode(web.getOptions().isThrowExceptionOnFailingStatusCode());
        copia.getOptions().setJavaScriptEnabled(web.getOptions().isJavaScriptEnabled());
        copia.getOptions().setThrowExceptionOnScriptError(web.getOptions().isThrowExceptionOnScriptError());
        copia.getOptions().setTimeout(web.getOptions().getTimeout());
        copia.setCookieManager(web.getCookieManager());
        return copia;
    }

    /**
     * Fills each object's validation, change and error fields. Objects whose PLP failed in
     * conferir are marked false at once; the others are read and, when found, updated on the
     * server.
     */
    private void validar(Plp plp, WebClient web, int t) {
        String url = null;
        WebRequest request = null;
        JSONObject resposta = null;
        Page infoPage = null;
        String conteudo = null;
        Object obj = null;
        JSONParser parser = null;

        int HTTP_RESPONSE_OK = 200;

        for (Objeto objeto : plp.getObjetos()) {
            // conferir stores an error index here; a status below 999999 is treated as that index,
            // giving the error text to copy.
            if (objeto.getStatusPlp() < 999999) {
                objeto.setValidar("false;false");
                objeto.setAlterar("false");
                objeto.setErro(plp.getErroPlpIndex(objeto.getStatusPlp()));
            } else {
                // Each object is read by its label from objeto.php; the same URL then takes the
                // change.
                url = svpUrl + "/api/objeto.php/" + objeto.getEtiqueta();
                escreverString("Validar: " + url, t);
                try {
                    request = new WebRequest(new URL(url), HttpMethod.GET);
                    infoPage = web.getPage(request);

                    if (infoPage.getWebResponse().getStatusCode() == HTTP_RESPONSE_OK) {
                        conteudo = infoPage.getWebResponse().getContentAsString();
                        escreverString(conteudo, t);
                        posiciona(t);
                        //Converte json para formato Object
                        parser = new JSONParser();
                        obj = parser.parse(conteudo);
                        resposta = (JSONObject) obj;
                        if (resposta.get("sucesso") != null) {
                            if (resposta.get("sucesso").equals(true)) {
                                // When "conferido" is missing, no validation or change is set by
                                // this step.
                                if (resposta.get("conferido") != null) {
                                    if (resposta.get("conferido").equals(true)) {
                                        // The first part says the object was found, the second
                                        // says whether it was already checked.
                                        objeto.setValidar("true;true");
                                    } else {
                                        objeto.setValidar("true;false");
                                    }

                                    escreverString("Alterar: " + url, t);

                                    try {
                                        //encontra objeto, e edita
                                        request = new WebRequest(new URL(url), HttpMethod.POST);

                                        //com parametros
                                        request.setRequestParameters(new ArrayList());
                                        request.getRequestParameters().add(new NameValuePair("peso", objeto.getPeso()));
                                        request.getRequestParameters().add(new NameValuePair("tipo_embalagem", objeto.getTEmbalagem()));
                                        request.getRequestParameters().add(new NameValuePair("altura", objeto.getAltura()));
                                        request.getRequestParameters().add(new NameValuePair("largura", objeto.getLargura()));
                                        request.getRequestParameters().add(new NameValuePair("comprimento", objeto.getComprimento()));
                                        request.getRequestParameters().add(new NameValuePair("diametro", objeto.getDiametro()));
                                        request.getRequestParameters().add(new NameValuePair("cep_destinatario", objeto.getCep()));
                                        infoPage = web.getPage(request);

                                        if (infoPage.getWebResponse().getStatusCode() == HTTP_RESPONSE_OK) {

                                            conteudo = infoPage.getWebResponse().getContentAsString();
                                            escreverString(conteudo, t);
                                            posiciona(t);
                                            //Converte json para formato Object
                                            parser = new JSONParser();
                                            obj = parser.parse(conteudo);
                                            resposta = (JSONObject) obj;
                                            if (resposta.get("sucesso") != null) {
                                                if (resposta.get("sucesso").equals(true)) {
                                                    objeto.setAlterar("true");
                                                } else {
                                                    objeto.setAlterar("false");
                                                    objeto.setErro(resposta.toJSONString());
                                                }
                                            }
                                        }
                                    } catch (IOException | ParseException ex) {
                                        // Errors here are recorded on the Plp, not on the object,
                                        // and the loop goes on with the next object.
                                        plp.setErro("Erro ao validar objeto " + objeto.getEtiqueta());
                                    }

                                }
                            } else {
                                // An object the server does not report as found is marked false
                                // and keeps the response as its error.
                                objeto.setValidar("false;false");
                                objeto.setAlterar("false");
                                objeto.setErro(resposta.toJSONString());
                            }
                        }
                    }
                } catch (IOException | ParseException ex) {
                    plp.setErro("Erro ao validar objeto " + objeto.getEtiqueta());
                }
            }
        }
    }

    /**
     * Sends a single GET to finaliza_conferencia.php with no PLP number and logs the URL and
     * response in area t.
     */
    private void fechar(WebClient web, int t) throws MalformedURLException, IOException, ParseException {
        String url = svpUrl + "/api/finaliza_conferencia.php";
        WebRequest request = null;
        JSONObject resposta = null;
        Page infoPage = null;
        String conteudo = null;
        Object obj = null;
        JSONParser parser = null;

        int HTTP_RESPONSE_OK = 200;

        //Executa uma requisição sem parâmetros
        request = new WebRequest(new URL(url), HttpMethod.GET);
        infoPage = web.getPage(request);

        escreverString(url, t);

        if (infoPage.getWebResponse().getStatusCode() == HTTP_RESPONSE_OK) {
            conteudo = infoPage.getWebResponse().getContentAsString();
            escreverString(conteudo, t);
            posiciona(t);
            //Converte json para formato Object
            parser = new JSONParser();
            obj = parser.parse(conteudo);
            resposta = (JSONObject) obj;
        }
    }

    /**
     * Same closing request as the list version, for the PLP numbers of a single parsed Plp.
     */
    private void fecharPlp(Plp plp, WebClient web, int t) throws MalformedURLException, IOException, ParseException {
        for (String plps : plp.getPlps()) {
            String url = svpUrl + "/api/finaliza_conferencia.php?plp="+plps;
            WebRequest request = null;
            JSONObject resposta = null;
            Page infoPage = null;
            String conteudo = null;
            Object obj = null;
            JSONParser parser = null;
            int HTTP_RESPONSE_OK = 200;
            request = new WebRequest(new URL(url), HttpMethod.GET);
            infoPage = web.getPage(request);

            escreverString(url, t);

            if (infoPage.getWebResponse().getStatusCode() == HTTP_RESPONSE_OK) {
                conteudo = infoPage.getWebResponse().getContentAsString();
                escreverString(conteudo, t);
                posiciona(t);
                //Converte json para formato Object
                parser = new JSONParser();
                obj = parser.parse(conteudo);
                resposta = (JSONObject) obj;
            }
        }
    }

    /**
     * Writes the result straight to arquivoSaida: a "001" line with the PLP number, one line per
     * object and one "003" line per deletion, with CRLF line ends.
     */
    private void finalizar(Plp plp, String arquivoSaida) throws UnsupportedEncodingException, FileNotFoundException, IOException {
        OutputStreamWriter bw = new OutputStreamWriter(new FileOutputStream(arquivoSaida), "ISO-8859-1");
        bw.write("001;Plp conferida com sucesso; ");
        bw.write(plp.getNumero() + "\r\n");
        for (Objeto objeto : plp.getObjetos()) {
            // Objects whose error holds "ORA-29" or "Warning", or whose validation holds "null",
            // are written as "null;null" with change "null".
            if (objeto.getErro().contains("ORA-29") || objeto.getErro().contains("Warning") || objeto.getValidar().contains("null")) {
                objeto.setValidar("null;null");
                objeto.setAlterar("null");
            }
            Date d = new Date();
            // With weight "300" and sizes 2, 11 and 16 this gives "300g2x11x16cm".
            String pDimensoes = objeto.getPeso() + "g" + objeto.getAltura() + "x" + objeto.getLargura() + "x" + objeto.getComprimento() + "cm";
            bw.write(objeto.getEtiqueta() + ";"
                    + objeto.getValidar() + ";"
                    + objeto.getAlterar() + ";"
                    + objeto.getErro() + ";"
                    + d + ";"
                    + pDimensoes);
            bw.write("\r\n");
        }
        for (Deletar deletar : plp.getDeletar()) {
            bw.write("003;" + deletar.getObjeto() + ";" + deletar.getStatus());
            bw.write("\r\n");
        }

        bw.close();
    }

    /**
     * Same content as the two-argument version, written first to arquivoTemp and then renamed to
     * arquivoSaida.
     */
    private void finalizar(Plp plp, String arquivoTemp, String arquivoSaida) throws UnsupportedEncodingException, FileNotFoundException, IOException {
        OutputStreamWriter bw = new OutputStreamWriter(new FileOutputStream(arquivoTemp), "ISO-8859-1");
        bw.write("001;Plp conferida com sucesso; ");
        bw.write(plp.getNumero() + "\r\n");
        for (Objeto objeto : plp.getObjetos()) {
            if (objeto.getErro().contains("ORA-29") || objeto.getErro().contains("Warning") || objeto.getValidar().contains("null")) {
                objeto.setValidar("null;null");
                objeto.setAlterar("null");
            }
            Date d = new Date();
            String pDimensoes = objeto.getPeso() + "g" + objeto.getAltura() + "x" + objeto.getLargura() + "x" + objeto.getComprimento() + "cm";
            bw.write(objeto.getEtiqueta() + ";"
                    + objeto.getValidar() + ";"
                    + objeto.getAlterar() + ";"
                    + objeto.getErro() + ";"
                    + d + ";"
                    + pDimensoes);
            bw.write("\r\n");
        }
        for (Deletar deletar : plp.getDeletar()) {
            bw.write("003;" + deletar.getObjeto() + ";" + deletar.getStatus());
            bw.write("\r\n");
        }

        bw.close();

        // The rename comes after close, so the ".out" name appears only once the file is complete;
        // its boolean result is not checked.
        new File(arquivoTemp).renameTo(new File(arquivoSaida));
    }

    // devolve a última linha da resposta que começa com "{"
    private String limparString(String resposta) {
        String retorno = null;
        try {
            // The bytes come from the default charset and are read back with the same default.
            BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(resposta.getBytes())));

            String line;
            while ((line = br.readLine()) != null) {
                // Empty lines give "" and are skipped; for "Warning: x" then "{\"sucesso\":true}",
                // the second line is kept.
                String check = line.isEmpty() ? "" : line.substring(0, 1);
                if (check.equals("{")) {
                    retorno = line;
                }
            }

            br.close();

        } catch (FileNotFoundException ex) {
            JOptionPane.showMessageDialog(null, "Arquivo não localizado");
        } catch (UnsupportedEncodingException ex) {
            JOptionPane.showMessageDialog(null, "Erro ao codificar arquivo");
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(null, "Erro ao abrir arquivo");
        }
        // Null when no line starts with "{".
        return retorno;

    }

    /**
     * Worker that handles a share of one pass's files; its index picks both its log area and its
     * first file.
     */
    private class ThreadIntegra extends Thread {

        private File[] files;
        private int thread;
        private WebClient web;
        private boolean unico = false;

        private ThreadIntegra(WebClient web, File[] files, int thread) {
            this.files = files;
            this.web = web;
            // Any index above 3 means single mode, with area 0 and the shared session.
            if (thread > 3) {
                this.thread = 0;
                this.unico = true;
            } else {
                this.thread = thread;
            }

        }

        @Override
        public void run() {
            WebClient propria = null;
            try {
                // Probes the session before each worker starts and goes on with the WebClient of
                // a new login, if one was made. Errors thrown here end this worker's whole batch.
                conferirLogin(web, thread);
                web = webClient;
                // A WebClient returns the page its window holds when a request ends, so each of
                // the three workers running at once uses a WebClient of its own on the session.
                if (unico == false) {
                    propria = copiarSessao(web);
                    web = propria;
                }

                Plp plp = null;
                Seguranca cripto = null;
                int passo;
                // Three workers step by 3 from their own index; a single worker steps by 1 from 0
                // and handles every file.
                if (unico == true) {
                    passo = 1;
                } else {
                    passo = 3;
                }
                for (int f = thread; f < files.length; f = f + passo) {
                    File a = files[f];
                    escreverString("\nIntegrando o arquivo =" + a.getName(), thread);
                    // The previous file's Plp is passed in, and a header line in the new file
                    // replaces it.
                    plp = abrirArquivo(a.getAbsolutePath(), plp);

                    String pastaSaida = props.getProperty("db.dir");
                    // Output names come from the PLP number in the header, not from the input file
                    // name. Two files with the same number write to the same ".out" file.
                    String arquivoSaida = pastaSaida + File.separator + plp.getNumero() + ".out";
                    String arquivoTemp = pastaSaida + File.separator + plp.getNumero() + ".temp";

                    //Verifica segurança
                    cripto = new Seguranca(plp.getNumero(), plp.getUsuario(), plp.getChave());
                    // A failed check writes the error file and ends the whole process with status
                    // 1.
                    if (cripto.verificaCodigoSeguranca() == false) {
                        try {
                            gerarArquivo("Arquivo inválido", arquivoSaida);
                        } catch (FileNotFoundException ex) {
                            escreverString("erro: " + ex, thread);
                        } catch (IOException ex) {
                            escreverString("erro: " + ex, thread);
                        }
                        System.exit(1);
                    }

                    // Order matters: conferir marks failed PLPs that validar reads, and finalizar
                    // writes what both of them and deletar set.
                    conferir(plp, web, thread);

                    validar(plp, web, thread);

                    if (plp.getDeletar().size() > 0) {
                        deletar(plp, web, thread);
                    }
                    finalizar(plp, arquivoTemp, arquivoSaida);
                    // The input is deleted only after its result is written; an exception before
                    // this keeps it for the next pass.
                    excluirArquivo(a);
                    posiciona(thread);
                }
            } catch (Exception ex) {
                // One error ends this worker's remaining files; the other workers go on.
                escreverString("erro: " + ex, thread);
            } finally {
                // Only the copy made for this worker is closed; the shared session stays open.
                if (propria != null) {
                    propria.close();
                }
            }
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // The three text areas become log areas 0, 1 and 2 for escreverString and posiciona.
        jSeparator1 = new javax.swing.JSeparator();
        closeBtn = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        textPane = new javax.swing.JTextArea();
        jLabel2 = new javax.swing.JLabel();
        jScrollPane3 = new javax.swing.JScrollPane();
        textPane2 = new javax.swing.JTextArea();
        jScrollPane2 = new javax.swing.JScrollPane();
        textPane1 = new javax.swing.JTextArea();
        jLabel1 = new javax.swing.JLabel();
        jButton2 = new javax.swing.JButton();
        converter = new javax.swing.JToggleButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Integração SECT/SVP");

        closeBtn.setText("Fechar");
        closeBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                closeBtnActionPerformed(evt);
            }
        });

        // Each log area is read-only, with green text on black.
        textPane.setForeground(java.awt.Color.GREEN);
        textPane.setBackground(java.awt.Color.BLACK);
        textPane.setEditable(false);
        textPane.setColumns(20);
        textPane.setRows(5);
        jScrollPane1.setViewportView(textPane);

        jLabel2.setText("09/12/2019");

        textPane2.setForeground(java.awt.Color.GREEN);
        textPane2.setBackground(java.awt.Color.BLACK);
        textPane2.setEditable(false);
        textPane2.setColumns(20);
        textPane2.setRows(5);
        jScrollPane3.setViewportView(textPane2);

        textPane1.setForeground(java.awt.Color.GREEN);
        textPane1.setBackground(java.awt.Color.BLACK);
        textPane1.setEditable(false);
        textPane1.setColumns(20);
        textPane1.setRows(5);
        jScrollPane2.setViewportView(textPane1);

        jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel1.setText("Integração SECT/SVP");

        jButton2.setText("Finalizar");
        jButton2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });

        // Its selected state is read by abrirArquivo on each object line.
        converter.setText("Converter 0x0x0 para 2x11x16");
        converter.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                converterActionPerformed(evt);
            }
        });

        // The three log areas are stacked under the title, with the button row at the bottom.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(jSeparator1, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 788, Short.MAX_VALUE)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jLabel2)
                        .addGap(30, 30, 30)
                        .addComponent(converter)
                        .addGap(98, 98, 98)
                        .addComponent(jButton2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGap(144, 144, 144)
                        .addComponent(closeBtn))
                    .addComponent(jLabel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jScrollPane2)
                    .addComponent(jScrollPane3))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addGap(18, 18, 18)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 181, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jScrollPane2, javax.swing.GroupLayout.PREFERRED_SIZE, 181, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(jScrollPane3, javax.swing.GroupLayout.PREFERRED_SIZE, 181, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(jSeparator1, javax.swing.GroupLayout.PREFERRED_SIZE, 10, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(closeBtn)
                    .addComponent(jButton2)
                    .addComponent(converter))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
        setLocationRelativeTo(null);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * The "Fechar" button goes through the same confirmation as closing the window.
     */
    private void closeBtnActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_closeBtnActionPerformed
        closeForm();
    }//GEN-LAST:event_closeBtnActionPerformed

    /**
     * The "Finalizar" button sends the closing request with no PLP number, on the Swing thread.
     */
    private void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton2ActionPerformed
        bfinaliza();
    }//GEN-LAST:event_jButton2ActionPerformed

    /**
     * The toggle needs no handler; its state is read when files are parsed.
     */
    private void converterActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_converterActionPerformed
    }//GEN-LAST:event_converterActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton closeBtn;
    /**
     * Selected state decides whether zero sizes are replaced with 2x11x16 while files are read.
     */
    private javax.swing.JToggleButton converter;
    private javax.swing.JButton jButton2;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JScrollPane jScrollPane3;
    private javax.swing.JSeparator jSeparator1;
    /**
     * Log area 0, also used by the single worker, the closing requests and the pass-level errors.
     */
    private javax.swing.JTextArea textPane;
    private javax.swing.JTextArea textPane1;
    private javax.swing.JTextArea textPane2;
    // End of variables declaration//GEN-END:variables
}
