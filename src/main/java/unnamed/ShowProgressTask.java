/*
 * Callable that, when run, creates a ProgressDialog owned by the given DialogTasks with the
 * operation and title and calls setDetailsVisible(false, true). It then centres, shows and fronts
 * the dialog and returns it so the caller can keep using it.
 */
package unnamed;

import java.util.concurrent.Callable;

final class ShowProgressTask implements Callable {

    private String operation, title;

    private DialogTasks outer;

    ShowProgressTask(DialogTasks outer, String operation, String title) {
        this.outer = outer;
        this.operation = operation;
        this.title = title;
    }

    public final Object call() throws Exception {
        ProgressDialog dialog = new ProgressDialog(outer, operation, title);
        dialog.setDetailsVisible(false, true);
        DialogUtils.centerOnScreen(dialog);
        dialog.setVisible(true);
        dialog.toFront();
        return dialog;
    }

}
