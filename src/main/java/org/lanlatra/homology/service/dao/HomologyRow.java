/*
 * JPA entity for a homology record that also serializes to JSON under its column names. Rows come
 * from the persistence provider, the full constructor, or create, which parses one comma-separated
 * line. Setters return the row so calls can be chained. Equality and hashing cover every field,
 * the generated id included.
 */
package org.lanlatra.homology.service.dao;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.sql.Date;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.lanlatra.homology.service.function.ParseException;

@Entity
@Table(name = "HOMOLOGY")
public class HomologyRow {

    /**
     * Assigned by the provider with the AUTO strategy; the constructor and create leave it null
     * until the row is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "id")
    @JsonProperty("id")
    private Long uid;

    @Column(name = "hom_id")
    @JsonProperty("hom_id")
    private Long homologyId;

    @Column(name = "hom_source_id")
    @JsonProperty("hom_source_id")
    private Long sourceId;

    @Column(name = "hom_source_name")
    @JsonProperty("hom_source_name")
    private String sourceName;

    @Column(name = "ode_gene_id")
    @JsonProperty("ode_gene_id")
    private Long odeGeneId;

    @Column(name = "sp_id")
    @JsonProperty("sp_id")
    private Long speciesId;

    /**
     * java.sql.Date holds only a calendar date.
     */
    @Column(name = "hom_date")
    @JsonProperty("hom_date")
    private Date date;

    /**
     * Instantiates a new homology row.
     */
    public HomologyRow() {
    }

    /**
     * Sets every field except uid, which is left for the provider to generate.
     */
    public HomologyRow(Long homologyId, Long sourceId,
            String sourceName, Long odeGeneId, Long speciesId, Date date) {
        super();
        this.homologyId = homologyId;
        this.sourceId = sourceId;
        this.sourceName = sourceName;
        this.odeGeneId = odeGeneId;
        this.speciesId = speciesId;
        this.date = date;
    }

    public Long getSourceId() {
        return sourceId;
    }

    /**
     * Returns this, e.g. new HomologyRow().setSourceId(2L).setSourceName("src") builds a row in
     * one expression.
     */
    public HomologyRow setSourceId(Long sourceId) {
        this.sourceId = sourceId;
        return this;
    }

    public String getSourceName() {
        return sourceName;
    }

    public HomologyRow setSourceName(String sourceName) {
        this.sourceName = sourceName;
        return this;
    }

    public Long getOdeGeneId() {
        return odeGeneId;
    }

    public HomologyRow setOdeGeneId(Long odeGeneId) {
        this.odeGeneId = odeGeneId;
        return this;
    }

    public Long getSpeciesId() {
        return speciesId;
    }

    public HomologyRow setSpeciesId(Long speciesId) {
        this.speciesId = speciesId;
        return this;
    }

    public Date getDate() {
        return date;
    }

    public HomologyRow setDate(Date date) {
        this.date = date;
        return this;
    }

    @Override
    public int hashCode() {
        // Because uid is included, rows with equal data but different uids are unequal, and a
        // row's hash changes once uid is set.
        return Objects.hash(date, homologyId, odeGeneId, sourceId,
                sourceName, speciesId, uid);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof HomologyRow))
            return false;
        HomologyRow other = (HomologyRow) obj;
        return Objects.equals(date, other.date) &&
                Objects.equals(homologyId, other.homologyId) &&
                Objects.equals(odeGeneId, other.odeGeneId) &&
                Objects.equals(sourceId, other.sourceId) &&
                Objects.equals(sourceName, other.sourceName) &&
                Objects.equals(speciesId, other.speciesId) &&
                Objects.equals(uid, other.uid);
    }

    /**
     * Creates a row from a comma separated line.
     *
     * @param csvLine the csv line
     * @return the homology row
     * @throws ParseException the parse exception
     */
    public static HomologyRow create(String csvLine) throws ParseException {
        HomologyRow row = new HomologyRow();
        // A plain comma split, so sourceName can't contain a comma; fields after the sixth are
        // ignored.
        String[] segs = csvLine.split(",");
        for (int i = 0; i < segs.length; ++i) {
            // Trimming lets lines with spaces after the commas parse, e.g. "5, 2, src, 99, 3, ..."
            // gives homologyId 5 and sourceName "src".
            segs[i] = segs[i].trim();
        }
        // With fewer than six fields, or a non-numeric id, the array index or Long.parseLong
        // throws an unchecked exception, not ParseException.
        row.homologyId = Long.parseLong(segs[0]);
        row.sourceId = Long.parseLong(segs[1]);
        row.sourceName = segs[2];
        row.odeGeneId = Long.parseLong(segs[3]);
        row.speciesId = Long.parseLong(segs[4]);
        // Date.valueOf needs yyyy-[m]m-[d]d form and throws IllegalArgumentException for anything
        // else.
        row.date = Date.valueOf(segs[5]);
        return row;
    }

    public Long getUid() {
        return uid;
    }

    public HomologyRow setUid(Long uid) {
        this.uid = uid;
        return this;

    }

    public Long getHomologyId() {
        return homologyId;
    }

    public HomologyRow setHomologyId(Long homolId) {
        this.homologyId = homolId;
        return this;
    }

    @Override
    public String toString() {
        // Prints every field, uid first, for logging.
        return "HomologyRow [uid=" + uid + ", homologyId=" + homologyId +
                ", sourceId=" + sourceId + ", sourceName=" + sourceName +
                ", odeGeneId=" + odeGeneId + ", speciesId=" + speciesId +
                ", date=" + date + "]";
    }

}
