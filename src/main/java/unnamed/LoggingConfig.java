package unnamed;

import org.jets3t.service.model.cloudfront.LoggingStatus;

/**
 * Access logging of a bucket or a distribution: the bucket the logs go to and the prefix of their
 * names. It is JetS3t's LoggingStatus with enabled and prefix also in fields.
 */
public class LoggingConfig extends LoggingStatus {
	public boolean enabled;
	public String prefix;

	public LoggingConfig(String bucket, String prefix) {
		super(bucket, prefix);
		this.enabled = true;
		this.prefix = prefix;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public String getPrefix() {
		return prefix;
	}

	@Override
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
}
