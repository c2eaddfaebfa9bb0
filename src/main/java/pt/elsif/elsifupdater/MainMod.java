package pt.elsif.elsifupdater;

public class MainMod {

    public static String AppVersion = ""; // Versão da aplicação, no formato 000100000005 (v1.5)

}
