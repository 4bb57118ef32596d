/*
 * Checks entered text; TextInputDialog treats 0 as accepted and any other result as a hint string
 * resource.
 */
package com.teltario.supernotepro.ui;

public interface InputValidator {
   int validate(String input);
}
