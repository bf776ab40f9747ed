package ru.ralnerel.settings;

/**
 * What SettingsTab does with one preference: the validator (or null), the error shown when it
 * fails (-1 when unused) and the handler run after the value is saved (or null).
 */
public class PrefWrapper {
	private final PrefValidator validator;
	private final int errorMsgRes;
	private final Runnable onOkHandler;

	public PrefWrapper(PrefValidator validator, int errorMsgRes, Runnable onOkHandler) {
		this.validator = validator;
		this.errorMsgRes = errorMsgRes;
		this.onOkHandler = onOkHandler;
	}

	public PrefValidator getValidator() {
		return validator;
	}

	public int getErrorMsgRes() {
		return errorMsgRes;
	}

	public Runnable getOnOkHandler() {
		return onOkHandler;
	}
}
