/*
 * Plain Button subclass whose only constructor takes the context and XML attributes, as layout
 * inflation expects.
 */
package pt.elsif.elsifupdater;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class EButton extends Button {

	public EButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
