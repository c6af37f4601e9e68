/*
 * Stand-in for the svarog framework's configuration (com.prtech.svarog.SvConf), written from its
 * callers in prinolin. It reads svarog.properties from the classpath; a system property
 * "svarog.<key>" overrides a key.
 */
package com.prtech.svarog;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class SvConf {
	private static final Properties props = load();

	private static Properties load() {
		Properties p = new Properties();
		try (InputStream in = SvConf.class.getClassLoader().getResourceAsStream("svarog.properties")) {
			if (in != null)
				p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException("Can't read svarog.properties", e);
		}
		return p;
	}

	public static String getParam(String key) {
		String value = System.getProperty("svarog." + key);
		return value != null ? value : props.getProperty(key);
	}

	private static String getParam(String key, String defaultValue) {
		String value = getParam(key);
		return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
	}

	public static String getDefaultLocale() {
		return getParam("sys.defaultLocale", "mk_MK");
	}

	public static String getDefaultSchema() {
		return getParam("conn.defaultSchema", "svarog");
	}

	public static String getMasterRepo() {
		return getParam("sys.masterRepo", "svarog");
	}

	public static String getDefaultDateFormat() {
		return getParam("sys.defaultDateFormat", "dd.MM.yyyy");
	}

	public static String getDefaultTimeFormat() {
		return getParam("sys.defaultTimeFormat", "HH:mm:ss");
	}

	public static String getDefaultJSDateFormat() {
		return getParam("sys.defaultJSDateFormat", "d.m.Y");
	}
}
