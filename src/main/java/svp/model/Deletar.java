/*
 * Pairs an object string, fixed at construction, with a status string that stays null until
 * setStatus is called.
 */
package svp.model;

public class Deletar {

    String objeto = null;
    String status = null;

    public Deletar(String objeto) {
        this.objeto = objeto;
    }

    public String getObjeto() {
        return objeto;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
