/*
 * Mutable holder for a storage notification: bucket, object name, metageneration and two
 * timestamps. Each setter returns the same instance so calls can be chained. Equality and hash
 * code cover all five fields through the null-safe Objects helpers, so two events match only when
 * every field matches, including both null.
 */
package org.lanlatra.homology.service.function;

import java.util.Date;
import java.util.Objects;

public class GCSEvent {

  private String bucket;
  private String name;
  /**
   * Kept as text and never parsed as a number here.
   */
  private String metageneration;
  private Date timeCreated;
  private Date updated;

  public String getBucket() {
    return bucket;
  }

  public GCSEvent setBucket(String bucket) {
    this.bucket = bucket;
    return this;
  }

  public String getName() {
    return name;
  }

  public GCSEvent setName(String name) {
    this.name = name;
    return this;
  }

  public String getMetageneration() {
    return metageneration;
  }

  public GCSEvent setMetageneration(String metageneration) {
    this.metageneration = metageneration;
    return this;
  }

  public Date getTimeCreated() {
    return timeCreated;
  }

  public GCSEvent setTimeCreated(Date timeCreated) {
    this.timeCreated = timeCreated;
    return this;
  }

  public Date getUpdated() {
    return updated;
  }

  public GCSEvent setUpdated(Date updated) {
    this.updated = updated;
    return this;
  }


  @Override
  public int hashCode() {
    return Objects.hash(bucket, metageneration, name, timeCreated, updated);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    // instanceof also accepts subclasses, so a subclass instance can equal a plain GCSEvent with
    // the same fields.
    if (!(obj instanceof GCSEvent))
      return false;
    GCSEvent other = (GCSEvent) obj;
    return Objects.equals(bucket, other.bucket)
        && Objects.equals(metageneration, other.metageneration) && Objects.equals(name, other.name)
        && Objects.equals(timeCreated, other.timeCreated) && Objects.equals(updated, other.updated);
  }


}
