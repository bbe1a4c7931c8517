/*
 * Drives TelaIntegracao, the API-based integration screen, against a local SVP server started with
 * fixed objects and configuration value 2. Each test writes SECT files, logs in with Login and
 * opens the screen. It then reads the .out answers and the server's request log. The cases cover
 * per-object answers, 003 lines, the zero-size conversion option, three parallel integration
 * lines, logging in again after the session is lost, and Finalizar.
 */
package svp.telas;

import com.gargoylesoftware.htmlunit.WebClient;

import java.io.File;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import svp.ApoioTeste;
import svp.integracao.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static svp.ApoioTeste.campo;

/**
 * A integração pela API do SVP, contra o substituto do servidor: a primeira passada do timer
 * (5 s depois de abrir a tela) lê os arquivos já gravados na pasta SECT.
 */
public class TelaIntegracaoTest {

    private ApoioTeste apoio;
    private JFrame principal;
    /**
     * Stays null until abrirTela runs; fechar then skips closing the screen.
     */
    private TelaIntegracao tela;

    @Before
    public void preparar() throws Exception {
        apoio = new ApoioTeste();
        // Objects are given as etiqueta;plp;cep;flag. Only PLP 6002 starts finalized, and 6001
        // holds four objects, so one file can mix results.
        apoio.iniciarServidor("AA100000001BR;6001;01310100;n", "AA100000002BR;6002;20040020;s",
                "AA100000003BR;6001;30130010;n", "AA100000004BR;6001;40020000;n",
                "AA100000005BR;6003;50030000;n", "AA100000006BR;6004;60040000;n",
                "AA100000007BR;6005;70050000;n");
        apoio.configurar(ApoioTeste.SENHA, "2");
    }

    private void abrirTela() throws Exception {
        WebClient webClient = new Login().login(ApoioTeste.USUARIO, ApoioTeste.SENHA);
        SwingUtilities.invokeAndWait(() -> {
            principal = new JFrame();
            tela = new TelaIntegracao(principal, webClient);
        });
    }

    /** "Fechar" pergunta, para o timer e mostra de novo a tela principal. */
    @After
    public void fechar() throws Exception {
        if (tela != null) {
            ApoioTeste.fecharIntegracao(tela, principal);
        }
        apoio.encerrar();
    }

    private String log(String area) throws Exception {
        return ((JTextArea) campo(tela, area)).getText();
    }

    @Test
    public void integraArquivosDaPastaSect() throws Exception {
        // AA100000004BR is checked by the type 2 line above it, while AA100000009BR is unknown to
        // the server. The 003 answers expected for them are true and false.
        apoio.arquivo("120326000001.in",
                "1;120326000001;12345678901;senha123;MMOPRSUPQWYZ0SUTV",
                "2;AA100000001BR;01310100;300;002;10;20;30;0;6001",
                "2;AA100000002BR;20040020;400;002;10;20;30;0;6002",
                "2;AA100000003BR;99999999;500;002;10;20;30;0;6001",
                "2;AA100000004BR;40020000;600;002;10;20;30;0;6001",
                "3;AA100000004BR",
                "3;AA100000009BR");
        apoio.arquivo("120326000002.SVP",
                "1;120326000002;12345678901;senha123;MMOPRSUPQWYZ0SUTW",
                "2;AA100000005BR;50030000;700;002;5;15;20;0;6003");
        abrirTela();

        List<String> linhas = apoio.saida("120326000001");
        assertEquals("001;Plp conferida com sucesso; 120326000001", linhas.get(0));
        assertTrue(linhas.get(1).startsWith("AA100000001BR;true;false;true;;"));
        assertTrue(linhas.get(1).endsWith(";300g10x20x30cm"));
        // PLP 6002 was marked finalized in the server data, so the line carries three false flags
        // followed by the server's JSON refusal.
        assertTrue(linhas.get(2).startsWith("AA100000002BR;false;false;false;{"));
        assertTrue(linhas.get(2).contains("PLP 6002 já finalizada."));
        assertTrue(linhas.get(3).startsWith("AA100000003BR;true;false;false;{"));
        assertTrue(linhas.get(3).contains("CEP do destinatário não confere"));
        assertTrue(linhas.get(4).startsWith("AA100000004BR;true;false;true;;"));
        assertEquals("003;AA100000004BR;true", linhas.get(5));
        assertEquals("003;AA100000009BR;false", linhas.get(6));
        assertEquals(7, linhas.size());

        linhas = apoio.saida("120326000002");
        assertEquals("001;Plp conferida com sucesso; 120326000002", linhas.get(0));
        assertTrue(linhas.get(1).startsWith("AA100000005BR;true;false;true;;"));
        // The console prints the request URI, so plp=6003 followed by status 200 and a success
        // body shows that the finalize call for that PLP worked.
        ApoioTeste.esperar(() -> apoio.console().contains("plp=6003 -> 200 {\"sucesso\": true"));
        assertTrue(apoio.console().contains("plp=6001 -> 200 {\"sucesso\": true"));
        assertFalse(new File(apoio.sect, "120326000001.in").exists());
        assertFalse(new File(apoio.sect, "120326000002.SVP").exists());
    }

