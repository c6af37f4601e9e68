/*
 * Stand-in for the svarog framework's SvException (com.prtech.svarog), written from its callers in
 * prinolin: a checked exception carrying a label code, shown translated where a label exists.
 */
package com.prtech.svarog;

import com.prtech.svarog_common.DbDataObject;

public class SvException extends Exception {
	private static final long serialVersionUID = 1L;
	private final String labelCode;

	public SvException(String labelCode, DbDataObject instanceUser) {
		super(labelCode);
		this.labelCode = labelCode;
	}

	SvException(String labelCode, DbDataObject instanceUser, Throwable cause) {
		super(labelCode + ": " + cause.getMessage(), cause);
		this.labelCode = labelCode;
	}

	public String getLabelCode() {
		return labelCode;
	}

	public String getFormattedMessage() {
		String text = I18n.getText(labelCode);
		return (text != null ? text : labelCode) + (getCause() != null ? " (" + getCause().getMessage() + ")" : "");
	}
}
