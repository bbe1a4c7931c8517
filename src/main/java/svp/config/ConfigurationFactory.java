package svp.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Classe para tratar do arquivo de configuração db.properties.
 *
 */
public class ConfigurationFactory {

    /**
     * Método para verificar se o arquivo db.properties existe no diretório
     * de trabalho do software.
     */
    public static boolean checkConfig() {
	//Nome do arquivo de configuração e busca em qual path o software esta instalado.
	String fname = System.getProperty("user.dir") + File.separator + "db.properties";
	//Define o objeto que aponta para o arquivo de configuração no diretório de trabalho.
	File fp = new File(fname);
	//Verificar no diretório de trabalho a existência do arquivo db.properties.
	return (fp.exists());
    }

    /**
     * Método para Ler o db.properties contendo as informações de configuração.
     * Baseado no path de instalação do software.
     */
    public static Properties loadConfiguration() throws IOException {
	// The path comes from the JVM's working directory ("user.dir"), not from where the jar sits,
	// so starting the program from another folder reads a different db.properties.
	String file = System.getProperty("user.dir") + File.separator + "db.properties";
	return loadConfiguration(file);
    }

    /**
     * Lê as configurações a partir do arquivo informado como parâmetro.
     */
    public static Properties loadConfiguration(String file) throws IOException {
	Properties props = new Properties();
	File fp = new File(file);
	// A missing file raises FileNotFoundException, an IOException. The stream is closed even if
	// load fails, and Properties.load reads the bytes as ISO 8859-1.
	try (FileInputStream in = new FileInputStream(fp)) {
	    props.load(in);
	}
	return props;
    }

    /**
     * Método usado para recriar o arquivo, salva no path de instalação do
     * software o db.properties.
     */
    public static void saveConfiguration(Properties props) throws IOException {
	//Nome do arquivo de configuração e busca em qual path o software esta instalado.
	String config = System.getProperty("user.dir") + File.separator + "db.properties";
	// FileOutputStream truncates any existing file, so only the keys in props survive. store also
	// writes the comment line and a timestamp line above them.
	try (FileOutputStream out = new FileOutputStream(new File(config))) {
	    props.store(out, "gerado por Integração SECT/SVP");
	}
    }
}
