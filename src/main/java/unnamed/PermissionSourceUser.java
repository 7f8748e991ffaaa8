package unnamed;

/** Permissions for a user, with the owner and group names. */
public class PermissionSourceUser extends PermissionSource {
	private NamePair user;

	public static PermissionSourceUser create() {
		return new PermissionSourceUser();
	}

	public NamePair getUser() {
		return user;
	}

	public void setUser(NamePair user) {
		this.user = user;
	}
}
