/*
 * A Swing window that edits the integration settings. It reads a Properties set from
 * ConfigurationFactory into eight text fields, lets the user change them or pick the folder with a
 * directory chooser, and writes them back as a new Properties set. The constructor fixes the call
 * order: build the components, keep the main frame, load stored values, then show the window. The
 * Salvar and Fechar buttons both build the properties, save them and, only on success, return
 * control to the main frame through closeForm. A save failure leaves the window open and shows an
 * error dialog.
 */
package svp.telas;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import svp.config.ConfigurationFactory;

/**
 * Tela de configuração da integração SECT/SVP (login, proxy e padrão de integração)
 */
public class TelaConfiguracao extends JFrame {

    /**
     * The frame that is hidden while this window is open. closeForm shows it again, so it must not
     * be null by the time any close path runs.
     */
    private JFrame telaPrincipal;
    /**
     * The last directory approved in the chooser. Only its path reaches the saved settings, by way
     * of the dbdir text field.
     */
    private File selectedFile = null;
    private JButton buscarBotao;
    private ButtonGroup buttonGroup1;
    private ButtonGroup buttonGroup2;
    private ButtonGroup buttonGroup3;
    private ButtonGroup buttonGroup4;
    private JButton closeBtn;
    /**
     * Holds the db.config value. loadFields puts "2" here when the stored file has no such key.
     */
    private JTextField dbconfig;
    private JTextField dbdir;
    private JTextField dbip;
    /**
     * Password fields for the login and the proxy. buildProperties reads them as plain strings, so
     * the passwords are saved as typed.
     */
    private JPasswordField dbpassword;
    private JPasswordField dbpasswordproxy;
    private JTextField dbporta;
    private JTextField dbuser;
    private JTextField dbuserproxy;
    private JLabel jLabel1;
    private JLabel jLabel10;
    private JLabel jLabel11;
    private JLabel jLabel12;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JLabel jLabel9;
    private JSeparator jSeparator1;
    private JSeparator jSeparator2;
    private JSeparator jSeparator3;
    private JButton saveBtn;

    /**
     * initComponents must run first, because loadFields writes into the fields it creates and may
     * disable its buttons; calling loadFields earlier would hit null fields. setVisible comes last
     * so the window first appears already filled.
     */
    public TelaConfiguracao(JFrame telaPrincipal) {
        //inicializa compenentes do formulario
        initComponents();
        // seta tela rinciapl globalmente
        this.telaPrincipal = telaPrincipal;
        //Carrega configurações existentes no arquivo de configuração
        loadFields();
        //Seta visibilidade do formulario 
        setVisible(true);
    }
    
    /**
     * Encerra o formulário de configuração
     */
    private void closeForm(){
        // Hides this window, shows the main frame again, then disposes this window to free its
        // native resources. Each of the three close paths ends here.
        setVisible(false);
        telaPrincipal.setVisible(true);
        this.dispose();
    }
    /**
     * Carrega campos do formulário com 
     * as informações preenchidas no arquivo config
     */
    private void loadFields(){
        // If checkConfig is false, nothing is loaded and every field stays empty, including
        // dbconfig, which then gets no "2" default. Saving from that state writes empty strings
        // for all eight keys.
        if(ConfigurationFactory.checkConfig()){
            try {
                // Each key below maps to exactly one field. buildProperties uses the same names,
                // so loading and then saving keeps the same eight keys.
                Properties props = ConfigurationFactory.loadConfiguration();
                dbuser.setText(props.getProperty("db.username"));
                dbpassword.setText(props.getProperty("db.password"));
                dbdir.setText(props.getProperty("db.dir"));
                dbuserproxy.setText(props.getProperty("db.userproxy"));
                dbpasswordproxy.setText(props.getProperty("db.passwordproxy"));
                dbip.setText(props.getProperty("db.ip"));
                dbporta.setText(props.getProperty("db.porta"));
                // Worked case: a stored file without db.config shows "2" in the Config. field, and
                // a later save writes db.config=2 into the new properties.
                if(props.getProperty("db.config") == null){
                    dbconfig.setText("2");
                }else{
                    dbconfig.setText(props.getProperty("db.config"));
                }
            } catch (IOException ex) {
                // falha ao carregar: os campos ficam vazios, então os botões não gravam por cima do
                // arquivo; a barra de título fecha sem gravar
                JOptionPane.showMessageDialog(this, ex.getMessage(), "Erro ao ler configuração", JOptionPane.ERROR_MESSAGE);
                saveBtn.setEnabled(false);
                closeBtn.setEnabled(false);
            }
        }
    }
    
