package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The programs reports and other files are opened with, one handler per file-name rule of
 * FilterRules (its first program), in the order of the rules.
 */
public class ReportRegistry {
	public final List<ReportHandler> handlers = new ArrayList<ReportHandler>();

	/** The handlers as the rules stand now. */
	public static ReportRegistry get() {
		ReportRegistry registry = new ReportRegistry();
		for (Map.Entry<String, Vector> rule : FilterRules.getInstance().rulesByName.entrySet()) {
			Vector programs = rule.getValue();
			if (programs != null && !programs.isEmpty() && programs.get(0) != null) {
				registry.handlers.add(new ReportHandler(rule.getKey(), (ProgramEntry) programs.get(0)));
			}
		}
		return registry;
	}
}
