package unnamed;

/** Permissions given as text ("rwxr-xr-x" or "755"). */
public class PermissionSourceBasic extends PermissionSource {
	public static PermissionSource create() {
		return new PermissionSourceBasic();
	}
}
