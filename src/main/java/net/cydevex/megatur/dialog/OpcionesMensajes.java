/*
 * Lets the driver choose whom to chat with, the service user or the central, from a two-item list.
 * The choice is handed to the ServicioProceso passed in. A tap first dismisses this dialog, then
 * asks ServicioProceso to prepare and open the matching chat dialog, in that order.
 */
package net.cydevex.megatur.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import net.cydevex.megatur.taxista.R;
import net.cydevex.megatur.taxista.ServicioProceso;

public class OpcionesMensajes extends Dialog {
	private String TAG = this.getClass().getSimpleName();
	/**
	 * Order matters: positions 0 and 1 in the click switch map to these two labels.
	 */
	String opcs[] = { "Con el usuario del servicio", "Con la central" };
	ListView lv_opcs;
	Context _context;
	ServicioProceso servicioProceso;

	public OpcionesMensajes(Context context, ServicioProceso servicioProceso) {
		super(context);
		this._context = context;
		this.servicioProceso = servicioProceso;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_opcion_mensajes);
		lv_opcs = (ListView) findViewById(R.id.lv_opcs);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(_context,
				R.layout.item_opc_mensaje, opcs);
		lv_opcs.setAdapter(adapter);
		lv_opcs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				dismiss();
				// Positions match the opcs array. Any other position does nothing beyond closing
				// the dialog.
				switch (position) {
				case 0: // con el usuario
					Log.i(TAG, "con el usuario");
					// Prepare is called before open for each option, so the chat dialog exists
					// when it is shown.
					servicioProceso.cargarDialogChat();
					servicioProceso
							.abrirDialogChat();
					break;
				case 1: // con la central
					Log.i(TAG, "con la central");
					servicioProceso.cargarDialogChatOperadora();
					servicioProceso
							.abrirDialogChatOperadora();
					break;
				}
			}
		});
	}

}
