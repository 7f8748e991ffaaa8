package unnamed;

/** A table model told whether more than one row is selected; names are edited only in a single selection. */
public interface MultiSelectTableModel {
	void setMultiSelect(boolean multiSelect);
}
