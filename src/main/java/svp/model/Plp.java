/*
 * Bundles one PLP request's number, user, password and key with lists that are filled during
 * processing: PLP numbers, conferences, per-PLP errors, objects and deletions.
 */
package svp.model;

import java.util.ArrayList;

public class Plp {

    private String numero = null;
    private String usuario = null;
    private String senha = null;
    private String erro = "";
    private String chave = null;
    private ArrayList<String> plps = new ArrayList<>();
    private ArrayList<String> conferencia = new ArrayList<>();
    private ArrayList<String> erroPlp = new ArrayList<>();
    private ArrayList<Objeto> objetos = new ArrayList<>();
    private ArrayList<Deletar> deletar = new ArrayList<>();

    public Plp(String numero, String usuario, String senha, String chave) {
        this.numero = numero;
        this.usuario = usuario;
        this.senha = senha;
        this.chave = chave;
    }

    public void setErroPlp(String erro, int i) {
        // Pads with nulls up to index i and then inserts there, so on an empty list i = 2 gives
        // [null, null, erro]. When i is already below the size, later entries shift right.
        while (this.erroPlp.size() < i) {
            this.erroPlp.add(null);
        }
        this.erroPlp.add(i, erro);
    }

    public String getErroPlpIndex(int i) {
        return this.erroPlp.get(i);
    }

    public void setPlps(String nPlp, int i) {
        // add(i, …) throws IndexOutOfBoundsException when i exceeds the current size, so indexes
        // must be filled without gaps.
        this.plps.add(i, nPlp);
    }

    public ArrayList<String> getErroPlp() {
        // Returns the internal list itself, so any changes the caller makes show up here.
        return erroPlp;
    }

    public void setErroPlp(ArrayList<String> erroPlp) {
        this.erroPlp = erroPlp;
    }

    public ArrayList<Deletar> getDeletar() {
        return this.deletar;
    }

    public Deletar getDeletarIndex(int i) {
        return this.deletar.get(i);
    }

    public void setDeletar(ArrayList<Deletar> deletar) {
        this.deletar = deletar;
    }

    public void setDeletarObjeto(Deletar deletar) {
        this.deletar.add(deletar);
    }

    public void setDeletarStatus(int index, String status) {
        // The index must already exist in deletar; the status change goes to that stored entry.
        this.deletar.get(index).setStatus(status);
    }

    public ArrayList<String> getPlps() {
        return this.plps;
    }

    public String getPlpsIndex(int i) {
        return this.plps.get(i);
    }

    public void setConferencia(String etiqueta, int i) {
        // Uses the same indexed insert as setPlps, so i may not exceed the list's size.
        this.conferencia.add(i, etiqueta);
    }

    public ArrayList<String> getConferencia() {
        return this.conferencia;
    }

    public String getConferenciaIndex(int i) {
        return this.conferencia.get(i);
    }

    public void setObjetos(Objeto objeto) {
        this.objetos.add(objeto);
    }

    public ArrayList<Objeto> getObjetos() {
        return objetos;
    }

    public void setErro(String erro) {
        // Appends to the accumulated error text rather than replacing it.
        this.erro += erro;
    }

    public String getErro() {
        return this.erro;
    }

    public String getNumero() {
        return numero;
    }

    public String getUsuario() {
        return usuario;
    }

    public String getSenha() {
        return senha;
    }

    public String getChave() {
        return chave;
    }
}
