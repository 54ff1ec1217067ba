/*
 * Spring Data repository over homology rows keyed by Long ids. odeSearch turns a gene id into
 * every row that shares a homology id with any row for that gene, using the two derived lookups.
 */
package org.lanlatra.homology.service.db;

import java.util.LinkedList;
import java.util.List;

import org.lanlatra.homology.service.dao.HomologyRow;
import org.springframework.data.jpa.repository.JpaRepository;

public interface HomologyRepository extends JpaRepository<HomologyRow, Long>{


    List<HomologyRow> findByOdeGeneId(Long odeGeneId);

    List<HomologyRow> findByHomologyId(Long homologyId);

    /**
     * Returns an empty list when the gene has no rows. A group is appended once per matching gene
     * row, so rows can repeat.
     */
    default List<HomologyRow> odeSearch(Long odeId) {
        List<HomologyRow> odes = findByOdeGeneId(odeId);
        List<HomologyRow> refs = new LinkedList<>();
        for(HomologyRow o: odes) {
            refs.addAll(findByHomologyId(o.getHomologyId()));
        }
        return refs;
    }

}
