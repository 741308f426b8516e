package es.telsarix.simplegallery.seguridad.integridadIngInversa;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.gallery.ui.security.checks.DeviceChecks;
import app.util.UiUtils;

import es.telsarix.simplegallery.R;

public class ActividadSeguridad extends AppCompatActivity {


    // El "ciclo de vida" de la actividad
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Según el error se añadirán unos textos u otros a la interfaz ("presentarProblemaSeguridad" para el título, "extDetalles1" y "extDetalles2" para los detalles)
        setContentView(R.layout.msssa_actividad_seguridad);
        // Se obtienen la dirección de descarga, la firma esperada y si se comprueba el instalador
        Intent intentCreadorAct = getIntent();
        Bundle argCreadorAct;
        Uri dirApp;
        String firmaCert = null;
        boolean compInst = true;
        if(intentCreadorAct != null && (argCreadorAct = intentCreadorAct.getExtras()) != null) {
            dirApp = argCreadorAct.getParcelable("msssa_DirDescargaAppFFiableMS");
            firmaCert = argCreadorAct.getString( "msssa_firmaPaquete", null );
            // When the flag is missing, the installer is checked.
            compInst = argCreadorAct.getBoolean( "msssa_flagComprobarInstalador", true ); // "Por defecto" verdadero...
        } else dirApp = null;
        // Los componentes de la interfaz, también los de los detalles
        TextView erroresVer = (TextView)findViewById(R.id.presentarProblemaSeguridad);
        int numElemTex;
        String dirAppStr;
        // Los parámetros de comprobación de error
        boolean instCorrecto = !compInst || DeviceChecks.checkInstaller(this);
        // Without an expected signature in the extras, the signature counts as failed, so this
        // screen then always shows the integrity message.
        boolean firmaCorrecta = (firmaCert != null) && DeviceChecks.checkSignature(this, firmaCert);
        boolean esRooteado = DeviceChecks.isRooted(this);
        // Finalmente añadir los textos de manera oportuna
        if(dirApp == null) {
            // Default destination used when no download uri was passed.
            dirAppStr = "https://play.google.com/store/apps/details?id=com.example.simplegallery";
        } else {
            dirAppStr = dirApp.toString();
        }
        // The order sets priority: signature, then installer, then root. Only the first failure is
        // described. When none fails, the generic text is shown and the title keeps its layout
        // value.
        if(!firmaCorrecta) { // El error ó posible manipulación más grave...
            numElemTex = R.string.msssa_secErrIntegridadDetalles;
            if(erroresVer != null) erroresVer.setText(R.string.msssa_secErrIntegridad);
            UiUtils.setFormattedText(
                this,
                R.id.extDetalles1,
                getString(numElemTex),
                dirAppStr
            );
            UiUtils.setFormattedText(
                this,
                R.id.extDetalles2,
                getString(R.string.msssa_secErrIntegridadErr),
                getString(R.string.msssa_mail)
            );
        } else if(!instCorrecto) {
            if(erroresVer != null) erroresVer.setText(R.string.msssa_secErrInstalador);
            UiUtils.setFormattedText(
                this,
                  R.id.extDetalles1,
                    getString(R.string.msssa_secErrInstaladorSi),
                      getString(R.string.msssa_mail)
            );
            UiUtils.setFormattedText(
                this,
                R.id.extDetalles2,
                getString(R.string.msssa_secErrInstaladorNo),
                dirAppStr
            );
        } else if(esRooteado) {
            if(erroresVer != null) erroresVer.setText(R.string.msssa_secErrRoot);
            // Se enlaza a la búsqueda de aplicaciones de comprobación de root
            TextView extDetalles1Rootear = (TextView)findViewById(R.id.extDetalles1);
            if(extDetalles1Rootear != null) { // Donde enlazar a la aplicación de comprobación y a un correo por posibles errores...
                // The array order must match the placeholders of msssa_secErrRootNo: search link
                // first, mail second. The cast passes both as separate format arguments.
                String[] parsedText = {"https://play.google.com/store/search?q=root%20check&c=apps" /* Se tiene que obtener en este orden */, getString(R.string.msssa_mail)};
                extDetalles1Rootear.setText(String.format(getString(R.string.msssa_secErrRootNo), (Object[]) parsedText));
            }
            TextView extDetalles2Rootear = (TextView)findViewById(R.id.extDetalles2);
            if(extDetalles2Rootear != null) // El texto base sin añadir nada...
                extDetalles2Rootear.setText(R.string.msssa_secErrRootSi);
        } else {
            UiUtils.setFormattedText(
                this,
                R.id.extDetalles1,
                getString(R.string.msssa_secErrGenerico),
                 getString(R.string.msssa_mail) // El correo electrónico
            );
        }
    }


}
