package app.permissions;

/**
 * Uma entrada de uma solicitud de permisos ao sistema operativo.
 */
public class PermissionEntry  {

    // ------------------------------------------------------------------------
    // CAMPOS
    // ------------------------------------------------------------------------

    public PermissionOwner owner;
    /**
     * Stored as passed, without a copy; isGranted and requestMissing read it whenever this owner's
     * permissions are checked or requested.
     */
    public String[] permissions;

    // ------------------------------------------------------------------------
    // CONSTRUÇÃO DE OBJECTOS
    // ------------------------------------------------------------------------

    public PermissionEntry(PermissionOwner owner, String[] permissions) {
        this.owner = owner;
        this.permissions = permissions;
    }

}