    @Test
    public void converteObjetoSemMedidasQuandoLigado() throws Exception {
        apoio.arquivo("120326000001.in",
                "1;120326000001;12345678901;senha123;MMOPRSUPQWYZ0SUTV",
                "2;AA100000001BR;01310100;300;001;0;0;0;0;6001",
                "2;AA100000003BR;30130010;300;001;0;0;0;0;6001");
        abrirTela();
        // Clicked right after the screen opens, so the option is on by the timer's first pass.
        // Both objects have 0x0x0 measurements and package type 001.
        ApoioTeste.clicar(tela, "Converter 0x0x0 para 2x11x16");

        List<String> linhas = apoio.saida("120326000001");
        assertTrue(linhas.get(1).endsWith(";300g2x11x16cm"));
        // The server records weight, height x width x length, diameter and package, so the
        // converted request carries 2x11x16 and package 002 instead of 001.
        assertTrue(apoio.console().contains("\"300g 2x11x16 d0 embalagem 002\""));
    }

    /**
     * Com mais de 3 arquivos, três linhas de integração trabalham ao mesmo tempo; cada arquivo
     * recebe as respostas do seu próprio objeto: de três em três, PLP aberta, PLP já finalizada
     * e CEP que não confere.
     */
    @Test
    public void divideMaisDeTresArquivosEmTresLinhas() throws Exception {
        String[] numeros = {"01", "02", "03", "04", "05", "10", "11", "12", "13"};
        String[] codigos = {"SUTV", "SUTW", "SUTX", "SUTY", "SUTZ", "SUUU", "SUUV", "SUUW", "SUUX"};
        String[] objetos = new String[9];
        for (int i = 0; i < 9; i++) {
            // i%3 picks the outcome: 1 marks PLP 710i finalized, and 2 writes CEP 99999999 in the
            // file below. For example, i=4 gives AA200000005BR in PLP 7104, which starts
            // finalized.
            objetos[i] = "AA20000000" + (i + 1) + "BR;710" + i + ";01310100;" + (i % 3 == 1 ? "s" : "n");
        }
        // The old process must stop first because it holds the same port; otherwise the wait in
        // iniciarServidor would connect to it at once.
        apoio.pararServidor();
        apoio.iniciarServidor(objetos);
        for (int i = 0; i < 9; i++) {
            String numero = "1203260000" + numeros[i];
            apoio.arquivo(numero + ".in", "1;" + numero + ";12345678901;senha123;MMOPRSUPQWYZ0" + codigos[i],
                    "2;AA20000000" + (i + 1) + "BR;" + (i % 3 == 2 ? "99999999" : "01310100") + ";300;002;10;20;30;0;710" + i);
        }
        abrirTela();

        for (int i = 0; i < 9; i++) {
            String etiqueta = "AA20000000" + (i + 1) + "BR";
            String linha = apoio.saida("1203260000" + numeros[i]).get(1);
            if (i % 3 == 0) {
                assertTrue(linha, linha.startsWith(etiqueta + ";true;false;true;;"));
                String plp = "710" + i;
                // Each open-PLP file must also produce a successful finalize request for its own
                // PLP.
                ApoioTeste.esperar(() -> apoio.console().contains("plp=" + plp + " -> 200 {\"sucesso\": true"));
            } else if (i % 3 == 1) {
                assertTrue(linha, linha.startsWith(etiqueta + ";false;false;false;{") && linha.contains("PLP 710" + i + " já finalizada."));
            } else {
                assertTrue(linha, linha.startsWith(etiqueta + ";true;false;false;{") && linha.contains("com o objeto " + etiqueta + "."));
            }
        }
        // Each of the three log areas must show at least one file, which shows the work was split
        // rather than done by one line.
        assertTrue(log("textPane").contains("Integrando o arquivo =1203260000"));
        assertTrue(log("textPane1").contains("Integrando o arquivo =1203260000"));
        assertTrue(log("textPane2").contains("Integrando o arquivo =1203260000"));
    }

    /** Sem a sessão (o servidor reiniciou), a linha de integração entra de novo antes do arquivo. */
    @Test
    public void entraDeNovoQuandoASessaoSePerde() throws Exception {
        abrirTela();
        // A first plp.php request means the screen has already run a pass with the session from
        // abrirTela.
        ApoioTeste.esperar(() -> apoio.console().contains("GET /api/plp.php/ -> 200"));
        // Restarting clears the server's in-memory sessions, and the new server knows only
        // AA100000001BR.
        apoio.pararServidor();
        apoio.iniciarServidor("AA100000001BR;6001;01310100;n");
        apoio.arquivo("120326000001.in",
                "1;120326000001;12345678901;senha123;MMOPRSUPQWYZ0SUTV",
                "2;AA100000001BR;01310100;300;002;10;20;30;0;6001");

        assertTrue(apoio.saida("120326000001").get(1).startsWith("AA100000001BR;true;false;true;;"));
        // The log must show a request refused for lack of a session, so the file succeeded only
        // after a new login.
        assertTrue(apoio.console().contains("\"Usuário não autenticado\""));
    }

    /** "Finalizar" fecha as PLPs conferidas na sessão, como a de um objeto enviado sem PLP. */
    @Test
    public void finalizarFechaAsPlpsDaSessao() throws Exception {
        // The object line stops after the diameter, with no PLP field; the server still knows this
        // object as part of PLP 6004.
        apoio.arquivo("120326000001.in",
                "1;120326000001;12345678901;senha123;MMOPRSUPQWYZ0SUTV",
                "2;AA100000006BR;60040000;300;002;10;20;30;0");
        abrirTela();
        assertTrue(apoio.saida("120326000001").get(1).startsWith("AA100000006BR;true;false;true;;"));

        ApoioTeste.clicar(tela, "Finalizar");
        ApoioTeste.esperar(() -> log("textPane").contains("{\"sucesso\": true, \"finalizadas\": [\"6004\"]}"));
    }
}
