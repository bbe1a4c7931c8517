/*
 * Drives TelaPrincipal on the Swing thread against a local SVP server, clicking its buttons and
 * answering its dialogs as a user would. It checks that the configured value picks the API or the
 * old-site integration screen. It also checks that a missing configuration or a refused login
 * keeps the main screen up. Finally, it checks that the configuration screen saves, cancels and
 * handles an unreadable db.properties, each time returning to the main screen.
 */
package svp.telas;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import svp.ApoioTeste;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A tela principal junta a configuração, o login e as telas de integração.
 */
public class TelaPrincipalTest {

    private ApoioTeste apoio;
    private TelaPrincipal principal;

    @Before
    public void preparar() throws Exception {
        apoio = new ApoioTeste();
        // There is no configurar call here: the first test writes db.properties itself, and the
        // others need it absent at first.
        apoio.iniciarServidor("AA100000001BR;6001;01310100;n");
        SwingUtilities.invokeAndWait(() -> {
            principal = new TelaPrincipal();
            principal.setVisible(true);
        });
    }

    @After
    public void encerrar() throws Exception {
        apoio.encerrar();
    }

    /**
     * Frame.getFrames also returns frames already closed, so only a showing one counts; the result
     * is null when no frame of that class is showing.
     */
    private static JFrame aberta(Class<?> classe) {
        for (Frame janela : Frame.getFrames()) {
            if (classe.isInstance(janela) && janela.isShowing()) {
                return (JFrame) janela;
            }
        }
        return null;
    }

    /** Abre a tela de integração do padrão configurado e, ao fechá-la, volta à tela principal. */
    private void iniciarEFechar(Class<?> classe) throws Exception {
        ApoioTeste.clicar(principal, "Iniciar Integração");
        ApoioTeste.esperar(() -> aberta(classe) != null);
        assertFalse(principal.isVisible());
        ApoioTeste.fecharIntegracao(aberta(classe), principal);
    }

    @Test
    public void iniciaAIntegracaoDoPadraoConfigurado() throws Exception {
        // Value 2 must open TelaIntegracao after an autentica.php login. Value 1, written just
        // before the second click, must open TelaIntegracaoAntiga after the old site's entrar.php
        // form, so the value on disk at each click is the one used.
        apoio.configurar(ApoioTeste.SENHA, "2");
        iniciarEFechar(TelaIntegracao.class);
        assertTrue(apoio.console().contains("POST /api/autentica.php -> 200 {\"erro\": false}"));

        apoio.configurar(ApoioTeste.SENHA, "1");
        iniciarEFechar(TelaIntegracaoAntiga.class);
        assertTrue(apoio.console().contains("POST /core/seguranca/entrar.php"));
    }

    @Test
    public void naoIniciaSemConfiguracaoOuComLoginRecusado() throws Exception {
        // No db.properties exists yet, so the click must warn about configuring and send no login
        // request to the server.
        ApoioTeste.clicar(principal, "Iniciar Integração");
        assertTrue(ApoioTeste.responder(JOptionPane.OK_OPTION).contains("Configure"));
        assertFalse(apoio.console().contains("autentica"));

        apoio.configurar("errada", "2");
        ApoioTeste.clicar(principal, "Iniciar Integração");
        assertEquals("Usuário ou senha inválidos.", ApoioTeste.responder(JOptionPane.OK_OPTION));

        apoio.configurar("", "2");
        ApoioTeste.clicar(principal, "Iniciar Integração");
        assertTrue(ApoioTeste.responder(JOptionPane.OK_OPTION).contains("Informe usuário e senha."));
        // After three refusals, the main screen is still up and no integration screen is showing.
        assertTrue(principal.isVisible());
        assertEquals(null, aberta(TelaIntegracao.class));
    }

    /**
     * Salvar grava db.properties; fechar pela barra de título não grava; os dois voltam à principal.
     * Um db.properties que não se lê é avisado, e os botões não gravam por cima dele.
     */
    @Test
    public void configuracaoVoltaATelaPrincipal() throws Exception {
        File propriedades = new File(apoio.trabalho, "db.properties");
        // A directory in place of db.properties makes reading the configuration fail, which drives
        // the warning path.
        propriedades.mkdir();
        ApoioTeste.clicar(principal, "Configuração");
        assertTrue(ApoioTeste.responder(JOptionPane.OK_OPTION).contains("db.properties"));
        ApoioTeste.esperar(() -> aberta(TelaConfiguracao.class) != null);
        JFrame ilegivel = aberta(TelaConfiguracao.class);
        assertFalse(((JButton) ApoioTeste.campo(ilegivel, "saveBtn")).isEnabled());
        assertFalse(((JButton) ApoioTeste.campo(ilegivel, "closeBtn")).isEnabled());
        SwingUtilities.invokeAndWait(() -> ilegivel.dispatchEvent(new WindowEvent(ilegivel, WindowEvent.WINDOW_CLOSING)));
        ApoioTeste.esperar(() -> principal.isVisible() && aberta(TelaConfiguracao.class) == null);
        // The empty directory is removed so the next save can create the file.
        propriedades.delete();

        ApoioTeste.clicar(principal, "Configuração");
        ApoioTeste.esperar(() -> aberta(TelaConfiguracao.class) != null);
        JFrame configuracao = aberta(TelaConfiguracao.class);
        assertFalse(principal.isVisible());
        // Fields are reached through reflection by their declared names, dbuser and dbconfig, and
        // set on the Swing thread.
        ApoioTeste.preencher(configuracao, "dbuser", ApoioTeste.USUARIO);
        ApoioTeste.preencher(configuracao, "dbconfig", "1");
        ApoioTeste.clicar(configuracao, "Salvar");
        ApoioTeste.esperar(() -> principal.isVisible());
        // The file is read back as ISO-8859-1, the same charset ApoioTeste uses when it writes
        // db.properties.
        String salvo = new String(Files.readAllBytes(propriedades.toPath()), "ISO-8859-1");
        assertTrue(salvo.contains("db.username=" + ApoioTeste.USUARIO));
        assertTrue(salvo.contains("db.config=1"));

        ApoioTeste.clicar(principal, "Configuração");
        ApoioTeste.esperar(() -> aberta(TelaConfiguracao.class) != null);
        JFrame outra = aberta(TelaConfiguracao.class);
        ApoioTeste.preencher(outra, "dbuser", "outro");
        SwingUtilities.invokeAndWait(() -> outra.dispatchEvent(new WindowEvent(outra, WindowEvent.WINDOW_CLOSING)));
        ApoioTeste.esperar(() -> principal.isVisible() && aberta(TelaConfiguracao.class) == null);
        // The file must match the text saved earlier exactly, so the edited user outro was not
        // written.
        assertEquals(salvo, new String(Files.readAllBytes(propriedades.toPath()), "ISO-8859-1"));
    }
}
