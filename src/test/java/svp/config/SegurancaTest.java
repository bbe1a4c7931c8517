/*
 * Checks how Seguranca verifies a security code against a twelve-digit number and an eleven-digit
 * user. One known triple passes, and any single change or wrong length fails.
 */
package svp.config;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SegurancaTest {

    @Test
    public void aceitaSomenteOCodigoDoNumeroEDoUsuario() {
        assertTrue(new Seguranca("120326000001", "12345678901", "MMOPRSUPQWYZ0SUTV").verificaCodigoSeguranca());
        // Changing only the last character of the code, the number or the user turns the accepted
        // triple into a rejected one.
        assertFalse(new Seguranca("120326000001", "12345678901", "MMOPRSUPQWYZ0SUTW").verificaCodigoSeguranca());
        assertFalse(new Seguranca("120326000002", "12345678901", "MMOPRSUPQWYZ0SUTV").verificaCodigoSeguranca());
        assertFalse(new Seguranca("120326000001", "12345678902", "MMOPRSUPQWYZ0SUTV").verificaCodigoSeguranca());
    }

    @Test
    public void recusaNumeroOuUsuarioForaDoTamanho() {
        assertFalse(new Seguranca("12032600001", "12345678901", "MMOPRSUPQWYZ0SUTV").verificaCodigoSeguranca());
        assertFalse(new Seguranca("120326000001", "1234567890", "MMOPRSUPQWYZ0SUTV").verificaCodigoSeguranca());
        assertFalse(new Seguranca("12032600001", "12345678901", "").verificaCodigoSeguranca());
    }
}
