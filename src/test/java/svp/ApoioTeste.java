package svp;

import java.awt.Container;
import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Apoio dos testes: o substituto do servidor SVP (stubs/ServidorSvp.java) num processo, a pasta de
 * trabalho com db.properties e a leitura das telas e diálogos abertos.
 */
public class ApoioTeste {

    public static final String USUARIO = "12345678901";
    public static final String SENHA = "senha123";

    public final File trabalho;
    public final File sect;
    public final int porta;
    private final String userDir = System.getProperty("user.dir");
    private Process servidor;

    /** Pasta de trabalho temporária (user.dir) com a pasta SECT dentro e a porta do servidor. */
    public ApoioTeste() throws IOException {
        trabalho = Files.createTempDirectory("svp").toFile();
        sect = new File(trabalho, "sect");
        sect.mkdir();
        try (ServerSocket socket = new ServerSocket(0)) {
            porta = socket.getLocalPort();
        }
        // Points user.dir at the temporary folder, where configurar writes db.properties. encerrar
        // puts the old value back.
        System.setProperty("user.dir", trabalho.getPath());
        System.setProperty("svp.url", "http://127.0.0.1:" + porta);
    }

    /** Inicia o substituto com a conta de teste e os objetos dados ("etiqueta;plp;cep;s|n"). */
    public void iniciarServidor(String... objetos) throws Exception {
        List<String> dados = new ArrayList<>();
        dados.add("conta;" + USUARIO + ";" + SENHA);
        for (String objeto : objetos) {
            dados.add("objeto;" + objeto);
        }
        File arquivo = new File(trabalho, "dados.txt");
        Files.write(arquivo.toPath(), dados, StandardCharsets.UTF_8);
        // Output is appended, so console.txt keeps the lines of every server started in this
        // folder, including those from before a restart.
        servidor = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/ServidorSvp.java", String.valueOf(porta), arquivo.getPath())
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(trabalho, "console.txt")))
                .start();
        // The server counts as started only once its port accepts a connection. It has up to 40 s.
        esperar(() -> {
            try (Socket socket = new Socket("127.0.0.1", porta)) {
                return true;
            } catch (IOException ex) {
                return false;
            }
        });
    }

    public void pararServidor() throws InterruptedException {
        // waitFor makes sure the process has ended before a restart binds the same port again.
        servidor.destroy();
        servidor.waitFor();
    }

    /** O que o substituto imprimiu: uma linha por requisição. */
    public String console() throws IOException {
        return new String(Files.readAllBytes(new File(trabalho, "console.txt").toPath()), StandardCharsets.UTF_8);
    }

    public void configurar(String senha, String padrao) throws IOException {
        Files.write(new File(trabalho, "db.properties").toPath(), Arrays.asList(
                "db.username=" + USUARIO, "db.password=" + senha, "db.dir=" + sect.getPath(),
                "db.userproxy=", "db.passwordproxy=", "db.ip=", "db.porta=", "db.config=" + padrao),
                StandardCharsets.ISO_8859_1);
    }

    /** Escreve um arquivo de integração na pasta SECT, em ISO-8859-1 como o SECT grava. */
    public void arquivo(String nome, String... linhas) throws IOException {
        Files.write(new File(sect, nome).toPath(), Arrays.asList(linhas), StandardCharsets.ISO_8859_1);
    }

    /** As linhas do .out da PLP dada, esperando até que ele apareça na pasta SECT. */
    public List<String> saida(String numero) throws Exception {
        File out = new File(sect, numero + ".out");
        esperar(() -> out.exists());
        return Files.readAllLines(out.toPath(), StandardCharsets.ISO_8859_1);
    }

    public void encerrar() throws InterruptedException {
        System.setProperty("user.dir", userDir);
        if (servidor != null) {
            pararServidor();
        }
    }

    /**
     * Polls every 200 ms and fails after about 40 s. An exception thrown by the condition ends the
     * wait at once.
     */
    public static void esperar(Callable<Boolean> condicao) throws Exception {
        long limite = System.currentTimeMillis() + 40000;
        while (!condicao.call()) {
            if (System.currentTimeMillis() > limite) {
                fail("condição não atendida em 40 s");
            }
            Thread.sleep(200);
        }
    }

    /** Clica, fora desta thread, no botão de texto dado: o clique pode abrir um diálogo modal. */
    public static void clicar(Container tela, String texto) {
        AbstractButton botao = botao(tela, texto);
        if (botao == null) {
            fail("botão " + texto + " não encontrado");
        }
        // invokeLater keeps the test thread free when the click opens a modal dialog. fail throws,
        // so botao is never null here.
        SwingUtilities.invokeLater(() -> botao.doClick());
    }

    /**
     * Depth-first search over nested containers. It returns the first button whose text matches
     * exactly, or null.
     */
    private static AbstractButton botao(Container tela, String texto) {
        for (Component componente : tela.getComponents()) {
            if (componente instanceof AbstractButton && texto.equals(((AbstractButton) componente).getText())) {
                return (AbstractButton) componente;
            } else if (componente instanceof Container) {
                AbstractButton botao = botao((Container) componente, texto);
                if (botao != null) {
                    return botao;
                }
            }
        }
        return null;
    }

    /** Espera o diálogo JOptionPane aberto, responde com o valor dado e devolve sua mensagem. */
    public static String responder(int valor) throws Exception {
        JOptionPane[] painel = new JOptionPane[1];
        esperar(() -> {
            for (Window janela : Window.getWindows()) {
                if (janela instanceof JDialog && janela.isShowing()) {
                    // Assumes the first showing JDialog holds a JOptionPane as its first content
                    // component. Any other dialog makes this cast throw.
                    painel[0] = (JOptionPane) ((JDialog) janela).getContentPane().getComponent(0);
                    return true;
                }
            }
            return false;
        });
        // Setting the value on the Swing thread answers and closes the dialog, as if its button
        // had been pressed.
        SwingUtilities.invokeAndWait(() -> painel[0].setValue(valor));
        return String.valueOf(painel[0].getMessage());
    }

    /** "Fechar" da tela de integração: confirma, e a tela some e a principal volta. */
    public static void fecharIntegracao(Window tela, Window principal) throws Exception {
        clicar((Container) tela, "Fechar");
        // The confirmation asked on closing must mention "finalizar".
        assertTrue(responder(JOptionPane.YES_OPTION).contains("finalizar"));
        esperar(() -> principal.isVisible() && !tela.isDisplayable());
    }

    /** Escreve no campo de texto de nome dado da tela, na thread do Swing. */
    public static void preencher(Object tela, String nome, String texto) throws Exception {
        JTextComponent campo = (JTextComponent) campo(tela, nome);
        SwingUtilities.invokeAndWait(() -> campo.setText(texto));
    }

    public static Object campo(Object objeto, String nome) throws ReflectiveOperationException {
        // getDeclaredField sees only fields declared in the object's own class, not inherited
        // ones.
        java.lang.reflect.Field campo = objeto.getClass().getDeclaredField(nome);
        campo.setAccessible(true);
        return campo.get(objeto);
    }
}
