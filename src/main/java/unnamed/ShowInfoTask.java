/*
 * Callable that, when run, builds an InfoDialog for the account as an inner instance of the given
 * DialogTasks, then centres it, shows it, brings it to the front and returns it.
 */
package unnamed;

import java.util.concurrent.Callable;

final class ShowInfoTask implements Callable {

    private Account account;

    private DialogTasks outer;

    ShowInfoTask(DialogTasks outer, Account account) {
        this.outer = outer;
        this.account = account;
    }

    public final Object call() throws Exception {
        DialogTasks.InfoDialog dialog = outer.new InfoDialog(account);
        DialogUtils.centerOnScreen(dialog);
        dialog.setVisible(true);
        dialog.toFront();
        return dialog;
    }

}
