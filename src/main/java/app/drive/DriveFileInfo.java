/*
 * Mutable holder for the fields that DriveServiceHelper copies out of Drive API responses: id,
 * name, size, created and modified times, and the trashed flag.
 */
package app.drive;

import com.google.api.client.util.DateTime;

public class DriveFileInfo {
  private DateTime modifiedTime, createdTime;
  private String id, name;
  /**
   * A primitive, so it reads 0 when it has never been set, for example after a folder lookup or an
   * upload.
   */
  private long size;
  /**
   * Boxed, so it can hold the null that the API gives when it omits the field.
   */
  private Boolean trashed;

  public DateTime getCreatedTime() {
    return createdTime;
  }

  public String getId() {
    return id;
  }

  public DateTime getModifiedTime() {
    return modifiedTime;
  }

  public long getSize() {
    return size;
  }

  public Boolean getTrashed() {
    return trashed;
  }

  public void setCreatedTime(DateTime createdTime) {
    this.createdTime = createdTime;
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setModifiedTime(DateTime modifiedTime) {
    this.modifiedTime = modifiedTime;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setSize(long size) {
    this.size = size;
  }

  public void setTrashed(Boolean trashed) {
    this.trashed = trashed;
  }

}
