/*
 * Signals a failure: plays a raw sound and vibrates for one second, each only when its public
 * static flag equals 1.
 */
package pt.elsif.elsifupdater;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;

public class VibraSounds {
    
	/**
	 * Any value other than 1 turns the sound off; the same rule applies to VibraAlerta.
	 */
	public static int TocaSonsAlerta = 1; // Se permite sons de alerta
	public static int VibraAlerta = 1; // Se permite vibrar para os alertas.
	
	public static void Play_Fail(Context ctx){
		if (TocaSonsAlerta == 1){
			MediaPlayer bellfail = MediaPlayer.create(ctx, R.raw.falha);
	        bellfail.setVolume(1.0f, 1.0f);
	        // Each call makes its own player, which is released once playback ends.
	        bellfail.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	            @Override
	            public void onCompletion(MediaPlayer mp) {
	                mp.release();
	            }
	        });
	        bellfail.start();
		}
		if (VibraAlerta == 1){
			Vibrator vb = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        	// The duration is in milliseconds.
        	vb.vibrate(1000);
		}
	}
	
}
