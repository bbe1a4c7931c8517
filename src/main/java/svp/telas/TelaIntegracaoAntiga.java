/*
 * Polls a directory every five seconds and passes each batch file found there through a series of
 * GET requests to the SVP web application, writing a result file per batch. A java.util.Timer task
 * runs integra for ".in" files and then integraSvp for ".SVP" files on a worker thread, which the
 * task joins. For each file, abrirArquivo builds a Plp, Seguranca checks it, and conferir, validar
 * and finalizar run in that order before the input is deleted; fechar closes the conference in
 * batches. The fields plp, props and cripto carry over between files and passes, and every request
 * uses the shared webClient. Closing the window asks for confirmation, cancels the timer and shows
 * the main window again.
 */
package svp.telas;

import com.gargoylesoftware.htmlunit.HttpMethod;
import com.gargoylesoftware.htmlunit.UnexpectedPage;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.WebRequest;
import com.gargoylesoftware.htmlunit.html.HtmlPage;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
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
import svp.model.Objeto;
import svp.model.Plp;

/**
 * The frame makes itself visible and starts polling from its constructor, so building one is
 * enough to begin the integration.
 */
public class TelaIntegracaoAntiga extends javax.swing.JFrame {

    /**
     * Window made visible again by closeForm once the user confirms the end of the integration.
     */
    private JFrame telaPrincipal;
    /**
     * HtmlUnit client used for every request in this class, so any cookies it holds from earlier
     * pages are sent with each call.
     */
    private WebClient webClient;
    /**
     * Replaced by buscaArquivos or buscaArquivosSvp at the start of each pass; the loops read
     * "db.dir" from it to build the output path.
     */
    private Properties props = null;
    private File f = null;
    /**
     * Created by controle and cancelled by closeForm; the constructor calls controle, so the timer
     * exists whenever the close dialog can appear.
     */
    private Timer timer = null;
    private TimerTask tarefa = null;
    /**
     * Last batch read; abrirArquivo receives this value and creates a new Plp only when it reads a
     * type-1 record, so type-2 records before that line are added to the Plp passed in.
     */
    Plp plp = null;
    /**
     * Rebuilt for each file from that batch's number, user and key.
     */
    Seguranca cripto = null;
    /**
     * Endereço do site SVP; a propriedade de sistema "svp.url" o substitui.
     */
    private String svpUrl = System.getProperty("svp.url", "http://svp.correios.com.br");

