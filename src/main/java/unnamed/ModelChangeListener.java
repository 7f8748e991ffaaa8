/*
 * Refreshes the owning panel's status line on every table model change, whatever rows or columns
 * the change covers.
 */
package unnamed;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

final class ModelChangeListener implements TableModelListener {
    private FileBrowserPanel owner;

    ModelChangeListener(final FileBrowserPanel owner) {
        this.owner = owner;
    }

    @Override
    public final void tableChanged(TableModelEvent event) {
        owner.updateStatus();
    }
}
