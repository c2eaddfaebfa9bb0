/*
 * Static helpers with file-operation signatures that return fixed results whatever their
 * arguments: 0 for GetFileSize and an empty string for the String methods. SendFileChuk and
 * KillFile also reset lastErrorMsg to empty.
 */
package pt.elsif.elsifupdater;

public class WS_FuncoesComuns {
	
	/**
	 * Shared static text, reset to empty by SendFileChuk and KillFile.
	 */
	public static String lastErrorMsg = "";

	public interface onLockUnlockCompletedListener {
		/**
		 * The parameter is spelled "sucess" as declared.
		 */
		public void onLockUnlockCompleted(boolean sucess, String result);
	}

	public static long GetFileSize(String _fname) {
		return 0;
	}
	
	public static String CheckFile(String _filename) {
		return "";
	}
	
	public static String GetFileChuk(String _filename, long _offset, long _maxlength) {
		return "";
	}
	
	public static String SendFileChuk(String _filename, long _offset, long _length, byte[] _encodedBytes) {
		lastErrorMsg = "";
		return "";
	}
	
	public static void KillFile(String _filename) {
		lastErrorMsg = "";
	}
	
}
