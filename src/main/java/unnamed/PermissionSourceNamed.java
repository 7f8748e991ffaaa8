package unnamed;

/** Permissions kept under a name, with the owner and group names. */
public class PermissionSourceNamed extends PermissionSourceUser {
	public static PermissionSourceNamed create() {
		return new PermissionSourceNamed();
	}
}
