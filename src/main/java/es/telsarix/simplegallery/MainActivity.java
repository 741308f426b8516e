/*
 * Hosts the album list as the gallery's main screen and decides, each time it is created, whether
 * to ask the user to rate the app. createFragment builds an AlbumListFragment that is in visualize
 * mode only for a LAUNCHER launch. onCreate advances counters held in the shared
 * RatingPrompt.instance, saves them, and may show a yes/no dialog whose answers update the same
 * counters. The menu opens the info screen or the preferences; preferences return through request
 * code 159, and a result for request 23 is forwarded to this activity's own caller.
 */
package es.telsarix.simplegallery;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import app.storage.MediaUtils;
import app.gallery.ui.BaseGalleryActivity;
import app.gallery.mode.GalleryMode;
import app.gallery.fragment.AlbumListFragment;
import app.gallery.ui.rating.RatingPrompt;

public class MainActivity extends BaseGalleryActivity {

    /**
     * Points at the static RatingPrompt.instance, so its counters are shared by every MainActivity
     * instance in the process.
     */
    public RatingPrompt ratingPrompt;

    @Override
    public Fragment createFragment() {
        // Pick-destination mode is always off here, the opposite of SeleccionarDestino.
        boolean isVisualizeMode = launchMode == GalleryMode.LAUNCHER;
        Fragment frg = new AlbumListFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean("kFmodoVisualizar", isVisualizeMode);
        arguments.putBoolean("kFmodoPickDestino", false);
        frg.setArguments(arguments);
        return frg;
    }

    public boolean showsUpButton() {
        return true;
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        switch (requestCode) {
            // Request 159 is the preferences screen started from the menu; only an OK result
            // recreates this activity.
            case 159: {
                if (resultCode==RESULT_OK) {
                    recreate();
                }
                break;
            }

            // For request 23, any result that is not cancelled is passed on to this activity's
            // caller, with an empty intent replacing null data, and then the activity finishes.
            case 23 : {
                if (resultCode==RESULT_CANCELED) {
                    break;
                }
                if (data==null) {
                    data = new Intent();
                }
                setResult(resultCode, data);
                finish();
                break;
            }
            default: {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onCreate ( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setTitle(R.string.tituloApp);

        ratingPrompt = RatingPrompt.instance;
        boolean showPopUp = false;
        /* Inicializar configuración para pedir puntuar o compartir */
        if (!ratingPrompt.initialized) {
            // If this attempt fails, the condition below tries initialize once more; the counting
            // only runs when one of the attempts succeeds.
            ratingPrompt.initialized = ratingPrompt.initialize(this);
        }
        if (ratingPrompt.initialized || ratingPrompt.initialize(this)) {
            // Every onCreate counts as a launch, including the recreate triggered by an OK result
            // from the preferences.
            ratingPrompt.launchCount++;

            // Stage 2 never shows the prompt again. Stage 1 shows it after more than 36 launches
            // and then moves to stage 2. Stage 0 uses the rule below.
            if (ratingPrompt.stage==2) {
                showPopUp=false;
            }
            else if (ratingPrompt.stage==1 && ratingPrompt.launchCount > 36) {
                ratingPrompt.launchCount = 0;
                ratingPrompt.stage = 2;
                showPopUp = true;
            }
            else if (ratingPrompt.stage==0) {
                // Stage 0 waits dismissCount*36 launches after one or more dismissals, or 72 with
                // none. For example, dismissCount 1 shows the prompt on launch 37, and
                // dismissCount 2 or 0 shows it on launch 73.
                showPopUp = (ratingPrompt.dismissCount>0 &&
                        ratingPrompt.launchCount>ratingPrompt.dismissCount*36)
                        ||
                        (ratingPrompt.dismissCount==0 &&
                                ratingPrompt.launchCount>72);
                if (showPopUp) {
                    // The counter restarts whenever the prompt is shown, so the next wait is
                    // counted from this launch.
                    ratingPrompt.launchCount=0;
                }
            }
            if (showPopUp) {
                // When the prompt shows, all three values are saved. Otherwise only the
                // incremented launchCount is passed, with -1 for the others, and in stage 2
                // nothing is written at all.
                ratingPrompt.save(this, ratingPrompt.launchCount, ratingPrompt.stage, ratingPrompt.dismissCount);
            }
            else if (ratingPrompt.stage != 2) { // Guardar el launchCount incrementado
                ratingPrompt.save(this, ratingPrompt.launchCount, -1, -1);
            }
        }
        if (showPopUp) {
            DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
                @Override
                public void onClick ( DialogInterface dialog , int which ) {
                    if (which==DialogInterface.BUTTON_NEGATIVE) {
                        // Declining increments dismissCount in memory before saving it, which adds
                        // 36 launches to the next stage-0 wait.
                        ratingPrompt.save(MainActivity.this, -1, -1, ++ratingPrompt.dismissCount);
                    }
                    else if (which==DialogInterface.BUTTON_POSITIVE) {
                        // Accepting advances the stage, capped at 2, and then always opens the
                        // store page for this app's package.
                        if (ratingPrompt.stage<2) {
                            ratingPrompt.stage++;
                            ratingPrompt.save(MainActivity.this, -1, ratingPrompt.stage, -1);
                        }
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                        marketIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        marketIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=es.telsarix.simplegallery"));
                        startActivity(marketIntent);
                    }
                }
            };

            AlertDialog dlgShare = new AlertDialog.Builder(this)
                    .setMessage(R.string.pedirValoracionComparticion)
                    .setPositiveButton(R.string.yes, ocl)
                    .setNegativeButton(R.string.no  , ocl)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel ( DialogInterface dialog ) {
                            // Cancelling the dialog, for example with Back, is counted the same as
                            // answering No.
                            ratingPrompt.save(MainActivity.this, -1, -1, ++ratingPrompt.dismissCount);
                        }
                    })
                    .create();

            MediaUtils.showDialog(this,dlgShare);
        }
    }

    @Override
	public boolean onCreateOptionsMenu ( Menu menu ) {
        // Clearing first keeps repeated calls from adding main_menu's items twice.
        menu.clear();
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected ( MenuItem item ) {
        final int id = item.getItemId();
        if (id == R.id.accionInfo) {
            Intent intentInfo = new Intent( this, InfoActivity.class );
            startActivity(intentInfo);
        }
        // Si tenemos Ajustes...
        else if ( id == R.id.accionAjustes) {
            Intent intentInfo = new Intent( this, ActividadPreferencias.class );
            // Started for a result so that onActivityResult can recreate this screen when the
            // preferences return OK.
            startActivityForResult(intentInfo,159);
        }
        // Both handled items still fall through to the superclass, and its return value is used.
        return super.onOptionsItemSelected(item);

    }
}
