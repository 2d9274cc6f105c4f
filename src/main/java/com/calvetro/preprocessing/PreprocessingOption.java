/*
 * Holds one preprocessing option: a key, a description, a type code, a default, a current value
 * and a mandatory flag. Every constructor chains to the five-argument one. Where an argument is
 * left out, that constructor uses mandatory false and a default of "", and it throws when the type
 * is not one of the five TYPE_ codes. value stays null until setValue is called, and until then
 * the table editor in PreprocessingUtils shows the default. getValueArray reads the default as a
 * pipe-separated list of choices.
 */
package com.calvetro.preprocessing;

import java.util.ArrayList;
import java.util.List;

/**
 * Structure for saving option data
 */

public class PreprocessingOption {
	
	private String key = null;
	private String description = null;
	/**
	 * -1 never survives construction, because the constructor accepts only the codes 0 to 4.
	 */
	private int type = -1;
	private String defaultValue = null;
	/**
	 * Null means the user has not set it yet; the table code falls back to defaultValue.
	 */
	private String value = null;
	private boolean mandatory = false;

	// constants
	public static final int TYPE_INT = 0;
	/**
	 * Type codes 0 to 4; the constructor rejects any other int.
	 */
	public static final int TYPE_STRING = 1;
	public static final int TYPE_BOOLEAN = 2;
	public static final int TYPE_FILE = 3;
	public static final int TYPE_SET = 4;
	
	// helper classes --------------------------------------------------------
	public class PreprocessingOptionInvalidTypeException extends Exception {
		/**
		 * This is an inner, non-static class, so each instance needs an enclosing
		 * PreprocessingOption, which the constructor supplies implicitly through this.
		 */
		public PreprocessingOptionInvalidTypeException(final String key, final int type) {
			super("Invalid type [" + type + "] for option key [" + key + "]");
		}
	}
	
	// methods ---------------------------------------------------------------
	
	public PreprocessingOption(final String key, final String description, final int type) throws PreprocessingOptionInvalidTypeException {
		this(key, description, type, false, "");
	}	
	
	public PreprocessingOption(final String key, final String description, final int type, final boolean mandatory) throws PreprocessingOptionInvalidTypeException {
		this(key, description, type, mandatory, "");
	}
	
	public PreprocessingOption(final String key, final String description, final int type, final String defaultValue) throws PreprocessingOptionInvalidTypeException {
		this(key, description, type, false, defaultValue);
	}
		
	public PreprocessingOption(final String key, final String description, final int type, final boolean mandatory, final String defaultValue) throws PreprocessingOptionInvalidTypeException {
		this.key = key;
		this.description = description;
		this.type = type;
		this.mandatory = mandatory;
		this.defaultValue = defaultValue;		
		// The fields are set before this check, but the throw means the half-built object never
		// reaches the caller.
		if (type != TYPE_INT && type != TYPE_STRING && type != TYPE_BOOLEAN && type != TYPE_FILE && type != TYPE_SET) {
			throw new PreprocessingOptionInvalidTypeException(key, type);
		}
	}
	
	
	public String getKey() {
		return key;
	}
	
	public String getDescription() {
		return description;
	}

	public int getType() {
		return type;
	}
	
	public String getDefaultValue() {
		return defaultValue;
	}

	public boolean isMandatory() {
		return mandatory;
	}
	
	
	/**
	 * Splits defaultValue on | into choices, with an optional empty first entry. "a|b" gives [a,
	 * b], or ["", a, b] with firstEmpty. String.split drops trailing empty pieces, so "a|b|" also
	 * gives [a, b]. defaultValue must not be null.
	 */
	public String[] getValueArray(final boolean firstEmpty) {
		final List<String> listAvailable = new ArrayList<String>();
		if (firstEmpty == true) {
			listAvailable.add("");
		}
		for (String value : this.defaultValue.split("\\|")) {
			listAvailable.add(value);			
		}		
		return listAvailable.toArray(new String[listAvailable.size()]);  
	}
		
	public String getValue() {
		return value;
	}
	
	/**
	 * The new value is not checked against the type; the table editor stores booleans as "1" or
	 * "0".
	 */
	public void setValue(final String newValue) {
		this.value = newValue;
	}
}
