/*
 * Serializable name and server version of one section; both start null.
 */
package com.apple.fashion.model.vo;

import java.io.Serializable;

public class SectionDescriptor implements Serializable {
	public String name = null;
	public Integer serverVersion = null;
}
