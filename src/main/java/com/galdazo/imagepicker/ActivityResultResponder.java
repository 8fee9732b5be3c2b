/*
 * Receives activity results through onActivityResult, which returns a boolean; TOO_MUCH_APP holds
 * a French warning for the user.
 */
package com.galdazo.imagepicker;

import android.content.Intent;

public interface ActivityResultResponder {
	boolean onActivityResult(int requestCode, int resultCode, Intent data);
	void destroy();

	static final String TOO_MUCH_APP = "Attention, beaucoup d'applications sont lanc\u00e9es sur votre tablette, ce qui risque de nuire \u00e0 votre experience.";
}
