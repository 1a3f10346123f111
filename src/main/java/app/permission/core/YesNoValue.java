package app.permission.core;

/**
 * The values a privacy ("hide ...") setting takes: yes, no, or nothing chosen yet. The value is what the
 * settings store; the label is what the privacy switches write.
 */
public enum YesNoValue {
	YES("Yes", "Yes"),
	NO("No", "No"),
	NO_SELECT("", "");

	private final String value;
	private final String label;

	YesNoValue(String value, String label) {
		this.value = value;
		this.label = label;
	}

	public String getValue() {
		return value;
	}

	public String getLabel() {
		return label;
	}
}
