package unnamed;

/** Permissions taken over from the named file. */
public class PermissionSourceInherit extends PermissionSource {
	public static PermissionSourceInherit create() {
		return new PermissionSourceInherit();
	}
}