    /**
     * Retorna um properties do conetudo digitado no formulário
     */
    private Properties buildProperties(){
        // Builds a fresh object from the current field text rather than reusing the loaded one. It
        // therefore holds only these eight keys; any other key read in loadFields is not copied
        // into it.
        Properties props = new Properties();
        props.setProperty("db.username", dbuser.getText());
        // JPasswordField.getText returns the typed characters as a String. The password value is
        // stored in the properties exactly as entered.
        props.setProperty("db.password", dbpassword.getText());
        props.setProperty("db.dir", dbdir.getText());
        props.setProperty("db.userproxy", dbuserproxy.getText());
        props.setProperty("db.passwordproxy", dbpasswordproxy.getText());
        props.setProperty("db.ip", dbip.getText());
        props.setProperty("db.porta", dbporta.getText());
        props.setProperty("db.config", dbconfig.getText());
        return props;
    }

    /**
     * Creates, labels, wires and lays out every component, then sizes and centers the frame.
     * Nothing may read a field before this method has run.
     */
    private void initComponents() {

        buttonGroup1 = new ButtonGroup();
        buttonGroup2 = new ButtonGroup();
        buttonGroup3 = new ButtonGroup();
        buttonGroup4 = new ButtonGroup();
        jLabel1 = new JLabel();
        jSeparator1 = new JSeparator();
        jLabel4 = new JLabel();
        jLabel5 = new JLabel();
        dbuser = new JTextField();
        dbpassword = new JPasswordField();
        saveBtn = new JButton();
        closeBtn = new JButton();
        jLabel6 = new JLabel();
        buscarBotao = new JButton();
        dbdir = new JTextField();
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();
        jLabel7 = new JLabel();
        dbuserproxy = new JTextField();
        jLabel8 = new JLabel();
        jSeparator2 = new JSeparator();
        dbip = new JTextField();
        jLabel9 = new JLabel();
        jLabel10 = new JLabel();
        dbporta = new JTextField();
        jLabel11 = new JLabel();
        jSeparator3 = new JSeparator();
        dbpasswordproxy = new JPasswordField();
        jLabel12 = new JLabel();
        dbconfig = new JTextField();

        // Closing through the window title bar goes through closeForm, without saving, so
        // telaPrincipal is made visible again.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        // The listener calls closeForm directly, so this path never calls buildProperties or
        // saveConfiguration.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                closeForm();
            }
        });
        setTitle("Integração SECT/SVP");

        // Font style 1 is Font.BOLD. Each section and field label uses the same bold 12-point
        // face.
        jLabel1.setFont(new Font("Noto Sans", 1, 12)); // NOI18N
        jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel1.setText("Configurações Login SVP");

        jLabel4.setFont(new Font("Noto Sans", 1, 12)); // NOI18N
        jLabel4.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel4.setText("Usuário");

        jLabel5.setFont(new Font("Noto Sans", 1, 12)); // NOI18N
        jLabel5.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel5.setText("Senha");

        saveBtn.setText("Salvar");
        // Each button listener only forwards the event to a private handler below, which keeps the
        // layout code separate from the save and close logic.
        saveBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                saveBtnActionPerformed(evt);
            }
        });

        closeBtn.setText("Fechar");
        closeBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                closeBtnActionPerformed(evt);
            }
        });

        jLabel6.setFont(new Font("Noto Sans", 1, 12)); // NOI18N
        jLabel6.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel6.setText("Pasta Sect");

        buscarBotao.setText("Buscar");
        buscarBotao.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buscarBotaoActionPerformed(evt);
            }
        });

        jLabel3.setFont(new Font("Noto Sans", 1, 12)); // NOI18N
        jLabel3.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel3.setText("Configurações Proxy");

        jLabel7.setFont(new Font("Noto Sans", 1, 12)); // NOI18N
        jLabel7.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel7.setText("Usuário");

        jLabel8.setFont(new Font("Noto Sans", 1, 12)); // NOI18N
        jLabel8.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel8.setText("Senha");

        jLabel9.setFont(new Font("Noto Sans", 1, 12)); // NOI18N
        jLabel9.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel9.setText("IP Proxy");

        jLabel10.setFont(new Font("Noto Sans", 1, 12)); // NOI18N
        jLabel10.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel10.setText("Porta");

        jLabel11.setFont(new Font("Noto Sans", 1, 12)); // NOI18N
        jLabel11.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel11.setText("Padrão Integração");

        jLabel12.setFont(new Font("Noto Sans", 1, 12)); // NOI18N
        jLabel12.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel12.setText("Config.");

        // GroupLayout needs a horizontal and a vertical group, and every component must appear in
        // both. A component left out of either one causes an error when the layout runs.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontal rules: labels are 61 wide and separators about 440. The two buttons are 220
        // each, with a stretchable gap that pushes Fechar to the right edge. dbdir is 280 wide,
        // with Buscar beside it.
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.LEADING, false)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(saveBtn, GroupLayout.PREFERRED_SIZE, 220, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(closeBtn, GroupLayout.PREFERRED_SIZE, 220, GroupLayout.PREFERRED_SIZE))
                    .addGroup(layout.createParallelGroup(Alignment.TRAILING, false)
                        .addGroup(layout.createSequentialGroup()
                            .addComponent(jLabel12, GroupLayout.PREFERRED_SIZE, 61, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(dbconfig))
                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                            .addComponent(jSeparator2, GroupLayout.PREFERRED_SIZE, 440, GroupLayout.PREFERRED_SIZE)
                            .addGroup(layout.createParallelGroup(Alignment.LEADING, false)
                                .addGroup(layout.createSequentialGroup()
                                    .addComponent(jLabel7, GroupLayout.PREFERRED_SIZE, 61, GroupLayout.PREFERRED_SIZE)
                                    .addPreferredGap(ComponentPlacement.RELATED)
                                    .addComponent(dbuserproxy))
                                .addGroup(layout.createSequentialGroup()
                                    .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                        .addComponent(jLabel9, GroupLayout.PREFERRED_SIZE, 61, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jLabel8, GroupLayout.PREFERRED_SIZE, 61, GroupLayout.PREFERRED_SIZE))
                                    .addPreferredGap(ComponentPlacement.RELATED)
                                    .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                        .addGroup(layout.createSequentialGroup()
                                            .addComponent(dbip, GroupLayout.PREFERRED_SIZE, 223, GroupLayout.PREFERRED_SIZE)
                                            .addPreferredGap(ComponentPlacement.RELATED)
                                            .addComponent(jLabel10, GroupLayout.PREFERRED_SIZE, 49, GroupLayout.PREFERRED_SIZE)
                                            .addPreferredGap(ComponentPlacement.RELATED)
                                            .addComponent(dbporta, GroupLayout.PREFERRED_SIZE, 89, GroupLayout.PREFERRED_SIZE))
                                        .addComponent(dbpasswordproxy, GroupLayout.PREFERRED_SIZE, 373, GroupLayout.PREFERRED_SIZE)))
                                .addComponent(jLabel11, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                            .addComponent(jLabel3, GroupLayout.PREFERRED_SIZE, 440, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 440, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 440, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jSeparator3, GroupLayout.PREFERRED_SIZE, 443, GroupLayout.PREFERRED_SIZE)
                            .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(Alignment.TRAILING, false)
                                    .addComponent(jLabel6, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addGroup(layout.createSequentialGroup()
                                        .addGap(10, 10, 10)
                                        .addGroup(layout.createParallelGroup(Alignment.LEADING, false)
                                            .addComponent(jLabel4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                            .addComponent(jLabel5, GroupLayout.PREFERRED_SIZE, 46, GroupLayout.PREFERRED_SIZE))))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(Alignment.LEADING, false)
                                    .addGroup(layout.createSequentialGroup()
                                        .addComponent(dbdir, GroupLayout.PREFERRED_SIZE, 280, GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(ComponentPlacement.UNRELATED)
                                        .addComponent(buscarBotao))
                                    .addComponent(dbpassword)
                                    .addComponent(dbuser))))))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jLabel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Vertical order, top to bottom: the login section (user, password, folder), the proxy
        // section (user, password, IP and port on one row), the Padrão Integração section with
        // Config., then the buttons. The final gap of 0 to Short.MAX_VALUE absorbs any extra
        // height.
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jLabel1)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jLabel4)
                    .addComponent(dbuser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(dbpassword, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel5))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jLabel6)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(dbdir, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(buscarBotao, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)))
                .addGap(18, 18, 18)
                .addComponent(jLabel3)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jSeparator2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(11, 11, 11)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(dbuserproxy, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel7))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jLabel8)
                    .addComponent(dbpasswordproxy, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jLabel9)
                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(dbip, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jLabel10)
                        .addComponent(dbporta, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                .addGap(18, 18, 18)
                .addComponent(jLabel11)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jSeparator3, GroupLayout.PREFERRED_SIZE, 5, GroupLayout.PREFERRED_SIZE)
                .addGap(12, 12, 12)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(dbconfig, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel12))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jLabel2)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(saveBtn)
                    .addComponent(closeBtn))
                .addGap(0, 6, Short.MAX_VALUE))
        );

        // pack must come before setLocationRelativeTo, because centering uses the packed size. A
        // null argument centers the window on the screen.
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Does the same as the save handler: build the properties, save them, then close. The window
     * closes only if saveConfiguration returns without an IOException.
     */
    private void closeBtnActionPerformed(ActionEvent evt) {
         try {
            Properties props = buildProperties();
            ConfigurationFactory.saveConfiguration(props);
            closeForm();
            }catch (IOException ex){
                // On failure closeForm is skipped, so the window stays open with the typed values
                // and the user can retry or close through the title bar.
                JOptionPane.showMessageDialog(this, ex.getMessage(), "Erro ao gravar configuração", JOptionPane.ERROR_MESSAGE);
            }  
    }

    /**
     * Any IOException from saveConfiguration is reported in a dialog, and closeForm is skipped, so
     * the main frame stays hidden until a later close succeeds.
     */
    private void saveBtnActionPerformed(ActionEvent evt) {
        try {
            Properties props = buildProperties();
            ConfigurationFactory.saveConfiguration(props);
            
            // Reached only after saveConfiguration returns normally, so the window never closes on
            // a failed write.
            closeForm();
            }catch (IOException ex){
                JOptionPane.showMessageDialog(this, ex.getMessage(), "Erro ao gravar configuração", JOptionPane.ERROR_MESSAGE);
            }
    }

    private void buscarBotaoActionPerformed(ActionEvent evt) {
        // A new chooser is made on each click, so it does not remember the directory picked last
        // time.
        JFileChooser fileChooser = new JFileChooser();
        // With DIRECTORIES_ONLY, the approved selection is a folder and not a file, which matches
        // the dbdir setting.
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        // The dialog has a null parent, so it is placed on its own rather than over this frame.
        // The call blocks until the user approves, cancels or an error occurs.
        int result = fileChooser.showOpenDialog(null);

        // Only APPROVE_OPTION changes the field. Cancel and error results both take the else
        // branch, and dbdir keeps its earlier text.
        if (result == JFileChooser.APPROVE_OPTION) {
            selectedFile = fileChooser.getSelectedFile();
            // The chosen path becomes the visible dbdir text. It is saved only when Salvar or
            // Fechar succeeds.
            dbdir.setText(selectedFile.getPath());
        } else {
            // This message also appears when the dialog is closed or fails with an error, not only
            // when the user cancels.
            JOptionPane.showMessageDialog(null, "Voce nao selecionou nenhum diretorio");
        }
    }

}
