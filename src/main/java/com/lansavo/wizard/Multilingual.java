/*
 * Declares the single method through which an implementer receives a LanguageLoader.
 */
package com.lansavo.wizard;

public interface Multilingual
{
	public abstract void setLanguageLoader(LanguageLoader loader);
}
