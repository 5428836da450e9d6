/*
 * Describes one ORMLite table row for a cached folio preview. The row holds its size, folio id,
 * orientation, version and the file that stores the image.
 */
package com.apple.fashion.library.preview;

import com.apple.fashion.model.Orientation;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;

@DatabaseTable
public class FolioPreviewRecord {

  @DatabaseField(generatedId = true)
  protected int _id;

  /**
   * Width, height, folio id and orientation together form one unique combination. A second row
   * with the same four values is rejected, even if its version differs.
   */
  @DatabaseField(columnName = "width", uniqueCombo = true)
  protected int width = 0;

  @DatabaseField(columnName = "height", uniqueCombo = true)
  protected int height = 0;

  @DatabaseField(columnName = "folioId", uniqueCombo = true)
  protected String folioId = null;

  @DatabaseField(columnName = "orientation", uniqueCombo = true)
  protected Orientation orientation = null;

  @DatabaseField(columnName = "version")
  protected int version = 0;

  /**
   * The File object is stored in serialized form rather than as a path column.
   */
  @DatabaseField(dataType = DataType.SERIALIZABLE)
  protected File cachedImageFile = null;

  /**
   * ORMLite uses this no-argument constructor to create instances when it reads rows.
   */
  FolioPreviewRecord() {
  }
}
