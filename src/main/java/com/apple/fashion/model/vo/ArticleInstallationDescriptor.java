/*
 * Adds local installation state to an article descriptor; all three fields start null.
 */
package com.apple.fashion.model.vo;

public class ArticleInstallationDescriptor extends ArticleDescriptor {
	public Boolean isInstalled = null;
	public Integer installedVersion = null;
	public String localStorageId = null;
}
