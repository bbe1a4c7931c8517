/*
 * Holds one shipped object's label, weight, CEP, packaging type, dimensions and PLP number. It
 * also carries the validation and change statuses and an error text that accumulates as later
 * steps set them.
 */
package svp.model;

public class Objeto {

    String etiqueta = null;
    String peso = null;
    String cep = null;
    String tEmbalagem = null;
    String altura = "0", largura = "0", comprimento = "0", diametro = "0";
    String plp = null;
    String erro = "";
    String statusValidar, statusAlterar;
    /**
     * Stays 999999 until setStatusPlp is called.
     */
    int statusPlp = 999999;

    public Objeto(String etiqueta, String cep, String peso, String tEmbalagem, String altura, String largura, String comprimento, String diametro, String plp) {

        // Altura, largura and comprimento must be integer strings or parseInt throws. Diametro is
        // kept as given.
        int vet[] = new int[3];
        vet[0] = Integer.parseInt(altura);
        vet[1] = Integer.parseInt(largura);
        vet[2] = Integer.parseInt(comprimento);

        int aux = 0;

        // Sorts the three dimensions ascending. For 30, 10, 20 the swaps give 10, 20, 30, so
        // altura gets the smallest, largura the middle and comprimento the largest, whatever order
        // they arrived in.
        for (int i = 0; i < vet.length; i++) {
            for (int j = 0; j < vet.length; j++) {
                if (vet[i] < vet[j]) {
                    aux = vet[i];
                    vet[i] = vet[j];
                    vet[j] = aux;
                }
            }
        }

        this.etiqueta = etiqueta;
        this.peso = peso;
        this.cep = cep;
        this.tEmbalagem = tEmbalagem;
        this.altura = Integer.toString(vet[0]);
        this.largura = Integer.toString(vet[1]);
        this.comprimento = Integer.toString(vet[2]);
        this.diametro = diametro;
        this.plp = plp;
    }

    public void setStatusPlp(int status) {
        this.statusPlp = status;
    }

    public int getStatusPlp() {
        return this.statusPlp;
    }

    public void setValidar(String status) {
        this.statusValidar = status;
    }

    public String getValidar() {
        return this.statusValidar;
    }

    public void setAlterar(String status) {
        this.statusAlterar = status;
    }

    public String getAlterar() {
        return this.statusAlterar;
    }

    public void setErro(String erro) {
        // Appends to the existing text instead of replacing it; erro starts as an empty string.
        this.erro += erro;
    }

    public String getErro() {
        return this.erro;
    }

    public String getEtiqueta() {
        return etiqueta;
    }

    public String getPeso() {
        return peso;
    }

    public String getCep() {
        return cep;
    }

    public String getTEmbalagem() {
        return tEmbalagem;
    }

    public void setTEmbalagem(String embalagem) {
        this.tEmbalagem = embalagem;
    }

    public String getAltura() {
        return altura;
    }

    /**
     * The dimension setters store the value as given, without the ascending order the constructor
     * applies.
     */
    public void setAltura(String altura) {
        this.altura = altura;
    }

    public String getLargura() {
        return largura;
    }

    public void setLargura(String largura) {
        this.largura = largura;
    }

    public String getComprimento() {
        return comprimento;
    }

    public void setComprimento(String comprimento) {
        this.comprimento = comprimento;
    }

    public String getDiametro() {
        return diametro;
    }

    public String getPlp() {
        return plp;
    }
}
