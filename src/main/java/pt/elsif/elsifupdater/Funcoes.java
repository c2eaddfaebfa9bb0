package pt.elsif.elsifupdater;

public class Funcoes {

    /** Preenche o texto com zeros à esquerda até ao comprimento pedido
     * @param _texto Texto a preencher
     * @param _comprimento Comprimento final
     */
    public static String Zerar(String _texto, int _comprimento) {
        StringBuilder sb = new StringBuilder(_texto);
        while (sb.length() < _comprimento) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }

}
