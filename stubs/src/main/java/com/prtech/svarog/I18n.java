/*
 * Stand-in for the svarog framework's I18n (com.prtech.svarog), written from its callers in
 * prinolin: the label texts of a locale, loaded with the schema and the data import. A missing or
 * null label code gives null.
 */
package com.prtech.svarog;

import java.util.Map;

public class I18n {

	public static String getText(String labelCode) {
		return getText(SvConf.getDefaultLocale(), labelCode);
	}

	public static String getText(String locale, String labelCode) {
		if (labelCode == null)
			return null;
		Map<String, String> texts = SvCore.labels().get(locale);
		return texts == null ? null : texts.get(labelCode);
	}
}
