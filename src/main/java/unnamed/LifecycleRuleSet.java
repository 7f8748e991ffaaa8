package unnamed;

import java.util.List;

import org.jets3t.service.model.LifecycleConfig;

/**
 * A bucket's lifecycle rules: JetS3t's LifecycleConfig whose rules are LifecycleRules, also held
 * in the field rules (the same list the configuration is written from).
 */
public class LifecycleRuleSet extends LifecycleConfig {

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public final List<LifecycleRule> rules = (List) getRules();

	/** Adds a rule without actions and returns it. */
	public LifecycleRule addRule(String id, String prefix, Boolean enabled) {
		LifecycleRule rule = new LifecycleRule(id, prefix, enabled);
		rules.add(rule);
		return rule;
	}

	@Override
	public Rule newRule(String id, String prefix, Boolean enabled) {
		return addRule(id, prefix, enabled);
	}

	/** The rules of a configuration read from a bucket, as a rule set. */
	public static LifecycleRuleSet of(LifecycleConfig config) {
		LifecycleRuleSet set = new LifecycleRuleSet();
		for (Rule r : config.getRules()) {
			LifecycleRule rule = set.addRule(r.getId(), r.getPrefix(), r.getEnabled());
			rule.setAction(r.getExpiration());
			rule.setAction(r.getTransition());
		}
		return set;
	}

	/** One rule: the objects under a prefix expire or move to another storage class. */
	public class LifecycleRule extends Rule {

		public LifecycleRule(String id, String prefix, Boolean enabled) {
			super(id, prefix, enabled);
		}

		public void setAction(Expiration expiration) {
			setExpiration(expiration);
		}

		public void setAction(Transition transition) {
			setTransition(transition);
		}
	}
}
