/*
 * Extends a folio descriptor with installation state and with lists of installation descriptors
 * for its articles and sections, both starting empty.
 */
package com.apple.fashion.model.vo;

import java.util.ArrayList;
import java.util.List;

public class FolioInstallationDescriptor extends FolioDescriptor {
	
	public Boolean isInstalled = null;
	
	public Integer installedVersion = null;
	
	public String localStorageId = null;

	public List<ArticleInstallationDescriptor> articleInstallationDescriptors = new ArrayList<>();

	public List<SectionInstallationDescriptor> sectionInstallationDescriptors = new ArrayList<>();
}