    /**
     * Creates new form TelaIntegracaoAntiga
     *
     * @param telaPrincipal
     * @param webClient
     */
    public TelaIntegracaoAntiga(JFrame telaPrincipal, WebClient webClient) {
        // Builds textPane, so it must run before any call to escreverString.
        initComponents();
        this.webClient = webClient;
        this.telaPrincipal = telaPrincipal;

        // Overrides the DISPOSE_ON_CLOSE set in initComponents, so the title-bar close goes
        // through closeForm's confirmation like the Fechar button.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                closeForm();
            }
        });

        this.setVisible(true);
        // The first pass starts five seconds after this call and returns immediately, leaving the
        // constructor free to finish.
        controle();
    }

    private void closeForm() {
        // A null parent centres the dialog on the screen; answering No or dismissing it leaves the
        // timer running.
        int resposta = JOptionPane.showConfirmDialog(null, "Deseja finalizar a Integração SVP?", "Finalizar", JOptionPane.YES_NO_OPTION);
        if (resposta == JOptionPane.YES_OPTION) {
            while(!tarefa.cancel());
            // Ends the timer thread's schedule; together with the line above, no new pass starts
            // after this point.
            timer.cancel();
            // Queued through invokeLater, so the message appears after this event handler returns
            // and after any text already queued.
            escreverString("Integração Finalizada...");
            setVisible(false);
            telaPrincipal.setVisible(true);            
            dispose();
        }
    }

    /**
     * Método que controla a integração
     */
    public void controle() {
        // Used both as the initial delay and as the period, in milliseconds.
        long time = 5000;
        timer = new Timer();
        tarefa = new TimerTask() {
            @Override
            public void run() {
                // Both directions run in order on one thread, and join keeps the timer thread
                // blocked until both finish, so two passes never overlap; with
                // scheduleAtFixedRate, a pass longer than five seconds is followed at once by
                // catch-up runs.
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        integra();
                        integraSvp();                        
                    }
                });
                try {
                    t.start();
                    t.join();
                } catch (InterruptedException ex) {
                    Logger.getLogger(TelaIntegracaoAntiga.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        };

        timer.scheduleAtFixedRate(tarefa, time, time);
    }

    /**
     * As passadas do timer escrevem de suas threads; a área de texto é alterada na thread do Swing.
     */
    private void escreverString(String texto) {
        // Timer passes call this from worker threads, and invokeLater runs the appends in call
        // order, so log lines keep their sequence.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                textPane.append(texto);
                textPane.append("\n");
            }
        });
    }

    private void posiciona() {
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                // Moving the caret to the end makes the scroll pane follow the newest line;
                // because the update is queued after earlier escreverString calls, it runs after
                // their text is in place.
                textPane.setCaretPosition(textPane.getDocument().getLength());
            }
        });
    }

    /**
     * Método principal da aplicação
     *
     */
    public void integra() {
        try {

            // Requests the conference index page at the start of each pass; if the request throws,
            // the outer catch logs the error and no file is processed in this pass.
            HtmlPage paginaTest = webClient.getPage(svpUrl + "/app/conferencia/objetos/index.php");

            //get all .in from base dir
            File[] files = buscaArquivos();
            // fechar runs when cont % 30 == 29, that is, after the 29th, 59th and 89th files, and
            // once more after the loop; with 65 files it runs after files 29 and 59 and at the
            // end.
            int cont = 1;
            for (File arquivo : files) {
                plp = abrirArquivo(arquivo.getAbsolutePath(), plp);
                String arquivoSaida = props.getProperty("db.dir");
                // The output is named after the PLP number. For example, db.dir "C:\svp" and
                // number 123 give "C:\svp\123.out".
                arquivoSaida = arquivoSaida + File.separator + plp.getNumero() + ".out";
                escreverString("Integrando o arquivo =" + arquivo.getName());
                // The check uses only the number, user and key read from the type-1 record.
                cripto = new Seguranca(plp.getNumero(), plp.getUsuario(), plp.getChave());
                if (!cripto.verificaCodigoSeguranca()) {
                    try {
                        // A failed check writes one "003" error line to the output path and then
                        // ends the whole process with status 1, so the input file stays in
                        // "db.dir", and integraSvp and the rest of this pass do not run.
                        gerarArquivo("Arquivo inválido", arquivoSaida);
                    } catch (FileNotFoundException ex) {
                        escreverString("erro: " + ex);
                    } catch (IOException ex) {
                        escreverString("erro: " + ex);
                    }
                    System.exit(1);
                }

                // conferir marks the objects of each rejected PLP, validar reads those marks,
                // finalizar writes what both produced, and the input is deleted only after its
                // output file is written; an exception at any step skips the remaining steps and
                // files, and they are picked up again on the next pass.
                conferir(plp, webClient);
                validar(plp, webClient);
                finalizar(plp, arquivoSaida);
                excluirArquivo(arquivo);
                if (cont % 30 == 29) {
                    fechar(webClient);
                }
                cont++;
                posiciona();
            }
            if (files.length > 0) {
                fechar(webClient);
                posiciona();
            }
        } catch (Exception ex) {
            escreverString("erro: " + ex);
        }
    }
    
     /**
     * Método principal da aplicação
     *
     */
    public void integraSvp() {
        // Runs the same per-file steps as integra over the ".SVP" list and is called right after
        // it in the same timer pass, so both loops share plp, props, cripto and the fechar counter
        // rule.
        try {

            HtmlPage paginaTest = webClient.getPage(svpUrl + "/app/conferencia/objetos/index.php");

            //get all .SVP from base dir
            File[] files = buscaArquivosSvp();
            int cont = 1;
            for (File arquivo : files) {
                plp = abrirArquivo(arquivo.getAbsolutePath(), plp);
                String arquivoSaida = props.getProperty("db.dir");
                // For example, a "db.dir" of "/data" and PLP number 77 give "/data/77.out", the
                // same name integra would use for that number.
                arquivoSaida = arquivoSaida + File.separator + plp.getNumero() + ".out";
                escreverString("Integrando o arquivo =" + arquivo.getName());
                cripto = new Seguranca(plp.getNumero(), plp.getUsuario(), plp.getChave());
                if (!cripto.verificaCodigoSeguranca()) {
                    try {
                        gerarArquivo("Arquivo inválido", arquivoSaida);
                    } catch (FileNotFoundException ex) {
                        escreverString("erro: " + ex);
                    } catch (IOException ex) {
                        escreverString("erro: " + ex);
                    }
                    System.exit(1);
                }

                conferir(plp, webClient);
                validar(plp, webClient);
                finalizar(plp, arquivoSaida);
                excluirArquivo(arquivo);
                // The counter starts again at 1 here, so the batches of 30 are counted separately
                // from those in integra.
                if (cont % 30 == 29) {
                    fechar(webClient);
                }
                cont++;
                posiciona();
            }
            if (files.length > 0) {
                fechar(webClient);
                posiciona();
            }
        } catch (Exception ex) {
            escreverString("erro: " + ex);
        }
    }

    /**
     * Método que busca arquivos com extensão .in para serem integrados. Estes
     * arquivos estão no diretório configurado em "db.dir"
     *
     * @return
     * @throws IOException
     */
    private File[] buscaArquivos() throws IOException {
        FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                // The match is case-sensitive: "a.in" is selected and "a.IN" is not.
                return file.getName().endsWith(".in");
            }
        };
        // The configuration is loaded again on every pass, and the result replaces props before
        // the caller reads "db.dir".
        props = ConfigurationFactory.loadConfiguration();
        File dir = new File(props.getProperty("db.dir"));
        // listFiles gives no ordering guarantee, so files are processed in whatever order the file
        // system returns.
        File[] files = dir.listFiles(filter);
        return files;
    }
    
     /**
     * Método que busca arquivos com extensão .SVP para serem integrados. Estes
     * arquivos estão no diretório configurado em "db.dir"
     *
     * @return
     * @throws IOException
     */
    private File[] buscaArquivosSvp() throws IOException {
        FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Only the upper-case suffix matches: "x.SVP" is selected and "x.svp" is not.
                return file.getName().endsWith(".SVP");
            }
        };
        props = ConfigurationFactory.loadConfiguration();
        File dir = new File(props.getProperty("db.dir"));
        File[] files = dir.listFiles(filter);
        return files;
    }

    /**
     * Método para excluir o arquivo de entrada
     *
     * @param file O arquivo a ser excluído
     */
    private static void excluirArquivo(File file) {
        // If File.delete returns false, the file stays in "db.dir" and is listed and processed
        // again on the next pass.
        file.delete();
    }

    /**
     * Método para gerar o arquivo de saída com o erro de processamento
     *
     * @param erro
     * @param arquivoSaida
     * @throws UnsupportedEncodingException
     * @throws FileNotFoundException
     * @throws IOException
     */
    private static void gerarArquivo(String erro, String arquivoSaida) throws UnsupportedEncodingException, FileNotFoundException, IOException {
        // FileOutputStream replaces any earlier file at that path; the single line has no line
        // terminator, and try-with-resources closes the writer even if write throws.
        try (OutputStreamWriter bw = new OutputStreamWriter(new FileOutputStream(arquivoSaida), "ISO-8859-1")) {
            bw.write("003;Erro ao processar arquivo; " + erro);
        }
    }

    /**
     * Método para abrir o arquivo de entrada tipo ASCII
     *
     * @param arquivo
     * @param plp
     * @return
     * @throws UnsupportedEncodingException
     * @throws FileNotFoundException
     * @throws IOException
     */
    private static Plp abrirArquivo(String arquivo, Plp plp) throws UnsupportedEncodingException, FileNotFoundException, IOException {
        String line = "";
        // Input is decoded as ISO-8859-1, the same charset used for the output files.
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(arquivo), "ISO-8859-1"));

        try {
            // i is the next free conference index, which grows only when a new entry is added;
            // conti counts every line read, header included.
            int i = 0;
            int conti = 0;
            while ((line = br.readLine()) != null) {
                // The first field selects the record type; String.split drops trailing empty
                // fields, so "2;a;b;;" gives three elements and does not take the 10-field branch.
                String[] row = line.split(";");
                // A blank line splits to a single empty field and falls into the final else, which
                // sets an error on the current Plp.
                if (row[0].equals("1")) {
                    /**
                     * Dados do cliente
                     */
                    plp = new Plp(row[1], row[2], row[3], row[4]);
                } else if (row[0].equals("2")) {
                    /**
                     * Dados do Objeto
                     */

                    if (row.length == 10) {
                        // A 10-field record carries its own PLP number in field 9, and field 1 is
                        // the label used to query carrega_plp.
                        Objeto objeto = new Objeto(row[1], row[2], row[3], row[4], row[5], row[6], row[7], row[8], row[9]);
                        plp.setObjetos(objeto);

                        /**
                         * Seta dados para a Conferência
                         */
                        if (plp.getConferencia().size() == 0) {
                            plp.setConferencia(row[1], i);
                            plp.setPlps(row[9], i);
                            i++;
                        } else {
                            String test = null;
                            // test is set when any stored PLP number equals field 9; the loop does
                            // not stop early, which does not change the result.
                            for (int j = 0; j < plp.getConferencia().size(); j++) {
                                if (row[9].equals(plp.getPlpsIndex(j))) {
                                    test = "sair";
                                }
                            }
                            if (test == null) {
                                plp.setConferencia(row[1], i);
                                plp.setPlps(row[9], i);
                                i++;
                            }
                        }
                    } else {
                        // Records with another field count get a number made of a fixed prefix and
                        // conti, so each gets its own conference entry; for example, the fourth
                        // line (conti 3) gets the prefix followed by "3".
                        String plpn = "1234456" + conti;
                        Objeto objeto = new Objeto(row[1], row[2], row[3], row[4], row[5], row[6], row[7], row[8], plpn);
                        plp.setObjetos(objeto);
                        /**
                         * Seta dados para a Conferência
                         */
                        plp.setConferencia(row[1], i);
                        plp.setPlps(plpn, i);
                        i++;
                    }
                } else {
                    plp.setErro("Erro ao ler o arquivo");
                }
                conti++;
            }
        } catch (IOException ex) {
            // br is closed in the finally below. A readLine failure still closes the file and
            // returns the partial Plp, and a line that throws closes it too.
            plp.setErro("Erro ao ler o arquivo");
        } finally {
            br.close();
        }
        return plp;
    }

    /**
     * Chamada da página carrega_plp retorna o json dizendo se o objeto pode
     * ser postado ou não
     *
     * @param plp
     * @param web
     */
    private void conferir(Plp plp, WebClient web) {
        // Sends one carrega_plp request per conference entry, so each distinct PLP is checked once
        // through the label of its first object.
        String url = null;
        JSONObject resposta = null;
        for (int i = 0; i < plp.getConferencia().size(); i++) {
            String objeto = plp.getConferenciaIndex(i);
            String nplp = plp.getPlpsIndex(i);
            url = svpUrl + "/app/conferencia/objetos/carrega_plp.php?etiqueta=" + objeto;
            escreverString(url);
            try {
                WebRequest wr = new WebRequest(new URL(url), HttpMethod.GET);
                wr.setAdditionalHeader("Content-type", "application/json");
                // Only an UnexpectedPage is accepted. A response that HtmlUnit returns as another
                // page type makes the assignment throw ClassCastException, which is not caught here.
                UnexpectedPage infoPage = web.getPage(wr);
                final int HTTP_RESPONSE_OK = 200;
                // Responses with any status other than 200 leave the PLP unmarked, and its objects
                // are then validated one by one in validar.
                if (infoPage.getWebResponse().getStatusCode() == HTTP_RESPONSE_OK) {
                    String conteudo = infoPage.getWebResponse().getContentAsString();
                    escreverString(conteudo);
                    JSONParser parser = new JSONParser();
                    Object obj = parser.parse(conteudo);
                    resposta = (JSONObject) obj;
                    // A response without a "sucesso" key makes get return null and this call throw
                    // NullPointerException, which the catch below does not handle.
                    if (resposta.get("sucesso").equals(false)) {
                        // The error JSON is stored at entry i, and every object of that PLP gets i
                        // as its status, which validar uses to find this error again.
                        plp.setErroPlp(resposta.toJSONString(), i);
                        for (Objeto objeto1 : plp.getObjetos()) {
                            if (nplp.equals(objeto1.getPlp())) {
                                objeto1.setStatusPlp(i);
                            }
                        }
                    }
                }
            } catch (IOException | ParseException ex) {
                // Network and JSON parse failures are logged only; the entry stays unmarked and
                // the pass continues with the next one.
                escreverString("erro: " + ex);
            }
        }
    }

    /**
     * Vai validar se os dados enviados são válidos, preenchendo a classe objeto
     *
     * @param plp
     * @param web
     */
    private void validar(Plp plp, WebClient web) {

        String url = null;
        WebRequest wr = null;
        JSONObject resposta = null;
        UnexpectedPage infoPage = null;
        String conteudo = null;
        Object obj = null;
        JSONParser parser = null;
        final int HTTP_RESPONSE_OK = 200;
        // Each object gets either the stored PLP error or two requests, valida_etiqueta and then
        // altera_objeto; validar receives "valid;conferido", so success with conferido false gives
        // "true;false".
        for (Objeto objeto : plp.getObjetos()) {
            // A status below 999999 is an index set by conferir, so getErroPlpIndex below reads
            // the error stored for that PLP.
            if (objeto.getStatusPlp() < 999999) {
                /**
                 * Anula todos os dados do objeto
                 */
                objeto.setValidar("false;false");
                objeto.setAlterar("false");
                objeto.setErro(plp.getErroPlpIndex(objeto.getStatusPlp()));
            } else {

                /**
                 * Tudo certo, vamos validar a etiqueta
                 */
                url = svpUrl + "/app/conferencia/objetos/valida_etiqueta.php?etiqueta=" + objeto.getEtiqueta() + "&peso=" + objeto.getPeso();
                escreverString(url);
                try {
                    wr = new WebRequest(new URL(url), HttpMethod.GET);
                    wr.setAdditionalHeader("Content-type", "application/json");
                    infoPage = web.getPage(wr);
                    // A status other than 200 leaves this object's validar, alterar and erro
                    // values as they were before the call.
                    if (infoPage.getWebResponse().getStatusCode() == HTTP_RESPONSE_OK) {
                        conteudo = infoPage.getWebResponse().getContentAsString();
                        escreverString(conteudo);
                        parser = new JSONParser();
                        obj = parser.parse(conteudo);
                        resposta = (JSONObject) obj;
                        /**
                         * Dados do objeto válidos, verificando se é necessário
                         * aterar ou não
                         */
                        if (resposta.get("sucesso").equals(true)) {
                            if (resposta.get("conferido").equals(true)) {
                                objeto.setValidar("true" + ";" + "true");
                            } else {
                                objeto.setValidar("true" + ";" + "false");
                            }
                            /**
                             * Montando os parametros da página altera_objeto...
                             */
                            url = svpUrl + "/app/conferencia/objetos/altera_objeto.php?etiqueta=" + objeto.getEtiqueta()
                                    + "&peso=" + objeto.getPeso()
                                    + "&tipo_embalagem=" + objeto.getTEmbalagem()
                                    + "&altura=" + objeto.getAltura()
                                    + "&largura=" + objeto.getLargura()
                                    + "&comprimento=" + objeto.getComprimento()
                                    + "&diametro=" + objeto.getDiametro()
                                    + "&cep_destinatario=" + objeto.getCep();
                            escreverString(url);

                            try {
                                wr = new WebRequest(new URL(url), HttpMethod.GET);
                                wr.setAdditionalHeader("Content-type", "application/json");
                                infoPage = web.getPage(wr);
                                if (infoPage.getWebResponse().getStatusCode() == HTTP_RESPONSE_OK) {
                                    conteudo = infoPage.getWebResponse().getContentAsString();
                                    escreverString(conteudo);
                                    parser = new JSONParser();
                                    obj = parser.parse(conteudo);
                                    resposta = (JSONObject) obj;
                                    if (resposta.get("sucesso").equals(true)) {
                                        objeto.setAlterar("true");
                                    } else {
                                        objeto.setAlterar("false");
                                        objeto.setErro(resposta.toJSONString());
                                    }
                                }
                            } catch (IOException | ParseException ex) {
                                // This failure is recorded on the Plp, not on the object; the
                                // object keeps the validar value already set above.
                                plp.setErro("Erro ao validar objeto " + objeto.getEtiqueta());
                            }
                        } else {
                            /**
                             * Dados do objeto inválidos, pulando para o próximo
                             */
                            objeto.setValidar("false" + ";" + "false");
                            objeto.setAlterar("false");
                            objeto.setErro(resposta.toJSONString());
                        }
                    }
                } catch (IOException | ParseException ex) {
                    // Failures of the first request are also recorded on the Plp, so this object's
                    // own fields keep their earlier values.
                    plp.setErro("Erro ao validar objeto " + objeto.getEtiqueta());
                }
            }
        }
    }

    /**
     * É um getRequest a chamar a página finaliza_conferencia.php
     *
     * @param web O browser headless
     * @throws MalformedURLException Link inválido
     * @throws IOException Entrada e saída
     * @throws ParseException Erro ao ler os dados do JSON
     */
    private void fechar(WebClient web) throws MalformedURLException, IOException, ParseException {
        // Ends the server-side conference; integra calls it every 30 files and once after its
        // loop.
        String url = svpUrl + "/app/conferencia/objetos/finaliza_conferencia.php";
        WebRequest wr = null;
        JSONObject resposta = null;
        UnexpectedPage infoPage = null;
        String conteudo = null;
        Object obj = null;
        JSONParser parser = null;
        final int HTTP_RESPONSE_OK = 200;
        wr = new WebRequest(new URL(url), HttpMethod.GET);
        wr.setAdditionalHeader("Content-type", "application/json");
        // The URL is logged only after this request returns, so a request that throws leaves no
        // URL in the log.
        infoPage = web.getPage(wr);
        escreverString(url);
        if (infoPage.getWebResponse().getStatusCode() == HTTP_RESPONSE_OK) {
            conteudo = infoPage.getWebResponse().getContentAsString();
            escreverString(conteudo);
            parser = new JSONParser();
            // Only thrown exceptions reach the caller: IO errors, a parse error, or
            // ClassCastException when the body is not a JSON object; a well-formed reply is only
            // written to the log.
            obj = parser.parse(conteudo);
            resposta = (JSONObject) obj;
        }
    }

    /**
     *
     * @param plp O objeto plp preenchido com a lista de objetos
     * @param arquivoSaida O arquivo de saída, gravado em ISO-8859-1
     * @throws UnsupportedEncodingException Erro de caracteres de codificação
     * @throws FileNotFoundException Arquivo não encontrado
     * @throws IOException Entrada e Saída
     */
    private static void finalizar(Plp plp, String arquivoSaida) throws UnsupportedEncodingException, FileNotFoundException, IOException {
        // Replaces any earlier output file of the same name with a header line holding the PLP
        // number, then one CRLF-terminated line per object.
        OutputStreamWriter bw = new OutputStreamWriter(new FileOutputStream(arquivoSaida), "ISO-8859-1");
        bw.write("001;Plp conferida com sucesso; ");
        bw.write(plp.getNumero() + "\r\n");
        for (Objeto objeto : plp.getObjetos()) {
            // An error text containing "ORA-29" or "Warning", or a validar value containing
            // "null", makes both result columns "null" while the error text is kept.
            if (objeto.getErro().contains("ORA-29") || objeto.getErro().contains("Warning") || objeto.getValidar().contains("null")) {
                objeto.setValidar("null;null");
                objeto.setAlterar("null");
            }
            // The line has five fields because validar holds two; label X with "true;false",
            // alterar "true" and error e gives "X;true;false;true;e".
            bw.write(objeto.getEtiqueta() + ";" + objeto.getValidar() + ";" + objeto.getAlterar() + ";" + objeto.getErro());
            bw.write("\r\n");
        }
        bw.close();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel1 = new javax.swing.JLabel();
        jSeparator1 = new javax.swing.JSeparator();
        closeBtn = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        textPane = new javax.swing.JTextArea();
        jLabel2 = new javax.swing.JLabel();

        // The constructor later replaces this with DO_NOTHING_ON_CLOSE so closing goes through
        // closeForm.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Integração SECT/SVP");

        jLabel1.setFont(new java.awt.Font("Noto Sans", 1, 12)); // NOI18N
        jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel1.setText("Integração SECT/SVP");

        closeBtn.setText("Fechar");
        closeBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                closeBtnActionPerformed(evt);
            }
        });

        // Read-only, green-on-black log area; text reaches it only through escreverString.
        textPane.setForeground(java.awt.Color.GREEN);
        textPane.setBackground(java.awt.Color.BLACK);
        textPane.setEditable(false);
        textPane.setColumns(20);
        textPane.setRows(5);
        jScrollPane1.setViewportView(textPane);

        jLabel2.setText("17/03/2018");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(jScrollPane1)
                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addComponent(jLabel2)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(closeBtn))
                    .addComponent(jLabel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(229, 229, 229)
                        .addComponent(jSeparator1, javax.swing.GroupLayout.DEFAULT_SIZE, 559, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jLabel1)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 537, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jSeparator1, javax.swing.GroupLayout.PREFERRED_SIZE, 10, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(closeBtn)
                    .addComponent(jLabel2))
                .addContainerGap())
        );

        // pack sizes the frame from the layout, and a null argument centres it on the screen.
        pack();
        setLocationRelativeTo(null);
    }// </editor-fold>//GEN-END:initComponents

    private void closeBtnActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_closeBtnActionPerformed
        // The Fechar button follows the same confirmation path as the window's close control.
        closeForm();
    }//GEN-LAST:event_closeBtnActionPerformed


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton closeBtn;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JSeparator jSeparator1;
    /**
     * Appended to by escreverString and scrolled by posiciona, both through the Swing event queue.
     */
    private javax.swing.JTextArea textPane;
    // End of variables declaration//GEN-END:variables
}
