/*
 * Checks the security code that comes with an integration file. The constructor derives the
 * expected code once from the file name and the user, and verificaCodigoSeguranca compares the
 * supplied code with it.
 */
package svp.config;

/**
 * Classe Seguranca - Validação do código de segurança do arquivo de integração
 *
 */
public class Seguranca {

    private String nomeArquivo = null;
    private String usuario = null;
    private String codigo = null;
    private String teste = null;
    private String codificada = null;
    private int fator = 0;

    public Seguranca(String nomeArquivo, String usuario, String codigo) {
        this.nomeArquivo = nomeArquivo;
        this.usuario = usuario;
        this.codigo = codigo;

        teste = gerarCodigoSeguranca(nomeArquivo, usuario);
        fator = gerarFator(nomeArquivo);
        codificada = gerarCodificacao(teste, fator);
    }

    /**
     * Weights the first three two-character pairs of the name by 2, 3 and 1, so pairs 10, 20 and
     * 30 give 20 + 60 + 30 = 110. A name shorter than six characters, or one with non-digits
     * there, throws inside the constructor.
     */
    private int gerarFator(String nomeArquivo) {
        int dia = Integer.parseInt(nomeArquivo.substring(0, 2));
        int mes = Integer.parseInt(nomeArquivo.substring(2, 4));
        int ano = Integer.parseInt(nomeArquivo.substring(4, 6));
        return (dia * 2) + (mes * 3) + ano;
    }

    private String gerarCodificacao(String codigo, int fator) {
        String retorno = "";
        for (int i = 0; i < codigo.length(); i++) {
            char c = codigo.charAt(i);
            int ascii = c;
            // Shifts each character up by fator/2 plus half its position. A result outside A–Z and
            // a–z becomes '0'. With fator 110, '1' (49) at position 0 becomes 49 + 55 = 104, which
            // is 'h'.
            ascii = ascii + (fator / 2) + (i / 2);
            if ((ascii > 64 && ascii < 91) || (ascii > 96 && ascii < 123)) {
                c = (char) ascii;
            } else {
                c = '0';
            }
            retorno += c;
        }
        return retorno;
    }

    private String gerarCodigoSeguranca(String nomeArquivo, String usuario) {
        String retorno = "";
        // Builds a 17-character code from 2 name digits, 5 user characters, 2 name digits, the
        // other 6 user characters and the last 2 name digits. Any other lengths give an empty
        // string.
        if (nomeArquivo.length() == 12 && usuario.length() == 11) {
            retorno += nomeArquivo.substring(6, 8);
            retorno += usuario.substring(0, 5);
            retorno += nomeArquivo.substring(8, 10);
            retorno += usuario.substring(5);
            retorno += nomeArquivo.substring(10);
        }
        return retorno;
    }

    public boolean verificaCodigoSeguranca() {
        boolean verifica = false;
        // Número ou usuário fora do tamanho não geram código: nenhum código é aceito.
        if (!codificada.isEmpty() && codigo.equals(codificada)) {
            verifica = true;
        }
        return verifica;
    }
}
