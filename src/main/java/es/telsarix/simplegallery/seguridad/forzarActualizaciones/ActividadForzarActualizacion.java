package es.telsarix.simplegallery.seguridad.forzarActualizaciones;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.util.UiUtils;

import es.telsarix.simplegallery.R;

public class ActividadForzarActualizacion extends AppCompatActivity {


    // El "ciclo de vida" de la actividad
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msssa_actividad_forzar_actualizacion);
        // Se obtiene la dirección de descarga de la app (si se indicó)
        Intent intentCreadorAct = getIntent();
        Bundle argCreadorAct;
        Uri dirApp = null;
        // With no extras, or without this key, dirApp stays null and the package name is shown
        // instead of a link.
        if(intentCreadorAct != null && (argCreadorAct = intentCreadorAct.getExtras()) != null) {
            dirApp = argCreadorAct.getParcelable("msssa_DirDescargaAppFFiableMS");
        } else dirApp = null;
        // Para actualizar la versión accediendo a la tienda de aplicaciones (con enlace externo)
        int numElemTex;
        String dirAppStr;
        // The text resource is chosen to match what gets substituted into it: a bare package name
        // here, a full address in the "Ext" variant.
        if(dirApp == null) {
            numElemTex = R.string.msssa_descripcionPantallaSeguridadObligarActualizacion;
            dirAppStr = "com.example.simplegallery";
        } else {
            numElemTex = R.string.msssa_descripcionPantallaSeguridadObligarActualizacionExt;
            dirAppStr = dirApp.toString();
        }
        UiUtils.setFormattedText(
            this,
              R.id.descripcionPantallaSeguridad,
                getString(numElemTex),
                  dirAppStr );
    }


}
