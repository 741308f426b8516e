/*
 * Keeps the viewer's current position in step with the ViewPager2 and refreshes its title for the
 * selected page.
 */
package app.gallery.ui;

import androidx.viewpager2.widget.ViewPager2;

import es.telsarix.simplegallery.VisualizadorMultimedia;

/**
 * Maneja el cambio de página del ViewPager2.
 */
public class ViewerPageChangeListener extends ViewPager2.OnPageChangeCallback {
    public final VisualizadorMultimedia viewer;

    public ViewerPageChangeListener(VisualizadorMultimedia viewer) {
        super();
        this.viewer = viewer;
    }

    @Override
    public synchronized void onPageSelected(int position) {
        // Stored before updateTitle runs, so the viewer's position already matches the new page.
        viewer.currentPosition = position;
        viewer.updateTitle(position);
    }
}
