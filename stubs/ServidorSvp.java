/*
 * Substituto (stand-in) do servidor SVP, para rodar e testar a Integração SECT/SVP nesta máquina sem
 * chamar o servidor real. Não é o SVP: guarda em memória as contas e os objetos lidos de um arquivo
 * de dados (o formato está em stubs/svp-dados.txt) e as sessões que abre (cookie SVPSESSAO), e
 * responde à API (/api/...) e ao site antigo (/core/..., /app/...) como o programa os chama.
 * Imprime uma linha por requisição: método, caminho e resposta.
 *
 * Uso: java stubs/ServidorSvp.java PORTA ARQUIVO_DE_DADOS
 * e o programa com -Dsvp.url=http://127.0.0.1:PORTA
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ServidorSvp {

    static class Objeto {
        String plp;
        String cep;
        boolean conferido = false;
        String medidas = null;
    }

    private final Map<String, String> contas = new HashMap<>();
    private final Map<String, Objeto> objetos = new HashMap<>();
    private final Set<String> plpsFinalizadas = new HashSet<>();
    /** Sessões abertas (cookie) e, de cada uma, as PLPs em que ela conferiu algum objeto. */
    private final Map<String, Set<String>> sessoes = new HashMap<>();

    public static void main(String[] args) throws IOException {
        ServidorSvp svp = new ServidorSvp();
        for (String linha : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8)) {
            String[] campos = linha.trim().split(";");
            if (campos[0].equals("conta")) {
                svp.contas.put(campos[1], campos[2]);
            } else if (campos[0].equals("objeto")) {
                Objeto objeto = new Objeto();
                objeto.plp = campos[2];
                objeto.cep = campos[3];
                svp.objetos.put(campos[1], objeto);
                if (campos[4].equals("s")) {
                    svp.plpsFinalizadas.add(objeto.plp);
                }
            }
        }
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        // um único executor: as requisições são atendidas uma a uma, sem disputa pelo estado
        servidor.createContext("/", svp::atender);
        servidor.start();
        System.out.println("Servidor SVP (substituto) em http://127.0.0.1:" + args[0]);
    }

    private void atender(HttpExchange troca) throws IOException {
        String metodo = troca.getRequestMethod();
        String caminho = troca.getRequestURI().getPath();
        Map<String, String> p = parametros(troca.getRequestURI().getRawQuery());
        p.putAll(parametros(new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String sessao = sessao(troca);
        String tipo = "application/json";
        String resposta;
        int status = 200;

        if (caminho.equals("/api/autentica.php")) {
            String usuario = p.getOrDefault("usuario", "");
            String senha = p.getOrDefault("senha", "");
            if (usuario.isEmpty() || senha.isEmpty()) {
                resposta = falha("Informe usuário e senha.");
            } else if (senha.equals(contas.get(usuario))) {
                abrirSessao(troca);
                resposta = "{\"erro\": false}";
            } else {
                resposta = "{\"erro\": true, \"mensagem\": \"Usuário ou senha inválidos.\"}";
            }
        } else if (caminho.equals("/core/seguranca/entrar.php")) {
            tipo = "text/html";
            String erro = "";
            if (metodo.equals("POST")) {
                if (p.containsKey("password") && p.get("password").equals(contas.get(p.get("username")))) {
                    abrirSessao(troca);
                    erro = null;
                } else {
                    erro = "<div id=\"credential.errors\">Usuário ou senha inválidos.</div>";
                }
            }
            resposta = erro == null ? pagina("Conferência de objetos", "")
                    : pagina("Entrar", "<form id=\"fm1\" method=\"post\" action=\"entrar.php\">"
                    + "<input type=\"text\" name=\"username\"/><input type=\"password\" name=\"password\"/>"
                    + "<a href=\"#\" onclick=\"document.getElementById('fm1').submit(); return false;\">ENTRAR</a>"
                    + "</form>" + erro);
        } else if (sessao == null) {
            resposta = falha("Usuário não autenticado");
        } else if (caminho.startsWith("/api/plp.php")) {
            resposta = plp(caminho.substring("/api/plp.php".length()).replace("/", ""));
        } else if (caminho.startsWith("/api/objeto.php")) {
            String etiqueta = caminho.substring("/api/objeto.php".length()).replace("/", "");
            if (metodo.equals("POST")) {
                resposta = alterar(sessao, etiqueta, p);
            } else if (metodo.equals("DELETE")) {
                resposta = deletar(etiqueta);
            } else {
                resposta = validar(etiqueta);
            }
        } else if (caminho.equals("/api/finaliza_conferencia.php")) {
            resposta = finalizar(sessao, p.get("plp"));
        } else if (caminho.equals("/app/conferencia/objetos/index.php")) {
            tipo = "text/html";
            resposta = pagina("Conferência de objetos", "");
        } else if (caminho.equals("/app/conferencia/objetos/carrega_plp.php")) {
            resposta = plp(p.getOrDefault("etiqueta", ""));
        } else if (caminho.equals("/app/conferencia/objetos/valida_etiqueta.php")) {
            resposta = validar(p.getOrDefault("etiqueta", ""));
        } else if (caminho.equals("/app/conferencia/objetos/altera_objeto.php")) {
            resposta = alterar(sessao, p.getOrDefault("etiqueta", ""), p);
        } else if (caminho.equals("/app/conferencia/objetos/finaliza_conferencia.php")) {
            resposta = finalizar(sessao, null);
        } else {
            status = 404;
            resposta = falha("Página não encontrada");
        }

        System.out.println(metodo + " " + troca.getRequestURI() + " -> " + status + " "
                + (tipo.equals("text/html") ? "(página html)" : resposta));
        byte[] corpo = resposta.getBytes(StandardCharsets.UTF_8);
        troca.getResponseHeaders().set("Content-Type", tipo + "; charset=UTF-8");
        troca.sendResponseHeaders(status, corpo.length);
        try (OutputStream saida = troca.getResponseBody()) {
            saida.write(corpo);
        }
    }

    private String plp(String etiqueta) {
        Objeto objeto = objetos.get(etiqueta);
        if (etiqueta.isEmpty()) {
            return falha("Informe a etiqueta do objeto.");
        } else if (objeto == null) {
            return falha("Objeto " + etiqueta + " não encontrado.");
        } else if (plpsFinalizadas.contains(objeto.plp)) {
            return falha("PLP " + objeto.plp + " já finalizada.");
        }
        return "{\"sucesso\": true, \"plp\": \"" + objeto.plp + "\"}";
    }

    private String validar(String etiqueta) {
        Objeto objeto = objetos.get(etiqueta);
        if (objeto == null) {
            return falha("Objeto " + etiqueta + " não encontrado.");
        }
        return "{\"sucesso\": true, \"conferido\": " + objeto.conferido + "}";
    }

    private String alterar(String sessao, String etiqueta, Map<String, String> p) {
        Objeto objeto = objetos.get(etiqueta);
        if (objeto == null) {
            return falha("Objeto " + etiqueta + " não encontrado.");
        } else if (!objeto.cep.equals(p.get("cep_destinatario"))) {
            return falha("CEP do destinatário não confere com o objeto " + etiqueta + ".");
        }
        double peso;
        try {
            peso = Double.parseDouble(p.get("peso"));
        } catch (NumberFormatException | NullPointerException ex) {
            peso = 0;
        }
        if (!(peso > 0)) {
            return falha("Peso inválido para o objeto " + etiqueta + ".");
        }
        objeto.conferido = true;
        objeto.medidas = p.get("peso") + "g " + p.get("altura") + "x" + p.get("largura") + "x" + p.get("comprimento")
                + " d" + p.get("diametro") + " embalagem " + p.get("tipo_embalagem");
        sessoes.get(sessao).add(objeto.plp);
        return "{\"sucesso\": true, \"medidas\": \"" + objeto.medidas + "\"}";
    }

    private String deletar(String etiqueta) {
        Objeto objeto = objetos.get(etiqueta);
        if (objeto == null || !objeto.conferido) {
            return falha("Objeto " + etiqueta + " não conferido.");
        }
        objeto.conferido = false;
        objeto.medidas = null;
        return "{\"sucesso\": true}";
    }

    /** Finaliza a PLP informada ou, sem ela, as PLPs em que a sessão conferiu objetos. */
    private String finalizar(String sessao, String plp) {
        Set<String> candidatas = new LinkedHashSet<>();
        if (plp != null) {
            candidatas.add(plp);
        } else {
            candidatas.addAll(sessoes.get(sessao));
        }
        List<String> finalizadas = new ArrayList<>();
        for (String numero : candidatas) {
            boolean existe = objetos.values().stream().anyMatch(o -> o.plp.equals(numero));
            if (existe && plpsFinalizadas.add(numero)) {
                finalizadas.add("\"" + numero + "\"");
            }
        }
        if (finalizadas.isEmpty()) {
            return falha(plp != null ? "PLP " + plp + " inexistente ou já finalizada." : "Nenhuma PLP a finalizar.");
        }
        return "{\"sucesso\": true, \"finalizadas\": " + finalizadas + "}";
    }

    private void abrirSessao(HttpExchange troca) {
        String sessao = UUID.randomUUID().toString();
        sessoes.put(sessao, new LinkedHashSet<>());
        troca.getResponseHeaders().add("Set-Cookie", "SVPSESSAO=" + sessao + "; Path=/");
    }

    private String sessao(HttpExchange troca) {
        for (String cabecalho : troca.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
            for (String cookie : cabecalho.split(";")) {
                String[] par = cookie.trim().split("=", 2);
                if (par[0].equals("SVPSESSAO") && par.length == 2 && sessoes.containsKey(par[1])) {
                    return par[1];
                }
            }
        }
        return null;
    }

    private static Map<String, String> parametros(String texto) {
        Map<String, String> p = new HashMap<>();
        if (texto != null && !texto.isEmpty()) {
            for (String par : texto.split("&")) {
                String[] nomeValor = par.split("=", 2);
                p.put(URLDecoder.decode(nomeValor[0], StandardCharsets.UTF_8),
                        nomeValor.length > 1 ? URLDecoder.decode(nomeValor[1], StandardCharsets.UTF_8) : "");
            }
        }
        return p;
    }

    private static String falha(String mensagem) {
        return "{\"sucesso\": false, \"mensagem\": \"" + mensagem + "\"}";
    }

    private static String pagina(String titulo, String corpo) {
        return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>SVP - " + titulo + "</title></head>"
                + "<body><h1>" + titulo + "</h1>" + corpo + "</body></html>";
    }
}
