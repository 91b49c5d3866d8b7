/*
 * Wraps a ResourceBundle for one locale and looks up strings by key, falling back to the key
 * itself when the bundle lacks it. A MessageFormat built with the same locale is kept and given a
 * new pattern on each formatted lookup. The three constructors differ only in how the bundle and
 * locale are obtained; ResourceBundle.getBundle throws MissingResourceException when no bundle
 * exists for the base name.
 */
package com.lansavo.wizard;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Loads an appropriate ResourceBundle and provides String getters.
 * <p>
 * In addition to normal functionality, the class maintains an instance of
 * MessageFormat so formatting is easier. Use as needed.
 * </p>
 */
public class LanguageLoader{
	private MessageFormat formatter;
	private ResourceBundle bundle;

	/**
	 * Creates a new LanguageLoader tied to the specified
	 * ResourceBundle base name and language/country pair.
	 *
	 * @param base The base resource name (e.g. <code>langs.MyGUI</code>)
	 * @param lang The language in LanguageTwo_CountryTwo notation
	 */
	public LanguageLoader(String base, String lang){
		Locale loc;

		// "en_US" splits into language en and country US; "fr" has no underscore and becomes a
		// language-only Locale. Any part after a second underscore is ignored.
		if(lang.indexOf("_") != -1){
			String[] data = lang.split("_");
			loc = new Locale(data[0], data[1]);
		} //if
		else loc = new Locale(lang);

		bundle = ResourceBundle.getBundle(base, loc);
		formatter = new MessageFormat("", loc);
	} //LanguageLoader(String, String)

	/**
	 * Creates a new LanguageLoader tied to the specified
	 * ResourceBundle base name and Locale.
	 *
	 * @param base The base resource name (e.g. <code>langs.MyGUI</code>)
	 * @param loc The Locale of the ResourceBundle
	 */
	public LanguageLoader(String base, Locale loc){
		bundle = ResourceBundle.getBundle(base, loc);
		formatter = new MessageFormat("", loc);
	} //LanguageLoader(String, Locale)

	/**
	 * Creates a new LanguageLoader tied to the specified ResourceBundle.
	 *
	 * @param bundle The ResourceBundle to retrieve the language elements from.
	 */
	public LanguageLoader(ResourceBundle bundle){
		this.bundle = bundle;
		// The locale comes from the bundle itself, so numbers and dates in formatted strings
		// follow the bundle's language.
		formatter = new MessageFormat("", bundle.getLocale());
	} //LanguageLoader(ResourceBundle)

	/**
	 * Retrieves a String element bearing the supplied String as a key.
	 *
	 * @param lang The key for the String element to get with
	 * @return The value of the element corresponding to the supplied key
	 * in the ResourceBundle, or the key itself if there is no such element
	 */
	public final String getString(String lang){
		try{
			// A missing key yields the key, so an untranslated entry shows its key text instead of
			// throwing.
			return bundle.getString(lang);
		} //try
		catch(MissingResourceException mre){ return lang; }
	} //getString(String)

	/**
	 * Retrieves a String element bearing the supplied String as a key and
	 * then parses the arguments into the string using a MessageFormat.
	 * <p>
	 * Please refer to the documentation for <code>java.text.MessageFormat</code>
	 * for a discussion on how the MessageFormat will handle arguments and
	 * apply them.
	 * </p>
	 *
	 * @param lang The key for the String element to get with
	 * @param args The args to parse (or null for none)
	 * @return The value of the element corresponding to the supplied key
	 * in the ResourceBundle, formatted with the supplied arguments
	 */
	public final String getString(String lang, Object[] args){
		// The pattern is replaced on each call, so a previous pattern never carries over. Example:
		// the value "Step {0} of {1}" with args {"2", "5"} gives "Step 2 of 5".
		formatter.applyPattern(getString(lang));
		return formatter.format(args);
	} //getString(String, Object[])
}
