/*
 * Wraps a FileManagerActivity in the PermissionOwner type, so the permission code keeps only this
 * small owner object and reaches the activity through its public field.
 */
package app.gallery.ui;

import app.permissions.PermissionOwner;

/**
 * The owner of a permission request: it holds the activity that asked, which PermissionRequester
 * notifies when the permissions are granted and closes when they are denied.
 */
public class PermissionHostActivity implements PermissionOwner {
    public FileManagerActivity galleryActivity;

    public PermissionHostActivity(FileManagerActivity galleryActivity) {
        this.galleryActivity = galleryActivity;
    }
}
