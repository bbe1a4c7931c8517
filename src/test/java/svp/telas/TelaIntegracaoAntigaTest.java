/*
 * Runs the old-site integration from start to finish against a local SVP server started with four
 * objects. Two SECT files are written and LoginAntigo logs in. Opening TelaIntegracaoAntiga must
 * then turn both files into .out answers, finalize the open PLPs and remove the input files. With
 * a wrong password, LoginAntigo must return null instead of a WebClient.
 */
package svp.telas;

import com.gargoylesoftware.htmlunit.WebClient;

import java.io.File;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import svp.ApoioTeste;
import svp.integracao.LoginAntigo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A integração pelo site antigo do SVP, contra o substituto do servidor.
 */
public class TelaIntegracaoAntigaTest {

    private ApoioTeste apoio;

    @Before
    public void preparar() throws Exception {
        apoio = new ApoioTeste();
        // Objects are given as etiqueta;plp;cep;flag, and AA200000002BR's PLP 7002 starts
        // finalized because its flag is s.
        apoio.iniciarServidor("AA200000001BR;7001;01310100;n", "AA200000002BR;7002;20040020;s",
                "AA200000003BR;7001;30130010;n", "AA200000004BR;7003;40020000;n");
        // Configuration value 1 is the one TelaPrincipalTest expects to open this old-site screen.
        apoio.configurar(ApoioTeste.SENHA, "1");
    }

    @After
    public void encerrar() throws Exception {
        apoio.encerrar();
    }

    @Test
    public void integraArquivosPeloSiteAntigo() throws Exception {
        // AA200000003BR carries CEP 99999999, which differs from the 30130010 the server holds for
        // it, so its answer must carry the CEP error.
        apoio.arquivo("120326000003.in",
                "1;120326000003;12345678901;senha123;MMOPRSUPQWYZ0SUTX",
                "2;AA200000001BR;01310100;300;002;10;20;30;0;7001",
                "2;AA200000002BR;20040020;400;002;10;20;30;0;7002",
                "2;AA200000003BR;99999999;500;002;10;20;30;0;7001");
        apoio.arquivo("120326000004.SVP",
                "1;120326000004;12345678901;senha123;MMOPRSUPQWYZ0SUTY",
                "2;AA200000004BR;40020000;700;002;5;15;20;0;7003");
        WebClient webClient = new LoginAntigo().login(ApoioTeste.USUARIO, ApoioTeste.SENHA);
        assertNotNull(webClient);
        JFrame principal = new JFrame();
        TelaIntegracaoAntiga[] tela = new TelaIntegracaoAntiga[1];
        SwingUtilities.invokeAndWait(() -> tela[0] = new TelaIntegracaoAntiga(principal, webClient));

        List<String> linhas = apoio.saida("120326000003");
        assertEquals("001;Plp conferida com sucesso; 120326000003", linhas.get(0));
        assertEquals("AA200000001BR;true;false;true;", linhas.get(1));
        assertTrue(linhas.get(2).startsWith("AA200000002BR;false;false;false;{"));
        assertTrue(linhas.get(2).contains("PLP 7002 já finalizada."));
        assertTrue(linhas.get(3).startsWith("AA200000003BR;true;false;false;{"));
        assertTrue(linhas.get(3).contains("CEP do destinatário não confere"));
        assertEquals(4, linhas.size());
        assertEquals("AA200000004BR;true;false;true;", apoio.saida("120326000004").get(1));
        // The server lists a PLP only the first time it is finalized, so 7001 and 7003 must each
        // appear in a successful finalize response; the wait covers the second file's PLP.
        ApoioTeste.esperar(() -> apoio.console().contains("{\"sucesso\": true, \"finalizadas\": [\"7003\"]}"));
        assertTrue(apoio.console().contains("{\"sucesso\": true, \"finalizadas\": [\"7001\"]}"));
        assertFalse(new File(apoio.sect, "120326000003.in").exists());
        assertFalse(new File(apoio.sect, "120326000004.SVP").exists());

        ApoioTeste.fecharIntegracao(tela[0], principal);
    }

    @Test
    public void loginAntigoRecusaSenhaErrada() throws Exception {
        assertNull(new LoginAntigo().login(ApoioTeste.USUARIO, "errada"));
    }
}
