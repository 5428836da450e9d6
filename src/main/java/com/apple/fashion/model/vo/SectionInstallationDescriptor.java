/*
 * Adds an installed flag, installed version and local storage id to a section; each starts null.
 */
package com.apple.fashion.model.vo;

public class SectionInstallationDescriptor extends SectionDescriptor {

	public Boolean isInstalled = null;

	public Integer installedVersion = null;

	public String localStorageId = null;
}
