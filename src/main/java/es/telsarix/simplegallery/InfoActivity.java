package es.telsarix.simplegallery;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class InfoActivity extends AppCompatActivity {

	@Override
	public void onCreate ( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView(R.layout.activity_info);
		ActionBar appBar = getSupportActionBar();
		if (appBar!=null){
			appBar.setHomeButtonEnabled(true);
			appBar.setDisplayHomeAsUpEnabled(true);  // muestra el botón de volver atrás
		}

		// Each listed view gets LinkMovementMethod so that links inside its text respond to taps;
		// every id must exist in activity_info or findViewById returns null.
		final int[] idsTextViewLinks = {
				R.id.telsaRix,
				R.id.puntuar,
				R.id.tituloGlide,
				R.id.tituloCropper,
				R.id.tituloExoPlayer,
				R.id.tituloSSIV,
				R.id.tituloOWASP,
				R.id.tituloRootBeer,
				R.id.tituloEmulatorCheck,
				R.id.tituloIconos
		};
		TextView tvLink;
		for ( final int linkId : idsTextViewLinks ) {
			tvLink = findViewById(linkId);
			tvLink.setMovementMethod(LinkMovementMethod.getInstance());
		}

		// Método de compartir:
		shareIntent = new Intent(Intent.ACTION_SEND);
		String textoAEnviar = getString(R.string.compartirAppContactos);
		shareIntent.putExtra(Intent.EXTRA_TEXT, textoAEnviar);
		shareIntent.setType("text/plain");

		final TextView botonCompartir = findViewById( R.id.compartir );
		botonCompartir.setOnClickListener(
			new View.OnClickListener(){
				public void onClick(View arg0) {
					// The chooser is started only when some installed activity can handle the send
					// intent; otherwise the tap does nothing.
					if (shareIntent.resolveActivity(getPackageManager()) != null) {
						startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.compartirCon)));
					}
				}
			}
		);

		// Título y texto con la versión de la aplicación:
		setTitle(R.string.info);
		final String[] args = {"1.3.5"};
		String infoVersion = getString(R.string.infoAppCopyright);
		TextView tvTemp = findViewById(R.id.datosApp);
		if (tvTemp != null) {
			// infoAppCopyright is a format string, and the array is passed as varargs, so its
			// single element fills the first placeholder.
			tvTemp.setText(String.format(infoVersion, args));
		}
	}

	public Intent shareIntent;

	@Override
	public boolean onOptionsItemSelected ( MenuItem item ) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return false;
	}
}
