/*
 * Shows the dialogo_cancelado layout as a dialog and closes it when the ll_content view is tapped.
 * The Disponible passed in is stored but not used by the code here.
 */
package net.cydevex.megatur.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import net.cydevex.megatur.taxista.Disponible;
import net.cydevex.megatur.taxista.R;

public class ServicioCancelado extends Dialog {
	private LinearLayout ll_content;
	Context _context;
	Disponible disponible;
	
	public ServicioCancelado(Context context, Disponible disponible){
		super(context);
		this._context = context;
		this.disponible = disponible;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialogo_cancelado);
		ll_content = (LinearLayout) findViewById(R.id.ll_content);
		// A tap anywhere in the content view dismisses the dialog. No result is passed back to the
		// caller.
		ll_content.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

}
