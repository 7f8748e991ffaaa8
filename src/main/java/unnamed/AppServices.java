package unnamed;

/**
 * The local computer ("MyComputer") as a transfer side. There is one instance.
 */
public final class AppServices extends ConflictAnswers implements ConnectionSettings {

  public static final String ID = "MyComputer";

  private static final AppServices instance = new AppServices();

  private AppServices() {
  }

  public static AppServices getInstance() {
    return instance;
  }

  public String getId() {
    return ID;
  }

  /** The local side follows the global overwrite rules. */
  public int resolve(Object context, int verifyCode) {
    return ConnectionInfo.globalRule(context, verifyCode);
  }

  @Override
  public String toString() {
    return ID;
  }
}
