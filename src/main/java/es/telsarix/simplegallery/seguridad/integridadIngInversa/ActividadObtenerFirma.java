/*
 * Shows this app's signing signature and a block of device check results on one screen. onCreate
 * writes DeviceChecks.getSignature into one text view, reads an optional expected signature from
 * the launching intent's extras, and lists five check results in a second view, skipping either
 * view if it is absent from the layout.
 */
package es.telsarix.simplegallery.seguridad.integridadIngInversa;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.gallery.ui.security.checks.DeviceChecks;

import es.telsarix.simplegallery.R;

public class ActividadObtenerFirma extends AppCompatActivity {


    // El "ciclo de vida" de la actividad
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.msssa_actividad_obtener_firma);
        // Los objetos de "la Interfaz"
        TextView ifdatosOb = (TextView)findViewById(R.id.firmaExtraida);
        if(ifdatosOb != null)
            ifdatosOb.setText(DeviceChecks.getSignature(this));
        // Más información para poder comparar el valor correcto: "Sign check", "Is root check", "Installer check", "Emulator check", "Debug check"
        Intent intentCrea = getIntent();
        Bundle argCrea;
        // Null when there is no intent, no extras or no such key, and that null is passed as is to
        // checkSignature.
        String firmaCompOb = (intentCrea==null || (argCrea=intentCrea.getExtras())==null) ? null : argCrea.getString( "msssa_firmaActividadObtenerDatos", null );
        ifdatosOb = (TextView)findViewById(R.id.otrosDatos);
        if(ifdatosOb != null) {
            String textH = "Sign check: " + DeviceChecks.checkSignature(this, firmaCompOb) + "\n";
            textH += "Installer check: " + DeviceChecks.checkInstaller(this) + "\n";
            // These last three results are negated, so "true" on each line means no emulator, no
            // debuggable build and no root were found.
            textH += "Emulator check: " + !DeviceChecks.isEmulator() + "\n";
            textH += "Debug check: " + !DeviceChecks.isDebuggable(this) + "\n";
            textH += "Is root check: " + !DeviceChecks.isRooted(this);
            ifdatosOb.setText(textH);
        }
    }


}
