/*
 * Checked exception carrying only a wrapped cause, with no message of its own.
 */
package com.apple.fashion.configuration.exceptions;

public class ConfigParserException extends Exception{
  private static final long serialVersionUID = 1L;

  public ConfigParserException(Throwable cause){
    super(cause);
  }
}
